package com.melrolor.sdk.api.utils;

import android.content.Context;
import android.os.Build;

/**
 * 模拟器检测
 */
public class SimulatorDetector {

    public static boolean isSimulator(Context context) {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.PRODUCT.contains("sdk")
                || Build.MANUFACTURER.contains("Genymotion");
    }
}
