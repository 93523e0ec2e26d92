package com.calvinix.nattinatasha.karolg;

final class Audio553618$16 implements Downloader.DownloadListener {
    final Audio553618 this$0;
    final AudioItem val$a;

    Audio553618$16(Audio553618 audio_553618, AudioItem audio_item) {
        this$0 = audio_553618;
        val$a = audio_item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        Audio553618.access$3300(this$0, val$a, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 replace downloadMessage; every other code is ignored.
        if(code == -3 || code == -1)
            this$0.downloadMessage = message;
    }
}
