package com.calvinix.nattinatasha.karolg;

final class Audio596156$18 implements Runnable {

     final Audio596156 audio;
     final AudioItem item;

     Audio596156$18(Audio596156 audio, AudioItem item) {
         this.audio = audio;
         this.item = item;
     }

     /**
      * Shows the item's title and description with blank artist, album and year. showTrackInfo
      * runs before these fields are assigned.
      */
     @Override
     public final void run() {
         audio.removeDialog(3);
         audio.stopTrackInfo();
         audio.showTrackInfo();
         audio.infoTitle = item.title;
         audio.infoArtist = "";
         audio.infoAlbum = "";
         audio.infoYear = "";
         audio.infoShoutcast = "";
         audio.infoDescription = item.description;
         audio.logTrackInfo();
         audio.showingTrackInfo = true;
         audio.showDialog(2);
     }
 }
