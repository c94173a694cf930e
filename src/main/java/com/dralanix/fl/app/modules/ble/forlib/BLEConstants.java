/*
 * Holds the fixed identifiers for the BLE link: UUIDs of the GATT services and characteristics
 * used to write commands, receive notifications and read the device name, plus the action strings
 * for broadcast events. Each UUID follows the standard Bluetooth base UUID form, so only its
 * 16-bit short value differs. Write and notify use separate services (FFE5 and FFE0), so a client
 * must look up each characteristic under its own service.
 */
package com.dralanix.fl.app.modules.ble.forlib;

import java.util.UUID;

/**
 * Every member is a static constant, so no instance is needed; the nested class groups the
 * broadcast action names apart from the UUIDs.
 */
public class BLEConstants {

	// 写蓝牙指令Service的UUID
	public static final UUID WriteServiceUUID = UUID
			.fromString("0000FFE5-0000-1000-8000-00805f9b34fb");
	// 要通知的Service的UUID
	public static final UUID NotifyServiceUUID = UUID
			.fromString("0000FFE0-0000-1000-8000-00805f9b34fb");
	// 写Characteristic的UUID
	public static final UUID RWCharacteristicUUID = UUID
			.fromString("0000FFE9-0000-1000-8000-00805f9b34fb");
	// 要通知的CharacteristicUUID
	public static final UUID NCharacteristicUUID = UUID
			.fromString("0000FFE4-0000-1000-8000-00805f9b34fb");// 通知使用的u16
	/**
	 * 读设备名称的Service的UUID
	 */
	public static final UUID RNameServiceUUID = UUID.fromString("0000FF90-0000-1000-8000-00805f9b34fb");
	/**
	 * 读设备名称Characteristic的UUID
	 */
	public static final UUID RNameCharacteristicUUID = UUID.fromString("0000FF91-0000-1000-8000-00805f9b34fb");

	/**
	 * BLE广播事件类型
	 */
	public static final class BLEBroadAction {
		/**
		 * Every action string shares the prefix rf.android.ble.broad.action. and differs only in
		 * its last part, and all of them are distinct, so a receiver can match on the full string
		 * to tell events apart.
		 */
		public static final String ACTION_Detail_Setting = "rf.android.ble.broad.action.ACTION_Detail_Setting";
		public static final String ACTION_Change_Pwd = "rf.android.ble.broad.action.ACTION_Change_Pwd";
		public static final String ACTION_Change_Name = "rf.android.ble.broad.action.ACTION_Change_Name";
		public static final String ACTION_Update_AllProgress = "rf.android.ble.broad.action.ACTION_Update_AllProgress";
		/**
		 * The string value ends in ACTION_CurrentProgress without the word Update that the
		 * constant name carries, so code matching the literal text must use that exact form.
		 */
		public static final String ACTION_Update_CurrentProgress = "rf.android.ble.broad.action.ACTION_CurrentProgress";
		/**
		 * 连接成功
		 */
		public static final String ACTION_Connect_Success = "rf.android.ble.broad.action.ACTION_Connect_Success";
		/**
		 * 连接失败
		 */
		public static final String ACTION_Connect_Fail = "rf.android.ble.broad.action.ACTION_Connect_Fail";
		/**
		 * 连接超时
		 */
		public static final String ACTION_Connect_Timeout = "rf.android.ble.broad.action.ACTION_Connect_Timeout";

		/** 操作结果 **/

		// 准备升级
		public static final String ACTION_Ready_Update = "rf.android.ble.broad.action.ACTION_Ready_Update";
		// 准备升级失败
		public static final String ACTION_Ready_Update_Fail = "rf.android.ble.broad.action.ACTION_Ready_Update_Fail";
		// 升级成功
		public static final String ACTION_Update_Success = "rf.android.ble.broad.action.ACTION_Update_Success";
		// 升级失败
		public static final String ACTION_Update_Fail = "rf.android.ble.broad.action.ACTION_Update_Fail";
		// 密码错误
		public static final String ACTION_Pwd_Fail = "rf.android.ble.broad.action.ACTION_Pwd_Fail";
		// 指令为空
		public static final String ACTION_Order_Null = "rf.android.ble.broad.action.ACTION_Order_Null";

		// 成功设置
		public static final String ACTION_Setting_Success = "rf.android.ble.broad.action.ACTION_Setting_Success";
		// 设置失败
		public static final String ACTION_Setting_Fail = "rf.android.ble.broad.action.ACTION_Setting_Fail";
		// 车辆断开连接
		public static final String ACTION_Disconnect = "rf.android.ble.broad.action.ACTION_Disconnect";
		// 车辆运行错误
		public static final String ACTION_Run_Error = "rf.android.ble.broad.action.ACTION_Run_Error";

		/// 控制命令
		public static final String ACTION_Set_Turn = "rf.android.ble.broad.action.ACTION_Set_Turn";

	}

}
