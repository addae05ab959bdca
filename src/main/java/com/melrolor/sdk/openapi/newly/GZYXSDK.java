package com.melrolor.sdk.openapi.newly;

import android.app.Activity;

import com.melrolor.sdk.ui.GZYXSDKImpl;

/**
 * SDK 入口
 */
public class GZYXSDK {

    public static GZYXSDKAPI createGZYSDK(Activity activity, GZYXSDKCallback callback, String gameId,
                                         String channelId, String sign) {
        return new GZYXSDKImpl(activity, callback, gameId, channelId, sign);
    }
}
