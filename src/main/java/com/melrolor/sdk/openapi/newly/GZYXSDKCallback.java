package com.melrolor.sdk.openapi.newly;

import com.melrolor.sdk.api.callback.GameCallback;

/**
 * 游戏实现的 SDK 回调
 */
public interface GZYXSDKCallback extends GameCallback {
}
