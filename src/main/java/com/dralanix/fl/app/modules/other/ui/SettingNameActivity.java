/*
 * Lets the user rename the connected BLE device. The field starts with the current name from the
 * main activity's bleDeviceAction, the button is enabled only for a non-empty name different from
 * it, and clicking sends renameBLE with the edited name. The outcome arrives as a broadcast:
 * success stores the new name through setBleName, and success, failure or disconnect each show a
 * HUD message and close the screen after one second. The receiver is registered in onCreate and
 * unregistered in onDestroy, so it also listens while the screen is in the background.
 */
package com.dralanix.fl.app.modules.other.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dralanix.fl.app.R;
import com.dralanix.fl.app.base.BaseActivity;
import com.dralanix.fl.app.common.view.Dialog;
import com.dralanix.fl.app.common.view.SVProgress.SVProgressHUD;
import com.dralanix.fl.app.modules.ble.domain.NameLengthFilter;
import com.dralanix.fl.app.modules.ble.forlib.BLEConstants.BLEBroadAction;
import com.dralanix.fl.app.modules.main.ui.MainActivity;

public class SettingNameActivity extends BaseActivity {

    /**
     * Set by the watcher only while the field holds a non-empty name different from the original,
     * which is also when the button is enabled.
     */
    private String newBLEName;

    private BroadcastReceiver receiver;
    /**
     * Taken from mApplication.mBaseActivity; its bleDeviceAction is used to read, send and store
     * the name.
     */
    private MainActivity mainActivity;

    @BindView(R.id.change_name_title)
    RelativeLayout mTitleRL;
    @BindView(R.id.change_name_edit)
    EditText mNameEdit;
    @BindView(R.id.change_name_btn)
    Button mModifyBtn;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_name);
        ButterKnife.bind(this);
        initView();
        registerMyReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterMyReceiver();
    }

    private void initView() {
        mainActivity = mApplication.mBaseActivity;
        // The receiver is built here, so registerMyReceiver must run after initView, as onCreate
        // does.
        receiver = new MyBroadcast();
        TextView mTitleTv = mTitleRL.findViewById(R.id.part_title_bar_center_text);
        mTitleTv.setText(R.string.set_name_title);
        mTitleTv.setTextColor(ContextCompat.getColor(mContext, R.color.Orange_Text));
        ImageButton mBackBtn = mTitleRL.findViewById(R.id.part_title_bar_left_letter_btn);
        mBackBtn.setImageResource(R.drawable.arrow_back);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        String name = mainActivity.bleDeviceAction.getBleName();
        mNameEdit.setText(name);
        // NameLengthFilter, given 20, applies to later edits, not to the name already set above.
        mNameEdit.setFilters(new InputFilter[]{new NameLengthFilter(20)});
        // Added after setText, so showing the current name does not run afterTextChanged; the
        // button keeps its layout state until the first edit.
        addMyEditWatch(name);
    }

    private void addMyEditWatch(final String str) {
        TextWatcher tw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                String nameStr = mNameEdit.getText().toString();
                // Example: original "Abc"; typing "Abcd" enables the button with newBLEName
                // "Abcd", and erasing back to "Abc" disables it while newBLEName still holds
                // "Abcd".
                if (nameStr.length() > 0 && !nameStr.equals(str)) {
                    newBLEName = nameStr;
                    mModifyBtn.setEnabled(true);
                } else {
                    mModifyBtn.setEnabled(false);
                }
            }
        };
        mNameEdit.addTextChangedListener(tw);
    }

    @OnClick(R.id.change_name_btn)
    void toChangeName() {
        // Only sends the request; the stored name changes when ACTION_Setting_Success arrives.
        mainActivity.bleDeviceAction.renameBLE(newBLEName);
    }

    private void registerMyReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BLEBroadAction.ACTION_Disconnect);
        intentFilter.addAction(BLEBroadAction.ACTION_Setting_Success);
        intentFilter.addAction(BLEBroadAction.ACTION_Setting_Fail);
        registerReceiver(receiver, intentFilter);
    }

    private void unregisterMyReceiver() {
        // Exceptions, such as for a receiver that is not registered, are ignored.
        try{unregisterReceiver(receiver);}catch (Exception ignored){}
    }

    private class MyBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BLEBroadAction.ACTION_Disconnect.equals(action)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Closes any open dialog before showing the disconnect error.
                        Dialog.DismissMyDialog();
                        SVProgressHUD.showErrorWithStatus(mContext,
                                getString(R.string.ble_isDisconnected),
                                1000L);
                        // The Handler is created inside the UI-thread runnable, so it posts to the
                        // main looper; the 1000 ms delay matches the HUD duration so the message
                        // is seen before finish.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 1000L);
                    }
                });
            } else if (BLEBroadAction.ACTION_Setting_Success.equals(action)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The new name is recorded locally only after the device reports success.
                        mainActivity.bleDeviceAction.setBleName(newBLEName);
                        SVProgressHUD.showSuccessWithStatus(mContext,
                                getString(R.string.set_modify_suc),
                                1000L);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 1000L);
                    }
                });
            } else if (BLEBroadAction.ACTION_Setting_Fail.equals(action)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SVProgressHUD.showErrorWithStatus(mContext,
                                getString(R.string.set_modify_fail),
                                1000L);
                        // Failure also closes the screen after the message.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 1000L);
                    }
                });
            }
        }
    }
}
