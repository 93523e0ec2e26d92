/*
 * A plain mutable record with no logic of its own. Callers that must not share an entry call
 * copy(), which moves all four fields into a new item.
 */
package com.calvinix.nattinatasha.karolg;

/**
 * One entry of an AudioCacheMap: the downloaded file's path, whether that file is in the cache,
 * the item's state and an int value (the saved play position).
 */
public class CacheItem
{
    public enum CacheItemState
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean cached;
    public String fileName = "";
    public CacheItemState state = CacheItemState.NONE;
    public int value;

    /**
     * Each call returns a new instance, so callers may change it freely. It starts not cached,
     * with an empty file name, state NONE and value 0.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }

    CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.fileName = fileName;
        item.state = state;
        item.value = value;
        return item;
    }
}
