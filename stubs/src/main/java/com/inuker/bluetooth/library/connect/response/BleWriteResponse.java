// Stand-in for the BLE client library's write callback (com.inuker.bluetooth.library.connect.response),
// which no registry serves. Code 0 means written.
package com.inuker.bluetooth.library.connect.response;

public interface BleWriteResponse {
    void onResponse(int code);
}
