/*
 * Builds AlertDialogs: a filtered text input, a two-button choice, a one-button notice that only
 * its button can close, and an icon notice with coloured text. Every builder goes through show,
 * which first dismisses the dialog still held in the static mDialog, so only the most recent one
 * stays open. DismissMyDialog closes that dialog and forgets it.
 */
package com.dralanix.fl.app.common.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.text.method.TransformationMethod;
import android.widget.EditText;
import android.widget.TextView;

import com.dralanix.fl.app.R;

/**
 * 对话框：输入、两个按钮、一个按钮、带图标的提示；同时只保留一个
 */
public class Dialog {

    /**
     * Static so one dialog can be replaced from any screen; it keeps a reference to the dialog's
     * activity until it is dismissed.
     */
    private static AlertDialog mDialog;

    public interface DialogClickListener {
        void confirm();

        void cancel();
    }

    public interface DialogInputClickListener {
        void confirm(String input);

        void cancel();
    }

    public static void showInputDialog(Context context, String title, String digits, int maxLength, String hint, String text,
                                       String confirm, TransformationMethod method, final DialogInputClickListener listener) {
        final EditText edit = new EditText(context);
        // Only the characters in digits can be typed, and the length filter caps the character
        // count.
        edit.setKeyListener(DigitsKeyListener.getInstance(digits));
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        edit.setHint(hint);
        // Filters also apply to setText, so a preset text longer than maxLength is cut to it.
        edit.setText(text);
        // A PasswordTransformationMethod would mask the digits, while null shows them as typed.
        edit.setTransformationMethod(method);
        show(new AlertDialog.Builder(context).setTitle(title).setView(edit)
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.cancel();
                    }
                })
                .setPositiveButton(confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The raw text is passed on without checking its length, so confirming
                        // with fewer than maxLength characters still reaches the listener.
                        listener.confirm(edit.getText().toString());
                    }
                }));
    }

    /**
     * 左边按钮取消，右边按钮确认；左边文字为空时用“取消”
     */
    public static void showNormalSelectDialog(Context context, String title, String message, String left, String right,
                                              final DialogClickListener listener) {
        show(new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setNegativeButton(TextUtils.isEmpty(left) ? context.getString(R.string.common_cancel) : left, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.cancel();
                    }
                })
                .setPositiveButton(right, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.confirm();
                    }
                }));
    }

    /**
     * 只有一个确认按钮，文字为空时用系统的“确定”
     */
    public static void showMyRadioDialog(Context context, String title, String message, String button,
                                         final DialogClickListener listener) {
        // Not cancelable, so the back key or a touch outside does not close it; the listener's
        // cancel is never called from this dialog.
        show(new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(TextUtils.isEmpty(button) ? context.getString(android.R.string.ok) : button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.confirm();
                    }
                }));
    }

    public static void showSpecialDialog(Context context, int icon, String title, String message, int color) {
        TextView messageTv = new TextView(context);
        messageTv.setText(message);
        messageTv.setTextColor(color);
        // 20 dp converted to pixels; at density 2.0 that gives 40 px of padding on each side.
        int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
        messageTv.setPadding(padding, padding, padding, padding);
        show(new AlertDialog.Builder(context).setIcon(icon).setTitle(title).setView(messageTv)
                .setPositiveButton(android.R.string.ok, null));
    }

    public static void DismissMyDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        // The reference is cleared even when the dialog had already closed, so the held activity
        // can be collected.
        mDialog = null;
    }

    private static void show(AlertDialog.Builder builder) {
        // Dismissing the previous dialog does not run its button listeners, so a replaced dialog
        // reports neither confirm nor cancel.
        DismissMyDialog();
        mDialog = builder.show();
    }
}
