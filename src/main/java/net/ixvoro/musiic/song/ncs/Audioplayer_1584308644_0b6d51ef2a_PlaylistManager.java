/*
 * Runs playlist load, expand and save requests, chosen by intent action, one at a time on the
 * IntentService worker thread. Each step records a PlaylistStatus both in the status field and in
 * shared preferences, so the static is... helpers can follow progress from other components. Each
 * outcome goes out as a local broadcast carrying the file name, the playlist id or the status. The
 * static currentPlaylist holds the last loaded or expanded playlist and is the input to expand and
 * save, so a load or setCurrentPlaylist must come first. Cancel requests are handled in
 * onStartCommand, ahead of the worker queue.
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

public class Audioplayer_1584308644_0b6d51ef2a_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy on the main
     * thread read it to cancel it.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Replaced on every load and save, so it refers to the store of the most recent of those jobs.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a cancel intent and read by the worker between steps of a load or
     * expand.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a service instance; IntentService stops itself once its queue is
     * empty.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1584308644_0b6d51ef2a_PlaylistManager() {
        super("Audioplayer_1584308644_0b6d51ef2a_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1584308644_0b6d51ef2a_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1584308644_0b6d51ef2a_PlaylistManager.currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this, and onCreate runs before any intent reaches
        // onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store used for saving is left running so that destroying the service does not cut off
        // a save; loads and expansions still in progress are cancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // a job already running in onHandleIntent instead of waiting behind it.
        if ((intent != null) && Audioplayer_1584308644_0b6d51ef2a_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued here, and its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent != null)) {
            final String action = intent.getAction();
            if (Audioplayer_1584308644_0b6d51ef2a_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(Audioplayer_1584308644_0b6d51ef2a_PlaylistManager.EXTRA_FILENAME);
                // Without the extra the limit is one day; createLoadIntent sends 0, which turns
                // the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(Audioplayer_1584308644_0b6d51ef2a_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((fileName != null) && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation is checked first, because a cancelled store also returns null
                    // and would otherwise be reported as PLAYLIST_NOT_LOADED.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        Intent newIntent = new Intent();
                        newIntent.setAction(ACTION_PLAYLIST_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on success, and the status stays
                        // FRESH as loadPlaylist left it.
                        Audioplayer_1584308644_0b6d51ef2a_PlaylistManager.currentPlaylist = playlist;
                        newIntent.putExtra(EXTRA_FILENAME, fileName);
                        newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(newIntent);
                    } else {
                        Intent newIntent = new Intent();
                        newIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING, as set in loadPlaylist.
                        newIntent.putExtra(EXTRA_STATUS, status.name());
                        newIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                } else {
                    // Reached when the file name extra is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (Audioplayer_1584308644_0b6d51ef2a_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // Kept so error broadcasts can name the playlist the expansion started from.
                    final String prevPlaylistId = currentPlaylist.id;
                    // A missing resource id arrives as 0, and getStringArray(0) throws
                    // Resources.NotFoundException; the track types are optional and are left blank
                    // without theirs.
                    final int filesArrayResId = intent.getIntExtra(Audioplayer_1584308644_0b6d51ef2a_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayResId = intent.getIntExtra(Audioplayer_1584308644_0b6d51ef2a_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayResId = intent.getIntExtra(Audioplayer_1584308644_0b6d51ef2a_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayResId = intent.getIntExtra(Audioplayer_1584308644_0b6d51ef2a_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(Audioplayer_1584308644_0b6d51ef2a_PlaylistManager.EXTRA_FILENAME);
                    // Saving happens only when the extra asks for it; it defaults to false.
                    final boolean saveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra(Audioplayer_1584308644_0b6d51ef2a_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist newPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist != null ? currentPlaylist.id : null);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so a cancel intent or onDestroy can stop it
                            // while addTracks runs.
                            playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesArrayResId);
                                final String[] titles = resources.getStringArray(titlesArrayResId);
                                final String[] descriptions = resources.getStringArray(descriptionsArrayResId);
                                // Without a track types resource, blank types are made to match
                                // the file count; for example, three files give {"", "", ""}.
                                final String[] trackTypes = trackTypesArrayResId != 0 ? resources.getStringArray(trackTypesArrayResId)
                                        : Collections.nCopies(files.length, "").toArray(new String[0]);
                                // Seeding the builder with the current arrays makes addTracks
                                // append the resource tracks after the existing ones.
                                playlistExpander.files = currentPlaylist.files; playlistExpander.titles = currentPlaylist.titles;
                                playlistExpander.descriptions = currentPlaylist.descriptions; playlistExpander.trackTypes = currentPlaylist.trackTypes;
                                newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked before newPlaylist, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, prevPlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service is told here, before the static field is replaced two steps
                        // later, so it gets the playlist object as it was before the tracks were
                        // added.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        Intent newIntent = new Intent();
                        newIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_1584308644_0b6d51ef2a_PlaylistManager.currentPlaylist = newPlaylist;
                        newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(newIntent);
                        if (saveAfterExpanding) {
                            // The save runs after the EXPANDED broadcast, so receivers hear of the
                            // expansion before PLAYLIST_SAVED or an error.
                            savePlaylist(newPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, prevPlaylistId);
                    }
                } else {
                    // No playlist has been loaded or set, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Audioplayer_1584308644_0b6d51ef2a_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared playlist; a null playlist or a missing file name ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(Audioplayer_1584308644_0b6d51ef2a_PlaylistManager.EXTRA_FILENAME));
            } else if (Audioplayer_1584308644_0b6d51ef2a_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the stored playlist only when it loaded without cancellation or failure and is fresh
     * enough; in every other case it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Assigned to the field before load starts so a cancel intent can reach it mid-load.
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward the age.
                final long currentTime = System.currentTimeMillis();
                playlistStore.load(this, fileName);
                // A store that was cancelled but did not fail leaves the status at LOADING; the
                // caller then sees the cancellation and reports CANCELLED_LOADING.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    playlist = null;
                    if (playlistStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    final long age = currentTime - playlistStore.timestamp;
                    // A limit of 0 or less accepts any age; for example, with timestamp 1000,
                    // current time 5000 and limit 3000, the age is 4000 and the result is STALE. A
                    // timestamp later than the current time gives a negative age, which is STALE
                    // whenever a limit is set.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told only about playlists that passed the age
                        // check.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a new store and reports PLAYLIST_SAVED or an error with the file
     * name; a null playlist or a null or empty name fails without touching the store.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (((playlist != null)) && (fileName != null) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The status is already SAVING when this store is assigned, which is what keeps
            // onDestroy from cancelling it.
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the stored preference always hold
     * the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences pref = this.getSharedPreferences(Audioplayer_1584308644_0b6d51ef2a_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
        if (pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows it.
                editor.commit();
            }
        }
    }

    /**
     * Reads the last committed status, which remains in preferences after the service stops; it is
     * UNKNOWN when none was ever written.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences pref = contextWrapper.getSharedPreferences(Audioplayer_1584308644_0b6d51ef2a_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
        if (pref != null && pref.contains(PREFS_STATUS)) {
            // Enum.valueOf throws IllegalArgumentException if the stored string is not a constant
            // name.
            status = PlaylistStatus.valueOf(pref.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Each of these helpers reads the preference once, so it sees a single snapshot of the status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The max age of 0 turns off the staleness check, so a stored playlist loads whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audioplayer_1584308644_0b6d51ef2a_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1584308644_0b6d51ef2a_PlaylistManager.class);
        intent.putExtra(Audioplayer_1584308644_0b6d51ef2a_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1584308644_0b6d51ef2a_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String fileName) {
        Intent newIntent = new Intent();
        newIntent.setAction(ACTION_PLAYLIST_SAVED);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(newIntent);
    }

    /**
     * Carries the current status so receivers can tell the cause apart; the file name and playlist
     * id are added only when present.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent newIntent = new Intent();
        newIntent.setAction(ACTION_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            newIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(newIntent);
    }

    // One day.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    private static final String PREFIX;
    private static final String ACTION_LOAD;
    private static final String ACTION_EXPAND;
    private static final String ACTION_SAVE;
    private static final String ACTION_CANCEL;
    private static final String ACTION_ERROR;
    private static final String ACTION_PLAYLIST_LOADED;
    private static final String ACTION_PLAYLIST_NOT_LOADED;
    private static final String ACTION_PLAYLIST_EXPANDED;
    private static final String ACTION_PLAYLIST_SAVED;
    private static final String EXTRA_STATUS;
    private static final String EXTRA_FILENAME;
    private static final String EXTRA_MAX_AGE_MILLISECS;
    private static final String EXTRA_FILES_RES_ID;
    private static final String EXTRA_TITLES_RES_ID;
    private static final String EXTRA_DESCRIPTIONS_RES_ID;
    private static final String EXTRA_TRACK_TYPES_RES_ID;
    private static final String EXTRA_SAVE_AFTER_EXPANDING;
    private static final String EXTRA_PLAYLIST_ID;
    private static final String PREFS_NAME;
    private static final String PREFS_STATUS;

    static {
        // Action strings and the preferences file name build on this prefix; the extra keys use
        // their own fixed package string.
        PREFIX = "net.ixvoro.musiic.song.ncs.Audioplayer_1584308644_0b6d51ef2a";
        ACTION_LOAD = PREFIX + ".PlaylistManager.action.LOAD";
        ACTION_EXPAND = PREFIX + ".PlaylistManager.action.EXPAND";
        ACTION_SAVE = PREFIX + ".PlaylistManager.action.SAVE";
        ACTION_CANCEL = PREFIX + ".PlaylistManager.action.CANCEL";
        ACTION_ERROR = PREFIX + ".PlaylistManager.broadcast.ERROR";
        ACTION_PLAYLIST_LOADED = PREFIX + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
        ACTION_PLAYLIST_NOT_LOADED = PREFIX + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        ACTION_PLAYLIST_EXPANDED = PREFIX + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        ACTION_PLAYLIST_SAVED = PREFIX + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
        EXTRA_STATUS = "net.ixvoro.musiic.song.ncs.PlaylistManager.extra.STATUS";
        EXTRA_FILENAME = "net.ixvoro.musiic.song.ncs.PlaylistManager.extra.FILENAME";
        EXTRA_MAX_AGE_MILLISECS = "net.ixvoro.musiic.song.ncs.PlaylistManager.extra.MAX_AGE_MILLISECS";
        EXTRA_FILES_RES_ID = "net.ixvoro.musiic.song.ncs.PlaylistManager.extra.FILES_RES_ID";
        EXTRA_TITLES_RES_ID = "net.ixvoro.musiic.song.ncs.PlaylistManager.extra.TITLES_RES_ID";
        EXTRA_DESCRIPTIONS_RES_ID = "net.ixvoro.musiic.song.ncs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        EXTRA_TRACK_TYPES_RES_ID = "net.ixvoro.musiic.song.ncs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        EXTRA_SAVE_AFTER_EXPANDING = "net.ixvoro.musiic.song.ncs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        EXTRA_PLAYLIST_ID = "net.ixvoro.musiic.song.ncs.PlaylistManager.extra.PLAYLIST_ID";
        PREFS_NAME = PREFIX + ".PlaylistManager";
        PREFS_STATUS = "STATUS";
    }

    /**
     * Returns a prefix shared by every action string above; for example, ACTION_LOAD equals this
     * value plus "action.LOAD". The extra keys do not start with it.
     */
    public static String getActionPrefix() {
        return (Audioplayer_1584308644_0b6d51ef2a_PlaylistManager.PREFIX + ".PlaylistManager.");
    }
}
