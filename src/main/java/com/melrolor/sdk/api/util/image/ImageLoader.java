/*
 * A single-instance enum that loads images into ImageViews. It sets an optional placeholder at
 * once. Then, on a new thread, it downloads the URL into a cache file named by the URL's MD5,
 * unless a cached copy may be reused. Finally it decodes the file and posts the bitmap back to the
 * main thread.
 */
package com.melrolor.sdk.api.util.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.melrolor.sdk.api.network.ApiClient;
import com.melrolor.sdk.api.utils.Logger;
import com.melrolor.sdk.api.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import okhttp3.Response;

/**
 * 图片加载：下载的图片按地址缓存在应用缓存目录
 */
public enum ImageLoader {
    DISK;

    /**
     * Bound to the main looper, so bitmaps are applied on the UI thread no matter which thread
     * called load.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * @param placeholder 加载完成前显示的图片，0 为不显示
     * @param useCache    为 true 时已缓存的图片不再下载
     */
    public void load(final ImageView view, final String url, int placeholder, final boolean useCache) {
        if (placeholder != 0) {
            view.setImageResource(placeholder);
        }
        // With no URL only the placeholder, if any, is shown.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The same URL always maps to the same file, so a new download overwrites the earlier
        // copy.
        final File file = new File(view.getContext().getCacheDir(), StringUtils.md5(url));
        // Each call starts its own thread; there is no queue or limit.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // With useCache false the image is downloaded again on every call, even when
                    // the file exists.
                    if (!useCache || !file.exists()) {
                        try (Response response = ApiClient.API.executeGet(url)) {
                            // A non-successful response leaves the file and the view untouched;
                            // try-with-resources closes the response on every path.
                            if (!response.isSuccessful()) {
                                return;
                            }
                            Files.write(file.toPath(), response.body().bytes());
                        }
                    }
                    // Fresh and cached images are both decoded from the file; a null result, such
                    // as a file that is not an image, sets nothing.
                    final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                    if (bitmap != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                view.setImageBitmap(bitmap);
                            }
                        });
                    }
                } catch (IOException | IllegalArgumentException e) {
                    // Errors are only logged, so the placeholder stays in place.
                    Logger.log("图片加载失败" + url + e);
                }
            }
        }).start();
    }
}
