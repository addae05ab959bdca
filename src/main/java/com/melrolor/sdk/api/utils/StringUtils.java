package com.melrolor.sdk.api.utils;

import android.app.Activity;
import android.os.SystemClock;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringUtils {
    /** 两次点击的最小间隔 */
    private static final long CLICK_INTERVAL = 500;
    private static long lastClickTime;

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** 秒级时间戳 */
    public static String getTimestamp() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    public static String getCurrentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    public static String md5(String s) {
        return digest("MD5", s);
    }

    /** 微信扫码登录签名（SHA1） */
    public static String sign(String s) {
        return digest("SHA-1", s);
    }

    private static String digest(String algorithm, String s) {
        try {
            byte[] bytes = MessageDigest.getInstance(algorithm).digest(String.valueOf(s).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 登录记录在 SharedPreferences 中的键，空值得到空键 */
    public static String encodeKey(String s) {
        return TextUtils.isEmpty(s) ? "" : md5(s);
    }

    public static int getLayoutId(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "layout", activity.getPackageName());
    }

    public static int getViewId(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    public static boolean isActivityInvalid(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        boolean fast = lastClickTime != 0 && now - lastClickTime < CLICK_INTERVAL;
        lastClickTime = now;
        return fast;
    }

    public static boolean isPhoneNumber(String s) {
        return s != null && s.matches("1\\d{10}");
    }

    /** 账号只能是字母或数字，且至少含一个字母 */
    public static boolean isValidAccount(String s) {
        return s != null && s.matches("[A-Za-z0-9]*[A-Za-z][A-Za-z0-9]*");
    }
}
