// Stand-in for the BLE client library's notify callback (com.inuker.bluetooth.library.connect.response),
// which no registry serves. onResponse(0) means the notification is on.
package com.inuker.bluetooth.library.connect.response;

import java.util.UUID;

public interface BleNotifyResponse {
    void onNotify(UUID service, UUID character, byte[] value);

    void onResponse(int code);
}
