/*
 * Started service whose work is chosen by the SERVICE_TYPE extra; unknown or missing types do
 * nothing. For logs, it opens one appending PrintWriter in the SDK root directory and hands it to
 * Logger until the service is destroyed. For updates, it downloads on a new thread through
 * ApiClient, saves the APK under the app's external Downloads directory and opens it through this
 * app's FileProvider.
 */
package com.melrolor.sdk.api.network.download;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.FileProvider;

import com.melrolor.sdk.api.network.ApiClient;
import com.melrolor.sdk.api.utils.FileUtils;
import com.melrolor.sdk.api.utils.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;

import okhttp3.Response;

/**
 * SERVICE_TYPE 2：把 Logger 的日志写入 SDK 目录下的日志文件；
 * SERVICE_TYPE 1：下载 download_url 的新版本安装包，下载完成后打开安装。
 */
public class DownloadService extends Service {
    public static final String LOG_FILE = "gzyx_sdk_log.txt";
    public static final String APK_FILE = "update.apk";

    private PrintWriter logWriter;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as type 0, so nothing runs.
        int type = intent == null ? 0 : intent.getIntExtra("SERVICE_TYPE", 0);
        if (type == 2) {
            openLogFile();
        } else if (type == 1) {
            download(intent.getStringExtra("download_url"));
        }
        return START_NOT_STICKY;
    }

    private void openLogFile() {
        // Repeated type-2 starts reuse the open writer instead of opening a second one on the same
        // file.
        if (logWriter != null) {
            return;
        }
        try {
            // Append mode keeps log lines from earlier sessions.
            logWriter = new PrintWriter(new FileWriter(new File(FileUtils.getRootDir(), LOG_FILE), true));
            Logger.setLogFile(logWriter);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void download(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File apk = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), APK_FILE);
                try (Response response = ApiClient.API.executeGet(url)) {
                    if (!response.isSuccessful()) {
                        Logger.log("下载更新失败" + response.code());
                        return;
                    }
                    // Loads the whole body into memory, then overwrites any earlier update.apk.
                    Files.write(apk.toPath(), response.body().bytes());
                } catch (IOException | IllegalArgumentException e) {
                    Logger.log("下载更新失败" + e);
                    return;
                }
                // The authority must match a FileProvider declared for this package, and the file
                // must lie in a path it exposes, otherwise getUriForFile throws.
                Uri uri = FileProvider.getUriForFile(DownloadService.this, getPackageName() + ".fileprovider", apk);
                // NEW_TASK is needed to start an activity from a service context; the read grant
                // lets the installer open the content URI.
                Intent install = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(install);
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        if (logWriter != null) {
            // Logger is detached before the writer closes, so no log call writes to a closed
            // stream.
            Logger.setLogFile(null);
            logWriter.close();
        }
        super.onDestroy();
    }
}
