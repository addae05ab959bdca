/*
 * Stand-in for the QQ open SDK's user info request (a sign-in service, not rebuilt here): QQ is not
 * installed on this host, so the request ends in onError.
 */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {

    public UserInfo(Context context, QQToken token) {
    }

    public void getUserInfo(IUiListener listener) {
        listener.onError(new UiError(-6, "QQ未安装", null));
    }
}
