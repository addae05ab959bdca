/*
 * Holds one user message; MessageAdapter reads its id, read status, title and createTime, and the
 * other fields carry its description, type, content, icon and link.
 */
package com.melrolor.sdk.api.ui.adapter;

/**
 * 用户消息
 */
public class MessageItem {
    /**
     * MessageAdapter returns this as the row id.
     */
    private int id;
    /** 0 未读，1 已读 */
    private int readStatus;
    /**
     * Shown as the first line of the row.
     */
    private String title;
    private String desc;
    private String type;
    private String content;
    /**
     * Kept as text and shown unchanged on the second line of the row.
     */
    private String createTime;
    private String icon;
    private String webUrl;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * MessageAdapter treats 0 as unread and any other value as read.
     */
    public int getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(int readStatus) {
        this.readStatus = readStatus;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }
}
