// Stand-in for the BLE client library's client (com.inuker.bluetooth.library.BluetoothClient), which no
// registry serves. It stands for the link to a parking lock: a request answers code 0 when the address is
// a valid Bluetooth address and the adapter is on, -1 otherwise. Requests run in call order and their
// callbacks arrive on the main thread in that order. Each frame written is logged as "write <mac> <HEX>"
// (tag BLE). No notification ever arrives.
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;

import java.util.UUID;

public class BluetoothClient {
    private static final String TAG = "BLE";
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public BluetoothClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void connect(final String mac, BleConnectOptions options, final BleConnectResponse response) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                response.onResponse(code(mac), new BleGattProfile());
            }
        });
    }

    public void notify(final String mac, UUID service, UUID character, final BleNotifyResponse response) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                response.onResponse(code(mac));
            }
        });
    }

    public void writeNoRsp(final String mac, UUID service, UUID character, final byte[] value,
                           final BleWriteResponse response) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                int code = code(mac);
                if (code == 0) {
                    StringBuilder hex = new StringBuilder();
                    for (byte b : value) {
                        hex.append(String.format("%02X", b & 0xff));
                    }
                    Log.i(TAG, "write " + mac + " " + hex);
                }
                response.onResponse(code);
            }
        });
    }

    public void disconnect(String mac) {
    }

    private int code(String mac) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return BluetoothAdapter.checkBluetoothAddress(mac) && adapter != null && adapter.isEnabled() ? 0 : -1;
    }
}
