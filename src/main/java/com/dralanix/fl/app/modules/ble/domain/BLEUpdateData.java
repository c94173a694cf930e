/*
 * Wraps one upgrade-channel reply and sorts it by command byte and error byte into the request,
 * write and close outcomes. For each of the three commands exactly one of its success and failure
 * checks is true, and a reply to any other command makes all six false.
 */
package com.dralanix.fl.app.modules.ble.domain;

import android.content.Context;

import com.dralanix.fl.app.modules.ble.forlib.BLEErrorCode;
import com.dralanix.fl.app.modules.ble.forlib.BLEFlagCode;

/**
 * 升级通道的回复，9字节，布局同 BLEPwdData；命令码 1 请求升级、3 升级数据、4 升级结束
 */
public class BLEUpdateData {

    private final int command;
    private final int errorCode;

    public BLEUpdateData(byte[] data, Context context) {
        // A reply shorter than seven bytes throws ArrayIndexOutOfBoundsException; the context is
        // not used.
        command = data[2];
        errorCode = data[6];
    }

    private boolean isOk() {
        return errorCode == BLEErrorCode.BLE_EC_OK;
    }

    public boolean isReadyUpdate() {
        return command == BLEFlagCode.MC_PHONE_DFU_CREAT_PRO && isOk();
    }

    public boolean isReadyUpdateFail() {
        return command == BLEFlagCode.MC_PHONE_DFU_CREAT_PRO && !isOk();
    }

    public boolean isWriteSuc() {
        return command == BLEFlagCode.MC_PHONE_DFU_WRITE_PRO && isOk();
    }

    public boolean isWriteError() {
        return command == BLEFlagCode.MC_PHONE_DFU_WRITE_PRO && !isOk();
    }

    /**
     * BLE_EC_DFU_SUCCESS 也是成功
     */
    public boolean isUpdateSuc() {
        return command == BLEFlagCode.MC_PHONE_DFU_CLOSE_PRO && (isOk() || errorCode == BLEErrorCode.BLE_EC_DFU_SUCCESS);
    }

    public boolean isUpdateFail() {
        // Defined as the negation of isUpdateSuc, so any error code other than OK or the DFU
        // success code counts as a failed close.
        return command == BLEFlagCode.MC_PHONE_DFU_CLOSE_PRO && !isUpdateSuc();
    }
}
