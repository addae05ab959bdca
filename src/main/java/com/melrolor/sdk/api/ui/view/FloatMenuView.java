/*
 * A floating menu ball over the game's window: an orange circular button with a small red badge at
 * its top-end corner. show attaches it once to the activity's decor view at the start edge,
 * vertically centered, and makes it visible. hide only sets it to gone, and release detaches it.
 * The static counters are shared by all instances, while setBadgeText shows whatever count it is
 * given.
 */
package com.melrolor.sdk.api.ui.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melrolor.sdk.api.utils.DensityUtils;

/**
 * 游戏界面上的悬浮球，右上角显示未读消息和客服消息数
 */
public class FloatMenuView extends FrameLayout {
    /** 未读消息数 */
    public static int messageCount;
    /** 客服消息数 */
    public static int kefuCount;

    private final Activity activity;
    private final TextView badge;

    public FloatMenuView(Activity activity, View.OnClickListener listener) {
        super(activity);
        this.activity = activity;
        // The ball is 48dp and the badge 18dp, e.g. 144px and 54px at density 3.0.
        int ballSize = DensityUtils.dpToPx(activity.getResources(), 48);
        TextView ball = new TextView(activity);
        ball.setText("菜单");
        ball.setTextColor(Color.WHITE);
        ball.setGravity(Gravity.CENTER);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.parseColor("#ff7700"));
        ball.setBackground(circle);
        // Clicks on the ball go to the caller's listener; the badge is added afterwards so it
        // draws on top of the ball.
        ball.setOnClickListener(listener);
        addView(ball, new LayoutParams(ballSize, ballSize));

        badge = new TextView(activity);
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(10);
        badge.setGravity(Gravity.CENTER);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(Color.RED);
        badge.setBackground(dot);
        // Hidden until setBadgeText receives a count above 0.
        badge.setVisibility(GONE);
        int badgeSize = DensityUtils.dpToPx(activity.getResources(), 18);
        addView(badge, new LayoutParams(badgeSize, badgeSize, Gravity.TOP | Gravity.END));
    }

    /** 加到游戏窗口左侧居中并显示 */
    public void show() {
        // Checking the parent stops repeated show calls from adding the view twice, which addView
        // would reject with an exception.
        if (getParent() == null) {
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            decor.addView(this, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL));
        }
        setVisibility(VISIBLE);
    }

    public void hide() {
        // The view stays attached, so show makes it visible again without adding it again.
        setVisibility(GONE);
    }

    /** 从游戏窗口移除 */
    public void release() {
        // After release getParent is null, so a later show attaches the view again.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    public void setBadgeText(int count) {
        badge.setText(String.valueOf(count));
        // The text is set even for zero or negative counts, but the badge is then hidden; e.g. 3
        // shows "3".
        badge.setVisibility(count > 0 ? VISIBLE : GONE);
    }
}
