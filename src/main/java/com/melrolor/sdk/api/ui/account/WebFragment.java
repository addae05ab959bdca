/*
 * Shows a URL in a JavaScript-enabled WebView, titled from the fragment arguments; PayFragment
 * extends it and reuses webView.
 */
package com.melrolor.sdk.api.ui.account;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 网页页面：用户协议、VIP、礼包、客服和消息链接
 */
public class WebFragment extends BaseFragment {

    /**
     * Set in inflateView; protected so subclasses can add bridges and load their own content.
     */
    protected WebView webView;

    public static WebFragment newInstance(String title, String url) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View inflateView() {
        webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        return webView;
    }

    @Override
    protected void initView() {
        getActivity().setTitle(getArguments().getString("title"));
        setBackVisible(true);
        webView.loadUrl(getArguments().getString("url"));
    }
}
