/*
 * Drives the log-in screen under Robolectric with no backend running, checking the toasts raised
 * by its local field checks and the permission request it makes on start.
 */
package com.example.administrator.example.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.example.administrator.example.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void loginChecksAccountThenPassword() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        // Both fields are empty here, yet only the account message shows, so the account is
        // checked before the password.
        activity.findViewById(R.id.login).performClick();
        assertEquals("账号不能为空", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.id)).setText("test01");
        activity.findViewById(R.id.login).performClick();
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openingAScreenWithoutPermissionsAsksForThem() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        // This class grants no permissions, unlike AppTestSupport, so setting up the screen makes
        // it ask for them with request code 102.
        assertEquals(102, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
