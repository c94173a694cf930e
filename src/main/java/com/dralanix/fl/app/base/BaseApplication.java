/*
 * Application entry point that sets up the preference store and the HTTP clients once, at process
 * start. Both are static singletons whose getInstance returns null until init has run here.
 */
package com.dralanix.fl.app.base;

import android.app.Application;

import com.dralanix.fl.app.common.util.RetrofitSingleton;
import com.dralanix.fl.app.common.util.SharedPreferenceUtil;
import com.dralanix.fl.app.modules.main.ui.MainActivity;

/**
 * 应用入口：准备偏好设置与网络请求，并保存主界面，其它界面经由它使用蓝牙连接
 */
public class BaseApplication extends Application {

    /**
     * Set by MainActivity, which owns the one BLEDeviceAction.
     */
    public MainActivity mBaseActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferenceUtil.init(this);
        RetrofitSingleton.init(this);
    }
}
