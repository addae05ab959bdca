/*
 * Tests the SDK's start-up: the Unity view as content, the push registration id, where the game
 * id, channel and secret come from, bad constructor arguments, device helpers and response
 * signing. The channel file inside the package wins over manifest meta-data, which wins over the
 * constructor arguments. The values are checked in gzyx_user.pref, where the SDK keeps them.
 */
package com.zalsavo.zombies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.ViewGroup;

import com.melrolor.sdk.ui.GZYXSDKImpl;
import com.unity3d.player.UnityPlayer;

import example.gamesdk.GameBackend;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GameStartTest extends SdkTestBase {

    /**
     * The preferences the SDK saves its start-up values into; tests read them after launch.
     */
    private static SharedPreferences store() {
        return context().getSharedPreferences("gzyx_user.pref", Context.MODE_PRIVATE);
    }

    @Test
    public void startShowsTheGameAndHandsItThePushRegistrationId() {
        launchGame();
        ViewGroup content = game.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        String regId = game.GetRegId();
        // The id the game reads back must match the one pushed to the game in NoticeRegId.
        waitUntil("NoticeRegId", () -> gameMessages().contains("NoticeRegId(" + regId + ")"));
        assertEquals("YOUR_GAME_ID", store().getString("game_id", ""));
        assertEquals("YOUR_CHANNEL_ID", store().getString("channel_id", ""));
        assertEquals("YOUR_GAME_SECRET", store().getString("gzyx_sign", ""));
        // Start-up always ends with a dynamic init request.
        waitUntil("the dynamic init", () -> !backend.requests("app/AppInit/dynamicInitData").isEmpty());
    }

    @Test
    public void channelInfoInTheApkComesBeforeTheArguments() throws Exception {
        File apk = File.createTempFile("game", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("META-INF/channel.properties"));
            zip.write("game_id_value=77\nchannel_id_value=apk_channel\nsign_key_value=apk_sign\nad_url_id=9\n"
                    .getBytes(StandardCharsets.UTF_8));
        }
        // All four values from the channel file win over the constructor arguments, including
        // ad_url_id, which has no argument at all.
        context().getApplicationInfo().sourceDir = apk.getPath();
        launchGame();
        assertEquals("77", store().getString("game_id", ""));
        assertEquals("apk_channel", store().getString("channel_id", ""));
        assertEquals("apk_sign", store().getString("gzyx_sign", ""));
        assertEquals("9", store().getString("ad_url_id", ""));
    }

    @Test
    public void manifestChannelComesBeforeTheChannelArgument() {
        Bundle metaData = new Bundle();
        metaData.putString("channel_id_value", "manifest_channel");
        // Only the channel is set in meta-data, so the game id still comes from the argument.
        shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName())
                .applicationInfo.metaData = metaData;
        launchGame();
        assertEquals("YOUR_GAME_ID", store().getString("game_id", ""));
        assertEquals("manifest_channel", store().getString("channel_id", ""));
    }

    @Test
    public void badArgumentsStopAfterTheBaseSetup() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // One SDK gets a null game, the other an empty game id; neither saves a game_id or sends
        // the init request.
        new GZYXSDKImpl(activity, null, "YOUR_GAME_ID", "YOUR_CHANNEL_ID", "YOUR_GAME_SECRET");
        new GZYXSDKImpl(activity, new UnityPlayerActivity(), "", "YOUR_CHANNEL_ID", "YOUR_GAME_SECRET");
        idle();
        assertFalse(store().contains("game_id"));
        assertTrue(backend.requests("app/AppInit/dynamicInitData").isEmpty());
    }

    @Test
    public void deviceCallsTheGameMakes() {
        launchGame();
        game.Vibrate(300);
        assertEquals(300, shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals("1.0", game.GetVersionId());
        assertTrue(game.JudgeNet());
        // With no active network JudgeNet turns false, and with Robolectric's default network it
        // is true.
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(game.JudgeNet());
    }

    @Test
    public void aLoginSignedWithAnotherSecretIsRefused() throws Exception {
        backend.close();
        // The backend restarts keyed with a secret other than the game's, so the login answer
        // fails the SDK's check, a toast is shown and no user id reaches the game.
        backend = new GameBackend("YOUR_GAME_ID", "ANOTHER_SECRET");
        backend.start();
        backend.register("player1", "secret1");
        login("player1", "secret1");
        assertEquals("登录信息校验失败", latestToast());
        assertTrue(gameMessages().stream().noneMatch(m -> m.startsWith("GuoZiUserId")));
    }
}
