/*
 * Keeps one MediaPlayer and the Playlist it plays. Every state change goes through setState, which
 * copies the state into the playlist, broadcasts it and refreshes the notification. PLAY plays
 * from the held playlist, or first loads another through a PendingIntent and a one-shot receiver
 * that pairs the manager's broadcast with the static loadedPlaylist. Each track runs playTrack,
 * prepare and setDataSource, then onPrepared asynchronously. Failures retry through onFailure, and
 * a completed track asks the playlist for the next index.
 */
package com.calvinix.nattinatasha.karolg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of one Playlist with MediaPlayer: an asset item from the playlist's folder in
 * the assets, anything else by its URL. The screens bind it (action START), send it PLAY, PAUSE,
 * STOP, PREVIOUS and NEXT intents, and follow it through local broadcasts. While a track is
 * loaded it runs in the foreground with a notification that shows what is playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
   /**
    * Preparing lasts from prepare until onPrepared; only Playing and Paused count as a loaded
    * track.
    */
   public enum State {
      Preparing, Playing, Paused, Stopped
   }

   private static final String PREFIX = "com.calvinix.nattinatasha.karolg.";
   private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
   private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
   private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
   private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
   private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
   static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
   static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
   static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
   static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
   static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
   static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
   static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
   static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
   static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
   static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
   static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
   static final String EXTRA_STATE = PREFIX + "extra.STATE";
   static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
   static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
   static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
   /** The playlist managers put the id of a loaded list under this key. */
   private static final String EXTRA_MANAGER_PLAYLIST_ID = PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
   private static final String CHANNEL_ID = "audio_player";
   private static final int NOTIFICATION_ID = 1;
   /** A track that fails is prepared again this many times before ERROR is sent. */
   private static final int MAX_RETRIES = 2;

   /** The list a playlist manager read last; it waits here for the manager's PLAYLIST_LOADED. */
   private static volatile Playlist loadedPlaylist;

   /** Retries made for the current track; the screens reset it before they start a track. */
   public int retryCount;
   /**
    * When true, onPrepared seeks to resumePosition before starting; it is cleared after each
    * prepare.
    */
   private boolean resumeOnPrepare;
   /**
    * Updated on pause, on seek and on every getCurrentPosition call, so a retry resumes near where
    * playback was.
    */
   private int resumePosition;
   private Playlist playlist;
   /**
    * Cleared by stop; play compares against it to choose between resuming and restarting.
    */
   private AudioItem currentItem;
   private MediaPlayer player;
   private State state = State.Stopped;
   /**
    * True for a non-asset item with no usable cached file; set each time a source is chosen.
    */
   private boolean streaming;
   private String nowPlayingText = "";
   /**
    * Taken from the bind or PLAY intent, keeping the last value when the extra is absent, and sent
    * with every state broadcast.
    */
   private int playerType;
   private LocalBroadcastManager broadcastManager;
   /**
    * Non-null only while a load is pending; at most one is registered at a time.
    */
   private BroadcastReceiver loadReceiver;

   /** Called by the playlist managers on their worker threads before they send PLAYLIST_LOADED. */
   public static void onPlaylistLoaded(Playlist playlist) {
      // A later load replaces a list that no receiver has claimed yet; volatile makes the worker
      // thread's write visible to onReceive.
      loadedPlaylist = playlist;
   }

   /** Called by the playlist managers with the list that an expansion builds; the screens hand it on. */
   public static void onPlaylistExpanded(Playlist playlist) {
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      // Notification channels exist only from Android O; earlier versions post without one.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         NotificationChannel channel = new NotificationChannel(CHANNEL_ID, this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
         ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
      }
   }

   @Override
   public IBinder onBind(Intent intent) {
      // A bind without the extra keeps the player type from an earlier intent.
      this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType);
      return new ServiceBinder<AudioService>(this);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // A null intent matches no action and does nothing.
      String action = intent != null ? intent.getAction() : null;
      if (ACTION_PLAY.equals(action)) {
         this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType);
         String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
         PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
         // Loads only when the intent names a list other than the one held. A matching id, or no
         // load intent, plays the current list directly.
         if (id != null && loadIntent != null && (this.playlist == null || !id.equals(this.playlist.id))) {
            this.loadAndPlay(intent, id, loadIntent);
         } else {
            this.play(intent);
         }
      } else if (ACTION_PAUSE.equals(action)) {
         this.pause();
      } else if (ACTION_STOP.equals(action)) {
         this.stop();
      } else if (ACTION_PREVIOUS.equals(action)) {
         if (this.playlist != null) {
            // previous and next move the playlist's index first; playTrack then stops if the new
            // index has no item.
            this.playlist.previous();
            this.playTrack(this.playlist.getCurrentIndex());
         }
      } else if (ACTION_NEXT.equals(action)) {
         if (this.playlist != null) {
            this.playlist.next(Playlist.Trigger.MANUAL);
            this.playTrack(this.playlist.getCurrentIndex());
         }
      }
      // After being killed, the service is not restarted by the system.
      return START_NOT_STICKY;
   }

   @Override
   public void onDestroy() {
      // A pending load is dropped, so its receiver can no longer call play on this destroyed
      // service.
      if (this.loadReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.loadReceiver);
         this.loadReceiver = null;
      }
      this.releasePlayer();
      this.stopForeground(true);
      super.onDestroy();
   }

   /**
    * Asks the playlist's manager to load it, then plays once the manager's PLAYLIST_LOADED
    * broadcast names that list.
    */
   private void loadAndPlay(final Intent intent, final String id, PendingIntent loadIntent) {
      // A newer PLAY replaces any load still pending, so only the most recently requested list
      // plays.
      if (this.loadReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.loadReceiver);
      }
      this.loadReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent broadcast) {
            Playlist loaded = loadedPlaylist;
            // Both checks are needed: the broadcast names which list finished, and the single
            // static loadedPlaylist must hold that same list, since any manager may overwrite it.
            if (id.equals(broadcast.getStringExtra(EXTRA_MANAGER_PLAYLIST_ID)) && loaded != null && id.equals(loaded.id)) {
               AudioService.this.broadcastManager.unregisterReceiver(this);
               AudioService.this.loadReceiver = null;
               AudioService.this.setPlaylist(loaded);
               // The original PLAY intent is replayed, so its TRACK_INDEX and TITLE apply to the
               // new list.
               AudioService.this.play(intent);
            }
         }
      };
      // The action is the manager prefix carried by the intent plus broadcast.PLAYLIST_LOADED.
      IntentFilter filter = new IntentFilter(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX) + "broadcast.PLAYLIST_LOADED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.broadcastManager.registerReceiver(this.loadReceiver, filter);
      try {
         // The receiver is registered before send, so even an immediate PLAYLIST_LOADED is caught.
         loadIntent.send();
      } catch (PendingIntent.CanceledException e) {
         // A cancelled PendingIntent undoes the registration and reports the failure as an ERROR
         // broadcast.
         this.broadcastManager.unregisterReceiver(this.loadReceiver);
         this.loadReceiver = null;
         this.sendError(e.toString());
      }
   }

   /**
    * Plays TRACK_INDEX, or resumes it when it is the paused track. When TITLE names another item
    * than the one at that index, the item with that title is played.
    */
   private void play(Intent intent) {
      if (this.playlist == null) {
         return;
      }
      // Without TRACK_INDEX, the playlist's current index is used.
      int index = intent.getIntExtra(EXTRA_TRACK_INDEX, this.playlist.getCurrentIndex());
      String title = intent.getStringExtra(EXTRA_TITLE);
      AudioItem item = this.playlist.getItem(index);
      // A TITLE that matches the item at index leaves the index alone. Otherwise the first item
      // with that title wins, and no match keeps the original index.
      if (title != null && (item == null || !title.equals(item.title))) {
         for (int i = 0; i < this.playlist.size(); i++) {
            if (title.equals(this.playlist.getItem(i).title)) {
               index = i;
               break;
            }
         }
      }
      // An index that is still out of range falls back to 0, which playTrack checks again.
      if (!this.playlist.isValidIndex(index)) {
         index = 0;
      }
      // For the same item while not stopped, a Preparing or Playing track is left alone and a
      // Paused one restarts where it paused, since its player was never released.
      if (this.state != State.Stopped && AudioItem.areSame(this.currentItem, this.playlist.getItem(index))) {
         this.playlist.setCurrentIndex(index);
         if (this.state == State.Paused) {
            this.player.start();
            this.setState(State.Playing);
         }
      } else {
         this.playTrack(index);
      }
   }

   /** Starts preparing the playlist's item at index; an index with no item stops. */
   private void playTrack(int index) {
      // The index is checked before getItem, so an out-of-range index never reaches the playlist.
      AudioItem item = this.playlist != null && this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
      if (item == null) {
         this.stop();
         return;
      }
      this.playlist.setCurrentIndex(index);
      this.currentItem = item;
      // Each new track starts with a fresh retry budget, from position 0.
      this.retryCount = 0;
      this.resumeOnPrepare = false;
      this.resumePosition = 0;
      // Falls back to the uri when the title is null or empty.
      this.nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
      this.broadcast(new Intent(BROADCAST_TRACK_CHANGED));
      this.broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, this.nowPlayingText));
      // prepare releases any earlier player first, so a track change never leaves two players.
      this.prepare();
   }

   private void prepare() {
      this.releasePlayer();
      this.player = new MediaPlayer();
      this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
      this.player.setOnPreparedListener(this);
      this.player.setOnCompletionListener(this);
      this.player.setOnErrorListener(this);
      // Preparing is broadcast before the source is set, so even a failing source passes through
      // Preparing before onFailure.
      this.setState(State.Preparing);
      try {
         this.setDataSource(this.player, this.currentItem);
         // prepareAsync returns at once; onPrepared or onError follows later.
         this.player.prepareAsync();
      } catch (IOException | RuntimeException e) {
         // Synchronous failures, such as a missing asset or a rejected source, take the same retry
         // path as MediaPlayer errors.
         this.onFailure(e.toString());
      }
   }

   /**
    * The one place where the source of an item is chosen. An item held by the shared audio cache
    * that the screens switch to plays from its downloaded file.
    */
   private void setDataSource(MediaPlayer mediaPlayer, AudioItem item) throws IOException {
      // Only the cache registered as audio_cache.dat is consulted; with none registered, every
      // item plays from its asset or URL.
      AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
      // The cached flag is not enough: the path must still be a regular file, so a deleted
      // download falls back to its asset or URL.
      boolean cached = cache != null && cache.isItemCached(item.uri) && new File(cache.getItemPath(item.uri)).isFile();
      // An asset is never streaming, and neither is a remote item with a usable cached file.
      this.streaming = !item.isAsset() && !cached;
      if (cached) {
         mediaPlayer.setDataSource(cache.getItemPath(item.uri));
      } else if (item.isAsset()) {
         // Asset paths are relative to the playlist's folder; for example, folder "pl1" and uri
         // "a.mp3" open "pl1/a.mp3".
         AssetFileDescriptor afd = this.getAssets().openFd(this.playlist.folder + "/" + item.uri);
         try {
            // Offset and length are needed because the asset descriptor can point into a larger
            // file; it may be closed once setDataSource returns.
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
         } finally {
            afd.close();
         }
      } else {
         mediaPlayer.setDataSource(item.uri);
      }
   }

   @Override
   public void onPrepared(MediaPlayer mediaPlayer) {
      // Only a retry or setResumeOnPrepare sets the flag, and a position of 0 needs no seek.
      if (this.resumeOnPrepare && this.resumePosition > 0) {
         mediaPlayer.seekTo(this.resumePosition);
      }
      this.resumeOnPrepare = false;
      mediaPlayer.start();
      this.setState(State.Playing);
   }

   /** At the end of a track the playlist picks the next one under its repeat and shuffle modes. */
   @Override
   public void onCompletion(MediaPlayer mediaPlayer) {
      if (this.playlist == null) {
         this.stop();
         return;
      }
      // If next leaves an index with no item, playTrack stops the service.
      this.playlist.next(Playlist.Trigger.TRACK_END);
      this.playTrack(this.playlist.getCurrentIndex());
   }

   @Override
   public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
      this.onFailure("MediaPlayer error " + what + ", " + extra);
      // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
      return true;
   }

   /** Prepares the track again, resuming where it was, until retryCount reaches MAX_RETRIES. */
   private void onFailure(String message) {
      // With MAX_RETRIES at 2, a track is prepared at most three times: the first try and two
      // retries.
      if (this.retryCount < MAX_RETRIES) {
         this.retryCount++;
         // The retry resumes at resumePosition, which is still 0 for a track that never played.
         this.resumeOnPrepare = true;
         this.prepare();
      } else {
         // stop runs before the error is sent, so the screens see Stopped first, then ERROR.
         this.stop();
         this.sendError(message);
      }
   }

   private void sendError(String message) {
      this.broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
   }

   private void pause() {
      if (this.state == State.Playing) {
         // The position is saved before pausing, so a failure while paused resumes from here.
         this.resumePosition = this.player.getCurrentPosition();
         this.player.pause();
         this.setState(State.Paused);
      }
   }

   private void stop() {
      this.releasePlayer();
      this.currentItem = null;
      this.nowPlayingText = "";
      this.setState(State.Stopped);
      // stopSelf ends the started service; while screens stay bound, it lives on until they
      // unbind.
      this.stopSelf();
   }

   private void releasePlayer() {
      if (this.player != null) {
         this.player.release();
         this.player = null;
      }
   }

   private void setState(State state) {
      this.state = state;
      // The playlist keeps its own copy of the state, so code that reads the playlist sees it too.
      if (this.playlist != null) {
         this.playlist.playerState = state;
      }
      this.broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name()).putExtra(EXTRA_PLAYER_TYPE, this.playerType));
      this.updateNotification();
   }

   /** Foreground while a track is preparing or playing; a paused track leaves the notification. */
   private void updateNotification() {
      if (this.state == State.Stopped) {
         // true removes the notification together with the foreground state.
         this.stopForeground(true);
         return;
      }
      // The pause icon and a non-ongoing flag for Paused let the user swipe the paused
      // notification away; a preparing or playing one cannot be dismissed.
      Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
         .setSmallIcon(this.state == State.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
         .setContentTitle(this.nowPlayingText)
         .setContentText(this.playlist != null ? this.playlist.title : null)
         .setOngoing(this.state != State.Paused)
         .build();
      if (this.state == State.Paused) {
         // false leaves the foreground but keeps the notification, which notify then replaces with
         // the paused version under the same id.
         this.stopForeground(false);
         ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
      } else {
         // Runs on every Preparing and Playing change, re-posting the notification with the
         // current text.
         this.startForeground(NOTIFICATION_ID, notification);
      }
   }

   /** Sends a local broadcast in the DEFAULT category, which the screens' filters require. */
   private void broadcast(Intent intent) {
      this.broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
   }

   public State getState() {
      return this.state;
   }

   public Playlist getPlaylist() {
      return this.playlist;
   }

   public void setPlaylist(Playlist playlist) {
      this.playlist = playlist;
   }

   public AudioItem getCurrentItem() {
      return this.currentItem;
   }

   public void setResumeOnPrepare(boolean resumeOnPrepare) {
      this.resumeOnPrepare = resumeOnPrepare;
   }

   /** The position in ms, or -1 when no track is loaded. */
   public int getCurrentPosition() {
      if (this.isTrackLoaded()) {
         this.resumePosition = this.player.getCurrentPosition();
         return this.resumePosition;
      }
      return -1;
   }

   /** The length in ms, or -1 when no track is loaded. */
   public int getDuration() {
      return this.isTrackLoaded() ? this.player.getDuration() : -1;
   }

   /**
    * A seek while Preparing or Stopped is ignored, and no position broadcast is sent.
    */
   public void seekTo(int position) {
      if (this.isTrackLoaded()) {
         this.player.seekTo(position);
         this.resumePosition = position;
         this.broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
      }
   }

   public boolean isPlaying() {
      return this.state == State.Playing;
   }

   public boolean isPaused() {
      return this.state == State.Paused;
   }

   public boolean isStopped() {
      return this.state == State.Stopped;
   }

   public boolean isTrackLoaded() {
      // A Preparing player exists but does not count, since its position and duration are not
      // valid yet.
      return this.player != null && (this.state == State.Playing || this.state == State.Paused);
   }

   public boolean isStreaming() {
      return this.streaming;
   }

   public String getNowPlayingText() {
      return this.nowPlayingText;
   }

   public void setRepeatMode(Playlist.RepeatMode mode) {
      if (this.playlist != null) {
         // With no playlist the mode is dropped, and the getters below report OFF and SEQUENTIAL.
         this.playlist.repeatMode = mode;
      }
   }

   public Playlist.RepeatMode getRepeatMode() {
      return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
   }

   public Playlist.ShuffleMode getShuffleMode() {
      return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
   }

   /**
    * These getters let the screens build command intents without access to the private action
    * constants.
    */
   public String getPlayAction() {
      return ACTION_PLAY;
   }

   public String getPauseAction() {
      return ACTION_PAUSE;
   }

   public String getStopAction() {
      return ACTION_STOP;
   }

   public String getPreviousAction() {
      return ACTION_PREVIOUS;
   }

   public String getNextAction() {
      return ACTION_NEXT;
   }
}
