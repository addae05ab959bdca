/*
 * Operations the hosting activity gives its fragments: toasts and loading, page switches, QQ and
 * WeChat login, delivery of a logged-in user, account, menu, web, message and share actions, and
 * the pay result. BaseFragment picks it up from the activity on attach.
 */
package com.melrolor.sdk.api.ui.account;

import android.view.View;

import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.ui.adapter.MenuItem;
import com.melrolor.sdk.api.ui.adapter.MessageItem;

import java.util.ArrayList;

/**
 * SDK 页面（GZYXActivity）提供给各个 Fragment 的操作
 */
public interface FragmentCallback {

    void showToast(String msg);

    void showLoading();

    void hideLoading();

    void showLoginPage();

    void showRegisterPage();

    void showResetPasswordPage();

    void loginWithQq(View view);

    void loginWithWechat(View view);

    /** 登录成功，把用户交给游戏 */
    void onLoginSuccess(Users user);

    void switchAccount();

    void openMoreGame();

    void shareGame();

    void handleMenuItem(MenuItem item);

    void openWebPage(String title, String url);

    void showMessageDetail(String title, String content);

    void notifyMessagesChanged(ArrayList<MessageItem> items);

    void onRealNameVerified();

    /** 支付页结果：code 同 GameCallback.payNotify，data 为订单 JSON */
    void onPayResult(int code, String data);
}
