package com.melrolor.sdk.api.utils;

import android.content.Context;
import android.os.Environment;

import com.melrolor.sdk.api.bean.UserLogin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtils {

    /** SDK 文件目录：日志开关 .log_set、日志文件和第三方登录记录都在这里 */
    public static File getRootDir() {
        File dir = SdkSettings.getInstance().getContext().getExternalFilesDir(null);
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** 截图保存目录 */
    public static File getStorageDir(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    /** 读出整个文件，去掉首尾空白；文件不存在时返回 null */
    public static String readFile(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** 第三方登录记录写到 SDK 目录下以 key 命名的文件 */
    public static void writeUserLogin(String key, UserLogin userLogin) {
        try (FileOutputStream out = new FileOutputStream(new File(getRootDir(), key))) {
            out.write(userLogin.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
