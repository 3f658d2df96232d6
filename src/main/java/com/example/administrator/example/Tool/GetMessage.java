/*
 * GetMessage posts a request on a background thread with OkHttp, then reads the reply on the UI
 * thread according to the requestType string given by LocationFilter. Type "2" yields a list of
 * plate numbers. Types "3" and "5" report a result and close the dialog. Type "4" sets the
 * clickable state from the appointment state, and "6" opens navigation. Any other type hands the
 * parsed Park back together with its type. An empty or missing reply only shows the network error
 * toast.
 */
package com.example.administrator.example.Tool;

import android.content.Intent;
import android.os.AsyncTask;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.example.administrator.example.Activity.LocationFilter;
import com.example.administrator.example.Bean.Park;
import com.example.administrator.example.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class GetMessage extends AsyncTask<Void,Integer,String> {
    OkHttpClient okHttpClient;
    Request request;
    Call call;
    Response response;
    private String url;
    String responseData;
    private RequestBody requestBody;
    LocationFilter activity;
    String requestType;
    Park park;
    FrameLayout frameLayout;
    public GetMessage(String url, RequestBody requestBody, LocationFilter activity,String requestType){
        this.url=url;
        this.requestBody=requestBody;
        this.activity=activity;
        this.requestType=requestType;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onPostExecute(String s) {
        Gson gson=new Gson();
        if(s==null||s.isEmpty()){
            Toast.makeText(activity,R.string.internetError,Toast.LENGTH_SHORT).show();
            return;
        }
        if(requestType.equals("2")){
            // The TypeToken keeps the String element type, which a plain class literal cannot
            // carry for a generic list.
            ArrayList<String> carNums= gson.fromJson(s,new TypeToken<ArrayList<String>>(){}.getType());
            activity.setCarNums(carNums);
        }
        else if(requestType.equals("3")){
            park=gson.fromJson(s,Park.class);
            String appoint_state=park.getAppoint_state();
            int i;
            // Codes "1" to "6" become 0 to 5 and anything else becomes -1; only "6", which gives
            // 5, shows the success toast.
            switch (appoint_state){
                case "1":i=0;break;
                case "2":i=1;break;
                case "3":i=2;break;
                case "4":i=3;break;
                case "5":i=4;break;
                case "6":i=5;break;
                default:i=-1;
            }
            switch (i){
                case 5:Toast.makeText(activity,"成功",Toast.LENGTH_SHORT).show();activity.closeDialog();break;
                default:;
            }
            // The dialog is closed whatever state came back.
            activity.closeDialog();
        }
        else if(requestType.equals("4")){
            park=gson.fromJson(s,Park.class);
            String appoint_state=park.getAppoint_state();
            // State "1" passes mode 2 to setClickable and "0" passes mode 1, "3" only shows a
            // toast, and any other state does nothing.
            if(appoint_state.equals("1")){
                activity.setClickable(2,park);
            }
            else if(appoint_state.equals("0")){
                activity.setClickable(1,park);
            }
            else if(appoint_state.equals("3")){
                Toast.makeText(activity,"已在停车场内",Toast.LENGTH_SHORT).show();
            }
        }
        else if(requestType.equals("5")){
            int i;
            // Here the whole reply is the code, not JSON: only an exact "1" shows a toast, and "0"
            // or anything else closes the dialog silently.
            switch (s){
                case "0":i=0;break;
                case "1":i=1;break;
                default:i=-1;
            }
            switch (i){
                case 1:Toast.makeText(activity,"成功",Toast.LENGTH_SHORT).show();break;
                default:;
            }
            activity.closeDialog();
        }
        else if(requestType.equals("6")){
            if(s!=null){
                park=gson.fromJson(s,Park.class);
                String depotCode=park.getDepot_code();
                String carnum=park.getCar_num();
                String park_name=park.getPark_name();
                if(depotCode!=null){
                    // The activity is started by action string, with the plate and lot name
                    // forwarded as extras that may be null.
                    Intent intent=new Intent(".Activity.NavigationActivity");
                    intent.putExtra("car_num",carnum);
                    intent.putExtra("depot_code",depotCode);
                    intent.putExtra("park_name",park_name);
                    activity.startActivity(intent);
                }
                else {
                    Toast.makeText(activity,"无导航信息",Toast.LENGTH_SHORT).show();
                }
            }
        }
        else {
            park=gson.fromJson(s,Park.class);
            // The request type is passed along so LocationFilter can tell which query this Park
            // answers.
            activity.setParkMessage(park,requestType);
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
        catch (Exception e){
        }
        return responseData;
    }
}
