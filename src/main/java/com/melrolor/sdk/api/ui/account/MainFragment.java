/*
 * Builds the account home screen: it binds the header views and a menu grid, fills the header from
 * the stored user, the login record and the account JSON, and fills the grid from that JSON's
 * "menus" array or from a built-in default list. Header and grid clicks are passed to the host
 * callback. MenuResultListener takes a fresh account JSON, redraws the header when it differs from
 * the stored copy, reloads the menu when the two "menus" arrays differ, and then asks for the
 * message badge. MenuCallback writes that badge into the first menu item through setMessageCount.
 * Both listeners hold the fragment weakly and stop once it is gone.
 */
package com.melrolor.sdk.api.ui.account;

import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolor.sdk.api.utils.Logger;
import com.melrolor.sdk.api.utils.StringUtils;
import com.melrolor.sdk.api.util.image.ImageLoader;
import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.network.ApiCallback;
import com.melrolor.sdk.api.network.ApiClient;
import com.melrolor.sdk.api.network.ApiListener;
import com.melrolor.sdk.api.network.SdkPreferenceStore;
import com.melrolor.sdk.api.ui.adapter.MenuAdapter;
import com.melrolor.sdk.api.ui.adapter.MenuItem;
import com.melrolor.sdk.api.ui.view.FloatMenuView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private GridView gridMenu;
    private TextView tvType;
    private TextView tvUserId;
    private TextView tvUser;
    private ImageView ivAvatar;
    private ImageView ivVip;
    private Button btnSwitch;
    private LinearLayout llMoreGame;
    private LinearLayout llShareGame;

    /**
     * Built by loadMenus on each call; the adapter shows this list.
     */
    private List<MenuItem> menuItems;
    /**
     * Stays null until the first posted loadMenus runs, which is why setMessageCount checks it
     * before touching item 0.
     */
    private MenuAdapter menuAdapter;

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    protected View inflateView() {
        // Views are looked up by resource name at runtime; listeners are attached later in
        // initView, not here.
        View rootView = inflateLayout("gz_fragment_main");
        tvUser = (TextView) rootView.findViewById(getId("gz_main_tv_user"));
        tvUserId = (TextView) rootView.findViewById(getId("gz_main_tv_usid"));
        gridMenu = (GridView) rootView.findViewById(getId("gz_main_gv_menu"));
        tvType = (TextView) rootView.findViewById(getId("gz_main_tv_type"));
        ivAvatar = (ImageView) rootView.findViewById(getId("gz_main_iv_tx"));
        ivVip = (ImageView) rootView.findViewById(getId("gz_main_iv_vip"));
        btnSwitch = (Button) rootView.findViewById(getId("gz_main_btn_qh"));
        llMoreGame = (LinearLayout) rootView.findViewById(getId("gz_main_linl_more_game"));
        llShareGame = (LinearLayout) rootView.findViewById(getId("gz_main_linl_share_game"));
        return rootView;
    }

    @Override
    protected void handleClick(int id) {
        // Every branch below delegates to the host, so without a callback a click does nothing.
        if (this.callback == null)
            return;
        if (id == getId("gz_main_tv_type")) {
            // The tag is null until updateUserInfo has found a login record, so the login page is
            // shown.
            if (this.tvType.getTag() == null) {
                this.callback.showLoginPage();
            } else {
                String loginType = (String) this.tvType.getTag();
                // Only the QQ, WX, VIVO and SOUGOU sources toast the bound-account text; any other
                // source, such as "SJ" or an empty string, opens the login page instead.
                if (TextUtils.isEmpty(loginType) || !(loginType.equals("QQ") || loginType.equals("WX") || loginType.equals("VIVO") || loginType.equals("SOUGOU"))) {
                    this.callback.showLoginPage();
                } else {
                    callback.showToast(tvType.getText().toString());
                }
            }
        } else if (id == getId("gz_main_iv_vip")) {
            // An empty VIP URL stops here after a toast, so no web page is opened.
            String url = ApiClient.API.getVipMsgUrl(getActivity().getApplicationContext());
            if (TextUtils.isEmpty(url)) {
                callback.showToast("请退出重新登录");
                return;
            }
            callback.openWebPage(getString(getStringId("gz_fragment_main_vip")),
                    url);
        } else if (id == getId("gz_main_btn_qh")) {
            callback.switchAccount();
        } else if (id == getId("gz_main_linl_more_game")) {
            callback.openMoreGame();
        } else if (id == getId("gz_main_linl_share_game")) {
            callback.shareGame();
        }
    }

    @Override
    protected void onViewCreated(View rootView) {
        // The base setup runs first; the title and the back button are then set on top of it.
        super.onViewCreated(rootView);

        setTitle(getStringId("gz_fragment_main_title"));
        setBackVisible(true);
    }

    @Override
    protected void initView() {
        this.gridMenu.setOnItemClickListener(this);

        this.tvType.setOnClickListener(this);
        this.ivVip.setOnClickListener(this);
        this.btnSwitch.setOnClickListener(this);
        this.llMoreGame.setOnClickListener(this);
        this.llShareGame.setOnClickListener(this);

        // The header is filled at once from the stored account JSON; the server refresh arrives
        // later through MenuResultListener.
        updateUserInfo(SdkPreferenceStore.getInstance().getAccountUserInfo(getActivity().getApplicationContext()));

        // loadMenus divides the grid height by two, so it is deferred with post until after the
        // grid has a chance to be measured; a direct call here could see a height of 0.
        gridMenu.post(new Runnable() {
            @Override
            public void run() {
                // 加载菜单
                loadMenus();
            }
        });
    }

    /**
     * 加载菜单
     */
    private void loadMenus() {
        JSONObject jsonObject = SdkPreferenceStore.getInstance().getAccountUserInfo(getActivity().getApplicationContext());
        JSONArray menuArray = null;
        // isNull is true both for a missing key and for a JSON null, so either case falls through
        // to the default menu.
        if (jsonObject != null && !jsonObject.isNull("menus")) {
            try {
                menuArray = jsonObject.getJSONArray("menus");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A missing, unparseable or empty array gives the six built-in entries.
        if (menuArray == null || menuArray.length() <= 0) {
            // 默认菜单
            menuArray = buildDefaultMenus();
        }
        menuItems = new ArrayList<MenuItem>();
        // Each entry must have title, num and action; if one of them is missing, the exception
        // skips only that entry and the loop goes on with the next.
        for (int i = 0; i < menuArray.length(); i++) {
            try {
                JSONObject obj = menuArray.getJSONObject(i);
                MenuItem item = new MenuItem();
                item.setTitle(obj.getString("title"));
                item.setNum(obj.getInt("num"));
                item.setAction(obj.getInt("action"));
                if (!obj.isNull("icon")) {
                    // "icon" is a drawable resource name turned into an id, while "icon_url" is
                    // kept as a remote image address.
                    item.setIconRes(getDrawableId(obj.getString("icon")));
                }
                if (!obj.isNull("icon_url")) {
                    item.setIconUrl(obj.getString("icon_url"));
                }
                if (!obj.isNull("web_url")) {
                    item.setWebUrl(obj.getString("web_url"));
                }
                menuItems.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The adapter gets half the measured grid height, for example 200 for a 400 px grid.
        menuAdapter = new MenuAdapter(menuItems, getActivity(), gridMenu.getHeight() / 2);
        gridMenu.setAdapter(menuAdapter);
        gridMenu.setOverScrollMode(View.OVER_SCROLL_NEVER);
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * 设置消息数量
     */
    public void setMessageCount(int count) {
        // The static count is stored even before the adapter exists, so buildDefaultMenus can seed
        // the message entry's num from it later.
        FloatMenuView.messageCount = count;
        if (this.menuAdapter != null) {
            // Index 0 is the message entry in the default list; with a server menu, the first
            // entry is whatever the server put first.
            MenuItem item = (MenuItem) this.menuAdapter.getItem(0); // 第一个为消息菜单
            item.setNum(count);
            this.menuAdapter.notifyDataSetChanged();
        }
        Logger.log("设置消息角标---" + FloatMenuView.messageCount);
    }

    /**
     * 更新用户信息
     */
    private void updateUserInfo(JSONObject jsonObject) {
        // Returns when the fragment is detached or before inflateView has bound the views.
        if (getActivity() == null || tvType == null)
            return;
        // With no stored user, the host switches account and the header is left untouched.
        Users user = SdkPreferenceStore.getInstance().getUser(getActivity().getApplicationContext());
        if (user == null) {
            if (this.callback != null)
                this.callback.switchAccount();
            return;
        }
        // The login source chooses the bound-account line in tvType and whether tvUser shows the
        // account name.
        UserLogin userLogin = SdkPreferenceStore.getInstance().getDefaultUserLogin(getActivity().getApplicationContext());
        if (userLogin != null) {
            // This is the text kept for the SJ source and for unknown sources; the markup
            // underlines and colours the value when rendered through Html.fromHtml.
            String linked = "绑定手机:<u><font color='#ff8338'>未绑定</font></u>";
            // QQ and WX also load the avatar from headimgurl when it is present; VIVO and SOUGOU
            // leave the avatar as it is.
            if (!TextUtils.isEmpty(userLogin.getSource()) && userLogin.getSource().equals("QQ")) {
                linked = ("绑定QQ:<u><font color='#ff8338'>" + userLogin.getNickname() + "</font></u>");
                tvUser.setVisibility(View.GONE);
                tvUserId.setText("ID:" + user.getUser_id());
                if (!StringUtils.isEmpty(userLogin.getHeadimgurl())) {
                    ImageLoader.DISK.load(ivAvatar, userLogin.getHeadimgurl(), 0, true);
                }
            } else if (!TextUtils.isEmpty(userLogin.getSource()) && userLogin.getSource().equals("WX")) {
                linked = ("绑定微信:<u><font color='#ff8338'>" + userLogin.getNickname() + "</font></u>");
                tvUser.setVisibility(View.GONE);
                tvUserId.setText("ID:" + user.getUser_id());
                if (!StringUtils.isEmpty(userLogin.getHeadimgurl())) {
                    ImageLoader.DISK.load(ivAvatar, userLogin.getHeadimgurl(), 0, true);
                }
            } else if (!TextUtils.isEmpty(userLogin.getSource()) && userLogin.getSource().equals("VIVO")) {
                linked = ("VIVO:<u><font color='#ff8338'>" + userLogin.getNickname() + "</font></u>");
                tvUser.setVisibility(View.GONE);
                tvUserId.setText("ID:" + user.getUser_id());
            } else if (!TextUtils.isEmpty(userLogin.getSource()) && userLogin.getSource().equals("SOUGOU")) {
                linked = ("搜狗:<u><font color='#ff8338'>" + userLogin.getNickname() + "</font></u>");
                tvUser.setVisibility(View.GONE);
                tvUserId.setText("ID:" + user.getUser_id());
            } else if (!TextUtils.isEmpty(userLogin.getSource()) && userLogin.getSource().equals("SJ")) {
                String phone = userLogin.getUserName();
                // Names longer than 10 characters are masked, e.g. "13812345678" becomes "138" +
                // "****" + "5678".
                if (phone.length() > 10) {
                    phone = phone.substring(0, 3) + "****" + phone.substring(7, phone.length());
                    tvUser.setText("账号:" + phone);
                } else {
                    tvUser.setText("账号:" + phone);
                }

                tvUser.setVisibility(View.VISIBLE);
                tvUserId.setText("ID:" + user.getUser_id());
            } else {
                String username = userLogin.getUserName();
                // Other sources mask the name only when StringUtils.isPhoneNumber accepts it,
                // using the same 3-and-from-7 split.
                if (StringUtils.isPhoneNumber(username)) {
                    username = username.substring(0, 3) + "****" + username.substring(7, username.length());
                }
                tvUser.setText("账号:" + username);
                tvUser.setVisibility(View.VISIBLE);
                tvUserId.setText("ID:" + user.getUser_id());
            }
            // The tag is read by handleClick to decide between showing a toast and opening login.
            tvType.setTag(userLogin.getSource()); // 类型
            // API 24 and above use the overload that takes flags; older versions use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tvType.setText(Html.fromHtml(linked, Html.FROM_HTML_MODE_LEGACY));
            } else {
                tvType.setText(Html.fromHtml(linked));
            }
        } else {
            // With no login record the host switches account, but the VIP and openid handling
            // below still runs when jsonObject is non-null.
            if (this.callback != null)
                this.callback.switchAccount();
        }

        // The stored account JSON may be absent, in which case the VIP badge and the openid line
        // keep their current state.
        if (jsonObject == null)
            return;
        try {
            // An is_vip of "1" shows the yes icon and "0" shows the no icon; a missing value keeps
            // the no icon but makes it INVISIBLE, so it still takes up its layout space.
            if (!jsonObject.isNull("is_vip") && jsonObject.getString("is_vip").equals("1")) {
                ivVip.setImageResource(getDrawableId("gz_ic_main_vip_yes"));
                ivVip.setVisibility(View.VISIBLE);
            } else if (!jsonObject.isNull("is_vip") && jsonObject.getString("is_vip").equals("0")) {
                ivVip.setImageResource(getDrawableId("gz_ic_main_vip_no"));
                ivVip.setVisibility(View.VISIBLE);
            } else {
                ivVip.setImageResource(getDrawableId("gz_ic_main_vip_no"));
                ivVip.setVisibility(View.INVISIBLE);
            }
            // A non-empty openid replaces the tvType text set above, but leaves its tag alone, so
            // handleClick still decides by the login source.
            if (!jsonObject.isNull("openid") && !TextUtils.isEmpty(jsonObject.getString("openid"))) {
                String linked = "绑定手机:<u><font color='#ff8338'>" + jsonObject.getString("openid") + "</font></u>";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    tvType.setText(Html.fromHtml(linked, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    tvType.setText(Html.fromHtml(linked));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 构建菜单
     */
    private JSONArray buildDefaultMenus() {
        // Six entries with actions 0 to 5, in a fixed order; the message entry must stay first for
        // setMessageCount. The message and support counts come from FloatMenuView's static fields.
        JSONArray menus = new JSONArray();
        try {
            // 消息
            JSONObject msgJson = new JSONObject();
            msgJson.put("title", "消息");
            msgJson.put("icon", "gz_ic_menu_xiaoxi");
            // With org.json, put with a null value removes the key, so loadMenus sees isNull as
            // true and sets no icon URL.
            msgJson.put("icon_url", null);
            msgJson.put("num", FloatMenuView.messageCount);
            msgJson.put("action", 0);
            msgJson.put("web_url", null);
            menus.put(msgJson);

            // 客服
            JSONObject customerJson = new JSONObject();
            customerJson.put("title", "客服");
            customerJson.put("icon", "gz_ic_menu_kefu");
            customerJson.put("icon_url", null);
            customerJson.put("num", FloatMenuView.kefuCount);
            customerJson.put("action", 1);
            customerJson.put("web_url", null);
            menus.put(customerJson);

            // 修改密码
            JSONObject pwdJson = new JSONObject();
            pwdJson.put("title", "修改密码");
            pwdJson.put("icon", "gz_ic_xgmm");
            pwdJson.put("icon_url", null);
            pwdJson.put("num", 0);
            pwdJson.put("action", 2);
            pwdJson.put("web_url", null);
            menus.put(pwdJson);

            // 礼包
            JSONObject giftJson = new JSONObject();
            giftJson.put("title", "礼包");
            giftJson.put("icon", "gz_ic_menu_libao");
            giftJson.put("icon_url", null);
            giftJson.put("num", 0);
            giftJson.put("action", 3);
            // The gift entry is the only default entry with a web URL.
            giftJson.put("web_url", ApiClient.API.resolveUrl("/app/gift/lists"));
            menus.put(giftJson);

            // 实名认证
            JSONObject validJson = new JSONObject();
            validJson.put("title", "实名认证");
            validJson.put("icon", "gz_ic_menu_shiming");
            validJson.put("icon_url", null);
            validJson.put("num", 0);
            validJson.put("action", 4);
            validJson.put("web_url", null);
            menus.put(validJson);

            // 设置
            JSONObject moreJson = new JSONObject();
            moreJson.put("title", "设置");
            moreJson.put("icon", "gz_ic_menu_gengduo");
            moreJson.put("icon_url", null);
            moreJson.put("num", 0);
            moreJson.put("action", 5);
            moreJson.put("web_url", null);
            menus.put(moreJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return menus;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (this.callback != null) {
            MenuItem menuItem = (MenuItem) menuAdapter.getItem(position);
            callback.handleMenuItem(menuItem);
        }
    }

    /**
     * 用户信息接口
     */
    public static class MenuResultListener implements ApiListener {
        /**
         * A weak reference keeps a pending request from holding the fragment in memory after it is
         * closed.
         */
        private WeakReference<MainFragment> viewRef;

        public MenuResultListener(MainFragment view) {
            this.viewRef = new WeakReference<MainFragment>(view);
        }

        @Override
        public void onSuccess(int code, String result) {
            if (viewRef == null || viewRef.get() == null)
                return;
            MainFragment myView = viewRef.get();
            try {
                // A detached fragment has no context for the preference store, so the result is
                // dropped.
                if (myView.getActivity() == null) {
                    return;
                }
                JSONObject localJson = SdkPreferenceStore.getInstance().getAccountUserInfo(myView.getActivity().getApplicationContext());
                // The raw response string is compared with the stored JSON's serialization; when
                // they match, the UI is left alone, but the badge request below is still sent.
                if (localJson == null || !localJson.toString().equals(result)) {
                    JSONObject json = new JSONObject(result);
                    // 更新UI
                    myView.updateUserInfo(json);
                    // The menu is reloaded only when both copies have "menus" and their text
                    // differs; loadMenus then reads the stored JSON, not this response.
                    if (localJson != null && !localJson.isNull("menus") && !json.isNull("menus")) {
                        if (!(localJson.getJSONArray("menus").toString().equals(json.getJSONArray("menus").toString()))) {
                            // 更新菜单
                            myView.loadMenus();
                        }
                    }
                }
                // 获取角标
                ApiClient.API.getPopMsg(myView.getActivity().getApplicationContext(),
                        new MenuCallback(myView));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * On failure the screen keeps what initView drew from the stored data.
         */
        @Override
        public void onFailure(int code, String result) {
        }

    }

    /**
     * 角标回调
     */
    private static class MenuCallback extends ApiCallback {

        /**
         * Held weakly, like MenuResultListener, so a late badge reply after the fragment is gone
         * is ignored.
         */
        private WeakReference<MainFragment> viewRef;

        MenuCallback(MainFragment view) {
            this.viewRef = new WeakReference<MainFragment>(view);
        }

        @Override
        protected Object convert(JSONObject jsonObject) {
            // The raw response is passed through unchanged, so applyMessageCount reads the nested
            // "data" itself.
            return jsonObject;
        }

        @Override
        protected void onFinish() {
        }

        @Override
        protected void onSuccess(Object data) {
            applyMessageCount((JSONObject) data);
        }

        @Override
        protected void onFailure(String msg) {
        }

        @Override
        protected void onError(JSONObject data) {
        }

        /**
         * 设置消息数量
         */
        protected void applyMessageCount(JSONObject data) {
            if (viewRef == null || viewRef.get() == null)
                return;
            MainFragment myView = viewRef.get();
            // The expected shape is {"data":{"num":n}}; for example, num 3 sets the badge and the
            // static count to 3, and a missing num leaves both unchanged.
            if (!data.isNull("data")) {
                try {
                    JSONObject jsonObject = data.getJSONObject("data");
                    if (jsonObject != null) {
                        if (!jsonObject.isNull("num")) {
                            int messageCount = jsonObject.getInt("num");
                            myView.setMessageCount(messageCount);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
