/*
 * Keeps cache items in an access-ordered LinkedHashMap, so each get or update moves an item to the
 * most recently used end, and a put past maxSize pushes the eldest into the evicted list. Mutating
 * methods change the map under the lock, then call deleteEvicted after releasing it. deleteEvicted
 * deletes the evicted items' saved files and calls the delete listener outside the lock. Readers
 * get copies of items, not the live ones. read and write turn the map into a JSON array and back
 * in least-recently-used order, so a round trip keeps the eviction order.
 */
package net.ixvoro.musiic.song.ncs;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached items, keyed by track URL, least recently used first. Past maxSize the least recently
 * used item goes, and its saved file with it. Safe to use from two threads: listeners are told
 * outside the lock.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * With maxSize 0 each put is evicted at once, since size 1 already exceeds 0, so this cache
     * stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String TEMP_SUFFIX = ".tmp";

    volatile AudioCacheProvider.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int maxSize;
    /**
     * Filled by removeEldestEntry inside the lock and drained by deleteEvicted; it holds items
     * already out of the map whose files may still be on disk.
     */
    private final List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();
    /**
     * The third argument true makes iteration follow access order, so the first entry is always
     * the least recently used one and the one removeEldestEntry offers.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() > maxSize) {
                evicted.add(eldest);
                return true;
            }
            return false;
        }
    };

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * Counts as an access and moves the item to the most recently used end. A missing key gives a
     * new empty item and adds nothing, and the copy keeps callers off the live item.
     */
    public synchronized CacheItem get(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public CacheItem.Status getStatus(String key) {
        return get(key).status;
    }

    public String getPath(String key) {
        return get(key).path;
    }

    /**
     * Built from the stored path, so an unknown key gives the empty path plus the suffix.
     */
    public String getTempPath(String key) {
        return getPath(key) + TEMP_SUFFIX;
    }

    /**
     * True when the item's file is saved and it has a path.
     */
    public boolean hasCachedFile(String key) {
        CacheItem item = get(key);
        return item.saved && item.path != null && item.path.length() > 0;
    }

    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            // item adds a missing key, which can evict the eldest, hence deleteEvicted below.
            CacheItem item = item(key);
            changed = item.status != status;
            item.status = status;
        }
        // The volatile field is read once so the null check and the call see the same listener; it
        // runs after the lock is released.
        AudioCacheProvider.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
        deleteEvicted();
    }

    /**
     * The two updates take the lock separately, so another thread can see the new progress with
     * the old status.
     */
    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public void setSaved(String key, boolean saved) {
        synchronized (this) {
            item(key).saved = saved;
        }
        deleteEvicted();
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            item(key).progress = progress;
        }
        deleteEvicted();
    }

    public void setPath(String key, String path) {
        synchronized (this) {
            item(key).path = path;
        }
        deleteEvicted();
    }

    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * A new path in getDirectory(), named after the key's last segment and made unique among the
     * files there and the paths of this cache.
     */
    public synchronized String createPath(String key) {
        // Example: a key ending in /a/song.mp3?x=1 loses its query, leaving song.mp3, so base is
        // song and extension .mp3. If that path is taken, the loop tries song-1.mp3, then
        // song-2.mp3. A name whose only dot is first, like .mp3, keeps it all as base.
        String name = key.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        if (name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";

        String directory = getDirectory();
        String path = new File(directory, name).getAbsolutePath();
        for (int i = 1; isTaken(path); i++) {
            path = new File(directory, base + "-" + i + extension).getAbsolutePath();
        }
        return path;
    }

    private boolean isTaken(String path) {
        // A path is taken when its file or its temp file exists, or an item already holds it; runs
        // under the lock of createPath.
        if (new File(path).exists() || new File(path + TEMP_SUFFIX).exists()) {
            return true;
        }
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The other cache's items replace or join this one's.
     */
    public void merge(AudioCacheMap other) {
        // The other cache is copied under its own lock before this one is locked, so the two locks
        // are not held together. Existing keys are replaced and moved to the recent end, and new
        // keys can evict.
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
        deleteEvicted();
    }

    /**
     * Reads a cache from a file private to the app.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    static AudioCacheMap read(Context context, String filename, int maxSize) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // A missing file throws FileNotFoundException here, outside the JSON try, so it reaches
        // the caller unwrapped.
        try (FileInputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                text.write(buffer, 0, count);
            }
        }

        AudioCacheMap cache = new AudioCacheMap(maxSize, null);
        try {
            JSONArray array = new JSONArray(new String(text.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = object.getString("path");
                item.saved = object.getBoolean("saved");
                item.progress = object.getInt("progress");
                // An unknown status name throws IllegalArgumentException, wrapped below like a
                // JSON error.
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                cache.items.put(object.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        // Puts above may have evicted entries past maxSize; clearing the list drops them from the
        // map without deleting their files.
        cache.evicted.clear();
        return cache;
    }

    /**
     * Writes this cache to a file private to the app, least recently used item first.
     */
    synchronized void write(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : snapshot()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("path", item.path)
                        .put("saved", item.saved)
                        .put("progress", item.progress)
                        .put("status", item.status.name()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
        }
        return entries;
    }

    /**
     * Must be called under the lock; a missing key gets a new READY item, and putting it can evict
     * the eldest.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Deletes the saved files of the items that went past maxSize, and tells the delete listener.
     */
    private void deleteEvicted() {
        List<Map.Entry<String, CacheItem>> gone;
        synchronized (this) {
            // The list is copied and cleared under the lock and files are deleted outside it, so
            // each evicted item is handled by one caller only.
            if (evicted.isEmpty()) {
                return;
            }
            gone = new ArrayList<>(evicted);
            evicted.clear();
        }
        for (Map.Entry<String, CacheItem> entry : gone) {
            CacheItem item = entry.getValue();
            // Only items marked saved with a path have a file to delete; the listener hears of
            // each such try, whether it succeeded or not.
            if (item.saved && item.path.length() > 0) {
                boolean success = new File(item.path).delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(entry.getKey(), item.path, success);
                }
            }
        }
    }
}
