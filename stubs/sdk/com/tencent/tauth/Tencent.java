/*
 * Stand-in for the QQ open SDK (a sign-in service, not rebuilt here). QQ is not installed on this
 * host, so every login and share ends in onError.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

public class Tencent {
    private final QQToken token = new QQToken();

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public boolean isSessionValid() {
        return token.getOpenId() != null && token.getAccessToken() != null;
    }

    public void logout(Context context) {
        token.setOpenId(null);
        token.setAccessToken(null);
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    /**
     * The expiresIn argument is ignored in this stub, so a session never expires, unlike the QQ
     * SDK, whose isSessionValid also checks the expiry.
     */
    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken);
    }

    public QQToken getQQToken() {
        return token;
    }

    public void login(Activity activity, String scope, IUiListener listener, boolean qrcode) {
        listener.onError(notInstalled());
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        listener.onError(notInstalled());
    }

    /**
     * This always returns false in this stub and never calls the listener.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    private static UiError notInstalled() {
        return new UiError(-6, "QQ未安装", null);
    }
}
