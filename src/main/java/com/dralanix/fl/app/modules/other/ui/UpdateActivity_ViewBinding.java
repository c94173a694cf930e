/*
 * Looks up the seven views that UpdateActivity marks with BindView and stores them into its
 * fields. The constructor finds each view by id in the given source view and casts it, failing
 * with the field name in the message when a view is missing or of the wrong type. unbind sets
 * every field and the held target to null, and a second call throws.
 */
package com.dralanix.fl.app.modules.other.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dralanix.fl.app.R;

public class UpdateActivity_ViewBinding<T extends UpdateActivity> implements Unbinder {
  /**
   * Kept until unbind. A null value marks bindings that were already cleared.
   */
  protected T target;

  @UiThread
  public UpdateActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.mTitleRL = Utils.findRequiredViewAsType(source, R.id.update_title, "field 'mTitleRL'", RelativeLayout.class);
    target.mVersionTv = Utils.findRequiredViewAsType(source, R.id.update_version_tv, "field 'mVersionTv'", TextView.class);
    target.mStateLL = Utils.findRequiredViewAsType(source, R.id.update_state_ll, "field 'mStateLL'", LinearLayout.class);
    target.mStartRL = Utils.findRequiredViewAsType(source, R.id.update_start_rl, "field 'mStartRL'", RelativeLayout.class);
    target.mProgressStateTv = Utils.findRequiredViewAsType(source, R.id.update_progress_state_tv, "field 'mProgressStateTv'", TextView.class);
    target.mProgressNumTv = Utils.findRequiredViewAsType(source, R.id.update_progress_num_tv, "field 'mProgressNumTv'", TextView.class);
    target.mProgress = Utils.findRequiredViewAsType(source, R.id.update_progress, "field 'mProgress'", ProgressBar.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // Guards against unbinding twice, because the target was set to null by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mTitleRL = null;
    target.mVersionTv = null;
    target.mStateLL = null;
    target.mStartRL = null;
    target.mProgressStateTv = null;
    target.mProgressNumTv = null;
    target.mProgress = null;

    this.target = null;
  }
}
