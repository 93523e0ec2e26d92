package com.calvinix.nattinatasha.karolg;

final class Audio553618$17 implements TrackInfoListener {
    final Audio553618 this$0;
    final AudioItem val$a;

    Audio553618$17(Audio553618 audio_553618, AudioItem audio_item) {
        this$0 = audio_553618;
        val$a = audio_item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the new fields.
        this$0.removeDialog(3);
        Audio553618.access$5300(this$0);
        this$0.infoTitle = val$a.title;
        // Without track info, artist, album and year are blanked so values from an earlier track
        // do not carry over.
        if(trackInfo != null) {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoYear = trackInfo.year;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoPath = val$a.description;
        Audio553618.access$5100(this$0);
        this$0.trackInfoShown = true;
        Audio553618.access$5500(this$0);
        this$0.showDialog(2);
    }
}
