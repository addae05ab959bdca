/*
 * Backs a message list with an ArrayList it holds by reference: setItems replaces or appends
 * messages and refreshes the list. getView renders each message as a single TextView with the
 * title and creation time, bold black when unread and normal gray otherwise.
 */
package com.melrolor.sdk.api.ui.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melrolor.sdk.api.utils.DensityUtils;

import java.util.ArrayList;

/**
 * 消息列表：未读消息标题加粗
 */
public class MessageAdapter extends BaseAdapter {
    /**
     * The caller's list is kept as passed and getItems returns the same object, so changes made
     * outside need notifyDataSetChanged to show.
     */
    private final ArrayList<MessageItem> items;
    private final Activity activity;

    public MessageAdapter(ArrayList<MessageItem> items, Activity activity) {
        this.items = items;
        this.activity = activity;
    }

    public ArrayList<MessageItem> getItems() {
        return items;
    }

    /** clear 为 true 时替换原有消息，否则追加 */
    public void setItems(ArrayList<MessageItem> list, boolean clear) {
        if (clear) {
            items.clear();
        }
        // list must be non-null. For example, with 10 messages held and 5 passed in, clear false
        // gives 15 and clear true gives 5.
        items.addAll(list);
        // Refreshes the attached view on every call, including when an empty list is appended.
        notifyDataSetChanged();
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
        // Uses the message's own id rather than its position.
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses convertView only when it is a TextView, which is all this adapter creates. Every
        // property is set again below so the previous row's look is overwritten.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
        int padding = DensityUtils.dpToPx(activity.getResources(), 12);
        view.setPadding(padding, padding, padding, padding);
        MessageItem item = items.get(position);
        // Only 0 counts as unread; any other value renders as read.
        boolean unread = item.getReadStatus() == 0;
        view.setText(item.getTitle() + "\n" + item.getCreateTime());
        view.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
        view.setTextColor(unread ? Color.BLACK : Color.GRAY);
        return view;
    }
}
