/*
 * Keeps one current AudioCacheMap of audio entries keyed by source URI. It starts downloads, saves
 * and loads of that map by starting FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater, and relays their local broadcasts as broadcasts of its own. Requests arrive
 * as intents in onStartCommand or as calls on the bound service. Four inner receivers, registered
 * in onCreate, apply the results to currentCache, pendingDownloads and activeDownloads.
 * savingFilename and loadingFilename keep a second save or load of the same file from starting,
 * and changes are detected by comparing lastRequestTime with lastSaveTime. The cache is saved when
 * the last counted download ends and again in onDestroy, and a static registry maps cache
 * filenames to maps so findCache can return them by name.
 */
package net.ixvoro.musiic.song.ncs;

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
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every inner receiver and public method reads and replaces the same currentCache, currentFilename
 * and counters. LocalBroadcastManager delivers to receivers on the main thread, so those receivers
 * run one after another.
 */
public class AudioCacheService extends Service implements AudioCacheProvider {
    /**
     * An empty value means no cache file has been chosen yet. Save and load requests fall back to
     * it only when it is non-empty, and switchToFile handles the empty case on its own path.
     */
    private String currentFilename = "";

    private String savingFilename; // filename of the cache currently being saved
    /**
     * Receives the SAVED, CANCELLED and ERROR results from AudioCacheSaver; it is registered in
     * onCreate and unregistered in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;

    private String loadingFilename; // filename of the cache currently being loaded
    private String pendingLoadFilename = ""; // if a filename is here then it's waiting for the save to finish and will start the load
    /**
     * Receives AudioCacheLoader results, both for plain loads and for loads flagged
     * MERGE_AND_DELETE.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    private long lastRequestTime; // the last time the cache changed
    /**
     * hasPendingSave is true while lastRequestTime is later than this, for example a change at
     * 5000 ms against a save at 4000 ms.
     */
    private long lastSaveTime; // the last time this cache was saved
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Fetched in onCreate and used to post the progress notification under the same id as the
     * foreground one.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused, so each update only changes its text and
     * progress.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Keys of downloads counted by this service. The set is set back to null whenever it empties,
     * so null and empty both mean nothing is pending, and isPendingDownload accepts a null set.
     */
    private Set<String> pendingDownloads;

    /**
     * This counts the downloads shown in the foreground notification. showForeground adds one, and
     * each end of a counted download, or a request that starts none, removes one.
     */
    private int activeDownloads;
    /**
     * Shared by all instances and created lazily in registerCache. Its keys are cache filenames
     * and its values are the maps registered for them, for example the map handed over when a save
     * starts.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Set as the delete listener of each map made current. A successful delete becomes a DELETED
     * broadcast; a failed one becomes an ERROR broadcast carrying a localized message that names
     * the path.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created in the constructor, then replaced by switchCache and mergeCacheFile and set to null
     * in onDestroy, which is why every accessor below checks it for null.
     */
    private AudioCacheMap currentCache;

    // broadcasts every status change and forwards it to the listener
    private AudioCacheProvider.StatusListener statusListener = new AudioCacheProvider.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            // Stamping the time here is what makes hasPendingSave true after any status change, so
            // the next saveIfChanged writes the cache.
            lastRequestTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Optional outside listener; statusListener forwards each change to it only when it is
     * non-null.
     */
    private AudioCacheProvider.StatusListener listener;

    /**
     * Used both to create the channel in onCreate and to build the download notification.
     */
    public static final String NOTIF_CHANNEL_ID = "audio_cache";

    /**
     * Fetched in onCreate. Every receiver registration and every broadcast of this service goes
     * through it.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Applies FileDownloader broadcasts to the current cache. A broadcast counts as ours when its
     * AUDIO_CACHE_FILENAME equals currentFilename or its key is already in currentCache. The
     * DOWNLOADED, CANCELLED and ERROR branches end a download and lower activeDownloads when it
     * was counted.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromFilename = intent.getStringExtra(AUDIO_CACHE_FILENAME);
            // A missing filename never matches. Two empty strings do match, so a download queued
            // before any file was chosen still counts as current while currentFilename stays
            // empty.
            boolean isFromCurrentFilename = fromFilename != null && fromFilename.equals(currentFilename);

            if ("net.ixvoro.musiic.song.ncs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(FROM_URI);

                // Recording the key as pending here means its later end broadcast is counted, even
                // if the current cache file changes in the meantime.
                if (key != null && key.length() > 0 && (isFromCurrentFilename || currentCache.contains(key))) {
                    String path = intent.getStringExtra(TO_PATH);
                    currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(key);
                    broadcastDownloading(key, path);
                }
            }

            // A finished download can take both paths below: it updates currentCache when the
            // download belongs to it, and it is handed to AudioCacheUpdater when the broadcast
            // names a different cache file.
            if ("net.ixvoro.musiic.song.ncs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String ogKey = intent.getStringExtra(FROM_URI);
                if (ogKey != null && ogKey.length() > 0) {
                    if (isFromCurrentFilename || currentCache.contains(ogKey)) {
                        String ogPath = intent.getStringExtra(TO_PATH);
                        // The entry is marked saved before its status changes to DOWNLOADED.
                        currentCache.setSaved(ogKey, true);
                        currentCache.setStatus(ogKey, CacheItem.Status.DOWNLOADED);

                        boolean performCount = false;

                        // With autoplay requested, the caller's pending intent is sent. If that
                        // intent was cancelled, the exception is swallowed so the bookkeeping
                        // below still runs.
                        boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayPendingIntent = intent.getParcelableExtra(AUTOPLAY_INTENT);
                            if (autoplayPendingIntent != null) {
                                try {
                                    autoplayPendingIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    // do nothing
                                }
                            }
                        }

                        // Only downloads from the current file, or ones recorded as pending, lower
                        // the count, since only enqueueDownload raises it through showForeground.
                        if (isFromCurrentFilename || isPendingDownload(ogKey)) {
                            performCount = true;
                        }

                        // The key leaves the pending set whether or not it was counted, and the
                        // set drops back to null once it is empty.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(ogKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(ogKey, ogPath);

                        // Example: after two enqueued downloads the count is 2. The first
                        // DOWNLOADED takes it to 1 and does nothing more. The second takes it to
                        // 0, saves if anything changed and leaves the foreground state, removing
                        // the notification. The floor at 0 keeps stray end broadcasts from driving
                        // the count negative.
                        if (performCount) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file, so AudioCacheUpdater is asked to
                    // record it there. Its SAVED, CANCELLED or ERROR result comes back to
                    // updaterReceiver.
                    if (!isFromCurrentFilename) {
                        String ogPath = intent.getStringExtra(TO_PATH);
                        // All three strings must be non-empty before the updater is started; the
                        // key was already checked above.
                        if (fromFilename != null && ogKey != null && ogPath != null
                                && fromFilename.length() > 0 && ogKey.length() > 0 && ogPath.length() > 0) {
                            Intent newIntent = new Intent("net.ixvoro.musiic.song.ncs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // The original extras, including any autoplay values, are copied
                            // first, and the file, key and path extras are then set explicitly.
                            newIntent.putExtras(intent.getExtras());
                            newIntent.putExtra(AUDIO_CACHE_FILENAME, fromFilename);
                            newIntent.putExtra("net.ixvoro.musiic.song.ncs.extra.KEY", ogKey);
                            newIntent.putExtra("net.ixvoro.musiic.song.ncs.extra.PATH", ogPath);
                            // ContextCompat.startForegroundService uses startForegroundService on
                            // Android O and later, which expects the started service to call
                            // startForeground soon.
                            ContextCompat.startForegroundService(AudioCacheService.this, newIntent);
                        }
                    }
                }
            }

            // Progress only updates the notification; the cache entry is not touched.
            if ("net.ixvoro.musiic.song.ncs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(FROM_URI);

                if (key != null && key.length() > 0 && (isFromCurrentFilename || currentCache.contains(key))) {
                    long progressBytes = intent.getLongExtra("net.ixvoro.musiic.song.ncs.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("net.ixvoro.musiic.song.ncs.extra.TOTAL_BYTES", 0);

                    String path = intent.getStringExtra(TO_PATH);
                    String filename = "";
                    if (path != null) {
                        // Keeps the text after the last '/' or, failing that, the last '\\'. For
                        // example "/music/cache/a.mp3" gives "a.mp3", and a path with neither
                        // separator is shown whole.
                        int slash = path.lastIndexOf('/');
                        if (slash < 0) slash = path.lastIndexOf('\\');
                        filename = slash < 0 ? path : path.substring(slash + 1);
                    }

                    // Both byte counts are cast to int for setProgress; missing extras default to
                    // 0.
                    Notification notification = getNotificationBuilder()
                                    .setContentText(filename)
                                    .setProgress((int) totalBytes, (int) progressBytes, false)
                                    .build();

                    // Posting with the foreground notification's id replaces that notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // A cancelled download is marked CANCELLED. Its key leaves the pending set only when
            // the download was counted.
            if ("net.ixvoro.musiic.song.ncs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(FROM_URI);
                if (key != null && key.length() > 0 && (isFromCurrentFilename || currentCache.contains(key))) {
                    currentCache.setStatus(key, CacheItem.Status.CANCELLED);

                    boolean performCount = false;
                    if (isFromCurrentFilename || isPendingDownload(key)) {
                        performCount = true;
                    }

                    if (performCount) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // With a message, an ERROR broadcast carries the message and the key in FILE. Without
            // one, broadcastError sends an ERROR with an empty FILE.
            if ("net.ixvoro.musiic.song.ncs.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(FROM_URI);
                if (key != null && key.length() > 0 && (isFromCurrentFilename || currentCache.contains(key))) {
                    currentCache.setStatus(key, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra("net.ixvoro.musiic.song.ncs.extra.ERROR_MESSAGE");
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        broadcastError();
                    }
                    else {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(AudioCacheService.BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("net.ixvoro.musiic.song.ncs.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra(FILE, key);

                        localBroadcastManager.sendBroadcast(errorIntent);
                    }

                    boolean performCount = false;
                    if (isFromCurrentFilename || isPendingDownload(key)) {
                        performCount = true;
                    }

                    if (performCount) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for savingFilename. Each outcome clears savingFilename, so a later save
     * of the same file is not dropped as a duplicate, and then starts any load waiting in
     * pendingLoadFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.ixvoro.musiic.song.ncs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime. After a CANCELLED or ERROR result
                    // hasPendingSave stays true, so the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        // startLoading already clears a matching pendingLoadFilename when it
                        // starts the load. Clearing it here also covers a load skipped because
                        // that file was already loading.
                        pendingLoadFilename = "";
                    }
                }
            }

            if ("net.ixvoro.musiic.song.ncs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }

            if ("net.ixvoro.musiic.song.ncs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles plain loads, which are matched against currentFilename or loadingFilename, and merge
     * loads flagged MERGE_AND_DELETE, which are started by mergeAndDelete.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.ixvoro.musiic.song.ncs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(FILENAME);
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("net.ixvoro.musiic.song.ncs.extra.MERGE_AND_DELETE", false)) {
                        // mergeCacheFile returns false when no map is registered for the file or
                        // the file is current; nothing is broadcast then.
                        if (mergeCacheFile(filename)) {
                            lastRequestTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename) || filename.equals(loadingFilename)) {
                        // A load of another file switches to it as switchToFile does.
                        if (filename.equals(currentFilename)) {
                            // Reloading the current file merges the in-memory current map into the
                            // map registered for that file, then makes it current.
                            switchCache(filename, true);
                        }
                        else {
                            // switchToFile saves and registers the present cache first when a
                            // current file exists. Its switchCache may call startLoading again,
                            // but loadingFilename still equals this file, so no second load
                            // starts.
                            switchToFile(filename);
                        }
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        lastRequestTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared only after the switch so the nested startLoading above sees the
                        // same filename and skips.
                        loadingFilename = "";
                    }
                }
            }

            if ("net.ixvoro.musiic.song.ncs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            if ("net.ixvoro.musiic.song.ncs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(FILENAME);
                // For a merge, the missing file is flagged in preferences; no error broadcast is
                // sent.
                if (intent.getBooleanExtra("net.ixvoro.musiic.song.ncs.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename); // mark now so isn't done again
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    // A plain load of the file being loaded reports a generic error and frees
                    // loadingFilename for a retry.
                    broadcastError();
                    loadingFilename = "";
                }
            }

            if ("net.ixvoro.musiic.song.ncs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(FILENAME);
                // Errors from merge loads are dropped silently; only a plain load of
                // loadingFilename reports an error.
                if (!intent.getBooleanExtra("net.ixvoro.musiic.song.ncs.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives the results of AudioCacheUpdater recording a download in a non-current cache file.
     * Only keys still in pendingDownloads lower activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.ixvoro.musiic.song.ncs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("net.ixvoro.musiic.song.ncs.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("net.ixvoro.musiic.song.ncs.extra.PATH");

                    // Autoplay is honoured here too, read from the extras carried on the updater's
                    // broadcast.
                    boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayPendingIntent = intent.getParcelableExtra(AUTOPLAY_INTENT);
                        if (autoplayPendingIntent != null) {
                            try {
                                autoplayPendingIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // do nothing
                            }
                        }
                    }

                    // A pending key is removed, reported as downloaded and counted off. A key that
                    // is not pending is only reported.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // A cancelled update ends a pending download's count without broadcasting anything.
            if ("net.ixvoro.musiic.song.ncs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("net.ixvoro.musiic.song.ncs.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            // A failed update likewise only ends the count of a pending download; no error is
            // broadcast.
            if ("net.ixvoro.musiic.song.ncs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("net.ixvoro.musiic.song.ncs.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Passed as the size argument to each new AudioCacheMap and returned by getDefaultMaxSize.
     */
    private static final int DEFAULT_MAX_SIZE = 1024;

    /**
     * Actions dispatched by onStartCommand; SET_ITEM is accepted but does nothing.
     */
    public static final String ACTION_START = "net.ixvoro.musiic.song.ncs.AudioCache.action.START";
    public static final String ACTION_SET_ITEM = "net.ixvoro.musiic.song.ncs.AudioCache.action.SET_ITEM";
    public static final String ACTION_DELETE = "net.ixvoro.musiic.song.ncs.AudioCache.action.DELETE";
    public static final String ACTION_LOAD_CACHE = "net.ixvoro.musiic.song.ncs.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "net.ixvoro.musiic.song.ncs.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_DOWNLOAD = "net.ixvoro.musiic.song.ncs.AudioCache.action.DOWNLOAD";

    /**
     * Actions of the local broadcasts this service sends; each one carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "net.ixvoro.musiic.song.ncs.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_SAVED = "net.ixvoro.musiic.song.ncs.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "net.ixvoro.musiic.song.ncs.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_STATUS_CHANGE = "net.ixvoro.musiic.song.ncs.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_LOADED = "net.ixvoro.musiic.song.ncs.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_DELETED = "net.ixvoro.musiic.song.ncs.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_DOWNLOADING = "net.ixvoro.musiic.song.ncs.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "net.ixvoro.musiic.song.ncs.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "net.ixvoro.musiic.song.ncs.AudioCache.broadcast.CANCELLED";

    /**
     * FILENAME names a cache file, FROM_URI carries an entry key and TO_PATH carries a local file
     * path.
     */
    public static final String FILENAME = "net.ixvoro.musiic.song.ncs.extra.FILENAME";
    private static final String FROM_URI = "net.ixvoro.musiic.song.ncs.extra.FROM_URI";
    private static final String TO_PATH = "net.ixvoro.musiic.song.ncs.extra.TO_PATH";

    /**
     * Carries the entry key in STATUS_CHANGE and ERROR broadcasts; it is empty for generic errors.
     */
    private static final String FILE = "net.ixvoro.musiic.song.ncs.extra.FILE";

    /**
     * Creating the map here lets the accessors work before onCreate; its status listener is
     * attached in onCreate.
     */
    public AudioCacheService() {
        currentCache = new AudioCacheMap(DEFAULT_MAX_SIZE, cacheListener);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Android O and later need the channel before a notification can post on it. It is low
        // importance, hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIF_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A null map or AudioCacheMap.EMPTY is replaced by a fresh map so the status listener can
        // be attached to a real instance.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(DEFAULT_MAX_SIZE, cacheListener);
        }
        currentCache.statusListener = statusListener;

        // Each receiver is registered only while its field is null. onDestroy unregisters and
        // nulls them, so a later onCreate registers them again.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.ixvoro.musiic.song.ncs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.ixvoro.musiic.song.ncs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.ixvoro.musiic.song.ncs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.ixvoro.musiic.song.ncs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.ixvoro.musiic.song.ncs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("net.ixvoro.musiic.song.ncs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.ixvoro.musiic.song.ncs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.ixvoro.musiic.song.ncs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting the name on registration ensures no earlier save blocks the first
                // startSaving.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.ixvoro.musiic.song.ncs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.ixvoro.musiic.song.ncs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("net.ixvoro.musiic.song.ncs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.ixvoro.musiic.song.ncs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Reset on registration, as for the saver, so the first startLoading is not
                // skipped.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("net.ixvoro.musiic.song.ncs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("net.ixvoro.musiic.song.ncs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("net.ixvoro.musiic.song.ncs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is read without a null check. START_NOT_STICKY below means the system does
        // not restart the service with a null intent after killing it.
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // do nothing
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(FILENAME);
            // A missing filename falls back to the current one. If both are empty, startSaving
            // ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename =  currentFilename;
            }

            // With ONLY_IF_CHANGED set, the save runs only while hasPendingSave is true; without
            // it, the save always runs.
            boolean onlyIfChanged = intent.getBooleanExtra(ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasPendingSave()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(FILENAME);
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename =  currentFilename;
            }

            // The same fallback applies to loads, and startLoading ignores an empty name or the
            // file already loading.
            startLoading(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            // A download request carries the key, an overwrite flag, an autoplay flag and an
            // optional pending intent to send once the file is ready.
            String fromKey = intent.getStringExtra(FROM_URI);
            boolean overwrite = intent.getBooleanExtra(OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
            PendingIntent pendingIntent = intent.getParcelableExtra(AUTOPLAY_INTENT);

            enqueueDownload(fromKey, overwrite, autoplay, pendingIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromKey = intent.getStringExtra(FROM_URI);
            // The returned flag is ignored here; results reach listeners as DELETED or ERROR
            // broadcasts.
            deleteCache(fromKey);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Each call must be matched by exactly one decrement, either when the download ends or, in
     * enqueueDownload, when no download starts.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves currentCache under currentFilename only when changes are newer than the last save; an
     * empty currentFilename makes startSaving do nothing.
     */
    private void saveIfChanged() {
        if (hasPendingSave()) {
            startSaving(currentFilename, currentCache);
        }
    }

    private void saveCache(String filename) {
        startSaving(filename, currentCache);
    }

    /**
     * Ignores a null or empty name and a null cache. A second save of the file already in progress
     * is dropped until the saver reports back. Saving a different file replaces savingFilename, so
     * later results for the earlier save no longer match.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                // The map is registered under the filename before the saver starts, so findCache
                // returns it by that name.
                registerCache(filename, cache);
                intent.putExtra(FILENAME, filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Ignores an empty name and the file already loading, then marks it as loading and starts
     * AudioCacheLoader as a plain service.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra(FILENAME, filename);
                loadingFilename = filename;
                startService(intent);

                if (filename.equals(pendingLoadFilename)) {
                    pendingLoadFilename = "";
                }
            }
        }
    }

    /**
     * A null cache removes the entry. This is needed because ConcurrentHashMap rejects null
     * values; a null or empty id is ignored.
     */
    public static void registerCache(String id, AudioCacheMap cache) {
        if (id != null && id.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(id, cache);
                } else {
                    cacheRegistry.remove(id);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty id, before anything has been registered, or when the name
     * is not registered.
     */
    public static AudioCacheMap findCache(String id) {
        if (id != null && id.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(id);
        }
        return null;
    }

    /**
     * Skips files flagged "notfound_" in the "AudioCacheService" preferences, and the current
     * file. Otherwise it starts a load flagged MERGE_AND_DELETE, whose result goes to
     * loaderReceiver and then to mergeCacheFile or markNotFound.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_".concat(String.valueOf(filename)), false);
                }
            }

            if (!notFound) {
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    intent.putExtra(FILENAME, filename);
                    intent.putExtra("net.ixvoro.musiic.song.ncs.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * With no registered map for the file, an empty map becomes current, is registered and starts
     * loading. Otherwise the registered map takes over both listeners, optionally absorbs the old
     * current map, and becomes current. In both cases currentFilename ends up as the new name.
     */
    private void switchCache(String filename, boolean mergeCurrent) {
        AudioCacheMap lastCache = findCache(filename);
        if (lastCache == null) {
            currentCache = new AudioCacheMap(DEFAULT_MAX_SIZE, cacheListener);
            currentCache.statusListener = statusListener;

            // register the empty cache and load its contents from file
            registerCache(filename, currentCache);
            startLoading(filename);
        } else {
            // we want this cache to receive status changes from now on
            lastCache.deleteListener = cacheListener;
            lastCache.statusListener = statusListener;

            // Merging is skipped when the registered map is already current, so a map is never
            // merged into itself.
            if (mergeCurrent && currentCache != null && lastCache != currentCache) {
                // merge any changes into lastCache now
                lastCache.merge(currentCache);
            }
            currentCache = lastCache;
        }
        currentFilename = filename;
    }

    /**
     * Same file: nothing happens. With a current file, its map is registered and saved, then the
     * new file is switched to without merging, so each file keeps its own entries. With no current
     * file, the entries gathered so far are merged into the new file's map.
     */
    public final void switchToFile(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }

                if (currentFilename != null && currentFilename.length() > 0) {
                    registerCache(currentFilename, currentCache);
                    saveCache(currentFilename);
                }
                else {
                    switchCache(filename, true);
                    return;
                }
            }
            // Reached after the old file was saved, or directly when currentCache is null.
            switchCache(filename, false);
        }
    }

    private boolean hasPendingSave() {
        // Example: a status change at 7000 ms after a save at 6000 ms gives true, and a save
        // recorded at 8000 ms turns it false again.
        return lastRequestTime > lastSaveTime;
    }

    /**
     * The set is created lazily and holds each key once, so a repeated DOWNLOADING broadcast adds
     * nothing.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }
    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    public final boolean queueDownload(String fromKey) {
        // Queues without overwrite or autoplay, and with no pending intent.
        return enqueueDownload(fromKey, false, false, null);
    }

    /**
     * Built once and shared by the foreground notification and the progress updates; callers reset
     * its content text each time.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIF_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // starts a download unless the file is already cached; the pending intent is sent when autoplay is requested
    public final boolean enqueueDownload(String fromKey, boolean overwrite, boolean autoplay, PendingIntent autoplayPendingIntent) {
        // A key already pending returns true at once and raises no second foreground count.
        if (isPendingDownload(fromKey)) {
            return true;
        }

        // Foreground is entered before any early return, so the service stays eligible to run even
        // if it was started with startForegroundService; a return that starts no download takes
        // its count off again.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        showForeground(notification);

        // A null currentCache or an empty key skips straight to the failure path at the end, which
        // takes the count off again.
        if (currentCache != null && fromKey != null && fromKey.length() > 0) {
            // Unless overwrite is set, an entry whose cached file still exists on disk is reported
            // ALREADY_IN_CACHE and marked READY. If the file has disappeared, a fresh download is
            // started instead.
            if (!overwrite && currentCache.hasCachedFile(fromKey)) {
                String downloadedPath = currentCache.getPath(fromKey);
                File file = new File(downloadedPath);
                if (file.exists()) {
                    currentCache.setStatus(fromKey, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromKey, downloadedPath);
                    // no download starts, so its count ends here
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return true;
                }
            }

            // The download is started only when StorageUtil.isWritable() returns true; otherwise
            // the method fails and undoes the count.
            if (StorageUtil.isWritable()) {
                currentCache.setStatus(fromKey, CacheItem.Status.QUEUED);
                // The cache directory is created before a path inside it is generated and stored
                // on the entry.
                File dir = new File(currentCache.getDirectory());
                dir.mkdirs();
                String tempPath = currentCache.createPath(fromKey);
                currentCache.setPath(fromKey, tempPath);

                Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra(FROM_URI, fromKey);
                // The path is read back from the cache after setPath, and that value is what the
                // downloader receives.
                downloadIntent.putExtra(TO_PATH, currentCache.getPath(fromKey));
                downloadIntent.putExtra(ACCEPT_HEADER, "audio/*");
                downloadIntent.putExtra(AUTOPLAY, autoplay);
                // Once the download ends, this value decides whether its broadcasts count as
                // belonging to the current cache.
                downloadIntent.putExtra(AUDIO_CACHE_FILENAME, currentFilename); // lets the receiver tell which cache file the download belongs to
                downloadIntent.putExtra(TIMESTAMP, System.currentTimeMillis());
                if (autoplayPendingIntent != null) {
                    downloadIntent.putExtra(AUTOPLAY_INTENT, autoplayPendingIntent);
                }
                // The downloader always receives OVERWRITE as false; the overwrite argument only
                // decides whether the existing-file check above is skipped.
                downloadIntent.putExtra(OVERWRITE, false);
                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add("text/html"); // reject HTML responses
                downloadIntent.putStringArrayListExtra(UNACCEPTABLE_MIME_TYPES, unacceptableTypes);
                startService(downloadIntent);
                // Recording the key as pending keeps a repeat request from starting a second
                // download and lets the end broadcast lower the count.
                addPendingDownload(fromKey);
                return true;
            }
        }
        // no download starts, so its count ends here
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled. The outcome comes back as a FileDownloader
     * CANCELLED broadcast, which updates the status and the count.
     */
    public final void cancelDownload(String fromKey) {
        if (currentCache != null && fromKey != null && fromKey.length() > 0) {
            CacheItem.Status status = currentCache.getStatus(fromKey);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("net.ixvoro.musiic.song.ncs.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(FROM_URI, fromKey);
                intent.putExtra(TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(AUDIO_CACHE_FILENAME, currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever storage is writable and the entry has a cached file, even when the
     * path is empty or the file is already gone. A missing file is just marked unsaved and READY
     * with no broadcast, while an existing file is deleted by DeleteFileTask, whose callback
     * reports the result.
     */
    public final boolean deleteCache(final String key) {
        if (currentCache != null && key != null && key.length() > 0) {
            if (StorageUtil.isWritable()) {
                if (currentCache.hasCachedFile(key)) {
                    final String path = currentCache.getPath(key);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.Callback() {
                                @Override
                                public final void onComplete(boolean result) {
                                    if (result) {
                                        // On success the entry stays in the cache but is marked
                                        // unsaved and READY before DELETED is broadcast.
                                        currentCache.setSaved(key, false);
                                        currentCache.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            currentCache.setSaved(key, false);
                            currentCache.setStatus(key, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Like the getters below, this returns an empty string, CacheItem.empty() or false when
     * currentCache is null, as it is after onDestroy.
     */
    public final String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    public final CacheItem getCacheItem(String key) {
        return currentCache != null ? currentCache.get(key) : CacheItem.empty();
    }

    public final boolean containsItem(String key) {
        return currentCache != null ? currentCache.contains(key) : false;
    }

    public final boolean hasCachedFile(String key) {
        return currentCache != null ? currentCache.hasCachedFile(key) : false;
    }

    /**
     * Like the other setters below, this does nothing when currentCache is null.
     */
    public final void setItemSaved(String key, boolean isSaved) {
        if (currentCache != null) {
            currentCache.setSaved(key, isSaved);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    public final void setItemProgressAndStatus(String key, int progress, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(key, progress, status);
        }
    }

    public final String getItemPath(String key) {
        return currentCache != null ? currentCache.getPath(key) : "";
    }

    public final String getItemTempPath(String key) {
        return currentCache != null ? currentCache.getTempPath(key) : "";
    }

    /**
     * Extra read by the SAVE_CACHE action to skip the save when nothing changed.
     */
    private static final String ONLY_IF_CHANGED = "net.ixvoro.musiic.song.ncs.extra.ONLY_IF_CHANGED";

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so that no broadcast arrives while the service is being
        // torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the name here lets the final save below start even if an earlier save of
            // the same file never reported back.
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The final save must run before currentCache is set to null, because startSaving ignores
        // a null cache.
        saveIfChanged();

        if (currentCache != null) {
            // Detaching both listeners keeps a map that stays in the registry from calling back
            // into this destroyed instance.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Adds no behaviour of its own; running downloads are left to their own services.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Like the other broadcast helpers below, this sends only through localBroadcastManager, so
     * only receivers registered with LocalBroadcastManager in this process see it.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, key);
        intent.putExtra(TO_PATH, path);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, key);
        intent.putExtra(TO_PATH, path);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, key);
        intent.putExtra(TO_PATH, path);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, key);
        intent.putExtra(TO_PATH, path);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is empty, so receivers cannot tie this error to a particular entry.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILE, "");

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String file, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum constant's name string.
        intent.putExtra("net.ixvoro.musiic.song.ncs.extra.STATUS", status.name());
        intent.putExtra(FILE, file);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * These extras are package-private because other classes in the package read them; the private
     * ones are used only here.
     */
    static final String OVERWRITE = "net.ixvoro.musiic.song.ncs.extra.OVERWRITE";
    static final String AUTOPLAY = "net.ixvoro.musiic.song.ncs.extra.AUTOPLAY";
    static final String AUTOPLAY_INTENT = "net.ixvoro.musiic.song.ncs.extra.AUTOPLAY_INTENT";
    static final String AUDIO_CACHE_FILENAME = "net.ixvoro.musiic.song.ncs.extra.AUDIO_CACHE_FILENAME";
    private static final String TIMESTAMP = "net.ixvoro.musiic.song.ncs.extra.TIMESTAMP";
    private static final String ACCEPT_HEADER = "net.ixvoro.musiic.song.ncs.extra.ACCEPT_HEADER";
    private static final String UNACCEPTABLE_MIME_TYPES = "net.ixvoro.musiic.song.ncs.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Shares the ERROR action with broadcastError but carries a message and the entry key.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.ixvoro.musiic.song.ncs.extra.ERROR_MESSAGE", message);
        intent.putExtra(FILE, file);

        localBroadcastManager.sendBroadcast(intent);
    }

    // makes the registered cache of the loaded file current, then deletes that file and unregisters it
    private boolean mergeCacheFile(String filename) {
        // Never merges the current file into itself; an empty name is rejected.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap cache = findCache(filename);
            if (cache != null) {
                cache.deleteListener = cacheListener;
                cache.statusListener = statusListener;
                if (cache != currentCache && currentCache != null) {
                    // The in-memory entries are merged into the loaded map before it becomes
                    // current, so changes not yet saved carry over.
                    cache.merge(currentCache);
                }
                currentCache = cache;
                // The merged map is registered under the current filename, so findCache for that
                // name returns it.
                registerCache(currentFilename, currentCache);

                // getFileStreamPath resolves the name inside the app's private files directory;
                // the result of the delete is not checked.
                File file = getFileStreamPath(filename);
                String absolutePath = file.getAbsolutePath();
                if (file.exists()) {
                    new DeleteFileTask(new DeleteFileTask.Callback() {
                        @Override
                        public final void onComplete(boolean result) {
                        }
                    }).execute(absolutePath);
                }
                // Flagging the file keeps mergeAndDelete from asking for it again, and removing it
                // from the registry drops the stale map.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                    cacheRegistry.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    static int getDefaultMaxSize() {
        return DEFAULT_MAX_SIZE;
    }

    /**
     * Writes the same "notfound_" key in the same preferences file that mergeAndDelete reads. A
     * null or empty id is ignored, and apply stores the value asynchronously.
     */
    private static void markNotFound(Context context, String id) {
        if (id != null && id.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_".concat(String.valueOf(id)), true);
                    editor.apply();
                }
            }
        }
    }
}
