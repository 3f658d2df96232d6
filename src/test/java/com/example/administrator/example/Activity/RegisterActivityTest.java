/*
 * Walks the register screen's local checks in order, reading the toast each submit raises; no
 * backend runs, so every case must be stopped before a request is sent.
 */
package com.example.administrator.example.Activity;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.example.administrator.example.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    /**
     * Every field is set on each call, so a value from the previous case never carries over into
     * the next one.
     */
    private static String submit(RegisterActivity activity, String id, String pwd, String pwd2, String phone) {
        ((EditText) activity.findViewById(R.id.id_register)).setText(id);
        ((EditText) activity.findViewById(R.id.password_register)).setText(pwd);
        ((EditText) activity.findViewById(R.id.password_register1)).setText(pwd2);
        ((EditText) activity.findViewById(R.id.phone)).setText(phone);
        // Without this reset, a case that showed no toast would return the previous case's text
        // and could pass by mistake.
        ShadowToast.reset();
        activity.findViewById(R.id.register1).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void registerChecksEachFieldInTurn() {
        RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);
        // Three and nineteen characters sit just outside the 6 to 18 range named in the message,
        // and both are refused.
        assertEquals("账号长度6-18位", submit(activity, "abc", "123456", "123456", ""));
        assertEquals("账号长度6-18位", submit(activity, "abcdefghijklmnopqrs", "123456", "123456", ""));
        assertEquals("密码长度6-18位", submit(activity, "abcdef", "12345", "12345", ""));
        // An empty second password gets its own message, which comes before the check that the two
        // passwords match.
        assertEquals("请再次输入密码", submit(activity, "abcdef", "123456", "", ""));
        assertEquals("两次输入密码不一致", submit(activity, "abcdef", "123456", "654321", ""));
        // Each phone case passes every earlier check, so the phone message can only come from the
        // phone check.
        assertEquals("请输入正确手机号", submit(activity, "abcdef", "123456", "123456", "12345"));
        // eleven characters that are no phone number
        assertEquals("请输入正确手机号", submit(activity, "abcdef", "123456", "123456", "abcdefghijk"));
        // Eleven digits are refused too, so passing the phone check takes more than the length and
        // the character type.
        assertEquals("请输入正确手机号", submit(activity, "abcdef", "123456", "123456", "12345678901"));
    }
}
