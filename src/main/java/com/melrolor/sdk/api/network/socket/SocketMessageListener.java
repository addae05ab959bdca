package com.melrolor.sdk.api.network.socket;

/**
 * 长连接消息
 */
public interface SocketMessageListener {

    void onMessage(String message);
}
