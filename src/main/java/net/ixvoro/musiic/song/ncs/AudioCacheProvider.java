package net.ixvoro.musiic.song.ncs;

/**
 * What provides the audio cache, and tells of its items' status changes.
 */
public interface AudioCacheProvider {
    /**
     * The cache calls this outside its lock, only when an item's status really changes.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
