/*
 * HttpTask posts a request with OkHttp in the background and parses the reply into a User for
 * FunctionActivity, with type choosing what happens next. Type 0 saves the lock data and parking
 * point into the "user" preferences and shows the park number. Type 1 sends the discern code and
 * lock key over Bluetooth only when the server's park number matches the saved one. Every path
 * except a parsed type 1 reply ends with nowaiting.
 */
package com.example.administrator.example.Tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.TextView;

import com.example.administrator.example.Activity.FunctionActivity;
import com.example.administrator.example.Bean.User;
import com.example.administrator.example.R;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpTask extends AsyncTask<Void,Integer,String> {

    OkHttpClient okHttpClient;
    Request request;
    Call call;
    Response response;
    private String url;
    String responseData;
    User user;
    private RequestBody requestBody;
    FunctionActivity functionActivity;
    TextView textView;
    int type;
    public HttpTask(String url, RequestBody requestBody, FunctionActivity functionActivity,int type){
        this.url=url;
        this.requestBody=requestBody;
        this.functionActivity=functionActivity;
        this.type=type;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onPostExecute(String s) {
        if (s!=null){
            user=new GetJson().getJson(s);
            textView=functionActivity.findViewById(R.id.message);
            if(type==1&&user!=null){
                SharedPreferences sharedPreferences = functionActivity.getSharedPreferences("user", Context.MODE_PRIVATE);
                // Because the default is "", a phone that never saved a park number matches only
                // when the server also sends an empty one.
                String park_num=sharedPreferences.getString("park_num","");
                if(park_num!=null&&user.getPark_num()!=null&&park_num.equals(user.getPark_num())) {
                    functionActivity.sendBluetoothMessage(user.getDiscern_code(),user.getLock_key());
                }
            }
            else if(type==0&&user!=null){
                SharedPreferences.Editor editor = functionActivity.getSharedPreferences("user", Context.MODE_PRIVATE).edit();
                editor.putString("discern_code",user.getDiscern_code());
                // The lock key is saved under "key", not under its JSON name.
                editor.putString("key",user.getLock_key());
                editor.putString("park_num",user.getPark_num());
                // Coordinates are stored as strings, so the 0.0 left by a missing key becomes
                // "0.0".
                editor.putString("park_x",String.valueOf(user.getPark_x()));
                editor.putString("park_y",String.valueOf(user.getPark_y()));
                // apply writes to disk in the background, but later reads of these preferences
                // already see the new values.
                editor.apply();
                textView.setText(user.getPark_num());
                functionActivity.nowaiting();
            }
            else {
                functionActivity.nowaiting();
            }
        }
        else {
            functionActivity.nowaiting();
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
        }catch (Exception e){}
        return (responseData);
    }
}
