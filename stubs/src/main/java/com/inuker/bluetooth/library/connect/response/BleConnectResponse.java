// Stand-in for the BLE client library's connect callback (com.inuker.bluetooth.library.connect.response),
// which no registry serves. Code 0 means connected.
package com.inuker.bluetooth.library.connect.response;

import com.inuker.bluetooth.library.model.BleGattProfile;

public interface BleConnectResponse {
    void onResponse(int code, BleGattProfile data);
}
