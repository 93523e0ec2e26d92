/*
 * Runnable that removes dialog 3 from the activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.calvinix.nattinatasha.karolg;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {

    final Audio553630 activity;

    TrackInfoErrorNotifier(final Audio553630 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
