package net.ixvoro.musiic.song.ncs;

/**
 * One item of the audio cache: where its file is, whether that file is saved, and how its download
 * goes.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Defaults: empty path, not saved, progress 0, READY.
     */
    String path = "";
    boolean saved;
    int progress;
    Status status = Status.READY;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * A new field must be copied here and added to AudioCacheMap's read and write.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.path = path;
        item.saved = saved;
        item.progress = progress;
        item.status = status;
        return item;
    }
}
