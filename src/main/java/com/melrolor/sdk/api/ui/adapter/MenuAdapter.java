/*
 * Supplies personal-center menu cells to an AbsListView. Each cell is built in code as a vertical,
 * centered stack: a 36dp icon, the title and, when the count is positive, a red badge. An icon
 * with a URL is loaded through the disk image loader with its resource as placeholder; otherwise
 * the resource alone is used.
 */
package com.melrolor.sdk.api.ui.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolor.sdk.api.util.image.ImageLoader;
import com.melrolor.sdk.api.utils.DensityUtils;

import java.util.List;

/**
 * 个人中心菜单：图标、标题和角标
 */
public class MenuAdapter extends BaseAdapter {
    private final List<MenuItem> items;
    private final Activity activity;
    /**
     * Cell height in pixels; 0 or a negative value falls back to wrap content.
     */
    private final int itemHeight;

    public MenuAdapter(List<MenuItem> items, Activity activity, int itemHeight) {
        this.items = items;
        this.activity = activity;
        this.itemHeight = itemHeight;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused; a new cell is built on every call, so nothing carries over
        // between rows.
        MenuItem item = items.get(position);
        LinearLayout cell = new LinearLayout(activity);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        // AbsListView.LayoutParams is needed because the parent is a list-type view.
        cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                itemHeight > 0 ? itemHeight : ViewGroup.LayoutParams.WRAP_CONTENT));
        // Converted on each call, e.g. 36dp is 108px at density 3.0.
        int iconSize = DensityUtils.dpToPx(activity.getResources(), 36);
        ImageView icon = new ImageView(activity);
        cell.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
        // A URL takes precedence over the resource, which shows while the download runs (0 shows
        // nothing); with useCache true, an already cached file is reused.
        if (item.getIconUrl() != null) {
            ImageLoader.DISK.load(icon, item.getIconUrl(), item.getIconRes(), true);
        } else if (item.getIconRes() != 0) {
            icon.setImageResource(item.getIconRes());
        }
        TextView title = new TextView(activity);
        title.setText(item.getTitle());
        cell.addView(title);
        // The badge is only added for counts above 0, so zero or negative counts show nothing.
        if (item.getNum() > 0) {
            TextView badge = new TextView(activity);
            badge.setText(String.valueOf(item.getNum()));
            badge.setTextColor(Color.WHITE);
            badge.setBackgroundColor(Color.RED);
            cell.addView(badge);
        }
        return cell;
    }
}
