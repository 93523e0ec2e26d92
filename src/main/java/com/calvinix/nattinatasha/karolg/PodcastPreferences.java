/*
 * getPlayerType ignores its context and always answers STREAM.
 */
package com.calvinix.nattinatasha.karolg;

import android.content.Context;

/**
 * The player settings of the app.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
