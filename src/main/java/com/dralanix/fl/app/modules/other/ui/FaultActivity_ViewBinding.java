/*
 * Attaches the activity's five layout containers to its package-private fields by id, failing with
 * a message naming the field when a view is missing or of the wrong type. unbind clears those
 * fields and the target. A second unbind throws IllegalStateException because the target is
 * already null.
 */
package com.dralanix.fl.app.modules.other.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dralanix.fl.app.R;

public class FaultActivity_ViewBinding<T extends FaultActivity> implements Unbinder {
  protected T target;

  @UiThread
  public FaultActivity_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType looks the id up under source and casts it; the quoted text only feeds
    // the error message.
    target.mTitleRL = Utils.findRequiredViewAsType(source, R.id.fault_title, "field 'mTitleRL'", RelativeLayout.class);
    target.mBatteryLL = Utils.findRequiredViewAsType(source, R.id.fault_battery, "field 'mBatteryLL'", LinearLayout.class);
    target.mCommunicationLL = Utils.findRequiredViewAsType(source, R.id.fault_communication, "field 'mCommunicationLL'", LinearLayout.class);
    target.mMotorLL = Utils.findRequiredViewAsType(source, R.id.fault_motor, "field 'mMotorLL'", LinearLayout.class);
    target.mControllerLL = Utils.findRequiredViewAsType(source, R.id.fault_controller, "field 'mControllerLL'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // target doubles as the bound flag: null means unbind already ran.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mTitleRL = null;
    target.mBatteryLL = null;
    target.mCommunicationLL = null;
    target.mMotorLL = null;
    target.mControllerLL = null;

    this.target = null;
  }
}
