/*
 * Bridges Java to the Unity game. Each method calls UnitySendMessage on the GameObject named
 * PlatformNode, invoking the script method with the same name and passing one string argument.
 * Methods that take no input pass "0".
 */
package com.zalsavo.zombies;

import com.unity3d.player.UnityPlayer;

public class CallToGame {
    public static void NoticeRegId(String strRegId) {
        UnityPlayer.UnitySendMessage("PlatformNode", "NoticeRegId", strRegId);
    }

    public static void WeiXinCode(String strCode) { UnityPlayer.UnitySendMessage("PlatformNode", "WeiXinCode", strCode); }
    public static void GuoZiUserId(String strCode) { UnityPlayer.UnitySendMessage("PlatformNode", "GuoZiUserId", strCode); }

    public static void GuoZiSwitch() {UnityPlayer.UnitySendMessage("PlatformNode", "GuoZiSwitch","0");}

    public static void GuoZiPayBack(String strCode)
    {
        UnityPlayer.UnitySendMessage("PlatformNode", "GuoZiPayBack", strCode);
    }

    public static void ExitGame()
    {
        UnityPlayer.UnitySendMessage("PlatformNode", "ExitGame", "0");
    }

}
