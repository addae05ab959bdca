/*
 * Connects a host game Activity to the SDK's own screen activity. Entry points launch that
 * activity by class name with a numeric tag, and onActivityResult sends the results back into
 * login, pay, float-menu and exit handling, which then notify the GameCallback. After a login it
 * shows the float menu, may open a verification screen, slides in a switch-account banner, binds a
 * WebSocket service and checks account status and pop-up notices. A payment order ID kept in the
 * preference store is queried again on login and, when pendingPayCheck is set, on resume. The host
 * must forward its lifecycle calls, since onResume, onPause and onDestroy drive the float menu,
 * the status broadcasts and the service binding.
 */
package com.melrolor.sdk.api.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolor.sdk.api.callback.GameCallback;
import com.melrolor.sdk.api.utils.AesCipher;
import com.melrolor.sdk.api.utils.DensityUtils;
import com.melrolor.sdk.api.utils.Logger;
import com.melrolor.sdk.api.utils.SdkSettings;
import com.melrolor.sdk.api.utils.StringUtils;
import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.network.ApiCallback;
import com.melrolor.sdk.api.network.ApiClient;
import com.melrolor.sdk.api.network.ApiListener;
import com.melrolor.sdk.api.network.SdkPreferenceStore;
import com.melrolor.sdk.api.network.download.DownloadService;
import com.melrolor.sdk.api.network.socket.SocketMessageListener;
import com.melrolor.sdk.api.network.socket.WebSocketService;
import com.melrolor.sdk.api.ui.view.ConfirmDialog;
import com.melrolor.sdk.api.ui.view.DialogInfo;
import com.melrolor.sdk.api.ui.view.FloatMenuView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号登录支付管理类
 */
public class GzyxUiManager implements SocketMessageListener {
    /**
     * Static flag that onResume reads and clears. When it is true, the next resume queries the
     * stored order ID and reports the outcome through onPayResult. Because it is static, every
     * instance shares it.
     */
    public static boolean pendingPayCheck = false;
    /**
     * Receives login, switch, pay, role and exit notifications; most paths check it for null
     * before use.
     */
    protected GameCallback callback;
    protected Activity activity;

    /**
     * Created by showFloatMenu only after a login and only when the preference allows it. It is
     * null before that and after destroyFloatMenu, so every use checks for null first.
     */
    private FloatMenuView floatMenu;
    /**
     * Keeps the two order-state queries (after login and on resume) from overlapping. It is set
     * before the request and cleared in onFinish.
     */
    private boolean orderInProgress;
    /**
     * Set at the start of showFloatMenu even when no menu ends up created, so later logins skip
     * the attempt until destroyFloatMenu clears it.
     */
    private boolean floatMenuShown;
    /**
     * Stops login() from launching the login screen twice. It is cleared by every login result and
     * by every onResume.
     */
    private boolean loginOpen;
    /**
     * Once checkUpdate sees a forced update with a download URL, this makes openGameActivity drop
     * every later screen request.
     */
    private boolean forceUpdate;
    /**
     * Whole units from pay(): total_fee integer-divided by 100, so 1999 becomes 19. The
     * resume-time order query uses it as the amount it reports.
     */
    private int payAmount;
    private boolean serviceBound;

    /**
     * Sets global state from stored preferences before any other call: the cipher package name,
     * the debug logging flag and the SDK settings. When log saving or log-user upload is enabled,
     * it forces debug logging and starts DownloadService with SERVICE_TYPE 2. The ApiClient
     * test-mode switch is applied only inside the log-saving branch.
     */
    public GzyxUiManager(Activity context, GameCallback gameCallback) {
        activity = context;
        callback = gameCallback;
        AesCipher.packageName = activity.getApplicationContext().getPackageName();
        Logger.debugMode = SdkPreferenceStore.getInstance().isDebugMode(activity.getApplicationContext());
        SdkSettings.getInstance().init(activity.getApplicationContext());
        if (SdkPreferenceStore.getInstance().isSaveLog(activity.getApplicationContext())) {
            Logger.debugMode = true;
            Logger.saveLog = true;
            Intent intent = new Intent(activity, DownloadService.class);
            intent.putExtra("SERVICE_TYPE", 2);
            activity.startService(intent);
            //是否测试环境
            ApiClient.API.setTestMode(SdkPreferenceStore.getInstance().isTestHttp(activity.getApplicationContext()));
        }
        if (SdkPreferenceStore.getInstance().isUpdateLogUser(activity.getApplicationContext())) {
            Logger.debugMode = true;
            Logger.updateLogUser = true;
            Intent intent = new Intent(activity, DownloadService.class);
            intent.putExtra("SERVICE_TYPE", 2);
            activity.startService(intent);
        }
    }

    /**
     * Binder of the connected WebSocketService. It is set on connect and nulled on disconnect or a
     * dead binding.
     */
    private WebSocketService.ServiceBinder socketBinder;

    /**
     * Once the service connects, registers this manager as its socket message listener, so socket
     * messages arrive in onMessage.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logger.log("----onServiceConnected---------");
            // A null binder, or one that is not a ServiceBinder, is ignored before the cast.
            if (service == null || !(service instanceof WebSocketService.ServiceBinder)) {
                return;
            }
            socketBinder = (WebSocketService.ServiceBinder) service;
            socketBinder.setMessageListener(GzyxUiManager.this);
        }

        public void onServiceDisconnected(ComponentName className) {
            Logger.log("----onServiceDisconnected---------");
            socketBinder = null;
        }

        @Override
        public void onBindingDied(ComponentName name) {
            // The platform reports a binding that can no longer deliver a connection; dropping the
            // binder avoids using a stale one.
            Logger.log("----onBindingDied---------");
            socketBinder = null;
        }
    };

    private void bindWebSocket(Activity activity) {
        if (activity == null) return;
        //绑定服务端的service
        serviceBound = true;
        Intent intent = new Intent(this.activity, WebSocketService.class);
        activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        Logger.log("******activity绑定了服务******");
    }

    private void unbindWebSocket(Activity activity) {
        // Unbinds only after a bind since the last unbind, so calls from both switchAccount and
        // onDestroy release the connection once.
        if (!serviceBound) {
            return;
        }
        serviceBound = false;
        activity.unbindService(serviceConnection);
        Logger.log("******activity解绑了服务******");
    }

    @Override
    public void onMessage(String message) {
        try {
            // Each message is a JSON object keyed by msgtype. kefu and message set the static
            // badge counters, dialog and toast show content, and other types only refresh the
            // badge. For example, {"msgtype":"message","number":3} sets messageCount to 3 and the
            // badge to 3 plus kefuCount. A missing field or bad JSON is caught and only printed.
            JSONObject json = new JSONObject(message);
            String msgType = json.getString("msgtype");
            if (TextUtils.isEmpty(msgType)) return;
            if (msgType.equals("kefu")) {
                FloatMenuView.kefuCount = json.getInt("number");
            } else if (msgType.equals("message")) {
                FloatMenuView.messageCount = json.getInt("number");
            } else if (msgType.equals("dialog")) {
                showDialog(json);
            } else if (msgType.equals("toast")) {
                showToast(json.getString("message"));
            }
            refreshBadge();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showDialog(JSONObject json) {
        try {
            if (activity == null) return;
            //leftButton 包含“退出”关闭游戏，包含“实名”打开对应界面
            String leftButton = json.optString("leftButton");
            String rightButton = json.optString("rightButton");
            // title and message are required, and a JSONException skips the dialog. The button
            // texts come from optString, so an absent button yields an empty string.
            DialogInfo dialogInfo = new DialogInfo(json.getString("title"), json.getString("message"), leftButton, rightButton);
            ConfirmDialog confirmDialog = new ConfirmDialog(activity, dialogInfo, new ConfirmDialog.ConfirmListener() {
                @Override
                public void onLeftClick(View view) {
                    // The left button's text picks the action: containing 退出 finishes the activity
                    // and ends the process; containing 实名 opens screen tag 35 with "0".
                    if (leftButton.contains("退出")) {
                        activity.finish();
                        System.exit(0);
                    } else if (leftButton.contains("实名")) {
                        openGameActivity(activity, 35, "0");
                    }
                }

                @Override
                public void onRightClick(View view) {
                    // The right button also tests the left button's text, so it ends the process
                    // only when that text contains 退出.
                    if (leftButton.contains("退出")) {
                        activity.finish();
                        System.exit(0);
                    }
                }
            });
            confirmDialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void showToast(String message) {
        if (activity == null) return;
        Toast mToast = new Toast(activity.getApplicationContext());
        // Layout and view IDs are looked up by resource name at run time.
        View view = View.inflate(activity, StringUtils.getLayoutId(activity, "gz_view_toast"), null);
        TextView textView = view.findViewById(StringUtils.getViewId(activity, "gz_toast_txt"));
        mToast.setView(view);
        // Renders the message as HTML. On API 24 and later the mode argument is passed, since the
        // one-argument form is deprecated there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
        } else {
            textView.setText(Html.fromHtml(message));
        }
        // Shown at the top centre of the screen rather than in the default toast position.
        mToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        // 设置显示的时间
        mToast.setDuration(Toast.LENGTH_SHORT);
        // 显示
        mToast.show();
    }

    protected void login(Activity activity) {
        if (loginOpen) {
            Logger.log("*********重复打开果子登录界面***********");
            return;
        }
        loginOpen = true;
        Logger.log("*********打开果子登录界面***********");
        // Request tag 31; the result arrives in onActivityResult, which clears loginOpen.
        openGameActivity(activity, 31, null);
    }

    protected void switchAccount() {
        // Tears down the session in order: float menu, stored login, socket binding. Then it
        // notifies the game with code 0.
        destroyFloatMenu();
        Logger.log("*********调用了切换账号通知***********");
        if (activity != null) {
            SdkPreferenceStore.getInstance().clearUserLogin(activity.getApplicationContext());
            unbindWebSocket(activity);
        }
        if (callback != null) {
            callback.switchAccountNotify(0);
        }
    }

    protected void onLoginSuccess(int code, Users user) {
        // Runs with the user the login screen returned. The game is notified first. Then come the
        // float menu, the optional verification screen, the banner, the socket binding, the
        // account check and the unreported-order query.
        Logger.log("*****登录成功**************" + user.toString());
        if (callback != null) {
            callback.loginNotify(code, user);
        }
        //登陆成功后，显示浮球
        showFloatMenu();
        if (activity != null) {
            //是否需要实名
            if (!TextUtils.isEmpty(user.getIdcard_status()) && user.getIdcard_status().equals("1")) {
                if (!TextUtils.isEmpty(user.getIdcard_force_verify()) && user.getIdcard_force_verify().equals("1")) {
                    openGameActivity(activity, 35, "1");
                } else {
                    openGameActivity(activity, 35, "0");
                }
            }
        }
        if (activity != null) {
            showSwitchBar(activity, "用户" + user.getUser_id() + "，登录成功！", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchAccount();
                }
            });
            // The socket is bound only after the banner; checkAccountStatus(1) marks this as the
            // login check and loads notices when it finishes.
            bindWebSocket(activity);
            checkAccountStatus(1);
            //检查未上报的订单
            String order = SdkPreferenceStore.getInstance().getPayOrderId(activity.getApplicationContext());
            if (!TextUtils.isEmpty(order) && !orderInProgress) {
                orderInProgress = true;
                JSONObject payState = new JSONObject();
                try {
                    payState.put("order_id", order);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ApiClient.API.getOrderState(activity.getApplicationContext(), order, new ApiCallback<JSONObject>() {
                    @Override
                    protected JSONObject convert(JSONObject response) {
                        return response;
                    }

                    @Override
                    protected void onSuccess(JSONObject jsonObject) {
                        if (activity == null) {
                            return;
                        }
                        // The stored ID is cleared before parsing, so the order is not queried
                        // again even if parsing fails.
                        SdkPreferenceStore.getInstance().savePayOrderId(activity.getApplicationContext(), "");
                        try {
                            JSONObject data = jsonObject.getJSONObject("data");
                            String status = data.getString("status");
                            // total_fee arrives in hundredths and is integer-divided, so 650
                            // becomes 6. Status "1" reports code 0, and anything else reports -1.
                            payState.put("total_fee", data.optInt("total_fee") / 100);
                            if (status.equals("1")) {
                                onOrderQueryResult(0, payState.toString());
                            } else {
                                onOrderQueryResult(-1, payState.toString());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    protected void onError(JSONObject jsonObject) {

                    }

                    @Override
                    protected void onFailure(String error) {

                    }

                    @Override
                    protected void onFinish() {
                        // Clears the guard so that a later login or resume may query again.
                        orderInProgress = false;
                    }

                });
            }

        }
    }

    private FrameLayout getDecorContainer(Activity activity) {
        // Returns null when the activity or its window is missing. Otherwise it returns the decor
        // view cast to FrameLayout, falling back to the content view.
        if (activity == null || activity.getWindow() == null) {
            return null;
        }

        FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();

        if (decorView == null) {
            decorView = (FrameLayout) activity.findViewById(android.R.id.content);
        }

        return decorView;
    }

    public void showSwitchBar(Activity activity, String message, View.OnClickListener listener) {
        // Slides a 64dp orange banner, with the message and a 切换账号 button, down from the top of
        // the decor view. It keeps the banner for 3 seconds, then slides it back up and removes
        // it.
        int height = DensityUtils.dpToPx(activity.getResources(), 64);
        LinearLayout container = new LinearLayout(activity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        container.setLayoutParams(layoutParams);
        container.setGravity(Gravity.CENTER);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setBackgroundColor(Color.parseColor("#ff7700"));
        TextView tv = new TextView(activity);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        tv.setTextColor(Color.parseColor("#ededed"));
        tv.setGravity(Gravity.CENTER);
        tv.setText(message);
        container.addView(tv);

        TextView btn = new TextView(activity);
        // The button is 66dp by 33dp with a 6dp gap after the text.
        LinearLayout.LayoutParams btnLayoutParams = new LinearLayout.LayoutParams(DensityUtils.dpToPx(activity.getResources(), 66), DensityUtils.dpToPx(activity.getResources(), 33));
        btnLayoutParams.leftMargin = DensityUtils.dpToPx(activity.getResources(), 6);
        btn.setLayoutParams(btnLayoutParams);
        btn.setTextColor(Color.parseColor("#ff0000"));
        btn.setGravity(Gravity.CENTER);
        btn.setText("切换账号");
        btn.setOnClickListener(listener);
        container.addView(btn);
        FrameLayout decor = getDecorContainer(activity);
        FrameLayout decorView = new FrameLayout(activity);
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // In landscape the banner is narrowed to a centred strip as wide as the screen height. For
        // 2400x1080 pixels the gap is (2400-1080)/2 = 660 on each side, leaving 1080 pixels.
        if (dm.widthPixels > dm.heightPixels) {//横屏
            int widthGap = (dm.widthPixels - dm.heightPixels) / 2;
            frameLayoutParams.setMargins(widthGap, 0, widthGap, 0);
        }
        decorView.setLayoutParams(frameLayoutParams);
        decorView.addView(container);
        decor.addView(decorView);
        // Starts one banner height above its final place and moves down over 300 ms; setFillAfter
        // keeps the end position.
        TranslateAnimation animation = new TranslateAnimation(0, 0, -height, 0);
        animation.setDuration(300);
        animation.setFillAfter(true);
        decorView.startAnimation(animation);
        // After 3000 ms the leave animation runs. The view is detached only in onAnimationEnd, so
        // it stays visible while it moves out.
        decor.postDelayed(new Runnable() {
            @Override
            public void run() {
                TranslateAnimation leaveAnimation = new TranslateAnimation(0, 0, 0, -height);
                leaveAnimation.setDuration(300);
                leaveAnimation.setFillAfter(true);
                leaveAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        decorView.removeAllViews();
                        decor.removeView(decorView);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                decorView.startAnimation(leaveAnimation);
            }
        }, 3000);
    }

    /**
     * 检查账号状态
     */
    private void checkAccountStatus(final int payOrLoginType) {
        // Loads user data, and when the response has no openid, the stored show-phone setting
        // decides whether to open the settings page. "1" applies only to the login check (type 1),
        // "2" only to the pay check (type 2), and "3" to both. Notices load afterwards on success,
        // on failure or after bad JSON. Only a null activity skips them.
        ApiClient.API.loadUserData(activity.getApplicationContext(), true, new ApiListener() {

            @Override
            public void onSuccess(int code, String data) {
                JSONObject response = null;
                try {
                    if (activity == null) {
                        return;
                    }
                    response = new JSONObject(data);
                    if (response.isNull("openid") || TextUtils.isEmpty(response.getString("openid"))) {
                        String showPhoneSetting = SdkPreferenceStore.getInstance().getShowPhoneSetting(activity.getApplicationContext());
                        if (!TextUtils.isEmpty(showPhoneSetting) && showPhoneSetting.equals("1") && payOrLoginType == 1) {
                            openSettingsPage();
                        } else if (!TextUtils.isEmpty(showPhoneSetting) && showPhoneSetting.equals("2") && payOrLoginType == 2) {
                            openSettingsPage();
                        } else if (!TextUtils.isEmpty(showPhoneSetting) && showPhoneSetting.equals("3")) {
                            openSettingsPage();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                loadNotices();
            }

            @Override
            public void onFailure(int code, String data) {
                loadNotices();
            }
        });
    }

    /**
     * 请求未读消息
     */
    private void loadNotices() {
        if (activity == null) return;
        // data.num sets the message badge count. A non-empty data.pop array becomes a queue that
        // showPopupQueue shows one dialog at a time.
        ApiClient.API.getPopMsg(activity.getApplicationContext(), new ApiCallback<JSONObject>() {

            @Override
            protected JSONObject convert(JSONObject response) {
                return response;
            }

            @Override
            protected void onError(JSONObject jsonObject) {

            }

            @Override
            protected void onSuccess(JSONObject jsonObject) {
                JSONObject dataObj;
                // A response without data changes neither the badge nor the pop-ups.
                if (jsonObject.isNull("data")) {
                    return;
                }
                try {
                    dataObj = jsonObject.getJSONObject("data");
                    if (dataObj != null) {
                        if (!dataObj.isNull("num")) {
                            FloatMenuView.messageCount = dataObj.getInt("num");
                            refreshBadge();
                        }
                        JSONArray array;
                        try {
                            if (!dataObj.isNull("pop")) {
                                array = dataObj.getJSONArray("pop");
                                if (array != null && array.length() > 0) {
                                    ArrayList<JSONObject> popups = new ArrayList<>();
                                    for (int i = 0; i < array.length(); i++) {
                                        popups.add(array.getJSONObject(i));
                                    }
                                    showPopupQueue(popups);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onFailure(String error) {

            }

            @Override
            protected void onFinish() {

            }

        });
    }

    private void showPopupQueue(final ArrayList<JSONObject> popups) {
        // Shows the head of the queue after reporting it read; the read request's outcome is
        // ignored.
        if (StringUtils.isActivityInvalid(activity)) {
            return;
        }
        if (popups == null || popups.size() <= 0) {
            return;
        }
        try {
            final JSONObject jsonObject = popups.get(0);
            //请求读取方法
            ApiClient.API.readPopMsg(activity.getApplicationContext(), jsonObject.getString("id"), new ApiCallback<JSONObject>() {

                @Override
                protected JSONObject convert(JSONObject response) {
                    return response;
                }

                @Override
                protected void onFinish() {

                }

                @Override
                protected void onSuccess(JSONObject jsonObject) {

                }

                @Override
                protected void onFailure(String error) {

                }

                @Override
                protected void onError(JSONObject jsonObject) {

                }

            });

            // open_way defaults to 1 when absent; only 2 is handled as a link.
            int openWay = 1;
            if (!jsonObject.isNull("open_way")) {
                openWay = jsonObject.getInt("open_way");
            }
            // A link pop-up opens tag 36, and only for a URL starting with http. The queue stops
            // here, and the remaining entries are not shown.
            if (openWay == 2) {//链接方式
                if (!jsonObject.isNull("web_url")) {
                    String url = jsonObject.getString("web_url");
                    if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
                        openGameActivity(activity, 36, url);
                    }
                }
                return;//链接方式直接返回
            }
            String rightBtnText = "下一条";
            // Three entries, for example: the first two dialogs offer 下一条 and the third gets a
            // null right text, because the head is removed before each dialog is built.
            if (popups.size() == 1) {
                rightBtnText = null;
            }
            // Removing the head before building the dialog lets the right-button handler pass the
            // shortened list to the recursive call.
            popups.remove(0);
            DialogInfo dialogInfo = new DialogInfo(jsonObject.getString("title"), jsonObject.getString("message"), "关闭", rightBtnText);
            ConfirmDialog confirmDialog = new ConfirmDialog(activity, dialogInfo, new ConfirmDialog.ConfirmListener() {

                @Override
                public void onLeftClick(View v) {

                }

                @Override
                public void onRightClick(View v) {
                    //显示下一条
                    showPopupQueue(popups);
                }
            });
            confirmDialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void onPayResult(int code, String msg) {
        // Forwards the result to the game. Unless the code is -1, it rechecks the account as type
        // 2 so that the pay-related settings rule can apply.
        if (callback != null) {
            callback.payNotify(code, msg);
        }
        if (code != -1) {
            checkAccountStatus(2);
        }
        Logger.log("********支付结果通知*********" + msg);
    }

    protected void onOrderQueryResult(int code, String msg) {
        // Only logs; the login-time order query reports through here, not through onPayResult.
        Logger.log("查询未上报订单结果" + code + "=" + msg);
    }

    protected Users getUserInfo(Context context) {
        return SdkPreferenceStore.getInstance().getUser(context);
    }

    protected void pay(Activity activity, JSONObject info) {
        // Missing activity or order info skips the pay screen entirely.
        if (StringUtils.isActivityInvalid(activity) || info == null) {
            Logger.warn("pay Activity == null");
            return;
        }
        try {
            // Caches the whole-unit amount for the resume-time check; a missing total_fee keeps
            // the previous value.
            payAmount = info.getInt("total_fee") / 100;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Tag 32 carries the order JSON as a string; the pay result returns through
        // onActivityResult.
        openGameActivity(activity, 32, info.toString());
    }

    protected void submitData(Context context, JSONObject dataJson) {
        //记录角色数据
        if (context == null) return;
        // Success sends 0 with the response JSON; server errors and network failures send -1.
        ApiClient.API.recordGameData(context, dataJson, new ApiCallback<JSONObject>() {
            @Override
            protected JSONObject convert(JSONObject response) {
                return response;
            }

            @Override
            protected void onSuccess(JSONObject response) {
                callback.submitDataNotify(0, response.toString());
            }

            @Override
            protected void onError(JSONObject response) {
                callback.submitDataNotify(-1, response.toString());
            }

            @Override
            protected void onFailure(String error) {
                callback.submitDataNotify(-1, error);
            }

            @Override
            protected void onFinish() {

            }
        });
    }

    protected void createRole(Context context, JSONObject info) {
        //创建角色
        if (context == null) return;
        // Same reporting as submitData, through createRoleNotify.
        ApiClient.API.createRole(context, info, new ApiCallback<JSONObject>() {
            @Override
            protected JSONObject convert(JSONObject response) {
                return response;
            }

            @Override
            protected void onSuccess(JSONObject response) {
                callback.createRoleNotify(0, response.toString());
            }

            @Override
            protected void onError(JSONObject response) {
                callback.createRoleNotify(-1, response.toString());
            }

            @Override
            protected void onFailure(String error) {
                callback.createRoleNotify(-1, error);
            }

            @Override
            protected void onFinish() {

            }
        });
    }

    protected void roleRename(Context context, JSONObject info) {
        //角色改名
        if (context == null) return;
        // The outcome is only logged; the game gets no callback.
        ApiClient.API.updateRole(context, info, new ApiCallback<JSONObject>() {
            @Override
            protected JSONObject convert(JSONObject response) {
                return response;
            }

            @Override
            protected void onSuccess(JSONObject response) {
                Log.d("gzyx_sdk", "角色改名请求结果=" + response.toString());
            }

            @Override
            protected void onError(JSONObject response) {
                Log.d("gzyx_sdk", "角色改名请求结果=" + response.toString());
            }

            @Override
            protected void onFailure(String error) {
                Log.d("gzyx_sdk", "角色改名请求结果=" + error);
            }

            @Override
            protected void onFinish() {

            }
        });
    }

    protected void exitGame(Activity activity) {
        // The exit screen's answer comes back as request 34 and reaches notifyExitGame.
        openGameActivity(activity, 34, null);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log("返回游戏*****requestCode=" + requestCode + "resultCode=" + resultCode + "data=" + data);
        // Each branch needs both the request and result codes to match and a non-null Intent; any
        // other combination, such as a cancelled screen, is ignored. Pay reports
        // ACTIVITY_SEND_CODE, or -1 when it is absent. The float-menu result switches account only
        // when its data is 30. Exit defaults to 1.
        if (requestCode == 31 && resultCode == 31 && data != null) {//登录界面返回
            loginOpen = false;
            //登录成功
            onLoginSuccess(0, (Users) data.getParcelableExtra("ACTIVITY_SEND_DATA"));
        } else if (requestCode == 31 && resultCode == 311 && data != null) {
            loginOpen = false;
            logQqLogin();
        } else if (requestCode == 31 && resultCode == 312 && data != null) {
            loginOpen = false;
            logWechatLogin();
        } else if (requestCode == 32 && resultCode == 32 && data != null) {//支付界面返回
            //支付结果
            onPayResult(data.getIntExtra("ACTIVITY_SEND_CODE", -1), data.getStringExtra("ACTIVITY_SEND_DATA"));
        } else if (requestCode == 30 && resultCode == 30 && data != null) {//悬浮球点击
            // Only data equal to 30 switches account; other float-menu results do nothing here.
            if (data.getIntExtra("ACTIVITY_SEND_DATA", 0) == 30) {
                switchAccount();
            }
        } else if (requestCode == 34 && resultCode == 34 && data != null) {//退出页面回调
            notifyExitGame(data.getIntExtra("ACTIVITY_SEND_DATA", 1));
        }
    }

    protected void notifyExitGame(int code) {
        if (callback != null) {
            callback.exitGame(code);
        }
    }

    protected void logQqLogin() {
        Logger.log("调用了qq登录----ysdk----");
    }

    protected void logWechatLogin() {
        Logger.log("调用了微信登录----ysdk----");
    }


    protected void onResume(Activity activity) {
        Logger.log("********onResume*********");
        // Broadcasts status 1 to the socket service and clears loginOpen, so a login screen left
        // without a result does not block the next login() call.
        sendActivityStatus(activity, 1);
        loginOpen = false;
        if (floatMenu != null) {
            floatMenu.show();
            refreshBadge();
        }

        if (!pendingPayCheck) {
            return;
        }
        // The flag is cleared before the query, so one resume triggers at most one check.
        pendingPayCheck = false;
        String order = SdkPreferenceStore.getInstance().getPayOrderId(this.activity.getApplicationContext());
        if (!orderInProgress && !TextUtils.isEmpty(order)) {
            orderInProgress = true;
            JSONObject payState = new JSONObject();
            try {
                // The cached payAmount is filled in first so that error and failure paths still
                // report an amount; success overwrites it with the server value.
                payState.put("total_fee", payAmount);
                payState.put("order_id", order);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ApiClient.API.getOrderState(activity.getApplicationContext(), order, new ApiCallback<JSONObject>() {
                @Override
                protected JSONObject convert(JSONObject response) {
                    return response;
                }

                @Override
                protected void onSuccess(JSONObject jsonObject) {
                    if (callback == null || GzyxUiManager.this.activity == null) return;
                    // The stored ID is cleared before parsing, as in the login-time query.
                    SdkPreferenceStore.getInstance().savePayOrderId(GzyxUiManager.this.activity.getApplicationContext(), "");
                    try {
                        JSONObject data = jsonObject.getJSONObject("data");
                        String status = data.getString("status");
                        payState.put("total_fee", data.optInt("total_fee") / 100);
                        if (status.equals("1")) {
                            // Code 0 also makes onPayResult recheck the account as type 2.
                            onPayResult(0, payState.toString());
                        } else {
                            onPayResult(-1, payState.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A response missing data or status is reported as failure with the cached
                        // amount.
                        onPayResult(-1, payState.toString());
                    }
                }

                @Override
                protected void onError(JSONObject jsonObject) {
                    onPayResult(-1, payState.toString());
                }

                @Override
                protected void onFailure(String error) {
                    onPayResult(-1, payState.toString());
                }

                @Override
                protected void onFinish() {
                    orderInProgress = false;
                }
            });
        }
    }


    protected void onPause(Activity activity) {
        Logger.log("*******onPause**********");
        // Status 2 tells the socket service the game is paused; the float menu is hidden but kept.
        sendActivityStatus(activity, 2);
        if (floatMenu != null) {
            floatMenu.hide();
        }

    }

    private void sendActivityStatus(Activity activity, int status) {
        // Broadcast without a target component; its action is the WebSocketService class name, and
        // KEY_ACTIVITY_STATUS is 1 on resume and 2 on pause.
        Intent intent = new Intent();
        intent.putExtra("KEY_ACTIVITY_STATUS", status);
        intent.setAction("com.melrolor.sdk.api.network.socket.WebSocketService");
        activity.sendBroadcast(intent);
    }

    protected void onStop(Activity activity) {

    }

    protected void onDestroy(Activity activity) {
        // Releases the float menu and the socket binding; switchAccount performs the same pair.
        destroyFloatMenu();
        unbindWebSocket(activity);
    }

    protected void onRestart(Activity activity) {

    }

    protected void onCreate(Activity activity) {

    }


    protected void setResultPermissions(Context context, String[] permissions) {

        // Saves the names as a set, dropping duplicates. A null array skips saving, but tag 38
        // still opens.
        if (permissions != null) {
            SdkPreferenceStore.getInstance().saveResultPermissions(context, new HashSet<>(Arrays.asList(permissions)));
        }
        onPermissionsDone();
    }


    protected void onPermissionsDone() {

        openGameActivity(activity, 38, null);
    }

    protected void openSettingsPage() {
        if (activity == null) {
            return;
        }
        // Tag 39; reached from the account check when openid is empty.
        openGameActivity(activity, 39, null);
    }

    /**
     * Every SDK screen goes through here and is blocked once forceUpdate is set. The tag is both
     * the fragment selector extra and the request code that onActivityResult matches.
     * FLAG_ACTIVITY_CLEAR_TOP reuses a running instance of that activity in the task and closes
     * the activities above it.
     */
    private void openGameActivity(Activity activity, int tag, String msg) {
        if (forceUpdate) return;
        if (activity == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(activity.getPackageName(), "com.melrolor.sdk.ui.GZYXActivity");
        intent.putExtra("SHOW_TAG_FRAGMENT", tag);
        intent.putExtra("ACTIVITY_SEND_DATA", msg);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(intent, tag);
    }

    protected void openSupportPage() {
        if (activity == null) {
            return;
        }
        // Tag 37; its result is not handled in onActivityResult.
        openGameActivity(activity, 37, null);
    }

    private void showFloatMenu() {
        // A menu already shown is not recreated; destroyFloatMenu resets this check.
        if (floatMenuShown) {
            Logger.log("已显示悬浮球------");
            return;
        }
        floatMenuShown = true;
        if (StringUtils.isActivityInvalid(activity)) {
            Logger.warn("showFloatMenuView mMenuView != null");
            return;
        }
        // The stored float-view preference can switch the menu off.
        if (!SdkPreferenceStore.getInstance().isShowFloatView(activity.getApplicationContext())) {
            Logger.log("不显示悬浮球------");
            return;
        }
        try {
            Logger.log("创建悬浮球------");
            floatMenu = new FloatMenuView(activity, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rapid repeat clicks are dropped. With no default login stored, the click
                    // switches account; otherwise it opens tag 30, whose result may also switch
                    // account.
                    if (StringUtils.isFastClick()) {
                        return;
                    }
                    if (SdkPreferenceStore.getInstance().getDefaultUserLogin(activity.getApplicationContext()) == null) {
                        //没有默认登录账号时切换账号
                        switchAccount();
                    } else {
                        openGameActivity(activity, 30, null);
                    }

                }
            });
            floatMenu.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshBadge() {
        if (activity != null && floatMenu != null) {
            // The badge shows messages plus kefu, so 2 + 1 gives 3. The counts are static and
            // survive menu recreation.
            floatMenu.setBadgeText(FloatMenuView.messageCount + FloatMenuView.kefuCount);
        }
        Logger.log("设置球角标---" + FloatMenuView.messageCount);
    }

    protected void destroyFloatMenu() {
        // Cleared first so the next login can show the menu again; the menu is hidden and released
        // before the reference is dropped.
        floatMenuShown = false;
        if (floatMenu != null) {
            floatMenu.hide();
            floatMenu.release();
            floatMenu = null;
        }
    }

    protected void checkUpdate() {

        if (activity == null) return;
        //检测版本更新
        ApiClient.API.getLatestVersion(activity.getApplicationContext(), new ApiCallback<JSONObject>() {
            @Override
            protected void onSuccess(JSONObject jsonObject) {
                if (activity == null) {
                    return;
                }
                try {
                    int force = jsonObject.getInt("force_update");
                    String url = jsonObject.getString("download_url");
                    openGameActivity(activity, 33, jsonObject.toString());
                    if (force == 1 && !TextUtils.isEmpty(url)) {
                        //强制更新,不再打开其他界面
                        forceUpdate = true;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onError(JSONObject jsonObject) {

            }

            @Override
            protected void onFailure(String error) {

            }

            @Override
            protected void onFinish() {

            }

            @Override
            protected JSONObject convert(JSONObject response) {
                // Waits 5 seconds before handing the response on, which delays the update screen;
                // an interrupt ends the wait early.
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return response;
            }

        });
    }


}
