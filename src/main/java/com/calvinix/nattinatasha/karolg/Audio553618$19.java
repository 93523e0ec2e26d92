package com.calvinix.nattinatasha.karolg;

import android.widget.Toast;

final class Audio553618$19 implements Runnable {
    final Audio553618 this$0;

    Audio553618$19(Audio553618 audio_553618) {
        this$0 = audio_553618;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
