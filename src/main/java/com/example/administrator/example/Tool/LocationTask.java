/*
 * LocationTask fetches the station list for LocationFilter. It shows the waiting1 overlay, posts
 * the request with OkHttp, then passes the parsed User's common list to setStation. A null reply
 * instead hides the overlay and shows the network error toast.
 */
package com.example.administrator.example.Tool;

import android.os.AsyncTask;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.example.administrator.example.Activity.LocationFilter;
import com.example.administrator.example.Bean.User;
import com.example.administrator.example.R;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class LocationTask extends AsyncTask<Void,Integer,String> {
    OkHttpClient okHttpClient;
    Request request;
    Call call;
    Response response;
    private String url;
    String responseData;
    User user;
    private RequestBody requestBody;
    LocationFilter locationFilter;
    FrameLayout frameLayout;
    public LocationTask(String url, RequestBody requestBody, LocationFilter locationFilter){
        this.url=url;
        this.requestBody=requestBody;
        this.locationFilter=locationFilter;
    }
    @Override
    protected void onPreExecute() {
        // The hosting layout must contain a FrameLayout with id waiting1.
        frameLayout=locationFilter.findViewById(R.id.waiting1);
        frameLayout.setVisibility(View.VISIBLE);
        // Setting any listener, even null, marks the overlay clickable, so it swallows taps meant
        // for the views beneath it while the request runs.
        frameLayout.setOnClickListener(null);
    }

    @Override
    protected void onPostExecute(String s) {
        if(s!=null){
            user=new GetJson().getJson(s);
            // A reply Gson cannot parse reaches setStation as null, the same as a reply without
            // the list.
            locationFilter.setStation(user==null?null:user.getCommon());
        }
        else {
            frameLayout.setVisibility(View.GONE);
            Toast.makeText(locationFilter,R.string.internetError,Toast.LENGTH_SHORT).show();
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
        return (responseData);
    }
}
