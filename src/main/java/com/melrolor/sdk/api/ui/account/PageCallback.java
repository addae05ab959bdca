/*
 * Connects an API request to an SDK page: backend errors show the response's err_msg as a toast,
 * network failures show the error text, and every request ends by hiding the page's loading
 * indicator.
 */
package com.melrolor.sdk.api.ui.account;

import com.melrolor.sdk.api.network.ApiCallback;

import org.json.JSONObject;

/**
 * SDK 页面发起的请求：后台错误和网络错误以提示显示，请求结束时关闭加载框
 */
public abstract class PageCallback<T> extends ApiCallback<T> {

    /**
     * May be null; each hook then does nothing, so a request can finish after its page is gone
     * without touching it.
     */
    protected final FragmentCallback page;

    public PageCallback(FragmentCallback page) {
        this.page = page;
    }

    @Override
    protected void onError(JSONObject response) {
        if (page != null) {
            page.showToast(response.optString("err_msg"));
        }
    }

    @Override
    protected void onFailure(String error) {
        if (page != null) {
            page.showToast(error);
        }
    }

    @Override
    protected void onFinish() {
        if (page != null) {
            page.hideLoading();
        }
    }
}
