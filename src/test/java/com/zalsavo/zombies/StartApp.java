/*
 * Prints nothing until a message starting with GuoZiUserId arrives, then prints every message
 * received so far with the "PlatformNode." prefix put back.
 */
package com.zalsavo.zombies;

import org.junit.Test;

/**
 * The README's start command: launches UnityPlayerActivity against the backend stand-in, lets the game log a
 * player in through the SDK's login screen, and prints what the game received through UnitySendMessage.
 */
public class StartApp extends SdkTestBase {

    @Test
    public void run() {
        backend.register("player1", "secret1");
        launchGame();
        login("player1", "secret1");
        waitUntil("the login to reach the game", () -> gameMessages().stream().anyMatch(m -> m.startsWith("GuoZiUserId")));
        for (String message : gameMessages()) {
            System.out.println("UnitySendMessage PlatformNode." + message);
        }
    }
}
