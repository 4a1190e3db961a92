/*
 * Robolectric tests that drive AudioCacheService through start intents and direct calls, and check
 * its files, cache items and local broadcasts. setUp registers one receiver that records every
 * broadcast of interest in order, and the helpers search that list. setUp also starts a local HTTP
 * server whose track sends half its bytes and then waits on a latch, so a test can cancel a
 * download or switch cache files while it is running. Tests wait for asynchronous results with
 * Device.runUntil and assert that the wait succeeded.
 */
package net.ixvoro.musiic.song.ncs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Extra and action names written out as strings; they must equal the keys the service and its
     * downloader put on their intents, or the lookups below find nothing.
     */
    private static final String FROM_URI = "net.ixvoro.musiic.song.ncs.extra.FROM_URI";
    private static final String TO_PATH = "net.ixvoro.musiic.song.ncs.extra.TO_PATH";
    private static final String DOWNLOADER_PROGRESS = "net.ixvoro.musiic.song.ncs.FileDownloader.broadcast.PROGRESS";
    private static final String MORNING = MusicHost.url("morning.mp3");
    /**
     * 256 * 1024 = 262144 bytes, sent as two halves of 131072.
     */
    private static final int SLOW_TRACK_BYTES = 256 * 1024;

    /**
     * Every broadcast the filter matches, in the order received; tests clear it to ignore earlier
     * broadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Count 1: the slow track's second half is sent once a test or tearDown counts it down.
     */
    private final CountDownLatch slowTrackHeld = new CountDownLatch(1);
    private HttpServer slowHost;
    private Application app;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        MusicHost.start();
        Device.boot();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(DOWNLOADER_PROGRESS);
        for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_SAVED,
                AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_STATUS_CHANGE}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver only appends, so broadcast finds the earliest matching intent and actions
        // keeps the order.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // A host whose track stops halfway until the test lets it go on.
        slowHost = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The declared length is the full 262144 bytes, so the client sees a fixed-length body and
        // waits for the rest after the first half.
        slowHost.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SLOW_TRACK_BYTES);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[SLOW_TRACK_BYTES / 2]);
                // The flush pushes the first half out so the downloader can report progress while
                // the handler is blocked.
                out.flush();
                // The 10-second timeout frees the handler even if nothing counts the latch down.
                slowTrackHeld.await(10, TimeUnit.SECONDS);
                out.write(new byte[SLOW_TRACK_BYTES / 2]);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        slowHost.start();

        app.startService(new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class));
        // Waits until the started service exists so tests can call it directly.
        assertTrue(Device.runUntil(() -> Device.service(AudioCacheService.class) != null));
        cache = Device.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Releases any handler still blocked before the server stops; stop(0) waits no time for
        // open exchanges.
        slowTrackHeld.countDown();
        slowHost.stop(0);
    }

    @Test
    public void downloadStoresTrackOnceAndSendsAutoplayIntent() throws Exception {
        Intent downloaded = download(MORNING, AudioCacheService.BROADCAST_DOWNLOADED);
        File file = new File(downloaded.getStringExtra(TO_PATH));
        assertArrayEquals(MusicHost.TRACKS.get("morning.mp3"), Files.readAllBytes(file.toPath()));
        assertTrue(actions().contains(AudioCacheService.BROADCAST_DOWNLOADING));
        // broadcast returns the first progress intent, so this requires that first report to
        // already carry the whole file length.
        assertEquals(file.length(), broadcast(DOWNLOADER_PROGRESS).getLongExtra("net.ixvoro.musiic.song.ncs.extra.PROGRESS_BYTES", 0));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(MORNING).status);
        assertTrue(cache.hasCachedFile(MORNING));

        // A second download of a cached URL answers ALREADY_IN_CACHE with the same path and leaves
        // the service out of the foreground.
        Intent again = download(MORNING, AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        assertEquals(file.getPath(), again.getStringExtra(TO_PATH));
        assertTrue(shadowOf(cache).isForegroundStopped());

        Intent played = new Intent("played");
        String night = MusicHost.url("night.mp3");
        app.startService(downloadIntent(night)
                .putExtra(AudioCacheService.AUTOPLAY, true)
                .putExtra(AudioCacheService.AUTOPLAY_INTENT, PendingIntent.getBroadcast(app, 0, played, PendingIntent.FLAG_IMMUTABLE)));
        assertTrue(Device.runUntil(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "played".equals(i.getAction()))));
        assertTrue(cache.hasCachedFile(night));
    }

    @Test
    public void downloadOfMissingOrUnacceptableTrackEndsInError() {
        download(MusicHost.url("missing.mp3"), AudioCacheService.BROADCAST_ERROR);
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(MusicHost.url("missing.mp3")).status);

        // MusicHost.url("") is also expected to end in ERROR and to leave no cached file.
        download(MusicHost.url(""), AudioCacheService.BROADCAST_ERROR);
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(MusicHost.url("")).status);
        assertFalse(cache.hasCachedFile(MusicHost.url("")));
    }

    @Test
    public void cancelOfRunningDownloadLeavesNoFile() {
        String url = slowUrl();
        app.startService(downloadIntent(url));
        // The first progress broadcast means the server has sent its first half and is blocked on
        // the latch.
        assertTrue(Device.runUntil(() -> broadcast(DOWNLOADER_PROGRESS) != null));
        String path = cache.getItemPath(url);

        cache.cancelDownload(url);
        // Waits until the shadow application's queue of started services is empty before the
        // server is let go.
        assertTrue(Device.runUntil(() -> shadowOf(app).peekNextStartedService() == null));
        // The rest of the track is released only after the cancel, so the downloader is cancelled
        // mid-transfer.
        slowTrackHeld.countDown();
        assertTrue(Device.runUntil(() -> cache.getCacheItem(url).status == CacheItem.Status.CANCELLED));
        // Neither the final path nor path + ".tmp" may remain after a cancel.
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".tmp").exists());
    }

    @Test
    public void deleteRemovesDownloadedFile() {
        String path = download(MORNING, AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(TO_PATH);

        app.startService(new Intent(AudioCacheService.ACTION_DELETE, null, app, AudioCacheService.class).putExtra(FROM_URI, MORNING));
        assertTrue(Device.runUntil(() -> broadcast(AudioCacheService.BROADCAST_DELETED) != null));
        assertEquals(path, broadcast(AudioCacheService.BROADCAST_DELETED).getStringExtra(TO_PATH));
        assertFalse(new File(path).exists());
        // Deleting keeps the item but puts it back to READY with saved false.
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(MORNING).status);
        assertFalse(cache.getCacheItem(MORNING).saved);
    }

    @Test
    public void savedCacheComesBackFromItsFileAndUnchangedCacheIsNotSavedAgain() throws Exception {
        download(MORNING, AudioCacheService.BROADCAST_DOWNLOADED);
        app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.FILENAME, "saved.cache"));
        assertTrue(Device.runUntil(() -> broadcast(AudioCacheService.BROADCAST_SAVED) != null));

        Intent saveIfChanged = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.FILENAME, "saved.cache")
                .putExtra("net.ixvoro.musiic.song.ncs.extra.ONLY_IF_CHANGED", true);
        // onStartCommand is called directly so that peekNextStartedService below shows whether
        // this call started the saver.
        cache.onStartCommand(saveIfChanged, 0, 100);
        // With no change since the last save, ONLY_IF_CHANGED must start no service.
        assertNull(shadowOf(app).peekNextStartedService());
        // Pauses so the status change that follows happens in a later millisecond than the save.
        Thread.sleep(2);
        cache.setItemStatus(MusicHost.url("night.mp3"), CacheItem.Status.QUEUED);
        cache.onStartCommand(saveIfChanged, 0, 101);
        // After a change, the same intent starts AudioCacheSaver.
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        // lastIndexOf greater than indexOf means at least two SAVED broadcasts have arrived.
        assertTrue(Device.runUntil(() -> actions().lastIndexOf(AudioCacheService.BROADCAST_SAVED)
                > actions().indexOf(AudioCacheService.BROADCAST_SAVED)));

        // A new process: the cache is no longer in memory.
        cache.onDestroy();
        AudioCacheService.registerCache("saved.cache", null);
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.switchToFile("saved.cache");
        // The restarted service gets its items only from saved.cache, so this checks what the file
        // holds.
        assertTrue(Device.runUntil(() -> broadcast(AudioCacheService.BROADCAST_LOADED) != null));
        assertTrue(restarted.hasCachedFile(MORNING));
        assertEquals(CacheItem.Status.DOWNLOADED, restarted.getCacheItem(MORNING).status);

        // A load of another cache file switches to it.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.getDefaultMaxSize(), null);
        other.setPath(MusicHost.url("night.mp3"), "/music/night.mp3");
        other.write(app, "other.cache");
        // Cleared so the LOADED broadcast from the earlier load cannot satisfy the wait below.
        broadcasts.clear();
        restarted.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.FILENAME, "other.cache"), 0, 102);
        assertTrue(Device.runUntil(() -> broadcast(AudioCacheService.BROADCAST_LOADED) != null));
        assertEquals("/music/night.mp3", restarted.getItemPath(MusicHost.url("night.mp3")));
        // ACTION_LOAD_CACHE replaces the items: the night entry comes from other.cache and MORNING
        // is gone.
        assertFalse(restarted.containsItem(MORNING));
    }

    @Test
    public void mergeAndDeleteJoinsOtherCacheFileAndDeletesIt() throws Exception {
        download(MORNING, AudioCacheService.BROADCAST_DOWNLOADED);
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.getDefaultMaxSize(), null);
        String night = MusicHost.url("night.mp3");
        other.setPath(night, "/music/night.mp3");
        other.setSaved(night, true);
        other.write(app, "other.cache");

        // Unlike ACTION_LOAD_CACHE, the merge keeps MORNING and adds night, then deletes
        // other.cache.
        cache.mergeAndDelete("other.cache");
        assertTrue(Device.runUntil(() -> broadcast(AudioCacheService.BROADCAST_LOADED) != null));
        assertTrue(cache.hasCachedFile(MORNING));
        assertEquals("/music/night.mp3", cache.getItemPath(night));
        assertTrue(Device.runUntil(() -> !app.getFileStreamPath("other.cache").exists()));
    }

    @Test
    public void downloadEndingForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        cache.switchToFile("first.cache");
        String url = slowUrl();
        app.startService(downloadIntent(url));
        assertTrue(Device.runUntil(() -> broadcast(DOWNLOADER_PROGRESS) != null));

        // The switch happens while the slow download is blocked halfway, so the download ends
        // after a different file is current.
        cache.switchToFile("second.cache");
        slowTrackHeld.countDown();
        assertTrue(Device.runUntil(() -> broadcast(AudioCacheService.BROADCAST_DOWNLOADED) != null));
        // The finished item must not appear in second.cache's items.
        assertFalse(cache.containsItem(url));

        // Read from disk, first.cache must record the finished item with all 262144 bytes.
        AudioCacheMap first = AudioCacheMap.read(app, "first.cache", AudioCacheService.getDefaultMaxSize());
        assertEquals(CacheItem.Status.DOWNLOADED, first.getStatus(url));
        assertTrue(first.hasCachedFile(url));
        assertEquals(SLOW_TRACK_BYTES, new File(first.getPath(url)).length());
    }

    @Test
    public void itemPastMaxSizeLosesItsFile() {
        String path = download(MORNING, AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(TO_PATH);

        // Adds getDefaultMaxSize() further items, so with MORNING the cache holds one item more
        // than that size.
        for (int i = 0; i < AudioCacheService.getDefaultMaxSize(); i++) {
            cache.setItemStatus("http://localhost/" + i + ".mp3", CacheItem.Status.QUEUED);
        }
        assertTrue(Device.runUntil(() -> broadcast(AudioCacheService.BROADCAST_DELETED) != null));
        // The item removed is MORNING, and its deletion is broadcast with its URL.
        assertEquals(MORNING, broadcast(AudioCacheService.BROADCAST_DELETED).getStringExtra(FROM_URI));
        assertFalse(new File(path).exists());
        assertFalse(cache.containsItem(MORNING));
    }

    private String slowUrl() {
        // The server was bound to port 0, so the port it actually got is read back here.
        return "http://localhost:" + slowHost.getAddress().getPort() + "/slow.mp3";
    }

    private Intent downloadIntent(String url) {
        return new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class).putExtra(FROM_URI, url);
    }

    /** Downloads the URL through the cache's intent, and waits for the broadcast that ends it. */
    private Intent download(String url, String end) {
        // Clearing first means only this download's broadcasts can end the wait.
        broadcasts.clear();
        app.startService(downloadIntent(url));
        // The action name is the failure message, showing which end never arrived.
        assertTrue(end, Device.runUntil(() -> broadcast(end) != null));
        return broadcast(end);
    }

    private Intent broadcast(String action) {
        // Returns the earliest intent with this action, or null when none has arrived yet.
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                return intent;
            }
        }
        return null;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }
}
