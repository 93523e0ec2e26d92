package com.calvinix.nattinatasha.karolg;

import android.widget.Toast;

final class Audio596156$19 implements Runnable {
    final Audio596156 audio;

    Audio596156$19(Audio596156 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
