package com.zalsavo.zombies.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melrolor.sdk.platform.ThirdPartyManager;

/**
 * 微信授权和分享结果的入口，微信 SDK 按包名启动它
 */
public class WXEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThirdPartyManager.getInstance().handleWxIntent(this, getIntent());
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        ThirdPartyManager.getInstance().handleWxIntent(this, intent);
        finish();
    }
}
