/*
 * Runs playlist loading, expanding, saving and cancelling as queued background work driven by
 * intents, and reports results through in-process broadcasts. Load, expand and save intents are
 * handled one at a time on the IntentService worker thread. A cancel intent is acted on at once in
 * onStartCommand on the main thread, by flagging the loader or expander held in the fields. Each
 * step writes its PlaylistStatus to a volatile field and to shared preferences, so other
 * components can poll it through getStatus and its helpers. The loaded or expanded playlist sits
 * in a static field that outlives any one service instance, and expanding works from whatever that
 * field holds, so without a loaded playlist an expand only reports an error.
 */
package com.calvinix.nattinatasha.karolg;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio553630_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.calvinix.nattinatasha.karolg.Audio553630.PlaylistManager.action.LOAD";
    /**
     * Last status set by this instance. The worker thread writes it, and onDestroy on the main
     * thread reads it, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getKeyPrefix() {
        return "com.calvinix.nattinatasha.karolg.Audio553630.PlaylistManager.";
    }

    /**
     * Static, so the playlist survives between service instances. It is replaced only after a
     * successful load or expansion or through setCurrentPlaylist, and a failure leaves it as it
     * was.
     */
    private static Playlist loadedPlaylist = null;
    private static final String ACTION_SAVE = "com.calvinix.nattinatasha.karolg.Audio553630.PlaylistManager.action.SAVE";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.calvinix.nattinatasha.karolg.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PREFS_NAME = "com.calvinix.nattinatasha.karolg.Audio553630.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    private static final String EXTRA_FILENAME = "com.calvinix.nattinatasha.karolg.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.calvinix.nattinatasha.karolg.PlaylistManager.extra.STATUS";
    private static final String ACTION_EXPAND = "com.calvinix.nattinatasha.karolg.Audio553630.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.calvinix.nattinatasha.karolg.Audio553630.PlaylistManager.action.CANCEL";
    static final String BROADCAST_ERROR = "com.calvinix.nattinatasha.karolg.Audio553630.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_LOADED = "com.calvinix.nattinatasha.karolg.Audio553630.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_EXPANDED = "com.calvinix.nattinatasha.karolg.Audio553630.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = "com.calvinix.nattinatasha.karolg.Audio553630.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_NOT_LOADED = "com.calvinix.nattinatasha.karolg.Audio553630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTRA_SAVE_AFTER_EXPANSION = "com.calvinix.nattinatasha.karolg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.calvinix.nattinatasha.karolg.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.calvinix.nattinatasha.karolg.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.calvinix.nattinatasha.karolg.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calvinix.nattinatasha.karolg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.calvinix.nattinatasha.karolg.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Set from the main thread by a cancel intent and read by the worker. Nothing in this class
     * resets it, so once set it holds for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * A field rather than a local, so onStartCommand and onDestroy can reach the loader the worker
     * is using and mark it cancelled; the expander field below is kept for the same reason.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    static Playlist getCurrentPlaylist(){return loadedPlaylist;}

    /**
     * Reads the persisted status rather than the field, so any component with a context can call
     * it, even when no service instance is running. With no stored value it returns UNKNOWN. A
     * stored string must match a constant name, since Enum.valueOf throws IllegalArgumentException
     * otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * A max age of 0 turns off the age check in loadPlaylist. Load intents without this extra
     * default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio553630_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    /**
     * commit writes synchronously, so the status is stored before the worker moves on to its next
     * step or broadcast. A null prefs or editor skips the write without any error.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    public Audio553630_PlaylistManager() {
        super("Audio553630_PlaylistManager");
    }

    /**
     * Opens the file, checks its age, then reads it. It returns null for a missing, failed, stale
     * or cancelled load, leaving the reason in status except after a cancel. On success
     * AudioService is told before onHandleIntent stores and broadcasts the playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            PlaylistStatus failure;
            try {
                // The time is taken before open, so time spent opening does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled loader returns null without setting a status here; onHandleIntent
                // reports it. A failed one ends as ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAgeMillis 86400000, a timestamp 1000 ms before now gives
                    // age 1000 and passes. A timestamp 90000000 ms old exceeds the limit, and one
                    // 5 ms in the future gives age -5; both end as STALE and return null.
                    long age = now - loader.timestamp;
                    // A positive maximum age rejects playlists saved too long ago or in the future
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException ex) {
                failure = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failure);
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once as ERROR_SAVING. A successful
     * write sets SAVED and broadcasts the filename, while an IOException falls to the same error
     * path as bad input.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wrapping the playlist replaces any earlier one in the field, so a
            // later onDestroy checks this writer; the SAVING status keeps onDestroy from
            // cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the stored copy in step. Every status change in this class goes through
     * here, so getStatus in other components sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, this.status);
    }

    /**
     * The current status name is attached so a receiver can tell which failure occurred, such as
     * NOT_FOUND or CANCELLED_LOADING, which means setStatus must run before this. Filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every message goes through LocalBroadcastManager, so it reaches only receivers in this
        // app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is cancelled unless the status is SAVING, so a save in
        // progress is left to finish its write.
        if ((status != PlaylistStatus.SAVING) && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename fails before any loader is created, and the error
                // broadcast carries no playlist id.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after loadPlaylist returns, because a cancel may arrive while it runs.
                // Any cancel flag, including an expander flag still set from an earlier expand,
                // turns the result into CANCELLED_LOADING even if a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The static playlist is replaced only here, after the cancel check, so a
                // cancelled load never becomes current.
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_LOADED);
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                }
                else {
                    // A null result that was not cancelled is reported here, and the status name
                    // in the broadcast tells receivers why, for example STALE or NOT_FOUND.
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_NOT_LOADED);
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion rebuilds the current playlist with tracks from four parallel
                // string-array resources. It keeps the current id, title, description, source,
                // author and category.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = loadedPlaylist;
                if (currentPlaylist != null) {
                    final String currentPlaylistId = currentPlaylist.id;
                    Playlist playlist;
                    // Each of the four ids must name a string-array resource; a missing extra
                    // reads as 0, which names no resource.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a null filename with the flag set gives true here, because
                    // "".equals(null) is false, and savePlaylist then reports ERROR_SAVING. An
                    // empty filename gives false and skips saving.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANSION, false);
                    // A cancel received before this point stops the expansion before any resources
                    // are read.
                    if (cancelled == true) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        playlist = null;
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before the build starts, so a
                            // cancel that arrives during addTracks or build can reach it.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                    currentPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.description = currentPlaylist.description;
                                currentExpander.source = currentPlaylist.source;
                                currentExpander.author = currentPlaylist.author;
                                currentExpander.category = currentPlaylist.category;
                                playlist = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // Cancellation is checked before the null result, so a cancelled build reports
                    // CANCELLED_EXPANDING even if it also returned null.
                    if (expander != null && expander.isCancelled() == true) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                    if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                    // AudioService gets the new playlist before the static field is replaced and
                    // the broadcast is sent, and saving, if asked for, comes last.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_EXPANDED);
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // The save runs in the same worker call, so its SAVED or ERROR_SAVING status
                    // overwrites EXPANDED.
                    if (saveAfterExpanding == true) {
                        savePlaylist(playlist, filename);
                    }
                    return;
                }
                else {
                    // With no loaded playlist there is nothing to expand, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static playlist as it stands. savePlaylist sets SAVING again and
                // reports ERROR_SAVING if nothing is loaded.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is busy rather than waiting its turn behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the system to stop the service, which leads to onDestroy cancelling
            // any loader or expander still pending or running.
            this.stopSelf();
        }
        // The cancel intent still goes to the superclass, which queues it, and onHandleIntent then
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
