/*
 * Reports an interface result as a code with either data or a message.
 */
package com.melrolor.sdk.api.network;

/**
 * 接口结果监听
 */
public interface ApiListener {

    void onSuccess(int code, String data);

    void onFailure(int code, String msg);
}
