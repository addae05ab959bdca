/*
 * Plain holder for share content: five string fields, all null until set, with no checks on what
 * they contain. title, text and titleUrl have getters and setters; shareImageUrl and shareQrcode
 * have setters only, so code outside this class can fill them but cannot read them back through
 * it.
 */
package com.melrolor.sdk.api.bean;

/**
 * 分享内容
 */
public class ShareInfo {
    private String title;
    private String text;
    private String titleUrl;
    private String shareImageUrl;
    private String shareQrcode;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTitleUrl() {
        return titleUrl;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public void setShareImageUrl(String shareImageUrl) {
        this.shareImageUrl = shareImageUrl;
    }

    public void setShareQrcode(String shareQrcode) {
        this.shareQrcode = shareQrcode;
    }
}
