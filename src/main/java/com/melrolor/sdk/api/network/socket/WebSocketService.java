/*
 * Keeps at most one WebSocket open. onBind opens it and returns a binder through which the bound
 * client sets the SocketMessageListener. Broadcasts whose action is this class's name carry
 * KEY_ACTIVITY_STATUS and open or close the socket. connect, closed and disconnect are
 * synchronized on the service because OkHttp reports closure from its own threads while broadcasts
 * and binding arrive on the main thread.
 */
package com.melrolor.sdk.api.network.socket;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.melrolor.sdk.api.network.ApiClient;
import com.melrolor.sdk.api.utils.Logger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * 与后台的长连接：绑定时连接，游戏暂停时断开、恢复时重连，文本消息在主线程交给监听者。
 */
public class WebSocketService extends Service {

    /**
     * Only lets the client replace the listener; a later call overwrites the earlier one, and null
     * stops delivery.
     */
    public class ServiceBinder extends Binder {
        public void setMessageListener(SocketMessageListener messageListener) {
            listener = messageListener;
        }
    }

    private final ServiceBinder binder = new ServiceBinder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final OkHttpClient client = new OkHttpClient();
    private SocketMessageListener listener;
    private WebSocket socket;

    /** 游戏界面状态：1 恢复，2 暂停 */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other value, including the default 0 when the extra is missing, is ignored.
            int status = intent.getIntExtra("KEY_ACTIVITY_STATUS", 0);
            if (status == 1) {
                connect();
            } else if (status == 2) {
                disconnect();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(WebSocketService.class.getName());
        // From Android 13 the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(statusReceiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        connect();
        return binder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(statusReceiver);
        disconnect();
        super.onDestroy();
    }

    private synchronized void connect() {
        if (socket != null) {
            return;
        }
        String url = ApiClient.API.buildSignedUrl(this, ApiClient.API.resolveUrl("/login/socket"));
        // No URL means no connection; socket stays null, so the next resume or bind tries again.
        if (url == null) {
            return;
        }
        Logger.log("连接长连接" + url);
        socket = client.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, final String text) {
                // OkHttp calls onMessage on its own thread; posting hands each text to the
                // listener on the main thread in arrival order.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onMessage(text);
                        }
                    }
                });
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                closed(webSocket);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                Logger.log("长连接断开" + t);
                closed(webSocket);
            }
        });
    }

    private synchronized void closed(WebSocket webSocket) {
        // Clears the field only if it still holds the socket that closed. After disconnect and a
        // reconnect, a late onClosed from old socket A leaves new socket B in place.
        if (socket == webSocket) {
            socket = null;
        }
    }

    private synchronized void disconnect() {
        if (socket != null) {
            // 1000 is the normal-closure code; the field is cleared right away so connect can open
            // a new socket before the old one reports closed.
            socket.close(1000, null);
            socket = null;
        }
    }
}
