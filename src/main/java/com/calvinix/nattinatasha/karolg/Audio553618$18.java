package com.calvinix.nattinatasha.karolg;

final class Audio553618$18 implements Runnable {
    final Audio553618 this$0;
    final AudioItem val$a;

    Audio553618$18(Audio553618 audio_553618, AudioItem audio_item) {
        this$0 = audio_553618;
        val$a = audio_item;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only title and path set. Unlike the listener, this calls access$5500
        // before the fields are filled.
        this$0.removeDialog(3);
        Audio553618.access$5300(this$0);
        Audio553618.access$5500(this$0);
        this$0.infoTitle = val$a.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoPath = val$a.description;
        Audio553618.access$5100(this$0);
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }
}
