/*
 * Runs as a foreground service while it works through its queue. Each request looks up the cache
 * registered for FILENAME and writes it to the app-private file. It then broadcasts SAVED, or
 * ERROR when no cache is registered or the write fails, with FILENAME echoed.
 */
package net.ixvoro.musiic.song.ncs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to that file, as a foreground service, and broadcasts
 * SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "net.ixvoro.musiic.song.ncs.AudioCacheSaver.broadcast.";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Going foreground at creation covers every request this instance handles, under the one
        // notification id.
        startForeground(NOTIFICATION_ID, createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.FILENAME);
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        // Starts as ERROR so both a missing cache and a failed write end in the same broadcast.
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The notification of the cache's foreground services, on the audio cache channel.
     */
    static Notification createNotification(Context context) {
        // Shared with AudioCacheUpdater, which goes foreground with it under its own id; it is
        // ongoing, so the user can't dismiss it while the service runs.
        return new NotificationCompat.Builder(context, AudioCacheService.NOTIF_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
    }
}
