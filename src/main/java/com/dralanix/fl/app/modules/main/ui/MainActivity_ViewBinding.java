/*
 * Wires MainActivity's view fields and click handlers to an inflated layout, then undoes that
 * wiring. The constructor finds each required view under source and casts it into the matching
 * target field. For seven clickable views it also keeps the view in a private field and installs a
 * DebouncingOnClickListener that forwards the click to a target method. unbind reverses all of
 * this: it nulls the target's view fields, removes each stored listener and drops the target. It
 * must be called once, after the constructor.
 */
package com.dralanix.fl.app.modules.main.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dralanix.fl.app.R;
import com.dralanix.fl.app.common.view.DashboardView;

public class MainActivity_ViewBinding<T extends MainActivity> implements Unbinder {
  /**
   * Held so unbind can reach the activity; null after unbind, which is how a repeated unbind is
   * detected.
   */
  protected T target;

  /**
   * Each private view field holds one clickable view, set only in the constructor, so unbind can
   * later remove that view's listener.
   */
  private View view2131165314;

  private View view2131165303;

  private View view2131165308;

  private View view2131165316;

  private View view2131165298;

  private View view2131165310;

  private View view2131165312;

  @UiThread
  public MainActivity_ViewBinding(final T target, View source) {
    this.target = target;

    target.mTitleTv = Utils.findRequiredViewAsType(source, R.id.main_title_tv, "field 'mTitleTv'", TextView.class);
    target.mBeforeRL = Utils.findRequiredViewAsType(source, R.id.main_before_rl, "field 'mBeforeRL'", RelativeLayout.class);
    View view;
    // A view that is both a field and a click target is looked up once and then cast, so the
    // listener goes on the same instance stored in the field; its description names both the field
    // and the method.
    view = Utils.findRequiredView(source, R.id.main_toscan_tv, "field 'mToScanTv' and method 'toScan'");
    target.mToScanTv = Utils.castView(view, R.id.main_toscan_tv, "field 'mToScanTv'", TextView.class);
    view2131165314 = view;
    // The listener captures the final target parameter; doClick ignores the clicked view and just
    // calls target.toScan().
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toScan();
      }
    });
    target.mSpeedTv = Utils.findRequiredViewAsType(source, R.id.main_speed_tv, "field 'mSpeedTv'", TextView.class);
    target.mMileTv = Utils.findRequiredViewAsType(source, R.id.main_mile_tv, "field 'mMileTv'", TextView.class);
    target.mCurrentMileTv = Utils.findRequiredViewAsType(source, R.id.main_current_mile_tv, "field 'mCurrentMileTv'", TextView.class);
    target.mCurrentBatteryTv = Utils.findRequiredViewAsType(source, R.id.main_current_battery_tv, "field 'mCurrentBatteryTv'", TextView.class);
    target.mTypeTv = Utils.findRequiredViewAsType(source, R.id.main_type_tv, "field 'mTypeTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.main_lock_iv, "field 'mLockIv' and method 'toLock'");
    target.mLockIv = Utils.castView(view, R.id.main_lock_iv, "field 'mLockIv'", ImageView.class);
    view2131165303 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toLock();
      }
    });
    target.mLockTv = Utils.findRequiredViewAsType(source, R.id.main_lock_tv, "field 'mLockTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.main_state_iv, "field 'mStateIv' and method 'toFault'");
    target.mStateIv = Utils.castView(view, R.id.main_state_iv, "field 'mStateIv'", ImageView.class);
    view2131165308 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toFault();
      }
    });
    target.mStateTv = Utils.findRequiredViewAsType(source, R.id.main_state_tv, "field 'mStateTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.main_up_iv, "field 'mUpIv' and method 'toUpType'");
    target.mUpIv = Utils.castView(view, R.id.main_up_iv, "field 'mUpIv'", ImageView.class);
    view2131165316 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toUpType();
      }
    });
    view = Utils.findRequiredView(source, R.id.main_down_iv, "field 'mDownIv' and method 'toDownType'");
    target.mDownIv = Utils.castView(view, R.id.main_down_iv, "field 'mDownIv'", ImageView.class);
    view2131165298 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toDownType();
      }
    });
    // mDB is cast to DashboardView, so a different view type under this id fails here.
    target.mDB = Utils.findRequiredViewAsType(source, R.id.main_speed_dv, "field 'mDB'", DashboardView.class);
    target.mWeatherTv = Utils.findRequiredViewAsType(source, R.id.main_weather_temperature_tv, "field 'mWeatherTv'", TextView.class);
    target.mWeatherIv = Utils.findRequiredViewAsType(source, R.id.main_weather_iv, "field 'mWeatherIv'", ImageView.class);
    // These last two clickable views have no field in the activity; the private fields are the
    // only references, kept for removing the listener in unbind.
    view = Utils.findRequiredView(source, R.id.main_title_disconnect_iv, "method 'toDisconnect'");
    view2131165310 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toDisconnect();
      }
    });
    view = Utils.findRequiredView(source, R.id.main_title_set_iv, "method 'toSet'");
    view2131165312 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toSet();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // The local copy is checked first, so a second unbind throws IllegalStateException before any
    // field is touched.
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mTitleTv = null;
    target.mBeforeRL = null;
    target.mToScanTv = null;
    target.mSpeedTv = null;
    target.mMileTv = null;
    target.mCurrentMileTv = null;
    target.mCurrentBatteryTv = null;
    target.mTypeTv = null;
    target.mLockIv = null;
    target.mLockTv = null;
    target.mStateIv = null;
    target.mStateTv = null;
    target.mUpIv = null;
    target.mDownIv = null;
    target.mDB = null;
    target.mWeatherTv = null;
    target.mWeatherIv = null;

    // Each anonymous listener holds target, so clearing it stops the still-living views from
    // keeping the activity reachable; the view reference is then dropped as well.
    view2131165314.setOnClickListener(null);
    view2131165314 = null;
    view2131165303.setOnClickListener(null);
    view2131165303 = null;
    view2131165308.setOnClickListener(null);
    view2131165308 = null;
    view2131165316.setOnClickListener(null);
    view2131165316 = null;
    view2131165298.setOnClickListener(null);
    view2131165298 = null;
    view2131165310.setOnClickListener(null);
    view2131165310 = null;
    view2131165312.setOnClickListener(null);
    view2131165312 = null;

    // Cleared last, after every listener is removed, so the null check above only trips on a
    // completed unbind.
    this.target = null;
  }
}
