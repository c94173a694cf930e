/*
 * Manages one BLE GATT connection to a device. connect opens it with a 10-second timeout, and
 * onServicesDiscovered finds the write, notify and name characteristics and sends a password
 * verification frame; the connection counts as established only when the device's reply confirms
 * the password. Outgoing frames get an XOR checksum and a 0x55 tail, go into a queue, and a timer
 * writes them one per tick. Firmware images are cut into 20-byte packets in a separate list, and
 * the device's write acknowledgement releases each next packet. Notifications collect in a buffer
 * and are parsed as 33-byte status frames or 9-byte replies, and close schedules a reconnect using
 * the address and password saved in preferences.
 */
package com.dralanix.fl.app.modules.ble.forlib;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import com.dralanix.fl.app.common.util.PLog;
import com.dralanix.fl.app.common.util.SharedPreferenceUtil;
import com.dralanix.fl.app.common.util.Util;
import com.dralanix.fl.app.modules.ble.domain.BLEPwdData;
import com.dralanix.fl.app.modules.ble.domain.BLERealTimeData;
import com.dralanix.fl.app.modules.ble.domain.BLEUpdateData;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class BLEDeviceAction {

	private Context context;
	/**
	 * Receives connection, status, password and update events; clearBLEDeviceAction sets it to
	 * null.
	 */
	public DeviceActionCallBack callback; // 回调
	private BluetoothGatt mBluetoothGatt;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * True from GATT connected until disconnect or timeout; both sending timer tasks write only
	 * while it is true.
	 */
	public boolean isConnect = false; // 连接

	/**
	 * Every command and update frame is written to this characteristic.
	 */
	private BluetoothGattCharacteristic mRWCharacteristic;
	/**
	 * Changes on this characteristic are fed to crcCallBack.
	 */
	private BluetoothGattCharacteristic mNCharacteristic;
	/**
	 * Written by renameBLE and read back by readble.
	 */
	private BluetoothGattCharacteristic mRNameCharacteristic;

	private String mIMEI;

	private String mBleName;
	/**
	 * Name last requested by renameBLE; onCharacteristicRead compares each read name with it.
	 */
	private String mBleReName;
	private String mBLEPwd;

	/**
	 * Frame layout: head, length, command code, channel, device type, execution type, payload,
	 * then an XOR of all earlier bytes and the tail. The length byte equals the whole frame: a
	 * control frame is 8 built bytes + sum + tail = 10 = 0x0a.
	 */
	private byte mSendHead = (byte) 0xaa;// 头
	private byte mSendControlLength = (byte) 0x0a; // 控制指令长度
	/**
	 * 20 = 6 header bytes + 12 payload bytes + sum + tail.
	 */
	private byte mSendUpdateLength = (byte) 0x14; // 升级指令长度
	/**
	 * 14 = 6 header bytes + 6 password bytes + sum + tail, so a password array must be 6 bytes for
	 * this value to match.
	 */
	private byte mSendPwdLength = (byte) 0x0e; // 校验指令长度

	private byte mSendControlPass = (byte) 0x01; // 控制通道
	private byte mSendUpdatePass = (byte) 0x02; // 升级通道
	private byte mSendPwdPass = (byte) 0x03; // 密码通道

	private byte mSendPwd = (byte) 0x02; // 命令码:校验
	private byte mSendDeviceType = (byte) 0x03; // 设备类型
	private byte mSendType = (byte) 0x00; // 执行类型
	private byte mSendSave = (byte) 0x00; // 存储方式

	private byte mSendEnd = (byte) 0x55; // 尾

	/**
	 * Time of the last notification; the writer tasks send only after more than lastDelay ms have
	 * passed since it.
	 */
	private long callbackTime;
	/**
	 * Start and end of an update, stamped on the device's ready and success replies and reported
	 * through updateSuccess.
	 */
	private long testStartTime;
	private long testEndTime;
	private long lastDelay = 10; //发送时间间隔
	/**
	 * Stays true until password verification succeeds; the 10-second timer runs its timeout path
	 * only while it is true, and close sets it back.
	 */
	public boolean isTimeout; // 连接超时标志
	/**
	 * Blocks a second connect while one is running; cleared on verification success, timeout,
	 * failure or disconnect.
	 */
	private boolean isConnecting; // 是否处于连接状态

	private int Imeitime;
	/**
	 * Address of the last connect call, seeded from preferences; saved as "ReconnectDevice" only
	 * after verification succeeds.
	 */
	private String reconnectDevice;

	/**
	 * Gets the adapter from the system BluetoothManager; starting with isTimeout true arms the
	 * timeout path for the first connect.
	 */
	public BLEDeviceAction(Context context, DeviceActionCallBack callback) {

		this.context = context;
		this.callback = callback;
		final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		this.mBluetoothAdapter = bluetoothManager.getAdapter();
		isTimeout = true;
		isConnecting = false;
		reconnectDevice = SharedPreferenceUtil.getInstance().getString("ReconnectDevice", "");

	}

	/**
	 * With the adapter null, isBLEEnabled returns false, so connect and sendCommand stop early and
	 * disconnect and close return at once; the reconnect handler also needs a non-null context, so
	 * no retry follows.
	 */
	public void clearBLEDeviceAction() {
		context = null;
		callback = null;
		mBluetoothAdapter = null;
		isTimeout = true;
		isConnecting = false;
	}

	public String getBleName() {
		return mBleName;
	}

	public void setBleName(String bleName) {
		this.mBleName = bleName;
	}

	public void setPwd(String pwd) {
		this.mBLEPwd = pwd;
	}

	public String getPwd() {
		return mBLEPwd;
	}

	public String getImei() {
		return mIMEI;
	}

	public boolean getIsConnecting() {
		return isConnecting;
	}

	/**
	 * With the adapter off it schedules a retry instead of connecting. If a previous gatt still
	 * exists, the attempt is reported as a failure and close releases that gatt, which also
	 * schedules a retry 3 s later.
	 */
	public void connect(String deviceaddress) {
		if (!isBLEEnabled()) {
			PLog.e("蓝牙不可用");
			reconnect();
			return;
		} else if (isConnecting) {
			PLog.e("蓝牙连接中...");
			return;
		}
		isConnecting = true;
		// getRemoteDevice throws IllegalArgumentException for an address that is not a valid
		// Bluetooth address.
		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(deviceaddress);
		reconnectDevice = deviceaddress;
		PLog.i("connect:name:" + device.getName());
		mBleName = device.getName();
		if (mBluetoothGatt == null) {
			PLog.e("正在链接服务");
			// 连接服务，初始化操作
			mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
			// Runs on the timer's own thread: 10 s later, if verification has not cleared
			// isTimeout, it reports connectTimeOut and closes, and close queues a reconnect.
			mTimeOutTimer = new Timer();
			mTimeOutTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// 10秒后
					if (isTimeout) {
						isConnecting = false;
						isConnect = false;
						if (null != callback) {
							callback.connectTimeOut();
						}
						PLog.e("mTimeOutTimer");
						if (mTimeOutTimer != null) {
							mTimeOutTimer.cancel();
						}
						close();
					}
				}
			}, 10000); // 10秒后执行上方法
		} else {
			// A gatt left from an earlier attempt blocks a new one, so this attempt is failed and
			// the old gatt released.
			PLog.e("---Gatt != null");
			isConnecting = false;
			callback.connectFail();
			close();
		}
	}

	/**
	 * Only asks for a disconnect; the STATE_DISCONNECTED callback then resets all state and calls
	 * close.
	 */
	public void disconnect() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}
		PLog.i("Disconnect");
		mBluetoothGatt.disconnect();
	}

	/**
	 * Nulling the gatt lets the next connect create a new one; every close that passes the guard
	 * then queues a retry 3 s later.
	 */
	public void close() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}
		PLog.i("Close");
		isTimeout = true;
		mBluetoothGatt.close();
		mBluetoothGatt = null;
		reconnect();
	}

	/**
	 * Emptying the saved address and password makes any pending or later reconnect message do
	 * nothing, since the handler needs both values.
	 */
	public void setDeviceNull() {
		SharedPreferenceUtil.getInstance().putString("ReconnectDevice", "");
		SharedPreferenceUtil.getInstance().putString("ReconnectPwd", "");
	}

	/**
	 * Removing message 32 first keeps at most one retry pending, so repeated calls within 3 s push
	 * the retry back rather than stacking them.
	 */
	public void reconnect() {
		PLog.e("重连");
		handler.removeMessages(32);
		handler.sendEmptyMessageDelayed(32, 3 * 1000);
	}

	/**
	 * A Handler built without a Looper binds to the creating thread's looper, so this class must
	 * be constructed on a thread that has one, such as the main thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 32: // 重连
				String device = SharedPreferenceUtil.getInstance().getString("ReconnectDevice", "");
				String devicepwd = SharedPreferenceUtil.getInstance().getString("ReconnectPwd", "");
				PLog.i("ReConnect:" + device);
				// This class stores both values only after a password verification succeeds, so it
				// retries only a device that has passed that check before.
				if (!TextUtils.isEmpty(device) && !TextUtils.isEmpty(devicepwd) && null != context) {
					// Restored so that onServicesDiscovered can send the verification frame on the
					// new connection.
					mBLEPwd = devicepwd;
					connect(device);
				}
				break;

			default:
				break;
			}
		};
	};
	/**
	 * @descrption 检查蓝牙是否打开
	 * */
	private boolean isBLEEnabled() {
		return (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled());
	}

	/**
	 * One per connect attempt; cancelled on disconnect or after it fires.
	 */
	Timer mTimeOutTimer;

	public boolean getIsUpdateFail() {
		return isUpdateFail;
	}

	/**
	 * Only the low 8 bits of zipStatus and sequence are sent; for example zipStatus 0x105 becomes
	 * 0x05. sendCommand appends the sum and tail, which gives the 10 bytes the length byte
	 * declares.
	 */
	public void setOrder(int zipStatus, int sequence) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		buffer.write(mSendHead);
		buffer.write(mSendControlLength);
		buffer.write((byte) (zipStatus & 0xff));
		buffer.write(mSendControlPass);
		buffer.write(mSendDeviceType);
		buffer.write(mSendType);
		buffer.write((byte) (sequence & 0xff));
		buffer.write(mSendSave);
		sendCommand(buffer.toByteArray());
	}

	/**
	 * Command code 0x02 on password channel 0x03; the reply is handled in crcCallBack, and success
	 * there completes the connection.
	 */
	public void setVerifyOrder(byte[] b_pwd) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		buffer.write(mSendHead);
		buffer.write(mSendPwdLength);
		buffer.write(mSendPwd);
		buffer.write(mSendPwdPass);
		buffer.write(mSendDeviceType);
		buffer.write(mSendType);
		buffer.write(b_pwd, 0, b_pwd.length);
		sendCommand(buffer.toByteArray());
	}

	/**
	 * Same layout as the verification frame but with the change-password command code; the reply
	 * is reported through actionSuccess or actionFail.
	 */
	public void setPwdOrder(byte[] b_pwd) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		buffer.write(mSendHead);
		buffer.write(mSendPwdLength);
		buffer.write(BLEFlagCode.MC_PHONE_CHANGE_PSW); // 1 改密码 2验证密码
		buffer.write(mSendPwdPass);
		buffer.write(mSendDeviceType);
		buffer.write(mSendType);
		buffer.write(b_pwd, 0, b_pwd.length);
		sendCommand(buffer.toByteArray());
	}

	/**
	 * Command 1 (request update) with the XOR of the whole image in the payload's second byte and
	 * zeros up to 18 bytes. It goes through the normal command queue, not updatelist.
	 */
	public void readyUpdate(byte[] data) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		buffer.write(mSendHead);
		buffer.write(mSendUpdateLength);
		buffer.write(1); // 1 请求升级 3升级数据 4升级结束 5升级失败
		buffer.write(mSendUpdatePass);
		buffer.write(mSendDeviceType);
		buffer.write(mSendType);
		buffer.write(0);// 长度
		buffer.write(getXorData(data));
		buffer.write(0);
		buffer.write(0);
		buffer.write(0);
		buffer.write(0);
		buffer.write(0);
		buffer.write(0);
		buffer.write(0);
		buffer.write(0);
		buffer.write(0);
		buffer.write(0);
		sendCommand(buffer.toByteArray());
	}

	/**
	 * Splits the image into 12-byte payloads and zero-pads the last one. For example, 30 bytes
	 * give packets at offsets 0, 12 and 24, the third carrying 6 data bytes and 6 zeros. These
	 * packets bypass sendCommand, so the sum and tail are added here, and the end frame brings the
	 * reported total to 4.
	 */
	public void sendUpdateBag(byte[] data) {
		int bagDataLength = 12;
		for (int i = 0; i < data.length;) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			buffer.write(mSendHead);
			buffer.write(mSendUpdateLength);
			buffer.write(3); // 1 请求升级 3升级数据 4升级结束 5升级失败
			buffer.write(mSendUpdatePass);
			buffer.write(mSendDeviceType);
			buffer.write(mSendType);
			// With the strict comparison, a final chunk of exactly 12 bytes takes the else path
			// with zero padding bytes.
			if (i + bagDataLength < data.length) {
				buffer.write(data, i, bagDataLength);
			} else {
				buffer.write(data, i, data.length - i);
				for (int j = 0; j < bagDataLength - (data.length - i); j++) {
					buffer.write(0);
				}
			}
			// The checksum covers the head through the payload, 18 bytes.
			byte sum = getXorData(buffer.toByteArray());
			buffer.write(sum);
			buffer.write(mSendEnd);
			updatelist.add(buffer.toByteArray());
			buffer.reset();

			i = i + bagDataLength;
		}
		// Added after the data packets, so the end frame is sent last.
		sendUpdateBagEnd();
		// 回调进度总条数
		// 开启写间隔
		callback.updateAllProgress(updatelist.size());
		// Lets the first packet go; after each write UpdateTask clears it until the device
		// acknowledges.
		isUpdating = true;
		if (UpdateTimer == null) {
			UpdateTimer = new Timer();
			// The 5 ms ticks only poll; the pacing comes from isUpdating and callbackTime.
			UpdateTimer.schedule(new UpdateTask(), 0, 5);
		}
	}

	/**
	 * Command 4 (update end) with 12 zero bytes; it is queued on updatelist with its own sum and
	 * tail rather than passed to sendCommand.
	 */
	public void sendUpdateBagEnd() {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		buffer.write(mSendHead);
		buffer.write(mSendUpdateLength);
		buffer.write(4); // 1 请求升级 3升级数据 4升级结束 5升级失败
		buffer.write(mSendUpdatePass);
		buffer.write(mSendDeviceType);
		buffer.write(mSendType);
		buffer.write(0);// 长度
		buffer.write(0);
		buffer.write(0);
		buffer.write(0);
		buffer.write(0);
		buffer.write(0);
		buffer.write(0);
		buffer.write(0);
		buffer.write(0);
		buffer.write(0);
		buffer.write(0);
		buffer.write(0);
		byte sum = getXorData(buffer.toByteArray());
		buffer.write(sum);
		buffer.write(mSendEnd);
		updatelist.add(buffer.toByteArray());
	}

	/**
	 * Command 5 (update failed) through the command queue, which appends the sum and tail.
	 */
	public void sendUpdateFail() {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		buffer.write(mSendHead);
		buffer.write(mSendUpdateLength);
		buffer.write(5); // 1 请求升级 3升级数据 4升级结束 5升级失败
		buffer.write(mSendUpdatePass);
		buffer.write(mSendDeviceType);
		buffer.write(mSendType);
		buffer.write(0);// 长度
		buffer.write(0);
		buffer.write(0);
		buffer.write(0);
		buffer.write(0);
		buffer.write(0);
		buffer.write(0);
		buffer.write(0);
		buffer.write(0);
		buffer.write(0);
		buffer.write(0);
		buffer.write(0);
		sendCommand(buffer.toByteArray());
	}

	/**
	 * Needs services already discovered for the name characteristic. onCharacteristicWrite then
	 * reads the name back, and onCharacteristicRead compares it with mBleReName.
	 */
	public void renameBLE(String deviceName) {
		mBleReName = deviceName;
		PLog.i("rename:" + mBleReName);
		mRNameCharacteristic.setValue(deviceName);
		mBluetoothGatt.writeCharacteristic(mRNameCharacteristic);
	}

	/**
	 * The result arrives in onCharacteristicRead, which stores it as mBleName.
	 */
	public void readble() {
		PLog.i("readname");
		mBluetoothGatt.readCharacteristic(mRNameCharacteristic);
	}

	Timer WriteTimer;
	/**
	 * Starts 70 ms after creation and runs every 10 ms. The index moves on only when
	 * writeCharacteristic accepts the frame, so a rejected frame is tried again on the next tick.
	 * Once the queue is drained it clears the queue and cancels itself, so the next sendCommand
	 * starts a new timer. It holds the same lock as sendCommand, so no frame is added while the
	 * queue is being cleared.
	 */
	class WriterTask extends TimerTask{

		@Override
		public void run() {
			synchronized (BLEDeviceAction.this) {
				if (isBLEEnabled() && mBluetoothGatt != null && mRWCharacteristic != null && isConnect) {
					if(commandIndex < commandList.size()){
						if(System.currentTimeMillis()-callbackTime>lastDelay){
							mRWCharacteristic.setValue(commandList.get(commandIndex));
							if (mBluetoothGatt.writeCharacteristic(mRWCharacteristic)) {
								PLog.i("发送成功,指令:" + Util.byte2Hex(commandList.get(commandIndex)));
								commandIndex++;
							}else {
								PLog.i("发送失败,指令:" + Util.byte2Hex(commandList.get(commandIndex)));
							}
						}
					}else if (commandIndex >= commandList.size()) {
						commandIndex = 0;
						commandList.clear();
						WriteTimer.cancel();
						WriteTimer = null;
					}
				}
			}
		}
	}
	
	
	// 校验异或
	public byte getXorData(byte[] data) {
		// XOR of all bytes; for example {0xaa, 0x0a} gives 0xa0, and an empty array gives 0.
		byte sum = 0;
		for (int i = 0; i < data.length; ++i) {
			sum = (byte) ((sum ^ (data[i] & 0xFF)) & 0xff);
		}
		return sum;
	}

	/**
	 * Frames waiting for WriterTask; commandIndex is the next one to write.
	 */
	ArrayList<byte[]> commandList  = new ArrayList<byte[]>();
	int commandIndex = 0;
	/**
	 * The frame is dropped with only a log line if the adapter is off or the write characteristic
	 * has not been found yet. Exceptions are logged and not rethrown.
	 */
	private synchronized void sendCommand(byte[] b_data) { // 发送
		if (b_data == null) {
			PLog.e("b_data为null");
			return;
		}
		PLog.i("b_data:"+Util.byte2Hex(b_data));
		try {
			if (!isBLEEnabled()) {// 检查蓝牙开启
				PLog.e("ble出问题1");
				return;
			} else if (mBluetoothGatt == null || mRWCharacteristic == null) {// 检查设备OK
				PLog.e("ble出问题2");
				return;
			}
			ByteArrayOutputStream data = new ByteArrayOutputStream();// 用于拼接数据
			if (b_data != null) {
				data.write(b_data, 0, b_data.length);
			}
			byte sum = getXorData(b_data);
			data.write(sum);
			data.write(mSendEnd);
			byte[] data_byte = data.toByteArray();
			commandList.add(data_byte);
			if (WriteTimer == null) {
				WriteTimer = new Timer();
				WriteTimer.schedule(new WriterTask(), 70,10);
			}
		} catch (Exception e) {
			PLog.e(e.toString());
		}

	}

	/**
	 * Update packets waiting for UpdateTask; updatex is the next one to write and also the basis
	 * of the progress count.
	 */
	ArrayList<byte[]> updatelist = new ArrayList<byte[]>();
	int updatex = 0;
	Timer UpdateTimer;
	/**
	 * Writes a packet only when isUpdating is set and then clears it, reporting 1-based progress.
	 * When the list is done it resets the list and index and cancels its own timer.
	 */
	class UpdateTask extends TimerTask{

		@Override
		public void run() {
			if (isBLEEnabled() && mBluetoothGatt != null && mRWCharacteristic != null && isConnect) {
				if (updatex < updatelist.size()) {
					if(System.currentTimeMillis()-callbackTime>lastDelay && isUpdating){
						byte[] temp = updatelist.get(updatex);
						mRWCharacteristic.setValue(temp);
						if (mBluetoothGatt.writeCharacteristic(mRWCharacteristic)) {
							PLog.i("发送成功,升级指令:" + Util.byte2Hex(temp));
							isUpdating = false;
							if (callback != null) {
								callback.updateCurrentProgress(updatex + 1);
							}
							updatex++;
						}else {
							PLog.i("发送失败,升级指令:" + Util.byte2Hex(temp));
						}
					}
				} else if (updatex >= updatelist.size()) {
					updatex = 0;
					updatelist.clear();
					if (UpdateTimer != null) {
						UpdateTimer.cancel();
						UpdateTimer = null;
					}
					sendUpdateBagEnd();
				}
			}
		}
	}
	
	/**
	 * Reassembly buffer, because a device frame can arrive split across several notifications.
	 */
	ByteArrayOutputStream alldata = new ByteArrayOutputStream();
	/**
	 * Byte 0 must be 0xaa, or everything buffered is discarded. Byte 1 gives the frame size: 0x21
	 * (33) for a status frame, 0x09 for a reply. Until enough bytes arrive the buffer is kept, and
	 * bytes beyond one frame are kept for the next call; for example, 40 bytes holding a status
	 * frame leave 7.
	 */
	private void crcCallBack(byte[] data) {
		callbackTime = System.currentTimeMillis();
		alldata.write(data, 0, data.length);
		byte[] myAllData = alldata.toByteArray();
		if (myAllData[0]==mSendHead) {
			if (myAllData.length >= 33 && myAllData[1] == 0x21) {// 如果长度够 且为状态指令
				byte[] showdata = new byte[33];
				for (int i = 0; i < showdata.length; i++) {
					showdata[i] = myAllData[i];
				}
				BLERealTimeData realTimeData = new BLERealTimeData(showdata,context);
				callback.stateResult(realTimeData);
				// If the name is still unknown it is read from the name characteristic; otherwise
				// it is saved for reconnect use.
				if (TextUtils.isEmpty(mBleName)) {
					readble();
				} else {
					SharedPreferenceUtil.getInstance().putString("ReconnectName", mBleName);
				}
				// 剩下的放入下一个数据
				alldata.reset();
				if (myAllData.length > 33) {
					alldata.write(myAllData, 33, myAllData.length - 33);
				}
			}else if (myAllData.length >= 9 && myAllData[1] == 0x09) {//如果长度够 且为回复指令
				if (myAllData[3]==mSendPwdPass) {//校验密码，蓝牙密码，修改密码返回错误码。
					byte[] showdata = new byte[9];
					for (int i = 0; i < showdata.length; i++) {
						showdata[i] = myAllData[i];
					}
					BLEPwdData pwdData = new BLEPwdData(showdata,context);
					// Clearing isTimeout stops the timeout timer from closing the link, and the
					// address and password are saved here for later reconnects.
					if (pwdData.isVerifySuc()) {
						PLog.i("校验成功:"+Util.byte2Hex(showdata));
						isConnecting = false;
						isTimeout = false;
						if (TextUtils.isEmpty(mBleName)) {
							readble();
						} else {
							SharedPreferenceUtil.getInstance().putString("ReconnectName", mBleName);
						}
						SharedPreferenceUtil.getInstance().putString("ReconnectDevice", reconnectDevice);
						SharedPreferenceUtil.getInstance().putString("ReconnectPwd", mBLEPwd);
						callback.connectSuccess();
					}else if(pwdData.isChangePwdSuc()){
						callback.actionSuccess();
					}else if (pwdData.isChangePwdFail()) {
						callback.actionFail();
					}
					else {
						// Any other password reply disconnects; the disconnect callback then
						// closes and schedules a reconnect with any saved credentials.
						disconnect();
						callback.pwdFail();
					}
				}else if (myAllData[3]==mSendControlPass) {
					// On the control channel a nonzero byte 6 is reported as an error code.
					if (myAllData[6]!=0) {
						callback.runError(myAllData[6]);
					}
				}else if (myAllData[3]==mSendUpdatePass) {
					byte[] showdata = new byte[9];
					for (int i = 0; i < showdata.length; i++) {
						showdata[i] = myAllData[i];
					}
					BLEUpdateData updateData = new BLEUpdateData(showdata,context);
					if (updateData.isReadyUpdate()) {
						testStartTime = System.currentTimeMillis();
						isUpdateFail = false;
						callback.readyUpdate();
					}else if (updateData.isReadyUpdateFail()) {
						isUpdateFail = true;
						callback.readyUpdateFail();
						callback.runError(myAllData[6]);
					}else if (updateData.isWriteSuc()) {
						isUpdateFail = false;
						isUpdating = true;
					}else if (updateData.isWriteError()) {
						isUpdateFail = true;
						isUpdating = false;
						sendUpdateFail();
						updatelist.clear();
						updatex = 0;
						if (UpdateTimer != null) {
							UpdateTimer.cancel();
							UpdateTimer = null;
						}
						callback.updateFail();
						callback.runError(myAllData[6]);
					}else if (updateData.isUpdateSuc()) {
						testEndTime = System.currentTimeMillis();
						isUpdateFail = false;
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日-HH时mm分ss秒");
				        Date dateStart = new Date(testStartTime);
				        Date dateEnd = new Date(testEndTime);
						PLog.i("持续时间Start:" + formatter.format(dateStart)+";end:"+formatter.format(dateEnd));
						callback.updateSuccess(formatter.format(dateStart), formatter.format(dateEnd));
					}else if (updateData.isUpdateFail()) {
						isUpdateFail = true;
						sendUpdateFail();
						updatelist.clear();
						updatex = 0;
						if (UpdateTimer != null) {
							UpdateTimer.cancel();
							UpdateTimer = null;
						}
						callback.updateFail();
						callback.runError(myAllData[6]);
					}
				}
				
				// 剩下的放入下一个数据
				alldata.reset();
				if (myAllData.length > 9) {
					alldata.write(myAllData, 9, myAllData.length - 9);
				}
			}
		}else {//头部不对
			alldata.reset();
		}
		
	}

	boolean isUpdateFail = false;
	/**
	 * Gate for UpdateTask: true means the next packet may be written.
	 */
	private boolean isUpdating;
	/**
	 * These callbacks run on a Binder thread, not the handler's thread.
	 */
	public final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			PLog.e("onConnectionStateChange:" + status + " ;newstats" + newState);
			// isConnect becomes true before discovery, but sendCommand still drops frames until
			// the write characteristic has been found.
			if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
				PLog.i("Device connected");
				mBluetoothGatt.discoverServices();
				isConnect = true;
				isUpdateFail = false;
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				isConnecting = false;
				isConnect = false;
				isUpdateFail = true;
				if (null != callback) {
					callback.disconnect();
				}
				if (mTimeOutTimer != null) {
					mTimeOutTimer.cancel();
				}
				alldata.reset();
				commandList.clear();
				commandIndex = 0;
				if (WriteTimer != null) {
					WriteTimer.cancel();
					WriteTimer = null;
				}
				updatelist.clear();
				updatex = 0;
				if (UpdateTimer != null) {
					UpdateTimer.cancel();
					UpdateTimer = null;
				}
				mIMEI = "";
				close();
			} else {
				// Any other state or a failed status requests a disconnect and reports it through
				// disconnectNotShow.
				isConnecting = false;
				isConnect = false;
				isUpdateFail = true;
				PLog.e("状态错误");
				disconnect();
				if (null != callback) {
					callback.disconnectNotShow();
				}

			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			PLog.e("onServicesDiscovered。。。" + status);
			// Characteristics are taken by matching service UUIDs, so a characteristic stays null
			// if its service is absent.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// 发现服务成功
				List<BluetoothGattService> services = gatt.getServices();
				for (BluetoothGattService service : services) {
					if (service.getUuid().equals(BLEConstants.WriteServiceUUID)) {
						mRWCharacteristic = service.getCharacteristic(BLEConstants.RWCharacteristicUUID);
					}
					if (service.getUuid().equals(BLEConstants.NotifyServiceUUID)) {
						mNCharacteristic = service.getCharacteristic(BLEConstants.NCharacteristicUUID);
						// 激活通知指令
						if (mNCharacteristic != null && mBluetoothGatt != null) {
							PLog.i("监听notify");
							mBluetoothGatt.setCharacteristicNotification(mNCharacteristic, true);
						}
					}
					if (service.getUuid().equals(BLEConstants.RNameServiceUUID)) {
						mRNameCharacteristic = service.getCharacteristic(BLEConstants.RNameCharacteristicUUID);
					}
				}
				// With no password set, no verification frame is sent and the 10-second timeout
				// ends the attempt.
				if (mRWCharacteristic != null && mNCharacteristic != null && mBluetoothGatt != null && !TextUtils.isEmpty(mBLEPwd)) {
					alldata.reset();
					commandList.clear();
					commandIndex = 0;
					if (WriteTimer != null) {
						WriteTimer.cancel();
						WriteTimer = null;
					}
					updatelist.clear();
					updatex = 0;
					if (UpdateTimer != null) {
						UpdateTimer.cancel();
						UpdateTimer = null;
					}
					// 发送验证码
					setVerifyOrder(Util.passwdToByte(mBLEPwd));
				}
			} else {
				// 发现服务失败
				PLog.i("ServiceDiscover:Device Fail");
				// Discovery failure is reported, and the disconnect request leads to the full
				// reset in onConnectionStateChange.
				if (null != callback) {
					callback.connectFail();
				}
				disconnect();
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Every read is taken as the device name, decoded with the platform default charset.
			byte[] result = characteristic.getValue();
			String name = new String(result);
			mBleName = name;
			PLog.i("bleName:" + mBleName);
			// The result is reported only after renameBLE has set a requested name.
			if (!TextUtils.isEmpty(mBleReName)) {
				if (mBleReName.equals(mBleName)) {
					callback.actionSuccess();
				} else {
					callback.actionFail();
				}
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			// 改名写完后再读回（写未完成时读会被拒绝）
			if (characteristic.getUuid().equals(BLEConstants.RNameCharacteristicUUID)) {
				readble();
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// An empty or null notification ends the connection as a failure.
			byte[] result = characteristic.getValue();
			if (result != null && result.length > 0) {
				crcCallBack(result);
			} else {
				callback.connectFail();
				PLog.e("返回值null");
				disconnect();
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			super.onReadRemoteRssi(gatt, rssi, status);
		}
	};
}
