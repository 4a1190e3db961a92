/*
 * Robolectric tests of the player page and its helpers: the page lists the sample playlist, shows
 * a track's tag info and starts AudioService when a track is tapped, shows a toast when a track
 * cannot be had, plays the next track when one ends, and sets its column count by orientation.
 * Downloader and TrackInfo.read are also tested directly. startPage builds the page and waits
 * until its list is laid out; tap clicks one row and waits for either a toast or the info dialog,
 * and the tests then check which one appeared.
 */
package net.ixvoro.musiic.song.ncs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    /**
     * The titles the sample playlist must show, in list order.
     */
    private static final String[] SAMPLE_TITLES = {"Morning", "Evening", "Night"};

    @Before
    public void setUp() throws Exception {
        MusicHost.start();
        Device.boot();
    }

    @Test
    public void listsSamplePlaylistExpandedOnFirstStartAndLoadedOnNext() {
        assertArrayEquals(SAMPLE_TITLES, titles(startPage()));
        // The first start is expected to end with the playlist saved.
        assertTrue(Device.runUntil(() ->
                AudioplayerPlaylistManager.readStatus(RuntimeEnvironment.getApplication()) == PlaylistStatus.SAVED));

        // Clears the playlist held in memory, so the next start must get it some other way; the
        // status read afterwards must be FRESH.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        RecyclerView list = startPage();
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        assertArrayEquals(SAMPLE_TITLES, titles(list));
    }

    @Test
    public void tappingTaggedTrackShowsItsInfoAndPlaysIt() {
        AudioplayerActivity page = activity(tap(startPage(), 0));

        // The dialog shows six lines in this order, with an empty Comment line even for a tagged
        // track.
        assertEquals("Title: Morning\nArtist: Sample Artist\nAlbum: Sample Album\nGenre: Ambient\nComment: \n"
                + "URL: " + MusicHost.url("morning.mp3"), infoText());
        assertEquals("Morning", page.getTitle().toString());
        assertEquals(MusicHost.url("morning.mp3"), Device.service(AudioService.class).path);
    }

    @Test
    public void tappingUntaggedTrackShowsBlankTagsAndPlaysIt() {
        // The evening track has no ID3v2 tag (see the TrackInfo test below), so its tag lines are
        // blank.
        tap(startPage(), 1);

        assertEquals("Title: Evening\nArtist: \nAlbum: \nGenre: \nComment: \n"
                + "URL: " + MusicHost.url("evening.mp3"), infoText());
        assertEquals(MusicHost.url("evening.mp3"), Device.service(AudioService.class).path);
    }

    @Test
    public void trackThatCannotBeHadShowsToastAndPlaysNothing() throws Exception {
        // One URL the music host does not serve and one on port 1, where nothing listens; each is
        // expected to fail.
        savePlaylist(MusicHost.url("missing.mp3"), "http://localhost:1/nothing-listens.mp3");
        RecyclerView list = startPage();

        for (int position = 0; position < 2; position++) {
            int toasts = ShadowToast.shownToastCount();
            tap(list, position);
            // Each tap must add exactly one toast with this text.
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        }
        // Neither failure may open the dialog or start AudioService.
        assertNull(Launcher.infoDialog());
        assertNull(Device.service(AudioService.class));
    }

    @Test
    public void audioServicePlaysNextTrackOfLoadedPlaylistWhenOneEnds() {
        tap(startPage(), 1);
        AudioService player = Device.service(AudioService.class);

        // Idling the main looper for one track's length moves playback from evening to night.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Device.TRACK_MILLIS));
        assertEquals(MusicHost.url("night.mp3"), player.path);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Device.TRACK_MILLIS));
        // After night, the last track, the service stops itself.
        assertTrue(shadowOf(player).isStoppedBySelf());
    }

    @Test
    public void landscapeLaysOutMoreColumnsThanPortrait() {
        int portraitColumns = columns(startPage());
        // Switches the configuration to landscape before the second page is built.
        RuntimeEnvironment.setQualifiers("+land");
        RecyclerView landscape = startPage();
        int landscapeColumns = columns(landscape);

        assertEquals(1, portraitColumns);
        assertTrue(landscapeColumns > portraitColumns);

        // Attached again, the list keeps its columns.
        ViewGroup content = (ViewGroup) landscape.getParent();
        content.removeView(landscape);
        content.addView(landscape);
        assertTrue(Device.runUntil(() -> landscape.getWidth() > 0 && landscape.getChildCount() > 0));
        assertEquals(landscapeColumns, columns(landscape));
    }

    @Test
    public void downloaderTellsStatusLineOrReadErrorWithTheirCodes() {
        List<String> results = new ArrayList<>();
        Downloader.ResultListener listener = new Downloader.ResultListener() {
            @Override
            public void onDownloaded(SongData data) {
                results.add(data.bytes.length + " bytes");
            }

            @Override
            public void onError(String message, int code) {
                results.add(code + " " + message);
            }
        };
        // results are read right after these calls, so both reports must arrive before download
        // returns.
        Downloader.download(MusicHost.url("missing.mp3"), listener);
        Downloader.download("http://localhost:1/", listener);

        // A 404 is reported with code -3 and the status line as its message; a refused connection
        // gets code -1.
        assertEquals("-3 HTTP/1.1 404 Not Found", results.get(0));
        assertTrue(results.get(1), results.get(1).startsWith("-1 Connection refused"));
    }

    @Test
    public void trackInfoOfDataWithoutTagOrWithBrokenTagIsNull() {
        byte[] tagged = MusicHost.TRACKS.get("morning.mp3");
        assertNull(TrackInfo.read(new SongData(MusicHost.TRACKS.get("evening.mp3"))));
        // Only the first 30 bytes of a tagged track must also give null.
        assertNull(TrackInfo.read(new SongData(java.util.Arrays.copyOf(tagged, 30))));
    }

    /** Starts the page and waits until it lists its tracks. */
    private static RecyclerView startPage() {
        AudioplayerActivity page = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        // The list is taken as the first child of the content view.
        RecyclerView list = (RecyclerView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // Waits until rows exist and the list has a width, so view holders can be found.
        assertTrue(Device.runUntil(() -> list.getChildCount() > 0 && list.getWidth() > 0));
        return list;
    }

    private static void savePlaylist(String... files) throws Exception {
        Playlist playlist = new Playlist("test", "Test");
        // One array fills all four track fields, so their lengths always match.
        playlist.files = files;
        playlist.titles = files;
        playlist.descriptions = files;
        playlist.trackTypes = files;
        new Playlist.PlaylistStore(playlist).save(RuntimeEnvironment.getApplication(), "playlist.json");
    }

    private static RecyclerView tap(RecyclerView list, int position) {
        // The toast count is taken before the click, so only a new toast or the dialog ends the
        // wait.
        int toasts = ShadowToast.shownToastCount();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        assertTrue(Device.runUntil(() -> ShadowToast.shownToastCount() > toasts || Launcher.infoDialog() != null));
        return list;
    }

    private static AudioplayerActivity activity(RecyclerView list) {
        return (AudioplayerActivity) list.getContext();
    }

    private static String infoText() {
        return ((TextView) Launcher.infoDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static String[] titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Expects every row to be laid out; a row without a view holder here makes
            // findViewHolderForAdapterPosition return null.
            titles.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView).getText().toString());
        }
        return titles.toArray(new String[0]);
    }

    private static int columns(RecyclerView list) {
        // The span count is the number of columns the grid lays out.
        return ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
    }
}
