/*
 * Base screen that, on creation, keeps the activity itself as mContext and the application as
 * mApplication. It also adds startActivity(Class), which opens another screen by its class.
 */
package com.dralanix.fl.app.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.trello.rxlifecycle.components.RxActivity;

/**
 * 所有界面的基类
 */
public class BaseActivity extends RxActivity {

    protected Context mContext;
    protected BaseApplication mApplication;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // The cast throws ClassCastException unless the manifest names BaseApplication, or a
        // subclass, as the application.
        mApplication = (BaseApplication) getApplication();
    }

    public void startActivity(Class<?> cls) {
        startActivity(new Intent(mContext, cls));
    }
}
