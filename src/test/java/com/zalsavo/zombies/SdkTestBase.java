/*
 * Base for Robolectric tests of the game and the SDK. Before each test it clears static SDK state,
 * starts a fresh backend and switches the SDK's stored preferences to test mode; after each test
 * it closes the backend. The game activity is launched on demand. Screens it starts for result are
 * queued, started by openScreen and answered by returnResult, so a test opens a screen, makes it
 * finish, then hands its result back, in that order. Network answers come back asynchronously, so
 * helpers poll with waitUntil. What the game received is read from the "Unity" log tag.
 */
package com.zalsavo.zombies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.melrolor.sdk.api.network.ApiClient;
import com.melrolor.sdk.api.ui.GzyxUiManager;
import com.melrolor.sdk.api.ui.view.FloatMenuView;
import com.melrolor.sdk.api.utils.Logger;
import com.melrolor.sdk.platform.ThirdPartyManager;
import com.melrolor.sdk.ui.GZYXActivity;

import example.gamesdk.GameBackend;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the game against the backend stand-in, reached through the SDK's test-server switch and the JVM proxy
 * properties, and plays the part of Android between the game and the SDK screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * Created and started for each test, so its ids and recorded requests start empty every time.
     */
    protected GameBackend backend;
    protected UnityPlayerActivity game;
    protected org.robolectric.android.controller.ActivityController<UnityPlayerActivity> gameController;
    /**
     * Intents of the screens started by openScreen, kept for the whole test; returnResult matches
     * them to a screen by tag.
     */
    private final List<Intent> requests = new ArrayList<>();

    @Before
    public void startBackend() throws Exception {
        // Runs first, so nothing launched later sees a previous test's singletons or flags.
        resetStatics();
        backend = new GameBackend("YOUR_GAME_ID", "YOUR_GAME_SECRET");
        backend.start();
        // commit writes synchronously, so the log-saving and test-http flags are stored before any
        // game is launched.
        context().getSharedPreferences("gzyx_user.pref", Context.MODE_PRIVATE).edit()
                .putString("k_gzyx_game_is_save_log", "1").putBoolean("k_sdk_gzyx_test_http", true).commit();
    }

    @After
    public void stopBackend() {
        backend.close();
    }

    /** Static state of the app's singletons outlives a test in Robolectric's sandbox. */
    private static void resetStatics() throws Exception {
        setStatic(ThirdPartyManager.class, "instance", null);
        setStatic(ApiClient.class, "cachedBaseParams", null);
        setStatic(com.melrolor.sdk.api.utils.StringUtils.class, "lastClickTime", 0L);
        GzyxUiManager.pendingPayCheck = false;
        FloatMenuView.messageCount = 0;
        FloatMenuView.kefuCount = 0;
        Logger.debugMode = false;
        Logger.saveLog = false;
        Logger.updateLogUser = false;
        Logger.setLogFile(null);
    }

    /**
     * getDeclaredField sees only fields declared on this exact class and otherwise throws
     * NoSuchFieldException, failing the test in setup. The 0L passed for lastClickTime is a Long,
     * which Field.set can unwrap only into a long, float or double field.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected UnityPlayerActivity launchGame() {
        return launchGame(UnityPlayerActivity.class);
    }

    /**
     * setup takes the activity through create, start and resume; idle then runs what those steps
     * posted to the main looper.
     */
    @SuppressWarnings("unchecked")
    protected UnityPlayerActivity launchGame(Class<? extends UnityPlayerActivity> type) {
        gameController = (org.robolectric.android.controller.ActivityController<UnityPlayerActivity>)
                Robolectric.buildActivity(type).setup();
        game = gameController.get();
        idle();
        return game;
    }

    /** The player leaves the game (to an SDK screen or another app) and comes back. */
    protected void pauseAndResumeGame() {
        gameController.pause().resume();
        idle();
    }

    /** Runs what is due on the main thread, then lets the clock pass the SDK's double-click guard. */
    protected static void idle() {
        // Runs only the tasks due at the current looper time; delayed posts stay queued until
        // something advances the clock, as click does.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls against the wall clock for up to 15 seconds. Before each check it runs the main
     * looper, so callbacks posted from other threads can change the condition. A condition that is
     * already true returns on the first round without sleeping.
     */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** SDK screens the game opened and a test has not started yet. */
    private final List<ShadowActivity.IntentForResult> pending = new ArrayList<>();

    /**
     * getNextStartedActivityForResult consumes each record, so the records are moved into pending,
     * where screenOpened can look at them without losing them for openScreen.
     */
    private List<ShadowActivity.IntentForResult> pendingScreens() {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(game).getNextStartedActivityForResult()) != null) {
            pending.add(started);
        }
        return pending;
    }

    /** Whether the game opened an SDK screen with this tag that has not been started yet. */
    protected boolean screenOpened(int tag) {
        for (ShadowActivity.IntentForResult started : pendingScreens()) {
            if (started.intent.getIntExtra("SHOW_TAG_FRAGMENT", 0) == tag) {
                return true;
            }
        }
        return false;
    }

    /** Starts the SDK screen that the game opened with this tag. */
    protected GZYXActivity openScreen(int tag) {
        for (ShadowActivity.IntentForResult started : pendingScreens()) {
            if (started.intent.getIntExtra("SHOW_TAG_FRAGMENT", 0) == tag) {
                assertEquals(tag, started.requestCode);
                // Removing the entry inside the loop works only because the method returns
                // straight after; it also keeps the same request from being opened twice.
                pending.remove(started);
                requests.add(started.intent);
                GZYXActivity screen = Robolectric.buildActivity(GZYXActivity.class, started.intent).setup().get();
                idle();
                return screen;
            }
        }
        fail("the game did not open SDK screen " + tag);
        return null;
    }

    /** Hands the finished screen's result back to the game, as Android does. */
    protected void returnResult(GZYXActivity screen) {
        assertTrue("the screen is still open", screen.isFinishing());
        Intent request = null;
        // The last recorded request with the screen's tag wins, so with two screens of one tag the
        // later request receives the result.
        for (Intent intent : requests) {
            if (intent.getIntExtra("SHOW_TAG_FRAGMENT", 0) == screen.getIntent().getIntExtra("SHOW_TAG_FRAGMENT", 0)) {
                request = intent;
            }
        }
        // receiveResult delivers the result code and intent that the screen set to the game's
        // onActivityResult for that request.
        shadowOf(game).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    protected static void click(GZYXActivity screen, String id) {
        // Moves the Robolectric clock a second forward before every click, so consecutive clicks
        // are never less than a second apart.
        ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1));
        View view = find(screen, id);
        // performClick would also fire on a hidden view, so visibility is checked first.
        assertTrue(id + " is not shown", view.isShown());
        view.performClick();
        idle();
    }

    protected static void type(GZYXActivity screen, String id, String text) {
        ((TextView) find(screen, id)).setText(text);
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T find(GZYXActivity screen, String id) {
        // getIdentifier gives 0 for an unknown name, findViewById then gives null, and the test
        // fails naming the id.
        int resId = screen.getResources().getIdentifier(id, "id", screen.getPackageName());
        View view = screen.findViewById(resId);
        if (view == null) {
            fail("no view " + id);
        }
        return (T) view;
    }

    /** The views of this type (and text) that the activity's window shows, the SDK's own additions included. */
    protected static <T extends View> List<T> views(android.app.Activity activity, Class<T> type, String text) {
        // Starts from the decor view, so views added outside the content layout are found too; the
        // list is depth-first, with parents before children.
        List<T> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, text, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, String text, List<T> found) {
        // A non-null text filter casts the view to TextView, so it suits only TextView types;
        // matching is by substring.
        if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().contains(text))) {
            found.add(type.cast(view));
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), type, text, found);
            }
        }
    }

    /** The page the screen shows. */
    protected static android.app.Fragment page(GZYXActivity screen) {
        screen.getFragmentManager().executePendingTransactions();
        return screen.getFragmentManager().findFragmentById(
                screen.getResources().getIdentifier("gz_gzyx_main_fl_login", "id", screen.getPackageName()));
    }

    protected static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** What the game received through UnitySendMessage, as "Method(message)". */
    protected static List<String> gameMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Cuts the first 13 characters, the length of "PlatformNode.", without checking them;
            // "PlatformNode.GuoZiPayBack(x)" becomes "GuoZiPayBack(x)".
            messages.add(item.msg.substring("PlatformNode.".length()));
        }
        return messages;
    }

    /** Logs the game in through the login screen with an account that the stand-in knows. */
    protected GZYXActivity login(String userName, String password) {
        if (game == null) {
            launchGame();
        }
        game.LoginGuoZi();
        waitUntil("the login screen", () -> screenOpened(31));
        GZYXActivity screen = openScreen(31);
        type(screen, "gz_login_et_user", userName);
        type(screen, "gz_login_et_pwd", password);
        click(screen, "gz_login_btn_login");
        // The login request is answered asynchronously, so the screen's finishing is polled for
        // before its result goes back.
        waitUntil("the login result", screen::isFinishing);
        returnResult(screen);
        return screen;
    }

    /** Runs code that ends the process with System.exit and returns the exit status. */
    @SuppressWarnings("removal")
    protected static int exitStatusOf(Runnable code) {
        SecurityManager previous = System.getSecurityManager();
        // Extends SecurityException, a runtime exception, so it passes through Runnable.run; code
        // that catches SecurityException itself would swallow the exit and reach the fail below.
        class Exit extends SecurityException {
            final int status;

            Exit(int status) {
                this.status = status;
            }
        }
        // checkExit throws the local Exit carrying the status, so System.exit unwinds back here
        // instead of ending the JVM. The empty checkPermission lets every other check pass,
        // including restoring the previous manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new Exit(status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            code.run();
        } catch (Exit e) {
            return e.status;
        } finally {
            System.setSecurityManager(previous);
        }
        fail("the code did not end the process");
        return -1;
    }
}
