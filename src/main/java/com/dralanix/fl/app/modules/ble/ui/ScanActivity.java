/*
 * Scans for nearby Bluetooth Low Energy devices and lets the user pick one and connect to it with
 * a six-digit password. On resume, the activity registers a receiver for connection broadcasts and
 * then steps through enabling Bluetooth, the location permission on API 23 and up, and finally
 * startScanAnim, which runs one timed scan of SCAN_PERIOD milliseconds. Scan results reach
 * mLeScanCallback and are moved to the UI thread. They are then fed into LeDeviceListAdapter,
 * which skips unnamed devices and names already listed. Tapping a row stops the scan, asks for the
 * password and hands the address and password to mainActivity.bleDeviceAction. Outcomes come back
 * as broadcasts to MyBroadcast, which reports them through mHandler message codes.
 */
package com.dralanix.fl.app.modules.ble.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dralanix.fl.app.R;
import com.dralanix.fl.app.base.BaseActivity;
import com.dralanix.fl.app.common.util.PLog;
import com.dralanix.fl.app.common.util.RxUtils;
import com.dralanix.fl.app.common.view.Dialog;
import com.dralanix.fl.app.common.view.SVProgress.SVProgressHUD;
import com.dralanix.fl.app.modules.ble.domain.BluetoothDeviceAndRssi;
import com.dralanix.fl.app.modules.ble.forlib.BLEConstants.BLEBroadAction;
import com.dralanix.fl.app.modules.main.ui.MainActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Action1;

/**
 * 类描述：<br>
 * 蓝牙扫描模块
 */
public class ScanActivity extends BaseActivity {
    @BindView(R.id.scan_title_tv) TextView mTitleTv;
    @BindView(R.id.scan_right_btn) ImageButton mRefreshBtn;
    @BindView(R.id.scan_right_btn_RL) RelativeLayout mRefreshRL;
    @BindView(R.id.scan_refresh_iv) ImageView mRefreshIv;
    @BindView(R.id.scan_lv) ListView mScanLv;
    @BindView(R.id.scan_tip_ll) LinearLayout mEmptyLL;

    /**
     * Request code passed to startActivityForResult for the enable-Bluetooth dialog and matched
     * again in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private BluetoothAdapter mBluetoothAdapter;
    private LeDeviceListAdapter mDeviceListAdapter;
    /**
     * True while a scan started by startScanAnim runs; the timer task resets it, and the row click
     * reads it to decide whether to stop the scan.
     */
    private boolean mScanning;
    /**
     * Each of these three flags is raised for one second after its failure broadcast, so a
     * disconnect broadcast arriving in that window does not put the generic disconnected message
     * over the specific error.
     */
    boolean isPwdFail = false;
    boolean isConnectFail = false;
    boolean isConnectTimeout = false;
    private BroadcastReceiver receiver;
    /**
     * Taken from mApplication in initData; its bleDeviceAction receives the reset, password and
     * connect calls and reports whether a connection is in progress.
     */
    private MainActivity mainActivity;

    /**
     * 6000 ms, so each scan stops six seconds after it starts.
     */
    private static final long SCAN_PERIOD = 6000; // 最长搜索时间
    private static final int Request_BLE = 100; // 权限标志
    /**
     * Non-null from startScanAnim until its timer task runs; while it is set, startScanAnim
     * returns early, so repeated refresh taps cannot start overlapping scans.
     */
    private Timer mScanTimer;
    /**
     * Set when a permission result is anything but a grant, and never reset on this instance.
     */
    private boolean isPermissionDenied; // 拒绝过定位权限后不再申请

    Animation operatingAnim;// 搜索蓝牙时候转圈的图片

    Timer finishtimer;

    /**
     * Created without a Looper argument, so it runs on the thread that builds the activity, the
     * main thread; the scan Timer thread and broadcast code post codes here to touch the UI. Code
     * 1 shows the connecting HUD for 12 s, 2 dismisses it, 3 to 7 show one-second errors, 8 shows
     * a toast, and 16 resets the header when a scan ends.
     */
    Handler mHandler = new Handler( ) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    SVProgressHUD.showInfoWithStatus(mContext, getString(R.string.ble_connecting), 12000L);
                    break;
                case 2:
                    SVProgressHUD.dismiss(mContext);
                    break;
                case 3:
                    SVProgressHUD.showErrorWithStatus(mContext, getString(R.string.ble_isDisconnected), 1000L);
                    break;
                case 4:
                    SVProgressHUD.showErrorWithStatus(mContext, getString(R.string.ble_pwd_error), 1000L);
                    break;
                case 5:
                    SVProgressHUD.showErrorWithStatus(mContext, getString(R.string.ble_connectionException), 1000L);
                    break;
                case 6:
                    SVProgressHUD.showErrorWithStatus(mContext, getString(R.string.ble_connectTimeOut), 1000L);
                    break;
                case 7:
                    SVProgressHUD.showErrorWithStatus(mContext, getString(R.string.ble_pwdTip), 1000L);
                    break;
                case 8:
                    Toast.makeText(mContext, getString(R.string.ble_turnOn_bluetooth), Toast.LENGTH_SHORT
                            ).show();
                    break;
                case 16:
                    // Code 16 comes from the scan timer task: it stops the spinner, restores the
                    // title and brings back the refresh button.
                    mRefreshIv.clearAnimation();
                    mTitleTv.setText(R.string.ble_search);
                    mRefreshIv.setVisibility(View.GONE);
                    mRefreshRL.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback( ) {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            // The adapter is changed and notifyDataSetChanged is called on the UI thread, as
            // ListView requires, whichever thread delivers onLeScan.
            runOnUiThread(new Runnable( ) {
                @Override
                public void run() {
                    // 过滤
                    if (!TextUtils.isEmpty(device.getName())) {
                        BluetoothDeviceAndRssi deviceAndRssi = new BluetoothDeviceAndRssi();
                        deviceAndRssi.setBle(device);
                        deviceAndRssi.setRssi(rssi);

                        // addDevice ignores a name already in the list, so a device seen again
                        // keeps the RSSI from its first sighting.
                        mDeviceListAdapter.addDevice(deviceAndRssi);
                        mDeviceListAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };

    /*
     * 配置蓝牙适配器，检查设备是否支持低功耗蓝牙，并进行相应的适配
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // initData sets up the adapter and the receiver before initView builds the list; scanning
        // itself waits for onResume.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        ButterKnife.bind(this);
        PLog.i("onCreate:" + mContext.toString());

        initData( );
        initView( );
    }

    private void initView() {
        // On the call from onCreate the adapter is still null, so the clearing only applies if an
        // adapter already exists.
        if (mDeviceListAdapter != null) {
            mDeviceListAdapter.clear( );
            mDeviceListAdapter.notifyDataSetChanged( );
        }

        mDeviceListAdapter = new LeDeviceListAdapter( );
        mScanLv.setAdapter(mDeviceListAdapter);
        // mEmptyLL appears whenever the adapter count is zero, for example right after each clear.
        mScanLv.setEmptyView(mEmptyLL);
        mTitleTv.setText(R.string.ble_search);

        setClick( );
    }

    private void initData() {
        if (!getPackageManager( ).hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // 检查设备是否支持低功耗蓝牙
            finish( );
        }
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter( );

        // When there is no adapter the activity closes; otherwise the single receiver instance
        // used by every register and unregister pair in onResume and onPause is created here.
        if (mBluetoothAdapter == null) {
            finish( );
        } else {
            receiver = new MyBroadcast( );
            mainActivity = mApplication.mBaseActivity;
        }
    }

    /**
     * 刷新按钮的点击事件
     */
    @OnClick(R.id.scan_right_btn_RL) void toRefresh() {
        // A refresh tap starts a scan directly, without the enable and permission checks that
        // onResume goes through.
        startScanAnim( );
    }


    @OnClick(R.id.scan_left_btn) void toFinish() {
        finish( );
    }

    /*
     * 设置点击事件监听器，当点击蓝牙设备时，停止扫描并尝试建立连接
     */
    private void setClick() {
        mScanLv.setOnItemClickListener(new AdapterView.OnItemClickListener( ) {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                final BluetoothDevice device = mDeviceListAdapter.getDevice(position).getBle( );
                if (device == null)
                    return;
                // A running scan is stopped before the dialog opens; the scan timer still fires
                // later and resets the header.
                if (mScanning) {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }

                // PasswordTransformationMethod masks the typed characters; the dialog title is the
                // device name prefixed with a fixed label.
                Dialog.showInputDialog(mContext, "连接" + device.getName( ), "0123456789", 6, getString(R.string.ble_pwd_hint), "", getString(R
                        .string.ble_toConnect), PasswordTransformationMethod
                        .getInstance( ), new Dialog.DialogInputClickListener( ) {
                    @Override public void cancel() {

                    }

                    @Override
                    public void confirm(String input) {
                        // Only an input of exactly six characters starts a connection; for example
                        // "12345" sends code 7 (ble_pwdTip) and nothing else happens.
                        if (input.length( ) == 6) {
                            // Order: the previous device is reset, the connecting HUD appears, and
                            // the password is set before connect is called with the device
                            // address.
                            mainActivity.bleDeviceAction.setDeviceNull( );
                            mHandler.sendEmptyMessage(1);
                            mainActivity.bleDeviceAction.setPwd(input);
                            mainActivity.bleDeviceAction.connect(device.getAddress( ));
                        } else {
                            mHandler.sendEmptyMessage(7);
                        }
                    }
                });
            }
        });
    }

    /*
     * 点击物理键处理监听事件
     *
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed; it closes the screen only while no connection is in progress,
        // so a pending connect's result broadcast still reaches this activity's receiver.
        boolean returns = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!mainActivity.bleDeviceAction.getIsConnecting( )) {
                finish( );
            }
            returns = true;
        } else {
            returns = super.onKeyDown(keyCode, event);
        }
        return returns;
    }

    /*
     * 确保蓝牙可用，如果蓝牙未打开则请求打开蓝牙，打开蓝牙后则获取对应的蓝牙权限
     */
    private void requestBLEenable() {
        // When Bluetooth is off, the system enable dialog opens and the flow continues in
        // onActivityResult; when it is on, the flow goes straight to the permission step.
        if (!mBluetoothAdapter.isEnabled( )) {
            //请求打开蓝牙
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            PLog.i("请求蓝牙开启，获取permission");
            // 确保蓝牙权限的相关操作
            getBLEPermission( );
        }
    }

    /*
     * 如果用户拒绝开启蓝牙则关闭当前界面
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_CANCELED closes the screen and returns before super runs; RESULT_OK moves on to
        // the permission step; any other result code does nothing here.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_CANCELED) {
                finish( );
                return;
            } else if (resultCode == Activity.RESULT_OK) {
                PLog.i("蓝牙允许权限");
                getBLEPermission( );// 开启蓝牙成功，获取蓝牙权限
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * 开启蓝牙扫描，并设置相关的界面显示效果
     */
    private void startScanAnim() {
        // The list is cleared before the timer check, so a refresh tap during a running scan still
        // empties the list even though the early return then skips starting a new scan.
        if (mDeviceListAdapter != null) {
            mDeviceListAdapter.clear( );
            mDeviceListAdapter.notifyDataSetChanged( );
        }
        if (mScanTimer == null) {
            mScanTimer = new Timer( );
        } else {
            return;
        }

        mScanning = true;
        mBluetoothAdapter.startLeScan(mLeScanCallback);

        operatingAnim = AnimationUtils.loadAnimation(this, R.anim.scan_anim);
        operatingAnim.setInterpolator(new LinearInterpolator( ));
        mRefreshRL.setVisibility(View.GONE);
        mRefreshIv.setVisibility(View.VISIBLE);
        mTitleTv.setText(R.string.ble_searching);

        if (operatingAnim != null) {
            mRefreshIv.startAnimation(operatingAnim);
        }

        // The TimerTask runs on the Timer's own thread, so views are reset through message 16
        // instead of directly; cancelling and nulling mScanTimer lets the next startScanAnim
        // create a fresh Timer.
        mScanTimer.schedule(new TimerTask( ) {
            @Override
            public void run() {
                mScanning = false;
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                mScanTimer.cancel( );
                mScanTimer = null;
                mHandler.sendEmptyMessage(16);
            }
        }, SCAN_PERIOD);

    }

    /*
     * android23权限的一些处理
     */
    private void getBLEPermission() {
        // From API 23 a location permission must be granted before scanning. Without it, the scan
        // starts from onRequestPermissionsResult once the user grants it; once refused, it is not
        // asked for again.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(getApplicationContext( ), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager
                    .PERMISSION_GRANTED) {
                // After one refusal no further request is made, and this path starts no scan again
                // for this instance.
                if (!isPermissionDenied) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Request_BLE);
                }
            } else {
                // 人工授权或者是已授权，开始扫描
                startScanAnim( );
            }
        } else {
            startScanAnim( );
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a first grant result of PERMISSION_GRANTED for Request_BLE starts the scan; an
        // empty result array, a refusal or another request code marks the permission as denied
        // instead.
        if (requestCode == Request_BLE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScanAnim( );// 人工授权或者是已授权，开始扫描
        } else {
            isPermissionDenied = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume( );

        // Registering here and unregistering in onPause keeps the receiver active only while the
        // screen is in the foreground; requestBLEenable may then start a scan through the chain
        // above.
        registerMyReceiver( );

        requestBLEenable( );//判断蓝牙的状态

        if (mDeviceListAdapter != null) {
            mDeviceListAdapter.clear( );
            mDeviceListAdapter.notifyDataSetChanged( );
        }
    }

    @Override
    protected void onPause() {
        super.onPause( );

        // The pending timer task is not cancelled here; it still runs later and resets mScanning,
        // mScanTimer and the header.
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        if (mDeviceListAdapter != null) {
            mDeviceListAdapter.clear( );
            mDeviceListAdapter.notifyDataSetChanged( );
        }

        unregisterMyReceiver( );
    }

    private void registerMyReceiver() {
        IntentFilter filter = new IntentFilter( );
        filter.addAction(BLEBroadAction.ACTION_Connect_Success);
        filter.addAction(BLEBroadAction.ACTION_Connect_Fail);
        filter.addAction(BLEBroadAction.ACTION_Pwd_Fail);
        filter.addAction(BLEBroadAction.ACTION_Connect_Timeout);
        filter.addAction(BLEBroadAction.ACTION_Disconnect);
        registerReceiver(receiver, filter);
    }

    private void unregisterMyReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the exception is swallowed so onPause always completes.
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }

    // 自定义广播监听
    private class MyBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction( );
            if (BLEBroadAction.ACTION_Connect_Success.equals(action)) {
                SVProgressHUD.showSuccessWithStatus(mContext, getString(R.string.ble_connectSuccessful), 1000L);
                // The one-second delay keeps the success message on screen before the activity
                // closes.
                Observable.timer(1, TimeUnit.SECONDS)
                        .compose(RxUtils.rxSchedulerHelper( ))
                        .compose(bindToLifecycle( ))
                        .subscribe(new Action1<Long>( ) {
                            @Override
                            public void call(Long aLong) {
                                finish( );
                            }
                        });
            } else if (BLEBroadAction.ACTION_Connect_Fail.equals(action)) {
                // Example: a Connect_Fail at t=0 shows code 5 and raises the flag; a Disconnect at
                // t=0.5 s then shows nothing, while one at t=1.2 s shows code 3.
                isConnectFail = true;
                mHandler.sendEmptyMessage(5);
                mHandler.postDelayed(new Runnable( ) {
                    @Override
                    public void run() {
                        isConnectFail = false;
                    }
                }, 1000);
            } else if (BLEBroadAction.ACTION_Connect_Timeout.equals(action)) {
                isConnectTimeout = true;
                mHandler.sendEmptyMessage(6);
                mHandler.postDelayed(new Runnable( ) {
                    @Override
                    public void run() {
                        isConnectTimeout = false;
                    }
                }, 1000);
            } else if (BLEBroadAction.ACTION_Pwd_Fail.equals(action)) {
                isPwdFail = true;
                mHandler.sendEmptyMessage(4);
                mHandler.postDelayed(new Runnable( ) {
                    @Override
                    public void run() {
                        isPwdFail = false;
                    }
                }, 1000);
            } else if (BLEBroadAction.ACTION_Disconnect.equals(action)) {
                runOnUiThread(new Runnable( ) {
                    public void run() {
                        // A disconnect message appears only when none of the three failure windows
                        // is open.
                        if (!isConnectFail && !isPwdFail && !isConnectTimeout) {
                            if (finishtimer != null) {
                                finishtimer.cancel( );
                                finishtimer = null;
                            }
                            mHandler.sendEmptyMessage(3);
                        }
                    }
                });
            }
        }
    }

    // Adapter for holding devices found through scanning.
    private class LeDeviceListAdapter extends BaseAdapter {
        /**
         * mLeDevices and mDeviceNameList are filled and cleared together, so index i in each
         * refers to the same device.
         */
        private ArrayList<BluetoothDeviceAndRssi> mLeDevices;
        private ArrayList<String> mDeviceNameList;
        private LayoutInflater mInflater;

        public LeDeviceListAdapter() {
            super( );
            mLeDevices = new ArrayList<BluetoothDeviceAndRssi>( );
            mDeviceNameList = new ArrayList<String>( );
            mInflater = getLayoutInflater( );
        }

        public void addDevice(BluetoothDeviceAndRssi device) {
            // Deduplication is by advertised name, so two distinct devices sharing a name appear
            // as one row, the first one seen.
            if (!mDeviceNameList.contains(device.getBle( ).getName( ))) {
                mLeDevices.add(device);
                mDeviceNameList.add(device.getBle( ).getName( ));
            }
        }

        public BluetoothDeviceAndRssi getDevice(int position) {
            return mLeDevices.get(position);
        }

        public void clear() {
            mLeDevices.clear( );
            mDeviceNameList.clear( );
        }

        @Override
        public int getCount() {
            return mLeDevices.size( );
        }

        @Override
        public Object getItem(int i) {
            return mLeDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is simply the position.
            return i;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                // The row is inflated without a parent; the ViewHolder stored as its tag lets
                // reused rows skip findViewById.
                view = mInflater.inflate(R.layout.part_listitem_device, null);
                viewHolder = new ViewHolder( );
                viewHolder.deviceName = view.findViewById(R.id.device_name);
                viewHolder.deviceRSSI = view.findViewById(R.id.device_rssi);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag( );
            }

            BluetoothDeviceAndRssi device = mLeDevices.get(i);
            final String deviceName = device.getBle( ).getName( );
            // Rows added by the scan callback always have a non-empty name, because that callback
            // filters out empty ones.
            if (!TextUtils.isEmpty(deviceName)) {
                viewHolder.deviceName.setText(deviceName);
            }
            // The signal bars are chosen from the stored RSSI through setRssi.
            viewHolder.deviceRSSI.setBackgroundResource(setRssi(device.getRssi( )));
            return view;
        }
    }

    static class ViewHolder {
        TextView deviceName;
        ImageView deviceRSSI;
    }

    /**
     * Maps dBm to a bar drawable, with lower bounds inclusive: -55 gives rssi4, -60 gives rssi3,
     * -80 gives rssi2, -90 gives rssi1 and -96 gives rssi0. Every int falls into one branch, so
     * the initial 0 is never returned.
     */
    private int setRssi(int signalStrength) {
        int draw = 0;
        if (signalStrength >= -55) {
            draw = R.drawable.ble_rssi4;
        } else if ((signalStrength >= -75) && (signalStrength < -55)) {
            draw = R.drawable.ble_rssi3;
        } else if ((signalStrength >= -85) && (signalStrength < -75)) {
            draw = R.drawable.ble_rssi2;
        } else if ((signalStrength >= -95) && (signalStrength < -85)) {
            draw = R.drawable.ble_rssi1;
        } else if (signalStrength < -95) {
            draw = R.drawable.ble_rssi0;
        }
        return draw;
    }

}
