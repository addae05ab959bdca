/*
 * Wraps an AlertDialog built from a DialogInfo: a title and message, plus a left (negative) and
 * right (positive) button, each added only when its text is non-empty. A listener is told which
 * button was clicked. The dialog cannot be cancelled by back or an outside touch, so only a button
 * closes it; AlertDialog dismisses itself after a button click.
 */
package com.melrolor.sdk.api.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

/**
 * 标题、内容和左右两个按钮的确认框，点击按钮后关闭
 */
public class ConfirmDialog {

    public interface ConfirmListener {
        void onLeftClick(View view);

        void onRightClick(View view);
    }

    /**
     * Assigned at the end of the constructor; the click handlers read it only later, once the
     * dialog is shown and clicked.
     */
    private AlertDialog dialog;

    public ConfirmDialog(Activity activity, DialogInfo info, final ConfirmListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(info.getTitle())
                .setMessage(info.getMessage())
                .setCancelable(false);
        if (!TextUtils.isEmpty(info.getLeftButton())) {
            builder.setNegativeButton(info.getLeftButton(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    // getButton(which) turns the clicked button's constant into its Button view,
                    // which is passed to the listener.
                    listener.onLeftClick(dialog.getButton(which));
                }
            });
        }
        if (!TextUtils.isEmpty(info.getRightButton())) {
            builder.setPositiveButton(info.getRightButton(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    listener.onRightClick(dialog.getButton(which));
                }
            });
        }
        dialog = builder.create();
    }

    public void show() {
        dialog.show();
    }
}
