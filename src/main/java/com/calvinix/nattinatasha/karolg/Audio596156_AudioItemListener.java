/*
 * Holds one Audio596156 screen and one AudioItem, so that a Downloader callback, which carries
 * only a result or a failed uri and code, is routed back to that screen for that item.
 */
package com.calvinix.nattinatasha.karolg;

/**
 * Passes a finished download to showTrackInfo. Only error codes -3 and -1 keep the uri as
 * lastBadHtml; other codes are ignored.
 */
final class Audio596156_AudioItemListener implements Downloader.DownloadListener {
        final Audio596156 audio;
        final AudioItem item;

        Audio596156_AudioItemListener(Audio596156 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResult(DownloadResult res) {
            // The item comes from the constructor, not from res, so the dialog shows the title and
            // description of the item the download was started for.
            audio.showTrackInfo(item, res);
        }
        @Override
        public final void onError(String uri, int code) {
            if (code == -3 || code == -1) {
                audio.lastBadHtml = uri;
            }
        }
    }
