/*
 * Stand-in for the JPush client SDK (a push service, not rebuilt here): init gives this install a
 * registration id, keeps it, and broadcasts it to the app with JPush's REGISTRATION action.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.security.SecureRandom;

public class JPushInterface {
    private static boolean debugMode;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        String id = getRegistrationID(context);
        // Unlike the real SDK, which gets the id from JPush's servers some time after init, this
        // stub makes a random 19-hex-digit id at once.
        if (id.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            SecureRandom random = new SecureRandom();
            for (int i = 0; i < 19; i++) {
                sb.append(Integer.toHexString(random.nextInt(16)));
            }
            id = sb.toString();
            prefs(context).edit().putString("registration_id", id).apply();
        }
        if (debugMode) {
            Log.d("JPush", "registration id " + id);
        }
        Intent intent = new Intent("cn.jpush.android.intent.REGISTRATION");
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        intent.putExtra("cn.jpush.android.REGISTRATION_ID", id);
        context.sendBroadcast(intent);
    }

    /** 还没有注册时为空串 */
    public static String getRegistrationID(Context context) {
        return prefs(context).getString("registration_id", "");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("jpush_standin", Context.MODE_PRIVATE);
    }
}
