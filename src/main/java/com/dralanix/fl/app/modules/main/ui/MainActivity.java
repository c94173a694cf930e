/*
 * Main screen for a Bluetooth vehicle. It owns one BLEDeviceAction and takes its events through
 * the inner deviceActionCallBack. Each real-time data frame is turned into the speed dial,
 * mileage, battery, gear, lock and fault displays. Every callback is also rebroadcast as an intent
 * for other screens. Gear and lock taps change local state and send it with setOrder, and the next
 * frame overwrites that state with what the device reports. Each resume refreshes the stored
 * update version over HTTP and walks a permission chain that ends in location updates; each
 * location fix fetches the weather for the header.
 */
package com.dralanix.fl.app.modules.main.ui;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dralanix.fl.app.R;
import com.dralanix.fl.app.base.BaseActivity;
import com.dralanix.fl.app.common.util.PLog;
import com.dralanix.fl.app.common.util.RetrofitSingleton;
import com.dralanix.fl.app.common.util.SharedPreferenceUtil;
import com.dralanix.fl.app.common.view.DashboardView;
import com.dralanix.fl.app.common.view.Dialog;
import com.dralanix.fl.app.common.view.HighlightCR;
import com.dralanix.fl.app.common.view.SVProgress.SVProgressHUD;
import com.dralanix.fl.app.modules.ble.domain.BLERealTimeData;
import com.dralanix.fl.app.modules.ble.domain.VersionHttp;
import com.dralanix.fl.app.modules.ble.forlib.BLEConstants.BLEBroadAction;
import com.dralanix.fl.app.modules.ble.forlib.BLEDeviceAction;
import com.dralanix.fl.app.modules.ble.forlib.BLEErrorCode;
import com.dralanix.fl.app.modules.ble.forlib.BLEFlagCode;
import com.dralanix.fl.app.modules.ble.forlib.DeviceActionCallBack;
import com.dralanix.fl.app.modules.ble.ui.ScanActivity;
import com.dralanix.fl.app.modules.main.domain.WeatherHttp;
import com.dralanix.fl.app.modules.other.ui.BleSettingActivity;
import com.dralanix.fl.app.modules.other.ui.FaultActivity;
import com.dralanix.fl.app.modules.other.ui.UpdateActivity;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;

/**
 * 蓝牙设备主界面
 * */
public class MainActivity extends BaseActivity {
    @BindView(R.id.main_title_tv)
    TextView mTitleTv;//标题
    @BindView(R.id.main_before_rl)
    RelativeLayout mBeforeRL;//蓝牙没连接之前的显示界面
    @BindView(R.id.main_toscan_tv)
    TextView mToScanTv;//进入扫描界面
    @BindView(R.id.main_speed_dv)
    DashboardView mDB;//速度仪表盘
    @BindView(R.id.main_mile_tv)
    TextView mMileTv;//总里程数
    @BindView(R.id.main_current_mile_tv)
    TextView mCurrentMileTv;//当前里程数
    @BindView(R.id.main_type_tv)
    TextView mTypeTv;//档位模式
    @BindView(R.id.main_up_iv)
    ImageView mUpIv;//加档图标
    @BindView(R.id.main_down_iv)
    ImageView mDownIv;//减档图标
    @BindView(R.id.main_lock_iv)
    ImageView mLockIv;//锁定图标
    @BindView(R.id.main_current_battery_tv)
    TextView mCurrentBatteryTv;//当前电量
    @BindView(R.id.main_state_iv)
    ImageView mStateIv;//车辆状态图标
    @BindView(R.id.main_state_tv)
    TextView mStateTv;//车辆状态
    @BindView(R.id.main_speed_tv)
    TextView mSpeedTv;//当前速度
    @BindView(R.id.main_lock_tv)
    TextView mLockTv;//锁定状态
    @BindView(R.id.main_weather_iv)
    ImageView mWeatherIv;//天气状态
    @BindView(R.id.main_weather_temperature_tv)
    TextView mWeatherTv;//温度

    private LocationManager locationManager;
    private String locationProvider;

    /**
     * Version reported by the last data frame. It is 0 until the first frame arrives, and it is
     * compared with the stored download version to decide whether to offer an update.
     */
    private float bleVersion;
    /**
     * Last reported battery percentage. It is passed as an extra to the settings, fault and update
     * screens.
     */
    private int batteryNum;
    /**
     * These three fault flags are the inverse of the error bits in the last frame. Before any
     * frame they stay false, so the fault screen opened early receives false for all three.
     */
    private boolean isComNormal;
    private boolean isMotorNormal;
    private boolean isControllerNormal;
    /**
     * True when the battery is under 25. It only blocks the update prompt and is separate from the
     * under-20 warning dialog.
     */
    private boolean isPowerLow;
    /**
     * Set to true when followtype is 1 and false when it is 0. Any other value leaves the previous
     * setting; while true, it blocks the update prompt.
     */
    private boolean isBalance;
    private boolean isGetVersion;//升级提示只弹一次
    /**
     * Holds followtype == 1 from the last frame. It is sent to the settings screen and in the
     * state broadcast.
     */
    private boolean isSetAutoBalance;
    /**
     * Sensibility value from the last frame, forwarded unchanged to settings and to the state
     * broadcast.
     */
    private int toSetSensibility;
    private boolean isShowLow;//只能弹窗一次
    private boolean isPermissionDenied;//拒绝过权限后本界面不再申请
    private boolean isLocationSettingShown;//定位设置只打开一次

    /**
     * These request codes only label the three permission requests so their results can be told
     * apart.
     */
    private static final int WriteRequestCode = 200;
    private static final int FineLocationRequestCode = 201;
    private static final int CoarseLocationRequestCode = 202;

    /**
     * A single list reused for every frame. It is cleared and refilled with exactly one range
     * before being handed to the dial.
     */
    ArrayList<HighlightCR> dbHighlights=new ArrayList<HighlightCR>();//仪表盘高亮区间
    public BLEDeviceAction bleDeviceAction;
    /**
     * Created at field initialisation, so it already exists when initData passes it into the
     * BLEDeviceAction constructor.
     */
    private DeviceActionCallBack callback = new deviceActionCallBack();
    private boolean isConnectSuc;//蓝牙是否连接成功

    /**
     * Gear 0, 1 or 2. The up and down buttons change it locally, and stateResult replaces it with
     * the device's value on each frame.
     */
    private int type=0;
    /**
     * Lock state: 0 is drawn as unlocked and 1 as locked. Gear buttons act only at 0.
     */
    private int locktype=0;
    /**
     * Auto-balance value from the device. Only 0 lets the lock button toggle; 1 shows the
     * cancel-balance hint instead.
     */
    private int followtype = 0;
    /**
     * These start at -1, so the first frame that reports a value other than -1 always redraws the
     * gear and lock views.
     */
    private int typelast=-1;
    private int locktypelast=-1;
    /**
     * Makes onResume call reconnect only on the first resume that finds no connection.
     */
    private boolean isFirst = true;

    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {//更新定位数据
            // A weather request is sent for every fix. With the 3 s interval set in initLocation,
            // requests can follow each fix while the screen is in front.
            HttpGetWeather(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Binding comes first because resetDataView in initView writes to the bound views.
        // initData must create bleDeviceAction before onResume reads it.
        ButterKnife.bind(this);
        initData();
        initView();
    }

    /**
     * Parses the stored "DownloadVersion" string. An empty string gives -1, "12" gives 12, and
     * text that is not a number makes Integer.valueOf throw NumberFormatException. HttpCheck
     * stores "-1" first, so the value is -1 until a version response arrives.
     */
    public int getDownloadVersion(){
        String str= SharedPreferenceUtil.getInstance().getString("DownloadVersion","");
        int i;
        if (TextUtils.isEmpty(str)){
            i=-1;
        }
        else {
            i=Integer.valueOf(str);
        }
        return i;
    }

    /**
     * Public accessor for the device version from the latest frame.
     */
    public float getBleVersion(){
        return bleVersion;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // HttpCheck resets the stored version to -1 at once. The update prompt in stateResult
        // therefore waits for the new response after every resume.
        HttpCheck();
        PLog.i("isConnect:"+bleDeviceAction.isConnect);
        if (bleDeviceAction.isConnect) {
            mBeforeRL.setVisibility(View.GONE);
            mTitleTv.setText(bleDeviceAction.getBleName());
        } else {
            mBeforeRL.setVisibility(View.VISIBLE);
            // Only the first resume without a connection tries reconnect; later resumes just show
            // the pre-connection panel.
            if (isFirst){
                isFirst = false;
                bleDeviceAction.reconnect();
            }
        }
        // After any refusal, no further permission request is made from this activity instance.
        if (!isPermissionDenied) {
            getWritePermission();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Location updates stop while this screen is not in front; onResume's permission chain
        // starts them again.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disconnects only when connected, but clearBLEDeviceAction runs in both cases.
        if (bleDeviceAction.isConnect){
            bleDeviceAction.disconnect();
        }
        bleDeviceAction.clearBLEDeviceAction();
    }

    private void initData() {
        // Stores this activity in the application object's mBaseActivity field.
        mApplication.mBaseActivity = this;
        // The device action receives the application context, not the activity, together with the
        // callback that drives all later UI updates.
        bleDeviceAction = new BLEDeviceAction(getApplicationContext(),callback);
        isConnectSuc = false;
    }

    private void initView() {
        resetDataView();
    }

    private void resetDataView() {
        // Shows zero values until the first frame arrives. type and locktype are still 0 here, so
        // the views show low gear and unlocked.
        mSpeedTv.setText("0");
        mMileTv.setText("0");
        mCurrentMileTv.setText("0km");
        TypeChange(type);
        LockTypeChange(locktype);
    }

    @OnClick(R.id.main_state_iv)
    void toDisconnect(){//点击状态图标
        if (bleDeviceAction.isConnect) {
            // The title is two string resources placed around the connected device's name.
            String dialogTitle = getString(R.string.ble_toDisconnect1) + bleDeviceAction.getBleName() + getString(R.string.ble_toDisconnect2);
            Dialog.showNormalSelectDialog(mContext, dialogTitle, getString(R.string.ble_disconnectInfo), getString(R.string.common_cancel), getString(R.string.ble_yesToDisconnect), new Dialog.DialogClickListener() {
                @Override
                public void confirm() {
                    // The device is cleared before disconnect is called, in that order.
                    bleDeviceAction.setDeviceNull();
                    bleDeviceAction.disconnect();
                }

                @Override
                public void cancel() {
                }
            });
        }
    }

    @OnClick(R.id.main_right_rl)
    void toSet(){//进入设置界面
        // Settings open only while connected. The extras carry the values from the last frame.
        if (bleDeviceAction.isConnect) {
            Intent intent = new Intent(mContext, BleSettingActivity.class);
            intent.putExtra("toSetAutoBalance",isSetAutoBalance);
            intent.putExtra("toSetSensibility",toSetSensibility);
            intent.putExtra("toSetFaultBatteryNum",batteryNum);
            intent.putExtra("SetLock",locktype);
            startActivity(intent);
        }
    }

    @OnClick(R.id.main_fault_iv)
    void toFault(){//进入故障界面
        // Unlike settings, the fault screen opens even without a connection, using whatever the
        // last frame, or the defaults, left in the fields.
        Intent intent1=new Intent(mContext, FaultActivity.class);
        intent1.putExtra("toSetFaultBatteryNum",batteryNum);
        intent1.putExtra("toSetFaultCom",isComNormal);
        intent1.putExtra("toSetFaultMotor",isMotorNormal);
        intent1.putExtra("toSetFaultController",isControllerNormal);

        startActivity(intent1);
    }

    @OnClick(R.id.main_toscan_tv)
    void toScan(){//进入扫描界面
        startActivity(ScanActivity.class);
    }

    @OnClick(R.id.main_up_iv)
    void toUpType(){//加档
        // Example: at type 2 it stays 2, yet setOrder still sends 2. From 0 it sends 1. The views
        // are redrawn only when a frame reports the new gear.
        if (locktype == 0) {
            if (type < 2) {
                type++;
            }
            bleDeviceAction.setOrder(BLEFlagCode.MC_PHONE_GEARS_PRO, type);
        } else {
            SVProgressHUD.showInfoWithStatus(mContext, getString(R.string.ble_unlock));
        }
    }

    @OnClick(R.id.main_down_iv)
    void toDownType(){//减档
        if (locktype == 0) {
            // The value never goes below 0. At gear 0 the order repeats 0.
            if (type > 0) {
                type--;
            }
            bleDeviceAction.setOrder(BLEFlagCode.MC_PHONE_GEARS_PRO, type);
        } else {
            SVProgressHUD.showInfoWithStatus(mContext, getString(R.string.ble_unlock));
        }

    }

    @OnClick(R.id.main_lock_iv)
    void toLock(){//锁定
        // Toggles locktype between 0 and 1 and sends the new value. A followtype other than 0 or 1
        // does nothing at all.
        if (followtype == 0) {
            if (locktype == 0) {
                locktype++;
            } else if (locktype == 1) {
                locktype = 0;
            }
            bleDeviceAction.setOrder(BLEFlagCode.MC_PHONE_LOCK_PRO, locktype);
        }else if (followtype == 1){
            SVProgressHUD.showInfoWithStatus(mContext, getString(R.string.ble_cancel_balance));
        }
    }

    private void getWritePermission(){
        PLog.i("getWrite");
        // Permission chain: write, then fine, then coarse, then initLocation. When a step has to
        // ask, the chain stops there. onRequestPermissionsResult does not resume it, so it starts
        // again from the write check on the next onResume, unless a request was refused: then
        // nothing is asked again while this screen lives.
        if (android.os.Build.VERSION.SDK_INT >= 23) {//getWritePermission
            // Asks only when the permission is missing; otherwise it moves straight to the
            // fine-location step.
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WriteRequestCode);
            } else {//已授权
                getFineLocationPermission();
            }
        }else {
            getFineLocationPermission();
        }
    }

    private void getFineLocationPermission(){
        PLog.i("getFine");
        // Below API 23 the coarse step is skipped and location starts directly.
        if (android.os.Build.VERSION.SDK_INT >= 23) {//getFineLocation
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, FineLocationRequestCode);
            } else {//已授权
                getCoarseLocationPermission();
            }
        }else {
            initLocation();
        }
    }

    private void getCoarseLocationPermission(){
        PLog.i("getCoarse");
        // This runs only from the granted fine branch, which exists only on API 23 and above.
        if (android.os.Build.VERSION.SDK_INT >= 23) {//getCoarseLocation
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, CoarseLocationRequestCode);
            } else {//已授权
                initLocation();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // These branches take no action; the chain continues from the next onResume. A refused or
        // empty answer stops it.
        isPermissionDenied = grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED;
        if (requestCode == WriteRequestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {//WRITE
        }
        if (requestCode == FineLocationRequestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        }
        if (requestCode == CoarseLocationRequestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        }
    }

    /**
     * 初始化定位
     */
    private void initLocation() {
        // Runs each time the chain completes, which is every resume with all permissions. onPause
        // removes the listener, so updates are not doubled.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        //获取可用的位置提供者
        List<String> providers = locationManager.getProviders(true);
        // The network provider is preferred over GPS when both are enabled.
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            locationProvider = LocationManager.NETWORK_PROVIDER;//是否为网络位置控制器
        } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
            locationProvider = LocationManager.GPS_PROVIDER;//是否为GPS位置控制器
        } else {
            // The location settings open once while this screen lives, not on every resume.
            if (!isLocationSettingShown) {
                isLocationSettingShown = true;
                Intent i = new Intent();
                i.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(i);
            }
            // With no usable provider, no updates are requested. A later resume tries again, but
            // the settings screen is not reopened.
            return;
        }
        // Updates need either fine or coarse location; holding one of them is enough.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Asks for a fix at most every 3000 ms and after at least 1 metre of movement.
            locationManager.requestLocationUpdates(locationProvider, 3000, 1, locationListener);//3秒进行一次定位
        }
    }

    private void HttpGetWeather(Location location) {
        // Latitude and longitude are sent as decimal strings built by string concatenation.
        RetrofitSingleton.getInstance().HttpGetWeather( "YOUR_WEATHER_API_KEY", location.getLatitude()+"", location.getLongitude()+"")
                .compose(this.<WeatherHttp>bindToLifecycle())
                .subscribe(new Subscriber<WeatherHttp>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(WeatherHttp weatherHttp) {
                        // Only the first weather entry is read. Its numeric id becomes a string so
                        // getWeather can switch on it.
                        String id=weatherHttp.getWeather().get(0).getId()+"";
                        double dataMin=weatherHttp.getMain().getTemp_min();
                        double dataMax=weatherHttp.getMain().getTemp_max();
                        // Example: a minimum of 285.0 and a maximum of 290.6 give 11.85 and 17.45
                        // after the offset. Rounded, that shows "12℃ ~ 17℃".
                        mWeatherTv.setText(getTemp(dataMin)+"℃ ~ "+getTemp(dataMax)+"℃");
                        mWeatherIv.setBackgroundResource(getWeather(id));
                    }
                });
    }

    private long getTemp(double temp) {//开氏度转摄氏度并取整
        // Math.round rounds halves upward. For example, 273.65 gives 0.5, which becomes 1, and
        // 272.65 gives -0.5, which becomes 0.
        return Math.round(temp-273.15);
    }

    /**
     * Starts from sunny, so any id not listed returns sunny. Each case group overwrites the
     * drawable and breaks out of the switch.
     */
    private int getWeather(String id) {//获取天气图片
        int drawSrc = R.drawable.sunny;
        switch (id) {
            case "210":
            case "211":
            case "212":
            case "221":
            case "200":
            case "201":
            case "202":
            case "230":
            case "231":
            case "232": {
                drawSrc = R.drawable.thunderstorm;
                break;
            }
            case "300":
            case "301":
            case "302":
            case "311":
            case "312":
            case "313":
            case "314":
            case "321":
            case "500":
            case "501":
            case "502":
            case "503":
            case "504":
            case "511":
            case "520":
            case "521":
            case "522":
            case "531":{
                drawSrc = R.drawable.rainy;
                break;
            }
            case "600":
            case "601":
            case "602":
            case "611":
            case "612":
            case "615":
            case "616":
            case "620":
            case "621":
            case "622":{
                drawSrc = R.drawable.snowy;
                break;
            }
            case "701":
            case "711":
            case "721":
            case "731":
            case "741":
            case "751":
            case "761":
            case "762":
            case "771":
            case "781":{
                drawSrc = R.drawable.sun_cloudy;
                break;
            }
            // Same result as the default; it is listed explicitly.
            case "800":{
                drawSrc = R.drawable.sunny;
                break;
            }
            case "801":
            case "802":
            case "803":
            case "804": {
                drawSrc = R.drawable.cloudy;
                break;
            }
            // These ids fall through into default, so they keep the sunny drawable.
            case "900":
            case "901":
            case "902":
            case "903":
            case "904":
            case "905":
            case "906":
            case "951":
            case "952":
            case "953":
            case "954":
            case "955":
            case "956":
            case "957":
            case "958":
            case "959":
            case "960":
            case "961":
            case "962":
            default:
                break;
        }
        return drawSrc;
    }

    private void HttpCheck() {
       // The reset is written before the request, and onError writes nothing. A failed check
       // therefore leaves -1, and no update is offered.
       SharedPreferenceUtil.getInstance().putString("DownloadVersion","-1");
        RetrofitSingleton.getInstance().HttpCheck()
                .compose(this.<VersionHttp>bindToLifecycle())
                .subscribe(new Subscriber<VersionHttp>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(VersionHttp versionHttp) {
                        // The version is stored as the server string and parsed later by
                        // getDownloadVersion. Download URL and info are kept beside it for the
                        // update screen and dialog.
                        SharedPreferenceUtil.getInstance().putString("DownloadVersion",versionHttp.getVersionNub());
                        SharedPreferenceUtil.getInstance().putString("DownloadUrl",versionHttp.getUrl());
                        SharedPreferenceUtil.getInstance().putString("DownloadInfo",versionHttp.getInfo());
                    }
                });
    }

    /**
     * Reads the top activity of the first running task. It counts as this screen when the class
     * name contains the package name plus the ".modules.main.ui.MainActivity" suffix. Dialogs and
     * toasts are shown only in that case.
     */
    private boolean isTopActivity() {
        boolean isTop = false;
        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
        if (cn.getClassName().contains(cn.getPackageName() + ".modules.main.ui.MainActivity")) {
            isTop = true;
        }
        return isTop;
    }

    /**
     * Each method rebroadcasts its event as an intent with a BLEBroadAction action. Where the UI
     * changes, the work is posted to the main thread with runOnUiThread.
     */
    private class deviceActionCallBack implements DeviceActionCallBack {

        @Override
        public void pwdFail() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(BLEBroadAction.ACTION_Pwd_Fail);
                    mContext.sendBroadcast(intent);
                }
            });
        }

        @Override
        public void disconnect() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(BLEBroadAction.ACTION_Disconnect);
                    mContext.sendBroadcast(intent);
                    // The toast, panel and dialog dismissal happen only when this screen is on
                    // top. The broadcast and the isConnectSuc reset happen in every case.
                    if (isTopActivity()){
                        SVProgressHUD.showErrorWithStatus(mContext,getString(R.string.ble_isDisconnected),1000);
                        mBeforeRL.setVisibility(View.VISIBLE);
                        Dialog.DismissMyDialog();
                    }
                    isConnectSuc = false;
                }
            });
        }

        @Override
        public void disconnectNotShow() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(BLEBroadAction.ACTION_Disconnect);
                    mContext.sendBroadcast(intent);
                    if (isTopActivity()) {
                        mBeforeRL.setVisibility(View.VISIBLE);
                    }
                    isConnectSuc = false;
                }
            });
        }

        @Override
        public void stateResult(final BLERealTimeData bleRealTimeData) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Device values replace the local gear, lock and balance state that the
                    // buttons may have changed.
                    type=bleRealTimeData.getGearNum();
                    locktype=bleRealTimeData.getLock();
                    followtype = bleRealTimeData.getAutoBalance();

                    // Redraws only on change, comparing against the last drawn value rather than
                    // the current field.
                    if (typelast!=type){
                        TypeChange(type);
                        typelast=type;
                    }
                    if (locktypelast!=locktype){
                        LockTypeChange(locktype);
                        locktypelast=locktype;
                    }

                    mSpeedTv.setText(String.format("%1$d", bleRealTimeData.getSpeed()));
                    // Integer arithmetic scales speed so that 20 gives 270. Example: 10 gives
                    // 2700/20 = 135, and 7 gives 1890/20 = 94 after truncation.
                    int stripeHeight=bleRealTimeData.getSpeed()*270/20;
                    if (dbHighlights!=null){
                        dbHighlights.clear();
                    }
                    dbHighlights.add(new HighlightCR(135,stripeHeight,ContextCompat.getColor(mContext,R.color.Orange_Text)));
                    mDB.setStripeHighlightColorAndRange(dbHighlights);//更新仪表盘高亮

                    // Raw mileage is in tenths. Example: 123 becomes 12.3 and is shown as
                    // "12.3km".
                    float currentmiledata = (float) (bleRealTimeData.getCurrentMile()*0.1);
                    mCurrentMileTv.setText(currentmiledata + "km");
                    float allmiledata = (float) (bleRealTimeData.getAllMile()* 0.1);
                    mMileTv.setText(allmiledata + "km");
                    mCurrentBatteryTv.setText(String.format(getString(R.string.main_current_battery_data), bleRealTimeData.getBattery())+"%");
                    batteryNum =  bleRealTimeData.getBattery();
                    isComNormal = !bleRealTimeData.getIsComError();
                    isMotorNormal = !bleRealTimeData.getIsMotorError();
                    isControllerNormal = !bleRealTimeData.getIsControllerError();

                    // Shows normal only when all three error bits are clear; any single error
                    // switches to the fault display.
                    if (isComNormal&&isMotorNormal&&isControllerNormal){
                        StateTypeChange(true);
                    }else {
                        StateTypeChange(false);
                    }

                    // Shown at most once per connection, because connectSuccess clears isShowLow.
                    // The flag is only set when the screen is on top, so a frame arriving
                    // off-screen does not use it up.
                    if (batteryNum < 20 && !isShowLow && isTopActivity()){//电量不足20%
                        isShowLow = true;
                        // Example: 10 uses the under-10 text, 15 uses the under-20 text, and 20
                        // shows nothing.
                        if (batteryNum <= 10) {
                            Dialog.showSpecialDialog(mContext, R.drawable.ic_svstatus_warm, getString(R.string.common_dialogTitle3), String.format(getString(R.string.fault_battery_normal1), batteryNum) + getString(R.string.fault_battery_lessThan_10), 0xFFFF0000);
                        } else {
                            Dialog.showSpecialDialog(mContext, R.drawable.ic_svstatus_warm, getString(R.string.common_dialogTitle3), String.format(getString(R.string.fault_battery_normal1), batteryNum) + getString(R.string.fault_battery_lessThan_20), 0xFFFF0000);
                        }
                    }

                    bleVersion = bleRealTimeData.getVersion();

                    String str=SharedPreferenceUtil.getInstance().getString("DownloadInfo","");
                    int versionNub = getDownloadVersion();
                    // The threshold is 25, not 20. At 22 there is no low-battery dialog, but the
                    // update prompt is still held back.
                    if (batteryNum < 25) {
                        isPowerLow = true;
                    } else {
                        isPowerLow = false;
                    }
                    if (followtype == 1) {
                        isBalance = true;
                    }else if (followtype == 0){
                        isBalance = false;
                    }
                    PLog.i("服务器版本:"+versionNub+"；设备版本："+bleVersion+"；连接成功："+isConnectSuc+"；电量低："+isPowerLow+"；平衡："+isBalance+"；获取版本："+isGetVersion+"；top："+isTopActivity());
                    // Offers the update once per connection. It needs a connection, battery of at
                    // least 25, no auto-balance, a server version above the device version, and
                    // this screen on top. A stored -1 never exceeds a non-negative device version.
                    if (isConnectSuc && !isPowerLow && !isBalance && versionNub > bleVersion && !isGetVersion && isTopActivity()) {
                        isGetVersion = true;
                        // The left button text is empty. The message is the stored download info.
                        Dialog.showNormalSelectDialog(mContext, getString(R.string.set_update_main_title), str, "", getString(R.string.set_update_main_right), new Dialog.DialogClickListener() {
                            @Override
                            public void confirm() {
                                Intent intent = new Intent(mContext, UpdateActivity.class);
                                intent.putExtra("toSetFaultBatteryNum",batteryNum);
                                intent.putExtra("toSetAutoBalance",isBalance);
                                intent.putExtra("isToUpdate", true);
                                startActivity(intent);
                            }
                            @Override
                            public void cancel() {

                            }
                        });
                    }
                    // Sent on every frame so open settings and fault screens stay in step with the
                    // device.
                    isSetAutoBalance = followtype == 1;
                    toSetSensibility = bleRealTimeData.getSensibility();
                    //广播-状态
                    Intent intent1 = new Intent(BLEBroadAction.ACTION_Set_Turn);
                    intent1.putExtra("SetAutoBalance", isSetAutoBalance);
                    intent1.putExtra("SetSensibility", toSetSensibility);
                    intent1.putExtra("SetLock", locktype);
                    intent1.putExtra("SetFaultBatteryNum", batteryNum);
                    intent1.putExtra("SetFaultCom", isComNormal);
                    intent1.putExtra("SetFaultMotor", isMotorNormal);
                    intent1.putExtra("SetFaultController", isControllerNormal);
                    mContext.sendBroadcast(intent1);
                }
            });
        }

        @Override
        public void runError(final int error) {
            // The broadcast is sent on the calling thread before any UI work. Only the toast is
            // posted to the main thread.
            Intent intent = new Intent(BLEBroadAction.ACTION_Run_Error);
            intent.putExtra("BleErrorCode", error);
            mContext.sendBroadcast(intent);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isTopActivity()) {
                        // Error codes other than these four produce the broadcast but no toast.
                        if (error == BLEErrorCode.BLE_EC_RUN_ERR) {
                            SVProgressHUD.showInfoWithStatus(mContext, getString(R.string.ble_run_error),1000);
                        } else if (error == BLEErrorCode.BLE_EC_LOCK_ERR) {
                            SVProgressHUD.showInfoWithStatus(mContext, getString(R.string.ble_lock_error),1000);
                        } else if (error == BLEErrorCode.BLE_EC_HSPEED_ERR) {
                            SVProgressHUD.showInfoWithStatus(mContext, getString(R.string.ble_speed_error),1000);
                        } else if (error == BLEErrorCode.BLE_EC_DFU_SET_ERR) {
                            SVProgressHUD.showInfoWithStatus(mContext, getString(R.string.ble_update_error),1000);
                        }
                    }
                }
            });
        }

        @Override
        public void readyUpdate() {
            // The update-related callbacks only broadcast; no view of this screen changes.
            Intent intent = new Intent(BLEBroadAction.ACTION_Ready_Update);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void readyUpdateFail() {
            Intent intent = new Intent(BLEBroadAction.ACTION_Ready_Update_Fail);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void updateSuccess(String startTime, String endTime) {
            // Start and end strings are passed through unchanged under the extras "start" and
            // "end".
            Intent intent = new Intent(BLEBroadAction.ACTION_Update_Success);
            intent.putExtra("start", startTime);
            intent.putExtra("end", endTime);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void updateFail() {
            Intent intent = new Intent(BLEBroadAction.ACTION_Update_Fail);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void updateAllProgress(int current) {
            Intent intent = new Intent(BLEBroadAction.ACTION_Update_AllProgress);
            intent.putExtra("UpdateAllProgress", current);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void updateCurrentProgress(int current) {
            Intent intent = new Intent(BLEBroadAction.ACTION_Update_CurrentProgress);
            intent.putExtra("UpdateCurrentProgress", current);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void connectSuccess() {
            Intent intent = new Intent(BLEBroadAction.ACTION_Connect_Success);
            mContext.sendBroadcast(intent);
            // The panel and title change only when this screen is on top. The flag resets below
            // happen in every case.
            if (isTopActivity()) {//app最上面
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBeforeRL.setVisibility(View.GONE);
                        PLog.i("connectSuc:"+bleDeviceAction.getBleName());
                        // If the device reports no name, the title falls back to the stored
                        // "ReconnectName".
                        mTitleTv.setText(TextUtils.isEmpty(bleDeviceAction.getBleName()) ? SharedPreferenceUtil.getInstance().getString("ReconnectName", "") : bleDeviceAction.getBleName());
                    }
                });
            }
            // Clearing these lets the update prompt and low-battery dialog appear again for the
            // new connection.
            isGetVersion = false;
            isShowLow = false;
            isConnectSuc = true;
        }

        @Override
        public void connectFail() {
            Intent intent = new Intent(BLEBroadAction.ACTION_Connect_Fail);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void connectTimeOut() {
            Intent intent = new Intent(BLEBroadAction.ACTION_Connect_Timeout);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void actionSuccess() {
            Intent intent = new Intent(BLEBroadAction.ACTION_Setting_Success);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void actionFail() {
            Intent intent = new Intent(BLEBroadAction.ACTION_Setting_Fail);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Gear 0 and 2 use the alternate down and up icons at the two ends of the range. Values
     * outside 0–2 leave the views unchanged.
     */
    private void TypeChange(int type) {
        if (type == 0) {
            mTypeTv.setText(R.string.main_gear_low);
            mDownIv.setBackgroundResource(R.drawable.home_subtract_2);
            mUpIv.setBackgroundResource(R.drawable.home_add);
        } else if (type == 1) {
            mTypeTv.setText(R.string.main_gear_normal);
            mDownIv.setBackgroundResource(R.drawable.home_subtract);
            mUpIv.setBackgroundResource(R.drawable.home_add);
        } else if (type == 2) {
            mTypeTv.setText(R.string.main_gear_hight);
            mDownIv.setBackgroundResource(R.drawable.home_subtract);
            mUpIv.setBackgroundResource(R.drawable.home_add_2);
        }
    }

    /**
     * Only the selected state and text differ; both states use the same text colour. Values other
     * than 0 and 1 change nothing.
     */
    private void LockTypeChange(int type) {
        if (type == 0) {
            mLockIv.setSelected(false);
            mLockTv.setText(R.string.main_lock);
            mLockTv.setTextColor(ContextCompat.getColor(mContext, R.color.Black_Normal));
        } else if (type == 1) {
            mLockIv.setSelected(true);
            mLockTv.setText(R.string.main_locked);
            mLockTv.setTextColor(ContextCompat.getColor(mContext, R.color.Black_Normal));
        }
    }

    /**
     * A fault selects the state icon and turns the text orange; the normal state uses black text.
     */
    private void StateTypeChange(boolean isNormal) {
        if (isNormal) {
            mStateIv.setSelected(false);
            mStateTv.setText(R.string.main_fault_no);
            mStateTv.setTextColor(ContextCompat.getColor(mContext, R.color.Black_Normal));
        } else {
            mStateIv.setSelected(true);
            mStateTv.setText(R.string.main_fault_yes);
            mStateTv.setTextColor(ContextCompat.getColor(mContext, R.color.Orange_Text));
        }
    }
}
