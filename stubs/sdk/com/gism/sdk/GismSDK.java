/*
 * Stand-in for the Gism ad SDK (an ad SDK, not rebuilt here): records each call in the log
 * (tag "AdSdk") and sends nothing.
 */
package com.gism.sdk;

import android.util.Log;

public class GismSDK {

    public static void init(GismConfig config) {
        Log.i("AdSdk", "GismSDK.init(" + config.appId + "," + config.appName + "," + config.appChannel + ")");
    }

    public static void onLaunchApp() {
        Log.i("AdSdk", "GismSDK.onLaunchApp");
    }

    public static void onEvent(GismEventBuilder.GismEvent event) {
        Log.i("AdSdk", "GismSDK.onEvent(" + event.description + ")");
    }

    public static void onExitApp() {
        Log.i("AdSdk", "GismSDK.onExitApp");
    }
}
