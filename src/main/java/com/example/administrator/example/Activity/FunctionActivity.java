/*
 * Main control screen for the car number stored in the "user" preferences: its buttons send server
 * requests, open other screens, or write fixed command frames over Bluetooth LE to one device
 * address. Each button other than the two that open screens first shows the waiting overlay via
 * waiting, and nowaiting hides it when a Bluetooth write answers or the polling timeout message
 * arrives. Server calls go through request, which passes a URL, a form body and a type number (0,
 * 1 or 3 here) to HttpTask. The shared timer field links address polling to writeBluetoothMessage,
 * which cancels it after a successful write.
 */
package com.example.administrator.example.Activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.administrator.example.R;
import com.example.administrator.example.Tool.HttpTask;
import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public class FunctionActivity extends BaseActivity{
    SharedPreferences preferences;
    BluetoothManager mBluetoothManager;
    BluetoothAdapter bAdapter;
    BluetoothClient bluetoothClient;
    FrameLayout frameLayout;
    /**
     * Drives the once-a-second address polling; a new one replaces it on each press of that
     * button.
     */
    Timer timer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_function);
        frameLayout=findViewById(R.id.waiting);
        bluetoothClient=new BluetoothClient(this);
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // With no adapter only a message is printed and setup continues; a disabled adapter is
        // switched on without asking the user.
        bAdapter = mBluetoothManager.getAdapter();
        if(bAdapter==null){
            System.out.print("无蓝牙");
        }else if(bAdapter.isEnabled()){
            System.out.print("有蓝牙已打开");
        }else{
            bAdapter.enable();
        }
        preferences=getSharedPreferences("user", Context.MODE_PRIVATE);
        TextView textView=findViewById(R.id.car_num);
        // Read once here and captured by the listeners below, so a later change to the stored car
        // number is not seen until the activity is created again.
        final String carNum=preferences.getString("car_num","");
        textView.setText(carNum);

        findViewById(R.id.location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both screens are opened by action string, so startActivity throws
                // ActivityNotFoundException unless a manifest intent filter declares that action.
                Intent intent=new Intent(".Activity.LocationFilter");
                startActivity(intent);
            }
        });
        findViewById(R.id.nagivation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(".Activity.NavigationActivity");
                intent.putExtra("car_num", carNum);
                // The depot code is fixed and equals App.BUILD_ID and the only building ID in
                // Constants.
                intent.putExtra("depot_code", "0A2L01");
                // Unlike the car number, park_num is read from preferences at click time.
                intent.putExtra("park_name", preferences.getString("park_num", ""));
                startActivity(intent);
            }
        });

        findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                        waiting();
                        RequestBody requestBody = new FormBody.Builder()
                                .add("car_num",carNum)
                                .build();
                        request(getString(R.string.park_num_url),requestBody,0);

            }
        });

        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                        waiting();
                        final RequestBody requestBody=new FormBody.Builder()
                                .add("car_num",carNum)
                                .build();
                        // Cancelling the old timer first keeps two polls from running at once when
                        // the button is pressed again.
                        if(timer!=null){
                            timer.cancel();
                        }
                        timer = new Timer();
                        // Delay 0 and period 1000 ms: runs 1 to 60 each send one request, then the
                        // 61st run, about 60 seconds in, cancels the timer and posts the timeout
                        // message. The task runs on the timer's own thread, so the UI change goes
                        // through handler.
                        timer.schedule(new TimerTask() {
                            int count=60;//每秒请求一次，最多60次
                            @Override
                            public void run() {
                                if(count > 0) {
                                    request(getString(R.string.address_url),requestBody,1);
                                    count--;
                                }else{
                                    timer.cancel();
                                    handler.sendMessage(handler.obtainMessage());
                                }
                            }
                        }, 0, 1000);
            }
        });

        findViewById(R.id.open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                        waiting();
                        // Open and close both target this same fixed device address.
                        String mac="D6:70:88:98:84:11";
                        open(mac);
            }
        });

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                waiting();
                String mac="D6:70:88:98:84:11";
                close(mac);

            }
        });
        findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                waiting();
                RequestBody requestBody=new FormBody.Builder()
                        .build();
                request(getString(R.string.delete_url),requestBody,3);
            }
        });
    }




    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    /**
     * Makes sure the adapter is on, then starts an asynchronous connection with 3 retries each for
     * connecting and service discovery; the response handler is empty, so the outcome is not acted
     * on here.
     */
    public void connect(String mac){
        if(bAdapter==null){
            System.out.print("无蓝牙");
        }else if(bAdapter.isEnabled()){
            System.out.print("有蓝牙已打开");
        }else{
            bAdapter.enable();
        }
        BleConnectOptions options = new BleConnectOptions.Builder()
                .setConnectRetry(3)   // 连接如果失败重试3次
                .setConnectTimeout(3000)   // 连接超时3s
                .setServiceDiscoverRetry(3)  // 发现服务如果失败重试3次
                .setServiceDiscoverTimeout(2000)  // 发现服务超时2s
                .build();
        bluetoothClient.connect(mac, options, new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile data) {

            }  });
    }

    /**
     * Subscribes to notifications on the 6E400003 characteristic and, only when the subscription
     * reports code 0, writes the key frame.
     */
    public void sendBluetoothMessage(final String mac,final String key){
        connect(mac);
        bluetoothClient.notify(mac,UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E"),UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E"), new BleNotifyResponse() {
            @Override
            public void onNotify(UUID service, UUID character, byte[] value) {
            }
            @Override
            public void onResponse(int code) {
                if (code == 0) {
                    writeBluetoothMessage(mac,key);
                }
            }
        });

    }

    /**
     * The frame is a 9-byte head, the key decoded from hex, then a 7-byte tail: a key of "0A1B"
     * gives 2 bytes, so the frame is 9 + 2 + 7 = 18 bytes.
     */
    public void writeBluetoothMessage(final String mac, String key){
        waiting();
        byte[] head= {0x44,0x44,0x54,0x43,0x14,(byte)0xff,0x14,0x01,0x03};
        byte[] value=toBytes(key);
        byte[] tail={0x44,0x44,0x54,0x43,0x45,0x75,0x0A};
        byte[] frame=new byte[head.length+value.length+tail.length];
        System.arraycopy(head,0,frame,0,head.length);
        System.arraycopy(value,0,frame,head.length,value.length);
        System.arraycopy(tail,0,frame,head.length+value.length,tail.length);
        // writeNoRsp writes to the 6E400002 characteristic without waiting for an acknowledgment
        // from the device; on code 0 the polling timer is cancelled, the link dropped and the
        // overlay hidden.
        bluetoothClient.writeNoRsp(mac, UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E"),
                UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E"),frame, new BleWriteResponse() {
                    @Override
                    public void onResponse(int code) {
                        if (code == 0) {
                            timer.cancel();
                            bluetoothClient.disconnect(mac);
                            nowaiting();
                        }
                    }
                });

    }

    public void open(final String mac){
        connect(mac);
        // Fixed 20-byte frame with the same 9-byte head and 7-byte tail that writeBluetoothMessage
        // uses, around 4 payload bytes; it differs from close's frame only at index 8.
        byte[] command={0x44,0x44,0x54,0x43,0x14,(byte)0xff,0x14,0x01,0x03,0x36,0x36,0x26,0x31,0x44,0x44,0x54,0x43,0x45,0x75,0x0A};
        bluetoothClient.writeNoRsp(mac, UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E"),
                UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E"),command, new BleWriteResponse() {
                    @Override
                    public void onResponse(int code) {
                        // Code 0 disconnects and hides the overlay; any other code hides it and
                        // shows an error toast without disconnecting.
                        if (code == 0) {
                            bluetoothClient.disconnect(mac);
                            nowaiting();
                        }else{
                            nowaiting();
                            Toast.makeText(FunctionActivity.this,"错误",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    public void close(final String mac){
        connect(mac);
        byte[] command={0x44,0x44,0x54,0x43,0x14,(byte)0xff,0x14,0x01,0x02,0x36,0x36,0x26,0x31,0x44,0x44,0x54,0x43,0x45,0x75,0x0A};
        bluetoothClient.writeNoRsp(mac, UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E"),
                UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E"),command, new BleWriteResponse() {
                    @Override
                    public void onResponse(int code) {
                        // Same outcome handling as open: disconnect only on success, error toast
                        // otherwise.
                        if (code == 0) {
                            bluetoothClient.disconnect(mac);
                            nowaiting();
                        }else{
                            nowaiting();
                            Toast.makeText(FunctionActivity.this,"错误",Toast.LENGTH_SHORT).show();
                        }
                    }
                });

    }

    public void request(String url,RequestBody requestBody,int type){
        new HttpTask(url,requestBody,FunctionActivity.this,type).execute();
    }

    /**
     * Two hex digits per byte, in either case: "0aFF" gives {0x0A, 0xFF}. An odd length drops the
     * last digit ("ABC" gives one byte, 0xAB), null or blank input gives an empty array, and a
     * pair that is not hex throws NumberFormatException.
     */
    public byte[] toBytes(String hex){
        if(hex==null||hex.trim().equals("")){
            return new byte[0];
        }
        byte[] bytes=new byte[hex.length()/2];
        for(int i=0;i<hex.length()/2;i++){
            String subString=hex.substring(i*2,i*2+2);
            bytes[i]=(byte)Integer.parseInt(subString,16);
        }
        return bytes;
    }
    /**
     * Built on the main thread while the activity is created, so messages posted from the timer
     * thread are handled there; its only message is the polling timeout.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            nowaiting();
            Toast.makeText(FunctionActivity.this,"超时",Toast.LENGTH_SHORT).show();
        }
    };

    public void waiting(){
        frameLayout.setVisibility(View.VISIBLE);
        // Passing null still marks the overlay clickable, so while visible it absorbs taps and
        // blocks the buttons beneath it.
        frameLayout.setOnClickListener(null);
    }

    public void nowaiting(){
        // GONE takes the overlay out of layout and touch handling, so the buttons respond again.
        frameLayout.setVisibility(View.GONE);
    }

}
