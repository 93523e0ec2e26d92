/*
 * Declares the callback through which AudioCacheMap reports a changed item's key and its state
 * after the change.
 */
package com.calvinix.nattinatasha.karolg;

public interface AudioCacheInterface
{
    interface AudioCacheCallback
    {
        void onItemStateChanged(String key, CacheItem.CacheItemState state);
    }
}
