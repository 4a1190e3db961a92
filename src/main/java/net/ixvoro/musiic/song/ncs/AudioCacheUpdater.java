/*
 * Handles only the SET_DOWNLOADED action, on the worker thread. It takes the registered cache for
 * AUDIO_CACHE_FILENAME, else reads it from the file, else starts an empty one when there is no
 * file. It then marks KEY saved and DOWNLOADED at PATH and writes the file. A cache read or made
 * here is written but not registered. The broadcast echoes every extra of the request.
 */
package net.ixvoro.musiic.song.ncs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that ended for another cache file: SET_DOWNLOADED marks KEY downloaded at PATH
 * in the cache of AUDIO_CACHE_FILENAME (the registered one, else read from its file, else a new
 * one), writes that file, and broadcasts SAVED, or ERROR, with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "net.ixvoro.musiic.song.ncs.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "net.ixvoro.musiic.song.ncs.AudioCacheUpdater.broadcast.";
    private static final String KEY = "net.ixvoro.musiic.song.ncs.extra.KEY";
    private static final String PATH = "net.ixvoro.musiic.song.ncs.extra.PATH";
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Shares the saver's notification, under id 3 where the saver uses 2.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(KEY);
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.read(this, filename, AudioCacheService.getDefaultMaxSize());
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultMaxSize(), null);
                }
            }
            // Path first, then saved, then status; each call may add KEY and evict the eldest
            // item, deleting its file, before the write below.
            cache.setPath(key, intent.getStringExtra(PATH));
            cache.setSaved(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.write(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so the receiver gets KEY, PATH and the cache file name
        // back.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
