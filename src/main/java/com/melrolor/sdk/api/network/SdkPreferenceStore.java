/*
 * Persists SDK state in two private SharedPreferences files. One holds flags, cached server
 * config, the current user and pay or account data; the other holds saved login entries keyed by
 * encoded ids. Sensitive values pass through encryptValue and come back through decryptValue,
 * which share one key stored under "aes_key", so anything written encrypted must be read through
 * its matching getter. Config saved by saveDynamicInitData is decrypted and parsed again on every
 * settings lookup. Logins are grouped into three key sets (user, QQ, WX), and each save moves
 * "ysdk_login_def" to the saved entry, which getDefaultUserLogin and getAllUserLogins read back.
 */
package com.melrolor.sdk.api.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.melrolor.sdk.api.utils.AesCipher;
import com.melrolor.sdk.api.utils.DensityUtils;
import com.melrolor.sdk.api.utils.FileUtils;
import com.melrolor.sdk.api.utils.Logger;
import com.melrolor.sdk.api.utils.SimulatorDetector;
import com.melrolor.sdk.api.utils.StringUtils;
import com.melrolor.sdk.api.bean.ShareInfo;
import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.bean.Users;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own apart from the singleton; every method looks up the preference file
 * through the Context it is given, so any Context of the app works.
 */
public class SdkPreferenceStore {
    private SdkPreferenceStore() {
    }

    /**
     * Holder idiom: the instance is built on the first call, and JVM class initialization makes
     * that happen once even when several threads call at the same time.
     */
    public static SdkPreferenceStore getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static final SdkPreferenceStore instance = new SdkPreferenceStore();
    }

    /**
     * Backs flags, cached config, the current user and every encrypted single value; it is a
     * separate file from the login store below.
     */
    private SharedPreferences getUserPrefs(Context context) {
        return context.getSharedPreferences("gzyx_user.pref", Context.MODE_PRIVATE);
    }
    /**
     * Holds login entries, each stored under its own encoded key, plus the three key sets and the
     * "ysdk_login_def" pointer naming the default entry.
     */
    private SharedPreferences getUserLoginPrefs(Context context) {
        return context.getSharedPreferences("gzyx_user_login.pref", Context.MODE_PRIVATE);
    }

    public void saveString(Context context , String key, String value) {
        SharedPreferences.Editor editor = getUserPrefs(context).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * A missing key reads as "", which the encrypted getters pass to decryptValue, where it
     * becomes null.
     */
    public String getString(Context context ,String key) {
        return getUserPrefs(context).getString(key, "");
    }

    public void saveBoolean(Context context , String key, boolean value) {
        SharedPreferences.Editor editor = getUserPrefs(context).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * A missing key reads as false, so every flag stored here starts off until it is saved.
     */
    public boolean getBoolean(Context context ,String key) {
        return getUserPrefs(context).getBoolean(key, false);
    }

    public void saveDeviceOaid(Context context , String oaid) {
        saveString(context , "key_gzyx_device_oaid", oaid);
    }

    public String getDeviceOaid(Context context) {
        return getString(context , "key_gzyx_device_oaid");
    }

    /**
     * Stores the date of the first launch and returns true once the current date differs from it.
     */
    public boolean isFirstLaunchToday(Context context) {
        // Only the very first launch writes this yyyyMMdd string and nothing here updates it
        // later, so every launch on any day other than that first one returns true, not just the
        // next day.
        String date = getString(context,"k_gzyx_game_date_is_ciri");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.CANADA);
        String format = dateFormat.format(new Date(System.currentTimeMillis()));
        Logger.log("\u5224\u65ad\u662f\u5426\u6b21\u65e5---\u5f53\u524d="+format+"---\u9996\u6b21="+date);
        // An empty value means no launch has been recorded yet; this call records today and
        // reports false.
        if (TextUtils.isEmpty(date)) {
            saveString(context , "k_gzyx_game_date_is_ciri", format);
            return false;
        } else if (!date.equals(format)) {
            return true;
        }
        return false;
    }

    /**
     * Stays false until markFirstOrderShown runs once; nothing in this class sets it back.
     */
    public boolean isFirstOrder(Context context) {
        return getBoolean(context ,"k_gzyx_game_shouci_order");
    }
    public void markFirstOrderShown(Context context) {
        saveBoolean(context , "k_gzyx_game_shouci_order", true);
    }

    public void savePayOrderId(Context context , String orderId) {
        // An empty orderId makes encryptValue return null, and putString with null removes the
        // key, so saving an empty id clears the stored one.
        saveString(context , "k_gzyx_game_pay_order_id", encryptValue(context ,orderId));
    }

    public String getPayOrderId(Context context ) {
        // Comes back null when nothing was stored or when no AES key exists yet.
        String orderId = getString(context ,"k_gzyx_game_pay_order_id");
        return decryptValue(context ,orderId);
    }

    // The AES key is created once from the device id and then kept in the preferences.
    private String encryptValue(Context context , String value) {
        // Returning null lets callers skip or clear the write instead of storing an encrypted
        // empty string.
        if(StringUtils.isEmpty(value)) {
            return null;
        }
        String key = getString(context ,"aes_key");
        // Every encrypted value in both files shares this key; if "aes_key" were replaced, values
        // written earlier would no longer be read back with the key they were encrypted with.
        if(StringUtils.isEmpty(key)) {
            key = DensityUtils.getDeviceId(context);
            saveString(context , "aes_key", key);
        }
        return AesCipher.encrypt(key, value);
    }

    private String decryptValue(Context context , String value) {
        String key = getString(context ,"aes_key");
        // With no key stored, nothing was ever encrypted by this class, so null is returned
        // without calling the cipher.
        if(StringUtils.isEmpty(key) || StringUtils.isEmpty(value)) {
            return null;
        }
        return AesCipher.decrypt(key, value);
    }

    public void setDebugMode(Context context , boolean isDebug) {
        saveBoolean(context , "sdk_gzyx_debug", isDebug);
    }

    public boolean isDebugMode(Context context) {
        return getBoolean(context ,"sdk_gzyx_debug");
    }

    public void setTestHttp(Context context , boolean mTestHttp) {
        saveBoolean(context , "k_sdk_gzyx_test_http", mTestHttp);
    }

    public boolean isTestHttp(Context context) {
        return getBoolean(context ,"k_sdk_gzyx_test_http");
    }

    // Allows the request at most once every 100 minutes.
    public boolean isRequestAllowed(Context context ) {
        // The timestamp of the last allowed request lives in the user file under its own key.
        SharedPreferences gzyx_user = getUserPrefs(context);
        long curtime = System.currentTimeMillis();
        long lasttime = gzyx_user.getLong("k_gzyx_isgq_account_userinfo", 0);
        // Window is 100 * 60 * 1000 = 6,000,000 ms; with a stored time of 1,000,000, a call at
        // 5,000,000 is refused because 5,000,000 < 7,000,000, while a call at 7,000,000 is
        // allowed. A stored 0 means no request has ever been allowed.
        if (lasttime > 0 && curtime < (lasttime + 100 * 60 * 1000)) {
            return false;
        }
        // The timestamp is refreshed only on an allowed call, so refused calls never push the
        // window further out.
        SharedPreferences.Editor edit = gzyx_user.edit();
        edit.putLong("k_gzyx_isgq_account_userinfo", curtime);
        edit.apply();
        return true;
    }

    public void saveAccountUserInfo(Context context ,String info) {
        // Clearing path: putString with null removes the stored account info.
        if (TextUtils.isEmpty(info)) {
            saveString(context , "k_gzyx_account_userinfo", null);
            return;
        }
        String s = encryptValue(context ,info);
        // If encryption yields nothing, the previously stored value is left in place rather than
        // overwritten.
        if (!StringUtils.isEmpty(s)) {
            saveString(context , "k_gzyx_account_userinfo", s);
        }
    }

    public JSONObject getAccountUserInfo(Context context ) {
        // A null here covers a missing entry, a missing AES key and a failed decryption alike.
        String str = decryptValue(context , getString(context , "k_gzyx_account_userinfo"));
        if (str == null) {
            return null;
        }
        try {
            // A parse error is printed and reported as null, the same as having no data.
            return new JSONObject(str);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void saveDynamicInitData(Context context , String result) {
        String hf = encryptValue(context , result);
        // An empty result writes nothing, so the previously cached config stays in effect.
        if (!StringUtils.isEmpty(hf))
            saveString(context , "gzyx_sdk_dynamic_initdata", hf);
    }

    public JSONObject getDynamicInitData(Context context) {
        // Every settings getter below calls this, so each of them decrypts and parses the whole
        // config again.
        String str = decryptValue(context ,getString(context ,"gzyx_sdk_dynamic_initdata"));
        if(str==null) return null;
        try {
            return new JSONObject(str);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getQqAppIdState(Context context ) {
        // Reads app_setting.qq_appid and passes the exact strings "-1" and "-2" through as codes;
        // any other value, a missing section or a missing key gives 0.
        JSONObject dynamicInitData = getInstance().getDynamicInitData(context );
        if (dynamicInitData != null && !dynamicInitData.isNull("app_setting")) {
            try {
                JSONObject app_setting = dynamicInitData.getJSONObject("app_setting");
                // getString throws when qq_appid is absent, which lands in the catch and ends at
                // the 0 return.
                String qq_appid = app_setting.getString("qq_appid");
                if (!TextUtils.isEmpty(qq_appid) && qq_appid.equals("-1")) {
                    return -1;
                } else if (!TextUtils.isEmpty(qq_appid) && qq_appid.equals("-2")) {
                    return -2;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public int getWxAppIdState(Context context ) {
        // Same lookup as getQqAppIdState but for app_setting.wx_appid: -1 or -2 only for those
        // exact strings, 0 for everything else, including a missing key.
        JSONObject dynamicInitData = getInstance().getDynamicInitData(context );
        if (dynamicInitData != null && !dynamicInitData.isNull("app_setting")) {
            try {
                JSONObject app_setting = dynamicInitData.getJSONObject("app_setting");
                String wx_appid = app_setting.getString("wx_appid");
                if (!TextUtils.isEmpty(wx_appid) && wx_appid.equals("-1")) {
                    return -1;
                } else if (!TextUtils.isEmpty(wx_appid) && wx_appid.equals("-2")) {
                    return -2;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public void saveShareContent(Context context , JSONObject jsonObject) {
        // Stored as plain JSON text without encryption; jsonObject must not be null or toString
        // fails.
        saveString(context , "k_gzyx_game_share_content", jsonObject.toString());
    }

    /**
     * {"title":"","text":"","title_url":"","share_image_url":"","share_qrcode":""}
     */
    public ShareInfo getShareContent(Context context) {
        try {
            String res = getString(context ,"k_gzyx_game_share_content");
            // Nothing saved yet means no share content, reported as null.
            if (StringUtils.isEmpty(res)) {
                return null;
            }
            JSONObject jsonObject = new JSONObject(res);
            ShareInfo shareInfo = new ShareInfo();
            // These four fields are required: if any is missing, getString throws and the whole
            // result becomes null.
            shareInfo.setTitle(jsonObject.getString("title"));
            shareInfo.setText(jsonObject.getString("text"));
            shareInfo.setTitleUrl(jsonObject.getString("title_url"));
            shareInfo.setShareImageUrl(jsonObject.getString("share_image_url"));
            // share_qrcode is optional and left unset when absent or JSON null.
            if (!jsonObject.isNull("share_qrcode")) {
                shareInfo.setShareQrcode(jsonObject.getString("share_qrcode"));
            }
            return shareInfo;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getShowPhoneSetting(Context context) {
        // Returns all_setting.k_gzyx_game_sdk_is_show_phone as raw text, or null when the config,
        // the section or the key is missing.
        JSONObject dynamicInitData = getDynamicInitData(context);
        if (dynamicInitData != null) {
            try {
                if (!dynamicInitData.isNull("all_setting")) {
                    JSONObject all_setting = dynamicInitData.getJSONObject("all_setting");
                    if (all_setting != null) {
                        if (!all_setting.isNull("k_gzyx_game_sdk_is_show_phone")) {
                            return all_setting.getString("k_gzyx_game_sdk_is_show_phone");
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public boolean isShowFcm(Context context) {
        // Only the exact string "1" turns this on; a missing config, section or key, or any other
        // value, gives false.
        JSONObject dynamicInitData = getDynamicInitData(context);
        if (dynamicInitData != null) {
            try {
                if (!dynamicInitData.isNull("all_setting")) {
                    JSONObject all_setting = dynamicInitData.getJSONObject("all_setting");
                    if (all_setting != null) {
                        if (!all_setting.isNull("k_gzyx_game_is_show_fcm")) {
                            String is_show_fcm = all_setting.getString("k_gzyx_game_is_show_fcm");
                            if (!TextUtils.isEmpty(is_show_fcm) && is_show_fcm.equals("1")) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    // The setting is stored as values separated by '|'.
    public String[] getAdSdkSettings(Context context) {
        // Example: "a|b|c" gives three entries, while "|" splits into nothing because Java drops
        // trailing empty strings.
        String ad_sdk_setting = getString(context ,"ad_sdk_setting");
        if (!StringUtils.isEmpty(ad_sdk_setting)) {
            String[] split = ad_sdk_setting.split("\\|");
            // Needed for input made only of separators, where split returns an empty array; that
            // case is reported as null like an empty setting.
            if (split.length > 0) {
                return split;
            }
        }
        return null;
    }

    public void saveLogSetting(Context context , String isSave) {
        saveString(context , "k_gzyx_game_is_save_log", isSave);
    }

    /**
     * Without a stored setting, the ".log_set" file decides ("1" enables saving) and the result is stored.
     */
    public boolean isSaveLog(Context context) {
        // Once "0" or "1" is stored, the file is no longer read until saveLogSetting changes the
        // value.
        String gzyx_game_is_save_log = getString(context ,"k_gzyx_game_is_save_log");
        if (TextUtils.isEmpty(gzyx_game_is_save_log)) {
            String s = FileUtils.readFile(new File(FileUtils.getRootDir(), ".log_set"));
            if (!TextUtils.isEmpty(s) && s.equals("1")) {
                saveLogSetting(context , "1");
                return true;
            }
            // Storing "0" here means a ".log_set" file created later is ignored.
            saveLogSetting(context , "0");
        } else if (gzyx_game_is_save_log.equals("1")) {
            return true;
        }
        return false;
    }

    /**
     * {"all_setting":{"k_gzyx_game_updata_log_user_id":""}}
     * 1001|123|125
     */

public boolean isUpdateLogUser(Context context) {
        // Checks whether the saved user's id appears in the '|'-separated list; with
        // "1001|123|125", user id "123" gives true but "12" gives false because each element is
        // compared with equals.
        JSONObject dynamicInitData = getDynamicInitData(context);
        if (dynamicInitData != null) {
            try {
                if (!dynamicInitData.isNull("all_setting")) {
                    JSONObject all_setting = dynamicInitData.getJSONObject("all_setting");
                    if (all_setting != null) {
                        if (!all_setting.isNull("k_gzyx_game_updata_log_user_id")) {
                            String k_gzyx_game_updata_log_user_id = all_setting.getString("k_gzyx_game_updata_log_user_id");
                            if (!StringUtils.isEmpty(k_gzyx_game_updata_log_user_id)) {
                                // With no saved user (or one whose data fails to decrypt) the
                                // answer is false.
                                Users user = getInstance().getUser(context );
                                if (user != null) {
                                    String[] split = k_gzyx_game_updata_log_user_id.split("\\|");
                                    for (String s : split) {
                                        if (s.equals(user.getUser_id())) {
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean addRegisteredUser(Context context , String data) {
        // The set lives in the login file; the method returns true only the first time a given
        // string is recorded and false for every repeat.
        Set<String> stringSet = getUserLoginPrefs(context).getStringSet("ad_sdk_setting_user_register", null);
        if (stringSet == null) {
            stringSet = new HashSet<String>();
        } else {
            // the set returned by SharedPreferences must not be modified
            stringSet = new HashSet<>(stringSet);
        }
        if (stringSet.contains(data)) {
            Logger.log("\u5df2\u4e0a\u62a5\u8fc7\u8fd9\u4e2a\u6ce8\u518c\u7528\u6237"+stringSet.toString());
            return false;
        } else {
            // The copied set is written back whole, since SharedPreferences stores string sets as
            // complete values.
            stringSet.add(data);
            SharedPreferences.Editor edit = getUserLoginPrefs(context).edit();
            edit.putStringSet("ad_sdk_setting_user_register", stringSet);
            edit.apply();
            Logger.log("\u6ca1\u4e0a\u62a5\u8fc7\u8fd9\u4e2a\u6ce8\u518c\u7528\u6237"+stringSet.toString());
            return true;
        }
    }

    public String getHttpParameter(Context context) {
        // Builds a fresh description of the device on each call; device_simulator is sent as the
        // string "true" or "false", not as a boolean.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("device_id", DensityUtils.getDeviceId(context));
            jsonObject.put("device_uuid", DensityUtils.getDeviceUuid(context));
            jsonObject.put("device_mac", DensityUtils.getMacAddress(context));
            jsonObject.put("android_id", DensityUtils.getAndroidId(context));
            jsonObject.put("os_version", DensityUtils.getOsVersion());
            jsonObject.put("device_model", DensityUtils.getDeviceModel());
            jsonObject.put("device_type", "android");
            jsonObject.put("app_bundle_identifier", context.getPackageName());
            jsonObject.put("sdk_version", "2.32");
            jsonObject.put("sdk_type", "android_sy");
            jsonObject.put("app_version", DensityUtils.getAppVersion(context));
            jsonObject.put("device_simulator", String.valueOf(SimulatorDetector.isSimulator(context)));
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only if building the object throws; it then returns a previously stored
        // encrypted value, or null if none exists.
        String data = getString(context ,"http_parameter");
        return decryptValue(context ,data);
    }

    public void saveUser(Context context ,Users user) {
        try {
            // Saving null stores "", which getUser reads back as null because decryptValue rejects
            // empty input.
            if (user == null) {
                saveString(context , "user", "");
                return;
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_id", user.getUser_id());
            jsonObject.put("nickname", user.getNickname());
            jsonObject.put("headimgurl", user.getHeadimgurl());
            jsonObject.put("source", user.getSource());
            jsonObject.put("sign", user.getSign());
            jsonObject.put("unionid", user.getUnionid());
            jsonObject.put("game_url", user.getGame_url());
            jsonObject.put("timestamp", user.getTimestamp());
            jsonObject.put("is_register", user.is_register());
            jsonObject.put("verifytime", user.getVerifytime());
            jsonObject.put("verifysign", user.getVerifysign());
            jsonObject.put("idcard_status", user.getIdcard_status());
            jsonObject.put("idcard_force_verify", user.getIdcard_force_verify());
            jsonObject.put("reg_id", user.getReg_id());
            // The user is kept as encrypted JSON, so it can only be read back through getUser.
            String res = encryptValue(context ,jsonObject.toString());
            // A failed encryption leaves the previously saved user untouched.
            if (!StringUtils.isEmpty(res)) {
                saveString(context ,"user", res);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Users getUser(Context context) {
        try {
            // user_id is required below: without it getString throws and the method returns null,
            // while every other field is optional.
            String data = getString(context ,"user");
            String res = decryptValue(context, data);
            if (!StringUtils.isEmpty(res)) {
                // The JSON keys read here must match those written by saveUser.
                JSONObject jsonObject = new JSONObject(res);
                Users user = new Users();
                user.setUser_id(jsonObject.getString("user_id"));
                if (!jsonObject.isNull("nickname")) {
                    user.setNickname(jsonObject.getString("nickname"));
                }
                if (!jsonObject.isNull("game_url")) {
                    user.setGame_url(jsonObject.getString("game_url"));
                }
                if (!jsonObject.isNull("source")) {
                    user.setSource(jsonObject.getString("source"));
                }
                if (!jsonObject.isNull("headimgurl")) {
                    user.setHeadimgurl(jsonObject.getString("headimgurl"));
                }
                if (!jsonObject.isNull("verifytime")) {
                    user.setVerifytime(jsonObject.getString("verifytime"));
                }
                if (!jsonObject.isNull("verifysign")) {
                    user.setVerifysign(jsonObject.getString("verifysign"));
                }

                if (!jsonObject.isNull("idcard_status")) {
                    user.setIdcard_status(jsonObject.getString("idcard_status"));
                }
                if (!jsonObject.isNull("idcard_force_verify")) {
                    user.setIdcard_force_verify(jsonObject.getString("idcard_force_verify"));
                }

                if (!jsonObject.isNull("timestamp")) {
                    user.setTimestamp(jsonObject.getString("timestamp"));
                }
                if (!jsonObject.isNull("is_register")) {
                    user.setIs_register(jsonObject.getBoolean("is_register"));
                }
                if (!jsonObject.isNull("reg_id")) {
                    user.setReg_id(jsonObject.getString("reg_id"));
                }
                return user;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Clears the current user, "user_login", the account info and the default-login pointer; saved
     * login entries and their key sets stay, so getAllUserLogins still lists them afterwards.
     */
    public void clearUserLogin(Context context) {
        Logger.log("\u6e05\u9664\u4e86\u7528\u6237\u767b\u5f55\u4fe1\u606f*******");
        saveUser(context ,null);
        saveUserLogin(context , null);
        saveAccountUserInfo(context ,null);
        // putString with null removes the pointer, so getDefaultUserLogin returns null afterwards.
        getUserLoginPrefs(context ).edit().putString("ysdk_login_def", null).apply();
    }

    public void saveUserLogin(Context context , final UserLogin userLogin) {
        if (userLogin == null) {
            // A null login writes "" under "user_login" in the user file; entries in the login
            // file are not touched.
            saveString(context , "user_login", "");
            return;
        }
        // The encrypted JSON is the value stored under whichever key the branches below pick; an
        // empty result stores nothing at all.
        String res = encryptUserLogin(context , userLogin);
        if (!StringUtils.isEmpty(res)) {
            // QQ entries are keyed by the encoded union id when one exists, otherwise the encoded
            // open id; removeUserLogin derives the same key.
            if (!TextUtils.isEmpty(userLogin.getSource()) && "QQ".equals(userLogin.getSource())) {
                String openid;
                if (StringUtils.isEmpty(userLogin.getUnionid())) {
                    openid = userLogin.getOpenid();
                } else {
                    openid = userLogin.getUnionid();
                }
                saveQqLogin(context , StringUtils.encodeKey(openid), res);
                // Only when sdkType is "ysdk" is the entry also written through FileUtils, on a
                // new thread so the file write does not block the caller.
                if (!StringUtils.isEmpty(userLogin.getSdkType()) && userLogin.getSdkType().equals("ysdk")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            FileUtils.writeUserLogin(StringUtils.encodeKey(openid), userLogin);
                        }
                    }).start();

                }
            } else if (!TextUtils.isEmpty(userLogin.getSource()) && "WX".equals(userLogin.getSource())) {
                // WX entries are keyed by the encoded union id alone; saveWxLogin stores nothing
                // if that key is empty.
                saveWxLogin(context , StringUtils.encodeKey(userLogin.getUnionid()), res);
                if (!StringUtils.isEmpty(userLogin.getSdkType()) && userLogin.getSdkType().equals("ysdk")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            FileUtils.writeUserLogin(StringUtils.encodeKey(userLogin.getUnionid()), userLogin);
                        }
                    }).start();

                }
            } else if (!StringUtils.isEmpty(userLogin.getSdkType())) {
                // Any other source with a non-empty sdkType is keyed by its open id and kept in
                // the QQ key set, and its file copy is written whatever the sdkType value is.
                final String username = userLogin.getOpenid();
                // Without an open id there is no key, so nothing is stored.
                if (StringUtils.isEmpty(username)) return;
                saveQqLogin(context , StringUtils.encodeKey(username), res);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FileUtils.writeUserLogin(StringUtils.encodeKey(username), userLogin);
                    }
                }).start();
            } else {
                // Plain account logins with no sdkType are keyed by the encoded user name and go
                // into the user key set.
                saveYsdkUserLogin(context , StringUtils.encodeKey(userLogin.getUserName()), res);
            }
        }
    }

    public UserLogin getDefaultUserLogin(Context context ) {
        SharedPreferences prefs = getUserLoginPrefs(context );
        // Two-step lookup: the pointer holds the entry's key, and that key's value in the same
        // file is the encrypted login.
        String userDef = prefs.getString("ysdk_login_def", null);
        if (StringUtils.isEmpty(userDef)) {
            return null;
        }
        String userStr = prefs.getString(userDef, null);
        // parseUserLogin returns null for an empty or missing value, so a pointer to a removed
        // entry yields null.
        return parseUserLogin(context , userStr);
    }

    /**
     * Clears the passwords of the default login.
     */
    public void clearDefaultLogin(Context context ) {
        // Re-saving routes by the same source and ids, so the entry is overwritten under its
        // existing key and stays the default.
        UserLogin userLogin = getDefaultUserLogin(context );
        if (userLogin == null) {
            return;
        }
        userLogin.setPassword("");
        userLogin.setUserPassword("");
        saveUserLogin(context , userLogin);
    }

    public ArrayList<UserLogin> getAllUserLogins(Context context ) {
        ArrayList<UserLogin> userLogins = new ArrayList<>();
        // Each set getter returns a fresh copy, so the addAll calls below never change the stored
        // sets.
        Set<String> allUser = getUserLoginSet(context );
        Set<String> allQq = getQqLoginSet(context );
        if (allQq != null) {
            if (allUser == null) {
                allUser = allQq;
            } else {
                // A key found in more than one set is listed once, since the merge is a set union.
                allUser.addAll(allQq);
            }
        }
        Set<String> allWx = getWxLoginSet(context );
        if (allWx != null) {
            if (allUser == null) {
                allUser = allWx;
            } else {
                allUser.addAll(allWx);
            }
        }
        if (allUser != null) {
            SharedPreferences loginPref = getUserLoginPrefs(context);
            String userDef = loginPref.getString("ysdk_login_def", null);
            for (String key : allUser) {
                String str = loginPref.getString(key, null);
                // Entries that fail to decrypt or parse are skipped rather than listed.
                UserLogin userLogin = parseUserLogin(context , str);
                if (userLogin != null) {
                    // At most one entry is marked default: the one whose key equals the pointer.
                    if (!TextUtils.isEmpty(userDef) && key.equals(userDef)) {
                        userLogin.setDefaultLogin(true);
                    } else {
                        userLogin.setDefaultLogin(false);
                    }
                    userLogins.add(userLogin);
                }
            }
        }
        if (userLogins.size() > 0) {
            // The pattern must match the date_time strings callers save, otherwise parsing fails
            // and the fallback ordering below applies.
            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CANADA);
            // newest login first
            Collections.sort(userLogins, new Comparator<UserLogin>() {

                @Override
                public int compare(UserLogin o1, UserLogin o2) {
                    String time1 = o1.getDateTime();
                    String time2 = o2.getDateTime();
                    if (!TextUtils.isEmpty(time1) && !TextUtils.isEmpty(time2)) {
                        try {
                            Date date1 = format.parse(time1);
                            Date date2 = format.parse(time2);
                            // Comparing date2 with date1 reverses the natural order, so a later
                            // date_time makes o1 compare lower and come first.
                            return Long.compare(date2.getTime(), date1.getTime());
                        } catch (ParseException e) {
                            // An unparsable time falls through to the check below, which returns 0
                            // when both strings are non-empty, so those entries keep their
                            // relative order in the stable sort.
                            e.printStackTrace();
                        }
                    }
                    // a login without a time sorts after those with one
                    return Boolean.compare(TextUtils.isEmpty(time1), TextUtils.isEmpty(time2));
                }
            });
        }
        return userLogins;
    }

    public void removeUserLogin(Context context ,UserLogin userLogin) {
        // userLogin must not be null; its source and ids select the key exactly as saveUserLogin
        // did.
        SharedPreferences prefs = getUserLoginPrefs(context );
        SharedPreferences.Editor edit = prefs.edit();
        if (!StringUtils.isEmpty(userLogin.getSource()) && userLogin.getSource().equals("QQ")) {
            // saved under the union id when there is one, else the open id (saveUserLogin)
            String unionid = StringUtils.encodeKey(StringUtils.isEmpty(userLogin.getUnionid()) ? userLogin.getOpenid() : userLogin.getUnionid());
            Set<String> qqLoginSet = getQqLoginSet(context );
            if (qqLoginSet != null) {
                qqLoginSet.remove(unionid);
            }
            // A null set makes putStringSet remove the set key, which the getters read back as
            // null.
            edit.putStringSet("ysdk_qq_array", qqLoginSet);
            // The entry and its set membership are removed in the same edit, applied together at
            // the end; "ysdk_login_def" is left as it is.
            edit.remove(unionid);
        } else if (!StringUtils.isEmpty(userLogin.getSource()) && userLogin.getSource().equals("WX")) {
            String unionid = StringUtils.encodeKey(userLogin.getUnionid());
            Set<String> wxLoginSet = getWxLoginSet(context );
            if (wxLoginSet != null) {
                wxLoginSet.remove(unionid);
            }
            edit.putStringSet("ysdk_wx_array", wxLoginSet);
            edit.remove(unionid);
        } else if (!StringUtils.isEmpty(userLogin.getUserName())) {
            // Sources other than QQ and WX fall back to the user-name key in the user key set.
            String userName = StringUtils.encodeKey(userLogin.getUserName());
            Set<String> userLoginSet = getUserLoginSet(context );
            if (userLoginSet != null) {
                userLoginSet.remove(userName);
            }
            edit.putStringSet("ysdk_user_array", userLoginSet);
            edit.remove(userName);
        }
        // With no matching source and an empty user name, nothing is staged and the apply changes
        // nothing.
        edit.apply();
    }

    public UserLogin parseUserLogin(Context context , String str) {
        try {
            // Empty input, a failed decryption or bad JSON all end in null; every field is
            // optional, so missing ones keep the defaults of UserLogin.
            if (StringUtils.isEmpty(str)) return null;
            String res = decryptValue(context , str);
            if (!StringUtils.isEmpty(res)) {
                // The keys read here must match the ones encryptUserLogin writes.
                JSONObject obj = new JSONObject(res);
                UserLogin userLogin = new UserLogin();
                if (!obj.isNull("user_name")) {
                    userLogin.setUserName(obj.getString("user_name"));
                }
                if (!obj.isNull("password")) {
                    userLogin.setPassword(obj.getString("password"));
                }
                if (!obj.isNull("user_password")) {
                    userLogin.setUserPassword(obj.getString("user_password"));
                }
                if (!obj.isNull("openid")) {
                    userLogin.setOpenid(obj.getString("openid"));
                }
                if (!obj.isNull("unionid")) {
                    userLogin.setUnionid(obj.getString("unionid"));
                }
                if (!obj.isNull("nickname")) {
                    userLogin.setNickname(obj.getString("nickname"));
                }
                if (!obj.isNull("sex")) {
                    userLogin.setSex(obj.getString("sex"));
                }
                if (!obj.isNull("country")) {
                    userLogin.setCountry(obj.getString("country"));
                }
                if (!obj.isNull("province")) {
                    userLogin.setProvince(obj.getString("province"));
                }
                if (!obj.isNull("headimgurl")) {
                    userLogin.setHeadimgurl(obj.getString("headimgurl"));

                }
                if (!obj.isNull("source")) {
                    userLogin.setSource(obj.getString("source"));
                }
                if (!obj.isNull("date_time")) {
                    userLogin.setDateTime(obj.getString("date_time"));

                }
                if (!obj.isNull("sdk_type")) {
                    userLogin.setSdkType(obj.getString("sdk_type"));
                }
                Logger.log("\u83b7\u53d6\u7528\u6237\u767b\u5f55\u4fe1\u606f****" + userLogin.toString());
                return userLogin;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String encryptUserLogin(Context context , UserLogin userLogin) {
        try {
            JSONObject jsonObject = new JSONObject();
            // org.json drops a key whose value is null, so null fields are left out and
            // parseUserLogin skips them through isNull.
            jsonObject.put("user_name", userLogin.getUserName());
            jsonObject.put("password", userLogin.getPassword());
            jsonObject.put("user_password", userLogin.getUserPassword());
            jsonObject.put("openid", userLogin.getOpenid());
            jsonObject.put("unionid", userLogin.getUnionid());
            jsonObject.put("nickname", userLogin.getNickname());
            jsonObject.put("sex", userLogin.getSex());
            jsonObject.put("country", userLogin.getCountry());
            jsonObject.put("province", userLogin.getProvince());
            jsonObject.put("headimgurl", userLogin.getHeadimgurl());
            jsonObject.put("source", userLogin.getSource());
            jsonObject.put("date_time", userLogin.getDateTime());
            jsonObject.put("sdk_type", userLogin.getSdkType());

            // The result is the value saveUserLogin stores; "" on a JSON error makes the caller
            // store nothing.
            return encryptValue(context , jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public Set<String> getUserLoginSet(Context context ) {
        SharedPreferences loginPref = getUserLoginPrefs(context );
        // A null set means no account logins were ever saved.
        Set<String> set = loginPref.getStringSet("ysdk_user_array", null);
        // the set returned by SharedPreferences must not be modified
        return set == null ? null : new HashSet<>(set);
    }

    public void saveYsdkUserLogin(Context context ,String key, String value) {
        // Unlike the QQ and WX savers there is no empty-key check here, so an empty encoded user
        // name is stored as a key.
        Set<String> set = getUserLoginSet(context );
        if (set == null) {
            set = new HashSet<>();
        }
        set.add(key);
        SharedPreferences loginPref = getUserLoginPrefs(context );
        SharedPreferences.Editor edit = loginPref.edit();
        // Moving the pointer makes this entry the default; "ysdk_user" separately records the last
        // account login key.
        edit.putString("ysdk_login_def", key);
        edit.putString("ysdk_user", key);
        edit.putStringSet("ysdk_user_array", set);
        // The value sits under the key itself in the same file as the set and pointer keys, so
        // keys from all three sets share one namespace.
        edit.putString(key, value);
        edit.apply();
        Logger.log("\u6240\u6709User\u767b\u5f55=="+set.toString());
    }

    public Set<String> getQqLoginSet(Context context ) {
        SharedPreferences loginPref = getUserLoginPrefs(context );
        Set<String> set = loginPref.getStringSet("ysdk_qq_array", null);
        // the set returned by SharedPreferences must not be modified
        return set == null ? null : new HashSet<>(set);
    }

    public void saveQqLogin(Context context ,String key, String value) {
        // An empty key stores nothing and leaves the default pointer unchanged.
        if (TextUtils.isEmpty(key)) {
            return;
        }
        Set<String> set = getQqLoginSet(context );
        if (set == null) {
            set = new HashSet<>();
        }
        set.add(key);
        SharedPreferences loginPref = getUserLoginPrefs(context );
        SharedPreferences.Editor edit = loginPref.edit();
        edit.putString("ysdk_login_def", key);
        edit.putString("ysdk_qq", key);
        edit.putStringSet("ysdk_qq_array", set);
        edit.putString(key, value);
        edit.apply();
        Logger.log("\u6240\u6709QQ\u767b\u5f55=="+set.toString());
    }

    public Set<String> getWxLoginSet(Context context ) {
        SharedPreferences loginPref = getUserLoginPrefs(context );
        Set<String> set = loginPref.getStringSet("ysdk_wx_array", null);
        // the set returned by SharedPreferences must not be modified
        return set == null ? null : new HashSet<>(set);
    }

    public void saveWxLogin(Context context ,String key, String value) {
        // An empty key stores nothing and leaves the default pointer unchanged.
        if (TextUtils.isEmpty(key)) {
            return;
        }
        Set<String> set = getWxLoginSet(context );
        if (set == null) {
            set = new HashSet<>();
        }
        set.add(key);
        SharedPreferences loginPref = getUserLoginPrefs(context );
        SharedPreferences.Editor edit = loginPref.edit();
        edit.putString("ysdk_login_def", key);
        edit.putString("ysdk_wx", key);
        edit.putStringSet("ysdk_wx_array", set);
        edit.putString(key, value);
        edit.apply();
        Logger.log("\u6240\u6709\u5fae\u4fe1\u767b\u5f55=="+set.toString());
    }

    public boolean isShowFloatView(Context context ) {
        // Defaults to true: only a present, non-empty value other than "1" hides the view, so "0"
        // gives false while "" or a missing key gives true.
        JSONObject dynamicInitData = getDynamicInitData(context );
        if (dynamicInitData != null) {
            try {
                if (!dynamicInitData.isNull("all_setting")) {
                    JSONObject all_setting = dynamicInitData.getJSONObject("all_setting");
                    if (all_setting != null) {
                        if (!all_setting.isNull("k_gzyx_game_is_show_float_view")) {
                            String float_view = all_setting.getString("k_gzyx_game_is_show_float_view");
                            if (!StringUtils.isEmpty(float_view) && !float_view.equals("1")) {
                                return false;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    public void saveResultPermissions(Context context , Set<String> permissions) {
        SharedPreferences.Editor editor = getUserPrefs(context ).edit();
        // A null set makes putStringSet remove the stored permissions.
        editor.putStringSet("k_gzyx_game_result_permissions", permissions);
        editor.apply();
    }

    public String[] getResultPermissions(Context context ) {
        SharedPreferences userPref = getUserPrefs(context );
        Set<String> set = userPref.getStringSet("k_gzyx_game_result_permissions", null);
        // Never saved (or removed) gives null rather than an empty array.
        if (set == null) return null;
        // Array order follows the stored set's iteration order, not the order the permissions were
        // granted.
        return set.toArray(new String[set.size()]);
    }


}
