/*
 * Takes a TrackInfo lookup result for one AudioItem and copies it into the Audio596156 info
 * fields. Title and description always come from the item, while artist, album and year come from
 * the lookup.
 */
package com.calvinix.nattinatasha.karolg;

/**
 * Shows the track info dialog once the track info lookup has finished.
 */
final class Audio596156_TrackInfoCallback implements TrackInfoListener {

        final Audio596156 audio;
        final AudioItem item;

        Audio596156_TrackInfoCallback(Audio596156 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            audio.removeDialog(3);
            audio.clearTrackInfoTask();
            audio.infoTitle = item.title;
            // A null trackInfo counts as a lookup with no data rather than a failure, so the
            // dialog still opens, with blank artist, album and year.
            if (trackInfo != null) {
                audio.infoArtist = trackInfo.artist;
                audio.infoAlbum = trackInfo.album;
                audio.infoYear = trackInfo.year;
            }
            else {
                audio.infoArtist = "";
                audio.infoAlbum = "";
                audio.infoYear = "";
            }
            // The shoutcast field is always cleared, so text left from an earlier item never
            // shows.
            audio.infoShoutcast = "";
            audio.infoDescription = item.description;
            audio.resetTrackInfoScroll();
            audio.showingTrackInfo = true;
            // Unlike the item updater, lastBadHtml is cleared only after the fields are set, just
            // before the dialog opens.
            audio.clearLastBadHtml();
            audio.showDialog(2);
        }
    }
