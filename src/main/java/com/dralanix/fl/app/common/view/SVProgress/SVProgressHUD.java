/*
 * Shows a short status text in a borderless dialog with a translucent coloured background, and
 * closes it after a delay of 1500 ms by default. A static main-thread Handler runs the closing
 * task. Each show first cancels any pending task and closes the current notice, so a new notice
 * replaces the old one and starts its own timer.
 */
package com.dralanix.fl.app.common.view.SVProgress;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 小提示框，显示给定的时间后自动关闭；同时只显示一个
 */
public class SVProgressHUD {

    private static final long DEFAULT_TIME = 1500L;
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    private static Dialog mHUD;

    /**
     * Passes null because dismiss never reads its context argument.
     */
    private static final Runnable mDismissTask = new Runnable() {
        @Override
        public void run() {
            dismiss(null);
        }
    };

    public static void showInfoWithStatus(Context context, String status) {
        showInfoWithStatus(context, status, DEFAULT_TIME);
    }

    public static void showInfoWithStatus(Context context, String status, long time) {
        // The 0xCC alpha of each background colour makes it about 80 percent opaque.
        show(context, status, 0xCC333333, time);
    }

    public static void showErrorWithStatus(Context context, String status, long time) {
        show(context, status, 0xCCC62828, time);
    }

    public static void showSuccessWithStatus(Context context, String status, long time) {
        show(context, status, 0xCC2E7D32, time);
    }

    public static void dismiss(Context context) {
        // Removing the pending task first stops an old timer from closing a newer notice.
        mHandler.removeCallbacks(mDismissTask);
        if (mHUD != null && mHUD.isShowing()) {
            mHUD.dismiss();
        }
        mHUD = null;
    }

    private static void show(Context context, String status, int background, long time) {
        dismiss(context);
        TextView statusTv = new TextView(context);
        statusTv.setText(status);
        statusTv.setTextColor(Color.WHITE);
        statusTv.setGravity(Gravity.CENTER);
        statusTv.setBackgroundColor(background);
        // 16 dp of padding turned into pixels for the current screen density.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        statusTv.setPadding(padding, padding, padding, padding);
        mHUD = new Dialog(context);
        mHUD.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        mHUD.setContentView(statusTv);
        // A transparent window background leaves only the TextView's own colour visible.
        mHUD.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mHUD.show();
        // The timer starts after the dialog is shown; a time of 0 closes the notice on the next
        // main-loop pass.
        mHandler.postDelayed(mDismissTask, time);
    }
}
