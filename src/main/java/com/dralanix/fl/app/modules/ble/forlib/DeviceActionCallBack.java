/*
 * Declares the callbacks through which BLE operations report progress, connection state, setting
 * and update results, live device data and run errors to a listener. Every method returns void, so
 * the implementer only reacts and passes nothing back.
 */
package com.dralanix.fl.app.modules.ble.forlib;

import com.dralanix.fl.app.modules.ble.domain.BLERealTimeData;

/**
 * 操作相应的回调接口
 */
public interface DeviceActionCallBack {

    /**
     * Progress arrives as a bare int; its range is set by the caller, not by this interface.
     */
    public void updateAllProgress(int Progress);

    public void updateCurrentProgress(int Progress);

    /**
     * 车辆断开连接
     */
    public void disconnect();

    /**
     * 车辆断开连接，但是不加入到连接错误
     */
    public void disconnectNotShow();

    /**
     * 设置失败
     */
    public void actionFail();

    /**
     * 设置成功
     */
    public void actionSuccess();

    /**
     * 密码错误
     */
    public void pwdFail();

    /**
     * 准备升级
     */
    public void readyUpdate();

    /**
     * 不能准备升级
     */
    public void readyUpdateFail();

    /**
     * 升级成功
     */
    public void updateSuccess(String type, String version);

    /**
     * 升级失败
     */
    public void updateFail();

    /**
     * 车辆链接成功
     */
    public void connectSuccess();

    /**
     * 车辆连接失败
     */
    public void connectFail();

    /**
     * 连接车辆超时
     */
    public void connectTimeOut();

    /**
     * 详细配置
     */
    public void stateResult(BLERealTimeData data);

    /**
     * The error is a plain int; nothing here ties it to a particular set of codes.
     */
    public void runError(int error);

}
