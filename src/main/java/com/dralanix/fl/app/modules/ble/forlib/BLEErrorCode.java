/*
 * Defines int status codes for BLE operations, numbered 0 for success up to 11, with one distinct
 * value per outcome; codes 4, 9, 10 and 11 concern DFU firmware updates.
 */
package com.dralanix.fl.app.modules.ble.forlib;

/**
 * Codes are plain int constants rather than an enum, so an int holding them may also hold values
 * outside 0 to 11, which have no name here.
 */
public class BLEErrorCode {
	//正常
	public static final int BLE_EC_OK = 0;
	//平衡车运行中，不允许操作车身
	public static final int BLE_EC_RUN_ERR = 1;
	//平衡车锁车不允许启动
	public static final int BLE_EC_LOCK_ERR = 2;
	//检测到软件版本正常，但是硬件版本太低，该功能不能实现
	public static final int BLE_EC_HSPEED_ERR = 3;
	//可以打开升级文件，但是初始化升级对象失败（手动设置升级参数失败）
	public static final int BLE_EC_DFU_SET_ERR = 4;
	//命令错误(只在开始之前检测)
	public static final int BLE_EC_COMMAN_ERR = 5;
	//设备连接断开
	public static final int BLE_EC_DISCONNECTED = 6;
	//检查格式（文件类型不对）
	public static final int BLE_EC_CHECK_ERR = 7;
	//密码错误
	public static final int BLE_EC_PSW_ERR = 8;
	//dfu错误
	public static final int BLE_EC_DFU_ERR = 9;
	//直接dfu升级时的写内部flash超时
	public static final int BLE_EC_DFU_WRITE_TIMEOUT_ERR = 10;
	//dfu升级成功
	public static final int BLE_EC_DFU_SUCCESS = 11;

}
