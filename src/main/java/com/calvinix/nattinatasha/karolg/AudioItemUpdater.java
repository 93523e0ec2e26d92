/*
 * Runnable that shows dialog 2 for one item using only its title and description, after removing
 * dialog 3 and clearing the pending track-info task and the last bad uri.
 */
package com.calvinix.nattinatasha.karolg;

final class AudioItemUpdater implements Runnable {

    final AudioItem item;

    final Audio553630 activity;

    AudioItemUpdater(final Audio553630 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        this.activity.clearLastBadHtml();
        this.activity.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are blanked so values left from an earlier track do
        // not appear.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The scroll position is reset before the dialog opens, so it starts at the top.
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
