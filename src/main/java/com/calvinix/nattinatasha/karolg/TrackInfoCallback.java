/*
 * Receives the track-info lookup for one item, fills the activity's track-info fields from it and
 * the item, then removes dialog 3 and opens dialog 2; unlike the updater it takes artist, album
 * and year from the lookup.
 */
package com.calvinix.nattinatasha.karolg;

final class TrackInfoCallback implements TrackInfoListener {

	final Audio553630 activity;

	final AudioItem item;

	TrackInfoCallback(final Audio553630 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfoTask();
		this.activity.trackInfoTitle = this.item.title;
		// A null TrackInfo blanks artist, album and year, but the dialog still opens with the
		// item's title and description.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.resetTrackInfoScroll();
		this.activity.showingTrackInfo = true;
		this.activity.clearLastBadHtml();
		this.activity.showDialog(2);
	}
}
