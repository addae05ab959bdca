package com.melrolor.sdk.api.utils;

import android.content.Context;

/**
 * SDK 全局设置：保存应用 Context，供没有 Context 参数的工具方法使用。
 */
public class SdkSettings {
    private static final SdkSettings instance = new SdkSettings();
    private Context context;

    private SdkSettings() {
    }

    public static SdkSettings getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
