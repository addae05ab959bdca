/*
 * Shows the user's messages in a pull-to-refresh list. initView installs an empty adapter and
 * starts a refresh, and MessageCallback turns the response into MessageItem objects, replaces the
 * adapter's contents and hands the list to the host. When the request finishes, the spinner stops
 * and the empty or content view is chosen by item count. Tapping a message opens it as plain
 * detail or as a web page, marks it read locally, reports the read to the server without using the
 * reply, and passes the updated list to the host.
 */
package com.melrolor.sdk.api.ui.account;

import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melrolor.sdk.api.network.ApiCallback;
import com.melrolor.sdk.api.network.ApiClient;
import com.melrolor.sdk.api.ui.adapter.MessageAdapter;
import com.melrolor.sdk.api.ui.adapter.MessageItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    private SwipeRefreshLayout refreshLayout;
    private ListView listView;

    private MessageAdapter adapter;

    public static MessageFragment newInstance() {
        return new MessageFragment();
    }

    @Override
    protected View inflateView() {
        View rootView = inflateLayout("gz_fragment_message");
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(getId("gz_message_srl"));
        listView = (ListView) rootView.findViewById(getId("gz_message_lv"));
        // The refresh listener is attached as soon as the layout is inflated, so a pull gesture
        // calls onRefresh.
        this.refreshLayout.setOnRefreshListener(this);
        this.refreshLayout.setColorSchemeResources(android.R.color.holo_orange_light,
                android.R.color.holo_green_light,
                android.R.color.holo_red_light,
                android.R.color.holo_blue_bright);
        return rootView;
    }

    @Override
    protected void initView() {
        setTitle(getStringId("gz_fragment_message_title"));
        // 点击事件
        this.listView.setOnItemClickListener(this);
        // 初始化适配器
        this.adapter = new MessageAdapter(new ArrayList<MessageItem>(), getActivity());
        this.listView.setAdapter(adapter);

        // The first load runs through the same path as a pull, showing the spinner.
        onRefresh();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MessageItem msgItem = (MessageItem) adapter.getItem(position);
        // A message with no web URL opens as title plus plain-text content; otherwise its URL is
        // opened as a web page.
        if (TextUtils.isEmpty(msgItem.getWebUrl()))
            callback.showMessageDetail(msgItem.getTitle(), msgItem.getContent());
        else
            callback.openWebPage(msgItem.getTitle(), msgItem.getWebUrl());
        // The item is marked read locally before the server call, whose outcome is ignored, so the
        // list updates at once.
        msgItem.setReadStatus(1);
        adapter.notifyDataSetChanged();

        // 阅读消息接口
        ApiClient.API.readUserMsg(getActivity().getApplicationContext(),
                String.valueOf(msgItem.getId()), msgItem.getType(), new ApiCallback() {

                    @Override
                    protected Object convert(JSONObject jsonObject) {
                        return jsonObject;
                    }

                    @Override
                    protected void onFinish() {
                    }

                    @Override
                    protected void onSuccess(Object data) {
                    }

                    @Override
                    protected void onFailure(String msg) {
                    }

                    @Override
                    protected void onError(JSONObject jsonObject) {
                    }
                });
        // 更新消息
        callback.notifyMessagesChanged(adapter.getItems());
    }

    @Override
    public void onRefresh() {
        // The spinner is set by hand because onRefresh is also called from initView, not only by
        // the gesture.
        refreshLayout.setRefreshing(true);
        loadMessages();
    }

    private void loadMessages() {
        ApiClient.API.getUserMsg(getActivity().getApplicationContext(),
                new MessageCallback(this));
    }

    /**
     * 消息回调
     */
    private class MessageCallback extends ApiCallback {

        /**
         * A new callback is created for each refresh; onFinish clears this reference, after which
         * showMessages, onFailure and onError on that instance do nothing.
         */
        private WeakReference<MessageFragment> viewRef;

        MessageCallback(MessageFragment view) {
            this.viewRef = new WeakReference<MessageFragment>(view);
        }

        @Override
        protected Object convert(JSONObject jsonObject) {
            // Parsing happens in convert, so onSuccess receives the finished list; a response
            // without "data" gives an empty list.
            return parseMessages(jsonObject);
        }

        @Override
        protected void onFinish() {
            // Stops the spinner, picks the empty or content view by the adapter's current count,
            // and then releases the fragment.
            if (viewRef != null && viewRef.get() != null) {
                MessageFragment myView = viewRef.get();
                if (myView.refreshLayout.isRefreshing()) {
                    myView.refreshLayout.setRefreshing(false);
                }
                if (myView.adapter.getCount() <= 0) {
                    myView.showEmpty();
                } else {
                    myView.showContent();
                }
                viewRef = null;
            }
        }

        @Override
        protected void onSuccess(Object data) {
            // The cast relies on convert always returning an ArrayList of MessageItem.
            showMessages((ArrayList<MessageItem>) data);
        }

        @Override
        protected void onFailure(String msg) {
            if (!TextUtils.isEmpty(msg)) {
                if (viewRef != null && viewRef.get() != null) {
                    viewRef.get().callback.showToast(msg);
                }
            }
        }

        @Override
        protected void onError(JSONObject jsonObject) {
            try {
                // A missing err_msg makes getString throw, which is caught, so no toast is shown.
                String errMsg = jsonObject.getString("err_msg");
                if (!TextUtils.isEmpty(errMsg)) {
                    if (viewRef != null && viewRef.get() != null) {
                        viewRef.get().callback.showToast(errMsg);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * 消息解析
         */
        protected ArrayList<MessageItem> parseMessages(JSONObject data) {
            ArrayList<MessageItem> messageList = new ArrayList<MessageItem>();
            if (!data.isNull("data")) {
                try {
                    JSONArray jsonArray = data.getJSONArray("data");
                    // The try wraps the whole loop, so one entry lacking id, read_status, title or
                    // create_time ends parsing; the entries before it are kept.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        MessageItem item = new MessageItem();
                        item.setId(jsonObject.getInt("id"));
                        item.setReadStatus(jsonObject.getInt("read_status"));
                        item.setTitle(jsonObject.getString("title"));
                        if (!jsonObject.isNull("desc")) {
                            item.setDesc(jsonObject.getString("desc"));
                        }
                        if (!jsonObject.isNull("type")) {
                            item.setType(jsonObject.getString("type"));
                        }
                        if (!jsonObject.isNull("content")) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                // The HTML content is rendered and then reduced to plain text by
                                // toString, so markup is dropped before it is shown in detail.
                                item.setContent(Html.fromHtml(jsonObject.getString("content"), Html.FROM_HTML_MODE_LEGACY).toString());
                            } else {
                                item.setContent(Html.fromHtml(jsonObject.getString("content")).toString());
                            }
                        }
                        item.setCreateTime(jsonObject.getString("create_time"));
                        if (!jsonObject.isNull("icon")) {
                            item.setIcon(jsonObject.getString("icon"));
                        }
                        if (!jsonObject.isNull("web_url")) {
                            item.setWebUrl(jsonObject.getString("web_url"));
                        }
                        messageList.add(item);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return messageList;
        }

        /**
         * 显示消息
         */
        protected void showMessages(ArrayList<MessageItem> messageList) {
            if (viewRef != null && viewRef.get() != null) {
                MessageFragment myView = viewRef.get();
                // The adapter's contents are replaced by the new list, and the adapter's list is
                // then sent to the host.
                myView.adapter.setItems(messageList, true);
                // 更新消息
                myView.callback.notifyMessagesChanged(myView.adapter.getItems());
            }
        }
    }

    /**
     * All clicks are handled through onItemClick, so there are no view clicks to handle here.
     */
    @Override
    protected void handleClick(int id) {

    }
}
