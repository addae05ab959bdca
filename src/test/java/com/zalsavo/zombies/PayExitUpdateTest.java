/*
 * Drives the SDK's pay, exit and update flows from the game side. Each test makes the game open an
 * SDK screen by tag (32 pay, 33 update, 34 exit, 31 login) and acts on it through its dialog
 * buttons or the pay page's GZYXPay bridge. It then hands the result back and checks the game's
 * messages, the toasts, the recorded backend requests and the order id kept in SdkPreferenceStore.
 * Bridge methods are called directly, so each case picks its result code and payload exactly.
 */
package com.zalsavo.zombies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.melrolor.sdk.api.network.SdkPreferenceStore;
import com.melrolor.sdk.api.network.download.DownloadService;
import com.melrolor.sdk.api.ui.GzyxUiManager;
import com.melrolor.sdk.api.ui.account.PayFragment;
import com.melrolor.sdk.ui.GZYXActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PayExitUpdateTest extends SdkTestBase {

    /**
     * A prefix match, so "GuoZiPayBack" counts a pay-back whatever JSON it carried.
     */
    private boolean gameGot(String prefix) {
        return gameMessages().stream().anyMatch(m -> m.startsWith(prefix));
    }

    /** The game buys goods; the pay screen opens on the cashier page with the order posted to it. */
    private GZYXActivity payScreen() {
        // The backend is new for each test, so player1 gets user id 10001, the id that
        // aPendingOrderIsCheckedOnceOnResume puts on its order.
        backend.register("player1", "secret1");
        login("player1", "secret1");
        game.BuyGoods("T1001", "r1", "600", "10", "s1", "钻石", "a", "http://game.example/notify", "n1");
        GZYXActivity screen = openScreen(32);
        assertTrue(bridge(screen) != null);
        return screen;
    }

    private static PayFragment.PayBridge bridge(GZYXActivity screen) {
        // Takes the first WebView found depth-first from the decor view; get(0) throws if the
        // screen shows none.
        return (PayFragment.PayBridge) shadowOf(views(screen, WebView.class, null).get(0)).getJavascriptInterface("GZYXPay");
    }

    @Test
    public void anOrderPaidOnThePageReachesTheGame() {
        GZYXActivity screen = payScreen();
        // Code 0 is what a paid page sends; the game must get this JSON unchanged inside
        // GuoZiPayBack(...).
        bridge(screen).payResult(0, "{\"order_id\":\"GB100001\",\"total_fee\":600}");
        idle();
        returnResult(screen);
        assertTrue(gameMessages().contains("GuoZiPayBack({\"order_id\":\"GB100001\",\"total_fee\":600})"));
    }

    @Test
    public void aCancelledPageOrBackGivesTheFailureToastAndNoPayBack() {
        GZYXActivity screen = payScreen();
        // -1 is what the cashier page's cancelPay script sends.
        bridge(screen).payResult(-1, "{\"order_id\":\"GB100001\",\"total_fee\":600}");
        idle();
        returnResult(screen);
        assertTrue(latestToast().startsWith("支付失败"));

        // openScreen removed the first pay request from the pending list, so tag 32 now matches
        // only this second order.
        game.BuyGoods("T1002", "r1", "600", "10", "s1", "钻石", "a", "http://game.example/notify", "n2");
        screen = openScreen(32);
        screen.onBackPressed();
        returnResult(screen);
        assertTrue(latestToast().startsWith("支付失败"));
        assertFalse(gameGot("GuoZiPayBack"));
    }

    @Test
    public void aPendingOrderIsCheckedOnceOnResume() throws Exception {
        GZYXActivity screen = payScreen();
        // Stored with status "0", so the first state check finds the order unpaid.
        String orderId = backend.createOrder(new JSONObject().put("user_id", "10001").put("total_fee", 600));
        bridge(screen).payWx(orderId, "{\"appid\":\"wx_standin\",\"partnerid\":\"1\",\"prepayid\":\"p\","
                + "\"noncestr\":\"n\",\"timestamp\":\"1\",\"package\":\"Sign=WXPay\",\"sign\":\"s\"}");
        idle();
        // Starting a wx payment arms the resume check and keeps the order id for it.
        assertTrue(GzyxUiManager.pendingPayCheck);
        assertEquals(orderId, SdkPreferenceStore.getInstance().getPayOrderId(game));

        pauseAndResumeGame();
        waitUntil("the order check", () -> latestToast().startsWith("支付失败"));
        assertEquals(1, backend.requests("app/payOrder/getOrderStateById").size());
        // A second resume must not ask again; the count staying at 1 shows the check ran once.
        pauseAndResumeGame();
        idle();
        assertEquals(1, backend.requests("app/payOrder/getOrderStateById").size());

        // Re-arms the check by hand, as payWx did, and sets status "1" so the next answer reports
        // the order paid.
        SdkPreferenceStore.getInstance().savePayOrderId(game, orderId);
        GzyxUiManager.pendingPayCheck = true;
        backend.payOrder(orderId);
        pauseAndResumeGame();
        waitUntil("the pay back", () -> gameGot("GuoZiPayBack"));
        assertNull(SdkPreferenceStore.getInstance().getPayOrderId(game));
    }

    @Test
    public void aStoredOrderIsCheckedOnceAfterTheNextLoginWithoutTellingTheGame() throws Exception {
        // The order is paid before the game starts, and its id is stored between launch and login,
        // so the check seen here is the one after login.
        String userId = backend.register("player1", "secret1");
        String orderId = backend.createOrder(new JSONObject().put("user_id", userId).put("total_fee", 600));
        backend.payOrder(orderId);
        launchGame();
        SdkPreferenceStore.getInstance().savePayOrderId(game, orderId);
        login("player1", "secret1");
        waitUntil("the order check", () -> backend.requests("app/payOrder/getOrderStateById").size() == 1);
        waitUntil("the stored order to clear", () -> SdkPreferenceStore.getInstance().getPayOrderId(game) == null);
        assertFalse(gameGot("GuoZiPayBack"));
    }

    @Test
    public void exitAsksThenEndsTheGameOrContinues() {
        launchGame();
        game.onBackPressed();
        GZYXActivity screen = openScreen(34);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Positive continues: the game toasts "继续游戏" and does not finish.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        returnResult(screen);
        assertEquals("继续游戏", latestToast());
        assertFalse(game.isFinishing());

        game.onBackPressed();
        GZYXActivity exit = openScreen(34);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // System.exit runs while the result reaches the game, so returnResult goes inside
        // exitStatusOf, which catches the exit as status 0.
        idle();
        assertEquals(0, exitStatusOf(() -> returnResult(exit)));
        assertTrue(game.isFinishing());
        // The game is destroyed first, so a message sent during teardown is counted too.
        gameController.destroy();
        assertTrue(gameMessages().contains("ExitGame(0)"));
    }

    @Test
    public void aForcedUpdateOffersNoLaterAndBlocksLogin() {
        backend.setLatestVersion("2.0", true);
        launchGame();
        // The version check answers asynchronously after launch, so the screen is polled for.
        waitUntil("the update screen", () -> screenOpened(33));
        GZYXActivity screen = openScreen(33);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 2.0", shadowOf(dialog).getMessage().toString());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent download = null;
        // The last started service with SERVICE_TYPE 1 is taken as the download.
        for (Intent service : shadowOf(screen).getAllStartedServices()) {
            if (service.getIntExtra("SERVICE_TYPE", 0) == 1) {
                download = service;
            }
        }
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals("http://app.sdktest.gamesdk.example/download/update.apk", download.getStringExtra("download_url"));
        assertFalse(screen.isFinishing());

        game.LoginGuoZi();
        idle();
        // The open update screen keeps the login screen (tag 31) from opening.
        assertFalse(screenOpened(31));
    }

    @Test
    public void noNewerVersionOpensNothing() throws Exception {
        launchGame();
        waitUntil("the version check", () -> !backend.requests("app/Version/lastest").isEmpty());
        // The backend records the request before answering, so the sleep lets the answer arrive
        // and idle runs its handling before the check.
        Thread.sleep(200);
        idle();
        assertFalse(screenOpened(33));
    }
}
