/*
 * Tests the SDK's login screens, from account login and registration to SMS codes, password reset,
 * third-party login, a failed init, real-name checks and switching accounts. Most flows open login
 * screen 31 through LoginGuoZi, type into views found by resource name, then wait for the screen
 * to finish. They then return its result so the game receives "GuoZiUserId(id)". Checks go by
 * toasts, game messages and the requests and accounts the fake backend records.
 */
package com.zalsavo.zombies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.network.ApiClient;
import com.melrolor.sdk.api.network.SdkPreferenceStore;
import com.melrolor.sdk.api.ui.account.UserLoginCallback;
import com.melrolor.sdk.api.ui.view.FloatMenuView;
import com.melrolor.sdk.ui.GZYXActivity;
import com.melrolor.sdk.ui.WxQrcodeFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends SdkTestBase {

    /**
     * Matches by prefix, so a check can ignore the user id inside the message.
     */
    private boolean gameGot(String prefix) {
        return gameMessages().stream().anyMatch(m -> m.startsWith(prefix));
    }

    private GZYXActivity loginScreen() {
        launchGame();
        game.LoginGuoZi();
        waitUntil("the login screen", () -> screenOpened(31));
        return openScreen(31);
    }

    @Test
    public void accountLoginReachesTheGameWithTheBallTheBarAndTheSocket() {
        String userId = backend.register("player1", "secret1");
        login("player1", "secret1");
        assertTrue(gameGot("GuoZiUserId(" + userId + ")"));
        assertEquals("登录成功", latestToast());
        assertTrue(views(game, FloatMenuView.class, null).get(0).isShown());
        assertFalse(views(game, TextView.class, "用户" + userId + "，登录成功！").isEmpty());
        // The one bound service connection is the socket service the login binds.
        assertEquals(1, shadowOf(game.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldGivesTheScreensToastAndNoResult() {
        backend.register("player1", "secret1");
        GZYXActivity screen = loginScreen();
        type(screen, "gz_login_et_user", "player1");
        click(screen, "gz_login_btn_login");
        // An empty password is refused on the screen before any request is sent.
        assertEquals("请输入密码", latestToast());
        type(screen, "gz_login_et_pwd", "wrong1");
        click(screen, "gz_login_btn_login");
        waitUntil("the error", () -> "账号或密码错误".equals(latestToast()));
        assertFalse(screen.isFinishing());
        assertFalse(gameGot("GuoZiUserId"));
    }

    @Test
    public void registerAnAccountWithTheRandomHintsWhenBothFieldsAreEmpty() {
        GZYXActivity screen = loginScreen();
        click(screen, "gz_login_tv_register");
        // The hints are random, so they are read before registering and compared with the stored
        // account.
        String hintUser = ((EditText) find(screen, "gz_register_et_user")).getHint().toString();
        String hintPassword = ((EditText) find(screen, "gz_register_et_pwd")).getHint().toString();
        ((CheckBox) find(screen, "gz_register_cb_ty")).setChecked(true);
        click(screen, "gz_register_btn_login");
        waitUntil("the login result", screen::isFinishing);
        returnResult(screen);
        JSONObject account = backend.user("10001");
        assertEquals(hintUser, account.optString("user_name"));
        assertEquals(hintPassword, account.optString("password"));
        assertTrue(gameGot("GuoZiUserId(10001)"));
    }

    @Test
    public void registerByPhoneAsksForANewCodeWhenTheCodeIsWrong() {
        GZYXActivity screen = loginScreen();
        click(screen, "gz_login_tv_register");
        ((CheckBox) find(screen, "gz_register_cb_ty")).setChecked(true);
        // Switches the register screen to phone registration, where the user field holds a phone
        // number.
        click(screen, "gz_register_tv_register");
        type(screen, "gz_register_et_user", "13800001111");
        type(screen, "gz_register_et_pwd", "secret1");
        click(screen, "gz_register_tv_hqyzm");
        waitUntil("the SMS", () -> backend.smsCode("13800001111") != null);
        type(screen, "gz_register_et_yzm", "bad");
        click(screen, "gz_register_btn_login");
        // A wrong code brings a second SMS send, and the screen stays open.
        waitUntil("a new code", () -> backend.requests("login/Sms/smsSend").size() == 2);
        assertFalse(screen.isFinishing());
        // The code is read again, since the second send issued a new one.
        type(screen, "gz_register_et_yzm", backend.smsCode("13800001111"));
        click(screen, "gz_register_btn_login");
        waitUntil("the login result", screen::isFinishing);
        returnResult(screen);
        assertTrue(gameGot("GuoZiUserId(10001)"));
        assertEquals("13800001111", backend.user("10001").optString("phone"));
    }

    @Test
    public void resetThePasswordWithAnSmsCode() {
        backend.register("13800002222", "oldpass1");
        GZYXActivity screen = loginScreen();
        click(screen, "gz_login_tv_forget");
        type(screen, "gz_fragment_et_user", "13800002222");
        click(screen, "gz_fragment_tv_hqyzm");
        waitUntil("the SMS", () -> backend.smsCode("13800002222") != null);
        type(screen, "gz_fragment_et_yzm", backend.smsCode("13800002222"));
        type(screen, "gz_fragment_et_pwd", "newpass1");
        click(screen, "gz_fragment_btn_login");
        waitUntil("the login result", screen::isFinishing);
        returnResult(screen);
        assertTrue(gameGot("GuoZiUserId(10001)"));

        screen = loginScreen();
        type(screen, "gz_login_et_user", "13800002222");
        type(screen, "gz_login_et_pwd", "oldpass1");
        click(screen, "gz_login_btn_login");
        // After the reset only the new password logs in.
        waitUntil("the old password to fail", () -> "账号或密码错误".equals(latestToast()));
        type(screen, "gz_login_et_pwd", "newpass1");
        click(screen, "gz_login_btn_login");
        waitUntil("the new password to log in", screen::isFinishing);
    }

    @Test
    public void qqAnswersNotInstalledAndWeChatFallsBackToTheQrScreen() {
        GZYXActivity screen = loginScreen();
        click(screen, "gz_login_iv_qq");
        // QQ, not installed, gives a toast and WeChat falls back to the QR page, whose ticket
        // request fails with a network toast.
        assertEquals("未知异常，请重试", latestToast());
        click(screen, "gz_login_iv_wx");
        assertTrue(page(screen) instanceof WxQrcodeFragment);
        waitUntil("the ticket failure", () -> latestToast().startsWith("网络异常"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void thirdPartyLoginsSendNoSecretAndTheirSavedLoginsCanBeRemoved() {
        GZYXActivity screen = loginScreen();
        SdkPreferenceStore store = SdkPreferenceStore.getInstance();
        for (String source : new String[] {"QQ", "WX"}) {
            UserLogin login = new UserLogin();
            login.setSource(source);
            login.setOpenid("open_" + source);
            login.setUnionid("union_" + source);
            // Each third-party login saves one login record, which is removed again before the
            // next source runs, so the count is 1 each time.
            ApiClient.API.thirdPartyLogin(screen, login, new UserLoginCallback(screen, login));
            waitUntil("the saved " + source + " login", () -> store.getAllUserLogins(screen).size() == 1);
            store.removeUserLogin(screen, login);
            assertTrue(store.getAllUserLogins(screen).isEmpty());
        }
        // The auth request is sent without gzyx_sign.
        assertFalse(backend.requests("login/AuthLogin/login").get(0).has("gzyx_sign"));
    }

    @Test
    public void aFailedDynamicInitOffersRetryThatOpensLogin() {
        // With the backend down the dynamic init fails, and a retry dialog appears in place of the
        // login screen.
        backend.setDown(true);
        launchGame();
        game.LoginGuoZi();
        waitUntil("the retry dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(screenOpened(31));
        backend.setDown(false);
        // The retry runs the init again once the backend is up, then opens the login screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the login screen", () -> screenOpened(31));
    }

    @Test
    public void afterLoginRealNameSettingsAndSwitchAccount() throws Exception {
        // Real name is both required and forced, so screen 35 opens after login and refuses a back
        // press.
        backend.realNameRequired = true;
        backend.realNameForced = true;
        backend.allSetting.put("k_gzyx_game_sdk_is_show_phone", "1");
        backend.register("player1", "secret1");
        login("player1", "secret1");
        GZYXActivity realName = openScreen(35);
        // The "1" passed to the real-name screen comes from the show-phone setting.
        assertEquals("1", realName.getIntent().getStringExtra("ACTIVITY_SEND_DATA"));
        realName.onBackPressed();
        assertEquals("请先完成实名认证", latestToast());
        assertFalse(realName.isFinishing());
        type(realName, "gz_realname_et_realname", "张三");
        type(realName, "gz_realname_et_realnum", "11010119900307001X");
        click(realName, "gz_realname_btn_tjrz");
        waitUntil("the verified screen to return to the login flow", realName::isFinishing);
        // After verifying, the flow goes on to settings screen 39.
        waitUntil("the settings screen", () -> screenOpened(39));

        views(game, TextView.class, "切换账号").get(0).performClick();
        idle();
        // Switching accounts tells the game with GuoZiSwitch(0) and clears both the saved user and
        // the default login.
        assertTrue(gameGot("GuoZiSwitch(0)"));
        assertNull(SdkPreferenceStore.getInstance().getUser(game));
        assertNull(SdkPreferenceStore.getInstance().getDefaultUserLogin(game));
    }
}
