package com.calvinix.nattinatasha.karolg;

import android.app.IntentService;
import android.content.Intent;

/**
 * Makes an item the default ringtone, notification sound or alarm sound.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
    }
}
