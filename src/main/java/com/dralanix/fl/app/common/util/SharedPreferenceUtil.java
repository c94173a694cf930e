/*
 * Singleton over the private "setting" preferences file. init must run before getInstance, which
 * otherwise returns null.
 */
package com.dralanix.fl.app.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用的偏好设置，由 Application 在启动时准备
 */
public class SharedPreferenceUtil {

    private static SharedPreferenceUtil sInstance;
    private final SharedPreferences mPrefs;

    private SharedPreferenceUtil(Context context) {
        mPrefs = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        // Keeping the application context means an activity passed in is not held for the life of
        // the process.
        sInstance = new SharedPreferenceUtil(context.getApplicationContext());
    }

    public static SharedPreferenceUtil getInstance() {
        return sInstance;
    }

    public String getString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        // apply writes to disk in the background, while the new value can be read back at once.
        mPrefs.edit().putString(key, value).apply();
    }
}
