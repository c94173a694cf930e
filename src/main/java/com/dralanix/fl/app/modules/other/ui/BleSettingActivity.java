/*
 * Settings screen for a connected BLE device: auto balance, sensitivity level and a one-off
 * balance calibration, plus links to the password, name and firmware update screens. Starting
 * values come from the launching Intent. Commands go out through
 * mainActivity.bleDeviceAction.setOrder, and the click handlers themselves never change the
 * balance or sensitivity views. Those views change only when an ACTION_Set_Turn broadcast reaches
 * MyBroadcast. The receiver is registered in onResume and unregistered in onPause, so updates
 * arrive only while the screen is in front. A disconnect broadcast, or isConnect being false on
 * resume, closes the screen.
 */
package com.dralanix.fl.app.modules.other.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dralanix.fl.app.R;
import com.dralanix.fl.app.base.BaseActivity;
import com.dralanix.fl.app.common.view.Dialog;
import com.dralanix.fl.app.common.view.SVProgress.SVProgressHUD;
import com.dralanix.fl.app.modules.ble.forlib.BLEConstants.BLEBroadAction;
import com.dralanix.fl.app.modules.ble.forlib.BLEErrorCode;
import com.dralanix.fl.app.modules.ble.forlib.BLEFlagCode;
import com.dralanix.fl.app.modules.main.ui.MainActivity;

public class BleSettingActivity extends BaseActivity {

    @BindView(R.id.ble_setting_title)
    RelativeLayout mTitleRL;
    @BindView(R.id.ble_normal_balance_iv)
    ImageView mBalanceIv;
    @BindView(R.id.ble_normal_sensibility_low_iv)
    ImageView mLowerIv;
    @BindView(R.id.ble_normal_sensibility_normal_iv)
    ImageView mNormalIv;
    @BindView(R.id.ble_normal_sensibility_height_iv)
    ImageView mHigherIv;

    /**
     * Taken from mApplication.mBaseActivity in initData; every handler and onResume read
     * bleDeviceAction through it, so it must be non-null by then.
     */
    private MainActivity mainActivity;

    /**
     * Stored from the Intent and from broadcasts, but the handlers decide which order to send from
     * mBalanceIv.isSelected(), not from this flag.
     */
    private boolean isAutoBalance;
    /**
     * 0 lets toAutoBalance send orders, 1 makes it show a tip instead, and any other value makes
     * it do nothing.
     */
    private int lockType;
    private BroadcastReceiver receiver;

    /**
     * Indexed by sensitivity value: 0 low, 1 normal, 2 high. current is the index of the visible
     * one, or 5 before anything is shown.
     */
    private ImageView[] mTypeIv;
    private int current;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_setting);
        // Must follow setContentView and precede initView, because initView reads the bound views.
        ButterKnife.bind(this);
        initData();
        initView();
    }

    private void initData() {
        receiver=new MyBroadcast();
        mainActivity = mApplication.mBaseActivity;
    }

    private void initView() {
        TextView mTitleTv = mTitleRL.findViewById(R.id.part_title_bar_center_text);
        mTitleTv.setText(R.string.set_title);
        mTitleTv.setTextColor(ContextCompat.getColor(mContext,R.color.Orange_Text));
        ImageButton mBackBtn = mTitleRL.findViewById(R.id.part_title_bar_left_letter_btn);
        mBackBtn.setImageResource(R.drawable.arrow_back);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A missing extra gives lockType 0, which allows toAutoBalance to send orders.
        lockType = getIntent().getIntExtra("SetLock", 0);
        isAutoBalance = getIntent().getBooleanExtra("toSetAutoBalance", false);
        mBalanceIv.setSelected(isAutoBalance);
        // Array order must match the sensitivity numbers passed to showSensibility.
        mTypeIv=new ImageView[3];
        mTypeIv[0]=mLowerIv;
        mTypeIv[1]=mNormalIv;
        mTypeIv[2]=mHigherIv;
        // 5 is outside 0..2, so the first showSensibility call always goes through and hides nothing.
        current=5;
        showSensibility(getIntent().getIntExtra("toSetSensibility", 0));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration comes before the connection check; if finish() runs, onPause still follows
        // and unregisters the receiver.
        registerMyReceiver();
        if (!mainActivity.bleDeviceAction.isConnect) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterMyReceiver();
    }

    private void registerMyReceiver() {
        IntentFilter it = new IntentFilter();
        it.addAction(BLEBroadAction.ACTION_Set_Turn);
        it.addAction(BLEBroadAction.ACTION_Run_Error);
        it.addAction(BLEBroadAction.ACTION_Disconnect);
        registerReceiver(receiver,it);
    }

    private void unregisterMyReceiver() {
        // unregisterReceiver throws when the receiver is not registered; any exception is
        // swallowed, so onPause cannot fail here.
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }

    /**
     * Keeps exactly one indicator visible. Example: current 5, type 0 hides nothing and shows low,
     * so current becomes 0. Then type 7 hides low, falls back to 1 and shows normal, so current
     * becomes 1.
     */
    private void showSensibility(int type){
        // The same value returns early, so a repeated broadcast changes nothing.
        if(type==current){
            return;
        }
        if(current<3){
            mTypeIv[current].setVisibility(View.GONE);
        }
        // Values of 3 or more fall back to the normal indicator.
        if(type>=3){
            type=1;
        }
        mTypeIv[type].setVisibility(View.VISIBLE);
        current=type;
    }

    //感应点击
    @OnClick({R.id.ble_normal_sensibility_low_rl, R.id.ble_normal_sensibility_normal_rl, R.id.ble_normal_sensibility_height_rl})
    void SensibilityChange(View view) {
        // Only sends the order; the visible indicator moves through showSensibility in the
        // ACTION_Set_Turn handler.
        switch (view.getId()) {
            case R.id.ble_normal_sensibility_low_rl://低灵敏度
                mainActivity.bleDeviceAction.setOrder(BLEFlagCode.MC_PHONE_SENSIT_PRO, BLEFlagCode.Sensit_Low);
                break;
            case R.id.ble_normal_sensibility_normal_rl://中灵敏度
                mainActivity.bleDeviceAction.setOrder(BLEFlagCode.MC_PHONE_SENSIT_PRO, BLEFlagCode.Sensit_Normal);
                break;
            case R.id.ble_normal_sensibility_height_rl://高灵敏度
                mainActivity.bleDeviceAction.setOrder(BLEFlagCode.MC_PHONE_SENSIT_PRO, BLEFlagCode.Sensit_Height);
                break;
        }
    }

    /**
     * 平衡开关
     */
    @OnClick(R.id.ble_normal_balance_iv)
    void toAutoBalance() {
        // The selected state is read as "balance on": selected sends Close, unselected sends Open.
        // If disconnected, nothing happens.
        if (mainActivity.bleDeviceAction.isConnect && lockType == 0) {
            if (mBalanceIv.isSelected()) {
                mainActivity.bleDeviceAction.setOrder(BLEFlagCode.MC_PHONE_AUTOBALANCE_PRO, BLEFlagCode.AutoBalance_Close);
            } else {
                mainActivity.bleDeviceAction.setOrder(BLEFlagCode.MC_PHONE_AUTOBALANCE_PRO, BLEFlagCode.AutoBalance_Open);
            }

        } else if (mainActivity.bleDeviceAction.isConnect && lockType == 1) {
            SVProgressHUD.showInfoWithStatus(mContext, getString(R.string.set_normal_balance_tip), 1000);
        }

    }

    //单独平衡按钮
    @OnClick(R.id.ble_setting_balance_btn)
    void toBalance() {
        // Calibration is sent on confirm only while balance appears off; with it on, the run-error
        // message is shown instead. Cancel does nothing.
        Dialog.showNormalSelectDialog(mContext, getString(R.string.common_dialogTitle2), getString(R.string.set_btn_balance_tip),
                "", getString(R.string.set_btn_balance_right), new Dialog.DialogClickListener() {
                    @Override
                    public void confirm() {
                        if (mainActivity.bleDeviceAction.isConnect && !mBalanceIv.isSelected()) {
                            mainActivity.bleDeviceAction.setOrder(BLEFlagCode.MC_PHONE_CALIBRA_PRO, BLEFlagCode.Calibra_Open);
                        } else if (mainActivity.bleDeviceAction.isConnect && mBalanceIv.isSelected()) {
                            SVProgressHUD.showInfoWithStatus(mContext,getString(R.string.ble_run_error), 1000);
                        }
                    }

                    @Override
                    public void cancel() {

                    }
                });
    }

    //修改密码
    @OnClick(R.id.ble_normal_pwd_rl)
    void toChangePwd() {
        startActivity(SettingPwdActivity.class);
    }

    //修改蓝牙名称
    @OnClick(R.id.ble_normal_name_rl)
    void toChangeName() {
        startActivity(SettingNameActivity.class);
    }

    //转到固件升级界面
    @OnClick(R.id.ble_setting_update_rl)
    void toUpdate() {
        if (mainActivity.bleDeviceAction.isConnect){
            // Battery count (default 100) and auto balance come from this screen's own launching
            // Intent, not from later broadcasts.
            Intent intent=new Intent(mContext, UpdateActivity.class);
            intent.putExtra("toSetFaultBatteryNum", getIntent().getIntExtra("toSetFaultBatteryNum",100));
            intent.putExtra("toSetAutoBalance", getIntent().getBooleanExtra("toSetAutoBalance",false));
            intent.putExtra("isToUpdate",false);
            startActivity(intent);
        }
    }

    /**
     * Each branch does its work inside runOnUiThread, since the work touches views or finishes the
     * activity.
     */
    private class MyBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            String mAction = intent.getAction();
            if (BLEBroadAction.ACTION_Set_Turn.equals(mAction)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Broadcast keys differ from the launch keys (SetAutoBalance vs
                        // toSetAutoBalance). Missing extras give lock 0, balance off and low
                        // sensitivity.
                        lockType = intent.getIntExtra("SetLock", 0);
                        isAutoBalance = intent.getBooleanExtra("SetAutoBalance", false);
                        int currentSensibility = intent.getIntExtra("SetSensibility", 0);
                        if (isAutoBalance) {
                            mBalanceIv.setSelected(true);
                        } else {
                            mBalanceIv.setSelected(false);
                        }
                        showSensibility(currentSensibility);
                    }
                });
            } else if (BLEBroadAction.ACTION_Run_Error.equals(mAction)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Codes other than the four listed show no message.
                        int errorCode = intent.getIntExtra("BleErrorCode", 0);
                        if (errorCode == BLEErrorCode.BLE_EC_RUN_ERR) {
                            SVProgressHUD.showInfoWithStatus(mContext, getString(R.string.ble_run_error), 1000);
                        } else if (errorCode == BLEErrorCode.BLE_EC_LOCK_ERR) {
                            SVProgressHUD.showInfoWithStatus(mContext, getString(R.string.ble_lock_error), 1000);
                        } else if (errorCode == BLEErrorCode.BLE_EC_HSPEED_ERR) {
                            SVProgressHUD.showInfoWithStatus(mContext, getString(R.string.ble_speed_error), 1000);
                        } else if (errorCode == BLEErrorCode.BLE_EC_DFU_SET_ERR) {
                            SVProgressHUD.showInfoWithStatus(mContext, getString(R.string.ble_update_error), 1000);
                        }
                    }
                });
            } else if (BLEBroadAction.ACTION_Disconnect.equals(mAction)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any open dialog, such as the balance confirmation, is dismissed before
                        // the activity finishes.
                        Dialog.DismissMyDialog();
                        finish();
                    }
                });
            }
        }
    }
}
