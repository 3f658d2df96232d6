/*
 * Validates a registration form and submits it. The account length (6–18), password length (6–18),
 * non-empty repeat password, matching passwords and phone format are checked in that order. Only
 * the first failing check shows a toast. When all pass, the account, password and phone are posted
 * to the register URL through LoginTask with type 1.
 */
package com.example.administrator.example.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.example.administrator.example.R;
import com.example.administrator.example.Tool.LoginTask;

import java.util.regex.Pattern;

import okhttp3.FormBody;

public class RegisterActivity extends BaseActivity {
    EditText account,password,passwordAgain,phone;
    /**
     * Optional prefix 0, 86 or 17951, then a listed three-digit prefix, then 8 digits. For
     * example, "13812345678" matches, but "12012345678" fails because 12x is not listed.
     */
    Pattern pattern = Pattern.compile("^(0|86|17951)?(13[0-9]|15[012356789]|17[678]|18[0-9]|14[57]|19[0-9]|16[0-9])[0-9]{8}$");//正则表达式判断手机号
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        account = findViewById(R.id.id_register);
        password = findViewById(R.id.password_register);
        passwordAgain = findViewById(R.id.password_register1);
        phone = findViewById(R.id.phone);
        Button register = findViewById(R.id.register1);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //账号6-18位判断
                if(account.getText().length()<6||account.getText().length()>18) {
                    Toast.makeText(RegisterActivity.this, "账号长度6-18位", Toast.LENGTH_SHORT).show();
                }
                //密码6-18位判断
                else if(password.getText().length()<6||password.getText().length()>18) {
                    Toast.makeText(RegisterActivity.this, "密码长度6-18位", Toast.LENGTH_SHORT).show();
                }
                //第二次密码是否为空
                else if(passwordAgain.getText().length()==0){
                    Toast.makeText(RegisterActivity.this, "请再次输入密码", Toast.LENGTH_SHORT).show();
                }
                //两次密码判断是否正确
                else if(!password.getText().toString().equals(passwordAgain.getText().toString())) {
                    Toast.makeText(RegisterActivity.this, "两次输入密码不一致", Toast.LENGTH_SHORT).show();
                }
                //手机号判断
                else if(!(phone.getText().length()==0||pattern.matcher(phone.getText().toString()).matches())) {
                    Toast.makeText(RegisterActivity.this, "请输入正确手机号", Toast.LENGTH_SHORT).show();
                }
                //通过判断后将后台响应
                else {
                    //提交到后台
                    FormBody requestBody = new FormBody.Builder()
                            .add("car_owner_um", account.getText().toString())
                            .add("car_owner_pwd", password.getText().toString())
                            .add("car_owner_tel", phone.getText().toString())
                            .build();
                    // Only the single-password field is sent; the repeat value is used only for
                    // the comparison above.
                    new LoginTask(getString(R.string.register_url),requestBody,RegisterActivity.this,1).execute();
                }
            }
        });
    }

}
