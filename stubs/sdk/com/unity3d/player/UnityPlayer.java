/*
 * Stand-in for Unity's player (the game engine, not rebuilt here): an empty view in place of the
 * game, and UnitySendMessage logs each message the game would receive (log tag "Unity").
 */
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public UnityPlayer(Context context) {
        super(context);
    }

    /** 游戏对象 gameObject 的方法 methodName 收到 message */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }

    /**
     * This and the other lifecycle calls below do nothing in this stub, whereas Unity's player
     * uses them to run, pause and stop the game.
     */
    public void destroy() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void start() {
    }

    public void stop() {
    }

    public void lowMemory() {
    }

    public void configurationChanged(Configuration configuration) {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    /** 没有游戏处理输入事件 */
    public boolean injectEvent(InputEvent event) {
        return false;
    }
}
