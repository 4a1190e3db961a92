/*
 * Runs on the IntentService worker thread, one request at a time. It reads a saved cache at the
 * default size and registers it only on success. It then answers with a local broadcast ending in
 * LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE so the receiver knows
 * what to do with the result.
 */
package net.ixvoro.musiic.song.ncs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new cache, registers it under that name, and broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "net.ixvoro.musiic.song.ncs.AudioCacheLoader.broadcast.";
    private static final String MERGE_AND_DELETE = "net.ixvoro.musiic.song.ncs.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.FILENAME);
        String result;
        try {
            AudioCacheMap cache = AudioCacheMap.read(this, filename, AudioCacheService.getDefaultMaxSize());
            AudioCacheService.registerCache(filename, cache);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.FILENAME, filename);
        broadcast.putExtra(MERGE_AND_DELETE, intent.getBooleanExtra(MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
