/*
 * Lets the user change the password of the connected Bluetooth device. The modify button is
 * enabled only while the old, new and confirm fields each hold exactly six characters. A click
 * checks the old entry against the stored "ReconnectPwd", rejects a new password equal to the old
 * one or different from the confirmation, then keeps the new value in newBLEPwd and sends it
 * through the main activity's bleDeviceAction. A receiver registered in onCreate and unregistered
 * in onDestroy listens for disconnect, success and failure broadcasts. Each shows a one-second
 * message and then closes the screen; only success stores the new password.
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
import com.dralanix.fl.app.common.util.PLog;
import com.dralanix.fl.app.common.util.SharedPreferenceUtil;
import com.dralanix.fl.app.common.util.Util;
import com.dralanix.fl.app.common.view.Dialog;
import com.dralanix.fl.app.common.view.SVProgress.SVProgressHUD;
import com.dralanix.fl.app.modules.ble.forlib.BLEConstants.BLEBroadAction;
import com.dralanix.fl.app.modules.main.ui.MainActivity;

public class SettingPwdActivity extends BaseActivity{
	

	@BindView(R.id.change_pwd_title)
	RelativeLayout mTitleRL;
	@BindView(R.id.change_pwd_old_edit)
	EditText mOldEdit;
	@BindView(R.id.change_pwd_new_edit)
	EditText mNewEdit;
	@BindView(R.id.change_pwd_confirm_edit)
	EditText mConfirmEdit;
	@BindView(R.id.change_pwd_btn)
	Button mModifyBtn;
	
	private BroadcastReceiver receiver;
	private MainActivity mainActivity;
	/**
	 * Null until the first submission that passes every check; the success broadcast stores
	 * whatever value is here.
	 */
	private String newBLEPwd;//发送修改指令时记下的新蓝牙密码，修改成功后保存

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pwd);
		ButterKnife.bind(this);
		// initView creates the receiver object, so it must run before registerMyReceiver registers
		// it.
		initView();
		registerMyReceiver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterMyReceiver();
	}
	
	private void initView() {
		// Later used both to send the change order and, on success, to update the password the
		// device action holds.
		mainActivity = mApplication.mBaseActivity;

		receiver = new MyBroadcast();
		TextView mTitleTv = mTitleRL.findViewById(R.id.part_title_bar_center_text);
		mTitleTv.setText(R.string.set_pwd_title);
		mTitleTv.setTextColor(ContextCompat.getColor(mContext, R.color.Orange_Text));

		ImageButton mBackBtn = mTitleRL.findViewById(R.id.part_title_bar_left_letter_btn);
		mBackBtn.setImageResource(R.drawable.arrow_back);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		addMyEditWatch();
	}
	
	private void addMyEditWatch(){
		// One watcher is shared by all three fields, so editing any of them re-checks all three
		// lengths.
		TextWatcher tw = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String oldStr = mOldEdit.getText().toString();
				String newStr = mNewEdit.getText().toString();
				String confirmStr = mConfirmEdit.getText().toString();
				// Only the length is checked here; for example "123456", "654321", "65432" keeps
				// the button disabled until the last field reaches six characters.
				if(oldStr.length() == 6 && newStr.length() == 6 && confirmStr.length() == 6){
					mModifyBtn.setEnabled(true);
				}else{
					mModifyBtn.setEnabled(false);
				}
			}
		};
		mOldEdit.addTextChangedListener(tw);
		mNewEdit.addTextChangedListener(tw);
		mConfirmEdit.addTextChangedListener(tw);
	}

	/* 修改密码 */
	@OnClick(R.id.change_pwd_btn)
	void toChangePwd() {
		// Defaults to the empty string, which never matches because the button needs a
		// six-character old entry.
		String blePwd = SharedPreferenceUtil.getInstance().getString("ReconnectPwd", "");
		String oldPwd = mOldEdit.getText().toString();
		String newPwd = mNewEdit.getText().toString();
		String confirmPwd = mConfirmEdit.getText().toString();

		// Checks run in this order and stop at the first failure. For example, stored "111111",
		// old "111111" and new "111111" passes the first check but shows the new-same-as-old
		// message.
		if (!oldPwd.equals(blePwd)) {/* 验证旧密码 */
			SVProgressHUD.showInfoWithStatus(mContext, getString(R.string.set_pwd_old_error), 1000);
		} else if (newPwd.equals(oldPwd)) {
			SVProgressHUD.showInfoWithStatus(mContext, getString(R.string.set_pwd_new_asOld), 1000);
		} else if (!newPwd.equals(confirmPwd)) {/* 新密码验证 */
			SVProgressHUD.showInfoWithStatus(mContext, getString(R.string.set_pwd_new_error), 1000);
		} else {
			// Remembered before sending so the later success broadcast knows which value to save.
			newBLEPwd = newPwd;
			mainActivity.bleDeviceAction.setPwdOrder(Util.passwdToByte(newPwd));
		}
	}

	private void registerMyReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BLEBroadAction.ACTION_Disconnect);
		intentFilter.addAction(BLEBroadAction.ACTION_Setting_Success);
		intentFilter.addAction(BLEBroadAction.ACTION_Setting_Fail);
		registerReceiver(receiver, intentFilter);
	}

	private void unregisterMyReceiver() {
		// Any exception from unregistering, such as IllegalArgumentException when the receiver is
		// not registered, is ignored so onDestroy completes.
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
		}
	}

	private class MyBroadcast extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BLEBroadAction.ACTION_Disconnect.equals(action)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Dialog.DismissMyDialog();
						SVProgressHUD.showErrorWithStatus(mContext,
								getString(R.string.ble_isDisconnected),
								1000);
						// The close delay equals the 1000 ms message duration, so the message is
						// seen before the screen closes.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								finish();
							}
						}, 1000);
					}
				});
			} else if (BLEBroadAction.ACTION_Setting_Success.equals(action)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						/* 1.修改密码成功后，保存到SP中。 */
						PLog.i("newPwd saved");
						// Updates both the in-memory password and the stored "ReconnectPwd", so
						// the next old-password check compares against the new value.
						mainActivity.bleDeviceAction.setPwd(newBLEPwd);
						SharedPreferenceUtil.getInstance().putString("ReconnectPwd", newBLEPwd);
						SVProgressHUD.showSuccessWithStatus(mContext,getString(R.string.set_modify_suc), 1000);
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								finish();
							}
						}, 1000);
					}
				});
			} else if (BLEBroadAction.ACTION_Setting_Fail.equals(action)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// On failure neither store is changed, so the previous password remains
						// the one checked.
						SVProgressHUD.showErrorWithStatus(mContext,getString(R.string.set_modify_fail), 1000);
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								finish();
							}
						}, 1000);
					}
				});
			}
		}
	}
	
}
