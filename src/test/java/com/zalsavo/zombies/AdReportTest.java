/*
 * Checks which ad reporting calls the SDK makes and which convert logs it posts, depending on the
 * ad setting found in the package's channel file. Each test first writes a zip with
 * META-INF/channel.properties and points the app's source path at it, because the SDK reads that
 * file when the game launches. The test then drives login or registration, role updates and a
 * payment through the SDK screens. Ad calls are read back from log lines under the "AdSdk" tag,
 * and converts from the backend's recorded ad/promotion/convert_log requests, so every check is on
 * side effects and not on return values.
 */
package com.zalsavo.zombies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.melrolor.sdk.api.ui.account.PayFragment;
import com.melrolor.sdk.ui.GZYXActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class AdReportTest extends SdkTestBase {

    /** Installs the game from a package whose channel info carries this ad setting. */
    private static void channelPackage(String adSetting) throws Exception {
        // A fresh temp file per call, so tests never see another test's channel file.
        File apk = File.createTempFile("game", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("META-INF/channel.properties"));
            // The whole setting goes into one properties line, pipes included, so a value such as
            // "x|k1|name|10" reaches the SDK split only by the SDK itself; channel_id_value ch1 is
            // what later shows up as the channel in the init calls.
            zip.write(("channel_id_value=ch1\nad_sdk_setting=" + adSetting + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // Must run before launchGame or login, since the channel file is only read on launch.
        context().getApplicationInfo().sourceDir = apk.getPath();
    }

    /**
     * Returns every message logged under "AdSdk" in log order, duplicates kept, so the tests can
     * only assert that a call happened, not how often.
     */
    private static List<String> adCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdSdk")) {
            calls.add(item.msg);
        }
        return calls;
    }

    /**
     * Formats each recorded convert request as "source type", e.g. source uc with convert_type 1
     * gives "uc 1"; a request missing either field gives "" or 0 and so never matches a check.
     */
    private List<String> converts() {
        List<String> converts = new ArrayList<>();
        for (JSONObject request : backend.requests("ad/promotion/convert_log")) {
            converts.add(request.optString("source") + " " + request.optInt("convert_type"));
        }
        return converts;
    }

    /** A new player registers an account on the SDK's register screen. */
    private void registerNewPlayer() {
        // Both fields are left empty, so registration takes the screen's hint values; screen 31 is
        // the login screen that LoginGuoZi opens.
        launchGame();
        game.LoginGuoZi();
        waitUntil("the login screen", () -> screenOpened(31));
        GZYXActivity screen = openScreen(31);
        click(screen, "gz_login_tv_register");
        ((CheckBox) find(screen, "gz_register_cb_ty")).setChecked(true);
        click(screen, "gz_register_btn_login");
        // The screen finishes before its result exists, so the wait must come before returnResult
        // hands that result to the game.
        waitUntil("the login result", screen::isFinishing);
        returnResult(screen);
    }

    private void payOnThePage(String orderId) {
        // The price "600" set here is the 600 that the ad calls below report; the call opens pay
        // screen 32.
        game.BuyGoods("T1", "r1", "600", "10", "s1", "钻石", "a", "http://game.example/notify", "n1");
        GZYXActivity screen = openScreen(32);
        ((PayFragment.PayBridge) shadowOf(views(screen, WebView.class, null).get(0)).getJavascriptInterface("GZYXPay"))
                .payResult(0, "{\"order_id\":\"" + orderId + "\",\"total_fee\":600}");
        // Lets the work posted by the bridge run before the screen's result goes back to the game.
        idle();
        returnResult(screen);
    }

    @Test
    public void theInstallIsReportedOncePerInstall() {
        launchGame();
        waitUntil("the install report", () -> backend.requests("app/InstallData/userInstall").size() == 1);
        // A second launch in the same install; the idle below gives it time to send anything, and
        // the count must stay at 1.
        launchGame();
        idle();
        assertEquals(1, backend.requests("app/InstallData/userInstall").size());
    }

    @Test
    public void kuaishouReportsRegisterFromTheSettingsLevelAndPays() throws Exception {
        // Four fields, with 10 last; the level checks below show register is held back at level 5
        // and sent at level 12.
        channelPackage("kuaishou|k1|僵尸|10");
        backend.register("player1", "secret1");
        login("player1", "secret1");
        // The init line carries the second and third fields of the setting plus ch1 from the
        // channel file, with an empty oaid.
        assertTrue(adCalls().contains("TurboAgent.init(k1,僵尸,ch1,oaid=)"));
        assertTrue(adCalls().contains("TurboAgent.onAppActive"));

        game.SubmitRoleUp("r1", "勇者", "5", "s1", "0", "10", "0", "0", "1700000000", "1700000002");
        assertFalse(adCalls().contains("TurboAgent.onRegister"));
        game.SubmitRoleUp("r1", "勇者", "12", "s1", "0", "10", "0", "0", "1700000000", "1700000003");
        assertTrue(adCalls().contains("TurboAgent.onRegister"));
        // Convert type 1 follows the register report; type 2 follows the payment below.
        waitUntil("the register convert", () -> converts().contains("kuaishou 1"));

        payOnThePage("GB9");
        assertTrue(adCalls().contains("TurboAgent.onPay(600)"));
        waitUntil("the pay convert", () -> converts().contains("kuaishou 2"));
    }

    @Test
    public void ucFromChannelInfoReportsLaunchRegisterPayAndExit() throws Exception {
        // Only three fields; here register is reported at account registration itself, with no
        // level check.
        channelPackage("uc|u1|僵尸");
        registerNewPlayer();
        assertTrue(adCalls().contains("GismSDK.init(u1,僵尸,ch1)"));
        assertTrue(adCalls().contains("GismSDK.onLaunchApp"));
        assertTrue(adCalls().contains("GismSDK.onEvent(register(true,account))"));
        waitUntil("the register convert", () -> converts().contains("uc 1"));

        payOnThePage("GB9");
        assertTrue(adCalls().contains("GismSDK.onEvent(pay(true,600))"));

        // Back press opens exit screen 34; its dialog's negative button confirms the exit.
        game.onBackPressed();
        GZYXActivity exit = openScreen(34);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // exitStatusOf captures the exit the SDK makes when the exit screen's result is returned;
        // status 0 is expected, and the exit ad call must already be logged.
        assertEquals(0, exitStatusOf(() -> returnResult(exit)));
        assertTrue(adCalls().contains("GismSDK.onExitApp"));
    }

    @Test
    public void toutiaoFromChannelInfoReportsRegisterRoleAndPurchase() throws Exception {
        channelPackage("toutiao|t1|僵尸");
        registerNewPlayer();
        // Init gets the second field and ch1 but not the third field, and logging off.
        assertTrue(adCalls().contains("AppLog.init(t1,ch1,log=false)"));
        assertTrue(adCalls().contains("GameReportHelper.onEventRegister(account,true)"));
        game.CreateRole("r1", "勇者", "1.2.3.4", "s1", "0", "1700000000", "n1");
        assertTrue(adCalls().contains("GameReportHelper.onEventCreateGameRole(r1)"));
        payOnThePage("GB9");
        // The purchase report carries count 1, the currency sign, success and the paid 600.
        assertTrue(adCalls().contains("GameReportHelper.onEventPurchase(1,¥,true,600)"));
        waitUntil("the converts", () -> converts().contains("toutiao 1") && converts().contains("toutiao 2"));
    }

    @Test
    public void adwordReportsOpenSignupAndSignin() throws Exception {
        // A single field with no ids; a new registration logs the open and signup events but no
        // signin.
        channelPackage("adword");
        registerNewPlayer();
        assertTrue(adCalls().contains("PlayMad.sendOpenEvent"));
        assertTrue(adCalls().contains("PlayMad.sendSignupEvent"));
        waitUntil("the signup convert", () -> converts().contains("adword 1"));
        assertFalse(adCalls().contains("PlayMad.sendSigninEvent"));

        // Only a login to an existing account adds the signin event.
        backend.register("player1", "secret1");
        login("player1", "secret1");
        assertTrue(adCalls().contains("PlayMad.sendSigninEvent"));
    }
}
