/*
 * Holds one shared HapticPlayer, EvribexManager and HapticStreamer; initialize creates them, and
 * hands the manager the same player so its ticks write that player's frames.
 */
package com.evribex.bhapticsmanger;

import android.content.Context;

public class EvribexModule {
    private static HapticPlayer hapticPlayer;
    private static EvribexManager evribexManager;
    private static HapticStreamer hapticStreamer;

    /**
     * The getters return null until this runs; calling it again replaces all three instances.
     */
    public static void initialize(Context context) {
        hapticPlayer = new HapticPlayer(context);
        evribexManager = new EvribexManager(context, hapticPlayer);
        hapticStreamer = new HapticStreamer(context);
    }

    public static HapticPlayer getHapticPlayer() {
        return hapticPlayer;
    }

    public static EvribexManager getEvribexManager() {
        return evribexManager;
    }

    public static HapticStreamer getHapticStreamer() {
        return hapticStreamer;
    }
}
