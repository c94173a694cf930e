/*
 * Binds ScanActivity's views and click handlers for ButterKnife. The constructor looks up each
 * required view in source and casts it into the matching activity field. It also attaches click
 * listeners to the refresh area and the back button that call toRefresh and toFinish. unbind
 * reverses all of this by nulling the fields and detaching the listeners, and it may run only once
 * per binding.
 */
package com.dralanix.fl.app.modules.ble.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dralanix.fl.app.R;

public class ScanActivity_ViewBinding<T extends ScanActivity> implements Unbinder {
    protected T target;

    private View refreshRLView;
    private View finishView;

    @UiThread public ScanActivity_ViewBinding(final T target, View source) {
        this.target = target;

        // The description string names the field in the error that is raised when the view is
        // missing or has another type.
        target.mTitleTv = Utils.findRequiredViewAsType(source, R.id.scan_title_tv, "field 'mTitleTv'", TextView.class);
        target.mRefreshBtn = Utils.findRequiredViewAsType(source, R.id.scan_right_btn, "field 'mRefreshBtn'", ImageButton.class);
        View view = Utils.findRequiredView(source, R.id.scan_right_btn_RL, "field 'mRefreshRL' and method 'toRefresh'");
        target.mRefreshRL = Utils.castView(view, R.id.scan_right_btn_RL, "field 'mRefreshRL'", RelativeLayout.class);
        // The view is kept so that unbind can detach its listener later.
        refreshRLView = view;
        // DebouncingOnClickListener ignores further clicks delivered in quick succession, so one
        // tap triggers toRefresh once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.toRefresh();
            }
        });
        target.mRefreshIv = Utils.findRequiredViewAsType(source, R.id.scan_refresh_iv, "field 'mRefreshIv'", ImageView.class);
        target.mScanLv = Utils.findRequiredViewAsType(source, R.id.scan_lv, "field 'mScanLv'", ListView.class);
        target.mEmptyLL = Utils.findRequiredViewAsType(source, R.id.scan_tip_ll, "field 'mEmptyLL'", LinearLayout.class);
        view = Utils.findRequiredView(source, R.id.scan_left_btn, "method 'toFinish'");
        finishView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.toFinish();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // target is nulled at the end of unbind, so a second call fails here with
        // IllegalStateException.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mTitleTv = null;
        target.mRefreshBtn = null;
        target.mRefreshRL = null;
        target.mRefreshIv = null;
        target.mScanLv = null;
        target.mEmptyLL = null;

        refreshRLView.setOnClickListener(null);
        refreshRLView = null;
        finishView.setOnClickListener(null);
        finishView = null;
        this.target = null;
    }
}
