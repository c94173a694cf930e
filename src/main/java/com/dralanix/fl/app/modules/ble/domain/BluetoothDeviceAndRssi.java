/*
 * Mutable pair of a scanned device and its signal strength in dBm, for example -60. The fields
 * stay null and 0 until set.
 */
package com.dralanix.fl.app.modules.ble.domain;

import android.bluetooth.BluetoothDevice;

/**
 * 扫描到的设备及其信号强度
 */
public class BluetoothDeviceAndRssi {

    private BluetoothDevice ble;
    private int rssi;

    public BluetoothDevice getBle() {
        return ble;
    }

    public void setBle(BluetoothDevice ble) {
        this.ble = ble;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
