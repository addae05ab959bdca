/*
 * Immutable content for ConfirmDialog: a title, a message and two button labels; a null or empty
 * label makes ConfirmDialog leave that button out.
 */
package com.melrolor.sdk.api.ui.view;

/**
 * 确认框内容：按钮文字为空时不显示该按钮
 */
public class DialogInfo {
    private final String title;
    private final String message;
    /**
     * The left label becomes the dialog's negative button and the right label its positive button.
     */
    private final String leftButton;
    private final String rightButton;

    public DialogInfo(String title, String message, String leftButton, String rightButton) {
        this.title = title;
        this.message = message;
        this.leftButton = leftButton;
        this.rightButton = rightButton;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getLeftButton() {
        return leftButton;
    }

    public String getRightButton() {
        return rightButton;
    }
}
