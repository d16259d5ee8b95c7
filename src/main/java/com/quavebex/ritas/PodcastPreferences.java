/*
 * Holds a static reader for the saved player type, with STREAM used when nothing is stored.
 */
package com.quavebex.ritas;

import android.content.Context;

/**
 * The audio settings.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.quavebex.ritas.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
