/*
 * Shows four status rows (battery, communication, motor and controller), each with an info text, a
 * type label and an icon that turns red and selected when that part is faulty. initView fills the
 * rows from extras on the launching Intent. While the screen is in the foreground, a receiver
 * listens for two broadcasts: Set_Turn, which carries fresh values under different extra keys, and
 * Disconnect, which closes the screen. The *Last fields hold what each row currently shows, so a
 * broadcast redraws only the rows whose values changed. initView must create the receiver before
 * onResume registers it.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dralanix.fl.app.R;
import com.dralanix.fl.app.base.BaseActivity;
import com.dralanix.fl.app.modules.ble.forlib.BLEConstants.BLEBroadAction;

/**
 * 电池故障界面
 */

public class FaultActivity extends BaseActivity {

    /**
     * batteryNumLast is the percentage now shown and batteryNum is the one from the latest
     * broadcast; both default to 100 when the extra is absent.
     */
    private int batteryNumLast, batteryNum;
    /**
     * State currently drawn in each row, where true means normal; incoming values are compared
     * against these to decide which rows to redraw.
     */
    private boolean isBatteryNormalLast, isComNormalLast, isMotorNormalLast, isControllerNormalLast;
    /**
     * Values read from the most recent Set_Turn broadcast, overwritten on every one.
     */
    private boolean isBatteryNormal, isComNormal, isMotorNormal, isControllerNormal;

    /**
     * Created in initView, so it is non-null by the time onResume registers it.
     */
    private BroadcastReceiver receiver;
    /**
     * Title bar container; the title text and back button are found inside it by id.
     */
    @BindView(R.id.fault_title)
    RelativeLayout mTitleRL;
    /**
     * Each row layout holds part_fault_info, part_fault_type and part_fault_iv, which
     * setDataToView fills.
     */
    @BindView(R.id.fault_battery)
    LinearLayout mBatteryLL;
    @BindView(R.id.fault_communication)
    LinearLayout mCommunicationLL;
    @BindView(R.id.fault_motor)
    LinearLayout mMotorLL;
    @BindView(R.id.fault_controller)
    LinearLayout mControllerLL;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before bind looks up views in it, and initView then relies
        // on the bound fields.
        setContentView(R.layout.activity_fault);
        ButterKnife.bind(this);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listening only while resumed means broadcasts sent while another screen covers this one
        // are not received; the rows keep their drawn state until the next Set_Turn.
        registerMyReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume so the receiver is registered at most once per foreground period.
        unregisterMyReceiver();
    }

    private void registerMyReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BLEBroadAction.ACTION_Set_Turn);
        intentFilter.addAction(BLEBroadAction.ACTION_Disconnect);
        registerReceiver(receiver, intentFilter);
    }

    private void unregisterMyReceiver() {
        // Any exception is ignored, such as the IllegalArgumentException Android throws for a
        // receiver that is not currently registered.
        try{unregisterReceiver(receiver);}catch (Exception ignored){}
    }

    private void initView() {
        TextView mTitleTv = mTitleRL.findViewById(R.id.part_title_bar_center_text);
        mTitleTv.setText(R.string.fault_battery_title);
        mTitleTv.setTextColor(ContextCompat.getColor(mContext, R.color.Orange_Text));
        ImageButton mBackBtn = mTitleRL.findViewById(R.id.part_title_bar_left_letter_btn);
        mBackBtn.setImageResource(R.drawable.arrow_back);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Launch extras use the toSetFault* keys while broadcasts use SetFault*; a missing extra
        // counts as 100 and normal, so by default no fault is shown.
        batteryNumLast = getIntent().getIntExtra("toSetFaultBatteryNum", 100);
        isBatteryNormalLast = getIntent().getBooleanExtra("toSetFaultBattery", true);
        isComNormalLast = getIntent().getBooleanExtra("toSetFaultCom", true);
        isMotorNormalLast = getIntent().getBooleanExtra("toSetFaultMotor", true);
        isControllerNormalLast = getIntent().getBooleanExtra("toSetFaultController", true);
        // 电池不同电量的提示
        setDataToView(mBatteryLL,
                getBatteryStr(batteryNumLast, isBatteryNormalLast),
                getString(R.string.fault_battery), R.drawable.fault_battery_selector,
                isBatteryNormalLast);
        setDataToView(mCommunicationLL,
                getComStr(isComNormalLast),
                getString(R.string.fault_communication), R.drawable.fault_communication_selector,
                isComNormalLast);
        setDataToView(mMotorLL,
                getMotorStr(isMotorNormalLast),
                getString(R.string.fault_motor), R.drawable.fault_motor_selector,
                isMotorNormalLast);
        setDataToView(mControllerLL,
                getControllerStr(isControllerNormalLast),
                getString(R.string.fault_controller), R.drawable.fault_controller_selector,
                isControllerNormalLast);
        receiver = new MyBroadcast();
    }

    /**
     * When normal, gives the formatted percentage followed by a level hint; when faulty, gives
     * only the error text and ignores the number. For example 15 gives normal1 with 15 then
     * lessThan_20, 5 gives lessThan_10, and 20 or above gives normal2.
     */
    private String getBatteryStr(int battery, boolean isNormal) {
        StringBuffer sb = new StringBuffer();
        if (isNormal) {
            // The percentage is formatted into fault_battery_normal1, so that string's placeholder
            // must accept an int.
            sb.append(String.format(getString(R.string.fault_battery_normal1), battery));
            if (battery < 20) {
                if (battery < 10) {
                    sb.append(getString(R.string.fault_battery_lessThan_10));
                } else {
                    sb.append(getString(R.string.fault_battery_lessThan_20));
                }
            } else {
                sb.append(getString(R.string.fault_battery_normal2));
            }
        } else {
            sb.append(getString(R.string.fault_battery_error));
        }
        return sb.toString();
    }

    /**
     * Picks the normal or abnormal text; getMotorStr and getControllerStr follow the same pattern
     * for their rows.
     */
    private String getComStr(boolean isNormal) {
        if (isNormal) {
            return getString(R.string.fault_communication_normal);
        } else {
            return getString(R.string.fault_communication_abnormal);
        }
    }

    private String getMotorStr(boolean isNormal) {
        if (isNormal) {
            return getString(R.string.fault_motor_normal);
        } else {
            return getString(R.string.fault_motor_abnormal);
        }
    }

    private String getControllerStr(boolean isNormal) {
        if (isNormal) {
            return getString(R.string.fault_controller_normal);
        } else {
            return getString(R.string.fault_controller_abnormal);
        }
    }

    /**
     * Both branches set every colour and the selected state, so a row that switches back to normal
     * loses its red text and selected icon.
     */
    private void setDataToView(View view, String info, String type, int res, boolean isNormal) {
        TextView mInfoTv = view.findViewById(R.id.part_fault_info);
        TextView mTypeTv = view.findViewById(R.id.part_fault_type);
        ImageView mImg = view.findViewById(R.id.part_fault_iv);
        mInfoTv.setText(info);
        mTypeTv.setText(type);
        mImg.setBackgroundResource(res);
        if (!isNormal) {
            mInfoTv.setTextColor(ContextCompat.getColor(mContext, R.color.Red_Fault));
            mTypeTv.setTextColor(ContextCompat.getColor(mContext, R.color.Red_Fault));
            // The selected state lets the selector drawable switch the icon to its fault image.
            mImg.setSelected(true);
        } else {
            mInfoTv.setTextColor(ContextCompat.getColor(mContext, R.color.Black_Normal));
            mTypeTv.setTextColor(ContextCompat.getColor(mContext, R.color.Black_Normal));
            mImg.setSelected(false);
        }
    }

    /**
     * Work is posted with runOnUiThread, so field updates and view changes run on the UI thread.
     */
    private class MyBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if (BLEBroadAction.ACTION_Set_Turn.equals(action)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Every value is read first, then compared with what the rows show.
                        batteryNum = intent.getIntExtra("SetFaultBatteryNum", 100);
                        isBatteryNormal = intent.getBooleanExtra("SetFaultBattery", true);
                        isComNormal = intent.getBooleanExtra("SetFaultCom", true);
                        isMotorNormal = intent.getBooleanExtra("SetFaultMotor", true);
                        isControllerNormal = intent.getBooleanExtra("SetFaultController", true);
                        // Redraws when either the percentage or the flag changed; for example
                        // 50/normal to 50/faulty shows the error text. The Last fields are updated
                        // first, so getBatteryStr uses the new values.
                        if (batteryNumLast != batteryNum || isBatteryNormalLast != isBatteryNormal) {
                            batteryNumLast = batteryNum;
                            isBatteryNormalLast = isBatteryNormal;
                            setDataToView(mBatteryLL,
                                    getBatteryStr(batteryNumLast, isBatteryNormalLast),
                                    getString(R.string.fault_battery), R.drawable.fault_battery_selector,
                                    isBatteryNormalLast);
                        }
                        // Each remaining row depends on a single flag and is redrawn only when
                        // that flag flips.
                        if (isComNormalLast != isComNormal) {
                            isComNormalLast = isComNormal;
                            setDataToView(mCommunicationLL,
                                    getComStr(isComNormalLast),
                                    getString(R.string.fault_communication), R.drawable.fault_communication_selector,
                                    isComNormalLast);
                        }
                        if (isMotorNormalLast != isMotorNormal) {
                            isMotorNormalLast = isMotorNormal;
                            setDataToView(mMotorLL,
                                    getMotorStr(isMotorNormalLast),
                                    getString(R.string.fault_motor), R.drawable.fault_motor_selector,
                                    isMotorNormalLast);
                        }
                        if (isControllerNormalLast != isControllerNormal) {
                            isControllerNormalLast = isControllerNormal;
                            setDataToView(mControllerLL, getControllerStr(isControllerNormalLast),
                                    getString(R.string.fault_controller), R.drawable.fault_controller_selector,
                                    isControllerNormalLast);
                        }
                    }
                });
            } else if (BLEBroadAction.ACTION_Disconnect.equals(action)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Losing the connection closes the status screen.
                        finish();
                    }
                });
            }
        }
    }
}
