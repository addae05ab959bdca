/*
 * Shows the backend cashier page in the inherited WebView by POSTing the game's order as a form,
 * then lets that page drive payment through the GZYXPay JavaScript bridge. The bridge either
 * reports a final result to the fragment callback or hands off to an external payment path. Before
 * any hand-off, saveOrder stores the order id and raises GzyxUiManager.pendingPayCheck, so the
 * order can be queried when the player returns. Every bridge method re-posts its work onto the
 * WebView's thread, because JavaScript interface calls arrive on a separate thread.
 */
package com.melrolor.sdk.api.ui.account;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.melrolor.sdk.api.network.ApiClient;
import com.melrolor.sdk.api.network.SdkPreferenceStore;
import com.melrolor.sdk.api.ui.GzyxUiManager;
import com.melrolor.sdk.platform.ThirdPartyManager;
import com.melrolor.sdk.platform.WxAuthCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付页：把订单提交到后台收银台网页，网页通过 JavaScript 接口 GZYXPay 返回结果。
 * 去微信或支付宝支付前先保存订单号，回到游戏时查询订单状态。
 */
public class PayFragment extends WebFragment {

    /**
     * The order argument is a JSON object string kept exactly as given; it is parsed again each
     * time it is needed, for the form body and in paidOrder.
     */
    public static PayFragment newInstance(String order) {
        PayFragment fragment = new PayFragment();
        Bundle args = new Bundle();
        args.putString("order", order);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initView() {
        getActivity().setTitle("支付");
        // Must be added before postUrl, because an added interface is only visible to pages loaded
        // after it.
        webView.addJavascriptInterface(new PayBridge(), "GZYXPay");
        Context context = getActivity().getApplicationContext();
        // Only the cashier path is resolved and signed here; the order itself travels in the POST
        // body, not in the URL.
        String url = ApiClient.API.buildSignedUrl(context, ApiClient.API.resolveUrl("/pay/Cashier/index"));
        try {
            // postUrl expects an application/x-www-form-urlencoded body, which formBody builds and
            // which is sent as UTF-8 bytes.
            webView.postUrl(url, formBody(new JSONObject(getArguments().getString("order"))).getBytes("UTF-8"));
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            // If the order is not valid JSON, nothing is loaded and the callback gets -1 with the
            // raw order string.
            callback.onPayResult(-1, getArguments().getString("order"));
        }
    }

    /**
     * Turns every top-level key into key=value with the value URL-encoded and read through
     * getString, so numbers become their text. For example {"total_fee":100,"name":"a b"} gives
     * total_fee=100&name=a+b, in the JSONObject's key order.
     */
    private static String formBody(JSONObject order) throws JSONException, UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        Iterator<String> keys = order.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // The separator is added only once the builder is non-empty, so the body never starts
            // with '&'.
            sb.append(sb.length() > 0 ? "&" : "").append(key).append("=")
                    .append(URLEncoder.encode(order.getString(key), "UTF-8"));
        }
        return sb.toString();
    }

    /** 离开游戏去外部支付前保存订单，回到游戏时查询一次 */
    private void saveOrder(String orderId) {
        // Uses the application context, so the stored id does not depend on this fragment's
        // activity staying alive.
        SdkPreferenceStore.getInstance().savePayOrderId(getActivity().getApplicationContext(), orderId);
        GzyxUiManager.pendingPayCheck = true;
    }

    /** 收银台网页调用的接口，在主线程执行 */
    public class PayBridge {

        /** 支付结果：0 网页支付成功，1 微信，2 支付宝，-1 失败或取消；order 含 order_id 和 total_fee */
        @JavascriptInterface
        public void payResult(final int code, final String order) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // The callback is checked again when the runnable runs, because it may be null
                    // by then.
                    if (callback != null) {
                        callback.onPayResult(code, order);
                    }
                }
            });
        }

        /** 用微信支付，params 为微信支付参数 */
        @JavascriptInterface
        public void payWx(final String orderId, final String params) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // The id is saved before the pay flow starts, so it is stored even if that
                    // flow never reports back.
                    saveOrder(orderId);
                    try {
                        ThirdPartyManager.getInstance().payWx(getActivity().getApplicationContext(),
                                new JSONObject(params), new WxAuthCallback() {
                                    @Override
                                    public void onSuccess(String result) {
                                        // A successful Wx payment is reported as code 1 through
                                        // the same payResult path the web page uses, with the game
                                        // order plus the backend order_id.
                                        payResult(1, paidOrder(orderId));
                                    }

                                    @Override
                                    public void onFailure(String error) {
                                        // Failure only shows a toast and cancel does nothing, so
                                        // neither one calls payResult; the saved order stays for
                                        // the later status query.
                                        if (callback != null) {
                                            callback.showToast(error);
                                        }
                                    }

                                    @Override
                                    public void onCancel() {
                                    }
                                });
                    } catch (JSONException e) {
                        // Params that are not valid JSON stop the flow before it starts, but the
                        // order id is already saved.
                        callback.showToast("微信支付参数有误");
                    }
                }
            });
        }

        /** 打开外部支付应用（支付宝） */
        @JavascriptInterface
        public void openPayer(final String orderId, final String url) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    saveOrder(orderId);
                    try {
                        // ACTION_VIEW lets whichever installed app handles the URL's scheme take
                        // over the payment.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        // With no app to open the URL, only a toast is shown and the saved order
                        // remains.
                        callback.showToast("未安装支付应用");
                    }
                }
            });
        }
    }

    /** 游戏订单加上后台订单号 */
    private String paidOrder(String orderId) {
        // Parses a fresh copy of the stored order and adds or overwrites order_id, e.g.
        // {"total_fee":"6"} with id A1 gives {"total_fee":"6","order_id":"A1"}. If the stored
        // order does not parse, the raw string is returned unchanged.
        try {
            return new JSONObject(getArguments().getString("order")).put("order_id", orderId).toString();
        } catch (JSONException e) {
            return getArguments().getString("order");
        }
    }
}
