/*
 * Builds signed JSON POST bodies for the SDK's backend endpoints and sends them asynchronously
 * through one OkHttp client held by the single enum constant. Most calls start from
 * buildBaseParams, which merges a cached stored parameter string with game and channel ids, the
 * stored secret, a fresh timestamp and the device OAID. Each call then adds its own fields,
 * derives "sign" either by a hand-built MD5 concatenation or by sign(), and removes the secret
 * before serialising. resolveUrl maps path prefixes to per-service hosts and switches to test
 * hosts when testMode is set. Some calls serve a stored copy first and refresh it in the
 * background, and the phone and password calls chain through loadUserData to get user_key before
 * sending their own request.
 */
package com.melrolor.sdk.api.network;

import android.content.Context;
import android.text.TextUtils;

import com.melrolor.sdk.api.utils.DensityUtils;
import com.melrolor.sdk.api.utils.Logger;
import com.melrolor.sdk.api.utils.StringUtils;
import com.melrolor.sdk.api.bean.ShareInfo;
import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.bean.Users;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OkHttp 网络请求的统一封装。
 */
public enum ApiClient {

    /**
     * The only instance; the enum guarantees that the constructor, and so the client setup, runs
     * exactly once.
     */
    API;

    /**
     * Every request in this class goes through newCall on this one client, so all calls share its
     * dispatcher and connection pool, and cancelAll reaches all of them.
     */
    private final OkHttpClient httpClient;
    /**
     * Read on every resolveUrl call, so a change affects only requests whose URL is resolved after
     * it; requests already built keep their host.
     */
    private boolean testMode = false;

    /**
     * Content type for every POST body built here; all bodies are the serialised JSONObject
     * string.
     */
    private static final MediaType jsonMediaType =
            MediaType.parse("application/json; charset=utf-8");
    private final MediaType textMediaType =
            MediaType.parse("text/plain; charset=utf-8");

    public void setTestMode(boolean isTest) {
        testMode = isTest;
    }

    /**
     * Static and assigned only in buildBaseParams, where it is loaded from the store on first use
     * and never reloaded, so later changes to the stored parameter string are not seen by this
     * class. It is kept as a string so each call parses a fresh JSONObject and per-request puts
     * never leak into the cache.
     */
    private static String cachedBaseParams;

    /**
     * Runs once when the enum is initialised; timeouts and the optional logging interceptor are
     * fixed for the life of the process.
     */
    ApiClient() {
        LogInterceptor logInterceptor = new LogInterceptor();
        // BODY level, so when the interceptor is installed it covers request and response bodies,
        // not just headers.
        logInterceptor.setLevel(LogInterceptor.LogLevel.BODY);

        OkHttpClient.Builder builder = createBuilder();
        // 30000 ms, that is 30 seconds, applied alike to read, write and connect.
        builder.readTimeout(30000L, TimeUnit.MILLISECONDS);
        builder.writeTimeout(30000L, TimeUnit.MILLISECONDS);
        builder.connectTimeout(30000L, TimeUnit.MILLISECONDS);
        // Logger.debugMode is read only here, so switching it later neither adds nor removes
        // logging from the already built client.
        if (Logger.debugMode) {
            builder.addInterceptor(logInterceptor);
        }
        httpClient = builder.build();
    }

    /**
     * Kept as its own factory; the constructor applies timeouts and interceptors to whatever
     * builder this returns.
     */
    private OkHttpClient.Builder createBuilder() {
        return new OkHttpClient.Builder();
    }

    // 把 "/app"、"/login" 等前缀换成对应域名；测试模式下改用 http 和测试域名
    public String resolveUrl(String path) {
        // Only the first matching prefix is rewritten, and the prefix is cut by its length before
        // the host is prepended; for example "/login/Sms/smsSend" drops 6 characters and becomes
        // the login host plus "/Sms/smsSend". A path matching no prefix, such as an absolute URL,
        // is left as it is.
        String url = path;
        // The test branch repeats the same prefix mapping and then rewrites scheme and host on the
        // result.
        if (testMode) {
            if (url.startsWith("/app")) url = "https://app.gamesdk.example" + url.substring(4, url.length());
            else if (url.startsWith("/login")) url = "https://login.gamesdk.example" + url.substring(6, url.length());
            else if (url.startsWith("/pay")) url = "https://pay.gamesdk.example" + url.substring(4, url.length());
            else if (url.startsWith("/h5api")) url = "https://h5api.gamesdk.example" + url.substring(6, url.length());
            else if (url.startsWith("/ad")) url = "https://ad.gamesdk.example" + url.substring(3, url.length());
            // replaceFirst changes only the first "https", which is the scheme, while replace
            // rewrites every occurrence of the domain suffix. This also applies to unmatched
            // absolute URLs, so a full https URL on that domain is also turned into http on the
            // test host.
            return url.replaceFirst("https", "http").replace("gamesdk.example", "sdktest.gamesdk.example");
        } else {
            if (url.startsWith("/app")) url = "https://app.gamesdk.example" + url.substring(4, url.length());
            else if (url.startsWith("/login")) url = "https://login.gamesdk.example" + url.substring(6, url.length());
            else if (url.startsWith("/pay")) url = "https://pay.gamesdk.example" + url.substring(4, url.length());
            else if (url.startsWith("/h5api")) url = "https://h5api.gamesdk.example" + url.substring(6, url.length());
            else if (url.startsWith("/ad")) url = "https://ad.gamesdk.example" + url.substring(3, url.length());
        }
        return url;
    }

    /**
     * Returns a new object on every call, so callers may add and remove keys freely; null is
     * returned only when the cached string fails to parse as JSON.
     */
    public JSONObject buildBaseParams(Context context) {
        // Lazy one-time load from the store; later calls reuse the string.
        if (cachedBaseParams == null) {
            cachedBaseParams = SdkPreferenceStore.getInstance().getHttpParameter(context);
        }
        try {
            // The cached string supplies fields such as device_id that reportInstall later reads
            // for its sign.
            JSONObject jsonObject = new JSONObject(cachedBaseParams);
            jsonObject.put("game_id", SdkPreferenceStore.getInstance().getString(context, "game_id"));
            jsonObject.put("channel_id", SdkPreferenceStore.getInstance().getString(context, "channel_id"));
            // The secret is put into the object only so callers can read it while computing their
            // sign; every sending path must remove it before the body is serialised.
            jsonObject.put("gzyx_sign", SdkPreferenceStore.getInstance().getString(context, "gzyx_sign"));
            // A fresh timestamp for each call; signs that include it read it back from this
            // object, so the signed value and the sent value match.
            jsonObject.put("timestamp", StringUtils.getTimestamp());
            jsonObject.put("device_oaid", SdkPreferenceStore.getInstance().getDeviceOaid(context));
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
            // Callers treat null as "cannot build a request", and most of them return without
            // touching their callback.
            return null;
        }
    }

    /**
     * Sends a one-time install report, guarded by the stored "userInstall" flag.
     */
    public void reportInstall(Context context, ApiCallback apiCallback) {
        String isInstall = SdkPreferenceStore.getInstance().getString(context, "userInstall");
        // Both "0" and "1" stop the report; only a missing or different value lets it go ahead.
        if ("0".equals(isInstall)) {
            Logger.log("/app/InstallData/userInstall已成功调用接口-----");
            return;
        } else if ("1".equals(isInstall)) {
            Logger.log("/app/InstallData/userInstall请求已调用过-----");
            return;
        } else {
            // The flag is written as "1" before the request is even built, so a second call
            // returns at the "1" branch even if this request later fails.
            SdkPreferenceStore.getInstance().saveString(context, "userInstall", "1");
        }
        // A null here returns after the flag was already set, so the report is not tried again on
        // the next call.
        JSONObject jsonObject = buildBaseParams(context);
        if (jsonObject == null) return;
        try {
            // sign = md5(game_id + channel_id + device_id + secret), where device_id comes from
            // the cached base string. If any key is missing, getString throws, the exception is
            // caught, and the body is sent without a sign.
            jsonObject.put("sign", StringUtils.md5(jsonObject.getString("game_id") +
                    jsonObject.getString("channel_id") + jsonObject.getString("device_id") +
                    jsonObject.getString("gzyx_sign")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Removed after signing and before toString, so the secret never appears in the body or in
        // the log line.
        jsonObject.remove("gzyx_sign");
        Logger.log("/app/InstallData/userInstall请求==" + jsonObject.toString());
        RequestBody body = RequestBody.create(jsonMediaType, jsonObject.toString());
        Request request = new Request.Builder().url(resolveUrl("/app/InstallData/userInstall")).post(body).build();
        // The caller's ApiCallback serves as the OkHttp callback, so its methods run on OkHttp's
        // dispatcher thread, not the caller's.
        httpClient.newCall(request).enqueue(apiCallback);
    }

    /**
     * Builds its body from scratch instead of from buildBaseParams, so it carries no device_oaid,
     * no secret and no sign.
     */
    public void getLatestVersion(Context context, ApiCallback apiCallback) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("game_id", SdkPreferenceStore.getInstance().getString(context, "game_id"));
            jsonObject.put("channel_id", SdkPreferenceStore.getInstance().getString(context, "channel_id"));
            jsonObject.put("timestamp", StringUtils.getTimestamp());
            jsonObject.put("os_version", DensityUtils.getOsVersion());
            jsonObject.put("device_model", DensityUtils.getDeviceModel());
            jsonObject.put("device_type", "android");
            jsonObject.put("app_bundle_identifier", context.getPackageName());
            // The same fixed sdk_version and sdk_type values are also sent by loadDynamicInit; the
            // two bodies need to be changed together.
            jsonObject.put("sdk_version", "2.32");
            jsonObject.put("sdk_type", "android_sy");
            jsonObject.put("app_version", DensityUtils.getAppVersion(context));
            Logger.log("/app/Version/lastest请求==" + jsonObject.toString());
            RequestBody body = RequestBody.create(jsonMediaType, jsonObject.toString());
            Request request = new Request.Builder().url(resolveUrl("/app/Version/lastest")).post(body).build();
            httpClient.newCall(request).enqueue(apiCallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cache-first load: stored data is delivered at once with code 0, and the network is used only
     * when nothing is stored or isForce is true.
     */
    public void loadDynamicInit(final Context context, boolean isForce, final ApiListener listener) {
        final JSONObject cache = SdkPreferenceStore.getInstance().getDynamicInitData(context);
        // With a stored copy and isForce false, the method returns after the callback and sends no
        // request.
        if (cache != null) {
            listener.onSuccess(0, cache.toString());
            if (!isForce) return;
        }
        // Like getLatestVersion, this body is built from scratch, without base params or a sign.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("game_id", SdkPreferenceStore.getInstance().getString(context, "game_id"));
            jsonObject.put("channel_id", SdkPreferenceStore.getInstance().getString(context, "channel_id"));
            jsonObject.put("timestamp", StringUtils.getTimestamp());
            jsonObject.put("os_version", DensityUtils.getOsVersion());
            jsonObject.put("device_model", DensityUtils.getDeviceModel());
            jsonObject.put("device_type", "android");
            jsonObject.put("app_bundle_identifier", context.getPackageName());
            jsonObject.put("sdk_version", "2.32");
            jsonObject.put("sdk_type", "android_sy");
            jsonObject.put("app_version", DensityUtils.getAppVersion(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.log("/app/AppInit/dynamicInitData请求==" + jsonObject.toString());
        RequestBody body = RequestBody.create(jsonMediaType, jsonObject.toString());
        Request request = new Request.Builder().url(resolveUrl("/app/AppInit/dynamicInitData")).post(body).build();
        httpClient.newCall(request).enqueue(new ApiCallback() {
            @Override protected Object convert(JSONObject obj) { return obj; }
            // The response JSON is passed through unchanged by convert and cast back here.
            @Override protected void onSuccess(Object data) { this.handleSuccess((JSONObject) data); }
            protected void handleSuccess(JSONObject jsonObject) {
                try {
                    JSONObject dataObj = jsonObject.getJSONObject("data");
                    // Only a "data" object with a non-null "app_setting" object counts as valid;
                    // the whole data object, not just app_setting, is stored and later used by
                    // thirdPartyLogin.
                    if (dataObj != null && !dataObj.isNull("app_setting") && dataObj.getJSONObject("app_setting") != null) {
                        SdkPreferenceStore.getInstance().saveDynamicInitData(context, dataObj.toString());
                        // Code -1 marks a fresh network result. The listener is called only when
                        // no stored copy was delivered earlier, so a forced refresh with a cache
                        // just updates the store.
                        if (cache == null) listener.onSuccess(-1, dataObj.toString());
                        return;
                    }
                } catch (JSONException e) { e.printStackTrace(); }
                // Reached when data lacks app_setting or parsing fails; unlike the error paths
                // below, this call is not gated on the cache.
                listener.onFailure(-1, "数据异常");
            }
            @Override protected void onError(JSONObject jsonObject) {
                // Server error and transport failure are reported only when the listener has not
                // already been served from the cache; a missing "msg" falls back to a generic
                // message.
                try { if (cache == null) listener.onFailure(-1, jsonObject.getString("msg")); }
                catch (JSONException e) { e.printStackTrace(); listener.onFailure(-1, "请求异常，请重试"); }
            }
            @Override protected void onFailure(String msg) { if (cache == null) listener.onFailure(-1, msg); }
            @Override protected void onFinish() {}
        });
    }

    /**
     * Reports a control click with a user_id that depends on the control and on whether ind is
     * set.
     */
    public void reportAdClick(Context context, String controlCode, String ind) {
        boolean isRegister = SdkPreferenceStore.getInstance().getBoolean(context, "gzyx_sdk_isRegister");
        // Once the stored register flag is true, every later click report is skipped.
        if (isRegister) return;
        JSONObject jsonObject = buildBaseParams(context);
        if (jsonObject == null) return;
        try {
            jsonObject.put("control_code", controlCode);
            jsonObject.put("click_num", 1);
            jsonObject.put("click_time", StringUtils.getCurrentTime());
            // A non-empty ind always sends user_id "0"; otherwise, any control outside the seven
            // register, login and forget-password buttons also sends "0".
            if (!TextUtils.isEmpty(ind)) {
                jsonObject.put("user_id", "0");
            } else if (!"reg_btn_confirm_reg".equals(controlCode) &&
                    !"reg_btn_wx".equals(controlCode) &&
                    !"reg_btn_qq".equals(controlCode) &&
                    !"login_btn_login".equals(controlCode) &&
                    !"login_btn_wx".equals(controlCode) &&
                    !"login_btn_qq".equals(controlCode) &&
                    !"forget_btn_confirm_modify".equals(controlCode)) {
                jsonObject.put("user_id", "0");
            } else {
                // For those seven buttons the stored user id is sent. For example, "login_btn_qq"
                // with empty ind and stored user id "123" sends "123" and sets the register flag,
                // which stops all further click reports; without a stored id it sends "-1".
                Users user = SdkPreferenceStore.getInstance().getUser(context);
                if (user != null && !TextUtils.isEmpty(user.getUser_id())) {
                    jsonObject.put("user_id", user.getUser_id());
                    // The flag is set before the request completes, so a failed send is not
                    // retried by later clicks.
                    SdkPreferenceStore.getInstance().saveBoolean(context, "gzyx_sdk_isRegister", true);
                } else {
                    jsonObject.put("user_id", "-1");
                }
            }
        } catch (JSONException e) { e.printStackTrace(); }
        // This report carries no sign; the secret is only stripped.
        jsonObject.remove("gzyx_sign");
        Logger.log("/ad/appClick/click请求==" + jsonObject.toString());
        RequestBody body = RequestBody.create(jsonMediaType, jsonObject.toString());
        Request request = new Request.Builder().url(resolveUrl("/ad/appClick/click")).post(body).build();
        // Every outcome of this report is ignored, so callers get no feedback.
        httpClient.newCall(request).enqueue(new ApiCallback() {
            @Override protected Object convert(JSONObject obj) { return obj; }
            @Override protected void onSuccess(Object data) { this.handleSuccess((JSONObject) data); }
            @Override protected void onFinish() {}
            @Override protected void onFailure(String msg) {}
            @Override protected void onError(JSONObject obj) {}
            protected void handleSuccess(JSONObject jsonObject) {}
        });
    }

    /**
     * Sends a conversion record; it is not signed, and the secret is removed before sending.
     */
    public void reportConvert(Context context, String source, int type, String identify) {
        JSONObject jsonObject = buildBaseParams(context);
        if (jsonObject == null) return;
        try {
            Users user = SdkPreferenceStore.getInstance().getUser(context);
            // user_id is added only when a user is stored; otherwise the key is absent.
            if (user != null) jsonObject.put("user_id", user.getUser_id());
            // The stored user's reg_id replaces the caller's identify only when type is 1 and a
            // user exists; for example, type 2, or type 1 with no user, sends the identify
            // argument unchanged.
            if (type != 1 || user == null) jsonObject.put("identify", identify);
            else jsonObject.put("identify", user.getReg_id());
            jsonObject.put("convert_type", type);
            jsonObject.put("source", source);
            // notify_status is always 2 for this report.
            jsonObject.put("notify_status", 2);
        } catch (JSONException e) { e.printStackTrace(); }
        jsonObject.remove("gzyx_sign");
        Logger.log("/ad/promotion/convert_log请求==" + jsonObject.toString());
        RequestBody body = RequestBody.create(jsonMediaType, jsonObject.toString());
        Request request = new Request.Builder().url(resolveUrl("/ad/promotion/convert_log")).post(body).build();
        httpClient.newCall(request).enqueue(new ApiCallback() {
            @Override protected Object convert(JSONObject obj) { return obj; }
            @Override protected void onSuccess(Object data) { this.handleSuccess((JSONObject) data); }
            @Override protected void onFinish() {}
            @Override protected void onFailure(String msg) {}
            @Override protected void onError(JSONObject obj) {}
            protected void handleSuccess(JSONObject jsonObject) {}
        });
    }

    /**
     * Precondition: loadDynamicInit must already have stored data containing app_setting. The
     * chained calls throw NullPointerException if nothing is stored, and that is not caught here,
     * because only JSONException is handled.
     */
    public void thirdPartyLogin(Context context, UserLogin user, ApiCallback apiCallback) {
        JSONObject jsonObject = buildBaseParams(context);
        if (jsonObject == null) return;
        try {
            // Exactly "QQ" picks qq_appid; any other source, including a different case, picks
            // wx_appid. getSource must not return null.
            if (user.getSource().equals("QQ")) {
                String qqAppid = SdkPreferenceStore.getInstance().getDynamicInitData(context).getJSONObject("app_setting").getString("qq_appid");
                jsonObject.put("appid", qqAppid);
            } else {
                String wxAppid = SdkPreferenceStore.getInstance().getDynamicInitData(context).getJSONObject("app_setting").getString("wx_appid");
                jsonObject.put("appid", wxAppid);
            }
            jsonObject.put("openid", user.getOpenid());
            jsonObject.put("unionid", user.getUnionid());
            jsonObject.put("access_token", user.getAccessToken());
            jsonObject.put("nickname", user.getNickname());
            jsonObject.put("sex", user.getSex());
            jsonObject.put("country", user.getCountry());
            jsonObject.put("province", user.getProvince());
            jsonObject.put("headimgurl", user.getHeadimgurl());
            jsonObject.put("source", user.getSource());
            // sign = md5(openid + game_id + channel_id + source + secret); the profile fields and
            // access_token are sent but not signed.
            jsonObject.put("sign", StringUtils.md5(user.getOpenid() + jsonObject.getString("game_id") +
                    jsonObject.getString("channel_id") + user.getSource() +
                    jsonObject.getString("gzyx_sign")));
        } catch (JSONException e) { e.printStackTrace(); }
        jsonObject.remove("gzyx_sign");
        Logger.log("/login/AuthLogin/login请求==" + jsonObject.toString());
        RequestBody body = RequestBody.create(jsonMediaType, jsonObject.toString());
        Request request = new Request.Builder().url(resolveUrl("/login/AuthLogin/login")).post(body).build();
        httpClient.newCall(request).enqueue(apiCallback);
    }

    /**
     * Account login or registration; getIsLogin must not be null, because equals is called on it.
     */
    public void accountLogin(Context context, UserLogin user, ApiCallback apiCallback) {
        JSONObject jsonObject = buildBaseParams(context);
        if (jsonObject == null) return;
        try {
            jsonObject.put("user_name", user.getUserName());
            jsonObject.put("user_password", user.getPassword());
            jsonObject.put("verify_code", user.getVerifyCode());
            String source = user.getSource();
            // When is_login is "1", source becomes null. Putting null into an org.json object
            // removes the key, so no source is sent, while string concatenation turns null into
            // "null" in the sign.
            if (user.getIsLogin().equals("1")) source = null;
            jsonObject.put("source", source);
            jsonObject.put("is_login", user.getIsLogin());
            // ad_url_id comes from the store and is sent but is not part of the sign.
            jsonObject.put("ad_url_id", SdkPreferenceStore.getInstance().getString(context, "ad_url_id"));
            // For example, user name "u1" with is_login "1" signs md5("u1" + game_id + channel_id
            // + "null" + secret).
            jsonObject.put("sign", StringUtils.md5(user.getUserName() + jsonObject.getString("game_id") +
                    jsonObject.getString("channel_id") + source +
                    jsonObject.getString("gzyx_sign")));
        } catch (JSONException e) { e.printStackTrace(); }
        jsonObject.remove("gzyx_sign");
        Logger.log("/login/AccountLogin/login请求==" + jsonObject.toString());
        RequestBody body = RequestBody.create(jsonMediaType, jsonObject.toString());
        Request request = new Request.Builder().url(resolveUrl("/login/AccountLogin/login")).post(body).build();
        httpClient.newCall(request).enqueue(apiCallback);
    }

    /**
     * The caller's timestamp overwrites the base timestamp, so the same value is both sent and
     * signed.
     */
    public void sendSms(Context context, String phone, String timestamp, ApiCallback apiCallback) {
        JSONObject jsonObject = buildBaseParams(context);
        if (jsonObject == null) return;
        try {
            jsonObject.put("user_name", phone);
            jsonObject.put("timestamp", timestamp);
            // sign = md5(phone + timestamp + game_id + secret); channel_id is sent but not signed
            // here.
            jsonObject.put("sign", StringUtils.md5(phone + timestamp +
                    jsonObject.getString("game_id") +
                    jsonObject.getString("gzyx_sign")));
        } catch (JSONException e) { e.printStackTrace(); }
        jsonObject.remove("gzyx_sign");
        Logger.log("/login/Sms/smsSend请求==" + jsonObject.toString());
        RequestBody body = RequestBody.create(jsonMediaType, jsonObject.toString());
        Request request = new Request.Builder().url(resolveUrl("/login/Sms/smsSend")).post(body).build();
        httpClient.newCall(request).enqueue(apiCallback);
    }

    /**
     * Password reset by verify code; the new password travels as new_user_password.
     */
    public void changePassword(Context context, UserLogin user, ApiCallback apiCallback) {
        JSONObject jsonObject = buildBaseParams(context);
        if (jsonObject == null) return;
        try {
            jsonObject.put("user_name", user.getUserName());
            jsonObject.put("new_user_password", user.getPassword());
            jsonObject.put("verify_code", user.getVerifyCode());
            // Only user name, verify code and secret are signed; the new password is not part of
            // the sign.
            jsonObject.put("sign", StringUtils.md5(user.getUserName() + user.getVerifyCode() +
                    jsonObject.getString("gzyx_sign")));
        } catch (JSONException e) { e.printStackTrace(); }
        jsonObject.remove("gzyx_sign");
        Logger.log("/login/Account/changePassword请求==" + jsonObject.toString());
        RequestBody body = RequestBody.create(jsonMediaType, jsonObject.toString());
        Request request = new Request.Builder().url(resolveUrl("/login/Account/changePassword")).post(body).build();
        httpClient.newCall(request).enqueue(apiCallback);
    }

    /**
     * Forwards caller-supplied game data on top of the base params, without a sign.
     */
    @SuppressWarnings("unchecked")
    public void recordGameData(Context context, JSONObject param, final ApiCallback<JSONObject> apiCallback) {
        JSONObject jsonObject = buildBaseParams(context);
        if (jsonObject == null) return;
        // timestamp and the secret are both stripped, so the body carries only the remaining base
        // fields plus the caller's fields.
        jsonObject.remove("timestamp");
        jsonObject.remove("gzyx_sign");
        // mergeJson writes the caller's fields into the base object, so a caller key with the same
        // name replaces the base value, and every value is sent as a string.
        jsonObject = mergeJson(param, jsonObject);
        Logger.log("/app/GameClientData/record请求==" + jsonObject.toString());
        RequestBody body = RequestBody.create(jsonMediaType, jsonObject.toString());
        Request request = new Request.Builder().url(resolveUrl("/app/GameClientData/record")).post(body).build();
        httpClient.newCall(request).enqueue(apiCallback);
    }

    @SuppressWarnings("unchecked")
    public void createRole(Context context, JSONObject param, final ApiCallback<JSONObject> apiCallback) {
        JSONObject jsonObject = buildBaseParams(context);
        if (jsonObject == null) return;
        jsonObject.remove("timestamp");
        jsonObject.remove("gzyx_sign");
        jsonObject = mergeJson(param, jsonObject);
        Logger.log("/h5api/Player/iosSdkCreateRole请求==" + jsonObject.toString());
        RequestBody body = RequestBody.create(jsonMediaType, jsonObject.toString());
        Request request = new Request.Builder().url(resolveUrl("/h5api/Player/iosSdkCreateRole")).post(body).build();
        httpClient.newCall(request).enqueue(apiCallback);
    }

    @SuppressWarnings("unchecked")
    public void updateRole(Context context, JSONObject param, final ApiCallback<JSONObject> apiCallback) {
        JSONObject jsonObject = buildBaseParams(context);
        if (jsonObject == null) return;
        jsonObject.remove("timestamp");
        jsonObject.remove("gzyx_sign");
        jsonObject = mergeJson(param, jsonObject);
        Logger.log("/h5api/Player/updateRole请求==" + jsonObject.toString());
        RequestBody body = RequestBody.create(jsonMediaType, jsonObject.toString());
        Request request = new Request.Builder().url(resolveUrl("/h5api/Player/updateRole")).post(body).build();
        httpClient.newCall(request).enqueue(apiCallback);
    }

    /**
     * Unlike most callers here, it reports its early exits to the callback, calling onFailure and
     * then onFinish without making a network call.
     */
    public void authIdCard(Context context, String name, String idCard, String type, ApiCallback apiCallback) {
        JSONObject jsonObject = buildBaseParams(context);
        if (jsonObject == null) {
            apiCallback.onFailure("初始化错误请退出重试或联系客服");
            apiCallback.onFinish();
            return;
        }
        try {
            jsonObject.put("name", name);
            jsonObject.put("id_card", idCard);
            jsonObject.put("type", type);
            Users user = SdkPreferenceStore.getInstance().getUser(context);
            // A stored user is required because its user_id is sent with the request.
            if (user == null) {
                apiCallback.onFailure("未登录不能实名认证");
                apiCallback.onFinish();
                return;
            } else {
                jsonObject.put("user_id", user.getUser_id());
            }
            // sign = md5(name + idCard + secret); type and user_id are sent but not signed.
            jsonObject.put("sign", StringUtils.md5(name + idCard + jsonObject.getString("gzyx_sign")));
            jsonObject.remove("gzyx_sign");
        } catch (JSONException e) { e.printStackTrace(); }
        Logger.log("/app/AuthIdCard/auth请求==" + jsonObject.toString());
        RequestBody body = RequestBody.create(jsonMediaType, jsonObject.toString());
        Request request = new Request.Builder().url(resolveUrl("/app/AuthIdCard/auth")).post(body).build();
        httpClient.newCall(request).enqueue(apiCallback);
    }

    /**
     * Serves stored share content first and always refreshes it from the network.
     */
    public void shareContent(Context context, final ApiListener listener) {
        final ShareInfo shareInfo = SdkPreferenceStore.getInstance().getShareContent(context);
        // When content is stored, success with code 0 and null data is reported at once, yet the
        // request below is still sent to refresh the store.
        if (shareInfo != null) listener.onSuccess(0, null);
        JSONObject jsonObject = buildBaseParams(context);
        // This return can come after the cached success above, in which case the listener has
        // already been notified.
        if (jsonObject == null) return;
        jsonObject.remove("gzyx_sign");
        Logger.log("/app/Share/shareContent请求==" + jsonObject.toString());
        RequestBody body = RequestBody.create(jsonMediaType, jsonObject.toString());
        Request request = new Request.Builder().url(resolveUrl("/app/Share/shareContent")).post(body).build();
        httpClient.newCall(request).enqueue(new ApiCallback() {
            @Override protected Object convert(JSONObject obj) { return obj; }
            @Override protected void onSuccess(Object data) { this.handleSuccess((JSONObject) data); }
            protected void handleSuccess(JSONObject jsonObject) {
                SdkPreferenceStore.getInstance().saveShareContent(context, jsonObject);
                // The response is saved in any case, but the listener is notified only if it was
                // not already served from the store, so success is reported once.
                if (shareInfo == null) listener.onSuccess(0, null);
            }
            // Errors and failures are forwarded whether or not a stored copy was already reported.
            @Override protected void onError(JSONObject jsonObject) { listener.onFailure(0, jsonObject.toString()); }
            @Override protected void onFailure(String msg) { listener.onFailure(0, msg); }
            @Override protected void onFinish() {}
        });
    }

    /**
     * Each early exit calls only onFinish, without onFailure, so callers that clean up in onFinish
     * still run their cleanup.
     */
    public void getOrderState(Context context, String orderNo, ApiCallback apiCallback) {
        if (TextUtils.isEmpty(orderNo)) { apiCallback.onFinish(); return; }
        Users user = SdkPreferenceStore.getInstance().getUser(context);
        if (user == null) { apiCallback.onFinish(); return; }
        JSONObject jsonObject = buildBaseParams(context);
        if (jsonObject == null) { apiCallback.onFinish(); return; }
        try {
            jsonObject.put("user_id", user.getUser_id());
            jsonObject.put("order_id", orderNo);
            // sign = md5(orderNo + user_id + timestamp + secret), using the base timestamp that is
            // also sent.
            jsonObject.put("sign", StringUtils.md5(orderNo + user.getUser_id() +
                    jsonObject.getString("timestamp") + jsonObject.getString("gzyx_sign")));
            jsonObject.remove("gzyx_sign");
            Logger.log("/app/payOrder/getOrderStateById请求==" + jsonObject.toString());
            RequestBody body = RequestBody.create(jsonMediaType, jsonObject.toString());
            Request request = new Request.Builder().url(resolveUrl("/app/payOrder/getOrderStateById")).post(body).build();
            httpClient.newCall(request).enqueue(apiCallback);
        } catch (JSONException e) { e.printStackTrace(); apiCallback.onFinish(); }
    }

    /**
     * A paged list request signed with the generic sorted-parameter sign.
     */
    public void getGameList(Context context, int page, ApiCallback apiCallback) {
        JSONObject jsonObject = buildBaseParams(context);
        if (jsonObject == null) return;
        try {
            // Sent as a string, for example page 2 becomes "2".
            jsonObject.put("page", String.valueOf(page));
            // The secret must be removed before sign(), which appends it itself as the final
            // "secret=" part; left in, it would also be signed as an ordinary field and sent.
            jsonObject.remove("gzyx_sign");
            jsonObject.put("sign", sign(context, jsonObject));
        } catch (JSONException e) { e.printStackTrace(); }
        Logger.log("/app/game/gameDownload请求==" + jsonObject.toString());
        RequestBody body = RequestBody.create(jsonMediaType, jsonObject.toString());
        Request request = new Request.Builder().url(resolveUrl("/app/game/gameDownload")).post(body).build();
        httpClient.newCall(request).enqueue(apiCallback);
    }

    /**
     * Reports a missing base or a missing stored login through onFailure and then onFinish,
     * without a request.
     */
    public void getUserInfo(Context context, ApiCallback apiCallback) {
        JSONObject jsonObject = buildBaseParams(context);
        if (jsonObject == null) { apiCallback.onFailure("未初始化"); apiCallback.onFinish(); return; }
        try {
            // Looked up with the application context.
            UserLogin user = SdkPreferenceStore.getInstance().getDefaultUserLogin(context.getApplicationContext());
            if (user == null) { apiCallback.onFailure("请登录"); apiCallback.onFinish(); return; }
            String userName = user.getUserName();
            // The identity falls back from user name to unionid to openid, so third-party logins
            // without a user name still send an identifier.
            if (TextUtils.isEmpty(userName)) {
                userName = user.getUnionid();
                if (TextUtils.isEmpty(userName)) userName = user.getOpenid();
            }
            jsonObject.put("user_name", userName);
            // sign = md5(userName + game_id + timestamp + secret).
            jsonObject.put("sign", StringUtils.md5(userName + jsonObject.getString("game_id") +
                    jsonObject.getString("timestamp") + jsonObject.getString("gzyx_sign")));
            jsonObject.remove("gzyx_sign");
        } catch (JSONException e) { e.printStackTrace(); }
        Logger.log("/login/account/getUserInfo请求==" + jsonObject.toString());
        RequestBody body = RequestBody.create(jsonMediaType, jsonObject.toString());
        Request request = new Request.Builder().url(resolveUrl("/login/account/getUserInfo")).post(body).build();
        httpClient.newCall(request).enqueue(apiCallback);
    }

    /**
     * Decides between stored account info and a fresh getUserInfo call, and stores fresh results
     * for later use.
     */
    public void loadUserData(final Context context, boolean isForce, final ApiListener listener) {
        final JSONObject cache = SdkPreferenceStore.getInstance().getAccountUserInfo(context);
        // The stored copy is used only when all three hold: not forced, the store does not allow a
        // new request, and a copy exists. In every other case the network is used.
        if (!isForce && !SdkPreferenceStore.getInstance().isRequestAllowed(context) && cache != null) {
            listener.onSuccess(0, cache.toString());
            return;
        }
        getUserInfo(context, new ApiCallback() {
            @Override protected Object convert(JSONObject obj) { return obj; }
            @Override protected void onSuccess(Object data) { this.handleSuccess((JSONObject) data); }
            protected void handleSuccess(JSONObject jsonObject) {
                try {
                    JSONObject dataObj = jsonObject.getJSONObject("data");
                    if (dataObj != null) {
                        // Saved before the listener runs, so code reading the stored account info
                        // during the callback sees the new data; both paths report code 0.
                        SdkPreferenceStore.getInstance().saveAccountUserInfo(context, dataObj.toString());
                        listener.onSuccess(0, dataObj.toString());
                        return;
                    }
                } catch (JSONException e) { e.printStackTrace(); }
                // Reached when "data" is missing or fails to parse; every failure path here uses
                // code -1.
                listener.onFailure(-1, "data异常");
            }
            @Override protected void onError(JSONObject jsonObject) { listener.onFailure(-1, jsonObject.toString()); }
            @Override protected void onFailure(String msg) { listener.onFailure(-1, msg); }
            @Override protected void onFinish() {}
        });
    }

    /**
     * Two-step call: first obtains user_key through loadUserData, then sends the verify code
     * request from inside that callback.
     */
    public void sendPhoneCode(final Context context, boolean forceRefresh, final String phoneNumber, final ApiCallback callback) {
        loadUserData(context, forceRefresh, new ApiListener() {
            @Override public void onSuccess(int code, String data) {
                // Built only after user data is available, so the base timestamp is taken at send
                // time, not at the time of the first call.
                JSONObject jsonObject = buildBaseParams(context);
                try {
                    // user_key is read from the account info, whether it came from the store or
                    // from a fresh response; if it is missing, the JSON path below reports
                    // failure.
                    String userKey = new JSONObject(data).getString("user_key");
                    jsonObject.put("user_key", userKey);
                    jsonObject.put("phone_number", phoneNumber);
                    // An empty phone number selects type 1, and any non-empty number selects type
                    // 2.
                    if (TextUtils.isEmpty(phoneNumber)) jsonObject.put("type", 1);
                    else jsonObject.put("type", 2);
                    jsonObject.remove("gzyx_sign");
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFailure("user_key异常，请重试或联系客服");
                    callback.onFinish();
                    return;
                }
                Logger.log("/login/account/sendPhoneVerifyCode请求==" + jsonObject.toString());
                RequestBody body = RequestBody.create(jsonMediaType, jsonObject.toString());
                Request request = new Request.Builder().url(resolveUrl("/login/account/sendPhoneVerifyCode")).post(body).build();
                httpClient.newCall(request).enqueue(callback);
            }
            // The original failure message from loadUserData is dropped and replaced by a fixed
            // message.
            @Override public void onFailure(int code, String msg) {
                callback.onFailure("接口数据获取异常，请重试或联系客服");
                callback.onFinish();
            }
        });
    }

    /**
     * Never forces a refresh, so a stored user_key may be used when the store disallows a new
     * request; the request is not signed.
     */
    public void setPhoneNumber(final Context context, final String phoneNumber, final String code,
                               final String isRemove, final ApiCallback callback) {
        loadUserData(context, false, new ApiListener() {
            @Override public void onSuccess(int resultCode, String data) {
                JSONObject jsonObject = buildBaseParams(context);
                try {
                    String userKey = new JSONObject(data).getString("user_key");
                    jsonObject.put("user_key", userKey);
                    jsonObject.put("phone_number", phoneNumber);
                    jsonObject.put("verify_code", code);
                    // isRemove is sent only when it is non-empty; otherwise the key is absent.
                    if (!TextUtils.isEmpty(isRemove)) jsonObject.put("isRemove", isRemove);
                    jsonObject.remove("gzyx_sign");
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFailure("user_key异常，请重试或联系客服");
                    callback.onFinish();
                    return;
                }
                Logger.log("/login/account/setPhoneNumber请求==" + jsonObject.toString());
                RequestBody body = RequestBody.create(jsonMediaType, jsonObject.toString());
                Request request = new Request.Builder().url(resolveUrl("/login/account/setPhoneNumber")).post(body).build();
                httpClient.newCall(request).enqueue(callback);
            }
            @Override public void onFailure(int resultCode, String msg) {
                callback.onFailure("接口数据获取异常，请重试或联系客服");
                callback.onFinish();
            }
        });
    }

    /**
     * Same user_key chain as setPhoneNumber, sending only the verify code.
     */
    public void verifyPhone(final Context context, final String code, final ApiCallback callback) {
        loadUserData(context, false, new ApiListener() {
            @Override public void onSuccess(int resultCode, String data) {
                JSONObject jsonObject = buildBaseParams(context);
                try {
                    String userKey = new JSONObject(data).getString("user_key");
                    jsonObject.put("user_key", userKey);
                    jsonObject.put("verify_code", code);
                    jsonObject.remove("gzyx_sign");
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFailure("user_key异常，请重试或联系客服");
                    callback.onFinish();
                    return;
                }
                Logger.log("/login/account/verifyUserPhone请求==" + jsonObject.toString());
                RequestBody body = RequestBody.create(jsonMediaType, jsonObject.toString());
                Request request = new Request.Builder().url(resolveUrl("/login/account/verifyUserPhone")).post(body).build();
                httpClient.newCall(request).enqueue(callback);
            }
            @Override public void onFailure(int resultCode, String msg) {
                callback.onFailure("接口数据获取异常，请重试或联系客服");
                callback.onFinish();
            }
        });
    }

    /**
     * The user_key chain with an optional forced refresh; all three passwords are sent as given,
     * with no comparison on this side.
     */
    public void changePasswordWithOld(final Context context, boolean forceRefresh,
                                      final String oldPassword, final String newPassword,
                                      final String confirmPassword, final ApiCallback callback) {
        loadUserData(context, forceRefresh, new ApiListener() {
            @Override public void onSuccess(int resultCode, String data) {
                JSONObject jsonObject = buildBaseParams(context);
                try {
                    String userKey = new JSONObject(data).getString("user_key");
                    jsonObject.put("user_key", userKey);
                    jsonObject.put("password_old", oldPassword);
                    jsonObject.put("password", newPassword);
                    jsonObject.put("password_sure", confirmPassword);
                    jsonObject.remove("gzyx_sign");
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFailure("user_key异常，请重新登录或联系客服");
                    callback.onFinish();
                    return;
                }
                Logger.log("/login/account/changePasswordWithOld请求==" + jsonObject.toString());
                RequestBody body = RequestBody.create(jsonMediaType, jsonObject.toString());
                Request request = new Request.Builder().url(resolveUrl("/login/account/changePasswordWithOld")).post(body).build();
                httpClient.newCall(request).enqueue(callback);
            }
            @Override public void onFailure(int resultCode, String msg) {
                callback.onFailure("接口数据获取异常，请重试或联系客服");
                callback.onFinish();
            }
        });
    }

    /**
     * Requires a stored user; without one it returns silently, and the callback is never called.
     */
    public void getPopMsg(Context context, ApiCallback apiCallback) {
        JSONObject jsonObject = buildBaseParams(context);
        if (jsonObject == null) return;
        try {
            // The secret is removed first, because sign() appends it itself.
            jsonObject.remove("gzyx_sign");
            Users user = SdkPreferenceStore.getInstance().getUser(context);
            if (user == null) return;
            JSONObject acctInfo = SdkPreferenceStore.getInstance().getAccountUserInfo(context);
            // server_id is added only when stored account info has a non-null value, so
            // loadUserData must have run for it to be present.
            if (acctInfo != null && !acctInfo.isNull("server_id")) jsonObject.put("server_id", acctInfo.getString("server_id"));
            jsonObject.put("user_id", user.getUser_id());
            // sign() covers every field present at this point, so any new field must be put before
            // this line to be signed.
            jsonObject.put("sign", sign(context, jsonObject));
            Logger.log("/login/message/getPopMsg请求==" + jsonObject.toString());
            RequestBody body = RequestBody.create(jsonMediaType, jsonObject.toString());
            Request request = new Request.Builder().url(resolveUrl("/login/message/getPopMsg")).post(body).build();
            httpClient.newCall(request).enqueue(apiCallback);
        } catch (JSONException e) { e.printStackTrace(); }
    }

    /**
     * Same as getPopMsg, with msg_id added before signing.
     */
    public void readPopMsg(Context context, String msgId, ApiCallback apiCallback) {
        JSONObject jsonObject = buildBaseParams(context);
        if (jsonObject == null) return;
        try {
            jsonObject.remove("gzyx_sign");
            Users user = SdkPreferenceStore.getInstance().getUser(context);
            if (user == null) return;
            JSONObject acctInfo = SdkPreferenceStore.getInstance().getAccountUserInfo(context);
            if (acctInfo != null && !acctInfo.isNull("server_id")) jsonObject.put("server_id", acctInfo.getString("server_id"));
            jsonObject.put("user_id", user.getUser_id());
            jsonObject.put("msg_id", msgId);
            jsonObject.put("sign", sign(context, jsonObject));
            Logger.log("/login/message/readPopMsg请求==" + jsonObject.toString());
            RequestBody body = RequestBody.create(jsonMediaType, jsonObject.toString());
            Request request = new Request.Builder().url(resolveUrl("/login/message/readPopMsg")).post(body).build();
            httpClient.newCall(request).enqueue(apiCallback);
        } catch (JSONException e) { e.printStackTrace(); }
    }

    /**
     * Same flow as getPopMsg for the user message list endpoint.
     */
    public void getUserMsg(Context context, ApiCallback apiCallback) {
        JSONObject jsonObject = buildBaseParams(context);
        if (jsonObject == null) return;
        try {
            jsonObject.remove("gzyx_sign");
            Users user = SdkPreferenceStore.getInstance().getUser(context);
            if (user == null) return;
            JSONObject acctInfo = SdkPreferenceStore.getInstance().getAccountUserInfo(context);
            if (acctInfo != null && !acctInfo.isNull("server_id")) jsonObject.put("server_id", acctInfo.getString("server_id"));
            jsonObject.put("user_id", user.getUser_id());
            jsonObject.put("sign", sign(context, jsonObject));
            Logger.log("/login/message/getUserMsg请求==" + jsonObject.toString());
            RequestBody body = RequestBody.create(jsonMediaType, jsonObject.toString());
            Request request = new Request.Builder().url(resolveUrl("/login/message/getUserMsg")).post(body).build();
            httpClient.newCall(request).enqueue(apiCallback);
        } catch (JSONException e) { e.printStackTrace(); }
    }

    /**
     * Unlike the other message calls, no server_id is added; msg_id and msg_type are both signed.
     */
    public void readUserMsg(Context context, String msgId, String msgType, ApiCallback apiCallback) {
        JSONObject jsonObject = buildBaseParams(context);
        if (jsonObject == null) return;
        try {
            jsonObject.remove("gzyx_sign");
            Users user = SdkPreferenceStore.getInstance().getUser(context);
            if (user == null) return;
            jsonObject.put("user_id", user.getUser_id());
            jsonObject.put("msg_id", msgId);
            jsonObject.put("msg_type", msgType);
            jsonObject.put("sign", sign(context, jsonObject));
            Logger.log("/login/message/readUserMsg请求==" + jsonObject.toString());
            RequestBody body = RequestBody.create(jsonMediaType, jsonObject.toString());
            Request request = new Request.Builder().url(resolveUrl("/login/message/readUserMsg")).post(body).build();
            httpClient.newCall(request).enqueue(apiCallback);
        } catch (JSONException e) { e.printStackTrace(); }
    }

    /**
     * Requires a stored user; without one it returns with no callback.
     */
    public void connectKefu(Context context, String accountId, ApiCallback apiCallback) {
        JSONObject jsonObject = buildBaseParams(context);
        if (jsonObject == null) return;
        try {
            jsonObject.remove("gzyx_sign");
            Users user = SdkPreferenceStore.getInstance().getUser(context);
            if (user == null) return;
            jsonObject.put("user_id", user.getUser_id());
            jsonObject.put("cid", accountId);
            // The base timestamp is read back, so the signed and the sent value match.
            String timestamp = jsonObject.getString("timestamp");
            // This sign uses a fixed in-code string instead of the stored secret: md5(user_id +
            // accountId + timestamp + that string).
            jsonObject.put("sign", StringUtils.md5(user.getUser_id() + accountId + timestamp + "KEFU_SIGN_SECRET"));
            Logger.log("https://kefu.gamesdk.example/index.php/Sdk/Client/sdkconnect请求==" + jsonObject.toString());
            RequestBody body = RequestBody.create(jsonMediaType, jsonObject.toString());
            // An absolute URL matches no prefix, so in normal mode it is used unchanged, while in
            // test mode resolveUrl still switches it to http and the test host.
            Request request = new Request.Builder().url(resolveUrl("https://kefu.gamesdk.example/index.php/Sdk/Client/sdkconnect")).post(body).build();
            httpClient.newCall(request).enqueue(apiCallback);
        } catch (JSONException e) { e.printStackTrace(); }
    }

    /**
     * Builds a signed GET URL without sending it, and returns null on missing base params, a
     * missing user or a JSON error.
     */
    public String getVipMsgUrl(Context context) {
        JSONObject jsonObject = buildBaseParams(context);
        if (jsonObject == null) return null;
        try {
            Users user = SdkPreferenceStore.getInstance().getUser(context);
            if (user == null) return null;
            jsonObject.put("user_id", user.getUser_id());
            JSONObject acctInfo = SdkPreferenceStore.getInstance().getAccountUserInfo(context);
            if (acctInfo != null && !acctInfo.isNull("server_id")) jsonObject.put("server_id", acctInfo.getString("server_id"));
            jsonObject.remove("gzyx_sign");
            // Signed last, so the query holds every field plus sign.
            jsonObject.put("sign", sign(context, jsonObject));
            return buildQuery(resolveUrl("/login/Message/msgVip"), jsonObject);
        } catch (JSONException e) { e.printStackTrace(); return null; }
    }

    /**
     * The url argument is used as given and not passed through resolveUrl; user_id is optional
     * here.
     */
    public String buildSignedUrl(Context context, String url) {
        JSONObject jsonObject = buildBaseParams(context);
        if (jsonObject == null) return null;
        try {
            Users user = SdkPreferenceStore.getInstance().getUser(context);
            if (user != null) jsonObject.put("user_id", user.getUser_id());
            jsonObject.remove("gzyx_sign");
            jsonObject.put("sign", sign(context, jsonObject));
            return buildQuery(url, jsonObject);
        } catch (JSONException e) { e.printStackTrace(); return null; }
    }

    /**
     * Only base params and their sign go into the query.
     */
    public String qqWebLoginUrl(Context context) {
        JSONObject jsonObject = buildBaseParams(context);
        if (jsonObject == null) return null;
        try {
            jsonObject.remove("gzyx_sign");
            jsonObject.put("sign", sign(context, jsonObject));
            return buildQuery(resolveUrl("/login/authLogin/qqWebLogin"), jsonObject);
        } catch (JSONException e) { e.printStackTrace(); return null; }
    }

    /**
     * Same as qqWebLoginUrl for the WeChat web login endpoint.
     */
    public String wxWebLoginUrl(Context context) {
        JSONObject jsonObject = buildBaseParams(context);
        if (jsonObject == null) return null;
        try {
            jsonObject.remove("gzyx_sign");
            jsonObject.put("sign", sign(context, jsonObject));
            return buildQuery(resolveUrl("/login/authLogin/wxWebLogin"), jsonObject);
        } catch (JSONException e) { e.printStackTrace(); return null; }
    }

    /**
     * OkHttp's Request.Builder throws on a malformed URL; that exception is caught and printed
     * here, and the callback is never called.
     */
    public void enqueueGet(String url, ApiCallback apiCallback) {
        try {
            Request request = new Request.Builder().url(url).build();
            httpClient.newCall(request).enqueue(apiCallback);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Synchronous: it blocks the calling thread, so it cannot run on the Android main thread, and
     * the caller owns and must close the returned Response.
     */
    public Response executeGet(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        return httpClient.newCall(request).execute();
    }

    // ---- 工具方法 ----

    public Map<String, String> toSortedMap(JSONObject jsonObject) {
        // TreeMap orders keys by natural String order, so the sign string does not depend on the
        // JSON insertion order.
        Map<String, String> map = new TreeMap<String, String>();
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            try {
                String key = iterator.next();
                // getString coerces non-string values, for example the number 2 becomes "2"; a key
                // that fails is printed and skipped.
                String value = jsonObject.getString(key);
                map.put(key, value);
            } catch (JSONException e) { e.printStackTrace(); }
        }
        return map;
    }

    /**
     * Appends each key=value pair with a trailing "&" in the JSON object's key order; values are
     * written as they are.
     */
    public String buildQuery(String url, JSONObject jsonObject) {
        StringBuffer sb = new StringBuffer();
        sb.append(url);
        sb.append("?");
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                sb.append(key).append("=").append(jsonObject.getString(key)).append("&");
            } catch (JSONException e) { e.printStackTrace(); }
        }
        String query = sb.toString();
        // Cuts the last character: normally the trailing "&", but for an empty object the "?", so
        // the url is returned unchanged.
        return query.substring(0, query.length() - 1);
    }

    /**
     * Mutates and returns base; data wins on shared keys, and each value is stored as its string
     * form.
     */
    public JSONObject mergeJson(JSONObject data, JSONObject base) {
        Iterator<String> iterator = data.keys();
        while (iterator.hasNext()) {
            try {
                String key = iterator.next();
                base.put(key, data.getString(key));
            } catch (JSONException e) { e.printStackTrace(); }
        }
        return base;
    }

    /**
     * 取消所有正在进行的 HTTP 请求。
     */
    public void cancelAll() {
        if (httpClient == null) {
            return;
        }
        // Cancels both queued and running calls on the shared client; OkHttp reports cancelled
        // enqueued calls to their callbacks as failures.
        httpClient.dispatcher().cancelAll();
    }

    // 按键名排序拼接非空参数，末尾追加 secret 后取 MD5
    public String sign(Context context, JSONObject jsonObject) {
        // Any exception yields null. Putting null into a JSONObject removes the key, so callers
        // then send no sign.
        try {
            StringBuilder sb = new StringBuilder();
            Map<String, String> map = toSortedMap(jsonObject);
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Empty values are skipped, so an empty field is sent but not signed. For example,
                // {game_id:"7", page:"2", user_id:""} gives "game_id=7&page=2&", followed by
                // "secret=" and the stored secret.
                if (!TextUtils.isEmpty(value)) {
                    sb.append(key).append("=").append(value).append("&");
                }
            }
            // Logged before the secret is appended, so the log shows the exact input without the
            // secret.
            Logger.log("MD5前：" + sb.toString());
            sb.append("secret=")
                    .append(SdkPreferenceStore.getInstance().getString(context, "gzyx_sign"));
            return StringUtils.md5(sb.toString());
        } catch (Exception e) {
            return null;
        }
    }
}
