/*
 * Turns the data object of a login, register or password-reset response into a Users object. On
 * success it saves the user, then saves the login record stamped with the current time through
 * SdkPreferenceStore, and finally passes the user to the page. Error, failure and loading handling
 * come from PageCallback.
 */
package com.melrolor.sdk.api.ui.account;

import android.content.Context;

import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.network.SdkPreferenceStore;
import com.melrolor.sdk.api.utils.SdkSettings;
import com.melrolor.sdk.api.utils.StringUtils;

import org.json.JSONObject;

/**
 * 登录、注册和找回密码的回调：保存登录用户和登录记录，再把用户交给 SDK 页面。
 */
public class UserLoginCallback extends PageCallback<Users> {

    /**
     * The login record to save; its date time is overwritten on every success.
     */
    protected UserLogin userLogin;

    public UserLoginCallback(FragmentCallback callback, UserLogin userLogin) {
        super(callback);
        this.userLogin = userLogin;
    }

    @Override
    protected Users convert(JSONObject response) {
        // Requires a data object in the response, because every field read below uses it.
        JSONObject data = response.optJSONObject("data");
        Users user = new Users();
        user.setUser_id(text(data, "user_id"));
        user.setNickname(text(data, "nickname"));
        user.setHeadimgurl(text(data, "headimgurl"));
        user.setSource(text(data, "source"));
        user.setSign(text(data, "sign"));
        user.setUnionid(text(data, "unionid"));
        user.setGame_url(text(data, "game_url"));
        user.setTimestamp(text(data, "timestamp"));
        // is_register is the only field not read as text: it becomes a boolean that defaults to
        // false when absent.
        user.setIs_register(data.optBoolean("is_register"));
        user.setVerifytime(text(data, "verifytime"));
        user.setVerifysign(text(data, "verifysign"));
        user.setIdcard_status(text(data, "idcard_status"));
        user.setIdcard_force_verify(text(data, "idcard_force_verify"));
        user.setReg_id(text(data, "reg_id"));
        return user;
    }

    private static String text(JSONObject data, String key) {
        // Absent and JSON-null fields stay null instead of becoming "" or the text "null", e.g.
        // {"nickname":null} gives null.
        return data.isNull(key) ? null : data.optString(key);
    }

    @Override
    protected void onSuccess(Users user) {
        // Uses the SDK-wide context rather than the page, so saving still works when page is null.
        Context context = SdkSettings.getInstance().getContext();
        SdkPreferenceStore.getInstance().saveUser(context, user);
        // The user is saved first, then the login record, and both are saved before the page is
        // told.
        userLogin.setDateTime(StringUtils.getCurrentTime());
        SdkPreferenceStore.getInstance().saveUserLogin(context, userLogin);
        if (page != null) {
            page.onLoginSuccess(user);
        }
    }
}
