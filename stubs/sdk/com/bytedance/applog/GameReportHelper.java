/*
 * Stand-in for the ByteDance AppLog game events (an ad SDK, not rebuilt here): records each event
 * in the log (tag "AdSdk") and sends nothing.
 */
package com.bytedance.applog;

import android.util.Log;

public class GameReportHelper {

    public static void onEventPurchase(String contentType, String contentName, String contentId, int number,
                                       String payChannel, String currency, boolean success, int amount) {
        // Drops contentType, contentName, contentId and payChannel, which the real helper reports
        // with the purchase.
        Log.i("AdSdk", "GameReportHelper.onEventPurchase(" + number + "," + currency + "," + success + "," + amount + ")");
    }

    public static void onEventCreateGameRole(String roleId) {
        Log.i("AdSdk", "GameReportHelper.onEventCreateGameRole(" + roleId + ")");
    }

    public static void onEventRegister(String method, boolean success) {
        Log.i("AdSdk", "GameReportHelper.onEventRegister(" + method + "," + success + ")");
    }

    public static void onEventUpdateLevel(int level) {
        Log.i("AdSdk", "GameReportHelper.onEventUpdateLevel(" + level + ")");
    }
}
