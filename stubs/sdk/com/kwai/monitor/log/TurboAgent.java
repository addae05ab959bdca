/*
 * Stand-in for the Kwai monitor SDK (an ad SDK, not rebuilt here): records each call in the log
 * (tag "AdSdk") and sends nothing.
 */
package com.kwai.monitor.log;

import android.util.Log;

public class TurboAgent {

    public static void init(TurboConfig config) {
        Log.i("AdSdk", "TurboAgent.init(" + config.appId + "," + config.appName + "," + config.appChannel
                + ",oaid=" + config.oaidProxy.getOAID() + ")");
    }

    public static void onAppActive() {
        Log.i("AdSdk", "TurboAgent.onAppActive");
    }

    public static void onPay(int amount) {
        Log.i("AdSdk", "TurboAgent.onPay(" + amount + ")");
    }

    public static void onRegister() {
        Log.i("AdSdk", "TurboAgent.onRegister");
    }
}
