/*
 * Stand-in for the channel reader library's result (outside code that cannot be had here).
 */
package com.apk.channel.reader;

import java.util.Map;

public class ChannelInfo {
    private final Map<String, String> params;

    public ChannelInfo(Map<String, String> params) {
        this.params = params;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
