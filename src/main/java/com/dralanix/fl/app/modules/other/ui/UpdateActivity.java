/*
 * Runs a device firmware update screen in two phases on one progress bar. First DownloadService
 * downloads an image, then the image file's bytes are handed to the shared bleDeviceAction owned
 * by the main activity. Two receivers drive it: broadcastReceiver takes local download progress
 * and failure broadcasts, and MyBroadcast takes device events such as ready, progress, success,
 * failure, disconnect, settings changes and run errors. Both are registered in onResume and
 * removed in onPause, so events only reach the screen while it is in the foreground. The flags
 * isUpdateNow and isDialogShow are shared by every path and decide whether back navigation or a
 * disconnect may close the screen.
 */
package com.dralanix.fl.app.modules.other.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dralanix.fl.app.R;
import com.dralanix.fl.app.base.BaseActivity;
import com.dralanix.fl.app.common.download.Download;
import com.dralanix.fl.app.common.download.DownloadService;
import com.dralanix.fl.app.common.download.FileUtils;
import com.dralanix.fl.app.common.util.PLog;
import com.dralanix.fl.app.common.util.SharedPreferenceUtil;
import com.dralanix.fl.app.common.view.Dialog;
import com.dralanix.fl.app.common.view.SVProgress.SVProgressHUD;
import com.dralanix.fl.app.modules.ble.forlib.BLEConstants.BLEBroadAction;
import com.dralanix.fl.app.modules.ble.forlib.BLEErrorCode;
import com.dralanix.fl.app.modules.main.ui.MainActivity;

import java.io.File;

public class UpdateActivity extends BaseActivity {

    @BindView(R.id.update_title)
    RelativeLayout mTitleRL;
    @BindView(R.id.update_version_tv)
    TextView mVersionTv;
    @BindView(R.id.update_state_ll)
    LinearLayout mStateLL;
    @BindView(R.id.update_start_rl)
    RelativeLayout mStartRL;
    @BindView(R.id.update_progress_state_tv)
    TextView mProgressStateTv;
    @BindView(R.id.update_progress_num_tv)
    TextView mProgressNumTv;
    @BindView(R.id.update_progress)
    ProgressBar mProgress;

    /**
     * MyBroadcast instance created in initView, registered in registerMyReceiver and removed in
     * unregisterMyReceiver.
     */
    private BroadcastReceiver receiver;
    /**
     * Taken from the application in initView. Every connection check, version lookup and device
     * command in this class goes through it, so initView must run before onResume.
     */
    private MainActivity mainActivity;
    /**
     * Starts from the launching intent (default 100) and is replaced on ACTION_Set_Turn. A value
     * below 10 blocks starting the update.
     */
    private int batteryNum;
    /**
     * True blocks starting the update with a warning dialog. The intent default is true, but the
     * broadcast default is false.
     */
    private boolean isAutoBalance;
    /**
     * Total step count from ACTION_Update_AllProgress, used as the divisor when turning current
     * steps into a percentage.
     */
    private int allProgress;
    private TextView mRightTv;
    /**
     * True while a result dialog waits for confirmation. Back navigation and the disconnect
     * handler will not close the screen while it is set.
     */
    private boolean isDialogShow = false;
    /**
     * True from the moment the download starts until failure, success or disconnect. While set,
     * back is ignored and onPause disconnects the device.
     */
    private boolean isUpdateNow = false;
    /**
     * Read from the launching intent. When true, the download starts without the confirmation
     * dialog. The title-bar click consumes it once.
     */
    private boolean isToUpdate = false;

    /**
     * Assigned in registerUpdateReceiver. onPause relies on onResume having set it first.
     */
    private LocalBroadcastManager bManager;

    // 自定义广播接收器
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // These are the only two actions registered on this receiver in
            // registerUpdateReceiver.
            if (intent.getAction().equals("DownloadProgress")) {
                Download download = intent.getParcelableExtra("download");
                // 更新进度
                int progress = download.getProgress();
                // Max is 101 so that the value 101 can serve as the "download finished" marker.
                // Values 0 to 100 are shown as a plain percentage, for example 42 gives "42%".
                mProgress.setMax(101);
                mProgress.setProgress(progress);
                PLog.i("download:" + progress);
                // At 101 the downloaded file in the public Downloads folder is read into bytes and
                // passed to readyUpdate after one second. The bar and text are then reset to 0 for
                // the transfer phase. The device's answer comes back as ACTION_Ready_Update or
                // ACTION_Ready_Update_Fail in MyBroadcast.
                if (progress == 101) {
                    PLog.i("下载完毕，发送准备升级指令");
                    final File outputFile = new File(Environment.getExternalStoragePublicDirectory
                            (Environment.DIRECTORY_DOWNLOADS), "app_motor_control.bin");
                    // A Handler built with no Looper argument binds to the calling thread's
                    // looper, so the delayed work runs on the thread that delivered this
                    // broadcast.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mainActivity.bleDeviceAction.readyUpdate(FileUtils.File2byte(outputFile));
                            mProgressStateTv.setText(R.string.set_update_state_update);
                            mProgress.setProgress(0);
                            mProgressNumTv.setText("0%");

                        }
                    }, 1000);

                } else {
                    // Any value other than 101 is a download step: the label shows the download
                    // phase and the number is shown as a percent.
                    mProgressStateTv.setText(R.string.set_update_state_download);
                    mProgressNumTv.setText(progress + "%");
                }
            } else if (intent.getAction().equals("DownloadFail")) {
                // Clearing the flag here lets back navigation work again. The dialog then holds
                // isDialogShow until the user confirms.
                isUpdateNow = false;
                PLog.i("升级失败");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressStateTv.setText(R.string.set_update_state_download_fail);
                        isDialogShow = true;
                        Dialog.showMyRadioDialog(mContext, getString(R.string.set_update_state_download_fail), getString(R.string.set_update_state_download_fail_tip), "", new Dialog.DialogClickListener() {
                            @Override
                            public void confirm() {
                                // On confirm the start layout is restored with the device's
                                // current version. This is the same reset used in onResume and on
                                // a run error.
                                isDialogShow = false;
                                mStartRL.setVisibility(View.VISIBLE);
                                mStateLL.setVisibility(View.GONE);
                                float version = mainActivity.getBleVersion();
                                mVersionTv.setText(String.format(getString(R.string.set_update_current), version));
                                mProgress.setProgress(0);
                                mProgressStateTv.setText("");
                                mProgressNumTv.setText("");
                            }

                            @Override
                            public void cancel() {
                            }
                        });
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set and the views bound before initView, because initView reads
        // mTitleRL and the other bound views.
        setContentView(R.layout.activity_update);
        ButterKnife.bind(this);
        initView();

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister calls in onPause, so both receivers live only while the
        // screen is resumed.
        registerMyReceiver();
        registerUpdateReceiver();

        // Closes the screen when the device is gone and no update is running. finish does not
        // return early, but the connected checks below are then false, so nothing further runs.
        if (!isUpdateNow && !mainActivity.bleDeviceAction.isConnect) {
            Dialog.DismissMyDialog();
            finish();

        }


        if (mainActivity.bleDeviceAction.isConnect) {
            // After a failed update, the start layout and the title-bar action are restored so the
            // user can retry.
            if (mainActivity.bleDeviceAction.getIsUpdateFail()) {
                mRightTv.setVisibility(View.VISIBLE);
                mRightTv.setText(R.string.set_update_main_right);
                mStartRL.setVisibility(View.VISIBLE);
                mStateLL.setVisibility(View.GONE);
                float version = mainActivity.getBleVersion();
                mVersionTv.setText(String.format(getString(R.string.set_update_current), version));
                mProgress.setProgress(0);
                mProgressStateTv.setText("");
                mProgressNumTv.setText("");
            }

            // An update requested by the launching intent starts as soon as the screen resumes
            // while connected. This skips the battery and auto-balance checks done in the click
            // handler.
            if (isToUpdate) {
                mStartRL.setVisibility(View.GONE);
                mStateLL.setVisibility(View.VISIBLE);
                isUpdateNow = true;

                Intent serviceIntent = new Intent(this, DownloadService.class);
                startService(serviceIntent);

            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterMyReceiver tolerates a receiver that was never registered. The local receiver
        // is removed directly through bManager.
        unregisterMyReceiver();
        bManager.unregisterReceiver(broadcastReceiver);
        // Leaving the screen in the middle of an update while still connected clears both flags
        // and drops the connection.
        if (isUpdateNow) {
            if (mainActivity.bleDeviceAction.isConnect) {
                isUpdateNow = false;
                isDialogShow = false;
                mainActivity.bleDeviceAction.disconnect();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sets up the title bar, reads the launch extras and wires the title-bar action that starts an
     * update. Called once from onCreate, after the views are bound.
     */
    private void initView() {
        receiver = new MyBroadcast();
        mainActivity = mApplication.mBaseActivity;
        TextView title = mTitleRL.findViewById(R.id.part_title_bar_center_text);
        title.setText(R.string.set_up_firmware);
        title.setTextColor(ContextCompat.getColor(mContext, R.color.Orange_Text));
        ImageButton mBackBtn = mTitleRL.findViewById(R.id.part_title_bar_left_letter_btn);
        mBackBtn.setImageResource(R.drawable.arrow_back);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow only closes the screen when no update is running and no result
                // dialog is pending, the same rule as the hardware back key.
                if (!isUpdateNow && !isDialogShow) {
                    finish();
                }
            }
        });


        mRightTv = mTitleRL.findViewById(R.id.part_title_bar_right_text);
        mRightTv.setTextColor(ContextCompat.getColor(mContext, R.color.Orange_Text));
        float version = mainActivity.getBleVersion();
        int downloadVersion = mainActivity.getDownloadVersion();
        // Compares the int download version with the float device version. For example, 3 against
        // 2.5 shows the update action, while 3 against 3.0 hides it and labels the current version
        // as newest.
        if (downloadVersion > version) {
            mRightTv.setVisibility(View.VISIBLE);
            mRightTv.setText(R.string.set_update_main_right);
            mVersionTv.setText(String.format(getString(R.string.set_update_current), version));
        } else {
            mRightTv.setVisibility(View.GONE);
            mVersionTv.setText(String.format(getString(R.string.set_update_currentIsNew), version));
        }
        // Defaults when the extras are missing: battery 100, auto-balance true, and no immediate
        // update.
        batteryNum = getIntent().getIntExtra("toSetFaultBatteryNum", 100);
        isAutoBalance = getIntent().getBooleanExtra("toSetAutoBalance", true);
        isToUpdate = getIntent().getBooleanExtra("isToUpdate", false);


        mRightTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicks are ignored when disconnected or when an update is already running.
                if (mainActivity.bleDeviceAction.isConnect && !isUpdateNow) {
                    // The checks run in order. For example, batteryNum 8 gives the low-battery
                    // dialog, 50 with auto-balance on gives the warning dialog, and 50 with it off
                    // proceeds to the update.
                    if (batteryNum < 10) {
                        Dialog.showMyRadioDialog(mContext, getString(R.string.set_update_low_battery_title), getString(R.string.set_update_low_battery_tip), "", new Dialog.DialogClickListener() {
                            @Override
                            public void confirm() {
                            }

                            @Override
                            public void cancel() {
                            }
                        });
                    } else if (batteryNum >= 10 && isAutoBalance) {
                        Dialog.showMyRadioDialog(mContext, getString(R.string.common_dialogTitle2), getString(R.string.set_update_wrong), "", new Dialog.DialogClickListener() {
                            @Override
                            public void confirm() {
                            }

                            @Override
                            public void cancel() {
                            }
                        });
                    } else if (batteryNum >= 10 && !isAutoBalance) {
                        // isToUpdate is consumed on the first qualifying click, which starts the
                        // download directly. Later clicks go through the confirmation dialog
                        // instead.
                        boolean isUpdate = false;
                        if (isToUpdate) {
                            isToUpdate = false;
                            isUpdate = true;
                        }
                        if (isUpdate) {
                            mStartRL.setVisibility(View.GONE);
                            mStateLL.setVisibility(View.VISIBLE);
                            isUpdateNow = true;

                            Intent serviceIntent = new Intent(UpdateActivity.this, DownloadService.class);
                            startService(serviceIntent);

                        } else {

                            // The dialog text is whatever string is stored under DownloadInfo in
                            // preferences, or empty if none is stored.
                            String info = SharedPreferenceUtil.getInstance().getString("DownloadInfo", "");
                            Dialog.showNormalSelectDialog(mContext, getString(R.string.set_update_main_title), info, "", getString(R.string.set_update_main_right), new Dialog.DialogClickListener() {
                                @Override
                                public void confirm() {
                                    mStartRL.setVisibility(View.GONE);
                                    mStateLL.setVisibility(View.VISIBLE);
                                    isUpdateNow = true;

                                    Intent serviceIntent = new Intent(UpdateActivity.this, DownloadService.class);
                                    startService(serviceIntent);

                                }

                                @Override
                                public void cancel() {
                                }
                            });
                        }

                    }

                }
            }
        });
    }


    /**
     * Back is always consumed (returns true) but only closes the screen when idle and no dialog is
     * pending. Other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:

                if (!isDialogShow && !isUpdateNow) {
                    finish();
                }

                break;

            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * Registers with the context rather than LocalBroadcastManager, so these device actions arrive
     * as ordinary broadcasts.
     */
    private void registerMyReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(BLEBroadAction.ACTION_Ready_Update);
        myIntentFilter.addAction(BLEBroadAction.ACTION_Ready_Update_Fail);
        myIntentFilter.addAction(BLEBroadAction.ACTION_Update_Success);
        myIntentFilter.addAction(BLEBroadAction.ACTION_Update_Fail);
        myIntentFilter.addAction(BLEBroadAction.ACTION_Update_AllProgress);
        myIntentFilter.addAction(BLEBroadAction.ACTION_Update_CurrentProgress);
        myIntentFilter.addAction(BLEBroadAction.ACTION_Set_Turn);
        myIntentFilter.addAction(BLEBroadAction.ACTION_Disconnect);
        myIntentFilter.addAction(BLEBroadAction.ACTION_Run_Error);
        registerReceiver(receiver, myIntentFilter);
    }

    /**
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered, and the catch absorbs it.
     */
    private void unregisterMyReceiver() {
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {

        }
    }

    /**
     * Download events are local broadcasts, delivered only inside this app's process.
     */
    private void registerUpdateReceiver() {
        // 获取实例
        bManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("DownloadProgress");
        intentFilter.addAction("DownloadFail");
        bManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Handles device events. Every branch that touches views or the shared flags does that work
     * through runOnUiThread.
     */
    private class MyBroadcast extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            if (BLEBroadAction.ACTION_Set_Turn.equals(action)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Replaces the launch values, with defaults of 100 and false. These feed
                        // the checks made when the update action is clicked.
                        batteryNum = intent.getIntExtra("SetFaultBatteryNum", 100);
                        isAutoBalance = intent.getBooleanExtra("SetAutoBalance", false);

                    }
                });

            } else if (BLEBroadAction.ACTION_Disconnect.equals(action)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A disconnect during an update counts as a failure. The device reference
                        // is cleared and a dialog is shown, and confirming it closes the screen.
                        if (isUpdateNow) {
                            isDialogShow = true;
                            isUpdateNow = false;
                            mProgressStateTv.setText(R.string.set_update_state_update_fail);
                            mainActivity.bleDeviceAction.setDeviceNull();
                            Dialog.showMyRadioDialog(mContext, getString(R.string.set_update_state_update_fail_title), getString(R.string.set_update_state_update_fail_tip), "", new Dialog.DialogClickListener() {
                                @Override
                                public void confirm() {
                                    isDialogShow = false;
                                    finish();
                                }

                                @Override
                                public void cancel() {

                                }
                            });
                        }
                        // With no dialog pending the screen closes at once. After the failure
                        // dialog above, isDialogShow is true, so the screen stays open until
                        // confirmed.
                        if (!isDialogShow) {
                            finish();
                        }

                    }
                });

            } else if (BLEBroadAction.ACTION_Ready_Update.equals(action)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The device accepted readyUpdate, so the same downloaded file is read
                        // again and its bytes are sent with sendUpdateBag.
                        final File outputFile = new File(Environment.getExternalStoragePublicDirectory
                                (Environment.DIRECTORY_DOWNLOADS), "app_motor_control.bin");
                        mainActivity.bleDeviceAction.sendUpdateBag(FileUtils.File2byte(outputFile));
                    }
                });
            } else if (BLEBroadAction.ACTION_Ready_Update_Fail.equals(action)) {
                PLog.i("准备更新失败");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the flag and label change, so back works again. The layout stays in
                        // its progress state.
                        isUpdateNow = false;
                        mProgressStateTv.setText(R.string.set_update_state_update_fail);

                    }
                });

            } else if (BLEBroadAction.ACTION_Update_Success.equals(action)) {
                PLog.i("更新成功");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On success the device reference is cleared and the connection dropped.
                        // The dialog shows the downloaded version through the string's format
                        // placeholder.
                        mProgressStateTv.setText(R.string.set_update_state_update_suc);
                        isDialogShow = true;
                        isUpdateNow = false;
                        int downloadVersion = mainActivity.getDownloadVersion();
                        mainActivity.bleDeviceAction.setDeviceNull();
                        mainActivity.bleDeviceAction.disconnect();
                        String start = intent.getStringExtra("start");
                        String end = intent.getStringExtra("end");
                        Dialog.showMyRadioDialog(mContext, getString(R.string.set_update_state_update_suc_title), String.format(getString(R.string.set_update_state_update_suc_tip) + getString(R.string.set_update_current_updateSuc), downloadVersion), "", new Dialog.DialogClickListener() {
                            @Override
                            public void confirm() {
                                isDialogShow = false;
                                PLog.i("isConnect:" + mainActivity.bleDeviceAction.isConnect);
                                // Confirming closes the screen when the device is disconnected, or
                                // when the device does not report an update failure.
                                if (!mainActivity.bleDeviceAction.isConnect) {
                                    finish();
                                }
                                if (!mainActivity.bleDeviceAction.getIsUpdateFail()) {
                                    finish();
                                }
                            }

                            @Override
                            public void cancel() {

                            }
                        });

                    }
                });

            } else if (BLEBroadAction.ACTION_Update_Fail.equals(action)) {
                PLog.i("更新失败");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isDialogShow = true;
                        isUpdateNow = false;
                        mProgressStateTv.setText(R.string.set_update_state_update_fail);
                        mainActivity.bleDeviceAction.setDeviceNull();
                        mainActivity.bleDeviceAction.disconnect();
                        Dialog.showMyRadioDialog(mContext, getString(R.string.set_update_state_update_fail_title), getString(R.string.set_update_state_update_fail_tip), "", new Dialog.DialogClickListener() {
                            @Override
                            public void confirm() {
                                isDialogShow = false;
                                finish();
                            }

                            @Override
                            public void cancel() {

                            }
                        });

                    }
                });
            } else if (BLEBroadAction.ACTION_Update_AllProgress.equals(action)) {
                // Read on the receiver thread, with a default of 100. The bar max is set to 100
                // because the transfer progress below is already a percentage.
                allProgress = intent.getIntExtra("UpdateAllProgress", 100);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgress.setMax(100);

                    }
                });
                PLog.i("all:" + allProgress);

            } else if (BLEBroadAction.ACTION_Update_CurrentProgress.equals(action)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int currentProgress = intent.getIntExtra("UpdateCurrentProgress", 0);
                        // Integer percentage that truncates. For example, 30 steps done of
                        // allProgress 120 gives 3000 / 120 = 25, shown as "25%".
                        int realProgress = currentProgress * 100 / allProgress;
                        PLog.i("更新进程:" + currentProgress + ";百分比:" + realProgress);
                        mProgress.setProgress(realProgress);
                        mProgressNumTv.setText(realProgress + "%");

                    }
                });

            } else if (BLEBroadAction.ACTION_Run_Error.equals(action)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Known codes show a one-second info message. Any other code shows
                        // nothing, but the layout is still reset below.
                        int errorCode = intent.getIntExtra("BleErrorCode", 0);
                        if (errorCode == BLEErrorCode.BLE_EC_RUN_ERR) {
                            SVProgressHUD.showInfoWithStatus(mContext, getString(R.string.ble_run_error), 1000L);
                        } else if (errorCode == BLEErrorCode.BLE_EC_LOCK_ERR) {
                            SVProgressHUD.showInfoWithStatus(mContext, getString(R.string.ble_lock_error), 1000L);
                        } else if (errorCode == BLEErrorCode.BLE_EC_HSPEED_ERR) {
                            SVProgressHUD.showInfoWithStatus(mContext, getString(R.string.ble_speed_error), 1000L);
                        } else if (errorCode == BLEErrorCode.BLE_EC_DFU_SET_ERR) {
                            SVProgressHUD.showInfoWithStatus(mContext, getString(R.string.ble_update_error), 1000L);
                        }
                        // Returns to the start layout with the device's current version, the same
                        // reset used after a download failure.
                        mStartRL.setVisibility(View.VISIBLE);
                        mStateLL.setVisibility(View.GONE);
                        float version = mainActivity.getBleVersion();
                        mVersionTv.setText(String.format(getString(R.string.set_update_current), version));
                        mProgress.setProgress(0);
                        mProgressStateTv.setText("");
                        mProgressNumTv.setText("");
                    }
                });
            }
        }

    }
}
