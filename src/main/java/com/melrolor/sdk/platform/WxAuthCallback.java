package com.melrolor.sdk.platform;

/**
 * 微信、QQ 授权、分享和支付的结果
 */
public abstract class WxAuthCallback {

    public abstract void onSuccess(String result);

    /** error 为 null 时表示用户取消 */
    public abstract void onFailure(String error);

    public abstract void onCancel();

    /** 微信或 QQ 已经回到应用，结果随后到达 */
    public void onResponse() {
    }
}
