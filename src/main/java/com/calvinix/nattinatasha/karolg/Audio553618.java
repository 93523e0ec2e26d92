/*
 * Plays a bundled playlist through a bound AudioService and shows per-track info dialogs. onStart
 * binds the service and registers two local receivers: one redraws the controls on service
 * broadcasts, and the other adopts a loaded list from the playlist manager or asks the manager to
 * expand one from resource arrays. Row taps and control buttons become service intents through
 * playTrackAt and onClick, while the seek bar and a one-second runnable mirror the service
 * position. A context menu item sets pendingItem and shows dialog 3, whose preparation starts a
 * lookup task; that task's callback fills the info fields and replaces dialog 3 with dialog 2. The
 * info fields and pendingItem survive recreation through the saved bundle, and onStop saves the
 * list, unbinds and unregisters.
 */
package com.calvinix.nattinatasha.karolg;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * An audio screen of the same kind as Audio553630: its playlist comes from Audio553618_PlaylistManager,
 * a tap plays a track through AudioService, and the track info helpers nested at its end fill and
 * show dialogs 2 (info) and 3 (wait).
 */
public class Audio553618 extends AndromoActivity implements View.OnClickListener,
      PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
   /**
    * Prefix of the extra keys sent to the playlist manager. Each use appends its own suffix, such
    * as FILENAME.
    */
   private static final String MANAGER_EXTRA = "com.calvinix.nattinatasha.karolg.PlaylistManager.extra.";
   /**
    * Prefix of the AudioService broadcast actions. Both the receiver filter and the ERROR check
    * append their suffixes to it.
    */
   private static final String AUDIO_BROADCAST = "com.calvinix.nattinatasha.karolg.broadcast.";
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Assigned only in onServiceConnected, from the service binder; nothing here sets it back to
    * null.
    */
   private AudioService audioService;
   /**
    * Guards bindService in onStart and unbindService in onStop, so each bind is paired with one
    * unbind.
    */
   private boolean serviceConnected;
   /**
    * Null until the manager broadcasts a loaded or expanded list; most actions return early while
    * it is null.
    */
   private Playlist playlist;
   private RecyclerView recyclerView;
   private SeekBar seekBar;
   /**
    * View of dialog 2, inflated in onCreateDialog and read by onPrepareDialog and
    * onSaveInstanceState.
    */
   private View trackInfoView;
   private final Handler handler = new Handler();
   /**
    * Uri of the last live stream whose status download reported code -3 or -1. It is written by
    * the download listener, possibly off the UI thread, and a matching uri makes the next lookup
    * skip the download.
    */
   volatile String lastBadHtml;
   /**
    * The info fields below feed dialog 2. They are filled before showDialog(2) and kept in the
    * saved bundle, so a recreated screen shows the same text.
    */
   String infoTitle;
   String infoArtist;
   String infoAlbum;
   String infoYear;
   String infoShoutcast;
   String infoDescription;
   int infoScrollY;
   /**
    * Set when dialog 2 is shown and cleared on dismiss; onPrepareDialog fills dialog 2 only while
    * it is true.
    */
   boolean showingTrackInfo;
   /**
    * Item whose info dialog 3 is fetching; it is null once a lookup ends or is cancelled.
    */
   AudioItem pendingItem;
   /**
    * The running lookup, kept so the wait dialog's cancel and onDestroy can cancel it.
    */
   TrackInfoTask trackInfoTask;

   private final ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         // Unwraps the service from the binder and redraws the controls now that the service state
         // can be read.
         Audio553618.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
         Audio553618.this.serviceConnected = true;
         Audio553618.this.refreshPlaybackUi();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Only the flag changes here; audioService keeps its old reference.
         Audio553618.this.serviceConnected = false;
      }
   };

   /**
    * Moves the seek bar and the current time once a second while the service plays.
    */
   private final Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         // Polling stops once the service plays another list; the next refresh starts it again.
         if (Audio553618.this.isPlayingCurrentPlaylist()) {
            // Negative positions are clamped to 0, so the bar and the time never show less than
            // zero.
            int position = Math.max(Audio553618.this.audioService.getCurrentPosition(), 0);
            Audio553618.this.seekBar.setProgress(position);
            Audio553618.this.setText(R.id.time_current, TimeFormatter.format(position));
            // Reposts itself every 1000 ms only while playing, so paused playback gets one last
            // update and then stops.
            if (Audio553618.this.audioService.isPlaying()) {
               Audio553618.this.handler.postDelayed(this, 1000L);
            }
         }
      }
   };

   /**
    * Service broadcasts change the controls only while the service plays this screen's playlist.
    */
   private final BroadcastReceiver audioServiceReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Broadcasts about another screen's playlist are ignored.
         if (Audio553618.this.isPlayingCurrentPlaylist()) {
            String message = intent.getStringExtra("com.calvinix.nattinatasha.karolg.extra.ERROR_MESSAGE");
            // An ERROR carrying a message puts that message in the title line. Every other
            // broadcast, including an ERROR with no message, redraws all the controls.
            if ((AUDIO_BROADCAST + "ERROR").equals(intent.getAction()) && message != null) {
               Audio553618.this.setText(R.id.track_title, message);
            } else {
               Audio553618.this.refreshPlaybackUi();
            }
         }
      }
   };

   /**
    * A saved list is adopted as it is; without one the list is expanded from the track arrays and
    * saved.
    */
   private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // The manager's prefix plus "broadcast." gives the same action strings that onStart
         // registers.
         String prefix = Audio553618_PlaylistManager.getActionPrefix() + "broadcast.";
         if ((prefix + "PLAYLIST_NOT_LOADED").equals(action)) {
            // With no saved list, one is expanded from the resource arrays, and its
            // PLAYLIST_EXPANDED broadcast comes back to this receiver.
            Audio553618.this.expandPlaylist();
         } else if ((prefix + "PLAYLIST_LOADED").equals(action) || (prefix + "PLAYLIST_EXPANDED").equals(action)) {
            // The manager keeps the list in a static slot; if that slot is null, the screen stays
            // as it is.
            Playlist playlist = Audio553618_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
               Audio553618.this.playlist = playlist;
               // Every load installs a new adapter, so the rows show the list just adopted.
               Audio553618.this.recyclerView.setAdapter(new PlaylistAdapter(Audio553618.this, Audio553618.this,
                     Audio553618.this, playlist, R.layout.audio_list_row_audio553618));
               Audio553618.this.refreshPlaybackUi();
            }
         }
      }
   };

   /**
    * Called whenever a lookup ends or is cancelled, so no stale task or item is left for the next
    * dialog 3.
    */
   void clearTrackInfoTask() {
      this.trackInfoTask = null;
      this.pendingItem = null;
   }

   void resetTrackInfoScroll() {
      this.infoScrollY = 0;
   }

   void clearLastBadHtml() {
      this.lastBadHtml = null;
   }

   /**
    * Called by the status download, on any thread. A real result adds the stream title and the
    * listener figures; the dialog swap runs on the UI thread.
    */
   private void showTrackInfo(final AudioItem item, final DownloadResult result) {
      // Clearing happens on the calling thread; the dialog work is posted to the handler, which
      // belongs to the main thread because the activity creates it.
      this.clearTrackInfoTask();
      this.handler.post(new Runnable() {
         @Override
         public final void run() {
            Audio553618.this.removeDialog(3);
            Audio553618.this.infoTitle = item.title;
            Audio553618.this.infoShoutcast = "";
            // The result is compared with != against DownloadResult.empty(), so only that
            // identical instance counts as having no data.
            if (result != null && result != DownloadResult.empty()) {
               String eol = System.getProperty("line.separator");
               // A stream title is appended after a blank line: for item title A and stream title
               // B the text is A, two line separators, then B.
               if (result.getTitle().length() > 0) {
                  Audio553618.this.infoTitle = item.title + eol + eol + result.getTitle();
               }

               // Builds five lines joined by the platform line separator: online when status is
               // nonzero and offline otherwise, then current and unique listeners, peak, maximum
               // and bitrate.
               Audio553618.this.infoShoutcast = Audio553618.this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol + Audio553618.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol + Audio553618.this.getString(R.string.metadata_peak_listeners, result.peakListeners) + eol + Audio553618.this.getString(R.string.metadata_max_listeners, result.maxListeners) + eol + Audio553618.this.getString(R.string.metadata_bitrate, result.bitrate);
            }

            // Tag fields are blanked for a live stream so values from an earlier track do not
            // appear.
            Audio553618.this.infoArtist = "";
            Audio553618.this.infoAlbum = "";
            Audio553618.this.infoYear = "";
            Audio553618.this.infoDescription = item.description;
            // The new dialog starts scrolled to the top.
            Audio553618.this.resetTrackInfoScroll();
            Audio553618.this.showingTrackInfo = true;
            Audio553618.this.showDialog(2);
         }
      });
   }

   private boolean isPlayingCurrentPlaylist() {
      // Both the service and the list must be known, and isSameAs then decides whether the
      // service's list is this screen's.
      return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
   }

   private void setText(int id, String text) {
      ((TextView) this.findViewById(id)).setText(text);
   }

   private void startAudioService(String action, int index) {
      Intent intent = new Intent(action, null, this, AudioService.class);
      // A negative index sends the bare action, as pause, previous and next do; a non-negative
      // index also adds the track index and player type 0.
      if (index >= 0) {
         intent.putExtra("com.calvinix.nattinatasha.karolg.extra.TRACK_INDEX", index);
         intent.putExtra("com.calvinix.nattinatasha.karolg.extra.PLAYER_TYPE", 0);
      }

      this.startService(intent);
   }

   /**
    * The current index is set before the playlist is handed to the service.
    */
   private void playTrackAt(int index) {
      // Taps that arrive before the service is bound or the list is loaded, and taps on invalid
      // positions, are ignored.
      if (this.audioService != null && this.playlist != null && this.playlist.isValidIndex(index)) {
         // The index is stored on the list before the list is handed to the service, and the
         // intent carries the same index.
         this.playlist.setCurrentIndex(index);
         this.audioService.setPlaylist(this.playlist);
         this.audioService.retryCount = 0;
         this.audioService.setResumeOnPrepare(false);
         this.startAudioService(this.audioService.getPlayAction(), index);
         this.refreshPlaybackUi();
      }
   }

   /**
    * Exactly one of play or pause shows; the seek bar and the times follow the service only while
    * it plays this screen's playlist.
    */
   private void refreshPlaybackUi() {
      boolean current = this.isPlayingCurrentPlaylist();
      boolean playing = current && this.audioService.isPlaying();
      this.findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
      this.findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
      this.seekBar.setEnabled(current);
      // Any pending progress tick is removed first, so a refresh never leaves two runnables
      // looping.
      this.handler.removeCallbacks(this.progressUpdater);
      // With a loaded track, the bar's range is the duration and the runnable runs once at once,
      // reposting itself only while playing.
      if (current && this.audioService.isTrackLoaded()) {
         int duration = this.audioService.getDuration();
         this.seekBar.setMax(duration);
         // A duration of -1 is shown as 0:00 rather than formatted.
         this.setText(R.id.time_total, duration != -1 ? TimeFormatter.format(duration) : "0:00");
         this.progressUpdater.run();
      } else {
         this.seekBar.setProgress(0);
         this.setText(R.id.time_current, "0:00");
         this.setText(R.id.time_total, "0:00");
      }

      this.setText(R.id.track_title, current ? this.audioService.getNowPlayingText() : this.getString(R.string.no_track));
      // Rows are redrawn because the current track may have changed.
      if (this.recyclerView.getAdapter() != null) {
         this.recyclerView.getAdapter().notifyDataSetChanged();
      }
   }

   /**
    * The manager expands the list from the track arrays into a skeleton that carries only its path,
    * then saves it.
    */
   private void expandPlaylist() {
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Audio553618/playlist_1";
      // The skeleton is stored before startService, so getCurrentPlaylist already returns it while
      // the expansion runs.
      Audio553618_PlaylistManager.setCurrentPlaylist(expander.build());
      Intent intent = new Intent(Audio553618_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio553618_PlaylistManager.class);
      // These extras pass the resource ids of string arrays, not the arrays themselves.
      intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio553618_track_files);
      intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio553618_track_titles);
      intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio553618_track_descriptions);
      intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio553618_track_types);
      intent.putExtra(MANAGER_EXTRA + "FILENAME", "Audio553618_playlist.json");
      // The file name matches the one onCreate asks the manager to load.
      intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
   }

   private void showSection(int heading, int line, int text, String value) {
      // Null and empty both hide the heading, the line and the text. The text is still set, so a
      // hidden view never keeps an earlier track's value.
      int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
      this.trackInfoView.findViewById(heading).setVisibility(visibility);
      this.trackInfoView.findViewById(line).setVisibility(visibility);
      TextView tv = (TextView) this.trackInfoView.findViewById(text);
      tv.setText(value);
      tv.setVisibility(visibility);
   }

   @Override
   public final void onItemClick(int position) {
      this.playTrackAt(position);
   }

   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position) {
      // Only valid positions get the menu; onContextItemSelected checks for group 6.
      if (this.playlist != null && this.playlist.isValidIndex(position)) {
         menu.setHeaderTitle(this.playlist.getItem(position).title);
         menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
   }

   /**
    * The item id carries the playlist position. The lookup starts in onPrepareDialog for dialog 3,
    * which reads pendingItem.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // The position is checked again because the receiver may have replaced the list after the
      // menu opened.
      if (item.getGroupId() == 6 && this.playlist != null && this.playlist.isValidIndex(item.getItemId())) {
         this.pendingItem = this.playlist.getItem(item.getItemId());
         this.showDialog(3);
         return true;
      }

      return super.onContextItemSelected(item);
   }

   /**
    * Previous and next move only the selection while the service plays another list.
    */
   @Override
   public void onClick(View view) {
      int id = view.getId();
      // Buttons do nothing until the service is bound and the list is loaded.
      if (this.audioService == null || this.playlist == null) {
         return;
      }

      if (id == R.id.play) {
         // Play always hands this screen's list to the service and plays its current index, taking
         // over from any other list.
         this.audioService.setPlaylist(this.playlist);
         this.audioService.retryCount = 0;
         this.startAudioService(this.audioService.getPlayAction(), this.playlist.getCurrentIndex());
      } else if (id == R.id.pause) {
         // Pause goes to the service whichever list it is playing.
         this.startAudioService(this.audioService.getPauseAction(), -1);
      } else if (this.isPlayingCurrentPlaylist()) {
         // Any id that is neither play nor pause is treated as previous or next, and anything
         // other than prev counts as next.
         this.startAudioService(id == R.id.prev ? this.audioService.getPreviousAction() : this.audioService.getNextAction(), -1);
      } else {
         if (id == R.id.prev) {
            // Only the selection moves; nothing plays until play is tapped.
            this.playlist.previous();
         } else {
            this.playlist.next(Playlist.Trigger.MANUAL);
         }

         this.recyclerView.getAdapter().notifyDataSetChanged();
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio553618_activity_title);
      ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(-1);
      // The controls come from a ViewStub and must be inflated before findViewById can reach play,
      // pause or the seek bar. An inflated id of -1 (View.NO_ID) keeps the root id from the
      // layout.
      stub.inflate();
      for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
         this.findViewById(id).setOnClickListener(this);
      }

      // This screen has no stop, shuffle or repeat: their buttons are not shown.
      for (int id : new int[]{R.id.stop, R.id.indicator_shuffle, R.id.indicator_repeat}) {
         this.findViewById(id).setVisibility(View.GONE);
      }

      this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
         @Override
         public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek. The runnable's setProgress calls report fromUser as false, so
            // they are not sent back to the service.
            if (fromUser && Audio553618.this.isPlayingCurrentPlaylist()) {
               Audio553618.this.audioService.seekTo(progress);
               Audio553618.this.setText(R.id.time_current, TimeFormatter.format(progress));
            }
         }

         @Override
         public final void onStartTrackingTouch(SeekBar seekBar) {
         }

         @Override
         public final void onStopTrackingTouch(SeekBar seekBar) {
         }
      });
      this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
      this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
      // The keys are Audio553630's; a kept pendingItem restarts its lookup when dialog 3 comes back.
      if (savedInstanceState != null) {
         this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.infoYear = savedInstanceState.getString("TrackInfoYear");
         this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      }

      // While the manager is already loading or expanding, its broadcast is awaited instead.
      if (!Audio553618_PlaylistManager.isLoading(this)) {
         this.startService(Audio553618_PlaylistManager.newLoadIntent(this, "Audio553618_playlist.json"));
      }
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      if (id == 2) {
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         // Dialog 2 is built once and reused by later showDialog calls, with onPrepareDialog
         // refilling it each time. Dismissing it clears showingTrackInfo, so onSaveInstanceState
         // stops reading its scroll.
         return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, null).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialog) {
               Audio553618.this.showingTrackInfo = false;
            }
         }).create();
      } else if (id == 3) {
         ProgressDialog dialog = new ProgressDialog(this);
         dialog.setMessage(this.getString(R.string.getting_track_info));
         dialog.setIndeterminate(true);
         // Cancelling the wait also cancels the lookup, so no info dialog follows.
         dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               if (Audio553618.this.trackInfoTask != null) {
                  Audio553618.this.trackInfoTask.cancel(true);
               }

               Audio553618.this.clearTrackInfoTask();
               // Removed rather than hidden, so the next request builds a new wait dialog.
               Audio553618.this.removeDialog(3);
            }
         });
         return dialog;
      }

      return super.onCreateDialog(id);
   }

   /**
    * Dialog 2 shows each section only when its text is non-empty. Dialog 3 starts the lookup: the
    * status page for a live stream whose uri did not fail before, the tags of an asset or of a
    * remote file otherwise.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == 2 && this.showingTrackInfo) {
         ((TextView) this.trackInfoView.findViewById(R.id.title_text)).setText(this.infoTitle != null && this.infoTitle.length() > 0 ? this.infoTitle : this.getString(R.string.track_has_no_title));
         this.showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.infoArtist);
         this.showSection(R.id.album_heading, R.id.album_line, R.id.album_text, this.infoAlbum);
         this.showSection(R.id.year_heading, R.id.year_line, R.id.year_text, this.infoYear);
         this.showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, this.infoShoutcast);
         this.showSection(R.id.description_heading, R.id.description_line, R.id.description_text, this.infoDescription);
         // Restores the offset saved in onSaveInstanceState; a fresh lookup resets it to 0.
         this.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, this.infoScrollY);
      } else if (id == 3 && this.pendingItem == null) {
         // Without a pending item, as after a cancelled lookup, the only result is that dialog 3
         // is removed and a toast shows.
         this.handler.post(new TrackInfoErrorNotifier(this));
      } else if (id == 3 && this.pendingItem.type.isLiveStream()) {
         // A null uri, or one equal to lastBadHtml, skips the download and shows the dialog with
         // no status data.
         if (this.pendingItem.uri != null && !this.pendingItem.uri.equals(this.lastBadHtml)) {
            Downloader downloader = new Downloader(new AudioItemListener(this, this.pendingItem));
            this.trackInfoTask = downloader;
            downloader.execute(this.pendingItem.uri);
         } else {
            this.showTrackInfo(this.pendingItem, DownloadResult.empty());
         }
      } else if (id == 3 && this.pendingItem.isAsset()) {
         AudioItem item = this.pendingItem;
         AssetTrackInfoTask task = new AssetTrackInfoTask(new TrackInfoCallback(this, item));
         this.trackInfoTask = task;
         try {
            // After a restart the list may not be back from the manager yet; it holds the same one.
            Playlist list = this.playlist != null ? this.playlist : Audio553618_PlaylistManager.getCurrentPlaylist();
            String folder = list != null ? list.folder : null;
            // The asset path is the list folder, a slash and the item uri, or the uri alone when
            // there is no folder; folder audio with uri a.mp3 opens audio/a.mp3.
            task.execute(this.getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri));
         } catch (IOException exception) {
            this.clearTrackInfoTask();
            this.handler.post(new AudioItemUpdater(this, item));
         }
      } else if (id == 3) {
         // Any other item is looked up remotely by its uri.
         RemoteTrackInfoTask task = new RemoteTrackInfoTask(new TrackInfoCallback(this, this.pendingItem));
         this.trackInfoTask = task;
         task.execute(this.pendingItem.uri);
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // pendingItem is saved so that a lookup interrupted by recreation restarts when dialog 3 is
      // restored.
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      // The live scroll offset is read only while dialog 2 is showing; otherwise the last stored
      // value is kept.
      if (this.showingTrackInfo && this.trackInfoView != null) {
         this.infoScrollY = this.trackInfoView.findViewById(R.id.scrollview).getScrollY();
      }

      outState.putString("TrackInfoTitle", this.infoTitle);
      outState.putString("TrackInfoArtist", this.infoArtist);
      outState.putString("TrackInfoAlbum", this.infoAlbum);
      outState.putString("TrackInfoYear", this.infoYear);
      outState.putString("TrackInfoShoutcast", this.infoShoutcast);
      outState.putString("TrackInfoDescription", this.infoDescription);
      outState.putInt("TrackInfoScrollY", this.infoScrollY);
   }

   @Override
   public void onStart() {
      super.onStart();
      // Binds with the START action and player type 0; BIND_AUTO_CREATE creates the service if it
      // is not running.
      if (!this.serviceConnected) {
         Intent intent = new Intent("com.calvinix.nattinatasha.karolg.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.calvinix.nattinatasha.karolg.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
      }

      IntentFilter filter = new IntentFilter();
      for (String action : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
         filter.addAction(AUDIO_BROADCAST + action);
      }

      // With the default category in the filter, broadcasts sent with that category still match.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      filter = new IntentFilter();
      for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
         filter.addAction(Audio553618_PlaylistManager.getActionPrefix() + "broadcast." + action);
      }

      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      // Redraws at once because broadcasts sent while the screen was stopped were missed.
      this.refreshPlaybackUi();
   }

   /**
    * The list is saved with its current track unless the manager is already saving or expanding.
    */
   @Override
   public void onStop() {
      super.onStop();
      if (this.playlist != null && !Audio553618_PlaylistManager.isSaving(this)) {
         // The list goes into the manager's static slot before the SAVE request is started.
         Audio553618_PlaylistManager.setCurrentPlaylist(this.playlist);
         Intent intent = new Intent(Audio553618_PlaylistManager.getActionPrefix() + "action.SAVE", null, this, Audio553618_PlaylistManager.class);
         intent.putExtra(MANAGER_EXTRA + "FILENAME", "Audio553618_playlist.json");
         this.startService(intent);
      }

      // Unbinds only when bound, because unbindService throws for a connection that is not
      // registered.
      if (this.serviceConnected) {
         this.unbindService(this.audioConnection);
         this.serviceConnected = false;
      }

      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      // Stops the progress runnable so it posts nothing while the screen is stopped.
      this.handler.removeCallbacks(this.progressUpdater);
   }

   /**
    * The lookup is cancelled so it cannot show a dialog on a destroyed screen.
    */
   @Override
   public void onDestroy() {
      if (this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
      }

      super.onDestroy();
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio553618_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      // Parent class names come from a string array resource and are checked by ParentChecker.
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      // Up appears only when one of the parent class names resolves.
      return new AndromoActivity.ParentChecker().isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * Receives the status download outcome for one live stream item.
    */
   static final class AudioItemListener implements Downloader.DownloadListener {
      final Audio553618 activity;
      final AudioItem item;

      AudioItemListener(Audio553618 activity, AudioItem item) {
         this.activity = activity;
         this.item = item;
      }

      @Override
      public final void onResult(DownloadResult result) {
         // showTrackInfo posts its dialog work, so this may run on any thread.
         activity.showTrackInfo(item, result);
      }

      @Override
      public final void onError(String uri, int code) {
         // Only codes -3 and -1 replace lastBadHtml; every other code is ignored.
         if(code == -3 || code == -1)
            activity.lastBadHtml = uri;
      }
   }

   /**
    * Receives tags for an asset or a remote file and replaces the wait dialog with the info
    * dialog.
    */
   static final class TrackInfoCallback implements TrackInfoListener {
      final Audio553618 activity;
      final AudioItem item;

      TrackInfoCallback(Audio553618 activity, AudioItem item) {
         this.activity = activity;
         this.item = item;
      }

      @Override
      public final void onTrackInfo(TrackInfo trackInfo) {
         // Dialog 3 is removed before dialog 2 is shown with the new fields.
         activity.removeDialog(3);
         activity.clearTrackInfoTask();
         // Title and description always come from the playlist item, never from the tags.
         activity.infoTitle = item.title;
         // Without track info, artist, album and year are blanked so values from an earlier track
         // do not carry over.
         if(trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoYear = trackInfo.year;
         } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
         }
         activity.infoShoutcast = "";
         activity.infoDescription = item.description;
         activity.resetTrackInfoScroll();
         activity.showingTrackInfo = true;
         // A finished tag lookup clears the failed live uri, so a later live lookup downloads
         // again.
         activity.clearLastBadHtml();
         activity.showDialog(2);
      }
   }

   /**
    * Posted when the asset file cannot be opened.
    */
   static final class AudioItemUpdater implements Runnable {
      final Audio553618 activity;
      final AudioItem item;

      AudioItemUpdater(Audio553618 activity, AudioItem item) {
         this.activity = activity;
         this.item = item;
      }

      @Override
      public final void run() {
         // Shows dialog 2 with only title and description set. Unlike the listener, this calls
         // clearLastBadHtml before the fields are filled.
         activity.removeDialog(3);
         activity.clearTrackInfoTask();
         activity.clearLastBadHtml();
         activity.infoTitle = item.title;
         activity.infoArtist = "";
         activity.infoAlbum = "";
         activity.infoYear = "";
         activity.infoShoutcast = "";
         activity.infoDescription = item.description;
         activity.resetTrackInfoScroll();
         activity.showingTrackInfo = true;
         activity.showDialog(2);
      }
   }

   /**
    * Posted when dialog 3 is prepared without a pending item.
    */
   static final class TrackInfoErrorNotifier implements Runnable {
      final Audio553618 activity;

      TrackInfoErrorNotifier(Audio553618 activity) {
         this.activity = activity;
      }

      @Override
      public final void run() {
         // Only dialog 3 is removed; no info dialog follows the toast.
         activity.removeDialog(3);
         Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
   }
}
