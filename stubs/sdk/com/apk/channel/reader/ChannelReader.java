/*
 * Stand-in for the channel reader library (outside code that cannot be had here): reads the channel
 * parameters that packaging wrote into the installed APK, as the properties entry
 * META-INF/channel.properties; an APK without it gives null.
 */
package com.apk.channel.reader;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ChannelReader {
    public static final String ENTRY = "META-INF/channel.properties";

    public static ChannelInfo read(Context context) throws IOException {
        String apk = context.getApplicationInfo().sourceDir;
        if (apk == null || !new File(apk).isFile()) {
            return null;
        }
        try (ZipFile zip = new ZipFile(apk)) {
            ZipEntry entry = zip.getEntry(ENTRY);
            if (entry == null) {
                return null;
            }
            Properties properties = new Properties();
            properties.load(new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8));
            Map<String, String> params = new HashMap<>();
            for (String key : properties.stringPropertyNames()) {
                params.put(key, properties.getProperty(key));
            }
            return new ChannelInfo(params);
        }
    }
}
