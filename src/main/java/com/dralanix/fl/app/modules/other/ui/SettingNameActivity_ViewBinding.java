/*
 * Binds the rename screen's title container, name field and button into the activity's fields by
 * id, and routes button clicks to toChangeName through a DebouncingOnClickListener. unbind clears
 * those fields, detaches the click listener from the stored button view and drops the target. A
 * second call throws IllegalStateException.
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

public class SettingNameActivity_ViewBinding<T extends SettingNameActivity> implements Unbinder {
  protected T target;

  /**
   * Kept so unbind can remove the click listener even after the target's button field is cleared.
   */
  private View changeNameView;

  @UiThread
  public SettingNameActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.mTitleRL = Utils.findRequiredViewAsType(source, R.id.change_name_title, "field 'mTitleRL'", RelativeLayout.class);
    target.mNameEdit = Utils.findRequiredViewAsType(source, R.id.change_name_edit, "field 'mNameEdit'", EditText.class);
    // The button is looked up once and used for both the field and the click listener, so the
    // error text names both.
    view = Utils.findRequiredView(source, R.id.change_name_btn, "field 'mModifyBtn' and method 'toChangeName'");
    target.mModifyBtn = Utils.castView(view, R.id.change_name_btn, "field 'mModifyBtn'", Button.class);
    changeNameView = view;
    // DebouncingOnClickListener suppresses rapid repeat clicks, so one tap sends one rename
    // request.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toChangeName();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mTitleRL = null;
    target.mNameEdit = null;
    target.mModifyBtn = null;

    changeNameView.setOnClickListener(null);
    changeNameView = null;

    this.target = null;
  }
}
