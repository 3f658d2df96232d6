// Stand-in for the BLE client library's GATT profile (com.inuker.bluetooth.library.model), which no
// registry serves. Only the type is used: the connect callback receives one.
package com.inuker.bluetooth.library.model;

public class BleGattProfile {
}
