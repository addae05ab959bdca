/*
 * Static helpers that read device and app information straight from the platform: OS version,
 * model, app version, a device identifier, the wlan0 MAC address, dp-to-pixel conversion and
 * manifest meta-data. None of them keep any state.
 */
package com.melrolor.sdk.api.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.UUID;

/**
 * 设备与应用信息
 */
public class DensityUtils {

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns "" rather than null when the package info cannot be found.
            return "";
        }
    }

    /** 设备标识：Android ID，取不到时用设备 UUID */
    public static String getDeviceId(Context context) {
        String androidId = getAndroidId(context);
        // Uses the Android ID when it is non-empty; otherwise it uses getDeviceUuid's value.
        return StringUtils.isEmpty(androidId) ? getDeviceUuid(context) : androidId;
    }

    /** 由设备硬件信息和 Android ID 生成的 UUID，同一设备不变 */
    public static String getDeviceUuid(Context context) {
        // Concatenates build fields with the Android ID; a null ID becomes the text "null" in the
        // seed.
        String seed = Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL
                + Build.PRODUCT + getAndroidId(context);
        // nameUUIDFromBytes builds an MD5-based UUID, so the same seed always yields the same id.
        return UUID.nameUUIDFromBytes(seed.getBytes()).toString();
    }

    public static String getMacAddress(Context context) {
        try {
            // Only the interface named wlan0 that has a hardware address is used, and the first
            // match is returned.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                if (!"wlan0".equalsIgnoreCase(nif.getName()) || mac == null) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    // Each byte becomes two uppercase hex digits joined by colons; Formatter
                    // treats negative bytes as unsigned, e.g. {0x0A, (byte) 0xFF} gives 0A:FF.
                    sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns "" when there is no wlan0 interface or any error occurs.
        return "";
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int dpToPx(Resources resources, int dp) {
        // e.g. 36dp at density 2.0 gives 72px; a fractional result is cut toward zero by the cast.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    /** 读取 AndroidManifest 中 application 的 meta-data，没有时返回 null */
    public static String readMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Any value type goes through String.valueOf, e.g. an integer meta-data value 123
            // becomes "123".
            if (info.metaData != null && info.metaData.get(key) != null) {
                return String.valueOf(info.metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
