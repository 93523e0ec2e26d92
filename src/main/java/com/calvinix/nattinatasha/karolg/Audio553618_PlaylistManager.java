/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * choosing the step by comparing the intent action with names built from getActionPrefix. Each
 * step records a PlaylistStatus in the status field and in private SharedPreferences, so other
 * components can poll it through readStatus and the isLoading, isExpanding and isSaving helpers.
 * Outcomes go out as local broadcasts (loaded, not loaded, expanded, saved, error) carrying
 * filename, playlist id or status extras. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE read, so a LOAD or a setCurrentPlaylist call must come
 * first.
 */
package com.calvinix.nattinatasha.karolg;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio553618_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread but read from onStartCommand and onDestroy on the main thread,
	 * hence volatile; replaced by each load and each save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a single service instance and is shared by the LOAD, EXPAND and SAVE
	 * branches.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Last status this instance set; error and not-loaded broadcasts report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL and never cleared on this instance, so a LOAD or EXPAND still queued behind
	 * the cancel reports a cancellation.
	 */
	private volatile boolean cancelled;

	public Audio553618_PlaylistManager() {
		super(Audio553618_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Sends an ERROR broadcast with the current status name; filename and playlist id are added
	 * only when non-null, so receivers find those extras absent rather than null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix()
				+ "broadcast" + '.' + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.calvinix.nattinatasha.karolg.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra(
					"com.calvinix.nattinatasha.karolg.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra(
					"com.calvinix.nattinatasha.karolg.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix()
				+ "broadcast" + '.' + "PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.calvinix.nattinatasha.karolg.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Builds an explicit LOAD intent; a max age of 0 turns the staleness check off, whereas an
	 * intent without that extra gets one day in onHandleIntent.
	 */
	static Intent newLoadIntent(
			final Context context, final String filename) {
		final Intent intent = new Intent(
				getActionPrefix()
				+ "action" + '.' + "LOAD", null, context,
				Audio553618_PlaylistManager.class);
		intent.putExtra(
				"com.calvinix.nattinatasha.karolg.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra(
				"com.calvinix.nattinatasha.karolg.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns a playlist only on the FRESH path; stale, failed, missing or cancelled loads return
	 * null. A loader that reports cancelled but not failed sets no status here, so it stays
	 * LOADING as the caller left it.
	 */
	private Playlist loadPlaylist(
			final String filename,
			final long maxAgeMillisecs) {
		Playlist playlist = null;
		// Only the catch branches assign this before the setStatus call below.
		PlaylistStatus failure;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				final long start = System.currentTimeMillis();
				this.loader.open(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// a positive max age rejects playlists that are too old or dated in the future
					final long age = start - this.loader.timestamp;
					if (maxAgeMillisecs > 0
							&& (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent stores it as
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				failure = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				failure = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only through a catch branch, since the try block always returns.
			setStatus(failure);
		}
		return playlist;
	}

	/**
	 * Any null playlist, null or empty filename, or IOException from write ends in ERROR_SAVING
	 * and an error broadcast carrying the filename; success ends in SAVED and a PLAYLIST_SAVED
	 * broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.write(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	/**
	 * The preferences file is named by the action prefix minus its trailing dot; commit writes
	 * synchronously, so a later readStatus sees the value.
	 */
	private void writeStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences sp = getSharedPreferences(
				getActionPrefix().substring(0,
						getActionPrefix().length() - 1), MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(key, status.name());
				spe.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever written; valueOf throws IllegalArgumentException if
	 * the stored string names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = contextWrapper.getSharedPreferences(
				getActionPrefix().substring(0,
						getActionPrefix().length() - 1), MODE_PRIVATE);
		if (sp != null) {
			final String key = "STATUS";
			if (sp.contains(key)) {
				status = PlaylistStatus.valueOf(
						sp.getString(key, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * EXPANDING counts as loading as well as LOADING.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * EXPANDING also counts, matching that an EXPAND can end with a save.
	 */
	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The prefix ends in a dot: actions are prefix + "action." + name, broadcasts prefix +
	 * "broadcast." + name.
	 */
	public static String getActionPrefix() {
		return "com.calvinix.nattinatasha.karolg.Audio553618.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio553618_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent arrives, since every handler may broadcast.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread for each start, so a CANCEL takes effect while the worker is still
	 * busy: the loader state is set directly, the expander is cancelled and stopSelf is called.
	 * The CANCEL intent is still queued by super and later ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix()
					+ "action" + '.' + "CANCEL").equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix()
					+ "action" + '.' + "LOAD").equals(action)) {
				// LOADING is written before the filename is checked, so an empty filename moves
				// straight on to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						"com.calvinix.nattinatasha.karolg.PlaylistManager.extra.FILENAME");
				// A missing max-age extra defaults to one day.
				final long maxAgeMillisecs = intent.getLongExtra(
						"com.calvinix.nattinatasha.karolg.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(
						filename, maxAgeMillisecs);
				// Checked only after loadPlaylist returns, so a playlist read before the cancel
				// arrived is dropped and neither stored nor broadcast.
				if (this.cancelled
						|| (this.loader != null && this.loader.isCancelled())
						|| (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix()
								+ "broadcast" + '.' + "PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so a receiver calling
						// getCurrentPlaylist sees the new playlist.
						setCurrentPlaylist(playlist);
						broadcast.putExtra(
								"com.calvinix.nattinatasha.karolg.PlaylistManager.extra.FILENAME",
								filename);
						broadcast.putExtra(
								"com.calvinix.nattinatasha.karolg.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					final Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix()
							+ "broadcast" + '.' + "PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded, for example STALE, NOT_FOUND
					// or ERROR_LOADING.
					broadcast.putExtra(
							"com.calvinix.nattinatasha.karolg.PlaylistManager.extra.STATUS",
							this.status.name());
					broadcast.putExtra(
							"com.calvinix.nattinatasha.karolg.PlaylistManager.extra.FILENAME",
							filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if ((getActionPrefix()
					+ "action" + '.' + "EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean expanded = false;
				final Playlist _currentPlaylist = getCurrentPlaylist();
				Playlist playlist = null;
				if (_currentPlaylist != null) {
					final String playlistId = _currentPlaylist.id;
					// A missing resource-id extra leaves 0, and getStringArray with id 0 throws
					// Resources.NotFoundException.
					final int filesRes = intent.getIntExtra("com.calvinix.nattinatasha.karolg.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesRes = intent.getIntExtra("com.calvinix.nattinatasha.karolg.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsRes = intent.getIntExtra("com.calvinix.nattinatasha.karolg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesRes = intent.getIntExtra("com.calvinix.nattinatasha.karolg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.calvinix.nattinatasha.karolg.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra("com.calvinix.nattinatasha.karolg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						saveAfterExpanding = true;
					}
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, _currentPlaylist.id);
						return;
					} else {
						if (_currentPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// The expander copies id, title, artist, artwork, album and genre
								// from the current playlist and takes its tracks from the four
								// resource arrays; build returns a new playlist.
								this.expander = new Playlist.PlaylistExpander(
										_currentPlaylist.id,
										_currentPlaylist.title);
								if (this.expander != null) {
									final String[] files = resources.getStringArray(filesRes);
									final String[] titles = resources.getStringArray(titlesRes);
									final String[] descriptions = resources.getStringArray(descriptionsRes);
									final String[] trackTypes = resources.getStringArray(trackTypesRes);
									this.expander.artist = _currentPlaylist.artist;
									this.expander.artwork = _currentPlaylist.artwork;
									this.expander.album = _currentPlaylist.album;
									this.expander.genre = _currentPlaylist.genre;
									playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
									expanded = playlist != null;
								}
							}
						}
					}
					// Cancellation is checked before success, so a cancelled expand reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if ((this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix()
									+ "broadcast" + '.' + "PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcast.putExtra(
									"com.calvinix.nattinatasha.karolg.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast, moving the status on to
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix()
					+ "action" + '.' + "SAVE").equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid, or replaces it with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra("com.calvinix.nattinatasha.karolg.PlaylistManager.extra.FILENAME");
				savePlaylist(getCurrentPlaylist(), filename);
			} else if ((getActionPrefix()
					+ "action" + '.' + "CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING, so an in-progress write can
		// finish; the expander is cancelled either way.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
				this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
}
