/*
 * Keeps a key-to-CacheItem map in least-recently-used order, saved by write and rebuilt by read.
 * Every getter and setter takes this map's lock. Setters change the item inside the lock and call
 * changed after it, so stateCallback runs without the lock held. Any setter on an unknown key
 * creates the item through getOrCreate, which can evict the least recently used entry and delete
 * its file.
 */
package com.calvinix.nattinatasha.karolg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by key (the track's uri). Every change is reported to stateCallback. Past
 * capacity the entry used longest ago is dropped and its file deleted, which is reported to
 * cacheMapListener.
 */
public class AudioCacheMap
{
    public interface CacheMapListener
    {
        void onFileDeleted(String key, String file, boolean deleted);
    }

    /**
     * With capacity 0, every put is evicted again at once by removeEldestEntry, so EMPTY stays
     * empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Null means changes are not reported; changed reads it once into a local before calling it.
     */
    public AudioCacheInterface.AudioCacheCallback stateCallback;
    public CacheMapListener cacheMapListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, CacheMapListener listener)
    {
        cacheMapListener = listener;
        // Access order true makes get and put move an entry to the tail, so the head is always the
        // least recently used entry.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                // Runs after each insertion. For example, with capacity 2 a third distinct key
                // removes the least recently used of the three.
                if(size() <= capacity)
                {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // Only a cached item with a path has a file to delete; other evicted items just
                // leave the map.
                if(item.cached && item.fileName.length() > 0)
                {
                    // The delete result is reported, not acted on: the entry leaves the map
                    // whether or not the file went.
                    boolean deleted = new File(item.fileName).delete();
                    if(cacheMapListener != null)
                    {
                        cacheMapListener.onFileDeleted(eldest.getKey(), item.fileName, deleted);
                    }
                }
                // Eviction runs inside whichever synchronized method called put, so onFileDeleted
                // runs with this map's lock held.
                return true;
            }
        };
    }

    /**
     * Copies every item of other into this map; where both hold a key, other's item wins.
     */
    public void merge(AudioCacheMap other)
    {
        // The copies are taken under other's lock and inserted under this one, so the two locks
        // are never held together.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized(other)
        {
            for(Map.Entry<String, CacheItem> entry : other.items.entrySet())
            {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized(this)
        {
            // putAll can evict entries past capacity, deleting their files, merged entries
            // included.
            items.putAll(copies);
        }
        // Callbacks run after both locks are released and report every merged key, even one that
        // putAll has since evicted.
        for(Map.Entry<String, CacheItem> entry : copies.entrySet())
        {
            changed(entry.getKey(), entry.getValue().state);
        }
    }

    public synchronized boolean isItemCached(String key)
    {
        // get counts as an access, so this check also moves the key to the most recently used end.
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized boolean isItemAvailable(String key)
    {
        // containsKey does not change the access order, unlike get.
        return items.containsKey(key);
    }

    public synchronized String getItemPath(String key)
    {
        CacheItem item = items.get(key);
        return (item != null)? item.fileName : "";
    }

    /**
     * Not synchronized itself, because getItemPath takes the lock. An item with no path gives an
     * empty string, never just ".tmp".
     */
    public String getItemTempPath(String key)
    {
        String path = getItemPath(key);
        return (path.length() > 0)? path + ".tmp" : "";
    }

    /**
     * A new file path in the cache directory for key, named after the uri's last segment and
     * never the path of a file that exists or that another key was given.
     */
    public synchronized String createItemPath(String key)
    {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // A key that ends in a slash leaves an empty name.
        if(name.length() == 0)
        {
            name = "audio";
        }
        File file = new File(getCacheDirectory(), name);
        // Tries name, then 1_name, 2_name and so on, until the path neither exists on disk nor
        // belongs to another key. The key's own current path is allowed, and the result is held
        // only once setItemPath stores it.
        for(int n = 1; file.exists() || isPathGiven(key, file.getPath()); n++)
        {
            file = new File(getCacheDirectory(), n + "_" + name);
        }
        return file.getPath();
    }

    public void setItemPath(String key, String path)
    {
        CacheItem.CacheItemState state;
        synchronized(this)
        {
            CacheItem item = getOrCreate(key);
            // A null path is stored as empty, which getItemTempPath and eviction treat as no file.
            item.fileName = (path != null)? path : "";
            state = item.state;
        }
        changed(key, state);
    }

    public String getCacheDirectory()
    {
        File dir = NetworkUtils.getCacheDir();
        return (dir != null)? new File(dir, "audio").getPath() : "";
    }

    public synchronized CacheItem.CacheItemState getItemState(String key)
    {
        CacheItem item = items.get(key);
        // A missing key reads as NONE without creating an item.
        return (item != null)? item.state : CacheItem.CacheItemState.NONE;
    }

    public void setItemState(String key, CacheItem.CacheItemState state)
    {
        synchronized(this)
        {
            getOrCreate(key).state = state;
        }
        changed(key, state);
    }

    public void setItemFlag(String key, boolean cached)
    {
        CacheItem.CacheItemState state;
        synchronized(this)
        {
            CacheItem item = getOrCreate(key);
            item.cached = cached;
            state = item.state;
        }
        changed(key, state);
    }

    public synchronized CacheItem getItemInfo(String key)
    {
        CacheItem item = items.get(key);
        // A missing key gives CacheItem.empty() rather than null, and creates no item.
        return (item != null)? item.copy() : CacheItem.empty();
    }

    public void setItemInt(String key, int value)
    {
        CacheItem.CacheItemState state;
        synchronized(this)
        {
            CacheItem item = getOrCreate(key);
            item.value = value;
            state = item.state;
        }
        changed(key, state);
    }

    public void setItemIntState(String key, int value, CacheItem.CacheItemState state)
    {
        synchronized(this)
        {
            // Value and state change under one lock, so no reader sees the new value with the old
            // state.
            CacheItem item = getOrCreate(key);
            item.value = value;
            item.state = state;
        }
        changed(key, state);
    }

    /**
     * File format: the item count, then per item its key, file path, cached flag, state name
     * and int value.
     */
    synchronized void write(DataOutputStream out) throws IOException
    {
        // The count comes first so read knows how many records follow. Records go out from least
        // to most recently used, and iterating does not change that order.
        out.writeInt(items.size());
        for(Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.cached);
            out.writeUTF(item.state.name());
            out.writeInt(item.value);
        }
    }

    synchronized void read(DataInputStream in) throws IOException
    {
        // Reading in file order rebuilds the same access order. A key already in the map is
        // updated in place, and a record evicted as later ones arrive has its file deleted if it
        // was read as cached.
        for(int count = in.readInt(); count > 0; count--)
        {
            CacheItem item = getOrCreate(in.readUTF());
            item.fileName = in.readUTF();
            item.cached = in.readBoolean();
            // valueOf throws on an unknown name, which ends the read with the earlier records
            // kept.
            item.state = CacheItem.CacheItemState.valueOf(in.readUTF());
            item.value = in.readInt();
        }
    }

    /**
     * Called only from createItemPath with the lock held; iterating does not change the access
     * order.
     */
    private boolean isPathGiven(String key, String path)
    {
        for(Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            if(!entry.getKey().equals(key) && entry.getValue().fileName.equals(path))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The caller must hold the lock; a new item's put can evict the least recently used entry.
     */
    private CacheItem getOrCreate(String key)
    {
        CacheItem item = items.get(key);
        if(item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Always called after the synchronized block has ended, so the callback runs without this
     * map's lock.
     */
    private void changed(String key, CacheItem.CacheItemState state)
    {
        AudioCacheInterface.AudioCacheCallback callback = stateCallback;
        if(callback != null)
        {
            callback.onItemStateChanged(key, state);
        }
    }
}
