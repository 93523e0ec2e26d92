package com.calvinix.nattinatasha.karolg;

/**
 * Shows the track info dialog once the track info lookup has finished.
 */
final class Audio596156$17 implements TrackInfoListener {

        final Audio596156 audio;
        final AudioItem item;

        Audio596156$17(Audio596156 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            audio.removeDialog(3);
            audio.stopTrackInfo();
            audio.infoTitle = item.title;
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
            audio.infoShoutcast = "";
            audio.infoDescription = item.description;
            audio.logTrackInfo();
            audio.showingTrackInfo = true;
            audio.showTrackInfo();
            audio.showDialog(2);
        }
    }
