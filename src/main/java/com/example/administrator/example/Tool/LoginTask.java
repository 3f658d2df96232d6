/*
 * LoginTask runs either a registration (type 1) or a login (type 0) request for any Activity whose
 * layout holds the waiting overlay. The overlay is shown before the OkHttp post and hidden once
 * the reply is handled. When either flow succeeds, it saves the account name and password into the
 * "user" preferences and opens LocationFilter with the account name as the "user" extra. Failures
 * end in a toast.
 */
package com.example.administrator.example.Tool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.example.administrator.example.Bean.User;
import com.example.administrator.example.R;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class LoginTask extends AsyncTask<Void,Integer,String> {
    private String url;
    private RequestBody requestBody;
    Activity activity;
    OkHttpClient okHttpClient;
    Request request;
    Call call;
    String responseData;
    Response response;
    FrameLayout frameLayout;
    User user;
    Intent intent;
    int type;
    public LoginTask(String url, RequestBody requestBody, Activity activity,int type){
        this.url=url;
        this.requestBody=requestBody;
        this.activity=activity;
        this.type=type;
    }
    @Override
    protected void onPreExecute() {
        // The hosting layout must contain a FrameLayout with id waiting.
        frameLayout=activity.findViewById(R.id.waiting);
        frameLayout.setVisibility(View.VISIBLE);
        // A null listener still makes the overlay clickable, so taps do not reach the form behind
        // it.
        frameLayout.setOnClickListener(null);
    }

    @Override
    protected void onPostExecute(String s) {
        if(type==1){
            frameLayout=activity.findViewById(R.id.waiting);
            // Parsing before the null check is harmless because GetJson returns null rather than
            // throwing.
            user=new GetJson().getJson(s);
            if(s==null){
                // A missing registration reply hides the overlay without any toast, unlike the
                // login branch.
                frameLayout.setVisibility(View.GONE);
                return;
            }
            // A null User or null state becomes "", which falls through to the unknown-error
            // toast. For example, {"register_state":"2"} maps to 1 and runs the success case.
            String registerState=user==null||user.getRegister_state()==null?"":user.getRegister_state();
            int i;
            switch (registerState){
                case "1":i=0;break;
                case "2":i=1;break;
                case "3":i=2;break;
                default:i=-1;
            }
            switch (i){
                case 0:Toast.makeText(activity, "已存在",Toast.LENGTH_SHORT).show();break;
                case 1: Toast.makeText(activity, "成功",Toast.LENGTH_SHORT).show();
                    // The preferences are written before LocationFilter starts, and apply commits
                    // them in the background.
                    SharedPreferences.Editor editor=activity.getSharedPreferences("user",Context.MODE_PRIVATE).edit();
                    editor.putString("car_owner_um",user.getCar_owner_um());
                    editor.putString("car_owner_pwd",user.getCar_owner_pwd());
                    editor.apply();
                    intent=new Intent(".Activity.LocationFilter");
                    intent.putExtra("user",user.getCar_owner_um());
                    activity.startActivity(intent);break;
                case 2:Toast.makeText(activity, "失败", Toast.LENGTH_SHORT).show();break;
                default: Toast.makeText(activity, "未知错误", Toast.LENGTH_SHORT).show();
            }
            // This line runs after every registration outcome, including the one that opened
            // LocationFilter.
            frameLayout.setVisibility(View.GONE);
        }
        else if(type==0){
            frameLayout = activity.findViewById(R.id.waiting);
            if(s==null){
                frameLayout.setVisibility(View.GONE);
                Toast.makeText(activity,R.string.internetError,Toast.LENGTH_SHORT).show();
            }
            else {
                user=new GetJson().getJson(s);
                if(user!=null){
                    // A reply without login_state is treated as a server error, while any state
                    // other than "1" is a login error.
                    if(user.getLogin_state()!=null){
                        if(user.getLogin_state().equals("1")){
                            SharedPreferences.Editor editor=activity.getSharedPreferences("user",Context.MODE_PRIVATE).edit();
                            editor.putString("car_owner_um",user.getCar_owner_um());
                            editor.putString("car_owner_pwd",user.getCar_owner_pwd());
                            editor.apply();
                            frameLayout.setVisibility(View.GONE);
                            // The next screen is started by action string, and the overlay was
                            // hidden just before.
                            intent=new Intent(".Activity.LocationFilter");
                            intent.putExtra("user",user.getCar_owner_um());
                            activity.startActivity(intent);
                        }
                        else {
                            frameLayout.setVisibility(View.GONE);
                            Toast.makeText(activity,R.string.loginError,Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        frameLayout.setVisibility(View.GONE);
                        Toast.makeText(activity,R.string.httpError,Toast.LENGTH_SHORT).show();
                    }

                }
                else {
                    frameLayout.setVisibility(View.GONE);
                    Toast.makeText(activity,R.string.httpError,Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    protected String doInBackground(Void... voids) {
        okHttpClient=new OkHttpClient();
        request=new Request.Builder().url(url).post(requestBody).build();
        call=okHttpClient.newCall(request);
        try {
            response=call.execute();
            responseData=response.body().string();
        }
        catch (Exception e){}
        return (responseData);
    }
}
