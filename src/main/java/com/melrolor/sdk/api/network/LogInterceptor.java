/*
 * OkHttp interceptor. At level BODY it logs the method, URL and request body before sending, then
 * the status, URL, elapsed time and up to MAX_BODY bytes of the reply. At NONE it forwards the
 * request untouched.
 */
package com.melrolor.sdk.api.network;

import com.melrolor.sdk.api.utils.Logger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

/**
 * 通过 Logger 记录请求和回复
 */
public class LogInterceptor implements Interceptor {

    public enum LogLevel {
        /** 不记录 */
        NONE,
        /** 记录请求、回复和它们的内容 */
        BODY
    }

    /** 回复内容最多记录的字节数 */
    private static final long MAX_BODY = 64 * 1024;

    /**
     * Starts at NONE, so nothing is logged until setLevel(BODY) is called.
     */
    private LogLevel level = LogLevel.NONE;

    public void setLevel(LogLevel level) {
        this.level = level;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (level == LogLevel.NONE) {
            return chain.proceed(request);
        }
        StringBuilder sb = new StringBuilder("--> " + request.method() + " " + request.url());
        if (request.body() != null) {
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            sb.append("\n").append(buffer.readUtf8());
        }
        Logger.log(sb.toString());
        long start = System.nanoTime();
        Response response = chain.proceed(request);
        // Whole milliseconds, truncated: 2,900,000 ns gives 2 ms.
        long ms = (System.nanoTime() - start) / 1000000;
        sb = new StringBuilder("<-- " + response.code() + " " + request.url() + " (" + ms + "ms)");
        if (response.body() != null) {
            // peekBody copies at most 64 KiB without consuming the real body, so the caller can
            // still read the full reply.
            sb.append("\n").append(response.peekBody(MAX_BODY).string());
        }
        Logger.log(sb.toString());
        return response;
    }
}
