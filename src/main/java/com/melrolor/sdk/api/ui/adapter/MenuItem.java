/*
 * Holds one personal-center menu entry; MenuAdapter reads its title, count and icon fields to draw
 * the cell.
 */
package com.melrolor.sdk.api.ui.adapter;

/**
 * 个人中心菜单项
 */
public class MenuItem {
    private String title;
    /** 角标数字 */
    private int num;
    /** 菜单动作：0 消息，1 客服，2 修改密码，3 礼包，4 实名认证，5 设置 */
    private int action;
    /**
     * Drawable resource id; 0 means none. It is used when iconUrl is null, and as the placeholder
     * while iconUrl loads.
     */
    private int iconRes;
    /**
     * When non-null, MenuAdapter loads this instead of showing iconRes directly.
     */
    private String iconUrl;
    private String webUrl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * MenuAdapter shows this count as a badge only when it is above 0.
     */
    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }
}
