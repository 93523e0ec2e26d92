/*
 * Drives an audio playlist screen: a RecyclerView of tracks plus play, pause, stop, previous,
 * next, shuffle and repeat controls that send intents to AudioService and mirror its state.
 * onCreate loads or builds the Playlist through Audio596156_PlaylistManager, which receives a
 * playlist through its static setCurrentPlaylist/getCurrentPlaylist and answers with local
 * broadcasts that PlaylistManagerReceiver applies. onStart must follow onCreate, since it uses the
 * broadcastManager created there; it binds AudioService and AudioCacheService and registers four
 * receivers, and onStop releases all of them again. The shared playlist field and the bound
 * audioService are read by many methods, and isCurrentPlaylistPlaying decides whether a control
 * acts on the service or only on the local list. Per-track context menu actions set system sounds
 * after a write-settings and storage permission flow, share text, fetch track info into managed
 * dialogs and drive cache downloads.
 */
package com.calvinix.nattinatasha.karolg;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Serves as its own click listener for the control buttons and as the item click and context menu
 * listener that refreshList passes to PlaylistAdapter.
 */
public class Audio596156 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	/**
	 * SET_RINGTONE, SET_NOTIFICATION_SOUND, SET_ALARM_SOUND and TRACK_INFO are context menu group
	 * ids; the first three are also the permission request codes, so onRequestPermissionsResult
	 * can tell which sound type a granted request was for.
	 */
	private static final int SET_RINGTONE = 1;
	private static final int SET_NOTIFICATION_SOUND = 2;
	private static final int SET_ALARM_SOUND = 3;
	private static final int TRACK_INFO = 6;
	/**
	 * Managed dialog ids for showDialog; they share numeric values with the group ids above but
	 * live in a separate id space, so DIALOG_TRACK_INFO equalling SET_NOTIFICATION_SOUND causes no
	 * clash.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_WAIT_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings page, matched in onActivityResult.
	 */
	private static final int OPEN_PERMISSION_SETTINGS = 50;
	private static boolean firstRun = true;
	/**
	 * Shared by all instances and used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recycler;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set when the framework asks for a retained non-configuration instance and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;
	private Playlist playlist;
	/**
	 * Marks a bindService call whose onServiceConnected may not have arrived yet; onStart and
	 * playTrack check it to avoid binding twice, and onStop unbinds when either this or
	 * serviceBound is set, since the connection is registered from the moment bindService is
	 * called.
	 */
	private boolean bindRequested;
	private AudioService audioService;
	private boolean serviceBound;
	private ServiceConnection playerConnection = new ServiceConnection() {
		// On connect, caches the service, redraws the controls and reconciles playlists: if the
		// service already holds a non-empty playlist that isSameAs this one, the activity adopts
		// the service's instance; if it holds none or an empty one, it is given this activity's
		// playlist; a different playlist in the service is left alone. A pending auto-play request
		// is then honored once.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioService = (AudioService)serviceBinder.serviceRef.get();
			serviceBound = true;

			updateControls();

			// Restarts the blinking current-time label when the service is paused on this
			// playlist, the same cue the Paused broadcast sets.
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.State.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				// Use the same playlist as the service one.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Switch to the service's playlist if it is the same one.
					if (playlist.isSameAs(servicePlaylist)) {
						// Using the service's instance keeps the current index, shuffle order and
						// player state in one object, so changes made here are seen by the service
						// too.
						playlist = servicePlaylist;

						// Resets the retry count and turns off resume-on-prepare, so attaching to
						// the service does not restart a paused track by itself.
						audioService.retryCount = 0;
						audioService.setResumeOnPrepare(false);

						// Update the UI ...
						PlaylistAdapter listAdapter = (PlaylistAdapter) recycler.getAdapter();
						if (listAdapter != null) {
							listAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Set the service to use the new playlist ...
					audioService.setPlaylist(playlist);

					audioService.retryCount = 0;
					audioService.setResumeOnPrepare(false);
				}
				// autoPlayIndex comes from the "AutoPlayTrack" intent extra and is cleared after
				// use, so a later reconnect does not start the track again; pendingAutoPlay plays
				// the first track instead.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// The indicators read the saved preferences first, so they show the stored modes even
			// before a playlist is loaded.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	private int autoPlayIndex = -1;
	private boolean pendingAutoPlay;
	private CacheSyncTask cacheSyncTask;
	private AudioCacheInterface cacheRef;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// On connect, selects the shared cache file and hands over the per-activity file name,
		// then starts a fresh CacheSyncTask, cancelling any earlier one, so the rows reflect
		// current cache records. When the binder's reference yields no service, nothing past the
		// flag is done.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder cacheBinder = (ServiceBinder)binder;
			cacheService = (AudioCacheService)cacheBinder.serviceRef.get();
			cacheBound = true;
			if (cacheService == null) {
				return;
			}

			cacheService.switchToFile("audio_cache.dat");
			cacheService.requestMergeAndDelete("Audio596156_cache.dat");
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			// The task reads everything through its activity field, so it must be set before
			// execute(); doInBackground dereferences it without a null check.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio596156.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// cacheService itself is not cleared here; onStop clears it when it unbinds.
			cacheBound = false;
			cacheRef = null;
		}
	};
	/**
	 * Last text put into the track title, kept in instance state and compared with the no_track
	 * string to decide whether the title may be replaced.
	 */
	private String statusText;
	/**
	 * Operation waiting for a permission: a SET_* code and a playlist index, or -1 for none. Both
	 * survive the rationale dialog, the system permission prompt and the write-settings page, and
	 * the completion paths reset both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * True when a refresh spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the spinner then. Kept in instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh menu item; set for expandable playlists.
	 */
	private boolean needRefresh;
	private MenuItem refreshMenuItem;
	private boolean playlistExpandable;
	private int accentColor;
	/**
	 * Initial tints until applyThemeColors replaces them from the toolbar theme or the toolbar
	 * swatch.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean showRingtoneItem = true;
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareItem = true;
	private boolean showShareActionItem = true;
	/**
	 * Whether the track info dialog is open and its scroll offset; both go into instance state so
	 * the dialog content and position come back after recreation.
	 */
	boolean showingTrackInfo;
	int infoScrollY;
	private View infoView;
	/**
	 * Each tick flips the current-time label between visible and invisible while paused;
	 * showCurrentTime stops it and leaves the label visible.
	 */
	private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	private boolean timeBlinkVisible = false;

	/**
	 * Item whose info lookup is running and the running lookup task; the wait dialog's cancel
	 * listener and onDestroy cancel the task, and pendingItem is saved in instance state so a
	 * recreated activity restarts the lookup.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	String infoTitle, infoArtist, infoAlbum, infoYear, infoShoutcast, infoDescription;
	/**
	 * Declared volatile so a write on one thread is seen by reads on another; hasNewHtml compares
	 * stream URIs against it and it is kept in instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * 0xFFFFFFFF is -1 as an int, the value onCreate checks before looking the id up with
	 * AppInfo.getId.
	 */
	int appLabelId = 0xFFFFFFFF;

	/**
	 * Created on the thread that constructs the activity, the main thread, so runnables posted to
	 * it from lookup callbacks run there and may touch views.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Refreshes the seek bar and time label once, then reposts itself every 1000 ms while the
	 * service reports playing; after a pause or stop the chain ends and updateControls posts it
	 * again. A position of -1 shows as 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						progressBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						progressBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds share text from title, album, artist and year and wraps it in the listening_to
	 * string. For title "Song", artist "Band", year "1999" and no album the details read "Song
	 * (Band, 1999)"; with only a year they read "Song (1999)". A shareable item gets a space and
	 * its uri appended. Without a title only the uri is used, and a null item yields listening_to
	 * with an empty argument.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String name = item.title;
			if (name != null && name.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				String details;
				if (!hasAlbum && !hasArtist && !hasYear) {
					details = name;
				} else {
					details = name + " (";
					if (hasAlbum) {
						details = details + album;
						if (hasArtist) {
							details = details + ", ";
							details = details + artist;
							if (hasYear) {
								details = details + ", ";
								details = details + year;
							}
						} else if (hasYear) {
							details = details + ", ";
							details = details + year;
						}
					} else if (hasArtist) {
						details = details + artist;
						if (hasYear) {
							details = details + ", ";
							details = details + year;
						}
					} else {
						details = details + year;
					}
					details = details + ")";
				}
				if (item.isShareable()) {
					// details always holds the non-empty title at this point, so a space always
					// separates it from the uri.
					if (details.length() > 0) {
						details = details + " ";
					}
					details = details + item.uri;
				}
				nowPlaying = details;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Records the operation, then runs it at once when write-external-storage is granted;
	 * otherwise asks for the permission, first through a rationale dialog when the platform says
	 * one should be shown. The request code given to requestPermissions is the SET_* code itself,
	 * so onRequestPermissionsResult can finish the job with pendingItemIndex.
	 */
	private void ensureStorageAndSetSound(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Reads the field rather than the parameter because the listener
								// runs later; it still holds this call's requestCode unless
								// another request replaced it.
								ActivityCompat.requestPermissions(Audio596156.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}
							default:
							{
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Have permission, so do the operation.
			switch (requestCode) {
				case SET_RINGTONE:
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_NOTIFICATION_SOUND:
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_ALARM_SOUND:
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Clearing after the switch keeps the pending values in place while setAsSound runs;
			// an unknown code does nothing but is still cleared.
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * The playlist reaches the manager service through its static setCurrentPlaylist, not as an
	 * intent extra; the intent only names the JSON file. The manager answers with the
	 * PlaylistManager broadcasts that PlaylistManagerReceiver listens for.
	 */
	private void savePlaylist() {
		Intent playlistManagerIntent = new Intent("com.calvinix.nattinatasha.karolg.Audio596156.PlaylistManager.action.SAVE", null, this, Audio596156_PlaylistManager.class);
		playlistManagerIntent.putExtra("com.calvinix.nattinatasha.karolg.PlaylistManager.extra.FILENAME", "Audio596156_playlist.json");
		Audio596156_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistManagerIntent);
	}

	/**
	 * Asks the manager to read the JSON playlist file, passing the caller's age limit. A
	 * PLAYLIST_LOADED broadcast adopts the result; PLAYLIST_NOT_LOADED makes the receiver expand
	 * the playlist from resources instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent playlistManagerIntent = new Intent("com.calvinix.nattinatasha.karolg.Audio596156.PlaylistManager.action.LOAD", null, this, Audio596156_PlaylistManager.class);
		playlistManagerIntent.putExtra("com.calvinix.nattinatasha.karolg.PlaylistManager.extra.FILENAME", "Audio596156_playlist.json");
		playlistManagerIntent.putExtra("com.calvinix.nattinatasha.karolg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(playlistManagerIntent);
	}

	/**
	 * A negative position, such as the -1 RecyclerView uses for a row without a position, is
	 * ignored; any other position starts playback through playTrack.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * A fixed preferences file shared by every activity that uses this name, holding the shuffle
	 * and repeat modes; the scroll row and player state go to getPreferences, which is private to
	 * this activity class.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.calvinix.nattinatasha.karolg.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Defaults to SEQUENTIAL when nothing is stored; valueOf throws IllegalArgumentException if
	 * the stored string is not a ShuffleMode name. Returns null only when getPrefs returns null.
	 */
	private Playlist.ShuffleMode loadShuffleModePref() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(name);
		}
		return mode;
	}

	/**
	 * Defaults to OFF when nothing is stored; a stored string that is not a RepeatMode name makes
	 * valueOf throw, and null comes back only when getPrefs returns null.
	 */
	private Playlist.RepeatMode loadRepeatModePref() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(name);
		}
		return mode;
	}

	/**
	 * The saved preference wins; the playlist's mode, then the service's, then SEQUENTIAL are used
	 * only when loadShuffleModePref returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleModePref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same precedence as getShuffleMode, ending at OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatModePref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible (-1), plus the
	 * playlist's player state and current index; commit writes synchronously. Nothing is written
	 * before the layout manager exists.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences stateData = getPreferences(MODE_PRIVATE);
			if (stateData != null) {
				SharedPreferences.Editor editor = stateData.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls back to the stored row, or row 0 when none was stored.
	 */
	private void restoreListPosition() {
		SharedPreferences stateData = getPreferences(MODE_PRIVATE);
		if (stateData != null) {
			int listIndex = stateData.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Creates the adapter on first use, with this activity as both listeners, and otherwise swaps
	 * in the current playlist, then restores the scroll row. A pending auto-play starts only when
	 * the service is stopped or paused on a different playlist, so it does not interrupt a track
	 * playing from this list; the auto-play index is used up either way.
	 */
	private void refreshList() {
		if (recycler == null) {
			return;
		}
		if (recycler.getAdapter() == null) {
			PlaylistAdapter listAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio596156);
			recycler.setAdapter(listAdapter);
		} else {
			PlaylistAdapter listAdapter = (PlaylistAdapter) recycler.getAdapter();
			if (listAdapter != null) {
				listAdapter.setPlaylist(playlist);
			}
		}

		// Restore the last scroll position.
		restoreListPosition();

		// Play a pending auto-play track if the player is stopped, or if it is paused
		// on a playlist other than this one.
		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else if (pendingAutoPlay) {
				if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
					playTrack(0);
				}
			} else {
				// With nothing pending the method ends here, leaving pendingAutoPlay as it was.
				return;
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Moves the playlist cursor, looks the item up through the adapter, hands the playlist to the
	 * service and sends the play action with the index. Needs recycler to be set; does nothing
	 * when the adapter has no item at index or audioService is null. Because onStop clears
	 * serviceBound but keeps audioService, this path can bind again after the activity was
	 * stopped.
	 */
	private void playTrack(int index) {

		// Set the playlist's current track index
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// Get the item at the specified index and start playing it
		AudioItem item = null;
		PlaylistAdapter listAdapter = (PlaylistAdapter) recycler.getAdapter();
		if (listAdapter != null) {
			item = (AudioItem) listAdapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				// Use the same playlist as player's
				audioService.setPlaylist(playlist);

				audioService.retryCount = 0;
				audioService.setResumeOnPrepare(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				intent.putExtra("com.calvinix.nattinatasha.karolg.extra.TRACK_INDEX", index);
				startService(intent);
				// Dropping the cached title view makes the next updateControls treat the title as
				// unknown and take the new now-playing text from the service.
				trackTitleView = null;
				if (!serviceBound) {
					// When not bound, onServiceConnected redraws the controls; when bound they are
					// redrawn directly below.
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}
		}
	}

	private TextView trackTitleView;

	/**
	 * Each of these setters finds its view lazily and caches it; onStop drops trackTitleView so it
	 * is looked up again. statusText is updated even when the view is missing.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Both buttons share one click listener that tells them apart by the which argument;
	 * dismissing with back or outside the dialog goes to cancelListener instead, so callers clear
	 * pending state in both.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		Dialog alert = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create();
		alert.show();
	}

	/**
	 * On API 23 and later writing system sound settings needs the user's grant; the positive
	 * button opens the system write-settings page for this package, and onActivityResult resumes
	 * the pending operation under OPEN_PERMISSION_SETTINGS. The package string must equal the
	 * app's package name for the page to show this app.
	 */
	private void showWriteSettingsDialog(final int requestCode, final int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.calvinix.nattinatasha.karolg"));
						startActivityForResult(intent, OPEN_PERMISSION_SETTINGS);
						break;
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			clickListener,
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			});
	}

	/**
	 * The group id carries the action and the item id carries the playlist index, which
	 * onContextItemSelected reads back. Track info is offered only when the item exists, the
	 * ringtone entry only on devices with telephony, and each sound entry only when its show flag
	 * is set. Group 4 is the share action.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int itemIndex) {
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem audioItem = playlist.getItem(itemIndex);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneItem && hasTelephony()) {
				contextMenu.add(SET_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationItem) {
				contextMenu.add(SET_NOTIFICATION_SOUND, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmItem) {
				contextMenu.add(SET_ALARM_SOUND, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareItem) {
				contextMenu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * True for a non-null uri other than the one stored in lastBadHtml; for live streams a false
	 * result skips the network lookup and shows the info dialog with an empty result.
	 */
	private boolean hasNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Clears the lookup state and posts the dialog work to handler so views are touched on its
	 * thread. A non-empty result title is added under the track title after a blank line, and the
	 * stream status, listener counts and bitrate become the stream section; artist, album and year
	 * are cleared, so onPrepareDialog hides those sections.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_WAIT_TRACK_INFO);
					String shoutcastInfo = "";
					// The second test compares object references with the value
					// DownloadResult.empty() returns.
					if (result != null && result != DownloadResult.empty()) {
						String crlf = System.getProperty("line.separator");
						if (result.getTitle().length() > 0) {
							infoTitle = item.title + crlf + crlf + result.getTitle();
						} else {
							infoTitle = item.title;
						}
						// A non-zero status selects the online wording, zero the offline wording.
						shoutcastInfo = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
							getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + crlf +
							getString(R.string.metadata_peak_listeners, result.peakListeners) + crlf +
							getString(R.string.metadata_max_listeners, result.maxListeners) + crlf +
							getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						infoTitle = item.title;
					}
					infoShoutcast = shoutcastInfo;
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					// The scroll resets so a newly shown dialog starts at the top; showDialog
					// creates the dialog on first use and onPrepareDialog fills it.
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	// The three steps of a finished tag lookup, called by Audio596156_TrackInfoCallback and
	// Audio596156_AudioItemUpdater.
	void clearTrackInfoTask() {
		infoTask = null;
		pendingItem = null;
	}

	void resetTrackInfoScroll() {
		infoScrollY = 0;
	}

	void clearLastBadHtml() {
		lastBadHtml = null;
	}

	/**
	 * playing alone is not enough: the pause button shows only when the service also holds this
	 * playlist. When both buttons are found exactly one of them is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isActive = playing && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isActive) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isActive) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True whenever the service holds a playlist that isSameAs this one, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * True before API 23, which has no per-app write-settings grant.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for ringtones, the device has telephony; each failure shows a
	 * toast. On success SetRingtoneService receives the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setAsSound(int itemIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.calvinix.nattinatasha.karolg.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.calvinix.nattinatasha.karolg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.calvinix.nattinatasha.karolg.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used in this activity; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int nameId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameId);
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on devices
	 * without a phone radio, returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyService = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only MEDIA_MOUNTED counts; read-only media returns false.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Builds a Playlist from the expander's path, modes and owner class, hands it to the manager
	 * through setCurrentPlaylist, and sends the resource ids of the file, title, description and
	 * type arrays with a request to save after expanding. The answer is PLAYLIST_EXPANDED, or
	 * ERROR with status ERROR_EXPANDING; both stop the spinner started here.
	 */
	private void expandPlaylist() {
		Intent playlistManagerIntent = new Intent("com.calvinix.nattinatasha.karolg.Audio596156.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio596156_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio596156/playlist_3";
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio596156_PlaylistManager.setCurrentPlaylist(expander.build());
		playlistManagerIntent.putExtra("com.calvinix.nattinatasha.karolg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596156_track_files);
		playlistManagerIntent.putExtra("com.calvinix.nattinatasha.karolg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596156_track_titles);
		playlistManagerIntent.putExtra("com.calvinix.nattinatasha.karolg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio596156_track_descriptions);
		playlistManagerIntent.putExtra("com.calvinix.nattinatasha.karolg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio596156_track_types);
		playlistManagerIntent.putExtra("com.calvinix.nattinatasha.karolg.PlaylistManager.extra.FILENAME", "Audio596156_playlist.json");
		playlistManagerIntent.putExtra("com.calvinix.nattinatasha.karolg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistManagerIntent);
		startRefreshAnimation();
	}

	/**
	 * Puts the progress action view on the refresh item when the menu exists; before the menu is
	 * created it sets startProgressWhenReady so onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshAnimation() {
		boolean delayRefresh = true;
		MenuItem refreshItem = refreshMenuItem;
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_progress);
			delayRefresh = false;
		}
		startProgressWhenReady = delayRefresh;
	}

	/**
	 * Clearing startProgressWhenReady as well cancels a spinner still waiting for the menu.
	 */
	private void stopRefreshAnimation() {
		MenuItem refreshItem = refreshMenuItem;
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up on each call. When the service holds this playlist the bar is enabled
	 * and, once a track is loaded, sized to its duration with position, times and title filled in,
	 * and the progress runnable is posted while playing. Otherwise everything resets to 0:00 with
	 * the no_track title and the list redraws. Each call installs a new seek listener in place of
	 * the old one.
	 */
	private void updateControls() {
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (progressBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				progressBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					progressBar.setMax(audioService.getDuration());
					// The title is taken from the service only when the view has not been looked
					// up yet, nothing was shown, or the no_track text is showing, so text already
					// set by broadcasts stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// -1 from the service means no position; the bar and label then read 0.
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						progressBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						progressBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					// Start the progress runnable AFTER the time fields have been updated
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					progressBar.setProgress(0);
				}
				progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// setProgress calls from code also reach this listener with fromUser false
						// and are ignored; only drags seek, and only while the service holds this
						// playlist, though the label follows the drag either way.
						if (fromUser) {
							if (audioService != null) {
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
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
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				progressBar.setEnabled(false);
				progressBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				showCurrentTime();
				// recycler must be set, which onCreate does before any of this runs.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Stops the pause blink and leaves the label visible; skipped while the label has not been
	 * found.
	 */
	private void showCurrentTime() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * One Toast is reused so quick repeated toggles replace the message instead of queuing several
	 * toasts; a null or empty message shows nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Shuffles the local playlist and, when needed, the service's: if the service's playlist
	 * already has the local order, for example the same instance adopted in onServiceConnected, it
	 * is not shuffled again. The mode is stored under PLAYLIST_MODE so getShuffleMode returns it
	 * from then on. Switching to SEQUENTIAL only changes the mode fields here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(newMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	@NonNull
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the active color; SEQUENTIAL restores
	 * the shuffle icon in the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int indicatorColor = inactiveColor;
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorColor = inactiveColor;
					break;
				case SHUFFLE:
					indicatorColor = activeColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode through its setter and the local playlist through its field, then
	 * the mode is stored under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		updateRepeatIndicator(newMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon and
	 * differ by the final tint, inactive for OFF and active for the others.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int indicatorColor = inactiveColor;
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorColor = inactiveColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorColor = activeColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicatorColor = activeColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// Hands the newly loaded playlist to the service, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a connected service and a new playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				if (!servicePlaylist.matches(playlist)) {
					// A different playlist is in use by the service; leave it alone.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Make sure the current position in the new playlist still references the same track as before.
					int currentIndex = servicePlaylist.getCurrentIndex();
					// Example: the service's playlist is at index 3 on track X and the service
					// reports X as current, so 3 is applied to the new playlist. If they disagree,
					// X is searched in the new playlist by item and then by uri; found at 5, the
					// new cursor moves to 5. Only an index the new playlist accepts as valid is
					// applied.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// If the current track index is valid, use it.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new playlist takes the service's current player state, which
				// saveListPosition later stores.
				newPlaylist.playerState = audioService.getState();
			}

			// Set the service to use the new playlist ...
			audioService.setPlaylist(newPlaylist);
			// The retry counter is reset whenever the service's playlist is replaced from this
			// activity.
			audioService.retryCount = 0;
		}
	}

	/**
	 * Back from the write-settings page: if the grant was given and an operation is pending, it
	 * continues through the storage permission step; if not, the pending operation is dropped. The
	 * superclass sees every result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
			case OPEN_PERMISSION_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingItemIndex != -1) {
						ensureStorageAndSetSound(pendingRequestCode, pendingItemIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Inflates the audio options menu, forces share into the action bar with its icon when
	 * showShareActionItem is set, and keeps the refresh item only when needRefresh is set, caching
	 * it so the spinner can be attached; a spinner requested earlier starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareActionItem) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs each time the menu opens and checks the submenu entries matching the current shuffle
	 * and repeat modes, so the choice groups follow changes made through the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem subMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int id = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem subMenuItem = subMenu.findItem(id);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request codes are the SET_* group ids passed by ensureStorageAndSetSound, and the track
	 * comes from pendingItemIndex. A denial or an empty result does nothing, other codes go to the
	 * superclass, and the pending operation is cleared in every case.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Only expandable playlists are refreshed: an EXPANDED status expands the playlist again, a
	 * SAVED one reloads the saved file, and other statuses leave it as is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio596156_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (status == PlaylistStatus.SAVED) {
					// Reload a saved playlist that is at most one day old.
					loadPlaylist(86400000L);
				}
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

	/**
	 * Called by the framework before a configuration-change recreation; onPause clears the flag
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info state, the pending lookup item and the refresh and status flags;
	 * onCreate reads the same keys, so names such as "LastBad7Html" must stay identical on both
	 * sides. The scroll offset is read from the info dialog's scroll view only while it is shown.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoView != null) {
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", infoTitle);
		savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
		savedInstanceState.putString("TrackInfoArtist", infoArtist);
		savedInstanceState.putString("TrackInfoYear", infoYear);
		savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", infoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * For the info dialog, each section (artist, album, year, stream status, description) shows
	 * its heading, divider and text only when its text is non-empty, and the title falls back to
	 * track_has_no_title. For the wait dialog this is where the lookup starts, so it starts again
	 * whenever the dialog is prepared, including after recreation with a saved pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo && infoView != null) {
					TextView titleView = (TextView) infoView.findViewById(R.id.title_text);
					if (titleView != null) {
						String text = infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title);
						titleView.setText(text);
					}
					View labelView = infoView.findViewById(R.id.artist_heading);
					View lineView = infoView.findViewById(R.id.artist_line);
					TextView infoTextView = (TextView) infoView.findViewById(R.id.artist_text);
					if (infoArtist != null && infoArtist.length() > 0) {
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (infoTextView != null) {
							infoTextView.setText(infoArtist);
							infoTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (infoTextView != null) {
							infoTextView.setVisibility(View.GONE);
						}
					}
					labelView = infoView.findViewById(R.id.album_heading);
					lineView = infoView.findViewById(R.id.album_line);
					infoTextView = (TextView) infoView.findViewById(R.id.album_text);
					if (infoAlbum != null && infoAlbum.length() > 0) {
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (infoTextView != null) {
							infoTextView.setText(infoAlbum);
							infoTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (infoTextView != null) {
							infoTextView.setVisibility(View.GONE);
						}
					}
					labelView = infoView.findViewById(R.id.year_heading);
					lineView = infoView.findViewById(R.id.year_line);
					infoTextView = (TextView) infoView.findViewById(R.id.year_text);
					if (infoYear != null && infoYear.length() > 0) {
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (infoTextView != null) {
							infoTextView.setText(infoYear);
							infoTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (infoTextView != null) {
							infoTextView.setVisibility(View.GONE);
						}
					}
					labelView = infoView.findViewById(R.id.shoutcast_heading);
					lineView = infoView.findViewById(R.id.shoutcast_line);
					infoTextView = (TextView) infoView.findViewById(R.id.shoutcast_text);
					if (infoShoutcast != null && infoShoutcast.length() > 0) {
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (infoTextView != null) {
							infoTextView.setText(infoShoutcast);
							infoTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (infoTextView != null) {
							infoTextView.setVisibility(View.GONE);
						}
					}
					labelView = infoView.findViewById(R.id.description_heading);
					lineView = infoView.findViewById(R.id.description_line);
					infoTextView = (TextView) infoView.findViewById(R.id.description_text);
					if (infoDescription != null && infoDescription.length() > 0) {
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (infoTextView != null) {
							infoTextView.setText(infoDescription);
							infoTextView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the dialog is laid out; the
							// offset is restored only when a description is present.
							final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, infoScrollY);
									}
								});
							}
						}
					} else {
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (infoTextView != null) {
							infoTextView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
			case DIALOG_WAIT_TRACK_INFO: {
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live streams fetch status over the network through Downloader unless the uri
					// matches lastBadHtml; local assets are read through an AssetFileDescriptor;
					// other items go to RemoteTrackInfoTask. Each path ends through showTrackInfo
					// or the helper classes that clear the lookup state.
					if (item.type.isLiveStream()) {
						if (hasNewHtml(item.uri)) {
							pendingItem = item;
							Downloader downloader = new Downloader(new Audio596156_AudioItemListener(this, item));
							infoTask = downloader;
							downloader.execute(item.uri);
						} else {
							showTrackInfo(item, DownloadResult.empty());
						}
					} else {
						pendingItem = item;
						Audio596156_TrackInfoCallback callback = new Audio596156_TrackInfoCallback(this, item);
						if (item.isAsset()) {
							// Local assets
							AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
							infoTask = task;
							try {
								String localPath = item.uri;
								// After a restart the list may not be back from the manager yet; it holds the same one.
								Playlist list = playlist != null ? playlist : Audio596156_PlaylistManager.getCurrentPlaylist();
								String playlistPath = list != null ? list.folder : null;
								// Example: folder "f" and uri "a.mp3" open "f/a.mp3" from the
								// app's assets; a null or empty folder uses the uri as the asset
								// path.
								if (playlistPath != null && !"".equals(playlistPath)) {
									localPath = playlistPath + "/" + localPath;
								}
								AssetFileDescriptor afd = getAssets().openFd(localPath);
								task.execute(afd);
							} catch (IOException ex) {
								// If the asset cannot be opened the lookup ends at once and the
								// updater is posted to finish on the handler's thread.
								ex.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Audio596156_AudioItemUpdater(this, item));
								}
							}
						} else {
							// Remote URL
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
							infoTask = task;
							task.execute(item.uri);
						}
					}
				} else {
					// Without a pending item, for example after recreation that found nothing to
					// restore, the wait dialog is removed and a toast says the info is unavailable.
					if (handler != null) {
						handler.post(new Audio596156_TrackInfoErrorNotifier(this));
					}
				}
			}
			break;
		}
	}

	/**
	 * Managed dialogs are created once and reused until removeDialog, so infoView stays the
	 * content view that onPrepareDialog and onSaveInstanceState read. OK and cancel both clear
	 * showingTrackInfo so the dialog is not restored after rotation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;

		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				infoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(infoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
				dlg = builder.create();
			}
			break;
			case DIALOG_WAIT_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling with back aborts the running lookup and removes the dialog so the
				// next request builds it fresh; with no task running the dialog is only dismissed.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_WAIT_TRACK_INFO);
						}
					}
				});
				dlg = progressDialog;
			}
			break;
			default:
				dlg = super.onCreateDialog(id);
				break;
		}

		return dlg;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Binds AudioService with the START action unless a bind is done or pending, binds the cache
	 * service, and registers the four local receivers when not yet registered; onStop undoes all
	 * of it. broadcastManager comes from onCreate. updateControls draws the current state until
	 * onServiceConnected redraws.
	 */
	@Override
	public void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent bindingIntent = new Intent("com.calvinix.nattinatasha.karolg.audio.action.START", null, this, AudioService.class);
			bindingIntent.putExtra("com.calvinix.nattinatasha.karolg.extra.PLAYER_TYPE", 0);
			bindService(bindingIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.calvinix.nattinatasha.karolg.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.calvinix.nattinatasha.karolg.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.calvinix.nattinatasha.karolg.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.calvinix.nattinatasha.karolg.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.calvinix.nattinatasha.karolg.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.calvinix.nattinatasha.karolg.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.calvinix.nattinatasha.karolg.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.calvinix.nattinatasha.karolg.Audio596156.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.calvinix.nattinatasha.karolg.Audio596156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.calvinix.nattinatasha.karolg.Audio596156.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.calvinix.nattinatasha.karolg.Audio596156.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.calvinix.nattinatasha.karolg.Audio596156.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
			cacheFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
			cacheFilter.addAction(AudioCacheService.BROADCAST_DELETED);
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}
		updateControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services, unregisters the receivers and drops cached views so the
	 * next start looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio596156_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		trackTitleView = null;
		progressBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio596156_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A textColor of -1 means no swatch color; otherwise the control bar takes it as its
	 * background. bgColor then retints the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int textColor, int bgColor) {
		if (textColor != -1) {
			accentColor = textColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(accentColor);
			}
		}
		applyThemeColors(bgColor);
	}

	/**
	 * Sets up controls and list, restores track info and flags from saved state, reads the
	 * auto-play index, then obtains a playlist. When the manager is idle, an expandable playlist
	 * is loaded from its saved file and arrives by broadcast, while any other is built from the
	 * resource arrays and shown at once. When the manager is busy its broadcast will deliver the
	 * playlist, and only flags and the spinner are set here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio596156_activity_title);

		ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicStub != null) {
			musicStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking the
			// stub's id.
			musicStub.setInflatedId(View.NO_ID);
			View musicView = musicStub.inflate();
			if (musicView == null) {
				musicStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.stop);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// True on first creation because appLabelId starts at 0xFFFFFFFF, which is -1.
		if (appLabelId == -1) {
			appLabelId = AppInfo.getId(this);
		}

		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// The auto-play index is applied once both a playlist and a service are present, in
			// refreshList or onServiceConnected.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;

		if (!Audio596156_PlaylistManager.isLoadingOrExpanding(this)) {
			// Load (or create) the initial playlist.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio596156_track_types, R.array.Audio596156_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// A saved playlist up to one day old is reused unless track info is being shown.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio596156/playlist_3";
				Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio596156_track_files, R.array.Audio596156_track_titles, R.array.Audio596156_track_descriptions, R.array.Audio596156_track_types);
				tracks.updateMode = Playlist.UpdateMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		} else {
			// On a fresh start the flags come from the resources; after recreation they were
			// already restored from saved state.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio596156_track_types, R.array.Audio596156_track_files);
			}
			if (Audio596156_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * With bgColor -1 the active color becomes the toolbar theme's text color, or stays unchanged
	 * when no theme is found; the inactive color is the theme's secondary text color derived from
	 * it. Play, pause, prev, next and the title and time texts use the active color; shuffle and
	 * repeat start inactive until their update methods retint them.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void applyThemeColors(int bgColor) {
		// If we didn't get passed a color, derive it from the toolbar theme.
		if (bgColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				bgColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeId));
				activeColor = bgColor;
			}
		} else {
			activeColor = bgColor;
		}

		inactiveColor = activeColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, themeId), activeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Play sends the current index and pause and stop send their actions, each only while
	 * audioService is set. Prev and next go to the service only when it holds this playlist;
	 * otherwise they move the local cursor and redraw the list. The repeat button cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {

		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				// Tell the service to start playing.
				if (audioService != null) {
					// Use the same playlist as the service
					audioService.setPlaylist(playlist);

					audioService.retryCount = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist index 0 is sent.
					intent.putExtra("com.calvinix.nattinatasha.karolg.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.calvinix.nattinatasha.karolg.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				// Tell the service to pause.
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				// Tell the service to stop.
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.Trigger.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Refresh saves the scroll row and expands the playlist again. Share builds text from the
	 * service's now-playing text and the shareable uri when a track is loaded, otherwise from the
	 * local current item, and falls back to the app name. The shuffle entries leave result false,
	 * so the superclass also sees them; the repeat entries count as handled only with a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
			}
			break;
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
			}
			break;
			case R.id.share: {
				Intent intent = null;
				String message = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isShareable()) {
							if (message.length() > 0) {
								message += " ";
							}
							message += currentItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					message = buildNowPlayingText(currentItem);
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppInfo.getName(this, appLabelId));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				result = true;
			}
			break;
			case R.id.stop: {
				// Tell the service to stop.
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
			}
			break;
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			}
			break;
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			}
			break;
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
			}
			break;
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
			}
			break;
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
			}
			break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Reads the playlist index from the item id and the action from the group id; an id of -1 goes
	 * to the superclass. Sound groups check the write-settings grant first, then storage.
	 * TRACK_INFO stores the item and shows the wait dialog, whose preparation starts the lookup.
	 * The numbered groups drive downloads, playback, position reset and deletion through the cache
	 * and audio services.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemIndex = item.getItemId();
		if (itemIndex == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case SET_RINGTONE: {
				if (showRingtoneItem) {
					if (canWriteSettings()) {
						ensureStorageAndSetSound(SET_RINGTONE, itemIndex);
					} else {
						showWriteSettingsDialog(SET_RINGTONE, itemIndex);
					}
				}
			}
			break;
			case SET_NOTIFICATION_SOUND: {
				if (showNotificationItem) {
					if (canWriteSettings()) {
						ensureStorageAndSetSound(SET_NOTIFICATION_SOUND, itemIndex);
					} else {
						showWriteSettingsDialog(SET_NOTIFICATION_SOUND, itemIndex);
					}
				}
			}
			break;
			case SET_ALARM_SOUND: {
				if (showAlarmItem) {
					if (canWriteSettings()) {
						ensureStorageAndSetSound(SET_ALARM_SOUND, itemIndex);
					} else {
						showWriteSettingsDialog(SET_ALARM_SOUND, itemIndex);
					}
				}
			}
			break;
			case 4: {
				if (showShareItem) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							String message = buildNowPlayingText(audioItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppInfo.getName(this, appLabelId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
			}
			break;
			case TRACK_INFO: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(DIALOG_WAIT_TRACK_INFO);
					}
				}
			}
			break;
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					// Only cacheable items that are not live streams are downloaded.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						Intent intent = null;
						int requestCode = RequestCodeGenerator.next();
						final Playlist itemPlaylist = playlist;
						final String currentTrackTitle = audioItem.title;
						intent = new Intent("com.calvinix.nattinatasha.karolg.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.calvinix.nattinatasha.karolg.extra.TRACK_INDEX", itemIndex);
						intent.putExtra("com.calvinix.nattinatasha.karolg.extra.PLAYER_TYPE", 0);
						if (itemPlaylist != null) {
							intent.putExtra("com.calvinix.nattinatasha.karolg.extra.PLAYLIST_ID", itemPlaylist.id);
						}
						intent.putExtra("com.calvinix.nattinatasha.karolg.extra.PLAYLIST_MANAGER_PREFIX", Audio596156_PlaylistManager.getPrefix());
						if (currentTrackTitle != null && !currentTrackTitle.isEmpty()) {
							intent.putExtra("com.calvinix.nattinatasha.karolg.extra.TITLE", currentTrackTitle);
						}
						Intent loadIntent = Audio596156_PlaylistManager.createLoadIntent(this, "Audio596156_playlist.json");
						// Each PendingIntent gets its own request code from RequestCodeGenerator.next().
						// PendingIntents whose intents differ only in extras would otherwise be
						// matched as one and share stale extras.
						intent.putExtra("com.calvinix.nattinatasha.karolg.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
						// The play intent, carrying the playlist id, manager prefix and a second
						// PendingIntent that loads the saved playlist file, is handed to the cache
						// service as its autoplay intent, directly when bound or as an extra of a
						// DOWNLOAD intent otherwise.
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
						if (autoPlayIntent != null) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
							} else {
								intent = new Intent("com.calvinix.nattinatasha.karolg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.calvinix.nattinatasha.karolg.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.calvinix.nattinatasha.karolg.extra.AUTOPLAY", true);
								intent.putExtra("com.calvinix.nattinatasha.karolg.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}

					}
				}
			}
			break;
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						Intent intent = null;
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						} else {
							intent = new Intent("com.calvinix.nattinatasha.karolg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.calvinix.nattinatasha.karolg.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.calvinix.nattinatasha.karolg.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			}
			break;
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
			}
			break;
			case 14:
			case 15: {
				playTrack(itemIndex);
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
			case 16: {
				if (audioService != null && playlist != null) {
					// Pause, stop and reset act on playback only when the item is the current
					// track of the playlist the service holds.
					boolean currentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
					if (currentTrack) {
						audioService.retryCount = 0;
						audioService.setResumeOnPrepare(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
			}
			break;
			case 17: {
				if (audioService != null && playlist != null) {
					boolean currentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
					if (currentTrack) {
						audioService.retryCount = 0;
						audioService.setResumeOnPrepare(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
			}
			break;
			case 18: {
				if (audioService != null && playlist != null) {
					boolean currentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
					boolean update = false;

					if (currentTrack) {
						audioService.retryCount = 0;
						audioService.setResumeOnPrepare(false);

						// For the current track the service seeks to 0; with a cache service, 0 is
						// also stored under the item's key, and the list redraws.
						audioService.seekTo(0);
						if (cacheService != null) {
							String uri = playlist.getItemKey(itemIndex);
							cacheService.setItemInt(uri, 0);
						}
						update = true;
					} else if (cacheService != null) {
						String uri = playlist.getItemKey(itemIndex);
						cacheService.setItemInt(uri, 0);
						update = true;
					}
					if (update) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
						} else {
							Intent intent = new Intent("com.calvinix.nattinatasha.karolg.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.calvinix.nattinatasha.karolg.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
			}
			break;
			default: {
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	/**
	 * Persists the scroll row, player state and current index whenever the activity leaves the
	 * foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Cancels a running track info lookup and drops the service reference before the superclass
	 * tears down.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Reconciles cache records for each playlist item on a background thread: a cached flag
	 * survives only when caching is available and the cached file exists, a DOWNLOADED record
	 * becomes cached or is reset to NONE, queued items download when allowed, and play states are
	 * corrected against the service. The result says whether anything changed, and onPostExecute
	 * then redraws the list on the main thread. onStop and a cache reconnect cancel it; the loop
	 * checks isCancelled for each item.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio596156 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needUpdate = false;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean autoCache = NetworkUtils.isCacheAvailable();
				boolean autoDownload = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another playlist, items are compared with
					// AudioItem.empty(), and the branches below that need currentPlaylist are
					// skipped anyway.
					AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int numItems = activity.playlist.size();
					needUpdate = false;
					for (int ii = 0; ii < numItems && !isCancelled(); ii++) {
						AudioItem item = activity.playlist.getItem(ii);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.cacheService.isItemAvailable(uri)) {
								CacheItem itemInfo = activity.cacheService.getItemInfo(uri);
								if (itemInfo.cached) {
									// Example: an item flagged cached whose file has been removed
									// gives keepCached false, so its flag is cleared and
									// needUpdate becomes true, which redraws the list.
									boolean keepCached = autoCache && activity.cacheService != null && itemInfo.fileName != null && itemInfo.fileName.length() > 0 && new File(activity.cacheService.getItemPath(uri)).exists();
									if (!keepCached) {
										activity.cacheService.setItemFlag(uri, false);
										needUpdate = true;
									}
								} else if (itemInfo.state == CacheItem.CacheItemState.DOWNLOADED) {
									boolean keepCached = autoCache && activity.cacheService != null && itemInfo.fileName != null && itemInfo.fileName.length() > 0 && new File(activity.cacheService.getItemPath(uri)).exists();
									if (keepCached) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
									}
									needUpdate = true;
								}
								CacheItem.CacheItemState state = itemInfo.state;
								// A QUEUED item starts downloading only when downloads are
								// allowed, it is cacheable and it is not a live stream.
								if (autoDownload && state == CacheItem.CacheItemState.QUEUED) {
									if (item.isCacheable()) {
										if (!item.type.isLiveStream()) {
											activity.cacheService.download(item.uri);
										}
									}
								} else if (state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) {
									// A PLAYING or STREAMING record on any item other than the
									// service's current track is set to STOPPED.
									if (!currentPlaylist || !isCurrentItem) {
										activity.cacheService.setItemState(uri, CacheItem.CacheItemState.STOPPED);
										needUpdate = true;
									}
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, unchanged when stopped.
							if (currentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									activity.cacheService.setItemState(uri, activity.audioService.isStreaming() ? CacheItem.CacheItemState.STREAMING : CacheItem.CacheItemState.PLAYING);
									needUpdate = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemState(uri, CacheItem.CacheItemState.PAUSED);
									needUpdate = true;
								}
							}
						}
					}
				} else {
					// Without a connected audio service only the cached flags and downloaded
					// states are reconciled.
					int numItems = activity.playlist.size();
					needUpdate = false;
					for (int ii = 0; ii < numItems && !isCancelled(); ii++) {
						AudioItem item = activity.playlist.getItem(ii);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.isItemAvailable(uri)) {
								CacheItem itemInfo = activity.cacheService.getItemInfo(uri);
								if (itemInfo.cached) {
									boolean keepCached = autoCache && activity.cacheService != null && itemInfo.fileName != null && itemInfo.fileName.length() > 0 && new File(activity.cacheService.getItemPath(uri)).exists();
									if (!keepCached) {
										activity.cacheService.setItemFlag(uri, false);
										needUpdate = true;
									}
								} else if (itemInfo.state == CacheItem.CacheItemState.DOWNLOADED) {
									boolean keepCached = autoCache && activity.cacheService != null && itemInfo.fileName != null && itemInfo.fileName.length() > 0 && new File(activity.cacheService.getItemPath(uri)).exists();
									if (keepCached) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
									}
									needUpdate = true;
								}
							}
						}
					}
				}
			}

			return Boolean.valueOf(needUpdate);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean needUpdate = (Boolean) result;
			// With needUpdate false or after cancellation the list stays as drawn.
			if (!isCancelled() && needUpdate.booleanValue()) {
				if (activity.recycler != null) {
					RecyclerView.Adapter adapter = activity.recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {

		}
	}

	/**
	 * Any cache status, downloaded or deleted broadcast redraws the list so each row's cache state
	 * is refreshed.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			RecyclerView.Adapter adapter = recycler.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
	 * removed in onStop.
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
	 * Broadcasts about another playlist are ignored. A state change updates title, buttons, seek
	 * bar and time label and then redraws the list; a position change moves the bar and label;
	 * now-playing text updates the title; an error message replaces it.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.calvinix.nattinatasha.karolg.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.calvinix.nattinatasha.karolg.extra.STATE");
				intent.getIntExtra("com.calvinix.nattinatasha.karolg.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or is not a State name.
				AudioService.State state = AudioService.State.valueOf(stateName);
				switch (state) {
					// Before the track loads the pause button shows and the position resets to
					// 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						showCurrentTime();
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// The seek bar may have been dropped in onStop, so it is looked up again; a
					// real track title is blanked while the no_track text stays.
					case Stopped:
						if (progressBar == null) {
							progressBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						showCurrentTime();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						showCurrentTime();
						break;
					// Starts the blinking time label; the next Preparing, Stopped or Playing state
					// stops it through showCurrentTime.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
				}
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.calvinix.nattinatasha.karolg.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					// A missing position extra reads as 0.
					int position = intent.getIntExtra("com.calvinix.nattinatasha.karolg.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.calvinix.nattinatasha.karolg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.calvinix.nattinatasha.karolg.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; while stopped, new text is blanked when the title
				// shows something other than the no_track text, matching the Stopped handling
				// above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.calvinix.nattinatasha.karolg.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.calvinix.nattinatasha.karolg.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	/**
	 * Applies manager results: LOADED and EXPANDED adopt the manager's playlist, carry over the
	 * current shuffle and repeat modes, sync it to the service and redraw, and LOADED also saves
	 * it again. NOT_LOADED falls back to expanding from resources, and an ERROR with
	 * ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.calvinix.nattinatasha.karolg.Audio596156.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Check if the service is playing the current playlist
				boolean audioPlaylistSelected = false;
				// Decided before the field is replaced, since afterwards the comparison would be
				// with the new playlist. With no service connected it stays false, so the
				// setPlaylist call below does not run without a service.
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					audioPlaylistSelected = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
				}
				// Preserve current playlist UI state
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Read before the playlist is replaced because getShuffleMode and getRepeatMode
				// can fall back to the playlist that is about to go.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Use the loaded playlist.
				Playlist newPlaylist = Audio596156_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// Update UI state
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Update the UI to display the loaded playlist ...
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save the loaded playlist.
					savePlaylist();

					// A service that had no playlist, or had this list, is switched to the new
					// instance.
					if (audioPlaylistSelected) {
						// Set the service to use the new playlist ...
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updateControls();

					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.State.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.calvinix.nattinatasha.karolg.Audio596156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.calvinix.nattinatasha.karolg.Audio596156.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Check if audio service is playing the current playlist
				boolean localPlaylistSelected = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					localPlaylistSelected = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
				}
				// Preserve current playlist UI state
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Use the expanded playlist.
				Playlist newPlaylist = Audio596156_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// Update UI state
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Update the UI to display the expanded playlist ...
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (localPlaylistSelected) {
						// Set the service to use the new playlist ...
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// Runs even when the manager had no playlist, so the spinner stops after an
				// expansion answer.
				stopRefreshAnimation();

			} else if ("com.calvinix.nattinatasha.karolg.Audio596156.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Playlist manager error; stop the refresh animation if expanding failed.
				String status = intent.getStringExtra("com.calvinix.nattinatasha.karolg.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status that is not a
					// PlaylistStatus name; statuses other than ERROR_EXPANDING change nothing.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}
}
