/*
 * Fills the Audio596156 track info fields from an AudioItem alone, with no lookup result, and then
 * opens dialog 2. It follows the same steps as Audio596156_TrackInfoCallback does for a null
 * trackInfo, except for when lastBadHtml is cleared.
 */
package com.calvinix.nattinatasha.karolg;

final class Audio596156_AudioItemUpdater implements Runnable {

     final Audio596156 audio;
     final AudioItem item;

     Audio596156_AudioItemUpdater(Audio596156 audio, AudioItem item) {
         this.audio = audio;
         this.item = item;
     }

     /**
      * Shows the item's title and description with blank artist, album and year. clearLastBadHtml
      * runs before these fields are assigned.
      */
     @Override
     public final void run() {
         // Dialog 3 is removed before dialog 2 is shown, the same order the lookup callback and
         // the error notifier use.
         audio.removeDialog(3);
         audio.clearTrackInfoTask();
         audio.clearLastBadHtml();
         audio.infoTitle = item.title;
         audio.infoArtist = "";
         audio.infoAlbum = "";
         audio.infoYear = "";
         audio.infoShoutcast = "";
         audio.infoDescription = item.description;
         // The scroll is reset before the flag and the dialog, so new text never opens at an old
         // scroll position.
         audio.resetTrackInfoScroll();
         audio.showingTrackInfo = true;
         audio.showDialog(2);
     }
 }
