/*
 * Runs downloads one intent at a time on the IntentService worker thread. Cancel intents are taken
 * at once on the main thread and recorded in cancelTimes, which the worker checks before starting,
 * after each read and after the copy. Data goes to the target path plus .tmp and is renamed over
 * the target only after the copy ends uncancelled. Each step is told by a local broadcast,
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, carrying the request's FROM_URI, TO_PATH
 * and AUDIO_CACHE_FILENAME.
 */
package net.ixvoro.musiic.song.ncs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH one intent at a time, through a temp file that is moved into place
 * once the download is whole, and tells of it by local broadcasts that carry FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "net.ixvoro.musiic.song.ncs.FileDownloader.action.CANCEL";

    private static final String BROADCAST_PREFIX = "net.ixvoro.musiic.song.ncs.FileDownloader.broadcast.";

    private static final String FROM_URI = "net.ixvoro.musiic.song.ncs.extra.FROM_URI";
    private static final String TO_PATH = "net.ixvoro.musiic.song.ncs.extra.TO_PATH";
    private static final String TIMESTAMP = "net.ixvoro.musiic.song.ncs.extra.TIMESTAMP";
    private static final String ACCEPT_HEADER = "net.ixvoro.musiic.song.ncs.extra.ACCEPT_HEADER";
    private static final String UNACCEPTABLE_MIME_TYPES = "net.ixvoro.musiic.song.ncs.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String PROGRESS_BYTES = "net.ixvoro.musiic.song.ncs.extra.PROGRESS_BYTES";
    private static final String TOTAL_BYTES = "net.ixvoro.musiic.song.ncs.extra.TOTAL_BYTES";
    private static final String ERROR_MESSAGE = "net.ixvoro.musiic.song.ncs.extra.ERROR_MESSAGE";

    /**
     * Progress is broadcast at most once per 64 KiB written; with full 8192-byte reads that is
     * every 8 reads.
     */
    private static final int PROGRESS_STEP_BYTES = 64 * 1024;

    /**
     * The time of the last cancel of each key; a download of that key queued at or before it
     * stops. Written on the main thread, read on the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is taken here, on the main thread, because onHandleIntent would only see it after
        // the running download.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String key = intent.getStringExtra(FROM_URI);
            if (key != null) {
                // Without a TIMESTAMP the cancel time is now, which stops every download of that
                // key queued up to this moment.
                cancelTimes.put(key, intent.getLongExtra(TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The cancel intent is still queued, and onHandleIntent returns at once for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String from = intent.getStringExtra(FROM_URI);
        String to = intent.getStringExtra(TO_PATH);
        if (isCancelled(intent)) {
            broadcast("CANCELLED", intent);
            return;
        }

        File file = new File(to);
        // An existing target counts as done unless OVERWRITE is set, so DOWNLOADED is broadcast
        // without any network use.
        if (file.exists() && !intent.getBooleanExtra(AudioCacheService.OVERWRITE, false)) {
            broadcastDownloaded(intent);
            return;
        }

        broadcast("DOWNLOADING", intent);
        // The .tmp suffix matches AudioCacheMap's temp suffix, so createPath won't hand out a path
        // whose temp file is in use.
        File temp = new File(to + ".tmp");
        try {
            URLConnection connection = new URL(from).openConnection();
            String accept = intent.getStringExtra(ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // For an HTTP error status, header field 0 is the status line, sent as the message; no
            // temp file exists yet.
            if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() >= 400) {
                broadcastError(intent, connection.getHeaderField(0));
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES);
            // Parameters and case are dropped before the lookup: audio/MPEG; charset=x becomes
            // audio/mpeg, so list entries must be lower case to match.
            if (type != null && unacceptableTypes != null
                    && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                broadcastError(intent, "Unacceptable type " + type);
                return;
            }

            // -1 when the length is unknown, and passed on as such in TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long progress = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before writing each buffer, so a cancel stops the copy within one
                    // read; the streams close as the try ends.
                    if (isCancelled(intent)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    if (progress - reported >= PROGRESS_STEP_BYTES) {
                        reported = progress;
                        broadcastProgress(intent, progress, total);
                    }
                }
            }
            // Checked again after the loop, which also catches a cancel that came after the last
            // read; the partial temp file is removed.
            if (isCancelled(intent)) {
                temp.delete();
                broadcast("CANCELLED", intent);
                return;
            }
            // A last progress broadcast so receivers see the final count even when it fell between
            // 64 KiB steps.
            broadcastProgress(intent, progress, total);
            // The old target is removed first so the rename can take its place when overwriting.
            file.delete();
            if (!temp.renameTo(file)) {
                throw new IOException("Unable to move " + temp + " to " + file);
            }
            broadcastDownloaded(intent);
        } catch (IOException e) {
            // Any failure, a failed rename included, removes the temp file so the path no longer
            // looks taken.
            temp.delete();
            broadcastError(intent, e.getMessage());
        }
    }

    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra(FROM_URI));
        // A request without TIMESTAMP counts as 0, so any recorded cancel stops it. Example: a
        // cancel at 1000 stops requests stamped 900 or 1000 but not one stamped 1100.
        return cancelTime != null && intent.getLongExtra(TIMESTAMP, 0) <= cancelTime;
    }

    private void broadcastProgress(Intent from, long progress, long total) {
        Intent intent = create("PROGRESS", from);
        intent.putExtra(PROGRESS_BYTES, progress);
        intent.putExtra(TOTAL_BYTES, total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastDownloaded(Intent from) {
        Intent intent = create("DOWNLOADED", from);
        // AUTOPLAY and AUTOPLAY_INTENT are passed on only with DOWNLOADED, when the file is on
        // disk.
        intent.putExtra(AudioCacheService.AUTOPLAY, from.getBooleanExtra(AudioCacheService.AUTOPLAY, false));
        if (from.hasExtra(AudioCacheService.AUTOPLAY_INTENT)) {
            intent.putExtra(AudioCacheService.AUTOPLAY_INTENT, (Parcelable) from.getParcelableExtra(AudioCacheService.AUTOPLAY_INTENT));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent from, String message) {
        Intent intent = create("ERROR", from);
        intent.putExtra(ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(String name, Intent from) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(create(name, from));
    }

    /**
     * Every broadcast gets these three extras, so receivers can match it to its request and cache
     * file.
     */
    private static Intent create(String name, Intent from) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, from.getStringExtra(FROM_URI));
        intent.putExtra(TO_PATH, from.getStringExtra(TO_PATH));
        intent.putExtra(AudioCacheService.AUDIO_CACHE_FILENAME, from.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME));
        return intent;
    }
}
