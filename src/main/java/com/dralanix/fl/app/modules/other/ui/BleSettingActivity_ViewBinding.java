/*
 * Wires BleSettingActivity's five view fields and its click handlers to the inflated layout, then
 * undoes that wiring. The constructor looks up each required view, casts the ones held in activity
 * fields, and stores the eight clickable views privately. Each clickable view gets a
 * DebouncingOnClickListener that calls the matching activity method. unbind nulls the activity's
 * fields, removes every stored listener and drops the target, so it can run only once after the
 * constructor.
 */
package com.dralanix.fl.app.modules.other.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dralanix.fl.app.R;

public class BleSettingActivity_ViewBinding<T extends BleSettingActivity> implements Unbinder {
  /**
   * Set by the constructor and cleared at the end of unbind; null means the bindings are gone.
   */
  protected T target;

  /**
   * One private field per clickable view, set only in the constructor, so unbind can remove each
   * listener.
   */
  private View view2131165217;

  private View view2131165223;

  private View view2131165225;

  private View view2131165221;

  private View view2131165226;

  private View view2131165219;

  private View view2131165218;

  private View view2131165228;

  @UiThread
  public BleSettingActivity_ViewBinding(final T target, View source) {
    this.target = target;

    target.mTitleRL = Utils.findRequiredViewAsType(source, R.id.ble_setting_title, "field 'mTitleRL'", RelativeLayout.class);
    View view;
    // Found once, then cast, so the balance field and its click listener share one view instance.
    view = Utils.findRequiredView(source, R.id.ble_normal_balance_iv, "field 'mBalanceIv' and method 'toAutoBalance'");
    target.mBalanceIv = Utils.castView(view, R.id.ble_normal_balance_iv, "field 'mBalanceIv'", ImageView.class);
    view2131165217 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toAutoBalance();
      }
    });
    target.mLowerIv = Utils.findRequiredViewAsType(source, R.id.ble_normal_sensibility_low_iv, "field 'mLowerIv'", ImageView.class);
    target.mNormalIv = Utils.findRequiredViewAsType(source, R.id.ble_normal_sensibility_normal_iv, "field 'mNormalIv'", ImageView.class);
    target.mHigherIv = Utils.findRequiredViewAsType(source, R.id.ble_normal_sensibility_height_iv, "field 'mHigherIv'", ImageView.class);
    // The three sensitivity rows share SensibilityChange; the clicked view p0 is passed through so
    // the method can switch on its id.
    view = Utils.findRequiredView(source, R.id.ble_normal_sensibility_low_rl, "method 'SensibilityChange'");
    view2131165223 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.SensibilityChange(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ble_normal_sensibility_normal_rl, "method 'SensibilityChange'");
    view2131165225 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.SensibilityChange(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ble_normal_sensibility_height_rl, "method 'SensibilityChange'");
    view2131165221 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.SensibilityChange(p0);
      }
    });
    // These five views have no activity field; only the private fields reference them.
    view = Utils.findRequiredView(source, R.id.ble_setting_balance_btn, "method 'toBalance'");
    view2131165226 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toBalance();
      }
    });
    view = Utils.findRequiredView(source, R.id.ble_normal_pwd_rl, "method 'toChangePwd'");
    view2131165219 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toChangePwd();
      }
    });
    view = Utils.findRequiredView(source, R.id.ble_normal_name_rl, "method 'toChangeName'");
    view2131165218 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toChangeName();
      }
    });
    view = Utils.findRequiredView(source, R.id.ble_setting_update_rl, "method 'toUpdate'");
    view2131165228 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toUpdate();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second call finds target null and throws before touching any view.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mTitleRL = null;
    target.mBalanceIv = null;
    target.mLowerIv = null;
    target.mNormalIv = null;
    target.mHigherIv = null;

    // Removing each listener releases the anonymous listener that captured the activity.
    view2131165217.setOnClickListener(null);
    view2131165217 = null;
    view2131165223.setOnClickListener(null);
    view2131165223 = null;
    view2131165225.setOnClickListener(null);
    view2131165225 = null;
    view2131165221.setOnClickListener(null);
    view2131165221 = null;
    view2131165226.setOnClickListener(null);
    view2131165226 = null;
    view2131165219.setOnClickListener(null);
    view2131165219 = null;
    view2131165218.setOnClickListener(null);
    view2131165218 = null;
    view2131165228.setOnClickListener(null);
    view2131165228 = null;

    // Cleared last, so the null check marks a fully finished unbind.
    this.target = null;
  }
}
