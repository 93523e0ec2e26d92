/*
 * An IntentService that loads, expands and saves a Playlist on its single worker thread in
 * response to action intents, and reports each outcome through LocalBroadcastManager broadcasts.
 * Each step records a PlaylistStatus both in a volatile field and in a private SharedPreferences
 * file, so the static readStatus helpers can check progress from any ContextWrapper. The playlist
 * that was loaded or expanded is kept in a static field that every instance shares. EXPAND and
 * SAVE act on whatever that field holds, so a successful LOAD must come first. Cancel intents are
 * caught in onStartCommand on the main thread, which sets flags that the worker checks after each
 * step.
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

public class Audio596156_PlaylistManager extends IntentService {

    private static final String KEY_PREFIX = "com.calvinix.nattinatasha.karolg.Audio596156.PlaylistManager.";
    /**
     * The status is stored as the enum constant's name(), and readStatus turns it back into an
     * enum with valueOf.
     */
    public  static final String KEY_STATUS = "STATUS";//PlaylistStatus ENUM as string.

    /**
     * This field is shared by every service instance and the rest of the package. Only a
     * successful LOAD or EXPAND replaces it here, and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist = null;
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist in_playlist) { currentPlaylist = in_playlist; }

    private static final PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000. This is used only when a LOAD intent carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;//One day.

    /**
     * This is volatile because the worker thread writes it and onDestroy reads it on the main
     * thread.
     */
    private volatile PlaylistStatus status = DEFAULT_STATUS;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * These are replaced on the worker thread for each intent but cancelled from onStartCommand
     * and onDestroy on the main thread, so both threads must see the current object.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only onStartCommand sets this, and nothing clears it. After a cancel, every later LOAD or
     * EXPAND handled by the same instance ends as cancelled, while SAVE never checks it.
     */
    private volatile boolean cancelled;

    public static final String ACTION_LOAD =
            KEY_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND =
            KEY_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE =
            KEY_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL =
            KEY_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED =
            KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            KEY_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILE_NAME =
            "com.calvinix.nattinatasha.karolg.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "com.calvinix.nattinatasha.karolg.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.calvinix.nattinatasha.karolg.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.calvinix.nattinatasha.karolg.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.calvinix.nattinatasha.karolg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.calvinix.nattinatasha.karolg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.calvinix.nattinatasha.karolg.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.calvinix.nattinatasha.karolg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            "com.calvinix.nattinatasha.karolg.PlaylistManager.extra.STATUS";

    public Audio596156_PlaylistManager() {
        super("Audio596156_PlaylistManager");
    }

    @Override public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // During a save the loader field holds the playlist being written, so its state is left
        // alone. Only a load in progress is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * These helpers read the persisted status, not the field, so they work without a service
     * instance. A step that never finished leaves its in-progress value stored.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);

        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);

        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * If the key is absent the result is UNKNOWN. Only saveStatus writes the key, always with a
     * constant's name(), so valueOf can parse it.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = wrapper.getSharedPreferences("com.calvinix.nattinatasha.karolg.Audio596156.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(KEY_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * A max age of 0 means loadPlaylist applies no age limit, so a load started this way can never
     * end as STALE. An intent that lacks the extra would use the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null,
                                    context,
                                    Audio596156_PlaylistManager.class);

        intent.putExtra(EXTRA_FILE_NAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public static String getPrefix() {
        return KEY_PREFIX;
    }

    /**
     * Get loaded Playlist via a PlaylistLoader and return it.
     * @param filename The file to load.
     * @param maxage_millisecs The maximum age of the data, in milliseconds, i.e. specify 24 * 60 * 60 * 1000 for one day; 0 or less for no limit.
     * @return The loaded Playlist, or null if it could not be loaded or is too old.
     */
    private Playlist loadPlaylist(final String filename, final long maxage_millisecs) {
        Playlist retrieved = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {
                // The time is taken before open. The age is this time minus the timestamp the
                // loader reports for the stored data.
                long timestamp_millisecs = System.currentTimeMillis();
                loader.open(this, filename);
                // On a cancelled load, no status is set here and null is returned; a failed one
                // ends as ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age_millisecs = timestamp_millisecs - loader.timestamp;

                    // For example, with a one-day limit, data written 2 hours ago has an age of
                    // 7,200,000, which is within 86,400,000, so it is read and marked FRESH. Data
                    // 25 hours old (90,000,000) is marked STALE and null is returned. A negative
                    // age also counts as STALE unless there is no limit.
                    if (maxage_millisecs <= 0L || (age_millisecs >= 0 && age_millisecs <= maxage_millisecs)) {
                        retrieved = loader.read(this);//No limit OR within limit... so load up.

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist before onHandleIntent stores it
                        // in currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(retrieved);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return retrieved;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast. A successful write returns early, so the trailing error path runs only on
     * failure.
     */
    private void savePlaylist(Playlist to_save, final String filename) {
        if (to_save != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(to_save);
            if (loader == null)
                return;

            try {
                loader.write(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //Reached here = error...
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field and the preferences are kept in step. The field feeds broadcasts and onDestroy in
     * this instance, and the preferences serve the static readers.
     */
    private void setStatus(PlaylistStatus new_status) {
        status = new_status;
        saveStatus(KEY_STATUS, new_status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        String prefs_name = "com.calvinix.nattinatasha.karolg.Audio596156.PlaylistManager";
        SharedPreferences prefs = getSharedPreferences(prefs_name, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();//Use commit NOT apply, to write synchronously.
            }
        }
    }

    /**
     * Broadcast on Local BroadcastManager that the Playlist has been Saved to given Filename.
     * @param filename The file the Playlist was saved to.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent new_intent = new Intent();
        new_intent.setAction(BROADCAST_PLAYLIST_SAVED);

        new_intent.addCategory(Intent.CATEGORY_DEFAULT);
        new_intent.putExtra(EXTRA_FILE_NAME, filename);

        broadcastManager.sendBroadcast(new_intent);
    }

    /**
     * The receiver gets the current status name as the reason, so callers must call setStatus
     * first, and every call here does. The filename and playlist ID are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent new_intent = new Intent();
        new_intent.setAction(BROADCAST_ERROR);

        new_intent.addCategory(Intent.CATEGORY_DEFAULT);
        new_intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            new_intent.putExtra(EXTRA_FILE_NAME, filename);

        if (playlist_id != null)
            new_intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);

        broadcastManager.sendBroadcast(new_intent);
    }

    /**
     * IntentService hands intents over one at a time on its worker thread, so a LOAD, EXPAND and
     * SAVE never overlap within one instance.
     */
    @Override protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
                // If the sender gave no max age, the data may be at most one day old.
                final long max_age_ms = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    final Playlist loaded = loadPlaylist(filename, max_age_ms);

                    // A cancel can come from onStartCommand while the load runs. Even if a
                    // playlist was read, this branch reports CANCELLED_LOADING and leaves
                    // currentPlaylist unchanged.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (loaded != null) { //Loaded from source...
                        if (loaded != null) {

                            Intent new_intent = new Intent();
                            new_intent.setAction(BROADCAST_PLAYLIST_LOADED);

                            new_intent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The static field is set before the broadcast, so a receiver that
                            // calls getCurrentPlaylist sees the new playlist.
                            currentPlaylist = loaded;
                            new_intent.putExtra(EXTRA_FILE_NAME, filename);
                            new_intent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);

                            broadcastManager.sendBroadcast(new_intent);
                        }
                    }
                    else { //Otherwise the Playlist could not be loaded...

                        Intent new_intent = new Intent();
                        new_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

                        new_intent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Tells the receiver why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        new_intent.putExtra(EXTRA_STATUS, status.name());
                        new_intent.putExtra(EXTRA_FILE_NAME, filename);

                        broadcastManager.sendBroadcast(new_intent);
                    }
                }
                else { //No filename specified = error...
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND adds tracks to the static playlist left by an earlier LOAD or EXPAND, not
                // to anything carried in the intent.
                Playlist to_expand = currentPlaylist;

                if (to_expand != null) {
                    Playlist newPlaylist = null;

                    String playlist_id = to_expand.id;

                    // The sender must supply all four array IDs. 0 is never a valid resource ID,
                    // so getStringArray throws Resources.NotFoundException for any one that is
                    // missing.
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
                    // A save is done only when it is requested and the filename is not empty. A
                    // null filename passes this check, and savePlaylist then reports ERROR_SAVING.
                    final boolean save_after_expanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        newPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, to_expand.id);
                        return;
                    }
                    else {
                        if (to_expand != null) {

                            Resources resources = getResources();
                            if (resources != null) {

                                // The new playlist keeps the old ID and title. The copied
                                // description, subtitle and artwork carry the remaining metadata
                                // into the result of build().
                                expander = new Playlist.PlaylistExpander(to_expand.id, to_expand.title);
                                if (expander != null) {

                                    String[] files = resources.getStringArray(files_res_id);
                                    String[] titles = resources.getStringArray(titles_res_id);
                                    String[] descriptions = resources.getStringArray(descriptions_res_id);
                                    String[] track_type_strings = resources.getStringArray(track_types_res_id);

                                    expander.title = to_expand.title;
                                    expander.description = to_expand.description;
                                    expander.subtitle = to_expand.subtitle;
                                    expander.artwork = to_expand.artwork;

                                    newPlaylist = expander.addTracks(files, titles, descriptions, track_type_strings).build();
                                }
                            }
                        }
                    }

                    // If a cancel arrived while tracks were being added, the built playlist is
                    // thrown away, and currentPlaylist keeps the old one.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                        return;
                    }

                    if (newPlaylist != null) { //Expanded successfully...

                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before currentPlaylist is replaced and the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {

                            Intent new_intent = new Intent();
                            new_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);

                            new_intent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = newPlaylist;
                            new_intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                            broadcastManager.sendBroadcast(new_intent);
                        }

                        if (save_after_expanding) {
                            // The save runs on the same worker thread within this intent, so the
                            // status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING, and
                            // the next queued intent waits until it ends.
                            savePlaylist(newPlaylist, filename);//Synchronous!!!
                        }
                    }
                    else { //Otherwise there was an error Expanding...

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                }
                else { //No current Playlist to expand = error...
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // If no playlist has been loaded, to_save is null, and savePlaylist ends with
                // ERROR_SAVING and an error broadcast.
                setStatus(PlaylistStatus.SAVING);

                Playlist to_save = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILE_NAME);

                savePlaylist(to_save, filename);
            }
            else if (ACTION_CANCEL.equals(action)) { } //Handled in onStartCommand.
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel reaches a load or
     * expansion that is already running instead of waiting behind it. stopSelf ends the service,
     * and onDestroy then repeats the cancellation for anything still pending.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && ACTION_CANCEL.equals(action)) {

                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null) expander.cancel();

                stopSelf();
            }
        }

        // The cancel intent is still passed to super and queued like any other, and onHandleIntent
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
