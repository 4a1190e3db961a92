/*
 * Runs playlist LOAD, EXPAND and SAVE requests one intent at a time on the IntentService worker
 * thread, choosing the work by the action string built from getActionPrefix. Each step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences through setStatus, so
 * readStatus and the is helpers can check progress from other components. Outcomes go out as local
 * broadcasts. Loaded and expanded playlists also become the static current playlist, which EXPAND
 * and SAVE read, so a LOAD or setCurrentPlaylist must come before them. A CANCEL intent is handled
 * in onStartCommand on the main thread, ahead of any queued work.
 */
package net.ixvoro.musiic.song.ncs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;

public class Audioplayer_1584310843_5c55d2f384_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance. It is set only by setCurrentPlaylist, which
     * runs when a loaded or expanded playlist is broadcast or when another class calls it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread; broadcastError and broadcastPlaylistNotLoaded copy its name into their
     * intents.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the store of the latest load or save, so CANCEL and onDestroy can flag it cancelled;
     * each loadPlaylist or savePlaylist call replaces it.
     */
    private volatile Playlist.PlaylistStore playlistStorage;
    /**
     * Builder of the latest EXPAND, kept only so it can be cancelled from the main thread while
     * tracks are being added.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by CANCEL and not cleared anywhere in this class, so this instance reports every later
     * LOAD or EXPAND as cancelled.
     */
    private volatile boolean cancelled;

    public Audioplayer_1584310843_5c55d2f384_PlaylistManager() {
        // The name given to super becomes the name of the IntentService worker thread.
        super("Audioplayer_1584310843_5c55d2f384_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist currentPlaylist_) {
        currentPlaylist = currentPlaylist_;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so it has to be set here, before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The status check reads the value last written by the worker thread; only a store or builder
     * that is running or pending is touched.
     */
    @Override
    public void onDestroy() {
        // Cancel any pending I/O on the playlist file unless it is being saved
        if (status != PlaylistStatus.SAVING && playlistStorage != null && (playlistStorage.isRunning() || playlistStorage.isPending())) {
            playlistStorage.state = Playlist.PlaylistStore.State.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL flags the work in progress at
     * once instead of waiting behind it. The intent is still passed to super and queued, where
     * onHandleIntent's CANCEL branch does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // To cancel this service, send the CANCEL intent action
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;

            // Cancel any pending I/O on the playlist file
            if (playlistStorage != null) {
                playlistStorage.state = Playlist.PlaylistStore.State.CANCELLED;
            };
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }

            // Always stop if cancelled!
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so there is no work to choose.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if ((getActionPrefix() + "action.LOAD").equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra("net.ixvoro.musiic.song.ncs.PlaylistManager.extra.FILENAME");
            // With no extra the limit is one day (24 × 60 × 60 × 1000 = 86400000 ms);
            // createLoadIntent passes 0, which loadPlaylist treats as no limit.
            final long maxPlaylistAgeMs = intent.getLongExtra("net.ixvoro.musiic.song.ncs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            // The status is set before broadcasting because broadcastError copies the current
            // status into the intent.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself and returns null
            // for every outcome but FRESH.
            final Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMs);

            // Checked after loading because CANCEL can arrive on the main thread during the load;
            // it replaces any result, even a loaded playlist.
            if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                broadcastPlaylistLoaded(filename, playlist);

            } else {
                // The not-loaded broadcast carries the status loadPlaylist left, letting receivers
                // tell a stale file from a missing or unreadable one.
                broadcastPlaylistNotLoaded(filename);
            }

        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // EXPAND only works on the static current playlist, so it fails with ERROR_EXPANDING
            // until a load or setCurrentPlaylist has supplied one.
            final Playlist playlist = getCurrentPlaylist();

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = playlist.id;
            // A missing resource id arrives as 0, and getStringArray will throw when it is given
            // 0; the track types are optional and are left blank without theirs.
            final int filesResId = intent.getIntExtra("net.ixvoro.musiic.song.ncs.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("net.ixvoro.musiic.song.ncs.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("net.ixvoro.musiic.song.ncs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("net.ixvoro.musiic.song.ncs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("net.ixvoro.musiic.song.ncs.PlaylistManager.extra.FILENAME");
            // Saving needs the flag and a filename other than the empty string.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("net.ixvoro.musiic.song.ncs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            final Playlist expandedPlaylist;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                expandedPlaylist = null;
                return;

            } else {

                final Resources res = getResources();
                if (res != null) {
                    // Stored in the field before any tracks are added, so CANCEL or onDestroy can
                    // cancel the build while it runs.
                    playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                    if (playlistBuilder != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        // Without a resource the types are padded to the file count so the arrays
                        // line up: five files give five empty strings.
                        final String[] trackTypes = trackTypesResId != 0 ? res.getStringArray(trackTypesResId)
                                : Collections.nCopies(files.length, "").toArray(new String[0]);
                        // Only the tracks come from the resources; properties, metadata, options
                        // and extras are carried over from the current playlist.
                        playlistBuilder.properties = playlist.properties;
                        playlistBuilder.metadata = playlist.metadata;
                        playlistBuilder.options = playlist.options;
                        playlistBuilder.extras = playlist.extras;
                        expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();

                    } else {
                        expandedPlaylist = null;
                    }

                } else {
                    expandedPlaylist = null;
                }
            }

            // Rechecked after building because the builder can be cancelled from the main thread
            // while addTracks or build is running.
            if ((playlistBuilder != null && playlistBuilder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the playlist as it was before expansion; the broadcast
                // below then makes the expanded one current.
                AudioService.onPlaylistExpanded(playlist);
                broadcastPlaylistExpanded(expandedPlaylist);

                if (saveAfterExpanding) {
                    // Saving follows the broadcast, so receivers learn of EXPANDED before the
                    // status moves on to SAVING and SAVED.
                    savePlaylist(expandedPlaylist, filename);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {

            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current, which depends on the last load or expansion; a
            // null playlist or filename ends in ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra("net.ixvoro.musiic.song.ncs.PlaylistManager.extra.FILENAME"));

        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        }
    }

    /**
     * Reads the named file through a new PlaylistStore and returns its playlist only if it is
     * fresh; every other outcome returns null with the reason left in the status.
     */
    private Playlist loadPlaylist(final String filename, final long maxPlaylistAgeMs) {
        playlistStorage = new Playlist.PlaylistStore();
        if (playlistStorage == null) {
            return null;
        }

        try {
            // Taken before reading, so the age is measured from the start of the request and time
            // spent loading does not count.
            final long now = System.currentTimeMillis();
            playlistStorage.load(this, filename);
            // A cancelled load returns without changing the status; onHandleIntent then reports
            // CANCELLED_LOADING.
            if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
                if (playlistStorage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            final long playlist_age = now - playlistStorage.timestamp;
            // A zero or negative limit accepts any age. Otherwise a timestamp in the future gives
            // a negative age and counts as stale; with the one-day default, a file saved 90000000
            // ms ago exceeds 86400000 ms and is STALE.
            if (maxPlaylistAgeMs <= 0 || (playlist_age >= 0 && playlist_age <= maxPlaylistAgeMs)){
                Playlist playlist = playlistStorage.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;

            } else {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

        } catch (final FileNotFoundException fileNotFound) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;

        } catch (final IOException ioException) {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Writes the playlist to the named file and broadcasts PLAYLIST_SAVED; a null playlist, a null
     * or empty filename, or an IOException ends in ERROR_SAVING plus an error broadcast carrying
     * the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean error = false;
        if (playlist != null &&
                filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Kept in the field so CANCEL can still reach it; onDestroy leaves it alone while the
            // status is SAVING.
            playlistStorage = new Playlist.PlaylistStore(playlist);
            if (playlistStorage == null) {
                return;
            }

            try {
                playlistStorage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error reporting below.
                return;

            } catch (final IOException ioException) {
                ioException.printStackTrace();
                error = true;
            }

        } else {
            error = true;
        }

        if(error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds this instance's broadcasts, and the stored copy serves readStatus in other
     * components.
     */
    private void setStatus(final PlaylistStatus playlistStatus) {
        status = playlistStatus;
        persistStatus("STATUS", playlistStatus);
    }

    private void persistStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences prefs = getSharedPreferences("net.ixvoro.musiic.song.ncs.Audioplayer_1584310843_5c55d2f384.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        final SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null) {
            return;
        }

        prefsEditor.putString(key, playlistStatus.name());
        // commit writes synchronously on the worker thread, so the new status is stored before any
        // broadcast that follows it.
        prefsEditor.commit();
    }

    /**
     * Returns UNKNOWN until a status has been written. Nothing here resets the stored value when
     * the service stops, so LOADING, SAVING or EXPANDING can stay stored after the service is
     * gone.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences("net.ixvoro.musiic.song.ncs.Audioplayer_1584310843_5c55d2f384.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
     * broadcast.ERROR, so senders and receivers must build them the same way.
     */
    public static String getActionPrefix() {
        return "net.ixvoro.musiic.song.ncs.Audioplayer_1584310843_5c55d2f384.PlaylistManager.";
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audioplayer_1584310843_5c55d2f384_PlaylistManager.class);
        loadIntent.putExtra("net.ixvoro.musiic.song.ncs.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 switches off the staleness check, so any readable saved playlist
        // loads.
        loadIntent.putExtra("net.ixvoro.musiic.song.ncs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent playlistSavedBrdcstIntent = new Intent();
        playlistSavedBrdcstIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        playlistSavedBrdcstIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedBrdcstIntent.putExtra("net.ixvoro.musiic.song.ncs.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(playlistSavedBrdcstIntent);
    }

    /**
     * Carries the status field, so callers set the status first; filename and playlist id are
     * added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent playlistErrorBrdcstIntent = new Intent();
        playlistErrorBrdcstIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        playlistErrorBrdcstIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistErrorBrdcstIntent.putExtra("net.ixvoro.musiic.song.ncs.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            playlistErrorBrdcstIntent.putExtra("net.ixvoro.musiic.song.ncs.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            playlistErrorBrdcstIntent.putExtra("net.ixvoro.musiic.song.ncs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(playlistErrorBrdcstIntent);
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            final Intent playlistLoadedBrdcstIntent = new Intent();
            playlistLoadedBrdcstIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            playlistLoadedBrdcstIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes current before the broadcast is sent, so a receiver calling
            // getCurrentPlaylist gets this one.
            setCurrentPlaylist(playlist);
            playlistLoadedBrdcstIntent.putExtra("net.ixvoro.musiic.song.ncs.PlaylistManager.extra.FILENAME", filename);
            playlistLoadedBrdcstIntent.putExtra("net.ixvoro.musiic.song.ncs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(playlistLoadedBrdcstIntent);
        }
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent playlistExpandedBrdcstIntent = new Intent();
            playlistExpandedBrdcstIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            playlistExpandedBrdcstIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            playlistExpandedBrdcstIntent.putExtra("net.ixvoro.musiic.song.ncs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(playlistExpandedBrdcstIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent playlistNotLoadedBrdcstIntent = new Intent();
        playlistNotLoadedBrdcstIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        playlistNotLoadedBrdcstIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistNotLoadedBrdcstIntent.putExtra("net.ixvoro.musiic.song.ncs.PlaylistManager.extra.STATUS", status.name());
        playlistNotLoadedBrdcstIntent.putExtra("net.ixvoro.musiic.song.ncs.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(playlistNotLoadedBrdcstIntent);
    }

}
