/*
 * BaseTask posts a request body to a fixed URL on a background thread with OkHttp. Back on the UI
 * thread, it passes the reply to the BaseActivity only when the reply is a whole number. A failed
 * call or body read is swallowed, which leaves the result null.
 */
package com.example.administrator.example.Tool;

import android.os.AsyncTask;

import com.example.administrator.example.Activity.BaseActivity;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class BaseTask extends AsyncTask<Void,Integer,String> {
    private OkHttpClient okHttpClient;
    private Request request;
    private Call call;
    private Response response;
    private String url;
    private String responseData;
    private BaseActivity baseActivity;
    private RequestBody requestBody;
    public BaseTask(String url, RequestBody requestBody, BaseActivity baseActivity){
        this.url=url;
        this.baseActivity=baseActivity;
        this.requestBody=requestBody;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onPostExecute(String s) {
        // Only trimmed replies made of digits reach update: " 42\n" gives 42, while null, "" or
        // "4a" are ignored.
        if (s != null && s.trim().matches("\\d+")) baseActivity.update(Integer.parseInt(s.trim()));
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
        catch (Exception e){
        }
        return responseData;
    }
}
