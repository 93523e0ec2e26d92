/*
 * Runs when the track info lookup fails: it closes dialog 3 and shows a long toast, leaving the
 * info fields and showingTrackInfo as they were.
 */
package com.calvinix.nattinatasha.karolg;

import android.widget.Toast;

final class Audio596156_TrackInfoErrorNotifier implements Runnable {
    final Audio596156 audio;

    Audio596156_TrackInfoErrorNotifier(Audio596156 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
