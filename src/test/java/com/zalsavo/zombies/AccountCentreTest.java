package com.zalsavo.zombies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolor.sdk.api.network.SdkPreferenceStore;
import com.melrolor.sdk.api.ui.account.MessageFragment;
import com.melrolor.sdk.api.ui.adapter.MenuItem;
import com.melrolor.sdk.api.ui.view.FloatMenuView;
import com.melrolor.sdk.ui.GZYXActivity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

public class AccountCentreTest extends SdkTestBase {
    private String userId;

    /** Logs player1 in and opens the account centre from the float ball. */
    private GZYXActivity openCentre() {
        if (userId == null) {
            userId = backend.register("player1", "secret1");
        }
        login("player1", "secret1");
        waitUntil("the account info", () -> SdkPreferenceStore.getInstance().getAccountUserInfo(game) != null);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        ((FloatMenuView) views(game, FloatMenuView.class, null).get(0)).getChildAt(0).performClick();
        idle();
        return openScreen(30);
    }

    private static void tapMenu(GZYXActivity centre, int action) {
        GridView grid = find(centre, "gz_main_gv_menu");
        waitUntil("the menu", () -> grid.getAdapter() != null);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((MenuItem) grid.getAdapter().getItem(i)).getAction() == action) {
                grid.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail("no menu action " + action);
    }

    private static String openedPage(GZYXActivity screen) {
        waitUntil("a web page", () -> !views(screen, WebView.class, null).isEmpty());
        return shadowOf(views(screen, WebView.class, null).get(0)).getLastLoadedUrl();
    }

    private static String text(GZYXActivity screen, String id) {
        return ((TextView) find(screen, id)).getText().toString();
    }

    @Test
    public void theCentreShowsTheUserTheBoundAccountAndVip() throws Exception {
        userId = backend.register("player1", "secret1");
        backend.payOrder(backend.createOrder(new JSONObject().put("user_id", userId).put("total_fee", 600)));
        GZYXActivity centre = openCentre();
        assertEquals("ID:" + userId, text(centre, "gz_main_tv_usid"));
        assertEquals("账号:player1", text(centre, "gz_main_tv_user"));
        assertTrue(text(centre, "gz_main_tv_type").contains("未绑定"));
        ImageView vip = find(centre, "gz_main_iv_vip");
        assertEquals(View.VISIBLE, vip.getVisibility());
        assertEquals(centre.getResources().getIdentifier("gz_ic_main_vip_yes", "drawable", centre.getPackageName()),
                shadowOf(vip.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void switchAccountFromTheCentre() {
        GZYXActivity centre = openCentre();
        click(centre, "gz_main_btn_qh");
        returnResult(centre);
        assertTrue(gameMessages().contains("GuoZiSwitch(0)"));
    }

    @Test
    public void messagesListReadAndEmpty() {
        GZYXActivity centre = openCentre();
        tapMenu(centre, 0);
        waitUntil("the empty view", () -> !views(centre, TextView.class, "暂无内容").isEmpty()
                && views(centre, TextView.class, "暂无内容").get(0).isShown());

        backend.addMessage(userId, "活动", "<b>今晚双倍</b>", null);
        backend.addMessage(userId, "公告", "维护通知", null);
        ((MessageFragment) page(centre)).onRefresh();
        ListView list = find(centre, "gz_message_lv");
        waitUntil("two messages", () -> list.getAdapter().getCount() == 2);
        assertEquals(2, FloatMenuView.messageCount);
        list.performItemClick(null, 0, 0);
        idle();
        AlertDialog detail = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("今晚双倍", shadowOf(detail).getMessage().toString());
        assertEquals(1, FloatMenuView.messageCount);
        waitUntil("the read report", () -> backend.requests("login/message/readUserMsg").size() == 1);
    }

    @Test
    public void changePassword() {
        GZYXActivity centre = openCentre();
        tapMenu(centre, 2);
        type(centre, "gz_changepwd_et_old", "secret1");
        click(centre, "gz_changepwd_btn_confirm");
        assertEquals("密码不能为空", latestToast());
        type(centre, "gz_changepwd_et_new", "newpass1");
        type(centre, "gz_changepwd_et_sure", "newpass2");
        click(centre, "gz_changepwd_btn_confirm");
        waitUntil("the stand-in's error", () -> "两次输入的密码不一致".equals(latestToast()));
        type(centre, "gz_changepwd_et_sure", "newpass1");
        click(centre, "gz_changepwd_btn_confirm");
        waitUntil("the change", () -> "修改成功".equals(latestToast()));
        assertEquals("newpass1", backend.user(userId).optString("password"));
    }

    @Test
    public void realNameChecksTheFormAndLocksItOnceVerified() {
        GZYXActivity centre = openCentre();
        tapMenu(centre, 4);
        type(centre, "gz_realname_et_realname", "张三");
        click(centre, "gz_realname_btn_tjrz");
        assertEquals("身份信息不能为空", latestToast());
        type(centre, "gz_realname_et_realnum", "11010119900307001X");
        click(centre, "gz_realname_btn_tjrz");
        Button submit = find(centre, "gz_realname_btn_tjrz");
        waitUntil("the form to lock", () -> !submit.isEnabled());
        assertEquals("实名认证成功", latestToast());
        assertEquals("已实名认证", submit.getText().toString());
        assertFalse(find(centre, "gz_realname_et_realname").isEnabled());
        assertEquals("3", backend.user(userId).optString("idcard_status"));
    }

    @Test
    public void settingsBindAndUnbindAPhone() {
        GZYXActivity centre = openCentre();
        tapMenu(centre, 5);
        type(centre, "gz_setting_et_phone", "13900003333");
        click(centre, "gz_setting_tv_hqyzm");
        waitUntil("the code", () -> backend.smsCode("13900003333") != null);
        type(centre, "gz_setting_et_yzm", backend.smsCode("13900003333"));
        click(centre, "gz_setting_btn_submit");
        waitUntil("the bound phone", () -> text(centre, "gz_setting_tv_phone").contains("13900003333"));
        assertEquals("13900003333", SdkPreferenceStore.getInstance().getAccountUserInfo(game).optString("openid"));

        String firstCode = backend.smsCode("13900003333");
        click(centre, "gz_setting_tv_hqyzm");
        waitUntil("a new code", () -> !firstCode.equals(backend.smsCode("13900003333")));
        type(centre, "gz_setting_et_yzm", backend.smsCode("13900003333"));
        click(centre, "gz_setting_btn_submit");
        waitUntil("the phone to go", () -> text(centre, "gz_setting_tv_phone").startsWith("未绑定"));
        assertEquals("", SdkPreferenceStore.getInstance().getAccountUserInfo(game).optString("openid"));
    }

    @Test
    public void moreGamesAndShare() {
        GZYXActivity centre = openCentre();
        click(centre, "gz_main_linl_share_game");
        waitUntil("WeChat's failure", () -> "调用微信失败".equals(latestToast()));
        waitUntil("the share request", () -> backend.requests("app/Share/shareContent").size() == 1);
        assertFalse(backend.requests("app/Share/shareContent").get(0).has("gzyx_sign"));

        click(centre, "gz_main_linl_more_game");
        waitUntil("the game list", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView() != null);
        AlertDialog games = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, games.getListView().getAdapter().getCount());
        shadowOf(games).clickOnItem(1);
        idle();
        assertTrue(openedPage(centre).endsWith("/game/2002"));
    }

    @Test
    public void vipGiftAndCustomerServicePages() {
        GZYXActivity centre = openCentre();
        click(centre, "gz_main_iv_vip");
        assertTrue(openedPage(centre).startsWith("http://login.sdktest.gamesdk.example/Message/msgVip?"));
        assertTrue(openedPage(centre).contains("sign="));

        centre = openCentre();
        tapMenu(centre, 3);
        assertTrue(openedPage(centre).startsWith("http://app.sdktest.gamesdk.example/gift/lists?"));

        centre = openCentre();
        tapMenu(centre, 1);
        GZYXActivity service = centre;
        waitUntil("the customer service page", () -> !views(service, WebView.class, null).isEmpty());
        assertEquals("http://kefu.sdktest.gamesdk.example/chat?user_id=" + userId, openedPage(centre));

        centre = openCentre();
        SdkPreferenceStore.getInstance().saveUser(game, null);
        click(centre, "gz_main_iv_vip");
        assertEquals("请退出重新登录", latestToast());
    }
}
