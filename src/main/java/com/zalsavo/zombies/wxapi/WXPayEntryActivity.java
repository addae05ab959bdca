package com.zalsavo.zombies.wxapi;

/**
 * 微信支付结果的入口，处理方式与授权相同
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
