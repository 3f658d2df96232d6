/*
 * Login screen: it checks that both fields are filled, then posts the account and password as a
 * form to the login URL through LoginTask. A separate button opens the registration screen by
 * action string.
 */
package com.example.administrator.example.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.example.administrator.example.R;
import com.example.administrator.example.Tool.LoginTask;

import okhttp3.FormBody;

public class LoginActivity extends BaseActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This also runs BaseActivity's version request and permission check before this layout
        // replaces the base one.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(".Activity.RegisterActivity");
                startActivity(intent);
            }
        });
        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText id=findViewById(R.id.id);
                EditText password=findViewById(R.id.password);

                // The account is checked first, so with both fields empty only the account message
                // appears and nothing is sent.
                if(id.getText().length()==0){
                    Toast.makeText(LoginActivity.this,"账号不能为空",Toast.LENGTH_SHORT).show();
                }else if(password.getText().length()==0){
                    Toast.makeText(LoginActivity.this,"密码不能为空",Toast.LENGTH_SHORT).show();
                }else {
                        FormBody body = new FormBody.Builder()
                                .add("car_owner_um", id.getText().toString())
                                .add("car_owner_pwd", password.getText().toString())
                                .build();
                        // The final 0 is a type number passed to LoginTask together with this
                        // activity.
                        new LoginTask(getString(R.string.login_url), body, LoginActivity.this,0).execute();
                }

            }
        });
    }
}
