/*
 * Runs playlist work on the IntentService worker thread: load reads a stored playlist and accepts
 * it only if its timestamp is within a requested age, expand builds a new playlist from the
 * current one plus four string-array resources, and save writes the current playlist to a file.
 * Each step records a PlaylistStatus in a volatile field and in private shared preferences, so
 * other components can check progress through the static readStatus-based helpers, and outcomes
 * are reported as local broadcasts. The loaded or expanded playlist is held in a static field
 * shared through getCurrentPlaylist and setCurrentPlaylist. Cancel requests are handled in
 * onStartCommand on the main thread, where they can flag the loader or expander the worker is
 * using.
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

/**
 * IntentService for loading, expanding (i.e., filling in the tracks of a {@link Playlist} from
 * string-array resources), and saving the playlist to persistent storage.
 */
public class Audio553613_PlaylistManager extends IntentService {
    /**
     * Actions dispatched by onHandleIntent; ACTION_CANCEL has no effect there and is acted on in
     * onStartCommand instead.
     */
    public static final String ACTION_LOAD =
            "com.calvinix.nattinatasha.karolg.Audio553613" + ".PlaylistManager" + ".action.LOAD";

    public static final String ACTION_EXPAND =
            "com.calvinix.nattinatasha.karolg.Audio553613" + ".PlaylistManager" + ".action.EXPAND";

    public static final String ACTION_SAVE =
            "com.calvinix.nattinatasha.karolg.Audio553613" + ".PlaylistManager" + ".action.SAVE";

    public static final String ACTION_CANCEL =
            "com.calvinix.nattinatasha.karolg.Audio553613" + ".PlaylistManager" + ".action.CANCEL";


    /**
     * Result actions sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.calvinix.nattinatasha.karolg.Audio553613" + ".PlaylistManager" + ".broadcast" +
            ".PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.calvinix.nattinatasha.karolg.Audio553613" + ".PlaylistManager" + ".broadcast" +
            ".PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.calvinix.nattinatasha.karolg.Audio553613" + ".PlaylistManager" + ".broadcast" +
            ".PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.calvinix.nattinatasha.karolg.Audio553613" + ".PlaylistManager" + ".broadcast" +
            ".PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_ERROR =
            "com.calvinix.nattinatasha.karolg.Audio553613" + ".PlaylistManager" + ".broadcast" +
            ".ERROR";


    /**
     * Preferences file in which setStatus stores the status name under PREFS_PROPERTY_STATUS;
     * readStatus reads the same file.
     */
    public static final String PREFS_NAME =
            "com.calvinix.nattinatasha.karolg.Audio553613" + ".PlaylistManager";

    private static final String PREFS_PROPERTY_STATUS = "STATUS";


    private static final String EXTRA_PREFIX =
            "com.calvinix.nattinatasha.karolg" + ".PlaylistManager" + ".extra" + ".";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Maximum accepted age in milliseconds of the stored playlist; zero or negative turns the
     * check off, and onHandleIntent uses one day (86400000) when the extra is absent.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";


    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives this service instance, which IntentService stops once its queue is
     * empty; ACTION_EXPAND and ACTION_SAVE both read it.
     */
    private static Playlist currentPlaylist;


    /**
     * Volatile because onStartCommand and onDestroy touch these from the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Never cleared, so once set, every later load or expand handled by this instance ends as
     * cancelled.
     */
    private volatile boolean cancelled;


    public Audio553613_PlaylistManager() {
        super("Audio553613_PlaylistManager");
    }


    /**
     * Passes a max age of 0, which makes loadPlaylist accept a stored playlist of any age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio553613_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }


    /**
     * Returns a playlist only when the file opens, is neither cancelled nor failed, and is fresh;
     * status then becomes FRESH and AudioService is told. Otherwise null is returned with STALE,
     * ERROR_LOADING, or NOT_FOUND from a FileNotFoundException; a cancelled open leaves the
     * LOADING status set by the caller. Example: maxAge 86400000 with a timestamp two days old
     * gives age 172800000, above maxAge, so STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        if (loader != null) {
            try {
                // Taken before open, so time spent opening does not count toward the file's age.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);

                if (!(loader.isCancelled() || loader.hasFailed())) {
                    final long age = now - loader.timestamp;

                    // A timestamp later than now gives a negative age, which fails this test and
                    // counts as stale unless the check is off.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.read(this);

                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }

                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                return playlist;
            }
            catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException for a string
     * that is not a constant name, which the names written by saveStatus always are.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREFS_PROPERTY_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_PROPERTY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }


    /**
     * Every action and broadcast string above starts with this prefix, so callers can match them
     * all with one startsWith test.
     */
    public static String getActionPrefix() {
        return "com.calvinix.nattinatasha.karolg.Audio553613" + ".PlaylistManager.";
    }


    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * A null playlist, or a null or empty filename, skips writing and ends in ERROR_SAVING with an
     * error broadcast, as does an IOException from write. The loader field is reused here, and
     * onDestroy leaves it running while the status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);

                    return;
                }
                catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }


    /**
     * Updates field and preferences together; commit writes synchronously, so a readStatus call
     * after this returns sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_PROPERTY_STATUS, status);
    }


    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);

        return;
    }


    /**
     * Stores the enum name, which readStatus turns back into a constant with valueOf.
     */
    private void saveStatus(final String property, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(property, status.name());
                editor.commit();
            }
        }
    }


    /**
     * Sends the status field as EXTRA_STATUS, so every caller sets the failure status first; null
     * filename or id extras are left out.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) { intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }

        broadcastManager.sendBroadcast(intent);

        return;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * These helpers read the persisted status, not the field, so any component can call them
     * without a service instance; a status left by a process that ended mid-operation stays until
     * the next setStatus.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        boolean result = false;

        result = (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);

        return result;
    }


    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        boolean result = false;

        final PlaylistStatus status = readStatus(contextWrapper);

        result = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

        return result;
    }


    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        boolean result = false;

        final PlaylistStatus status = readStatus(contextWrapper);

        result = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

        return result;
    }


    @Override
    public void onCreate() {
        // broadcastManager must be set here because onCreate runs before any intent reaches
        // onHandleIntent, and every outcome is broadcast through it.
        super.onCreate();

        // Get an instance of the LocalBroadcastManager
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        return;
    }


    /**
     * A save that is in progress is allowed to finish writing its file, but a pending or running
     * load or expand is cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

             // Sets LOADING first so isLoadingOrExpanding reports true while the file is read.
             if (ACTION_LOAD.equals(action)) {
                 setStatus(PlaylistStatus.LOADING);

                 final String filename = intent.getStringExtra(EXTRA_FILENAME);

                 final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                         86400000L);

                 if (filename != null && !"".equals(filename)) {
                     final Playlist playlist = loadPlaylist(filename, maxAge);

                     // A cancel flag on the service, loader or expander discards even a
                     // successfully read playlist, falling through to CANCELLED_LOADING.
                     if (!cancelled && (loader == null || !loader.isCancelled()) &&
                             (expander == null || !expander.isCancelled())) {
                         if (playlist != null) {
                             if (playlist != null) {
                                 final Intent broadcast = new Intent();
                                 broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                 broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                 // Stored before the broadcast is sent, so a receiver calling
                                 // getCurrentPlaylist gets this playlist.
                                 setCurrentPlaylist(playlist);
                                 broadcast.putExtra(EXTRA_FILENAME, filename);
                                 broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                 broadcastManager.sendBroadcast(broadcast);

                                 return;
                             }
                         }
                         else {
                             final Intent broadcast = new Intent();
                             broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                             broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                             // This is whatever loadPlaylist left, e.g. STALE, NOT_FOUND or
                             // ERROR_LOADING.
                             broadcast.putExtra(EXTRA_STATUS, status.name());
                             broadcast.putExtra(EXTRA_FILENAME, filename);

                             broadcastManager.sendBroadcast(broadcast);

                             return;
                         }
                     }

                     setStatus(PlaylistStatus.CANCELLED_LOADING);

                     broadcastError(filename, null);
                 }
                 else {
                     // Reached for a null or empty filename, without trying to open anything.
                     setStatus(PlaylistStatus.ERROR_LOADING);

                     broadcastError(filename, null);
                 }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the static current playlist, so a load or setCurrentPlaylist
                // must come first; without one this ends in ERROR_EXPANDING with no playlist id.
                final Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    final String playlistId = playlist.id;

                    // Each id names a string-array resource read below; a missing extra reads as
                    // 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;

                    // A null filename passes this test, since "".equals(null) is false; if saving
                    // is requested, savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist newPlaylist = null;

                    // Checked before any resource is read, so an earlier cancel skips building
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);
                        return;
                    }
                    else {
                        final Resources resources = getResources();

                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The constructor takes only id and title, so the remaining
                                // metadata is copied here to carry it into the new playlist.
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.language = playlist.language;

                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel may arrive while addTracks runs; it is checked after build, so a
                    // built playlist is then discarded and not made current.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null) {
                        // EXPANDED is replaced by SAVING and then SAVED or ERROR_SAVING when save
                        // is true.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(newPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                            broadcastManager.sendBroadcast(broadcast);

                            if (save) {
                                savePlaylist(newPlaylist, filename);

                                return;
                            }
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; a null current playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }


    /**
     * Runs on the main thread while onHandleIntent may be busy on the worker, which is why
     * cancellation is applied here. The cancel intent still goes to super, so it is also queued
     * and reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                // The loader state is set directly, in the same way as in onDestroy.
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service leads to onDestroy, which cancels any expander still pending or
            // running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
