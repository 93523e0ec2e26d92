/*
 * Passes Downloader outcomes for one AudioItem to the activity: a result shows track info for that
 * item, and an error with code -3 or -1 records the failing uri in lastBadHtml.
 */
package com.calvinix.nattinatasha.karolg;

final class AudioItemListener implements Downloader.DownloadListener {

    final Audio553630 activity;

    final AudioItem item;

    AudioItemListener(final Audio553630 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final DownloadResult result) {
        // The item captured at construction is passed along, so each listener stays bound to one
        // track.
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(final String uri, final int statusCode) {
        // Only these two codes keep the uri as lastBadHtml. Other errors are dropped.
        if (statusCode == -3
                || statusCode == -1) {
            this.activity.lastBadHtml = uri;
        }
    }
}
