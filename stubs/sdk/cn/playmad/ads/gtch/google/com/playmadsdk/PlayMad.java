/*
 * Stand-in for the PlayMad ad SDK (an ad SDK, not rebuilt here): records each event in the log
 * (tag "AdSdk") and sends nothing.
 */
package cn.playmad.ads.gtch.google.com.playmadsdk;

import android.content.Context;
import android.util.Log;

public class PlayMad {
    private static final PlayMad instance = new PlayMad();

    public static PlayMad getInstance() {
        return instance;
    }

    public PlayMad init(Context context) {
        Log.i("AdSdk", "PlayMad.init(" + context.getPackageName() + ")");
        return this;
    }

    public void sendOpenEvent() {
        Log.i("AdSdk", "PlayMad.sendOpenEvent");
    }

    public void sendSignupEvent() {
        Log.i("AdSdk", "PlayMad.sendSignupEvent");
    }

    public void sendSigninEvent() {
        Log.i("AdSdk", "PlayMad.sendSigninEvent");
    }
}
