/*
 * Shows a playlist of audio tracks with play, pause, stop, seek, previous, next, shuffle and
 * repeat controls, and drives playback by sending action intents to a bound AudioService while
 * keeping a bound AudioCacheService's per-track records in step. The playlist is either built
 * directly from resource arrays or requested from the PlaylistManager service, which loads,
 * expands and saves a JSON file and answers through local broadcasts handled by the inner
 * receivers. onStart binds both services and registers four local receivers; onStop saves the
 * playlist, cancels the cache sync task, unbinds and unregisters them, so the two must stay
 * paired. Row context menus open a track info dialog, set a track as ringtone, notification or
 * alarm sound behind permission prompts, share it, and start, cancel or delete cache downloads.
 * Shuffle and repeat modes are stored in shared preferences, and the stored values win over the
 * playlist's own.
 */
package com.calvinix.nattinatasha.karolg;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport buttons and as the row click and row context menu
 * listener passed to each PlaylistAdapter it creates.
 */
public class Audio553630 extends AndromoActivity implements View.OnClickListener,
      PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
   /**
    * Shared by every instance; isParentReachable asks it whether the "material" parent can be
    * reached.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
   private static boolean sFirstRun = true;
   /**
    * Stays -1 until onCreate resolves it through AppInfo.getId; the share actions use it to name
    * the app when no track text is available.
    */
   int appLabelId;
   private int toolbarColor;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
    * instance state, and refreshPlaybackUi and the Stopped broadcast compare it with the no_track
    * string to decide whether to overwrite it.
    */
   private String statusText;
   /**
    * The four receiver fields are non-null only between onStart and onStop; the null checks in
    * onStart stop a receiver from being registered twice.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private AudioCacheServiceReceiver audioCacheServiceReceiver;
   /**
    * Set from the binder in the connection callback and cleared in onDestroy; many paths treat
    * null as "no service yet" and skip their work.
    */
   private AudioService audioService;
   private AudioCacheService cacheService;
   /**
    * True while the cache service connection is live; onStart binds only when false and onStop
    * unbinds only when true.
    */
   private boolean cacheConnected;
   private AudioCacheInterface cacheHelper;
   /**
    * At most one sync runs at a time: a new cache connection cancels the previous task before
    * starting another, and onStop cancels it.
    */
   private CacheSyncTask cacheSyncTask;
   private View trackInfoView;
   /**
    * The trackInfo fields hold the text shown in dialog 2. showTrackInfo fills them,
    * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across recreation
    * so the dialog can be rebuilt with the same content.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * True from the moment dialog 2 is shown until its OK button or cancel clears it; it decides
    * whether the dialog content and scroll position are saved.
    */
   boolean showingTrackInfo;
   /**
    * Item whose info dialog 3 is fetching. It is saved as "GettingTrackInfo", so a recreated
    * activity can restart the fetch when the managed dialog is shown again.
    */
   AudioItem pendingItem;
   TrackInfoTask trackInfoTask;
   /**
    * URI compared in isNewBadHtml; a non-null value equal to a live stream's URI makes the info
    * dialog skip the download and show the item with an empty result. Declared volatile so a write
    * from another thread is seen by the main thread.
    */
   volatile String lastBadHtml;
   /**
    * Both pending fields use -1 for "nothing pending". While a permission prompt or the settings
    * screen is up they hold the request code (1 ringtone, 2 notification, 3 alarm) and the
    * playlist index to apply it to.
    */
   private int pendingPermissionRequest;
   private int pendingItemId;
   /**
    * Refreshed from PodcastPreferences each time onStart runs.
    */
   private PlayerType playerType;
   private Toast toast;
   private int activeColor;
   private int secondaryColor;
   /**
    * serviceConnected marks a live audio service connection and serviceBindPending a bind that has
    * been requested but not yet answered; together they stop onStart and playTrackAt from binding
    * twice, and onStop unbinds if either is set.
    */
   private boolean serviceConnected;
   private boolean serviceBindPending;
   /**
    * The feature flags start true in the constructor and gate which entries the row context menu
    * offers and whether onContextItemSelected acts on them.
    */
   private boolean ringtoneEnabled;
   private boolean notificationEnabled;
   private boolean alarmEnabled;
   private boolean shareEnabled;
   private boolean shareInMenu;
   /**
    * Set when the resource arrays say the playlist must be expanded; it decides whether onStop
    * saves through the manager and whether onRestart reloads or re-expands.
    */
   private boolean playlistExpandable;
   /**
    * When true, the next service connection or refreshPlaylistView starts track 0, unless
    * autoPlayTrack asks for another track first; both paths clear it.
    */
   private boolean pendingRefresh;
   /**
    * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
    */
   private boolean retainingInstance;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item; saved and restored with instance
    * state.
    */
   private boolean refreshNeeded;
   /**
    * Records a refresh animation request made before the options menu existed, so
    * onCreateOptionsMenu can start it once the refresh item is found.
    */
   private boolean progressWhenReady;
   /**
    * Non-null only while the menu has a refresh item; start and stop animation swap its action
    * view.
    */
   private MenuItem refreshMenuItem;
   private Playlist playlist;
   private SeekBar seekBar;
   private TextView trackTitleView;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Its runnable flips the current time view between visible and invisible on each call; it is
    * started when playback is paused and stopped by startTimeBlink.
    */
   private BlinkHelper blinkHelper;
   /**
    * Toggled on each blink, so successive calls alternate the time view's visibility.
    */
   private boolean timeVisible;
   /**
    * Created in the constructor, so posted runnables run on the looper of the thread that builds
    * the activity, which is the main thread for an activity.
    */
   private final Handler handler;
   /**
    * Display rotation recorded in onCreate.
    */
   private int lastRotation;
   /**
    * Track index requested through the launching intent's "AutoPlayTrack" extra, -1 for none. It
    * is consumed once, by whichever of the service connection callback or refreshPlaylistView acts
    * first, and then reset to -1.
    */
   private int autoPlayTrack;
   private ServiceConnection audioConnection;
   private ServiceConnection cacheConnection;
   /**
    * Updates the seek bar and the current time once, then re-posts itself one second later only
    * while the service reports playing, so the chain ends by itself after a pause or stop.
    */
   private Runnable progressUpdater;

   /**
    * Sets the -1 sentinels for "none" and the default flags; the two colour fields get a
    * placeholder value here that applyToolbarColors replaces in onCreate.
    */
   public Audio553630() {
      this.appLabelId = -1;
      this.pendingPermissionRequest = -1;
      this.pendingItemId = -1;
      this.playerType = PlayerType.STREAM;
      this.toast = null;
      this.activeColor = -536870913;
      this.secondaryColor = -536870913;
      this.serviceConnected = false;
      this.serviceBindPending = false;
      this.ringtoneEnabled = true;
      this.notificationEnabled = true;
      this.alarmEnabled = true;
      this.shareEnabled = true;
      this.shareInMenu = true;
      this.timeVisible = false;
      this.handler = new Handler();
      this.lastRotation = -1;
      this.autoPlayTrack = -1;
      // Audio service connection. On connect it takes the service instance from the binder,
      // redraws the playback controls, reconciles the activity's playlist with the service's one,
      // performs any pending auto-play and refreshes the shuffle and repeat indicators.
      this.audioConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service through a reference whose get() can return null, which
            // is why the steps below check audioService before using it.
            Audio553630.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            Audio553630.this.serviceConnected = true;
            Audio553630.this.refreshPlaybackUi();
            // Restarts the blinking time only when the service is paused on this activity's own
            // playlist.
            if (Audio553630.this.audioService != null && Audio553630.this.isPlayingCurrentPlaylist() && Audio553630.this.audioService.getState() == AudioService.State.Paused) {
               if (Audio553630.this.blinkHelper != null) {
                  Audio553630.this.blinkHelper.start();
               }
            }

            // If the service already holds a non-empty playlist equivalent to ours, the activity
            // adopts the service's object so both share one current index and state; if the
            // service has none or an empty one, ours is handed over. A non-empty, different
            // service playlist is left alone and ours is not pushed.
            if (Audio553630.this.playlist != null && Audio553630.this.audioService != null) {
               Playlist playlist = Audio553630.this.audioService.getPlaylist();
               if (playlist != null && playlist.size() != 0) {
                  if (Audio553630.this.playlist.isSameAs(playlist)) {
                     Audio553630.this.playlist = playlist;
                     Audio553630.this.audioService.retryCount = 0;
                     Audio553630.this.audioService.setResumeOnPrepare(false);
                     PlaylistAdapter adapter = (PlaylistAdapter)Audio553630.this.recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.setPlaylist(playlist);
                     }
                  }
               } else {
                  Audio553630.this.audioService.setPlaylist(Audio553630.this.playlist);
                  Audio553630.this.audioService.retryCount = 0;
                  Audio553630.this.audioService.setResumeOnPrepare(false);
               }

               // An explicit auto-play track takes priority over a pending refresh; both are
               // cleared afterwards so the start happens only once per request.
               if (Audio553630.this.autoPlayTrack >= 0) {
                  Audio553630.this.playTrackAt(Audio553630.this.autoPlayTrack);
                  Audio553630.this.autoPlayTrack = -1;
                  Audio553630.this.pendingRefresh = false;
               } else if (Audio553630.this.pendingRefresh) {
                  Audio553630.this.playTrackAt(0);
                  Audio553630.this.pendingRefresh = false;
               }
            }

            // Indicators follow getShuffleMode and getRepeatMode, which read the saved preferences
            // first.
            Audio553630.this.updateShuffleIndicator(Audio553630.this.getShuffleMode());
            Audio553630.this.updateRepeatIndicator(Audio553630.this.getRepeatMode());
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Audio553630.this.serviceConnected = false;
         }
      };
      // Cache service connection. On connect it points the service at "audio_cache.dat", asks it
      // to merge in and delete the activity's own cache file, and starts a fresh CacheSyncTask; on
      // disconnect it clears the flag and the cache helper.
      this.cacheConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio553630.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            Audio553630.this.cacheConnected = true;
            if (Audio553630.this.cacheService != null) {
               Audio553630.this.cacheService.switchToFile("audio_cache.dat");
               Audio553630.this.cacheService.requestMergeAndDelete("Audio553630_cache.dat");
            }

            // Cancels any sync still running from an earlier connection so two tasks never update
            // the cache records at once.
            if (Audio553630.this.cacheSyncTask != null) {
               Audio553630.this.cacheSyncTask.cancel(true);
            }

            Audio553630.this.cacheSyncTask = new CacheSyncTask();
            // The activity is set before execute because doInBackground reads the playlist and
            // both services through this field.
            Audio553630.this.cacheSyncTask.activity = Audio553630.this;
            Audio553630.this.cacheSyncTask.execute();
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            Audio553630.this.cacheConnected = false;
            Audio553630.this.cacheHelper = null;
         }
      };
      this.blinkHelper = new BlinkHelper(new Runnable() {
         @Override
         public final void run() {
            // Does nothing until the current time view has been looked up and cached by
            // setCurrentTimeText or applyToolbarColors.
            if (Audio553630.this.currentTimeView != null) {
               if (Audio553630.this.timeVisible) {
                  Audio553630.this.currentTimeView.setVisibility(View.VISIBLE);
               } else {
                  Audio553630.this.currentTimeView.setVisibility(View.INVISIBLE);
               }

               Audio553630.this.timeVisible = !Audio553630.this.timeVisible;
            }

         }
      });
      this.progressUpdater = new Runnable() {
         @Override
         public final void run() {
            if (Audio553630.this.audioService != null) {
               if (Audio553630.this.seekBar != null) {
                  int position = Audio553630.this.audioService.getCurrentPosition();
                  // The service reports -1 when it has no position; the time text then falls back
                  // to "0:00".
                  if (position != -1) {
                     Audio553630.this.seekBar.setProgress(position);
                     Audio553630.this.setCurrentTimeText(TimeFormatter.format(position));
                  } else {
                     Audio553630.this.seekBar.setProgress(position);
                     Audio553630.this.setCurrentTimeText("0:00");
                  }

                  // Re-posting on the seek bar keeps the loop tied to that view; it only continues
                  // while the service is playing.
                  if (Audio553630.this.audioService.isPlaying()) {
                     Audio553630.this.seekBar.postDelayed(Audio553630.this.progressUpdater, 1000L);
                  }
               }
            }
         }
      };
   }

   /**
    * Builds the share text for an item. A non-empty title is followed by whichever of artist,
    * album and year are present in parentheses, comma separated; for example title "Intro", no
    * artist, album "Live", year "1999" gives "Intro (Live, 1999)". Shareable items get a space and
    * their URI appended, an empty title falls back to the URI, and a null item gives empty text.
    * The result is always wrapped in the listening_to string.
    */
   private String getNowPlayingText(AudioItem item) {
      String text = "";
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Parentheses are added only when at least one detail is present, so a bare title
            // stays without "()".
            if (hasArtist || hasAlbum || hasYear) {
               String details = title + " (";
               if (hasArtist) {
                  details = details + artist;
                  if (hasAlbum) {
                     details = details + ", " + album;
                  }

                  if (hasYear) {
                     details = details + ", " + year;
                  }
               } else if (hasAlbum) {
                  details = details + album;
                  if (hasYear) {
                     details = details + ", " + year;
                  }
               } else {
                  if (hasYear) {
                     details = details + year;
                  }
               }

               title = details + ")";
            }

            // Only shareable items expose their URI in the text.
            text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
         } else {
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
               text = item.uri;
            }
         }
      }

      return this.getString(R.string.listening_to, text);
   }

   /**
    * Storage permission step for assigning a sound. It records the request and item, then either
    * explains and asks, asks the system directly, or, when permission is already held, applies the
    * sound at once and clears the pending values. A system prompt's answer comes back through
    * onRequestPermissionsResult, which reads pendingItemId.
    */
   private void requestRingtonePermissionAndSet(int requestCode, int itemId) {
      this.pendingPermissionRequest = requestCode;
      this.pendingItemId = itemId;
      // Any value other than PERMISSION_GRANTED means storage permission is still missing.
      if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         // The rationale dialog is shown only when the platform says an explanation is due;
         // cancelling or declining clears the pending request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  // The same listener is attached to both buttons, so the button constant decides
                  // the action. BUTTON_POSITIVE continues to the system prompt. BUTTON_NEGATIVE
                  // drops the request.
                  switch (which) {
                     case DialogInterface.BUTTON_NEGATIVE:
                        Audio553630.this.pendingPermissionRequest = -1;
                        Audio553630.this.pendingItemId = -1;
                        break;
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio553630.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio553630.this.pendingPermissionRequest);
                        break;
                     default:
                        Audio553630.this.pendingPermissionRequest = -1;
                        Audio553630.this.pendingItemId = -1;
                  }

               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio553630.this.pendingPermissionRequest = -1;
                  Audio553630.this.pendingItemId = -1;
               }
            });
         } else {
            // The request code is the sound type code, so onRequestPermissionsResult can map the
            // answer back to ringtone, notification or alarm.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
         }
      } else {
         // Codes 1, 2 and 3 map to the RingtoneManager types; any other code applies nothing but
         // still clears the pending values below.
         switch (requestCode) {
            case 1:
               this.setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               this.setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               this.setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
         }

         this.pendingPermissionRequest = -1;
         this.pendingItemId = -1;
      }

   }

   /**
    * Asks the PlaylistManager to load the saved JSON playlist, passing the maximum age in
    * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
    * handled by PlaylistManagerReceiver.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.calvinix.nattinatasha.karolg.Audio553630.PlaylistManager.action.LOAD", null, this, Audio553630_PlaylistManager.class);
      intent.putExtra("com.calvinix.nattinatasha.karolg.PlaylistManager.extra.FILENAME", "Audio553630_playlist.json");
      intent.putExtra("com.calvinix.nattinatasha.karolg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(intent);
   }

   /**
    * Drops both the running info task and its item, so the task is no longer cancelled on dialog
    * cancel or destroy and the item is no longer saved.
    */
   void clearTrackInfoTask() {
      this.trackInfoTask = null;
      this.pendingItem = null;
   }

   /**
    * Makes the next display of the info dialog start at the top.
    */
   void resetTrackInfoScroll() {
      this.trackInfoScrollY = 0;
   }

   /**
    * With no stored URI, isNewBadHtml treats every non-null URI as new.
    */
   void clearLastBadHtml() {
      this.lastBadHtml = null;
   }

   /**
    * Receives a finished info fetch. The task references are cleared at once, and the dialog work
    * is posted to the handler so it runs on the main thread even when called from a background
    * callback: the progress dialog 3 is removed, the info fields are filled and dialog 2 is shown.
    */
   void showTrackInfo(final AudioItem item, final DownloadResult result) {
      this.trackInfoTask = null;
      this.pendingItem = null;
      if (this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               Audio553630.this.removeDialog(3);
               String shoutcastInfo = "";
               // DownloadResult.empty() is compared by reference, so only that exact instance
               // counts as no result and skips the listener statistics.
               if (result != null && result != DownloadResult.empty()) {
                  String eol = System.getProperty("line.separator");
                  // A non-empty result title is appended under the item title after a blank line,
                  // using the platform line separator.
                  if (result.getTitle().length() > 0) {
                     Audio553630.this.trackInfoTitle = item.title + eol + eol + result.getTitle();
                  } else {
                     Audio553630.this.trackInfoTitle = item.title;
                  }

                  // One line each for online or offline status (any non-zero status counts as
                  // online), current and unique listeners, peak listeners, maximum listeners and
                  // bitrate.
                  shoutcastInfo = "" + Audio553630.this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol + Audio553630.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol + Audio553630.this.getString(R.string.metadata_peak_listeners, result.peakListeners) + eol + Audio553630.this.getString(R.string.metadata_max_listeners, result.maxListeners) + eol + Audio553630.this.getString(R.string.metadata_bitrate, result.bitrate);
               } else {
                  Audio553630.this.trackInfoTitle = item.title;
               }

               Audio553630.this.trackInfoShoutcast = shoutcastInfo;
               // Clearing artist, album and year makes onPrepareDialog hide those sections for
               // this item.
               Audio553630.this.trackInfoArtist = "";
               Audio553630.this.trackInfoAlbum = "";
               Audio553630.this.trackInfoYear = "";
               Audio553630.this.trackInfoDescription = item.description;
               Audio553630.this.trackInfoScrollY = 0;
               Audio553630.this.showingTrackInfo = true;
               // showDialog(2) builds the dialog once through onCreateDialog and fills it through
               // onPrepareDialog on every show.
               Audio553630.this.showDialog(2);
               Audio553630.this.isNewBadHtml(item.uri);
            }
         });
      }

   }

   /**
    * Applies a shuffle mode to the activity's playlist and to the service's playlist, refreshes
    * the indicator, saves it as "PLAYLIST_MODE" and shows the message as a toast when one is
    * given; menu callers pass null to skip the toast.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      if (this.playlist != null) {
         this.playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist playlist = null;
      if (this.audioService != null) {
         playlist = this.audioService.getPlaylist();
      }

      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            // When both fields refer to the same playlist it was just shuffled above and already
            // has the same order, so it is not shuffled a second time; a separate service playlist
            // with a different order is shuffled on its own.
            boolean isChanged = this.playlist == null || !playlist.hasSameOrder(this.playlist);
            if (isChanged) {
               playlist.shuffle();
            }
         }
      }

      this.updateShuffleIndicator(mode);
      SharedPreferences prefs = this.getAudioPrefs();
      if (prefs != null) {
         SharedPreferences.Editor spe = prefs.edit();
         if (spe != null) {
            spe.putString("PLAYLIST_MODE", mode.name());
            // commit writes synchronously, so the mode is stored before getShuffleMode reads it
            // back.
            spe.commit();
         }
      }

      if (message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * Shuffle on keeps the current drawable and tints it with the active colour; any other mode
    * restores the shuffle icon tinted with the secondary colour.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton indicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
      if (indicator != null) {
         switch (mode) {
            case SHUFFLE:
               indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
               break;
            case SEQUENTIAL:
               indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   /**
    * Sets the repeat mode on the service and the playlist, refreshes the indicator and stores it
    * as "REPEAT_MODE", mirroring setShuffleMode.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if (this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if (this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      this.updateRepeatIndicator(mode);
      SharedPreferences prefs = this.getAudioPrefs();
      if (prefs != null) {
         SharedPreferences.Editor spe = prefs.edit();
         if (spe != null) {
            spe.putString("REPEAT_MODE", mode.name());
            spe.commit();
         }
      }

      if (message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * One-track repeat switches to the repeat-one icon; one-track and all-tracks are tinted with
    * the active colour, off and unknown modes with the secondary colour.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
      if (indicator != null) {
         switch (mode) {
            case OFF:
               indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   /**
    * The cancel listener covers dismissal without a button, such as the Back key or a touch
    * outside the dialog.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
      (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Exactly one of play and pause is visible: pause only when playing is reported and the service
    * is on this activity's playlist. Each button is looked up once and cached.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      boolean isPlayingCurrent = isPlaying && this.isPlayingCurrentPlaylist();

      if (this.playButton == null) {
         this.playButton = (ImageButton) this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         if (isPlayingCurrent) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         if (isPlayingCurrent) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * True when the URI is non-null and differs from lastBadHtml; with lastBadHtml null every
    * non-null URI counts as new.
    */
   private boolean isNewBadHtml(String uri) {
      return uri != null && !uri.equals(this.lastBadHtml);
   }

   /**
    * First step for assigning a sound on Android 6 and later when the app may not yet change
    * system settings. It records the request, explains, and on OK opens this package's write
    * settings screen with request code 50; onActivityResult picks the flow up again.
    */
   private void requestWriteSettingsPermission(int requestCode, int itemId) {
      this.pendingPermissionRequest = requestCode;
      this.pendingItemId = itemId;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_NEGATIVE:
                  Audio553630.this.pendingPermissionRequest = -1;
                  Audio553630.this.pendingItemId = -1;
                  break;
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  intent.setData(Uri.parse("package:com.calvinix.nattinatasha.karolg"));
                  Audio553630.this.startActivityForResult(intent, 50);
                  break;
               default:
                  Audio553630.this.pendingPermissionRequest = -1;
                  Audio553630.this.pendingItemId = -1;
            }

         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio553630.this.pendingPermissionRequest = -1;
            Audio553630.this.pendingItemId = -1;
         }
      });
   }

   /**
    * One Toast is created lazily and reused, so a new message replaces the text of the same toast
    * instead of stacking another; null or empty messages are ignored.
    */
   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }

   }

   /**
    * Derives the active and secondary colours and tints the playback controls. A textColor of -1
    * means "take the text colour from the toolbar_theme attribute"; any other value is used as is.
    * Shuffle and repeat indicators get the secondary colour here regardless of mode until their
    * update methods run again.
    */
   private void applyToolbarColors(int textColor) {
      int textStyle;
      if (textColor == -1) {
         textStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         // A resolved id of 0 means the theme defines no toolbar_theme, so the active colour keeps
         // its previous value.
         if (textStyle != 0) {
            this.activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, textStyle));
         }
      } else {
         this.activeColor = textColor;
      }

      // The secondary colour starts equal to the active one and is replaced only when the toolbar
      // style can be resolved.
      this.secondaryColor = this.activeColor;
      textStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (textStyle != 0) {
         this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, textStyle), this.activeColor);
      }

      ImageView iv = (ImageView) this.findViewById(R.id.play);
      if (iv != null) {
         iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      iv = (ImageView) this.findViewById(R.id.pause);
      if (iv != null) {
         iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView tv = (TextView) this.findViewById(R.id.track_title);
      if (tv != null) {
         tv.setTextColor(this.activeColor);
      }

      tv = (TextView) this.findViewById(R.id.time_current);
      if (tv != null) {
         tv.setTextColor(this.activeColor);
      }

      iv = (ImageView) this.findViewById(R.id.prev);
      if (iv != null) {
         iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      iv = (ImageView) this.findViewById(R.id.next);
      if (iv != null) {
         iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      iv = (ImageView) this.findViewById(R.id.indicator_shuffle);
      if (iv != null) {
         iv.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      iv = (ImageView) this.findViewById(R.id.indicator_repeat);
      if (iv != null) {
         iv.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      tv = (TextView) this.findViewById(R.id.time_total);
      if (tv != null) {
         tv.setTextColor(this.activeColor);
      }

   }

   /**
    * Validates and hands off a sound assignment: storage must be mounted, a playlist and a valid
    * item must exist, live streams are refused, and the ringtone type is refused on devices
    * without telephony. Otherwise SetRingtoneService receives the item, playlist folder and type,
    * and reports back through SetRingtoneReceiver.
    */
   private void setAsRingtone(int itemId, int ringtoneType) {
      if (isExternalStorageMounted()) {
         if (this.playlist != null) {
            AudioItem item = null;
            if (this.playlist.isValidIndex(itemId)) {
               item = this.playlist.getItem(itemId);
            }

            if (item != null) {
               if (item.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               } else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.calvinix.nattinatasha.karolg.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.calvinix.nattinatasha.karolg.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  intent.putExtra("com.calvinix.nattinatasha.karolg.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  this.startService(intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }

   }

   /**
    * The view is looked up once and cached; onStop does not clear this cache.
    */
   private void setTotalTimeText(String text) {
      if (this.totalTimeView == null) {
         this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
      }

      if (this.totalTimeView != null) {
         this.totalTimeView.setText(text);
      }

   }

   /**
    * Starts playback of one index. It moves the playlist's current index, checks that the adapter
    * has an item there, hands the playlist to the service with a reset retry count and sends the
    * play action with TRACK_INDEX. Nothing is sent while no service reference exists.
    */
   private void playTrackAt(int index) {
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      Object item = adapter != null ? adapter.getItem(index) : null;
      if (item != null) {
         if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setResumeOnPrepare(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.calvinix.nattinatasha.karolg.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi rewrite the title from the
            // service's now playing text.
            this.trackTitleView = null;
            // Without a live connection the same play intent is also used to bind, and the
            // connection callback redraws the UI; otherwise the UI is redrawn now.
            if (!this.serviceConnected) {
               this.serviceBindPending = true;
               this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
               this.refreshPlaybackUi();
            }
         }
      }

   }

   private void setCurrentTimeText(String text) {
      if (this.currentTimeView == null) {
         this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
      }

      if (this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }

   }

   /**
    * Returns "audio_event".
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Maps a RingtoneManager type to its display name for messages; any other type throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeName(int type) {
      int resId;
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }

      return this.getString(resId);
   }

   /**
    * statusText is updated even when the view cannot be found, so saved state and later
    * comparisons see the latest text.
    */
   private void setTrackTitle(String text) {
      this.statusText = text;
      if (this.trackTitleView == null) {
         this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
      }

      if (this.trackTitleView != null) {
         this.trackTitleView.setText(text);
      }

   }

   /**
    * Rebuilds the playlist from the resource arrays through the PlaylistManager. An empty playlist
    * carrying the current modes and this class as owner is passed through the manager's static
    * current playlist, then the EXPAND request names the arrays and the JSON file and asks for a
    * save after expanding. The refresh animation runs until PLAYLIST_EXPANDED or an
    * ERROR_EXPANDING status arrives.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.calvinix.nattinatasha.karolg.Audio553630.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio553630_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Audio553630/playlist_2";
      expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
      expander.shuffleMode = this.getShuffleMode();
      expander.repeatMode = this.getRepeatMode();
      expander.ownerClassName = this.getClass().getName();
      Audio553630_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.calvinix.nattinatasha.karolg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio553630_track_files);
      intent.putExtra("com.calvinix.nattinatasha.karolg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio553630_track_titles);
      intent.putExtra("com.calvinix.nattinatasha.karolg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio553630_track_descriptions);
      intent.putExtra("com.calvinix.nattinatasha.karolg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio553630_track_types);
      intent.putExtra("com.calvinix.nattinatasha.karolg.PlaylistManager.extra.FILENAME", "Audio553630_playlist.json");
      intent.putExtra("com.calvinix.nattinatasha.karolg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.startRefreshAnimation();
   }

   /**
    * Shows the current playlist in the list, creating the adapter on first use and swapping the
    * playlist later, then restores the saved scroll position. With a service connected it performs
    * any pending auto-play once.
    */
   private void refreshPlaylistView() {
      if (this.recyclerView != null) {
         if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio553630));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         this.restoreListPosition();
         if (this.playlist != null && this.audioService != null) {
            // With no auto-play track and no pending refresh there is nothing to start, so the
            // method returns here.
            if (this.autoPlayTrack < 0) {
               if (!this.pendingRefresh) {
                  return;
               }

               boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
               // Playback starts only if the service is stopped, or paused on a different
               // playlist, so a track already playing is never interrupted; for example, when the
               // service is paused on this same playlist nothing restarts, yet the request is
               // still cleared.
               if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                  this.playTrackAt(0);
               }
            } else {
               boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
               if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                  this.playTrackAt(this.autoPlayTrack);
               }

               this.autoPlayTrack = -1;
            }

            this.pendingRefresh = false;
         }
      }

   }

   /**
    * Private preferences file that stores the "PLAYLIST_MODE" and "REPEAT_MODE" names.
    */
   private SharedPreferences getAudioPrefs() {
      return this.getSharedPreferences("com.calvinix.nattinatasha.karolg.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * The saved preference wins. Because loadSavedRepeatMode falls back to OFF when the key is
    * missing, it returns null only when the preferences object is null, and only then are the
    * playlist, the service and finally OFF consulted.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = this.loadSavedRepeatMode();
      if (mode == null) {
         if (this.playlist != null) {
            mode = this.playlist.repeatMode;
         } else if (this.audioService != null) {
            mode = this.audioService.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return mode;
   }

   /**
    * Same order as getRepeatMode: saved preference, then playlist, then service, then SEQUENTIAL,
    * with the later sources reached only when the preferences object is null.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode mode = this.loadSavedShuffleMode();
      if (mode == null) {
         if (this.playlist != null) {
            mode = this.playlist.shuffleMode;
         } else if (this.audioService != null) {
            mode = this.audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * Enum valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
    * name.
    */
   private Playlist.RepeatMode loadSavedRepeatMode() {
      SharedPreferences prefs = this.getAudioPrefs();
      if (prefs != null) {
         String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         return Playlist.RepeatMode.valueOf(modeStr);
      } else {
         return null;
      }
   }

   /**
    * A missing key yields SEQUENTIAL; an unrecognised stored name makes valueOf throw.
    */
   private Playlist.ShuffleMode loadSavedShuffleMode() {
      SharedPreferences prefs = this.getAudioPrefs();
      return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
   }

   /**
    * Reads "listIndex" from the activity's own preferences, defaulting to the first row.
    */
   private void restoreListPosition() {
      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
         int position = prefs.getInt("listIndex", 0);
         if (this.layoutManager != null) {
            this.layoutManager.scrollToPosition(position);
         }
      }

   }

   /**
    * Stores the first fully visible row, using 0 when findFirstCompletelyVisibleItemPosition
    * returns -1 because no row is fully visible, together with the playlist's player state and
    * current track.
    */
   private void saveListPosition() {
      if (this.layoutManager != null) {
         int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if (position == -1) {
            position = 0;
         }

         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor spe = prefs.edit();
            if (spe != null) {
               spe.putInt("listIndex", position);
               if (this.playlist != null) {
                  spe.putString("playerState", this.playlist.playerState.name());
                  spe.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               spe.commit();
            }
         }
      }

   }

   /**
    * Hands this activity's playlist to the audio service, keeping the service's current track
    * selected when the service was playing an equivalent playlist.
    */
   private void syncServicePlaylist(Playlist playlist) {
      // When the service holds no playlist, the new one is handed over without adjusting its index
      // or state.
      if (this.audioService != null && playlist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.checkConsistency();
            // A service playlist that matches ours keeps the new playlist's index untouched; one
            // that is not equivalent to the new playlist either makes the method return without
            // handing anything over.
            if (!servicePlaylist.matches(this.playlist)) {
               if (!servicePlaylist.isSameAs(playlist)) {
                  return;
               }

               // The service's own index is trusted only when the item stored there is the item
               // the service is actually playing; otherwise the playing item is looked up in the
               // new playlist, first as an item and then by its URI.
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem audioItem = this.audioService.getCurrentItem();
                  if (audioItem != null) {
                     index = playlist.indexOf(audioItem);
                     if (index == -1) {
                        index = playlist.indexOf(audioItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               // An index that is -1 or out of range leaves the new playlist's current index
               // unchanged.
               if (playlist.isValidIndex(index)) {
                  playlist.setCurrentIndex(index);
               }
            }

            playlist.playerState = this.audioService.getState();
         }

         this.audioService.setPlaylist(playlist);
         this.audioService.retryCount = 0;
      }
   }

   /**
    * True only when both sides exist and the service's playlist is equivalent to this activity's
    * one; most controls and every service broadcast handler depend on this check.
    */
   private boolean isPlayingCurrentPlaylist() {
      return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
   }

   /**
    * Runtime write settings permission exists from Android 6 (API 23); earlier versions always
    * allow it.
    */
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      } else {
         return true;
      }
   }

   /**
    * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, reported by
    * devices without a voice radio, counts as absent.
    */
   private boolean hasTelephony() {
      TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * "mounted" is the value of Environment.MEDIA_MOUNTED.
    */
   private static boolean isExternalStorageMounted() {
      return "mounted".equals(Environment.getExternalStorageState());
   }

   /**
    * Replaces the refresh item with a progress view when the menu exists; otherwise
    * progressWhenReady remembers the request for onCreateOptionsMenu.
    */
   private void startRefreshAnimation() {
      if (this.refreshMenuItem != null) {
         MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_action_progress);
         this.progressWhenReady = false;
      } else {
         this.progressWhenReady = true;
      }

   }

   /**
    * Restores the refresh item and also drops any deferred request.
    */
   private void stopRefreshAnimation() {
      if (this.refreshMenuItem != null) {
         MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
      }

      this.progressWhenReady = false;
   }

   /**
    * Redraws the seek bar, times, title and play or pause buttons from the service. The seek bar
    * is looked up again on each call because onStop clears it. Controls are live only when the
    * service plays this playlist; otherwise everything resets to an idle "no track" state.
    */
   private void refreshPlaybackUi() {
      this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
      if (this.seekBar != null) {
         if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.isTrackLoaded()) {
               // The seek bar range equals the service's track duration, so progress values are
               // positions in the same units.
               this.seekBar.setMax(this.audioService.getDuration());
               // The title is replaced only when it is not yet cached, never set, or still shows
               // no_track, so an error or status line already on screen is kept.
               if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int position = this.audioService.getCurrentPosition();
               if (position != -1) {
                  this.seekBar.setProgress(position);
                  this.setCurrentTimeText(TimeFormatter.format(position));
               } else {
                  this.seekBar.setProgress(0);
                  this.setCurrentTimeText("0:00");
               }

               position = this.audioService.getDuration();
               if (position != -1) {
                  this.setTotalTimeText(TimeFormatter.format(position));
               } else {
                  this.setTotalTimeText("0:00");
               }

               // Starts the one-second progress loop; the runnable keeps re-posting itself while
               // the service is playing.
               if (this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  // Only user drags seek, and only while the service is still on this playlist;
                  // progress set by code also fires this listener but is ignored.
                  if (fromUser) {
                     if (Audio553630.this.audioService != null) {
                        if (Audio553630.this.isPlayingCurrentPlaylist()) {
                           Audio553630.this.audioService.seekTo(progress);
                        }

                        Audio553630.this.setCurrentTimeText(TimeFormatter.format(progress));
                     }
                  }

               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            // startTimeBlink stops the blink helper and leaves the current time visible.
            this.startTimeBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

   }

   /**
    * Hands the playlist to the manager through its static current playlist and asks it to save to
    * the JSON file; the PLAYLIST_SAVED broadcast is not acted on.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.calvinix.nattinatasha.karolg.Audio553630.PlaylistManager.action.SAVE", null, this, Audio553630_PlaylistManager.class);
      intent.putExtra("com.calvinix.nattinatasha.karolg.PlaylistManager.extra.FILENAME", "Audio553630_playlist.json");
      Audio553630_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * Works only once the current time view is cached; before that the helper keeps its state.
    */
   private void startTimeBlink() {
      if (this.blinkHelper != null && this.currentTimeView != null) {
         this.blinkHelper.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }

   }

   @Override
   public final void onItemClick(int position) {
      // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, are
      // ignored.
      if (position < 0) {
         return;
      }

      this.playTrackAt(position);
      getEventName();
      this.getActivityTitleForAnalytics();
   }

   /**
    * The group id encodes the action and the item id carries the row position, which
    * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
    * Invalid positions produce an empty menu, and the ringtone entry also needs telephony.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position) {
      if (this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (this.ringtoneEnabled && this.hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if (this.notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if (this.alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (this.shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }

   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio553630_activity_title);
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
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   /**
    * Reachability is delegated to the shared ParentChecker with the "material" key.
    */
   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Request code 50 is the write settings screen opened by requestWriteSettingsPermission. If the
    * permission is now held and a request is still pending, the flow continues with the storage
    * permission step; otherwise the pending request is dropped.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 50) {
         if (this.canWriteSettings()) {
            if (this.pendingPermissionRequest != -1 && this.pendingItemId != -1) {
               this.requestRingtonePermissionAndSet(this.pendingPermissionRequest, this.pendingItemId);
            }
         } else {
            this.pendingPermissionRequest = -1;
            this.pendingItemId = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Dispatches the transport controls by view id. Play hands the playlist to the service and
    * starts at its current index (0 without a playlist); pause and stop only send actions.
    * Previous and next go through the service when it plays this playlist; otherwise they only
    * move the local current index and redraw the list, without starting playback.
    */
   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         Intent serviceIntent;
         if (id == R.id.play) {
            if (this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.retryCount = 0;

               serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               serviceIntent.putExtra("com.calvinix.nattinatasha.karolg.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               serviceIntent.putExtra("com.calvinix.nattinatasha.karolg.extra.PLAYER_TYPE", 0);
               this.startService(serviceIntent);
               getEventName();
               this.getActivityTitleForAnalytics();
            }
         } else if (id == R.id.pause) {
            if (this.audioService != null) {
               serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
               this.startService(serviceIntent);
            }
         } else if (id == R.id.stop) {
            if (this.audioService != null) {
               serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(serviceIntent);
            }
         } else if (id == R.id.prev) {
            if (this.isPlayingCurrentPlaylist()) {
               serviceIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
               this.startService(serviceIntent);
            } else if (this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
               serviceIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
               this.startService(serviceIntent);
            } else if (this.playlist != null) {
               this.playlist.next(Playlist.Trigger.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle; any mode other than SEQUENTIAL switches back
            // to SEQUENTIAL.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode.
            Playlist.RepeatMode mode = this.getRepeatMode();
            switch (mode) {
               case OFF:
                  this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
            }
         }
      }

   }

   /**
    * Decodes row context actions: the group id selects the action and the item id is the playlist
    * index. Items without a position go to the superclass; handled groups return true even when a
    * disabled feature flag made them do nothing.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      if (itemId != RecyclerView.NO_POSITION) {
         Intent actionIntent = null;
         switch (item.getGroupId()) {
            case 1:
               if (this.ringtoneEnabled) {
                  // When system settings may already be written, the flow goes straight to the
                  // storage permission step; otherwise the write settings screen is requested
                  // first.
                  if (this.canWriteSettings()) {
                     this.requestRingtonePermissionAndSet(1, itemId);
                  } else {
                     this.requestWriteSettingsPermission(1, itemId);
                  }
               }
               break;
            case 2:
               if (this.notificationEnabled) {
                  if (this.canWriteSettings()) {
                     this.requestRingtonePermissionAndSet(2, itemId);
                  } else {
                     this.requestWriteSettingsPermission(2, itemId);
                  }
               }
               break;
            case 3:
               if (this.alarmEnabled) {
                  if (this.canWriteSettings()) {
                     this.requestRingtonePermissionAndSet(3, itemId);
                  } else {
                     this.requestWriteSettingsPermission(3, itemId);
                  }
               }
               break;
            case 4:
               if (this.shareEnabled) {
                  if (this.playlist != null) {
                     AudioItem selectedItem = this.playlist.getItem(itemId);
                     String itemSubject;
                     if (selectedItem != null) {
                        itemSubject = this.getNowPlayingText(selectedItem);
                        if (itemSubject.length() == 0) {
                           itemSubject = this.getString(R.string.listening_to, AppInfo.getName(this, this.appLabelId));
                        }

                        // Hands the text to any app that accepts plain text through an ACTION_SEND
                        // chooser-less intent.
                        actionIntent = new Intent(android.content.Intent.ACTION_SEND);
                        actionIntent.setType("text/plain");
                        actionIntent.putExtra(android.content.Intent.EXTRA_TEXT, itemSubject);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if (actionIntent != null) {
                     this.startActivity(actionIntent);
                  }
               }
               break;
            // Download then auto-play: a PendingIntent that will start PLAY on AudioService with
            // this index, playlist id, manager prefix, title and a nested PendingIntent to reload
            // the playlist is given to the cache service, which fires it after the download.
            // Cacheable, non-live items only.
            case 11:
               if (this.playlist != null) {
                  AudioItem currentItem = this.playlist.getItem(itemId);
                  if (currentItem == null || !currentItem.isCacheable() || currentItem.type.isLiveStream()) {
                     break;
                  }

                  // Each PendingIntent gets a fresh request code because PendingIntent equality
                  // ignores extras; with a shared code and flags 0, getService would return an
                  // earlier PendingIntent carrying the old extras.
                  int callbackRequestCode = RequestCodeGenerator.next();
                  Playlist currentPlaylist = this.playlist;
                  String title = currentItem.title;
                  Intent playIntent = new Intent("com.calvinix.nattinatasha.karolg.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.calvinix.nattinatasha.karolg.extra.TRACK_INDEX", itemId);
                  playIntent.putExtra("com.calvinix.nattinatasha.karolg.extra.PLAYER_TYPE", 0);
                  if (currentPlaylist != null) {
                     playIntent.putExtra("com.calvinix.nattinatasha.karolg.extra.PLAYLIST_ID", currentPlaylist.id);
                  }

                  playIntent.putExtra("com.calvinix.nattinatasha.karolg.extra.PLAYLIST_MANAGER_PREFIX", Audio553630_PlaylistManager.getKeyPrefix());
                  if (title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.calvinix.nattinatasha.karolg.extra.TITLE", title);
                  }

                  Intent loadIntent = Audio553630_PlaylistManager.createLoadIntent(this, "Audio553630_playlist.json");
                  playIntent.putExtra("com.calvinix.nattinatasha.karolg.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                  PendingIntent playPendingIntent = PendingIntent.getService(this, callbackRequestCode, playIntent, 0);
                  if (playPendingIntent != null) {
                     if (this.cacheService != null) {
                        this.cacheService.startDownload(currentItem.uri, false, true, playPendingIntent);
                     } else {
                        // Without a bound cache service the same request is sent as a DOWNLOAD
                        // intent, carrying the play PendingIntent as the auto-play target.
                        Intent i = new Intent("com.calvinix.nattinatasha.karolg.AudioCache.action.DOWNLOAD", null
                           , this.getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.calvinix.nattinatasha.karolg.extra.FROM_URI", currentItem.uri);
                        i.putExtra("com.calvinix.nattinatasha.karolg.extra.AUTOPLAY", true);
                        i.putExtra("com.calvinix.nattinatasha.karolg.extra.AUTOPLAY_INTENT", playPendingIntent);
                        this.startService(i);
                     }

                     getEventName();
                     this.getActivityTitleForAnalytics();
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
                  break;
               }
               break;
            // Plain download without auto-play, again through the bound service when present or a
            // DOWNLOAD intent otherwise.
            case 12:
               if (this.playlist != null) {
                  AudioItem downloadItem = this.playlist.getItem(itemId);
                  if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                     if (this.cacheService != null) {
                        this.cacheService.download(downloadItem.uri);
                     } else {
                        Intent i = new Intent("com.calvinix.nattinatasha.karolg.AudioCache.action.DOWNLOAD", null
                           , this.getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.calvinix.nattinatasha.karolg.extra.FROM_URI", downloadItem.uri);
                        i.putExtra("com.calvinix.nattinatasha.karolg.extra.AUTOPLAY", false);
                        this.startService(i);
                     }
                  }
                  break;
               }
               break;
            case 13:
               // Cancelling needs the bound cache service; without it the action is silently
               // ignored.
               if (this.playlist != null && this.cacheService != null) {
                  AudioItem cancelItem = this.playlist.getItem(itemId);
                  if (cancelItem != null) {
                     this.cacheService.cancelDownload(cancelItem.uri);
                  }
               }
               break;
            case 14:
            case 15:
               this.playTrackAt(itemId);
               getEventName();
               this.getActivityTitleForAnalytics();
               break;
            case 16:
               // Pause and stop act only when the selected row is the current track of the
               // playlist the service is playing.
               if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                  this.audioService.retryCount = 0;
                  this.audioService.setResumeOnPrepare(false);
                  actionIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                  this.startService(actionIntent);
               }
               break;
            case 17:
               if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                  this.audioService.retryCount = 0;
                  this.audioService.setResumeOnPrepare(false);
                  actionIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                  this.startService(actionIntent);
               }
               break;
            // Restart: for the current track the service seeks to 0 and the cache stores 0 under
            // the item's key; for another track only the stored value is reset, which needs the
            // cache service. The list is redrawn only when something was changed.
            case 18:
               if (this.audioService != null && this.playlist != null) {
                  boolean refresh = false;
                  if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                     this.audioService.retryCount = 0;
                     this.audioService.setResumeOnPrepare(false);
                     this.audioService.seekTo(0);
                     if (this.cacheService != null) {
                        this.cacheService.setItemInt(this.playlist.getItemKey(itemId), 0);
                     }

                     refresh = true;
                  } else if (this.cacheService != null) {
                     this.cacheService.setItemInt(this.playlist.getItemKey(itemId), 0);
                     refresh = true;
                  }

                  if (refresh) {
                     RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            // Removes the item from the cache through the bound service or, without one, a DELETE
            // intent.
            case 19:
               if (this.playlist != null) {
                  AudioItem deleteItem = this.playlist.getItem(itemId);
                  if (deleteItem != null) {
                     if (this.cacheService != null) {
                        this.cacheService.deleteItem(deleteItem.uri);
                     } else {
                        actionIntent = new Intent("com.calvinix.nattinatasha.karolg.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        actionIntent.putExtra("com.calvinix.nattinatasha.karolg.extra.FROM_URI", deleteItem.uri);
                        this.startService(actionIntent);
                     }
                  }
               }
               break;
            default:
               switch (item.getGroupId()) {
                  // Track info stores the item and shows progress dialog 3, whose onPrepareDialog
                  // starts the fetch.
                  case 6:
                     if (this.playlist != null) {
                        AudioItem infoItem = this.playlist.getItem(itemId);
                        if (infoItem != null) {
                           this.pendingItem = infoItem;
                           this.showDialog(3);
                        }
                     }
                     break;
                  default:
                     return super.onContextItemSelected(item);
               }
         }
      } else {
         return super.onContextItemSelected(item);
      }

      return true;
   }

   /**
    * Builds the screen, restores saved state, reads the auto-play request and decides where the
    * playlist comes from. If the PlaylistManager is idle, an expandable playlist is loaded from
    * its JSON file, and any other one is built directly from the resource arrays. While the
    * manager is busy, only the flags are recomputed and its broadcasts deliver the playlist later.
    */
   @Override
   public void onCreate(Bundle savedInstanceSate) {
      super.onCreate(savedInstanceSate);
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio553630_activity_title);
      // The controls layout is inflated into a ViewStub; if inflation returns null the stub is
      // hidden.
      ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // With View.NO_ID, the inflated layout keeps its own root id and does not take the
         // stub's id.
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if (this.playButton == null) {
         this.playButton = (ImageButton) this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton btnPrev = (ImageButton) this.findViewById(R.id.prev);
      if (btnPrev != null) {
         btnPrev.setOnClickListener(this);
      }

      ImageButton btnNext = (ImageButton) this.findViewById(R.id.next);
      if (btnNext != null) {
         btnNext.setOnClickListener(this);
      }

      View btnStop = this.findViewById(R.id.stop);
      if (btnStop != null) {
         btnStop.setOnClickListener(this);
      }

      ImageButton btnShuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
      if (btnShuffle != null) {
         btnShuffle.setOnClickListener(this);
      }

      ImageButton btnRepeat = (ImageButton) this.findViewById(R.id.indicator_repeat);
      if (btnRepeat != null) {
         btnRepeat.setOnClickListener(this);
      }

      this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if (this.appLabelId == -1) {
         this.appLabelId = AppInfo.getId(this);
      }

      // restoringTrackInfo is true when the info dialog was open, or when a fetch was still pending
      // at the last save.
      boolean restoringTrackInfo = false;
      if (savedInstanceSate != null) {
         // The flag also seeds restoringTrackInfo so the playlist load below can ask for a fresh
         // copy.
         this.showingTrackInfo = restoringTrackInfo = savedInstanceSate.getBoolean("ShowingTrackInfo");
         // Keys read here must match those written in onSaveInstanceState.
         this.lastBadHtml = savedInstanceSate.getString("LastBad7Html");
         this.pendingItem = savedInstanceSate.getParcelable("GettingTrackInfo");
         if (this.pendingItem != null) {
            restoringTrackInfo = true;
         }

         this.trackInfoTitle = savedInstanceSate.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceSate.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceSate.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceSate.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceSate.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceSate.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceSate.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceSate.getString("StatusText");
         if (this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.progressWhenReady = savedInstanceSate.getBoolean("StartProgressWhenActionReady");
         this.refreshNeeded = savedInstanceSate.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceSate.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = this.getIntent();
      if (intent != null) {
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      this.pendingRefresh = false;
      if (!Audio553630_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio553630_track_types, R.array.Audio553630_track_files);
         if (this.playlistExpandable) {
            this.refreshNeeded = true;
            // The maximum age is 86400000 ms, that is 24 hours, for a normal start, and 0 when the
            // info dialog was open or a fetch was pending.
            this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
         } else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Audio553630/playlist_2";
            // Non-expandable playlists are built synchronously and shown at once, without a
            // manager round trip.
            expander = expander.fromResources(this, R.array.Audio553630_track_files, R.array.Audio553630_track_titles, R.array.Audio553630_track_descriptions, R.array.Audio553630_track_types);
            expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
            expander.shuffleMode = this.getShuffleMode();
            expander.repeatMode = this.getRepeatMode();
            expander.ownerClassName = this.getClass().getName();
            this.playlist = expander.build();
            this.refreshPlaylistView();
         }
      } else {
         // After recreation the restored flags are kept; only a fresh start recomputes them.
         if (savedInstanceSate == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio553630_track_types, R.array.Audio553630_track_files);
            this.refreshNeeded = this.playlistExpandable;
         }

         // Resumes the refresh animation while an expansion started earlier is still running.
         if (Audio553630_PlaylistManager.isExpanding(this)) {
            this.startRefreshAnimation();
         }
      }

      // Hardware volume keys adjust the music stream while this activity is in front.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
      Display disp = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (disp != null) {
         this.lastRotation = disp.getRotation();
      }

      // -1 asks applyToolbarColors to take the colours from the theme.
      this.applyToolbarColors(-1);
   }

   /**
    * Builds managed dialogs, created once per id until removeDialog and refilled by
    * onPrepareDialog on each show. Dialog 2 shows track info and clears showingTrackInfo on OK or
    * cancel so it is not restored; dialog 3 is an indeterminate progress dialog for the fetch.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      ProgressDialog dialog;
      switch (id) {
         case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  Audio553630.this.showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio553630.this.showingTrackInfo = false;
               }
            }).create();
         case 3:
            dialog = new ProgressDialog(this);
            dialog.setMessage(this.getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running fetch, forgets the item and
            // removes the dialog so the next showDialog(3) builds a new one; with no task running
            // nothing happens.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  if (Audio553630.this.trackInfoTask != null) {
                     Audio553630.this.trackInfoTask.cancel(true);
                     Audio553630.this.trackInfoTask = null;
                     Audio553630.this.pendingItem = null;
                     Audio553630.this.removeDialog(3);
                  }

               }
            });
            return dialog;
         default:
            return super.onCreateDialog(id);
      }
   }

   /**
    * Promotes share to an always-visible action with its icon, or removes it. The refresh item is
    * kept only when a refresh is possible, and any animation requested before the menu existed is
    * started now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (this.shareInMenu) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
         }

         item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if (this.refreshNeeded) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if (this.progressWhenReady) {
            this.startRefreshAnimation();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
   }

   /**
    * Cancels a running info fetch and drops the service reference; the binding itself is released
    * in onStop.
    */
   @Override
   public void onDestroy() {
      if (this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.pendingItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   /**
    * goto_current_track always only shows the no_current_track toast. Refresh saves the list
    * position before expanding so the rebuilt list can return to it.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean itemHandled = false;
      switch (item.getItemId()) {
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            itemHandled = true;
            break;
         case R.id.refresh:
            this.saveListPosition();
            this.expandPlaylist();
            getEventName();
            this.getActivityTitleForAnalytics();
            itemHandled = true;
            break;
         case R.id.stop:
            if (this.audioService != null) {
               Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this
                  , this.audioService.getClass());
               this.startService(serviceIntent);
               itemHandled = true;
            } else {
               itemHandled = true;
            }
            break;
         case R.id.share:
            String shareSubject = "";
            // Share text prefers the service's now playing text (unless it is no_track) plus the
            // URI of a shareable current item, then the playlist's current item, and finally the
            // app name, always wrapped in listening_to where built here.
            if (this.audioService != null && this.audioService.isTrackLoaded()) {
               String trackTitle = this.audioService.getNowPlayingText();
               if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                  shareSubject = this.getString(R.string.listening_to, trackTitle);
               }

               AudioItem playingItem = this.audioService.getCurrentItem();
               if (playingItem != null && playingItem.isShareable()) {
                  if (shareSubject.length() > 0) {
                     shareSubject = shareSubject + " ";
                  }

                  shareSubject = shareSubject + playingItem.uri;
               }
            } else if (this.playlist != null) {
               if (this.playlist.getCurrentIndex() != -1) {
                  shareSubject = this.getNowPlayingText(this.playlist.getCurrentItem());
               }
            }

            if (shareSubject.length() == 0) {
               shareSubject = this.getString(R.string.listening_to, AppInfo.getName(this, this.appLabelId));
            }

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareSubject);
            this.startActivity(intent);
            itemHandled = true;
            break;
         case R.id.shuffle_mode_off:
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.shuffle_mode_on:
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         case R.id.repeat_mode_off:
            // Repeat choices from the menu count as handled only when a playlist exists; otherwise
            // the superclass gets the item.
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.OFF, null);
               itemHandled = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               itemHandled = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               itemHandled = true;
            }
      }

      return itemHandled || super.onOptionsItemSelected(item);
   }

   /**
    * Saving here means the list position survives even if the activity is not stopped cleanly.
    */
   @Override
   public void onPause() {
      super.onPause();
      this.saveListPosition();
      this.retainingInstance = false;
   }

   /**
    * Fills the managed dialogs before each show. Dialog 2 copies the info fields into its
    * sections, each heading, divider line and text shown when its value is non-empty and set to
    * GONE otherwise. Dialog 3 starts the fetch for pendingItem.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      Runnable scrollTask;
      View titleTV;
      View textTV;
      View view;
      switch (id) {
         case 2:
            if (this.showingTrackInfo && this.trackInfoView != null) {
               TextView tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
               if (tv != null) {
                  // An empty or missing title falls back to the track_has_no_title string.
                  tv.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                     : this.getString(R.string.track_has_no_title));
               }

               titleTV = this.trackInfoView.findViewById(R.id.artist_heading);
               view = this.trackInfoView.findViewById(R.id.artist_line);
               textTV = this.trackInfoView.findViewById(R.id.artist_text);
               if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                  if (titleTV != null) {
                     titleTV.setVisibility(View.VISIBLE);
                  }

                  if (view != null) {
                     view.setVisibility(View.VISIBLE);
                  }

                  if (textTV != null) {
                     ((TextView)textTV).setText(this.trackInfoArtist);
                     textTV.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (titleTV != null) {
                     titleTV.setVisibility(View.GONE);
                  }

                  if (view != null) {
                     view.setVisibility(View.GONE);
                  }

                  if (textTV != null) {
                     textTV.setVisibility(View.GONE);
                  }
               }

               titleTV = this.trackInfoView.findViewById(R.id.album_heading);
               view = this.trackInfoView.findViewById(R.id.album_line);
               textTV = this.trackInfoView.findViewById(R.id.album_text);
               if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                  if (titleTV != null) {
                     titleTV.setVisibility(View.VISIBLE);
                  }

                  if (view != null) {
                     view.setVisibility(View.VISIBLE);
                  }

                  if (textTV != null) {
                     ((TextView)textTV).setText(this.trackInfoAlbum);
                     textTV.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (titleTV != null) {
                     titleTV.setVisibility(View.GONE);
                  }

                  if (view != null) {
                     view.setVisibility(View.GONE);
                  }

                  if (textTV != null) {
                     textTV.setVisibility(View.GONE);
                  }
               }

               titleTV = this.trackInfoView.findViewById(R.id.year_heading);
               view = this.trackInfoView.findViewById(R.id.year_line);
               textTV = this.trackInfoView.findViewById(R.id.year_text);
               if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                  if (titleTV != null) {
                     titleTV.setVisibility(View.VISIBLE);
                  }

                  if (view != null) {
                     view.setVisibility(View.VISIBLE);
                  }

                  if (textTV != null) {
                     ((TextView)textTV).setText(this.trackInfoYear);
                     textTV.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (titleTV != null) {
                     titleTV.setVisibility(View.GONE);
                  }

                  if (view != null) {
                     view.setVisibility(View.GONE);
                  }

                  if (textTV != null) {
                     textTV.setVisibility(View.GONE);
                  }
               }

               titleTV = this.trackInfoView.findViewById(R.id.shoutcast_heading);
               view = this.trackInfoView.findViewById(R.id.shoutcast_line);
               textTV = this.trackInfoView.findViewById(R.id.shoutcast_text);
               if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                  if (titleTV != null) {
                     titleTV.setVisibility(View.VISIBLE);
                  }

                  if (view != null) {
                     view.setVisibility(View.VISIBLE);
                  }

                  if (textTV != null) {
                     ((TextView)textTV).setText(this.trackInfoShoutcast);
                     textTV.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (titleTV != null) {
                     titleTV.setVisibility(View.GONE);
                  }

                  if (view != null) {
                     view.setVisibility(View.GONE);
                  }

                  if (textTV != null) {
                     textTV.setVisibility(View.GONE);
                  }
               }

               titleTV = this.trackInfoView.findViewById(R.id.description_heading);
               view = this.trackInfoView.findViewById(R.id.description_line);
               textTV = this.trackInfoView.findViewById(R.id.description_text);
               if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                  if (titleTV != null) {
                     titleTV.setVisibility(View.VISIBLE);
                  }

                  if (view != null) {
                     view.setVisibility(View.VISIBLE);
                  }

                  if (textTV != null) {
                     ((TextView)textTV).setText(this.trackInfoDescription);
                     textTV.setVisibility(View.VISIBLE);
                     final ScrollView sv = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                     if (sv != null) {
                        // The scroll is posted so it runs after the text has been laid out;
                        // scrolling earlier would be clamped to the old content height.
                        scrollTask = new Runnable() {
                           @Override
                           public void run() {
                              sv.scrollTo(0, Audio553630.this.trackInfoScrollY);
                           }
                        };
                        sv.post(scrollTask);
                     }
                  }
               } else {
                  if (titleTV != null) {
                     titleTV.setVisibility(View.GONE);
                  }

                  if (view != null) {
                     view.setVisibility(View.GONE);
                  }

                  if (textTV != null) {
                     textTV.setVisibility(View.GONE);
                  }
               }
            }
            break;
         case 3:
            if (this.pendingItem != null) {
               // Live streams are downloaded by URI only when isNewBadHtml allows it; otherwise
               // the info is shown at once with the empty result, so only title and description
               // appear.
               if (this.pendingItem.type.isLiveStream()) {
                  if (this.isNewBadHtml(this.pendingItem.uri)) {
                     AudioItem savedItem = this.pendingItem;
                     this.pendingItem = savedItem;
                     AudioItemListener itemCallback = new AudioItemListener(this, savedItem);
                     Downloader downloader = new Downloader(itemCallback);
                     this.trackInfoTask = downloader;
                     downloader.execute(new String[]{savedItem.uri});
                  } else {
                     this.showTrackInfo(this.pendingItem, DownloadResult.empty());
                  }
               } else {
                  AudioItem savedItem = this.pendingItem;
                  this.pendingItem = savedItem;
                  TrackInfoCallback callback = new TrackInfoCallback(this, savedItem);
                  // Bundled asset tracks are read from the APK, with the playlist folder as path
                  // prefix when set; for example folder "tracks" and URI "a.mp3" open
                  // "tracks/a.mp3".
                  if (savedItem.isAsset()) {
                     AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                     this.trackInfoTask = task;

                     try {
                        String itemName = savedItem.uri;
                        String collectionName = this.playlist.folder;
                        if (collectionName != null && !"".equals(collectionName)) {
                           itemName = collectionName + "/" + itemName;
                        }

                        AssetFileDescriptor afd = this.getAssets().openFd(itemName);
                        task.execute(new AssetFileDescriptor[]{afd});
                     } catch (IOException exception) {
                        exception.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                           this.handler.post(new AudioItemUpdater(this, savedItem));
                        }
                     }
                  } else {
                     RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                     this.trackInfoTask = task;
                     task.execute(new String[]{savedItem.uri});
                  }
               }
            } else if (this.handler != null) {
               this.handler.post(new TrackInfoErrorNotifier(this));
            }
      }

   }

   /**
    * Checks the radio items in the shuffle and repeat submenus to match getShuffleMode and
    * getRepeatMode; unknown repeat modes check OFF.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
         SubMenu submenu = item.getSubMenu();
         if (submenu != null) {
            Playlist.ShuffleMode mode = this.getShuffleMode();
            item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
               R.id.shuffle_mode_on);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      item = menu.findItem(R.id.repeat_mode);
      if (item != null) {
         SubMenu submenu = item.getSubMenu();
         if (submenu != null) {
            Playlist.RepeatMode mode = this.getRepeatMode();
            int repeatModeId = R.id.repeat_mode_off;
            switch (mode) {
               case ONE_TRACK:
                  repeatModeId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  repeatModeId = R.id.repeat_mode_all;
            }

            item = submenu.findItem(repeatModeId);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Answers the storage prompt. Codes 1 to 3 apply the matching sound type to pendingItemId when
    * the first result is a grant; other codes go to the superclass. The pending values are cleared
    * in every case.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      boolean isGranted;
      switch (requestCode) {
         case 1:
            isGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (isGranted) {
               this.setAsRingtone(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            isGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (isGranted) {
               this.setAsRingtone(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            isGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (isGranted) {
               this.setAsRingtone(this.pendingItemId, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingPermissionRequest = -1;
      this.pendingItemId = -1;
   }

   /**
    * On return from the background, an expandable playlist is refreshed: an expanded but unsaved
    * state expands again, and a saved one is reloaded if older than 24 hours.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (this.playlistExpandable) {
         AdManager.onActivityRestart();
         PlaylistStatus status = Audio553630_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
         }
      }

   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Writes the values onCreate reads back. The dialog's scroll offset is taken from the live view
    * only while the dialog is showing; otherwise the key is omitted and onCreate falls back to 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (this.pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if (this.showingTrackInfo && this.trackInfoView != null) {
         View view = this.trackInfoView.findViewById(R.id.scrollview);
         if (view != null) {
            this.trackInfoScrollY = view.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
      outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Connects to the services and broadcasts for the visible period. The audio service is bound
    * with a START intent unless a connection exists or a bind is pending, the cache service is
    * bound unless connected, and each receiver is registered only when its field is null, matching
    * the teardown in onStop. The UI is then drawn from whatever service state is already known.
    */
   @Override
   public void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      if (!this.serviceConnected && !this.serviceBindPending) {
         this.serviceBindPending = true;
         Intent intent = new Intent("com.calvinix.nattinatasha.karolg.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.calvinix.nattinatasha.karolg.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
      }

      if (!this.cacheConnected) {
         this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
      }

      if (this.audioServiceReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.calvinix.nattinatasha.karolg.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.calvinix.nattinatasha.karolg.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.calvinix.nattinatasha.karolg.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.calvinix.nattinatasha.karolg.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.calvinix.nattinatasha.karolg.broadcast.ERROR");
         intentFilter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
         }
      }

      if (this.setRingtoneReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.calvinix.nattinatasha.karolg.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.calvinix.nattinatasha.karolg.SetRingtoneService.ERROR");
         intentFilter.addCategory("android.intent.category.DEFAULT");
         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
         }
      }

      if (this.playlistManagerReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.calvinix.nattinatasha.karolg.Audio553630.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.calvinix.nattinatasha.karolg.Audio553630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.calvinix.nattinatasha.karolg.Audio553630.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.calvinix.nattinatasha.karolg.Audio553630.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.calvinix.nattinatasha.karolg.Audio553630.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory("android.intent.category.DEFAULT");
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
         }
      }

      if (this.audioCacheServiceReceiver == null) {
         IntentFilter intentFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
         intentFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
         intentFilter.addAction(AudioCacheService.BROADCAST_DELETED);
         intentFilter.addCategory("android.intent.category.DEFAULT");
         this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
         this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, intentFilter);
      }

      this.refreshPlaybackUi();
   }

   /**
    * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
    * expanding, the sync task is cancelled, both services are unbound and all receivers
    * unregistered.
    */
   @Override
   public void onStop() {
      super.onStop();
      if (this.playlistExpandable && !Audio553630_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if (this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      // A bind that is still pending when the activity stops is undone too.
      if (this.serviceConnected || this.serviceBindPending) {
         this.unbindService(this.audioConnection);
         this.serviceConnected = false;
         this.serviceBindPending = false;
      }

      if (this.cacheConnected) {
         this.unbindService(this.cacheConnection);
         this.cacheConnected = false;
         this.cacheService = null;
      }

      if (this.audioServiceReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if (this.setRingtoneReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if (this.playlistManagerReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      if (this.audioCacheServiceReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
         this.audioCacheServiceReceiver = null;
      }

      // Dropping the cached views makes later calls look them up again; clearing the title view
      // also lets refreshPlaybackUi rewrite the title after a restart.
      this.trackTitleView = null;
      this.seekBar = null;
      this.stopRefreshAnimation();
   }

   /**
    * A toolbarColor of -1 leaves the controls background unchanged; primaryColor goes to
    * applyToolbarColors, where -1 means the theme colours.
    */
   @Override
   protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
      if (toolbarColor != -1) {
         this.toolbarColor = toolbarColor;
         LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
         if (controls != null) {
            controls.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyToolbarColors(primaryColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * Receives the RINGTONE_SET and ERROR broadcasts that onStart registers for SetRingtoneService.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!"com.calvinix.nattinatasha.karolg.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.calvinix.nattinatasha.karolg.SetRingtoneService.ERROR".equals(action);
         }

      }
   }

   /**
    * Handles the PlaylistManager's answers on the main thread, as local broadcasts are delivered
    * there. A loaded or expanded playlist replaces the activity's one with the saved modes
    * applied, is reconciled with the service and shown; NOT_LOADED triggers an expansion; an ERROR
    * with ERROR_EXPANDING ends the refresh animation.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         Playlist playlist;
         boolean pushToService;
         Playlist.RepeatMode savedRepeatMode;
         if ("com.calvinix.nattinatasha.karolg.Audio553630.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist is replaced: the service gets the new playlist only if
            // it had none or held one equivalent to the old activity playlist, so a different
            // playlist the service is playing is left alone.
            pushToService = Audio553630.this.audioService != null && (Audio553630.this.audioService.getPlaylist() == null ||
               Audio553630.this.audioService.getPlaylist().isSameAs(Audio553630.this.playlist));
            savedRepeatMode = Audio553630.this.getRepeatMode();
            Playlist.ShuffleMode savedShuffleMode = Audio553630.this.getShuffleMode();
            playlist = Audio553630_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
               Audio553630.this.playlist = playlist;
               // The manager's playlist does not decide the modes; the saved preferences are laid
               // over it.
               Audio553630.this.playlist.repeatMode = savedRepeatMode;
               Audio553630.this.playlist.shuffleMode = savedShuffleMode;
               Audio553630.this.syncServicePlaylist(Audio553630.this.playlist);
               Audio553630.this.refreshPlaylistView();
               Audio553630.this.updateShuffleIndicator(Audio553630.this.getShuffleMode());
               Audio553630.this.updateRepeatIndicator(Audio553630.this.getRepeatMode());
               // The loaded playlist is saved back so the file carries the modes just applied.
               Audio553630.this.savePlaylist();
               if (pushToService) {
                  Audio553630.this.audioService.setPlaylist(Audio553630.this.playlist);
                  Audio553630.this.audioService.retryCount = 0;
               }

               Audio553630.this.refreshPlaybackUi();
               if (Audio553630.this.audioService != null && Audio553630.this.isPlayingCurrentPlaylist() && Audio553630.this.audioService.getState() == AudioService.State.Paused) {
                  if (Audio553630.this.blinkHelper != null) {
                     Audio553630.this.blinkHelper.start();
                  }
               }
            }
         } else if ("com.calvinix.nattinatasha.karolg.Audio553630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Audio553630.this.expandPlaylist();
         } else if ("com.calvinix.nattinatasha.karolg.Audio553630.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            pushToService = Audio553630.this.audioService != null && (Audio553630.this.audioService.getPlaylist() == null ||
               Audio553630.this.audioService.getPlaylist().isSameAs(Audio553630.this.playlist));
            savedRepeatMode = Audio553630.this.getRepeatMode();
            Playlist.ShuffleMode savedShuffleMode = Audio553630.this.getShuffleMode();
            playlist = Audio553630_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
               Audio553630.this.playlist = playlist;
               Audio553630.this.playlist.repeatMode = savedRepeatMode;
               Audio553630.this.playlist.shuffleMode = savedShuffleMode;
               Audio553630.this.syncServicePlaylist(Audio553630.this.playlist);
               Audio553630.this.refreshPlaylistView();
               Audio553630.this.updateShuffleIndicator(Audio553630.this.getShuffleMode());
               Audio553630.this.updateRepeatIndicator(Audio553630.this.getRepeatMode());
               // No save here, since expandPlaylist already asked the manager to save after
               // expanding.
               if (pushToService) {
                  Audio553630.this.audioService.setPlaylist(Audio553630.this.playlist);
                  Audio553630.this.audioService.retryCount = 0;
               }
            }

            // Stops the animation even when the manager returned no playlist.
            Audio553630.this.stopRefreshAnimation();
         } else if (!"com.calvinix.nattinatasha.karolg.Audio553630.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            if ("com.calvinix.nattinatasha.karolg.Audio553630.PlaylistManager.broadcast.ERROR".equals(action)) {
               String playlistStatus = intent.getStringExtra("com.calvinix.nattinatasha.karolg.PlaylistManager.extra.STATUS");
               if (playlistStatus != null) {
                  // valueOf throws if the status text is not a PlaylistStatus constant name.
                  PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                  switch (status) {
                     case ERROR_EXPANDING:
                        Audio553630.this.stopRefreshAnimation();
                        break;
                     default:
                        break;
                  }
               }
            }
         }

      }
   }

   /**
    * Any cache status, download or delete broadcast redraws the list so row states follow the
    * cache service.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         RecyclerView.Adapter adapter = Audio553630.this.recyclerView.getAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Mirrors service broadcasts into the UI, but only while the service plays this activity's
    * playlist; broadcasts about another playlist are ignored. TRACK_CHANGED is received but not
    * acted on.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (Audio553630.this.isPlayingCurrentPlaylist()) {
            if ("com.calvinix.nattinatasha.karolg.broadcast.STATE_CHANGED".equals(action)) {
               String stateName = intent.getStringExtra("com.calvinix.nattinatasha.karolg.extra.STATE");
               intent.getIntExtra("com.calvinix.nattinatasha.karolg.extra.PLAYER_TYPE", 0);
               // The STATE extra must be a State constant name; valueOf throws otherwise.
               AudioService.State state = AudioService.State.valueOf(stateName);
               switch (state) {
                  // Playing redraws everything from the service, which also restarts the progress
                  // loop, and stops the blink.
                  case Playing:
                     Audio553630.this.refreshPlaybackUi();
                     Audio553630.this.updatePlayPauseButtons(true);
                     Audio553630.this.startTimeBlink();
                     break;
                  case Stopped:
                     if (Audio553630.this.seekBar == null) {
                        Audio553630.this.seekBar = (SeekBar)Audio553630.this.findViewById(R.id.seekbar);
                     }

                     if (Audio553630.this.seekBar != null) {
                        Audio553630.this.seekBar.setProgress(0);
                     }

                     Audio553630.this.setCurrentTimeText("0:00");
                     Audio553630.this.updatePlayPauseButtons(false);
                     Audio553630.this.startTimeBlink();
                     // A stopped player blanks the title unless it already shows no_track.
                     if (Audio553630.this.statusText != null && !Audio553630.this.statusText.equals(Audio553630.this.getString(R.string.no_track))) {
                        Audio553630.this.setTrackTitle("");
                     }
                     break;
                  case Paused:
                     Audio553630.this.updatePlayPauseButtons(false);
                     if (Audio553630.this.blinkHelper != null) {
                        Audio553630.this.blinkHelper.start();
                     }
                     break;
                  // Preparing shows the pause button early and resets time and progress while the
                  // title switches to the new track.
                  case Preparing:
                     if (Audio553630.this.audioService != null) {
                        Audio553630.this.setTrackTitle(Audio553630.this.audioService.getNowPlayingText());
                     }

                     Audio553630.this.updatePlayPauseButtons(true);
                     Audio553630.this.startTimeBlink();
                     if (Audio553630.this.seekBar != null) {
                        Audio553630.this.seekBar.setProgress(0);
                     }

                     Audio553630.this.setCurrentTimeText("0:00");
                     break;
                  default:
                     break;
               }

               RecyclerView.Adapter adapter = Audio553630.this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if ("com.calvinix.nattinatasha.karolg.broadcast.POSITION_CHANGED".equals(action)) {
               if (Audio553630.this.seekBar != null) {
                  int position = intent.getIntExtra("com.calvinix.nattinatasha.karolg.extra.SEEK_POSITION", 0);
                  Audio553630.this.seekBar.setProgress(position);
                  Audio553630.this.setCurrentTimeText(TimeFormatter.format(position));
               }
            } else if ("com.calvinix.nattinatasha.karolg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String nowPlayingText = intent.getStringExtra("com.calvinix.nattinatasha.karolg.extra.NOW_PLAYING_TEXT");
               // Empty text turns into no_track; non-empty text is blanked while the service is
               // stopped and the title shows something other than no_track.
               if (nowPlayingText != null && nowPlayingText.length() != 0) {
                  if (Audio553630.this.audioService != null && Audio553630.this.audioService.getState() == AudioService.State.Stopped && Audio553630.this.statusText != null && !Audio553630.this.statusText.equals(Audio553630.this.getString(R.string.no_track))) {
                     nowPlayingText = "";
                  }
               } else {
                  nowPlayingText = Audio553630.this.getString(R.string.no_track);
               }

               Audio553630.this.setTrackTitle(nowPlayingText);
            } else if (!"com.calvinix.nattinatasha.karolg.broadcast.TRACK_CHANGED".equals(action)
                  && "com.calvinix.nattinatasha.karolg.broadcast.ERROR".equals(action)) {
               String errorMessage = intent.getStringExtra("com.calvinix.nattinatasha.karolg.extra.ERROR_MESSAGE");
               if (errorMessage != null) {
                  Audio553630.this.setTrackTitle(errorMessage);
               }
            }
         }

      }
   }

   /**
    * Reconciles the cache service's records with files on disk and with the player, in the
    * background. For each playlist item known to the cache: a cached flag without its file is
    * cleared; a DOWNLOADED record is flagged if its file exists and reset to NONE otherwise;
    * queued items are downloaded when allowed; and with a service, stale PLAYING or STREAMING
    * marks are set to STOPPED while the current track gets PLAYING, STREAMING or PAUSED.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio553630 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         boolean changed = false;
         Playlist playlist = this.activity.playlist;
         if (playlist != null && this.activity.cacheService != null) {
            boolean downloadEnabled = NetworkUtils.isDownloadAllowed();
            boolean canCache = NetworkUtils.isCacheAvailable();
            if (this.activity.audioService != null) {
               boolean isPlayingPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
               // When the service plays another playlist, the current item is the empty item and
               // the current track checks below do not fire.
               AudioItem currentItem = isPlayingPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = this.activity.playlist.size();
               changed = false;

               // The loop checks isCancelled before each item, so the cancel in onStop or a new
               // cache connection ends it early.
               for (int index = 0; index < count && !this.isCancelled(); ++index) {
                  AudioItem audioItem = this.activity.playlist.getItem(index);
                  if (audioItem != null) {
                     String itemUrl = audioItem.uri;
                     boolean isCurrentTrack = audioItem.isSameAs(currentItem);
                     if (this.activity.cacheService.isItemAvailable(itemUrl)) {
                        CacheItem cacheItem = this.activity.cacheService.getItemInfo(itemUrl);
                        if (cacheItem.cached) {
                           // The file counts as present only when caching is available and a
                           // non-empty file name resolves to an existing file; with caching
                           // unavailable, every flagged item is treated as missing and unflagged.
                           boolean fileExists = canCache && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getItemPath(itemUrl))).exists();
                           if (!fileExists) {
                              this.activity.cacheService.setItemFlag(itemUrl, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                           boolean fileExists = canCache && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getItemPath(itemUrl))).exists();
                           if (fileExists) {
                              this.activity.cacheService.setItemFlag(itemUrl, true);
                           } else {
                              this.activity.cacheService.setItemState(itemUrl, CacheItem.CacheItemState.NONE);
                           }
                           changed = true;
                        }

                        CacheItem.CacheItemState itemState = cacheItem.state;
                        // Queued items start downloading only when downloads are allowed and the
                        // item is cacheable and not a live stream.
                        if (downloadEnabled && itemState == CacheItem.CacheItemState.QUEUED) {
                           if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                              this.activity.cacheService.download(audioItem.uri);
                           }
                        } else if ((itemState == CacheItem.CacheItemState.PLAYING || itemState == CacheItem.CacheItemState.STREAMING) && (!isPlayingPlaylist || !isCurrentTrack)) {
                           this.activity.cacheService.setItemState(itemUrl, CacheItem.CacheItemState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current track's state is rewritten on every run while playing or
                     // paused, which also marks the result as changed.
                     if (isPlayingPlaylist && isCurrentTrack) {
                        if (this.activity.audioService.isPlaying()) {
                           if (this.activity.audioService.isStreaming()) {
                              this.activity.cacheService.setItemState(itemUrl, CacheItem.CacheItemState.STREAMING);
                           } else {
                              this.activity.cacheService.setItemState(itemUrl, CacheItem.CacheItemState.PLAYING);
                           }

                           changed = true;
                        } else if (this.activity.audioService.isPaused()) {
                           this.activity.cacheService.setItemState(itemUrl, CacheItem.CacheItemState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // Without an audio service only the file checks run; queue and playback states are
               // left as they are.
               int count = this.activity.playlist.size();
               changed = false;

               for (int index = 0; index < count && !this.isCancelled(); ++index) {
                  AudioItem audioItem = this.activity.playlist.getItem(index);
                  if (audioItem != null) {
                     String itemUrl = audioItem.uri;
                     if (this.activity.cacheService.isItemAvailable(itemUrl)) {
                        CacheItem cacheItem = this.activity.cacheService.getItemInfo(itemUrl);
                        if (cacheItem.cached) {
                           boolean fileExists = canCache && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getItemPath(itemUrl))).exists();
                           if (!fileExists) {
                              this.activity.cacheService.setItemFlag(itemUrl, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                           boolean fileExists = canCache && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getItemPath(itemUrl))).exists();
                           if (fileExists) {
                              this.activity.cacheService.setItemFlag(itemUrl, true);
                           } else {
                              this.activity.cacheService.setItemState(itemUrl, CacheItem.CacheItemState.NONE);
                           }

                           changed = true;
                        }
                     }
                  }
               }
            }
         } else if (this.activity.playlist != null) {
            AudioCacheService service = this.activity.cacheService;
         }

         return changed;
      }

      @Override
      protected final void onCancelled() {
      }

      /**
       * Runs on the main thread after doInBackground; a cancelled task or an unchanged result
       * skips the redraw.
       */
      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean) result;
         if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }
}
