package com.melrolor.sdk.openapi.newly;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * 游戏调用的 SDK 接口
 */
public interface GZYXSDKAPI {

    void onCreate(Activity activity);

    void setResultPermissions(Context context, String[] permissions);

    void login(Activity activity);

    void createRole(Context context, JSONObject jsonData);

    void submitData(Context context, JSONObject jsonData);

    void pay(Activity activity, JSONObject jsonOrder);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onDestroy(Activity activity);

    void onPause(Activity activity);

    void onResume(Activity activity);

    void onStop(Activity activity);

    void exitGame(Activity activity);
}
