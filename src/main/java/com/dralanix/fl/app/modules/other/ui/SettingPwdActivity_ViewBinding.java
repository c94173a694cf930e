/*
 * Connects SettingPwdActivity's fields to views in a given source view by id, and routes button
 * clicks to toChangePwd. unbind reverses this by nulling the fields and removing the click
 * listener.
 */
package com.dralanix.fl.app.modules.other.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dralanix.fl.app.R;

public class SettingPwdActivity_ViewBinding<T extends SettingPwdActivity> implements Unbinder {
  protected T target;

  private View modifyBtnView;

  @UiThread
  public SettingPwdActivity_ViewBinding(final T target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing from the source view or the view has the wrong type.
    target.mTitleRL = Utils.findRequiredViewAsType(source, R.id.change_pwd_title, "field 'mTitleRL'", RelativeLayout.class);
    target.mOldEdit = Utils.findRequiredViewAsType(source, R.id.change_pwd_old_edit, "field 'mOldEdit'", EditText.class);
    target.mNewEdit = Utils.findRequiredViewAsType(source, R.id.change_pwd_new_edit, "field 'mNewEdit'", EditText.class);
    target.mConfirmEdit = Utils.findRequiredViewAsType(source, R.id.change_pwd_confirm_edit, "field 'mConfirmEdit'", EditText.class);
    View view;
    view = Utils.findRequiredView(source, R.id.change_pwd_btn, "field 'mModifyBtn' and method 'toChangePwd'");
    target.mModifyBtn = Utils.castView(view, R.id.change_pwd_btn, "field 'mModifyBtn'", Button.class);
    // Kept so unbind can remove the listener from this same view after the activity field is
    // cleared.
    modifyBtnView = view;
    // ButterKnife's debouncing listener drops further clicks until the main thread has run the
    // pending one, so a quick double tap calls toChangePwd once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toChangePwd();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind call fails here because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mTitleRL = null;
    target.mOldEdit = null;
    target.mNewEdit = null;
    target.mConfirmEdit = null;
    target.mModifyBtn = null;

    modifyBtnView.setOnClickListener(null);
    modifyBtnView = null;

    // Cleared last; its null value marks the binding as released.
    this.target = null;
  }
}
