/*
 * Wraps one password-channel reply and reports whether it confirms a password check or a password
 * change. Only the command and error bytes are kept, and the context argument is not read.
 */
package com.dralanix.fl.app.modules.ble.domain;

import android.content.Context;

import com.dralanix.fl.app.modules.ble.forlib.BLEErrorCode;
import com.dralanix.fl.app.modules.ble.forlib.BLEFlagCode;

/**
 * 密码通道的回复，9字节：头、长度、所回复的命令码、通道、设备类型、执行类型、错误码(BLEErrorCode)、异或、尾
 */
public class BLEPwdData {

    private final int command;
    private final int errorCode;

    public BLEPwdData(byte[] data, Context context) {
        // A reply shorter than seven bytes throws ArrayIndexOutOfBoundsException here.
        command = data[2];
        errorCode = data[6];
    }

    public boolean isVerifySuc() {
        return command == BLEFlagCode.MC_PHONE_VERIFY_PSW && errorCode == BLEErrorCode.BLE_EC_OK;
    }

    public boolean isChangePwdSuc() {
        return command == BLEFlagCode.MC_PHONE_CHANGE_PSW && errorCode == BLEErrorCode.BLE_EC_OK;
    }

    /**
     * A reply to any other command makes both change checks false, so neither success nor failure
     * is reported.
     */
    public boolean isChangePwdFail() {
        return command == BLEFlagCode.MC_PHONE_CHANGE_PSW && errorCode != BLEErrorCode.BLE_EC_OK;
    }
}
