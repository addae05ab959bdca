/*
 * Connects an Android app to QQ and WeChat for login, sharing and payment, and forwards account,
 * role and payment events to whichever ad-attribution SDKs the build turns on. QQ and WeChat app
 * ids are loaded lazily from stored dynamic init data before either SDK is created, so each public
 * entry point first runs an init helper and then checks the resulting SDK handle for null. WeChat
 * operations store one pending callback in a shared field. Their results come back through
 * handleWxIntent into onResp, which resolves that callback and clears it. Ad SDKs are started from
 * channel data packed in the APK or from stored settings, and boolean flags set there decide which
 * SDKs every later report reaches.
 */
package com.melrolor.sdk.platform;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import cn.playmad.ads.gtch.google.com.playmadsdk.PlayMad;

import com.apk.channel.reader.ChannelInfo;
import com.apk.channel.reader.ChannelReader;
import com.bytedance.applog.AppLog;
import com.bytedance.applog.GameReportHelper;
import com.bytedance.applog.InitConfig;
import com.gism.sdk.GismConfig;
import com.gism.sdk.GismEventBuilder;
import com.gism.sdk.GismSDK;
import com.melrolor.sdk.api.utils.StringUtils;
import com.melrolor.sdk.api.utils.Logger;
import com.melrolor.sdk.api.network.ApiCallback;
import com.melrolor.sdk.api.network.ApiClient;
import com.melrolor.sdk.api.network.ApiListener;
import com.melrolor.sdk.api.network.SdkPreferenceStore;
import com.kwai.monitor.log.OAIDProxy;
import com.kwai.monitor.log.TurboAgent;
import com.kwai.monitor.log.TurboConfig;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.OAuthListener;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IWXAPIEventHandler so that handleWxIntent can route WeChat results into onResp.
 * Implements IUiListener so that onActivityResult can hand this object to the QQ SDK, but those
 * listener methods are empty; QQ login and share use their own anonymous listeners instead.
 */
public class ThirdPartyManager implements IWXAPIEventHandler, IUiListener {
    /**
     * Created on the first getInstance call and kept for the life of the process, so every caller
     * shares all state below, including the pending WeChat callback and the cached ticket.
     */
    private static ThirdPartyManager instance;
    //QQ和微信的appid
    private String qqAppId;
    /**
     * loadAppSettings fills this together with qqAppId and wxAppSecret. It stays null until
     * app_setting is read successfully, and while it is null wxApi is never created.
     */
    private String wxAppId;
    /**
     * Used only when building the OAuth and client-credential token URLs, so those URLs need
     * loadAppSettings to have run first.
     */
    private String wxAppSecret;


    //QQ分享和登录SDK
    private Tencent tencent;
    //微信分享和支付SDK
    private IWXAPI wxApi;
    //用户登录回调 结果放到callback中
    private WxAuthCallback callback;
    /**
     * Cached WeChat jsapi ticket. ticketExpiresIn holds seconds taken from the ticket response,
     * and ticketTime holds the System.currentTimeMillis value at the moment the ticket was stored.
     */
    private String jsapiTicket;
    private int ticketExpiresIn;
    private long ticketTime;
    //广告上报相关属性
    private boolean ucInited,toutiaoInited,kuaishouInited,adwordInited;
    private ThirdPartyManager(){
    }
    /**
     * The synchronized keyword covers only this lazy creation. The instance methods themselves are
     * not synchronized.
     */
    public static synchronized ThirdPartyManager getInstance() {
        if (null == instance) {
            instance = new ThirdPartyManager();
        }
        return instance;
    }

    /**
     * Reads the ids only while qqAppId or wxAppId is empty, so the stored data is not read again
     * after one successful load. The three reads run in order, and a JSONException stops the rest
     * while keeping values already assigned. For example, a missing wx_appsecret leaves both app
     * ids loaded and the secret null.
     */
    private void loadAppSettings(Context context){
        if (TextUtils.isEmpty(qqAppId) || TextUtils.isEmpty(wxAppId)) {//APP的第三方信息
            JSONObject data = SdkPreferenceStore.getInstance().getDynamicInitData(context);
            if (data != null && !data.isNull("app_setting")) {
                try {
                    this.qqAppId = data.getJSONObject("app_setting").getString("qq_appid");
                    this.wxAppId = data.getJSONObject("app_setting").getString("wx_appid");
                    this.wxAppSecret = data.getJSONObject("app_setting").getString("wx_appsecret");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Creates and registers the WeChat API at most once. With no wxAppId, wxApi stays null, and
     * every caller treats that as an initialisation failure.
     */
    private void initWxSdk(Context context) {
        loadAppSettings(context);
        if (wxApi == null && wxAppId != null) { //微信登录注册
            wxApi = WXAPIFactory.createWXAPI(context, wxAppId);
            wxApi.registerApp(wxAppId);
        }
        Logger.log("初始化微信SDK="+wxAppId);
    }

    /**
     * This overload takes the Application. The Activity overload below is empty, so which one runs
     * depends on the static type of the argument. It reads the channel parameters packed into the
     * APK and starts at most one of the uc or toutiao SDKs.
     */
    public void onActivityResume(Application application) {
        try {
            ChannelInfo channelInfo = ChannelReader.read(application);
            if (channelInfo != null) {
                Map<String, String> channels = channelInfo.getParams();
                String channel = channels.get("channel_id_value");
                String adSetting = channels.get("ad_sdk_setting");
                if(!StringUtils.isEmpty(adSetting)){
                    // The split pattern escapes '|' because a bare '|' means alternation in a
                    // regex. At least three parts are required, read as SDK name, app id and app
                    // name, and channel_id_value becomes the channel. Any other first part starts
                    // nothing.
                    String[] vals = adSetting.split("\\|");
                    if(vals.length > 2 && vals[0].equals("uc")){
                        GismSDK.init(GismConfig.newBuilder(application)
                                .appID(vals[1])
                                .appName(vals[2])
                                .appChannel(channel)
                                .build());
                        ucInited = true;
                    }
                    else if(vals.length > 2 && vals[0].equals("toutiao")){
                        // Toutiao takes only the app id and the channel. vals[2] is required by
                        // the length check but is not used here.
                        InitConfig initConfig = new InitConfig(vals[1], channel);
                        initConfig.setUriConfig(0);
                        initConfig.setEnablePlay(true);
                        // The SDK's own logging is turned off before init.
                        AppLog.setEnableLog(false);
                        AppLog.init(application, initConfig);
                        toutiaoInited = true;
                    }
                }
            }
        }
        catch (Exception e){
            // Any failure, including unreadable channel data, is only printed. The flags stay
            // false, so later reports skip these SDKs.
            e.printStackTrace();
        }
    }

    /**
     * Starts kuaishou or adword from settings stored in SdkPreferenceStore, independent of the APK
     * channel data read above. A null array starts nothing.
     */
    public void initAdChannels(Context context){
        String[] vals = SdkPreferenceStore.getInstance().getAdSdkSettings(context);
        if(vals != null){
            // vals[0] is read before the length test, so the array must be non-empty. Kuaishou
            // needs a name, app id and app name, while adword needs only its name.
            if(vals[0].equals("kuaishou") && vals.length > 2){
                TurboAgent.init(TurboConfig.TurboConfigBuilder.create(context)
                        .setAppId(vals[1])
                        .setAppName(vals[2])
                        .setAppChannel(SdkPreferenceStore.getInstance().getString(context, "channel_id"))
                        .setOAIDProxy(new OAIDProxy() {
                            @Override
                            public String getOAID() {
                                return SdkPreferenceStore.getInstance().getDeviceOaid(context);
                            }
                        })
                        .setEnableDebug(false)
                        .build());
                kuaishouInited = true;
                // App activation is reported right after init, once per initAdChannels call that
                // selects kuaishou.
                TurboAgent.onAppActive();
                Logger.log("使用了快手广告统计*************"+vals[0]+"="+vals[1]+"="+vals[2]);
            }
            else if(vals[0].equals("adword")){
                // The adword open event is sent as part of initialisation, and the flag is set
                // afterwards.
                PlayMad.getInstance().init(context).sendOpenEvent();
                adwordInited = true;
                Logger.log("使用了国内谷歌统计SDK************"+vals[0]);

            }
        }
    }

    /**
     * Only uc has a launch event, so nothing happens unless uc was started.
     */
    public void reportAppLaunch(){
        if(ucInited){
            GismSDK.onLaunchApp();
            Logger.log("调用了uc----onLaunchApp");
        }
    }

    public void onActivityResume(Activity activity) {

    }

    public void onActivityPause(Activity activity) {

    }

    /**
     * A first-time account with a non-null activity takes the registration path. Every other case,
     * including a first-time call with a null activity, is reported only as a sign-in to adword.
     */
    public void onAccountEvent(Activity activity, String uuid, String channel, boolean isFirst) {
        if(isFirst && activity != null){
            Logger.log("注册成功====******************"+channel);
            // Passes "-1" as both level and roleId. In onRegister's threshold branch this parses
            // to -1, which passes only a minimum of -1 or lower; a minimum of "10" logs a mismatch
            // and skips. The unconditional "-1" branch runs only when the stored settings do not
            // name that SDK with more than three parts.
            onRegister(activity.getApplicationContext(), uuid,  channel,true, "-1","-1");
            reportSignup(activity);
        }
        else{
            Logger.log("登录成功====*******************"+channel);
            reportSignin();
        }
    }

    public void onPay(Activity activity,String payChannel,boolean success, int amount,String payInfo) {
        // tenantId is fixed at 1 and is passed into the toutiao purchase event.
        reportPay(activity, 1,payChannel,success,amount,payInfo);
    }

    /**
     * Returns at once for unsuccessful payments. It then reports to each initialised SDK in the
     * order toutiao, kuaishou, uc, each followed by reportConvert with type 2 and the order_id
     * parsed from payInfo.
     */
    private void reportPay(Activity activity, int tenantId,String payChannel,boolean success, int amount,String payInfo){
        if (!success) return;
        Logger.log("支付回调了，准备调用广告sdk上报"+toutiaoInited);
        if(toutiaoInited){
            if(activity == null) return;
            // These are returns, not skips, so they leave the whole method. When toutiao is active
            // and the activity is null or either stored flag is set, kuaishou and uc get no
            // payment report either.
            if(SdkPreferenceStore.getInstance().isFirstLaunchToday(activity.getApplicationContext()) || SdkPreferenceStore.getInstance().isFirstOrder(activity.getApplicationContext())) return;

            try {
                // Sends the amount as given, with "¥" as the currency and the success flag set to
                // true. All descriptive fields are null.
                GameReportHelper.onEventPurchase(null, null,null, tenantId,
                        null, "¥",
                        true, amount
                );
                Logger.log("调用了头条支付事件setPurchase******"+payChannel+amount+payInfo);
                // The mark is written after the purchase event but before payInfo is parsed. A
                // payInfo without order_id therefore still counts as shown, and only the
                // conversion report is lost.
                SdkPreferenceStore.getInstance().markFirstOrderShown(activity.getApplicationContext());
                JSONObject orderJson = new JSONObject(payInfo);
                ApiClient.API.reportConvert(activity.getApplicationContext(), "toutiao",2,orderJson.getString("order_id"));
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.log("上报头条支付事件失败******"+payChannel+amount+payInfo);
            }

        }

        if(kuaishouInited){
            try {
                // The kuaishou event is sent before the activity check. With a null activity, the
                // return below also skips the uc branch.
                TurboAgent.onPay(amount);
                Logger.log("调用了快手支付事件setPurchase******"+payChannel+amount+payInfo);
                if(activity == null) return;
                JSONObject orderJson = new JSONObject(payInfo);
                ApiClient.API.reportConvert(activity.getApplicationContext(), "kuaishou",2,orderJson.getString("order_id"));
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.log("上报快手支付事件失败******"+payChannel+amount+payInfo);
            }
        }

        if(ucInited){
            // Success is fixed to true because only successful payments get past the first line.
            GismSDK.onEvent(GismEventBuilder.onPayEvent()
                    .isPaySuccess(true)//是否支付成功
                    .payAmount(amount)//支付金额
                    .build());

            try {
                Logger.log("调用了UC广告SDK支付统计");
                if(activity == null) return;
                // payInfo must be JSON with an order_id string. Otherwise only this conversion
                // report is dropped, since the uc event was already sent.
                JSONObject orderJson = new JSONObject(payInfo);
                ApiClient.API.reportConvert(activity.getApplicationContext(), "uc",2,orderJson.getString("order_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only toutiao receives the role event. context and userId are not used.
     */
    public void onCreateRole(Context context,String userId,String roleId) {
        if(toutiaoInited){
            GameReportHelper.onEventCreateGameRole(roleId);
            Logger.log("头条上报了用户创建角色------");
        }
    }

    /**
     * For each initialised SDK, reads stored ad settings shaped as name|app id|app name|minimum
     * level|level-report flag. When the name matches and a minimum is present, registration is
     * reported at most once per uuid, and only if the user's level reaches that minimum. Otherwise
     * a level of "-1" reports unconditionally.
     */
    public void onRegister(Context context, String uuid, String channel, boolean success, String level, String roleId) {
        if(toutiaoInited){
            // Returning here also skips the kuaishou and uc sections that follow.
            if(SdkPreferenceStore.getInstance().isFirstLaunchToday(context) || SdkPreferenceStore.getInstance().isFirstOrder(context)) return;
            String[] vals = SdkPreferenceStore.getInstance().getAdSdkSettings(context);
            if(vals != null) {
                if (vals[0].equals("toutiao") && vals.length > 3) {
                        try {
                            Logger.log("使用了头条注册等级限定统计*************"+vals[0]+"="+vals[1]+"="+vals[2]+"="+vals[3]);
                            int sdkLevel = Integer.parseInt(vals[3]);
                            int userLevel = Integer.parseInt(level);
                            // Because of the short-circuit, addRegisteredUser runs only after the
                            // level passes, and a false result suppresses the report. For example,
                            // level "7" with minimum "5" is reported only if that call returns
                            // true.
                            if (userLevel >= sdkLevel && SdkPreferenceStore.getInstance().addRegisteredUser(context, uuid)) {
                                //注册
                                GameReportHelper.onEventRegister(channel, success);//上报注册事件
                                Logger.log("等级符合调用了头条注册事件setRegister******当前等级=" + userLevel);
                                ApiClient.API.reportConvert(context, "toutiao",1,null);
                            }
                            else{
                                Logger.log("等级不符合或已上报---头条注册事件******当前等级=" + userLevel);
                            }

                            // Level reporting does not depend on the register outcome. With
                            // vals[4] "1" and level "7", onEventUpdateLevel(7) is sent even if
                            // this uuid was already registered. A level of 0 or below is never
                            // sent.
                            if(vals.length > 4 && Integer.parseInt(vals[4]) > 0 && userLevel > 0) {
                                GameReportHelper.onEventUpdateLevel(userLevel);
                                Logger.log("上报了用户等级" + level);
                            }
                        } catch (NumberFormatException e) {
                            // A non-numeric level or minimum skips both the register report and
                            // the level report, but only for toutiao; the other SDKs are still
                            // tried.
                            e.printStackTrace();
                            Logger.log("头条等级转换错误=" + level);
                        }
                }
                else if(level.equals("-1")){
                    GameReportHelper.onEventRegister(channel, success);//上报注册事件
                    Logger.log("调用了头条注册事件setRegister******"+channel);
                    ApiClient.API.reportConvert(context, "toutiao",1,null);
                }
            }

        }

        // Uses the same threshold and once-per-uuid rule as toutiao, but without the first-launch
        // check and without level reporting.
        if(kuaishouInited) {
            String[] vals = SdkPreferenceStore.getInstance().getAdSdkSettings(context);
            if(vals != null) {
                if (vals[0].equals("kuaishou") && vals.length > 3) {
                        try {
                            Logger.log("使用了快手注册等级限定统计*************"+vals[0]+"="+vals[1]+"="+vals[2]+"="+vals[3]);
                            int sdkLevel = Integer.parseInt(vals[3]);
                            int userLevel = Integer.parseInt(level);
                            // addRegisteredUser is called here as well, so with more than one SDK
                            // active, whichever section runs first for a uuid can make the call
                            // return false for the next one.
                            if (userLevel >= sdkLevel && SdkPreferenceStore.getInstance().addRegisteredUser(context, uuid)) {
                                TurboAgent.onRegister();//上报注册事件
                                Logger.log("等级符合调用了快手注册事件setRegister******当前等级=" + userLevel);
                                ApiClient.API.reportConvert(context, "kuaishou",1,null);
                            }
                            else{
                                Logger.log("等级不符合或已上报---快手注册事件******当前等级=" + userLevel);
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            Logger.log("快手等级转换错误=" + level);
                        }
                }
                else if(level.equals("-1")){
                    TurboAgent.onRegister();//上报注册事件
                    Logger.log("调用了快手注册事件TurboAgent.onRegister******");
                    ApiClient.API.reportConvert(context, "kuaishou",1,null);
                }
            }
        }
        // Applies the same rule again for uc, passing channel as the registration type.
        if(ucInited) {
            String[] vals = SdkPreferenceStore.getInstance().getAdSdkSettings(context);
            if(vals != null) {
                if (vals[0].equals("uc") && vals.length > 3) {
                        try {
                            Logger.log("使用了UC广告注册等级限定统计*************"+vals[0]+"="+vals[1]+"="+vals[2]+"="+vals[3]);
                            int sdkLevel = Integer.parseInt(vals[3]);
                            int userLevel = Integer.parseInt(level);
                            if (userLevel >= sdkLevel && SdkPreferenceStore.getInstance().addRegisteredUser(context, uuid)) {
                                GismSDK.onEvent(GismEventBuilder.onRegisterEvent()
                                        .isRegisterSuccess(true) //是否注册成功
                                        .registerType(channel) //注册方式
                                        .build());
                                ApiClient.API.reportConvert(context, "uc",1,null);
                                Logger.log("等级符合调用了UC广告注册事件setRegister******当前等级=" + userLevel);
                            }
                            else{
                                Logger.log("等级不符合或已上报---UC广告注册事件******当前等级=" + userLevel);
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            Logger.log("UC广告等级转换错误=" + level);
                        }
                }
                else if(level.equals("-1")){
                    GismSDK.onEvent(GismEventBuilder.onRegisterEvent()
                            .isRegisterSuccess(true) //是否注册成功
                            .registerType(channel) //注册方式
                            .build());
                    ApiClient.API.reportConvert(context, "uc",1,null);
                    Logger.log("调用了UC广告SDK注册统计");
                }
            }
        }
    }

    /**
     * Only uc records an app exit.
     */
    public void reportAppExit(){
        if(ucInited) {
            GismSDK.onExitApp();
        }
    }

    /**
     * Scans every installed package and returns true on the first match among the four QQ package
     * names. Any other client counts as absent.
     */
    public boolean isQqInstalled(Context context){
        PackageManager manager = context.getPackageManager();
        List<PackageInfo> installedPackages = manager.getInstalledPackages(0);
        if (installedPackages != null) {
            for (int i = 0; i < installedPackages.size(); i++) {
                String packageName = installedPackages.get(i).packageName;//获取包名
                if (packageName.equals("com.tencent.mobileqq")//QQ正式版
                        || packageName.equals("com.tencent.tim")//Tim版
                        || packageName.equals("com.tencent.mobileqqi")//QQ国际版
                        || packageName.equals("com.tencent.minihd.qq")//QQ HD版
                        ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * QQ登录
     *
     * @param activity
     * @param callback
     */
    public void loginQq(final Activity activity, WxAuthCallback callback) {
        // Loads the QQ app id if needed. A missing id or a failed createInstance leaves tencent
        // null, and the caller is told at once.
        initQqSdk(activity.getApplicationContext());
        if (tencent == null) {
            callback.onFailure("QQ的SDK初始化失败");
            return;
        }
        // Ending a still-valid session forces a fresh login instead of reusing the earlier token.
        if (tencent.isSessionValid()) {
            tencent.logout(activity.getApplicationContext());
        }
        IUiListener loginListener = new IUiListener() {
            @Override
            public void onError(UiError e) {
                callback.onFailure("未知异常，请重试");
            }

            @Override
            public void onCancel() {
                callback.onFailure(null);
            }

            @Override
            public void onComplete(Object response) {
                if (response instanceof JSONObject) {
                    try {
                        // onResponse fires before ret is checked, so the caller hears about every
                        // JSON reply, successful or not.
                        callback.onResponse();
                        JSONObject jsonUserResp = (JSONObject) response;
                        if (jsonUserResp.getInt("ret") == 0) {
                            String openid = jsonUserResp.getString("openid");
                            String access_token = jsonUserResp.getString("access_token");
                            String expires = jsonUserResp.getString("expires_in");
                            // Stores the openid and token on the shared Tencent instance, which
                            // fetchQqUserInfo then reads back through getQQToken.
                            tencent.setOpenId(openid);
                            tencent.setAccessToken(access_token, expires);
                            fetchQqUserInfo(activity.getApplicationContext(), callback);
                        } else if(!jsonUserResp.isNull("msg")){
                            callback.onFailure(jsonUserResp.getString("msg"));
                        }
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Reached for a non-JSON response, or when reading ret, openid, access_token or
                // expires_in fails.
                callback.onFailure("未知异常，请重试");
            }
        };
        tencent.login(activity, "all", loginListener, true);
    }

    /**
     * 获取qq用户信息
     * @param context
     * @param callback
     */
    private void fetchQqUserInfo(Context context, final WxAuthCallback callback) {
        // Reads the token that loginQq just set, so the openid and access token added to the
        // result belong to the same login.
        final QQToken qqToken = tencent.getQQToken();
        UserInfo userInfo = new UserInfo(context, qqToken);
        userInfo.getUserInfo(new IUiListener() {
            @Override
            public void onError(UiError e) {
                callback.onFailure(e.errorMessage);
            }

            @Override
            public void onCancel() {
                callback.onFailure(null);
            }

            @Override
            public void onComplete(Object data) {
                if (data instanceof JSONObject) {
                    try {
                        JSONObject jsonUserResp = (JSONObject) data;
                        if (jsonUserResp.getInt("ret") == 0) {
                            // Merges openid and access_token into the profile JSON, so a single
                            // success string carries both the identity and the profile fields.
                            jsonUserResp.put("openid", qqToken.getOpenId());
                            jsonUserResp.put("access_token", qqToken.getAccessToken());
                            callback.onSuccess(jsonUserResp.toString());
                        } else if(!jsonUserResp.isNull("msg")){
                            callback.onFailure(jsonUserResp.getString("msg"));
                        }
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                callback.onFailure("获取用户信息失败，请重试");
            }
        });
    }

    /**
     * tencent is created at most once. A failure in createInstance is printed and leaves it null,
     * which callers report as an SDK init failure.
     */
    private void initQqSdk(Context context) {
        loadAppSettings(context);
        if (tencent == null && qqAppId != null) {
            try {
                tencent = Tencent.createInstance(qqAppId, context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Logger.log("初始化QQSDK="+qqAppId);
    }

    /**
     * QQ分享
     * @param activity
     * @param title
     * @param summary
     * @param imageUrl
     * @param targetUrl
     * @param callback
     */
    public void shareToQq(Activity activity, String title, String summary, String imageUrl, String targetUrl, final WxAuthCallback callback) {
        initQqSdk(activity.getApplicationContext());
        if (tencent == null) {
            // callback is optional here; every listener path checks it for null before use.
            if (callback != null)
                callback.onFailure("QQ的SDK初始化失败");
            return;
        }
        Bundle params = new Bundle();
        // The title, summary, image URL and target URL travel to the QQ SDK as bundle extras.
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", summary);
        params.putString("imageUrl", imageUrl);
        params.putString("targetUrl", targetUrl);
        this.tencent.shareToQQ(activity, params, new IUiListener() {
            @Override
            public void onCancel() {
                if (callback != null)
                    callback.onFailure(null);
            }

            @Override
            public void onComplete(Object response) {
                // Without a callback, the share result is dropped.
                if (callback == null) return;
                if (response instanceof JSONObject) {
                    try {
                        JSONObject jsonUserResp = (JSONObject) response;
                        if (jsonUserResp.getInt("ret") == 0) {
                            callback.onSuccess("分享成功");
                        } else if(!jsonUserResp.isNull("msg")){
                            callback.onFailure(jsonUserResp.getString("msg"));
                        }
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                callback.onFailure("未知异常,请重试");
            }

            @Override
            public void onError(UiError err) {
                if (callback != null)
                    callback.onFailure(err.errorMessage);
            }
        });
    }

    /**
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If QQ was never initialised, there is nothing to route.
        if (tencent == null) return;
        // QQ登录的请求码
        if (requestCode == 11101) {
            // Passes this manager as the listener, whose IUiListener methods are empty.
            Tencent.onActivityResultData(requestCode, resultCode, data, this);
        }
    }

    /**
     * Initialises the WeChat SDK as a side effect, and returns false when no app id is configured.
     */
    public boolean isWxInstalled(Context context) {
        initWxSdk(context);
        return wxApi == null ? false : wxApi.isWXAppInstalled();
    }

    /**
     * 微信登录
     * @param context
     * @param callback
     */
    public void loginWx(Context context, WxAuthCallback callback) {
        // Stored before init so that the later onResp can find it. It replaces any callback still
        // waiting from an earlier login, share or payment. The result arrives only when the
        // activity that receives WeChat's reply calls handleWxIntent.
        this.callback = callback;
        initWxSdk(context);
        if (wxApi == null) {
            // callback is used here without a null check, so callers must supply one.
            callback.onFailure("微信初始化失败，请选择其他方式");
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.openId = wxAppId;
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo_test";
        // true means only that the request was handed to WeChat. The real outcome arrives later
        // through onResp.
        boolean ret = wxApi.sendReq(req);
        if (!ret && callback != null) {
            callback.onFailure("调用微信失败，请检查微信是否正常");
        }
    }

    private static final String SNSAPI_USERINFO = "snsapi_userinfo";

    /**
     * 启动微信扫码认证并登录
     * @param sdkTicket
     * @param listener
     */
    public void startWxAuth(String sdkTicket, OAuthListener listener) {
        // The nonce is "str" followed by a number from 1000 to 10999, because (int)(Math.random()
        // * 10000) ranges from 0 to 9999.
        String randomStr = "str" + String.valueOf(((int) (Math.random() * 10000)) + 1000);
        String timestamp = StringUtils.getTimestamp();
        // Keys are joined in alphabetical order. This method runs no init of its own, so wxAppId
        // must already have been loaded by an earlier init call.
        String signString = "appid=" + wxAppId + "&noncestr=" + randomStr + "&sdk_ticket=" + sdkTicket + "&timestamp=" + timestamp;
        String signature = StringUtils.sign(signString);
        // The QR-code authorisation result is reported to listener, not to the shared callback
        // field.
        DiffDevOAuthFactory.getDiffDevOAuth().auth(wxAppId, SNSAPI_USERINFO, randomStr, timestamp, signature, listener);
    }

    /**
     * 停止微信扫码认证并登录
     */
    public void stopWxAuth() {
        // Removing all listeners keeps a later startWxAuth from also notifying listeners left over
        // from this attempt.
        DiffDevOAuthFactory.getDiffDevOAuth().stopAuth();
        DiffDevOAuthFactory.getDiffDevOAuth().removeAllListeners();
    }

    /**
     * Lazily initialises on first use. It can still return null when no WeChat app id is
     * configured.
     */
    private IWXAPI getWxApi(Context context) {
        if (wxApi == null) {
            initWxSdk(context);
        }
        return this.wxApi;
    }

    /**
     * 处理微信回调
     * @param context
     * @param intent
     * @return
     */
    public boolean handleWxIntent(Context context, Intent intent) {
        // Returns false when the SDK cannot be created. Otherwise the WeChat SDK dispatches the
        // intent to onReq or onResp on this object.
        IWXAPI api = getWxApi(context);
        if (api == null) {
            return false;
        }
        return api.handleIntent(intent, this);
    }

    /**
     * Fetches a jsapi ticket in two chained requests, first a client-credential access_token and
     * then the ticket, and caches the result. The listener always receives code 0, with either the
     * ticket or a failure message.
     */
    public void fetchJsapiTicket(Context context, final ApiListener listener) {
        initWxSdk(context);
        if (wxApi == null) {
            listener.onFailure(0, "微信初始化失败，请选择其他方式");
            return;
        }

        // A ticket stored at time T with the 7200-second default is served from the cache until T
        // plus 7,200,000 ms. Before the first fetch the ticket is empty, so a request is always
        // made.
        long cur = System.currentTimeMillis();
        //有缓存用缓存
        if(!StringUtils.isEmpty(jsapiTicket) && cur < (ticketTime + ticketExpiresIn * 1000)) {
            Logger.log("wx_sdk_ticket没有过期" + jsapiTicket);
            listener.onSuccess(0, jsapiTicket);
            return;
        }
        Logger.log("wx_sdk_ticket过期" + cur + "|" + ticketTime + "|" +ticketExpiresIn);
        // This URL carries wxAppId and wxAppSecret, so both must have been loaded by the init
        // above.
        ApiClient.API.enqueueGet(buildClientTokenUrl(), new ApiCallback() {
            @Override
            protected Object convert(JSONObject result) {
                // parseResult below always returns null, so convert yields null for this request.
                return parseResult(result);
            }

            @Override
            protected void onSuccess(Object result) {
                // onSuccess casts its argument to JSONObject and passes it on to handleResult.
                handleResult((JSONObject) result);
            }

            @Override
            protected void onResponse(Response response) {
                // The body is read and parsed here. A read error, an empty body or invalid JSON
                // all end in fail with one message, while valid JSON goes to deliver.
                try {
                    String body = response.body().string();
                    if (Logger.debugMode) {
                        // 请求地址带有appsecret，只记录不带参数的地址
                        Logger.log(response.request().url().newBuilder().query(null).build().toString() + "请求结果==" + body);
                    }
                    if (!TextUtils.isEmpty(body)) {
                        try {
                            deliver(new JSONObject(body));
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                fail("服务器返回数据异常，请重试");
            }

            protected void handleResult(JSONObject result) {
                // A response without access_token, such as an error object, ends the chain with a
                // failure.
                if (result.isNull("access_token")) {
                    listener.onFailure(0, "微信access_token获取失败");
                    return;
                }
                try {
                    String accessToken = result.getString("access_token");
                    // The ticket request runs only after the token arrives, nested inside this
                    // callback.
                    ApiClient.API.enqueueGet(ThirdPartyManager.this.buildJsapiTicketUrl(accessToken), new ApiCallback() {
                        @Override
                        protected Object convert(JSONObject obj) {
                            return parseResult(obj);
                        }

                        @Override
                        protected void onSuccess(Object obj) {
                            handleResult((JSONObject) obj);
                        }

                        @Override
                        protected void onResponse(Response response) {
                            try {
                                String body = response.body().string();
                                if (Logger.debugMode) {
                                    // 请求地址带有access_token，只记录不带参数的地址
                                    Logger.log(response.request().url().newBuilder().query(null).build().toString() + "请求结果==" + body);
                                }
                                if (!TextUtils.isEmpty(body)) {
                                    try {
                                        deliver(new JSONObject(body));
                                        return;
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            fail("服务器返回数据异常，请重试");
                        }

                        // A missing ticket leaves the existing cache fields unchanged and reports
                        // failure.
                        protected void handleResult(JSONObject obj) {
                            if (obj.isNull("ticket")) {
                                listener.onFailure(0, "微信ticket获取失败");
                                return;
                            }
                            try {
                                // Uses 7200 seconds when the response omits expires_in.
                                if(!obj.isNull("expires_in")) {
                                    ThirdPartyManager.this.ticketExpiresIn = obj.getInt("expires_in");
                                }
                                else{
                                    ThirdPartyManager.this.ticketExpiresIn = 7200;
                                }
                                ThirdPartyManager.this.jsapiTicket = obj.getString("ticket");
                                // The time is taken when the response arrives, so the cache window
                                // starts at receipt rather than at request.
                                ThirdPartyManager.this.ticketTime = System.currentTimeMillis();
                                listener.onSuccess(0, ThirdPartyManager.this.jsapiTicket);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                listener.onFailure(0, "微信ticket获取失败");
                            }
                        }

                        @Override
                        protected void onFailure(String error) {
                            // Network or parsing failures from the ticket step reach the same
                            // listener with code 0.
                            listener.onFailure(0, error);
                        }

                        @Override
                        protected void onFinish() {
                        }

                        @Override
                        protected void onError(JSONObject obj) {
                        }

                        protected JSONObject parseResult(JSONObject obj) {
                            return null;
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFailure(0, "微信access_token获取失败");
                }
            }

            @Override
            protected void onFailure(String error) {
                // Failures from the token step also go straight to the listener, and no ticket
                // request is made.
                listener.onFailure(0, error);
            }

            @Override
            protected void onFinish() {
            }

            @Override
            protected void onError(JSONObject result) {
            }

            protected JSONObject parseResult(JSONObject result) {
                return null;
            }
        });
    }

    /**
     * Joins params as key=value pairs separated by '&', in HashMap iteration order, then drops the
     * final character. For example, {a=1, b=2} gives "url?a=1&b=2" or "url?b=2&a=1", and an empty
     * map gives "url?" trimmed to "url". Values are appended as given.
     */
    private static String buildUrl(String url, Map<String, String> params) {
        StringBuffer sb = new StringBuffer();
        sb.append(url);
        sb.append("?");
        for (String key : params.keySet()) {
            sb.append(key);
            sb.append("=");
            sb.append(params.get(key));
            sb.append("&");
        }
        return sb.toString().substring(0, sb.toString().length() - 1);
    }

    /**
     * Builds the URL that exchanges the code from a WeChat login for an OAuth token. It needs
     * wxAppSecret to be loaded.
     */
    public String buildOAuthTokenUrl(String code) {
        Map<String, String> params = new HashMap();
        params.put("appid", wxAppId);
        params.put("secret", wxAppSecret);
        params.put("code", code);
        params.put("grant_type", "authorization_code");
        return buildUrl("https://api.weixin.qq.com/sns/oauth2/access_token", params);
    }

    /**
     * 构造微信账号用户信息URL
     * @param tokenResp
     * @return
     */
    public String buildUserInfoUrl(JSONObject tokenResp) {
        // Returns null when the token response is missing, contains errcode, or lacks openid or
        // access_token. loginWxWithCode treats null as a failure.
        if (tokenResp == null) {
            return null;
        }
        try {
            if (!tokenResp.isNull("errcode")) {
                return null;
            }
            Map<String, String> params = new HashMap();
            String openId = tokenResp.getString("openid");
            String accessToken = tokenResp.getString("access_token");
            params.put("openid", openId);
            params.put("access_token", accessToken);
            // Asks for the profile in zh-CN.
            params.put("lang", "zh-CN");
            return buildUrl("https://api.weixin.qq.com/sns/userinfo", params);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The first step of fetchJsapiTicket. It carries the app secret, like the OAuth token URL.
     */
    public String buildClientTokenUrl() {
        Map<String, String> params = new HashMap();
        params.put("appid", wxAppId);
        params.put("secret", wxAppSecret);
        params.put("grant_type", "client_credential");
        return buildUrl("https://api.weixin.qq.com/cgi-bin/token", params);
    }

    /**
     * The second step of fetchJsapiTicket, using the access token obtained from the first step.
     */
    public String buildJsapiTicketUrl(String accessToken) {
        Map<String, String> params = new HashMap();
        params.put("type", "2");
        params.put("access_token", accessToken);
        return buildUrl("https://api.weixin.qq.com/cgi-bin/ticket/getticket", params);
    }

    /**
     * 微信分享网页
     * @param context
     * @param url
     * @param title
     * @param desc
     * @param thumb
     * @param callback
     */
    public void shareWebpage(Context context, String url, String title, String desc, byte[] thumb, WxAuthCallback callback) {
        // Stores callback in the shared field, just as loginWx does. The outcome arrives through
        // onResp, where an ERR_OK SendMessageToWX response reports success.
        this.callback = callback;
        initWxSdk(context);
        if (this.wxApi == null) {
            if (callback != null)
                callback.onFailure("微信初始化失败，请检查微信是否正常");
            return;
        }

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = desc;
        msg.thumbData = thumb;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Appending the current milliseconds keeps transactions from separate shares distinct.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        // The page is sent to a chat session.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        boolean ret = wxApi.sendReq(req);
        if (!ret && callback != null) {
            callback.onFailure("调用微信失败");
        }
    }

    public void payWx(Context context, JSONObject wxPayParams, WxAuthCallback callback) {
        // callback is dereferenced without a null check on the failure paths, so callers must pass
        // one.
        if (wxPayParams == null) {
            callback.onFailure("支付参数异常");
            return;
        }
        Logger.log("调用微信支付"+wxPayParams.toString());
        this.callback = callback;
        initWxSdk(context);
        if (wxApi == null) {
            callback.onFailure("微信初始化失败，请检查微信是否正常");
            return;
        }

        try {
            PayReq request = new PayReq();
            // Every key must be present. A missing key throws JSONException before sendReq, and
            // that is reported as bad parameters.
            request.appId = wxPayParams.getString("appid");
            request.partnerId = wxPayParams.getString("partnerid");
            request.prepayId = wxPayParams.getString("prepayid");
            request.nonceStr = wxPayParams.getString("noncestr");
            request.timeStamp = wxPayParams.getString("timestamp");
            request.packageValue = wxPayParams.getString("package");
            request.sign = wxPayParams.getString("sign");
            // As with login, true means only that WeChat accepted the request; the payment result
            // comes later through onResp.
            boolean ret = wxApi.sendReq(request);
            if (!ret && callback != null) {
                callback.onFailure("调用微信失败");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onFailure("微信支付参数有误");
        }
    }


    /**
     * Requests that WeChat starts toward the app are ignored.
     */
    @Override
    public void onReq(BaseReq req) {

    }

    /**
     * This listener and the two after it are empty, so QQ results routed to this object are not
     * acted on.
     */
    @Override
    public void onCancel() {

    }

    @Override
    public void onComplete(Object response) {

    }

    @Override
    public void onError(UiError error) {

    }

    /**
     * Resolves the stored callback and, apart from a successful login, clears it, so each
     * operation gets a single outcome.
     */
    @Override
    public void onResp(BaseResp resp) {
        // With no pending callback, the response is ignored; this covers a delivery that arrives
        // after the field was cleared.
        if(callback == null){
            return;
        }
        // onResponse is called first, for every kind of response.
        callback.onResponse();
        int type = resp.getType();
        // Payment responses are told apart by type, before the generic error handling below.
        if(type == ConstantsAPI.COMMAND_PAY_BY_WX){
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {// 支付成功
                callback.onSuccess("支付成功");
            } else if (resp.errCode == BaseResp.ErrCode.ERR_COMM) {// 配置错误
                callback.onFailure("配置错误");
            }else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {// 取消支付
                callback.onFailure("已取消支付");
            }
            else {
                callback.onFailure("未知异常");
            }
            // Clearing the field means any further payment response is ignored until a new call
            // stores a callback.
            callback = null;
            return;
        }
        // For all non-payment responses, a communication error, a send failure or a user cancel
        // falls through to onFailure(null) at the end.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                callback.onFailure("不支持的错误");
                callback = null;
                return;
            case BaseResp.ErrCode.ERR_COMM:
            case BaseResp.ErrCode.ERR_SENT_FAILED:
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                break;

            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                callback.onFailure("已拒绝");
                callback = null;
                return;

            case BaseResp.ErrCode.ERR_OK:
                // Only an authorisation response carries a code to exchange. Share responses and
                // other responses are reported as plain success below.
                if (resp instanceof SendAuth.Resp) {
                    SendAuth.Resp authResp = (SendAuth.Resp) resp;
                    switch (authResp.errCode) {
                        case BaseResp.ErrCode.ERR_USER_CANCEL:
                            callback.onFailure("已取消授权");
                            callback = null;
                            return;
                        case BaseResp.ErrCode.ERR_AUTH_DENIED:
                            callback.onFailure("用户拒绝授权");
                            callback = null;
                            return;
                        case BaseResp.ErrCode.ERR_OK:
                            // The field stays set in this case, and the same callback continues
                            // through the network chain in loginWxWithCode.
                            loginWxWithCode(authResp.code, callback);
                            return;
                        default:
                            break;
                    }
                    callback.onFailure(null);
                    callback = null;
                } else if (resp instanceof SendMessageToWX.Resp) {
                    callback.onSuccess("微信分享成功");
                    callback = null;
                } else {
                    callback.onSuccess("成功");
                    callback = null;
                }
                return;
            default:
                break;
        }
        callback.onFailure(null);
        this.callback = null;
    }

    /**
     * Runs three steps, code to token to user info, and finishes with either the raw user-info
     * JSON text or a failure message. Every failure reaches the given callback.
     */
    public void loginWxWithCode(String code, final WxAuthCallback callback) {
        ApiClient.API.enqueueGet(buildOAuthTokenUrl(code), new ApiCallback() {
            @Override
            protected Object convert(JSONObject result) {
                return parseResult(result);
            }

            @Override
            protected void onSuccess(Object result) {
                handleResult((JSONObject) result);
            }

            @Override
            protected void onResponse(Response response) {
                try {
                    String body = response.body().string();
                    if (!TextUtils.isEmpty(body)) {
                        try {
                            // Valid JSON goes to deliver. A read error, an empty body or invalid
                            // JSON ends in the single fail message below.
                            deliver(new JSONObject(body));
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                fail("服务器返回数据异常，请重试");
            }

            protected void handleResult(JSONObject result) {
                // A token response containing errcode, or one lacking openid or access_token,
                // yields a null URL and therefore a failure.
                String userInfoUrl = ThirdPartyManager.this.buildUserInfoUrl(result);
                if (TextUtils.isEmpty(userInfoUrl)) {
                    callback.onFailure("获取微信用户信息失败，请重试");
                    return;
                }
                ApiClient.API.enqueueGet(userInfoUrl, new ApiCallback() {
                    @Override
                    protected Object convert(JSONObject info) {
                        return parseResult(info);
                    }

                    @Override
                    protected void onSuccess(Object info) {
                        handleResult((JSONObject) info);
                    }

                    @Override
                    protected void onResponse(Response response) {
                        try {
                            String body = response.body().string();
                            if (!TextUtils.isEmpty(body)) {
                                try {
                                    deliver(new JSONObject(body));
                                    return;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        fail("服务器返回数据异常，请重试");
                    }

                    protected void handleResult(JSONObject info) {
                        // Passes the whole profile JSON on as text, without checking it for an
                        // errcode.
                        callback.onSuccess(info.toString());
                    }

                    @Override
                    protected void onFailure(String error) {
                        callback.onFailure(error);
                    }

                    @Override
                    protected void onFinish() {
                    }

                    @Override
                    protected void onError(JSONObject info) {
                    }

                    protected JSONObject parseResult(JSONObject info) {
                        return null;
                    }
                });
            }

            @Override
            protected void onFailure(String error) {
                // Failures from the token step skip the user-info request entirely.
                callback.onFailure(error);
            }

            @Override
            protected void onFinish() {
            }

            @Override
            protected void onError(JSONObject result) {
            }

            protected JSONObject parseResult(JSONObject result) {
                return null;
            }
        });
    }

    /**
     * Only adword receives a sign-up event. The conversion report, with type 1, is added only when
     * an activity is available.
     */
    private void reportSignup(Activity activity) {
        if(adwordInited){
            PlayMad.getInstance().sendSignupEvent();//国内谷歌注册统计
            Logger.log("调用了国内谷歌注册事件******");
            if(activity == null) return;
            ApiClient.API.reportConvert(activity.getApplicationContext(), "adword",1,null);
        }
    }

    /**
     * Only adword receives sign-in events. The other SDKs take no action on logins.
     */
    private void reportSignin() {
        if(!adwordInited) return;
        PlayMad.getInstance().sendSigninEvent();//国内谷歌登录统计
        Logger.log("调用了国内谷歌登录事件******");
    }
}
