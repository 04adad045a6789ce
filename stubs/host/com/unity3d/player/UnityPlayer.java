/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer, which is not rebuilt: UnitySendMessage
 * prints each message and keeps it, so that the example shows and the tests read what Unity
 * would receive.
 */
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    /** Each message as {gameObject, method, message}, oldest first. */
    public static final List<String[]> messages = new CopyOnWriteArrayList<>();

    /**
     * Nothing reaches a GameObject here; each message is only printed and kept in messages.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
        messages.add(new String[] {gameObject, method, message});
    }
}
