/*
 * Bridges an OkHttp call to the result methods that subclasses supply. The success path runs
 * onResponse(Call, Response), then onResponse(Response), then convert, then deliver. deliver posts
 * onSuccess and onFinish in one Runnable, so they run back to back on the main thread. The error
 * and failure paths do the same with onError or onFailure.
 */
package com.melrolor.sdk.api.network;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 后台接口回调。回复是 JSON：res_code 为 1 时经 convert 转换后交给 onSuccess，其他 res_code 交给
 * onError；网络错误或回复无法解析时交给 onFailure。onFinish 总在最后。convert 在网络线程执行，
 * 其余回调在主线程执行。
 */
public abstract class ApiCallback<T> implements Callback {
    /**
     * Static and bound to the main looper, so every instance can post from OkHttp's worker threads
     * whichever thread created the callback.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected abstract T convert(JSONObject response);

    protected abstract void onSuccess(T data);

    /** 后台返回了错误码，response 含 res_code 和 err_msg */
    protected abstract void onError(JSONObject response);

    protected abstract void onFailure(String error);

    protected abstract void onFinish();

    @Override
    public void onFailure(Call call, IOException e) {
        fail("网络异常，请检查网络后重试");
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            onResponse(response);
        } finally {
            // Closing in finally releases the connection even when the read throws; the default
            // read has already copied the body into a string by then.
            response.close();
        }
    }

    /** 读取回复，子类可以自己读取后调用 deliver 或 fail */
    protected void onResponse(Response response) {
        final T data;
        try {
            if (!response.isSuccessful()) {
                fail("服务器异常(" + response.code() + ")，请重试");
                return;
            }
            final JSONObject json = new JSONObject(response.body().string());
            // optString also turns a numeric res_code of 1 into "1", so both forms count as
            // success; a missing res_code or any other value goes to onError.
            if (!"1".equals(json.optString("res_code"))) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onError(json);
                        onFinish();
                    }
                });
                return;
            }
            data = convert(json);
        } catch (Exception e) {
            e.printStackTrace();
            // Covers unreadable bodies, invalid JSON and exceptions thrown by convert alike.
            fail("服务器返回数据异常，请重试");
            return;
        }
        deliver(data);
    }

    protected void deliver(final T data) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onSuccess(data);
                onFinish();
            }
        });
    }

    protected void fail(final String error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onFailure(error);
                onFinish();
            }
        });
    }
}
