/*
 * Tests the playlist service under Robolectric by starting it with load, expand, save and cancel
 * intents and checking two results for each: the local broadcasts it sends and the status it
 * stores. setUp registers a receiver that appends every broadcast to a shared list. run() records
 * the list size, starts the service, then has Device.runUntil drive the main looper and start
 * services until a new broadcast has arrived and readStatus reports the expected status. The
 * current playlist is static, so each test begins with none and sets its own.
 */
package net.ixvoro.musiic.song.ncs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerPlaylistManagerTest {
    /**
     * Action intents are built as PREFIX + "action.NAME" and broadcasts are matched as PREFIX +
     * "broadcast.NAME".
     */
    private static final String PREFIX = AudioplayerPlaylistManager.getActionPrefix();
    /**
     * This is a literal, so the extra keys only match if it equals the prefix the service reads
     * its extras with.
     */
    private static final String EXTRA = "net.ixvoro.musiic.song.ncs.PlaylistManager.extra.";

    /**
     * Holds every received broadcast in arrival order; helpers index into it by its size before a
     * start.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Must come before registerReceiver: boot drops the LocalBroadcastManager singleton, and
        // with it any receivers left by earlier tests.
        Device.boot();
        // The current playlist is static and would otherwise carry over from the previous test.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // A filter without this category would not match broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void loadOfSavedFileMakesItCurrent() throws Exception {
        save(playlist("saved"), "saved.json");

        // A file saved moments earlier is expected to load with status FRESH.
        Intent loaded = run(AudioplayerPlaylistManager.createLoadIntent(app, "saved.json"), PlaylistStatus.FRESH);
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("saved", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertArrayEquals(playlist("saved").files, AudioplayerPlaylistManager.getCurrentPlaylist().files);
    }

    @Test
    public void loadThatFindsNothingUsableTellsWhy() throws Exception {
        save(playlist("old"), "old.json");
        // The file is now at least 5 ms old. With MAX_AGE_MILLISECS at 1, an age of 5 or more
        // exceeds the limit, so the load must end STALE.
        Thread.sleep(5);
        Intent stale = run(loadIntent("old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L), PlaylistStatus.STALE);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        // A stale file is reported but not made current.
        assertNull(AudioplayerPlaylistManager.getCurrentPlaylist());

        Intent notFound = run(AudioplayerPlaylistManager.createLoadIntent(app, "none.json"), PlaylistStatus.NOT_FOUND);
        assertEquals("NOT_FOUND", notFound.getStringExtra(EXTRA + "STATUS"));

        // The file exists but holds text that cannot be read as a playlist.
        try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        Intent broken = run(AudioplayerPlaylistManager.createLoadIntent(app, "broken.json"), PlaylistStatus.ERROR_LOADING);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", broken.getAction());
        assertEquals("ERROR_LOADING", broken.getStringExtra(EXTRA + "STATUS"));

        // An empty filename also ends in ERROR_LOADING, but it is announced with the generic ERROR
        // broadcast, not PLAYLIST_NOT_LOADED.
        Intent error = run(AudioplayerPlaylistManager.createLoadIntent(app, ""), PlaylistStatus.ERROR_LOADING);
        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
    }

    @Test
    public void expandAddsArrayTracksAndSavesSoThatLoadBringsThemBack() {
        // Expanding needs a current playlist to add tracks to, so this one starts with no tracks.
        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("sample", "Sample"));

        // SAVE_AFTER_EXPANDING makes the final status SAVED, yet the first broadcast after the
        // start must be PLAYLIST_EXPANDED.
        Intent expanded = run(expandIntent("expanded.json"), PlaylistStatus.SAVED);
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
        String[] files = app.getResources().getStringArray(R.array.playlist_files);
        assertArrayEquals(files, AudioplayerPlaylistManager.getCurrentPlaylist().files);
        assertArrayEquals(app.getResources().getStringArray(R.array.playlist_titles),
                AudioplayerPlaylistManager.getCurrentPlaylist().titles);

        // Clearing the current playlist first means the load below can only pass if the saved file
        // holds the expanded tracks.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        run(AudioplayerPlaylistManager.createLoadIntent(app, "expanded.json"), PlaylistStatus.FRESH);
        assertArrayEquals(files, AudioplayerPlaylistManager.getCurrentPlaylist().files);

        // The track types are optional.
        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("sample", "Sample"));
        Intent withoutTypes = expandIntent("untyped.json");
        withoutTypes.removeExtra(EXTRA + "TRACK_TYPES_RES_ID");
        run(withoutTypes, PlaylistStatus.SAVED);
        // Each added track gets an empty type. The three entries assume the array resources hold
        // three tracks.
        assertArrayEquals(new String[] {"", "", ""}, AudioplayerPlaylistManager.getCurrentPlaylist().trackTypes);
    }

    @Test
    public void expandWithoutCurrentPlaylistFails() {
        // setUp left no current playlist, so the expand must fail.
        Intent error = run(expandIntent("expanded.json"), PlaylistStatus.ERROR_EXPANDING);
        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
    }

    @Test
    public void saveWritesCurrentPlaylistAndFailsWithoutOne() throws Exception {
        // No playlist is current yet, so this save fails before the playlist is set below.
        Intent error = run(saveIntent(), PlaylistStatus.ERROR_SAVING);
        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());

        AudioplayerPlaylistManager.setCurrentPlaylist(playlist("current"));
        Intent saved = run(saveIntent(), PlaylistStatus.SAVED);
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", saved.getAction());
        // Reads the file back through PlaylistStore directly, so the check does not depend on the
        // service's load path.
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, "current.json");
        assertEquals("current", store.getPlaylist(app).id);
    }

    @Test
    public void cancelWhileLoadingOrExpandingEndsIt() throws Exception {
        save(playlist("saved"), "saved.json");
        // The size is captured before the start so the wait below only counts broadcasts caused by
        // this start.
        int loads = broadcasts.size();
        // Calls onStartCommand on a built subclass instance instead of using startService, because
        // Device.startServices would build the class named in the intent's component, which is the
        // base service.
        Robolectric.buildService(CancelledWhileReading.class).create()
                .get().onStartCommand(AudioplayerPlaylistManager.createLoadIntent(app, "saved.json"), 0, 1);
        assertTrue(Device.runUntil(() -> broadcasts.size() > loads
                && AudioplayerPlaylistManager.readStatus(app) == PlaylistStatus.CANCELLED_LOADING));
        // A load cancelled while its file is being read leaves no current playlist.
        assertNull(AudioplayerPlaylistManager.getCurrentPlaylist());

        Playlist current = new Playlist("sample", "Sample");
        AudioplayerPlaylistManager.setCurrentPlaylist(current);
        int expands = broadcasts.size();
        Robolectric.buildService(CancelledWhileReading.class).create()
                .get().onStartCommand(expandIntent("expanded.json"), 0, 1);
        assertTrue(Device.runUntil(() -> broadcasts.size() > expands
                && AudioplayerPlaylistManager.readStatus(app) == PlaylistStatus.CANCELLED_EXPANDING));
        // A cancelled expand keeps the very same playlist object as current.
        assertSame(current, AudioplayerPlaylistManager.getCurrentPlaylist());

        // An expand that the worker takes up after the cancel ends once, as cancelled.
        AudioplayerPlaylistManager manager = Robolectric.buildService(AudioplayerPlaylistManager.class).create().get();
        // Here the CANCEL is delivered before the expand is handled.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        int count = broadcasts.size();
        // Hands the expand straight to onHandleIntent, as the worker would after the cancel.
        manager.onHandleIntent(expandIntent("expanded.json"));
        assertTrue(Device.runUntil(() -> broadcasts.size() > count));
        // Exactly one broadcast is expected, so the expand must not also report success or a
        // second outcome.
        assertEquals(count + 1, broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, AudioplayerPlaylistManager.readStatus(app));
    }

    @Test
    public void busyChecksFollowStoredStatus() {
        for (PlaylistStatus status : PlaylistStatus.values()) {
            // Writes STATUS straight into the service's preference file, so the busy checks are
            // exercised without running the service.
            app.getSharedPreferences("net.ixvoro.musiic.song.ncs.Audioplayer_1584310196_cb6f61d161.PlaylistManager",
                    Context.MODE_PRIVATE).edit().putString("STATUS", status.name()).commit();

            // Each assertion's message is the status name, which shows which status broke the
            // rule.
            assertEquals(status.name(), status == PlaylistStatus.EXPANDING, AudioplayerPlaylistManager.isExpanding(app));
            assertEquals(status.name(), status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING,
                    AudioplayerPlaylistManager.isLoadingOrExpanding(app));
            assertEquals(status.name(), status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING,
                    AudioplayerPlaylistManager.isSavingOrExpanding(app));
        }
    }

    /**
     * The playlist service, with a CANCEL that arrives while it reads the playlist file or the
     * track arrays.
     */
    public static class CancelledWhileReading extends AudioplayerPlaylistManager {
        private void cancel() {
            onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 3);
        }

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            cancel();
            return super.openFileInput(name);
        }

        @Override
        public Resources getResources() {
            Resources resources = super.getResources();
            // Returns a wrapper whose getStringArray sends CANCEL before delegating to the real
            // resources, so each read of a track array during an expand is interrupted.
            return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    cancel();
                    return resources.getStringArray(id);
                }
            };
        }
    }

    /**
     * Starts the service with the intent as the app does, and waits for its first broadcast and
     * the status it ends in.
     */
    private Intent run(Intent intent, PlaylistStatus status) {
        // The first broadcast of this start will be at this index.
        int count = broadcasts.size();
        app.startService(intent);
        // Waits for both the broadcast and the status, because either may arrive first. The status
        // name is the failure message.
        assertTrue(status.name(), Device.runUntil(() ->
                broadcasts.size() > count && AudioplayerPlaylistManager.readStatus(app) == status));
        // Returns the first broadcast after the start, not the latest, so a later SAVED broadcast
        // does not hide PLAYLIST_EXPANDED.
        return broadcasts.get(count);
    }

    private Intent loadIntent(String filename) {
        // Built by hand, with the action and only a FILENAME extra, so a test can add further
        // extras such as MAX_AGE_MILLISECS.
        return new Intent(PREFIX + "action.LOAD", null, app, AudioplayerPlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expandIntent(String filename) {
        // Passes ids for the four track arrays, the file to save to, and asks for a save once the
        // expand ends.
        return new Intent(PREFIX + "action.EXPAND", null, app, AudioplayerPlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent saveIntent() {
        return new Intent(PREFIX + "action.SAVE", null, app, AudioplayerPlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "current.json");
    }

    private static Playlist playlist(String id) {
        // Builds a two-track playlist whose id is also its title, so loads can be compared by id
        // and by files.
        Playlist playlist = new Playlist(id, id);
        playlist.files = new String[] {"http://localhost/a.mp3", "http://localhost/b.mp3"};
        playlist.titles = new String[] {"A", "B"};
        playlist.descriptions = new String[] {"", ""};
        playlist.trackTypes = new String[] {"audio/mpeg", "audio/mpeg"};
        return playlist;
    }

    private void save(Playlist playlist, String filename) throws Exception {
        // Writes the file through PlaylistStore directly, without starting the service.
        new Playlist.PlaylistStore(playlist).save(app, filename);
    }
}
