/*
 * Posts one request body to a URL on a background thread and hands the answer to a
 * NavigationActivity. doInBackground returns the body text, or null when anything in the call
 * throws. onPostExecute, on the main thread, turns the text into a User through GetJson and
 * colours the map with its codes. It then compares the way point with the park point: equal points
 * send a Bluetooth message with the discern code and lock key, while different points start
 * navigation between the two floors. A null body shows a server timeout toast.
 */
package com.example.administrator.example.Tool;

import android.os.AsyncTask;
import android.widget.Toast;

import com.example.administrator.example.Activity.NavigationActivity;
import com.example.administrator.example.Bean.User;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpTaskNavigation extends AsyncTask<Void,Integer,String> {
    OkHttpClient okHttpClient;
    Request request;
    Call call;
    Response response;
    private String url;
    String responseData;
    User user;
    private RequestBody requestBody;
    NavigationActivity navigationActivity;
    public HttpTaskNavigation(String url, RequestBody requestBody, NavigationActivity navigationActivity, int requestType){
        this.url=url;
        this.requestBody=requestBody;
        this.navigationActivity=navigationActivity;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String s) {
        if(s!=null){
            // When GetJson gives null, nothing further happens and no toast is shown.
            user=new GetJson().getJson(s);
            if(user==null){
                return;
            }
            double way_x=user.getWay_x();
            double way_y=user.getWay_y();
            String start_floor_num=user.getStart_floor_num();
            double park_x=user.getPark_x();
            double park_y=user.getPark_y();
            String end_floor_num=user.getEnd_floor_num();
            // setColor runs before the branch, so both outcomes first get the codes and the park
            // code.
            navigationActivity.setColor(user.getCodes(),user.getParkCode());
            // Exact double comparison. Way (2.0, 5.0) and park (2.0, 5.0) count as arrived, while
            // 2.0 against 2.0000001 navigates.
            if(way_x==park_x&&way_y==park_y){
                navigationActivity.sendBluetoothMessage(user.getDiscern_code(),user.getLock_key());
            }
            else {
                navigationActivity.navigation(way_x,way_y,park_x,park_y,start_floor_num,end_floor_num);
            }
        }
        else {
            Toast.makeText(navigationActivity,"服务器超时",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected String doInBackground(Void... voids) {
        okHttpClient=new OkHttpClient();
        request=new Request.Builder().url(url).post(requestBody).build();
        call=okHttpClient.newCall(request);
        try {
            response=call.execute();
            // Any exception here leaves responseData null, which onPostExecute reports as a
            // timeout.
            responseData=response.body().string();
        }catch (Exception e){}
        return (responseData);
    }
}
