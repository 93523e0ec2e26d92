/*
 * Runs an Android service that keeps an in-memory AudioCacheMap of audio items keyed by URI string
 * and binds that map to a named cache file. It drives separate worker services for downloading,
 * saving, loading and updating by starting them with intents. It then reacts to their local
 * broadcasts through four inner receivers, which update item state, track pending downloads and
 * re-broadcast the outcome under this service's own action names. A static name-to-map registry
 * lets a cache be looked up by file name, and single-slot fields for the saving and loading file
 * keep one job of each kind in flight. A counter holds the service in the foreground while
 * downloads started here are outstanding. The last release saves the cache if it changed and drops
 * the notification.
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
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Requests reach the service either as start-command actions or as direct calls on its public
 * methods. Results go out as local broadcasts and, for item state changes, through the optional
 * callback.
 */
public class AudioCacheService extends Service implements AudioCacheInterface
{
    /**
     * Registers every inner receiver and sends every outgoing broadcast, so all traffic stays
     * inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    private NotificationManager notificationManager;
    /**
     * Created lazily and shared by all downloads, so progress updates change the same builder and
     * the same notification id.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Cache file the in-memory map is bound to; empty means no file chosen yet. Downloader results
     * tagged with this name count as active.
     */
    private String currentFileName = "";
    /**
     * A file whose load waits for the running save to finish; the saver receiver starts it and
     * clears this slot.
     */
    private String queuedFileName = "";
    /**
     * Name of the file whose save job is running, or empty when idle. Used to drop duplicate save
     * requests and to ignore saver broadcasts for other files.
     */
    private String savingFileName;
    /**
     * Name of the file whose load job is running, or empty when idle. Repeated load requests for
     * this name are dropped until a loader broadcast frees the slot.
     */
    private String loadingFileName;
    /**
     * Keys of downloads this service holds foreground for. Kept null rather than empty so
     * isPending can short-circuit.
     */
    private Set<String> pendingDownloads;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Wall-clock millis of the latest item state change or completed load. Compared with
     * lastSavedTime to decide whether a save is needed.
     */
    private long lastChangedTime;
    /**
     * Set only when a SAVED broadcast for the current saving file arrives, not when the save is
     * started.
     */
    private long lastSavedTime;
    /**
     * Number of showForeground calls not yet matched by releaseForeground. Clamped at zero so
     * stray releases cannot push it negative.
     */
    private int foregroundCount;

    /**
     * When non-null, receives each item state change after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private AudioCacheInterface.AudioCacheCallback listener;

    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
            (NotificationManager)getSystemService(android.content.Context.NOTIFICATION_SERVICE);

        // NotificationChannel exists only from API 26. Its id must match the one the notification
        // builder uses, or notifications on those versions have no channel.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            NotificationChannel downloadNotificationChannel = new NotificationChannel(
                "audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // progress updates stay quiet.
            downloadNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            downloadNotificationChannel.setShowBadge(false);
            downloadNotificationChannel.enableLights(false);
            downloadNotificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(downloadNotificationChannel);
        }

        // The field initializer already built a map. This covers a null map, as left by onDestroy,
        // or the EMPTY sentinel.
        if(cache == null || cache == AudioCacheMap.EMPTY)
        {
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
        }
        // Needed here because the saveListener field is declared after the cache field and is
        // still null when the cache initializer runs.
        cache.stateCallback = saveListener;

        // Each receiver is created and registered only if its field is unset; onDestroy
        // unregisters it and clears the field.
        if(downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.calvinix.nattinatasha.karolg.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.calvinix.nattinatasha.karolg.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.calvinix.nattinatasha.karolg.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.calvinix.nattinatasha.karolg.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.calvinix.nattinatasha.karolg.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if(saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.calvinix.nattinatasha.karolg.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.calvinix.nattinatasha.karolg.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.calvinix.nattinatasha.karolg.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Resets the save slot to idle so the first save request is not mistaken for a
                // duplicate.
                savingFileName = "";
            }
        }

        if(loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.calvinix.nattinatasha.karolg.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.calvinix.nattinatasha.karolg.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.calvinix.nattinatasha.karolg.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.calvinix.nattinatasha.karolg.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if(updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.calvinix.nattinatasha.karolg.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.calvinix.nattinatasha.karolg.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.calvinix.nattinatasha.karolg.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // The saving slot is cleared here before saveIfChanged runs below. A save already running
        // for the current file therefore cannot block this final one.
        if(downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if(loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if(updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after the receivers are gone, so the SAVED broadcast of this last save is not
        // handled and lastSavedTime stays as it was.
        saveIfChanged();

        // The map may still sit in the static registry; detaching both callbacks stops it from
        // calling into this destroyed service.
        if(cache != null)
        {
            cache.stateCallback = null;
            cache.cacheMapListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the action string; an action that matches none of the branches does
        // nothing but return.
        String action = intent.getAction();

        // Only starts the service; any setup happened in onCreate.
        if(action.equals(AudioCacheService.ACTION_START))
        {
        }
        else if(action.equals(AudioCacheService.ACTION_SAVE_CACHE))
        {
            String file = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty filename falls back to the current file. If both are empty,
            // startSaver ignores the request.
            if((file == null || file.length() == 0) && currentFileName != null && currentFileName.length() > 0)
            {
                file = currentFileName;
            }

            // With EXTRA_ONLY_IF_CHANGED set, the save runs only while isModified is true; without
            // it, the save always runs.
            boolean checkChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

            if(!checkChanged || isModified())
            {
                saveCache(file);
            }
        }
        else if(action.equals(AudioCacheService.ACTION_LOAD_CACHE))
        {
            String file = intent.getStringExtra(EXTRA_FILENAME);
            if((file == null || file.length() == 0) && currentFileName != null && currentFileName.length() > 0)
            {
                file = currentFileName;
            }

            // Dropped silently if the same file is already loading or the name is empty.
            startLoader(file);
        }
        else if(action.equals(AudioCacheService.ACTION_SET_ITEM))
        {
        }
        else if(action.equals(AudioCacheService.ACTION_DOWNLOAD))
        {
            String key = intent.getStringExtra("com.calvinix.nattinatasha.karolg.extra.FROM_URI");
            // overwrite only decides whether an existing cached file may be reused; see
            // startDownload.
            boolean overwrite = intent.getBooleanExtra("com.calvinix.nattinatasha.karolg.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);

            startDownload(key, overwrite, autoplay, autoplayIntent);
        }
        else if(action.equals(AudioCacheService.ACTION_DELETE))
        {
            String key = intent.getStringExtra("com.calvinix.nattinatasha.karolg.extra.FROM_URI");
            deleteItem(key);
        }

        // The system is not asked to recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Declared before the cache field on purpose: Java runs field initializers in textual order,
     * and the cache initializer reads this listener. Successful deletions become DELETED
     * broadcasts, failed ones become ERROR broadcasts naming the file.
     */
    private AudioCacheMap.CacheMapListener cacheListener = new AudioCacheMap.CacheMapListener()
    {
        @Override
        public final void onFileDeleted(String key, String file, boolean deleted)
        {
            if(deleted)
            {
                broadcastDeleted(key, file);
            }
            else
            {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, file));
            }
        }
    };

    /**
     * Built when the service object is constructed, before onCreate. saveListener is still null at
     * this point and is attached in onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);

    /**
     * Every state change stamps lastChangedTime, so isModified turns true until the next SAVED
     * broadcast. It then reports the key and the state's enum name in a STATUS_CHANGE broadcast.
     */
    private AudioCacheInterface.AudioCacheCallback saveListener = new AudioCacheInterface.AudioCacheCallback()
    {
        @Override
        public final void onItemStateChanged(String key, CacheItem.CacheItemState state)
        {
            lastChangedTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, state.name());
            intent.putExtra(EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(intent);

            if(listener != null)
            {
                listener.onItemStateChanged(key, state);
            }
        }
    };

    static int getDefaultCacheSize()
    {
        // default capacity of a cache map
        return 1024;
    }

    /**
     * loadingFileName is set before the loader starts, so a second request for the same file
     * during the job is dropped. A matching queued load is consumed, so it is not started again
     * once the save finishes.
     */
    final void startLoader(String file)
    {
        if(file != null && file.length() > 0 && !file.equals(loadingFileName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, file);
            loadingFileName = file;
            startService(intent);

            if(file.equals(queuedFileName))
            {
                queuedFileName = "";
            }
        }
    }

    /**
     * Registers the map under the current name so the saver can find it, then saves it.
     */
    private void saveCurrent()
    {
        registerCache(currentFileName, cache);
        saveCache(currentFileName);
    }

    private void saveCache(String file)
    {
        startSaver(file, cache);
    }

    /**
     * Registers the map under the file name before starting the saver, so the name resolves
     * through getCache. startForegroundService means that, on API 26 and later, the started
     * service must call startForeground promptly.
     */
    private void startSaver(String file, AudioCacheMap cache)
    {
        if(file != null && file.length() > 0 && cache != null)
        {
            if(!file.equals(savingFileName))
            {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                AudioCacheService.registerCache(file, cache);

                intent.putExtra(EXTRA_FILENAME, file);
                savingFileName = file;
                android.support.v4.content.ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * With no map registered for the file, the merge flag is ignored. A fresh empty map replaces
     * the current one, is registered and a load starts. When LOADED later arrives for this
     * still-current file, this method runs again and finds the registered map.
     */
    private void switchCache(String file, boolean merge)
    {
        AudioCacheMap newCache = AudioCacheService.getCache(file);

        if(newCache == null)
        {
            cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), cacheListener);
            cache.stateCallback = saveListener;
            AudioCacheService.registerCache(file, cache);

            startLoader(file);
        }
        else
        {
            newCache.cacheMapListener = cacheListener;
            newCache.stateCallback = saveListener;

            // Copies the entries of the map being left into the target map; skipped when both are
            // the same instance.
            if(merge && cache != null && newCache != cache)
            {
                newCache.merge(cache);
            }

            cache = newCache;
        }

        // Set in both branches, so downloader results tagged with this file count as active from
        // now on.
        currentFileName = file;
    }

    /**
     * Handles a cache file other than the current one that the loader has just loaded. The current
     * map is merged into the loaded one, which is adopted as the current map under the current
     * name. The file is then deleted from the app's private files directory, flagged not found and
     * unregistered. Returns false when the file is empty, is the current file or has no registered
     * map.
     */
    private boolean mergeAndDeleteCache(String file)
    {
        if(file != null && file.length() > 0 && !file.equals(currentFileName))
        {
            AudioCacheMap newCache = AudioCacheService.getCache(file);

            if(newCache != null)
            {
                if(newCache != null)
                {
                    newCache.cacheMapListener = cacheListener;
                    newCache.stateCallback = saveListener;

                    if(newCache != cache && cache != null)
                    {
                        newCache.merge(cache);
                    }

                    cache = newCache;
                    AudioCacheService.registerCache(currentFileName, cache);
                }

                // getFileStreamPath resolves the name inside the app's private files directory.
                // The delete runs in the background and its result is not used.
                File tempFile = getFileStreamPath(file);
                final String deletePath = tempFile.getAbsolutePath();

                if(tempFile.exists())
                {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                    {
                        @Override
                        public final void onDeleted(boolean success)
                        {
                        }
                    }).execute(deletePath);
                }

                // The flag stops requestMergeAndDelete from asking for this file again;
                // unregistering drops the only name that pointed at the loaded map.
                markNotFound(this, file);
                AudioCacheService.registerCache(file, null);

                return true;
            }
        }

        return false;
    }


    /**
     * An ArraySet is created on first use; adding a key already present changes nothing.
     */
    private void addPendingDownload(String key)
    {
        if(pendingDownloads == null)
        {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * The set is dropped once empty, matching the null-means-none rule isPending relies on.
     */
    private void removePendingDownload(String key)
    {
        if(pendingDownloads != null)
        {
            pendingDownloads.remove(key);
            if(pendingDownloads.isEmpty())
            {
                pendingDownloads = null;
            }
        }
    }

    boolean isPending(String key)
    {
        if(pendingDownloads != null && key != null && pendingDownloads.contains(key))
        {
            return true;
        }
        return false;
    }

    /**
     * Saves the current map under currentFileName only when isModified holds; startSaver ignores
     * an empty name.
     */
    private void saveIfChanged()
    {
        if(isModified())
        {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * For example, a change at 5000 and a last save at 4000 gives true. A SAVED at 6000 makes it
     * false until the next change.
     */
    private boolean isModified()
    {
        if(lastChangedTime > lastSavedTime)
        {
            return true;
        }
        return false;
    }

    /**
     * Each call raises the count. Reusing one notification id makes later calls replace the
     * notification rather than add another.
     */
    private void showForeground(Notification notification)
    {
        foregroundCount ++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Only the release that brings the count to zero saves pending changes and leaves the
     * foreground, removing the notification. For example, two downloads raise the count to 2: the
     * first finish drops it to 1 and changes nothing, the second drops it to 0 and stops
     * foreground.
     */
    private void releaseForeground()
    {
        foregroundCount --;
        if(foregroundCount <= 0)
        {
            foregroundCount = 0;

            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Ongoing, alert-once and without a timestamp. The channel id matches the one created in
     * onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder == null)
        {
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A key already pending returns true without touching the foreground count. Otherwise
     * foreground is taken before validation, so each early exit below must release it. The count
     * is held while the downloader runs and is released by the receivers on DOWNLOADED, CANCELLED
     * or ERROR, or by the updater receiver for a pending key.
     */
    public boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if(isPending(key))
        {
            return true;
        }

        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();

        showForeground(notification);

        if(cache == null || key == null || key.length() == 0)
        {
            releaseForeground();
            return false;
        }

        // Without overwrite, a cached item whose file still exists is marked READY and announced
        // as already in cache, with no download. A cached item whose file has gone falls through
        // to a new download.
        if(!overwrite && cache.isItemCached(key))
        {
            String path = cache.getItemPath(key);
            if(new File(path).exists())
            {
                cache.setItemState(key, CacheItem.CacheItemState.READY);
                broadcastAlreadyInCache(key, path);
                releaseForeground();
                return true;
            }
        }

        if(NetworkUtils.isNetworkAvailable())
        {
            // The item is marked QUEUED and given a fresh path inside the cache directory, which
            // is created if missing, before the downloader is told where to write.
            cache.setItemState(key, CacheItem.CacheItemState.QUEUED);
            new File(cache.getCacheDirectory()).mkdirs();
            String filePath = cache.createItemPath(key);
            cache.setItemPath(key, filePath);

            Intent intent = new Intent(this, FileDownloader.class);

            intent.putExtra("com.calvinix.nattinatasha.karolg.extra.FROM_URI", key);
            intent.putExtra("com.calvinix.nattinatasha.karolg.extra.TO_PATH", cache.getItemPath(key));
            intent.putExtra("com.calvinix.nattinatasha.karolg.extra.ACCEPT_HEADER", "audio/*");

            intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
            // Tags the request with the current cache file name. The receiver compares it with
            // currentFileName to decide whether a result is active or belongs to another cache
            // file.
            intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
            intent.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());

            if(autoplayIntent != null)
            {
                intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
            // The downloader always receives false here; the overwrite argument only decides the
            // cached-file check above.
            intent.putExtra("com.calvinix.nattinatasha.karolg.extra.OVERWRITE", false);

            ArrayList<String> mimeTypes = new ArrayList<>();
            mimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.calvinix.nattinatasha.karolg.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
            startService(intent);
            // Recorded as pending, so a repeated request for the key returns early and the
            // receivers know to release foreground for it.
            addPendingDownload(key);

            return true;
        }

        releaseForeground();
        return false;
    }

    /**
     * Same as startDownload with no overwrite, no autoplay and no autoplay intent.
     */
    public boolean download(String key)
    {
        return startDownload(key, false, false, null);
    }

    /**
     * Asks the loader to read another cache file in merge-and-delete mode; the loader receiver
     * finishes the work in mergeAndDeleteCache. Files flagged not found and the current file are
     * skipped. The loading slot is not used, so this can run beside a normal load.
     */
    public void requestMergeAndDelete(String file)
    {
        if(file.length() > 0 && !isMarkedNotFound(this, file) && !file.equals(currentFileName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, file);
            intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(intent);
        }
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The foreground count is released later, when
     * the downloader's CANCELLED broadcast arrives, not here.
     */
    public void cancelDownload(String key)
    {
        if(cache != null && key != null && key.length() > 0)
        {
            CacheItem.CacheItemState status = cache.getItemState(key);

            if(status == CacheItem.CacheItemState.QUEUED ||
                    status == CacheItem.CacheItemState.DOWNLOADING)
            {
                Intent intent = new Intent("com.calvinix.nattinatasha.karolg.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.calvinix.nattinatasha.karolg.extra.FROM_URI", key);
                intent.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for any cached item, even one with an empty path, where nothing else happens.
     * An existing file is deleted in the background; on success the flag is cleared, the state set
     * to READY and DELETED broadcast, otherwise an error naming the path is broadcast. A path
     * whose file is already gone is just reset, with no broadcast.
     */
    public final boolean deleteItem(final String key)
    {
        if(cache == null || key == null || key.length() == 0 || !NetworkUtils.isNetworkAvailable())
        {
            return false;
        }

        if(cache.isItemCached(key))
        {
            final String path = cache.getItemPath(key);

            if(path != null && path.length() > 0)
            {
                File file = new File(path);

                if(file.exists())
                {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                    {
                        @Override
                        public final void onDeleted(boolean success)
                        {
                            if(success)
                            {
                                cache.setItemFlag(key, false);
                                cache.setItemState(key, CacheItem.CacheItemState.READY);

                                broadcastDeleted(key, path);
                            }
                            else
                            {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                }
                else
                {
                    cache.setItemFlag(key, false);
                    cache.setItemState(key, CacheItem.CacheItemState.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * This accessor and the ones after it delegate to the current map. When no map exists, as
     * after onDestroy, they return an empty item, an empty string or false, or do nothing.
     */
    public CacheItem getItemInfo(String key)
    {
        if(cache != null)
        {
            return cache.getItemInfo(key);
        }
        else
        {
            return CacheItem.empty();
        }
    }

    public String getCacheDirectory()
    {
        if(cache != null)
        {
            return cache.getCacheDirectory();
        }
        return "";
    }

    public boolean isItemAvailable(String key)
    {
        if(cache != null)
        {
            return cache.isItemAvailable(key);
        }
        return false;
    }

    public boolean isItemCached(String key)
    {
        if(cache != null)
        {
            return cache.isItemCached(key);
        }
        return false;
    }

    public String getItemPath(String key)
    {
        if(cache != null)
        {
            return cache.getItemPath(key);
        }
        return "";
    }

    public String getItemTempPath(String key)
    {
        if(cache != null)
        {
            return cache.getItemTempPath(key);
        }
        return "";
    }

    public void setItemFlag(String key, boolean flag)
    {
        if(cache != null)
        {
            cache.setItemFlag(key, flag);
        }
    }

    public void setItemState(String key, CacheItem.CacheItemState state)
    {
        if(cache != null)
        {
            cache.setItemState(key, state);
        }
    }

    public void setItemInt(String key, int value)
    {
        if(cache != null)
        {
            cache.setItemInt(key, value);
        }
    }

    public void setItemIntState(String key, int value, CacheItem.CacheItemState state)
    {
        if(cache != null)
        {
            cache.setItemIntState(key, value, state);
        }
    }

    /**
     * Keeps the text after the last forward slash, or after the last backslash when there is no
     * forward slash. For example, "a/b/c.mp3" gives "c.mp3", "x\\y.mp3" gives "y.mp3", and a name
     * with neither is returned unchanged.
     */
    private static String getFileName(String uri)
    {
        if(uri == null)
        {
            return "";
        }

        int separatorIndex = uri.lastIndexOf('/');
        if(separatorIndex < 0)
        {
            separatorIndex = uri.lastIndexOf('\\');
        }
        if(separatorIndex >= 0)
        {
            uri = uri.substring(separatorIndex+1);
        }

        return uri;
    }

    /**
     * Empty names are ignored. A null map removes the entry rather than being stored, since
     * ConcurrentHashMap rejects null values.
     */
    public static void registerCache(String file, AudioCacheMap cache)
    {
        if(file != null && file.length() > 0)
        {
            if(caches == null)
            {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if(caches != null)
            {
                if(cache != null)
                {
                    caches.put(file, cache);
                }
                else
                {
                    caches.remove(file);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, an unknown name or before anything was registered.
     */
    public static AudioCacheMap getCache(String file)
    {
        if(file != null && file.length() > 0 && caches != null)
        {
            return caches.get(file);
        }
        return null;
    }

    /**
     * Stored in the private preferences file "AudioCacheService" under "notfound_" plus the file
     * name. apply writes asynchronously, but later reads in this process see the new value.
     */
    private static void markNotFound(Context context, String file)
    {
        if(file != null && file.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the same "notfound_" key that markNotFound writes; defaults to false.
     */
    private static boolean isMarkedNotFound(Context context, String file)
    {
        if(file != null && file.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null)
            {
                return prefs.getBoolean("notfound_" + file, false);
            }
        }
        return false;
    }

    final void broadcastLoaded(String file)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, file);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when startDownload finds the item already cached, carrying the key and the existing
     * path in the same extras the downloader uses.
     */
    private void broadcastAlreadyInCache(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvinix.nattinatasha.karolg.extra.FROM_URI", key);
        intent.putExtra("com.calvinix.nattinatasha.karolg.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvinix.nattinatasha.karolg.extra.FROM_URI", key);
        intent.putExtra("com.calvinix.nattinatasha.karolg.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvinix.nattinatasha.karolg.extra.FROM_URI", key);
        intent.putExtra("com.calvinix.nattinatasha.karolg.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String file)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String message)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(AudioCacheService.EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error without a message; EXTRA_FILE is set to an empty string so receivers never see it
     * missing.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Cases: the same file as current returns at once. With a current file set, that file is saved
     * first and the maps are not merged. With a map but no current file, the unsaved in-memory
     * items are merged into the target. With no map at all, nothing is merged. An empty path does
     * nothing.
     */
    public void switchToFile(String path)
    {
        if(path.length() > 0)
        {
            boolean merge;

            // the in-memory cache is merged only if no file was set before
            if(cache != null)
            {
                // if file is already loaded - do nothing
                if(path.equals(currentFileName))
                {
                    return;
                }

                merge = true;

                // save the current cache before switching
                if(currentFileName != null && currentFileName.length() > 0)
                {
                    saveCurrent();
                    merge = false;
                }
            }
            else
            {
                merge = false;
            }

            switchCache(path, merge);
        }
    }

    /**
     * isActive means the result was requested while its cache file was current. Results from other
     * cache files still update the map here when their key is available in it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String audioCacheFilename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            boolean isActive = (audioCacheFilename != null && audioCacheFilename.equals(currentFileName));

            // DOWNLOADING is checked by its own if, not as part of the chain below. Only one
            // action can match, so at most one branch runs.
            if("com.calvinix.nattinatasha.karolg.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.calvinix.nattinatasha.karolg.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(isActive || cache.isItemAvailable(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.calvinix.nattinatasha.karolg.extra.TO_PATH");
                        cache.setItemState(fromUri, CacheItem.CacheItemState.DOWNLOADING);
                        // Adds the key to the pending set, but does not take foreground for it.
                        addPendingDownload(fromUri);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.calvinix.nattinatasha.karolg.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.calvinix.nattinatasha.karolg.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if("com.calvinix.nattinatasha.karolg.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.calvinix.nattinatasha.karolg.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    // managed is worked out before the key leaves the pending set, so foreground
                    // is released only for downloads this service holds it for. For example, a
                    // pending key from another cache file gives managed true, while an active,
                    // non-pending key from a request made elsewhere also gives true.
                    boolean managed = false;

                    if(isActive || cache.isItemAvailable(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.calvinix.nattinatasha.karolg.extra.TO_PATH");
                        cache.setItemFlag(fromUri, true);
                        cache.setItemState(fromUri, CacheItem.CacheItemState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if(autoplay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);

                            if(autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch(PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }

                        managed = isActive || isPending(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);

                        if(managed)
                        {
                            releaseForeground();
                        }
                    }

                    // the download belongs to another cache file - let the updater record it there
                    if(!isActive)
                    {
                        String filepath = intent.getStringExtra("com.calvinix.nattinatasha.karolg.extra.TO_PATH");
                        if(audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            filepath != null && !filepath.isEmpty())
                        {
                            Intent updaterIntent = new Intent("com.calvinix.nattinatasha.karolg.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);

                            if(intent != null)
                            {
                                // Copies the downloader's extras, autoplay settings included,
                                // before the updater-specific ones are added over them.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
                            updaterIntent.putExtra("com.calvinix.nattinatasha.karolg.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.calvinix.nattinatasha.karolg.extra.PATH", filepath);

                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if("com.calvinix.nattinatasha.karolg.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.calvinix.nattinatasha.karolg.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(isActive || cache.isItemAvailable(fromUri))
                    {
                        long progressBytes = intent.getLongExtra("com.calvinix.nattinatasha.karolg.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.calvinix.nattinatasha.karolg.extra.TOTAL_BYTES", 0);

                        String filePath = intent.getStringExtra("com.calvinix.nattinatasha.karolg.extra.TO_PATH");
                        String fileName = (filePath != null)? AudioCacheService.getFileName(filePath) : "";

                        // Updates the notification through the shared builder. Posting under the
                        // foreground id replaces the foreground notification in place, and the
                        // file name stays until the next startDownload clears the text.
                        Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();

                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if("com.calvinix.nattinatasha.karolg.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.calvinix.nattinatasha.karolg.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(isActive || cache.isItemAvailable(fromUri))
                    {
                        // Marks the item CANCELLED. Foreground is released only for active or
                        // pending keys, matching the DOWNLOADED branch.
                        cache.setItemState(fromUri, CacheItem.CacheItemState.CANCELLED);

                        if(isActive || isPending(fromUri))
                        {
                            removePendingDownload(fromUri);
                            releaseForeground();
                        }
                    }
                }
            }
            else if("com.calvinix.nattinatasha.karolg.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.calvinix.nattinatasha.karolg.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(isActive || cache.isItemAvailable(fromUri))
                    {
                        cache.setItemState(fromUri, CacheItem.CacheItemState.ERROR);

                        // A non-empty message from the downloader is passed on with the key;
                        // otherwise a bare error is broadcast.
                        String errorMessage = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                        if(errorMessage != null && errorMessage.length() > 0)
                        {
                            broadcastErrorMessage(fromUri, errorMessage);
                        }
                        else
                        {
                            broadcastError();
                        }

                        if(isActive || isPending(fromUri))
                        {
                            removePendingDownload(fromUri);
                            releaseForeground();
                        }
                    }
                }
            }
        }
    }

    /**
     * Each outcome is honoured only when it names the file being saved; broadcasts for other files
     * are ignored. Each outcome frees the save slot and starts any queued load, but only SAVED
     * updates lastSavedTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.calvinix.nattinatasha.karolg.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if(file != null && file.equals(savingFileName))
                {
                    lastSavedTime = System.currentTimeMillis();

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(AudioCacheService.BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, file);
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    // The slot is freed before the queued load starts, so a later save of any file
                    // is no longer blocked.
                    savingFileName = "";
                    if(queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if("com.calvinix.nattinatasha.karolg.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if(file != null && file.equals(savingFileName))
                {
                    broadcastCancelled(file);
                    savingFileName = "";

                    if(queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if("com.calvinix.nattinatasha.karolg.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if(file != null && file.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName = "";

                    if(queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED in merge mode hands the file to mergeAndDeleteCache and announces it only if a merge
     * happened. Otherwise the loaded map is adopted only if its file is still current. A load that
     * finishes after the user moved on just frees the slot.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.calvinix.nattinatasha.karolg.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if(file != null && file.length() > 0)
                {
                    boolean merge = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                    if(merge)
                    {
                        if(mergeAndDeleteCache(file))
                        {
                            // A merge or adoption counts as a change, so isModified turns true and
                            // the next saveIfChanged writes the merged result.
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    }
                    else
                    {
                        if(file.equals(currentFileName))
                        {
                            switchCache(file, true);

                            if(file.equals(queuedFileName))
                            {
                                queuedFileName = "";
                            }

                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                            loadingFileName = "";
                        }
                        else if(file.equals(loadingFileName))
                        {
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if("com.calvinix.nattinatasha.karolg.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if(file != null && file.equals(loadingFileName))
                {
                    broadcastCancelled(file);
                    loadingFileName = "";
                }
            }
            else if("com.calvinix.nattinatasha.karolg.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                // In merge mode a missing file is flagged so requestMergeAndDelete will not ask
                // for it again; merge-mode errors are ignored and no error is broadcast.
                if(merge)
                {
                    markNotFound(AudioCacheService.this, file);
                }
                else
                {
                    if(file != null && file.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if("com.calvinix.nattinatasha.karolg.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                if(!merge)
                {
                    if(file != null && file.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * On SAVED, any autoplay intent is sent and the key is announced as downloaded. Foreground is
     * released only while the key is still pending. CANCELLED and ERROR only release a pending
     * key, with no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.calvinix.nattinatasha.karolg.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.calvinix.nattinatasha.karolg.extra.KEY");
                if(key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.calvinix.nattinatasha.karolg.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                    if(autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);

                        if(autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch(PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }

                    if(isPending(key))
                    {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        releaseForeground();
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if("com.calvinix.nattinatasha.karolg.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.calvinix.nattinatasha.karolg.extra.KEY");
                if(key != null && key.length() > 0 && isPending(key))
                {
                    removePendingDownload(key);
                    releaseForeground();
                }
            }
            else if("com.calvinix.nattinatasha.karolg.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.calvinix.nattinatasha.karolg.extra.KEY");
                if(key != null && key.length() > 0 && isPending(key))
                {
                    removePendingDownload(key);
                    releaseForeground();
                }
            }
        }
    }

    /**
     * Field initializers run here, so a cache map exists before onCreate.
     */
    public AudioCacheService()
    {
    }

    /**
     * Intent extra keys shared by callers, receivers and broadcasts.
     */
    public static final String EXTRA_FILE = "com.calvinix.nattinatasha.karolg.extra.FILE";
    public static final String EXTRA_FILENAME = "com.calvinix.nattinatasha.karolg.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.calvinix.nattinatasha.karolg.extra.MERGE_AND_DELETE";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.calvinix.nattinatasha.karolg.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_TIMESTAMP = "com.calvinix.nattinatasha.karolg.extra.TIMESTAMP";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.calvinix.nattinatasha.karolg.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_AUTOPLAY = "com.calvinix.nattinatasha.karolg.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.calvinix.nattinatasha.karolg.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_STATUS = "com.calvinix.nattinatasha.karolg.extra.STATUS";
    public static final String EXTRA_ERROR_MESSAGE = "com.calvinix.nattinatasha.karolg.extra.ERROR_MESSAGE";

    /**
     * Actions accepted by onStartCommand; SET_ITEM and START do nothing there.
     */
    public static final String ACTION_SET_ITEM = "com.calvinix.nattinatasha.karolg.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.calvinix.nattinatasha.karolg.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.calvinix.nattinatasha.karolg.AudioCache.action.DELETE";
    public static final String ACTION_SAVE_CACHE = "com.calvinix.nattinatasha.karolg.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.calvinix.nattinatasha.karolg.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_START = "com.calvinix.nattinatasha.karolg.AudioCache.action.START";

    /**
     * Actions of the local broadcasts this service sends.
     */
    public static final String BROADCAST_LOADED = "com.calvinix.nattinatasha.karolg.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.calvinix.nattinatasha.karolg.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_DOWNLOADING = "com.calvinix.nattinatasha.karolg.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.calvinix.nattinatasha.karolg.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADED = "com.calvinix.nattinatasha.karolg.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.calvinix.nattinatasha.karolg.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_CANCELLED = "com.calvinix.nattinatasha.karolg.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_STATUS_CHANGE = "com.calvinix.nattinatasha.karolg.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ERROR = "com.calvinix.nattinatasha.karolg.AudioCache.broadcast.ERROR";

    /**
     * Static, so it outlives any one service instance, and it is created on first registration.
     * getCache exposes it by file name, and onDestroy leaves its entries in place.
     */
    private static Map<String, AudioCacheMap> caches;

}
