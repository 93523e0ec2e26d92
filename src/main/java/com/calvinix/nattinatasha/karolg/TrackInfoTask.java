package com.calvinix.nattinatasha.karolg;

import android.os.AsyncTask;

/**
 * The common type of the track-info lookups that the screens keep and cancel.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
