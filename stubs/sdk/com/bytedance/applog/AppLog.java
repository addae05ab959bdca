/*
 * Stand-in for the ByteDance AppLog SDK (an ad SDK, not rebuilt here): records each call in the
 * log (tag "AdSdk") and sends nothing.
 */
package com.bytedance.applog;

import android.content.Context;
import android.util.Log;

public class AppLog {
    private static boolean enableLog;

    public static void setEnableLog(boolean enable) {
        enableLog = enable;
    }

    public static void init(Context context, InitConfig config) {
        Log.i("AdSdk", "AppLog.init(" + config.appId + "," + config.channel + ",log=" + enableLog + ")");
    }
}
