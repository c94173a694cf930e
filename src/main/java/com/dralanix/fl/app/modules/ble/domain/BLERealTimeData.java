package com.dralanix.fl.app.modules.ble.domain;

import android.content.Context;

/**
 * 车辆状态包，33字节：
 * <pre>
 * 0      头 0xAA
 * 1      长度 0x21
 * 2      速度 km/h
 * 3-4    本次里程，0.1km，高字节在前
 * 5-8    总里程，0.1km，高字节在前
 * 9      电量 %
 * 10     档位 0低 1中 2高
 * 11     锁车 0开锁 1锁车
 * 12     自动平衡 0关 1开
 * 13     灵敏度 0低 1中 2高
 * 14     通讯故障 0正常
 * 15     电机故障 0正常
 * 16     控制器故障 0正常
 * 17     固件版本，与服务器的整数版本号同一刻度
 * 18-30  保留
 * 31     0-30字节的异或
 * 32     尾 0x55
 * </pre>
 */
public class BLERealTimeData {

    private final byte[] data;

    public BLERealTimeData(byte[] data, Context context) {
        this.data = data;
    }

    private int u8(int index) {
        return data[index] & 0xff;
    }

    public int getSpeed() {
        return u8(2);
    }

    public int getCurrentMile() {
        return u8(3) << 8 | u8(4);
    }

    public int getAllMile() {
        return u8(5) << 24 | u8(6) << 16 | u8(7) << 8 | u8(8);
    }

    public int getBattery() {
        return u8(9);
    }

    public int getGearNum() {
        return u8(10);
    }

    public int getLock() {
        return u8(11);
    }

    public int getAutoBalance() {
        return u8(12);
    }

    public int getSensibility() {
        return u8(13);
    }

    public boolean getIsComError() {
        return u8(14) != 0;
    }

    public boolean getIsMotorError() {
        return u8(15) != 0;
    }

    public boolean getIsControllerError() {
        return u8(16) != 0;
    }

    public float getVersion() {
        return u8(17);
    }
}
