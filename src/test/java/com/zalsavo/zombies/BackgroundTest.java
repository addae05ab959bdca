/*
 * Covers what the SDK does around the game once it runs: game data reports and their callbacks,
 * the socket service that drives the float ball badge, toasts and dialogs, popups after login, the
 * log file and log upload flags, update downloads and push intents. Network work is asynchronous,
 * so tests wait on counters the fake backend keeps and on notes the game records. RecordingGame
 * replaces the game activity to capture the SDK's result callbacks in order. The socket service
 * must be built and its binder registered before login, so that the SDK's bind reaches that
 * instance.
 */
package com.zalsavo.zombies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.widget.TextView;

import com.jalderio.push.MyReceiver;
import com.melrolor.sdk.api.network.download.DownloadService;
import com.melrolor.sdk.api.network.socket.WebSocketService;
import com.melrolor.sdk.api.ui.view.FloatMenuView;
import com.melrolor.sdk.api.utils.FileUtils;
import com.melrolor.sdk.api.utils.Logger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BackgroundTest extends SdkTestBase {

    /** The game with its SDK notifications written down. */
    public static class RecordingGame extends UnityPlayerActivity {
        /**
         * Callbacks are appended in arrival order, and tests read them by index.
         */
        final List<String> notes = new ArrayList<>();

        @Override
        public void createRoleNotify(int code, String data) {
            notes.add("createRole " + code + " " + data);
        }

        @Override
        public void submitDataNotify(int code, String data) {
            notes.add("submitData " + code + " " + data);
        }
    }

    @Test
    public void gameDataReportsReachTheBackendAndComeBackToTheGame() throws Exception {
        backend.register("player1", "secret1");
        RecordingGame recording = (RecordingGame) launchGame(RecordingGame.class);
        login("player1", "secret1");
        // The same role id is created twice; the first call answers code 0, the second code -1
        // with a role-exists message, and only the first is stored.
        recording.CreateRole("r1", "勇者", "1.2.3.4", "s1", "7", "1700000000", "n1");
        waitUntil("the role result", () -> recording.notes.size() == 1);
        recording.CreateRole("r1", "勇者", "1.2.3.4", "s1", "0", "1700000000", "n2");
        waitUntil("two role results", () -> recording.notes.size() == 2);
        assertTrue(recording.notes.get(0).startsWith("createRole 0 {"));
        assertTrue(recording.notes.get(1).startsWith("createRole -1 {") && recording.notes.get(1).contains("角色已存在"));
        // 10001 is the id the backend gives its first registered user.
        assertEquals("勇者", backend.user("10001").getJSONArray("roles").getJSONObject(0).getString("role_name"));

        recording.SubmitData("1", "r1", "3", "勇者", "s1", "100", "1700000001", "0", "10", "0", "0", "1700000000", "1700000001");
        recording.SubmitRoleUp("r1", "勇者", "4", "s1", "0", "10", "0", "0", "1700000000", "1700000002");
        recording.SubmitBuyGoods("r1", "勇者", "s1", "10", "0", "0", "0", "1", "药水", "回血");
        // Five notes: two create role results plus one for each of the three submits.
        waitUntil("three data results", () -> recording.notes.size() == 5);
        List<String> types = new ArrayList<>();
        for (JSONObject request : backend.requests("app/GameClientData/record")) {
            types.add(request.getString("req_type"));
        }
        // Only membership is checked, since the three reports may reach the backend in any order.
        assertTrue(types.containsAll(java.util.Arrays.asList("enter_game_data", "role_upgrade", "buy_goods")));
        assertTrue(recording.notes.get(4).startsWith("submitData 0 {"));

        ((com.melrolor.sdk.ui.GZYXSDKImpl) com.melrolor.sdk.openapi.newly.GZYXSDK.createGZYSDK(recording, recording,
                "YOUR_GAME_ID", "YOUR_CHANNEL_ID", "YOUR_GAME_SECRET")).roleRename(recording,
                new JSONObject().put("role_id", "r1").put("role_name", "新名字"));
        // The rename reaches h5api/Player/updateRole, yet the note count stays at 5, so a rename
        // gives the game no callback.
        waitUntil("the rename", () -> backend.requests("h5api/Player/updateRole").size() == 1);
        assertEquals(5, recording.notes.size());
    }

    /** The socket service, bound to the game as Android would bind it. */
    private WebSocketService socketService() {
        // Robolectric does not start services on bind, so the service is created by hand and its
        // own binder is registered with the application; any later bind for this component then
        // connects to this instance.
        WebSocketService service = Robolectric.buildService(WebSocketService.class).create().get();
        IBinder binder = service.onBind(new Intent(context(), WebSocketService.class));
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context(), WebSocketService.class), binder);
        return service;
    }

    @Test
    public void socketMessagesSetTheBadgeAndShowToastsAndDialogs() {
        socketService();
        String userId = backend.register("player1", "secret1");
        // Added before login, so the badge already reads 1 once login fetches the unread count.
        backend.addMessage(userId, "公告", "维护通知", null);
        login("player1", "secret1");
        // The socket only opens after the game passes through pause and resume.
        pauseAndResumeGame();
        waitUntil("the socket", () -> backend.socketCount(userId) == 1);
        FloatMenuView ball = views(game, FloatMenuView.class, null).get(0);
        waitUntil("the unread count after login", () -> ((TextView) ball.getChildAt(1)).getText().toString().equals("1"));

        backend.sendSocket(userId, "{\"msgtype\":\"message\",\"number\":3}");
        backend.sendSocket(userId, "{\"msgtype\":\"kefu\",\"number\":2}");
        // The badge adds the message count and the kefu count, 3 plus 2 giving 5.
        waitUntil("the badge", () -> ((TextView) ball.getChildAt(1)).getText().toString().equals("5"));
        // A kefu message without a number leaves both the badge at 5 and kefuCount at 2.
        backend.sendSocket(userId, "{\"msgtype\":\"kefu\"}");
        // The toast message carries HTML tags, and the check below expects the text shown with the
        // tags removed.
        backend.sendSocket(userId, "{\"msgtype\":\"toast\",\"message\":\"<b>服务器维护</b>\"}");
        waitUntil("the toast", () -> ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast().getView() != null
                && views(game, TextView.class, null) != null
                && ((TextView) ShadowToast.getLatestToast().getView().findViewById(
                        game.getResources().getIdentifier("gz_toast_txt", "id", game.getPackageName())))
                        .getText().toString().equals("服务器维护"));
        assertEquals(2, FloatMenuView.kefuCount);
        assertEquals("5", ((TextView) ball.getChildAt(1)).getText().toString());

        // The dialog's leftButton text becomes its negative button, and clicking it opens screen
        // 35.
        backend.sendSocket(userId, "{\"msgtype\":\"dialog\",\"title\":\"提示\",\"message\":\"请实名\",\"leftButton\":\"实名认证\"}");
        waitUntil("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "实名认证".equals(((AlertDialog) ShadowAlertDialog.getLatestAlertDialog())
                        .getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString()));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(screenOpened(35));

        backend.sendSocket(userId, "{\"msgtype\":\"dialog\",\"title\":\"提示\",\"message\":\"账号异常\",\"leftButton\":\"退出游戏\"}");
        waitUntil("the exit dialog", () -> "退出游戏".equals(((AlertDialog) ShadowAlertDialog.getLatestAlertDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString()));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The exit dialog's button ends the app when the posted work runs, with exit status 0.
        assertEquals(0, exitStatusOf(SdkTestBase::idle));
    }

    @Test
    public void theSocketClosesOnPauseAndReconnectsOnResume() {
        socketService();
        String userId = backend.register("player1", "secret1");
        login("player1", "secret1");
        pauseAndResumeGame();
        waitUntil("the socket", () -> backend.socketCount(userId) == 1);
        // Status 2 in the broadcast closes the socket, and status 1 opens it again.
        context().sendBroadcast(new Intent(WebSocketService.class.getName()).putExtra("KEY_ACTIVITY_STATUS", 2));
        waitUntil("the socket to close", () -> backend.socketCount(userId) == 0);
        context().sendBroadcast(new Intent(WebSocketService.class.getName()).putExtra("KEY_ACTIVITY_STATUS", 1));
        waitUntil("the socket to reopen", () -> backend.socketCount(userId) == 1);
    }

    @Test
    public void popupsAfterLoginAreReadAndShownOneAtATimeUntilALink() {
        String userId = backend.register("player1", "secret1");
        backend.addPopup(userId, "活动一", "内容一", null);
        backend.addPopup(userId, "活动二", "内容二", null);
        // A popup with a link is not shown as a dialog. It opens screen 36 with the link as
        // ACTIVITY_SEND_DATA, and nothing after it is shown.
        backend.addPopup(userId, "活动页", "去看看", "http://app.sdktest.gamesdk.example/event");
        backend.addPopup(userId, "不会显示", "链接之后", null);
        login("player1", "secret1");
        waitUntil("the first popup", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "内容一".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog second = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("内容二", shadowOf(second).getMessage().toString());
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screenOpened(36));
        assertEquals("http://app.sdktest.gamesdk.example/event", openScreen(36).getIntent().getStringExtra("ACTIVITY_SEND_DATA"));
        // Three reads, for the two dialogs and the link popup; the fourth popup is never read.
        waitUntil("the reads", () -> backend.requests("login/message/readPopMsg").size() == 3);
    }

    @Test
    public void theLogSetFileKeepsLoggerLinesInTheLogFile() throws Exception {
        // Removing the saved flag leaves the .log_set file in the external files root as the only
        // switch.
        context().getSharedPreferences("gzyx_user.pref", Context.MODE_PRIVATE).edit().remove("k_gzyx_game_is_save_log").commit();
        File root = context().getExternalFilesDir(null);
        Files.write(new File(root, ".log_set").toPath(), "1\n".getBytes(StandardCharsets.UTF_8));
        launchGame();
        assertTrue(Logger.saveLog);
        // Launch starts a service with SERVICE_TYPE 2. Robolectric does not run it, so the test
        // builds it with the same intent before logging.
        Intent started = shadowOf(game).getNextStartedService();
        assertEquals(2, started.getIntExtra("SERVICE_TYPE", 0));
        Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
        Logger.log("进入游戏");
        String log = new String(Files.readAllBytes(new File(FileUtils.getRootDir(), DownloadService.LOG_FILE).toPath()),
                StandardCharsets.UTF_8);
        assertTrue(log.contains("进入游戏"));
    }

    @Test
    public void aUserFlaggedForLogUploadStartsTheLogService() throws Exception {
        String userId = backend.register("player1", "secret1");
        // The value is "9|" followed by the user id, naming which user should upload logs.
        backend.allSetting.put("k_gzyx_game_updata_log_user_id", "9|" + userId);
        login("player1", "secret1");
        // The flag stays off right after login and only turns on at the next launch, when the
        // setting is read.
        assertFalse(Logger.updateLogUser);
        launchGame();
        assertTrue(Logger.updateLogUser);
    }

    @Test
    public void theUpdateIsDownloadedAndOfferedForInstall() throws Exception {
        launchGame();
        // SERVICE_TYPE 1 with a download_url asks the service to download and offer an update.
        Intent intent = new Intent(context(), DownloadService.class).putExtra("SERVICE_TYPE", 1)
                .putExtra("download_url", "http://app.sdktest.gamesdk.example/download/update.apk");
        DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
        waitUntil("the install offer", () -> shadowOf(service).peekNextStartedActivity() != null);
        Intent install = shadowOf(service).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(context().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), DownloadService.APK_FILE);
        // The file in the downloads folder holds exactly the bytes the backend served.
        assertEquals("standin-apk", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aMalformedPushIntentIsSwallowed() {
        MyReceiver receiver = new MyReceiver();
        int before = gameMessages().size();
        // A registration intent without extras must not throw and must add no message to the game.
        receiver.onReceive(context(), new Intent("cn.jpush.android.intent.REGISTRATION"));
        assertEquals(before, gameMessages().size());
    }
}
