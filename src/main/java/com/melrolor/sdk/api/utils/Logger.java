package com.melrolor.sdk.api.utils;

import android.util.Log;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SDK 日志。debugMode 打开调试日志；saveLog（本机日志开关）或 updateLogUser（被标记上传日志的用户）
 * 打开时，DownloadService 以类型 2 启动并把日志行写入文件。
 */
public class Logger {
    private static final String TAG = "gzyx_sdk";

    public static boolean debugMode = false;
    public static boolean saveLog = false;
    public static boolean updateLogUser = false;

    /** DownloadService 打开的日志文件，未打开时为 null */
    private static PrintWriter logFile;

    public static synchronized void setLogFile(PrintWriter writer) {
        logFile = writer;
    }

    public static void log(String msg) {
        if (debugMode) {
            Log.d(TAG, msg);
        }
        write("D", msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
        write("W", msg);
    }

    private static synchronized void write(String level, String msg) {
        if (logFile == null || !(saveLog || updateLogUser)) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
        logFile.println(time + " " + level + " " + msg);
        logFile.flush();
    }
}
