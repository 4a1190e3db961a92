/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist from a file, EXPAND adds tracks from string-array resources to the current playlist,
 * and SAVE writes the current playlist to a file. Each step records a PlaylistStatus in a volatile
 * field and in private SharedPreferences, so other components can poll it through the static
 * getStatus helpers. Each outcome is reported by a local broadcast carrying the filename, playlist
 * id or status name. The loaded or expanded playlist sits in a static field that EXPAND and SAVE
 * read, so a LOAD or a setCurrentPlaylist call must come first. CANCEL is handled in
 * onStartCommand on the main thread and sets flags that the worker checks after loading and after
 * building.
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

public class Audioplayer_1584309820_61e711ff20_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are built from getPrefix(), but the extras spell out a different
     * literal prefix, so changing getPrefix() does not rename them.
     */
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    public static final String EXTRA_FILENAME = "net.ixvoro.musiic.song.ncs.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.ixvoro.musiic.song.ncs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "net.ixvoro.musiic.song.ncs.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.ixvoro.musiic.song.ncs.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.ixvoro.musiic.song.ncs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.ixvoro.musiic.song.ncs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.ixvoro.musiic.song.ncs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "net.ixvoro.musiic.song.ncs.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "net.ixvoro.musiic.song.ncs.PlaylistManager.extra.STATUS";
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    /**
     * Equals getPrefix() without its trailing dot; it names the preferences file whose
     * SP_STATUS_KEY entry getStatus reads from any ContextWrapper.
     */
    public static final String SP_NAME = "net.ixvoro.musiic.song.ncs.Audioplayer_1584309820_61e711ff20.PlaylistManager";
    public static final String SP_STATUS_KEY = "STATUS";

    /**
     * Set in onCreate; every broadcast goes through it, so none can be sent before onCreate has
     * run.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read and cancel them on the main thread; each load or save replaces store, and each expand
     * replaces builder.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Static, so it outlives each service instance: the service stops when its queue drains, and a
     * later EXPAND or SAVE reads what an earlier LOAD stored here.
     */
    private static Playlist currentPlaylist;
    /**
     * Nothing in this class resets it, so once CANCEL arrives, later LOAD and EXPAND intents on
     * this instance also end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The status name in error and NOT_LOADED broadcasts is read from here, so setStatus must run
     * before those broadcasts are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1584309820_61e711ff20_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1584309820_61e711ff20_PlaylistManager");
    }

    /**
     * Lets other classes in the package install a playlist for EXPAND or SAVE without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a save in progress is not cancelled
        if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending()))
            store.state = Playlist.PlaylistStore.State.CANCELLED;
        // The builder has no exception for saving: any running or pending build is cancelled.
        if (builder != null && (builder.isRunning() || builder.isPending()))
            builder.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here, before queuing, because onHandleIntent would only reach it after
        // the current job had finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistStore.State.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            // Stopping the service leads to onDestroy, which checks the store and builder again.
            stopSelf();
        }
        // The CANCEL intent is still queued, but onHandleIntent has no branch for it and does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Status goes to LOADING, then loadPlaylist sets FRESH, STALE, NOT_FOUND or
            // ERROR_LOADING, and a returned playlist becomes currentPlaylist.
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // one day by default
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename fails here, before any store is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after the load returns, so a playlist that finishes loading after CANCEL
                // is dropped and currentPlaylist is left as it was.
                if (cancelled || (store != null && store.isCancelled()) ||
                        (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced only after the cancel check has passed, and before the
                        // broadcast, so receivers see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // No playlist: EXTRA_STATUS carries the reason loadPlaylist recorded, such as
                    // STALE or NOT_FOUND.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // The local copy shadows the static field, so this branch works on the playlist as
                // it was when EXPAND began, even if setCurrentPlaylist runs meanwhile.
                final Playlist currentPlaylist = Audioplayer_1584309820_61e711ff20_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                String currentPlaylistId = currentPlaylist.id;
                // The resource ids default to 0, so a missing extra makes getStringArray throw
                // Resources.NotFoundException; the track types are optional and are left blank
                // without theirs.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, and savePlaylist then rejects it with
                // ERROR_SAVING; an empty filename skips saving entirely.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                // This only sees a CANCEL that arrived before this point; a cancel during the
                // build is caught through builder.isCancelled() below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // A new builder for each EXPAND, stored in the field so that
                        // onStartCommand and onDestroy can cancel it while it builds.
                        builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                        if (builder != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = trackTypesResId != 0 ? resources.getStringArray(trackTypesResId)
                                    : Collections.nCopies(files.length, "").toArray(new String[0]);
                            // The current playlist's four settings are carried onto the builder
                            // before the tracks are added and build() runs.
                            builder.properties = currentPlaylist.properties;
                            builder.metadata = currentPlaylist.metadata;
                            builder.options = currentPlaylist.options;
                            builder.extras = currentPlaylist.extras;
                            playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked before the null test, so a cancelled build reports CANCELLED_EXPANDING
                // rather than ERROR_EXPANDING, even if build() returned a playlist.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, currentPlaylistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast, so a receiver that calls getCurrentPlaylist
                        // gets the expanded playlist.
                        Audioplayer_1584309820_61e711ff20_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        // Runs on the same worker thread after the EXPANDED broadcast, so status
                        // moves on to SAVING and then SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, currentPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static field holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Returns a playlist only if the load succeeds, the store is neither cancelled nor failed, and
     * the store is young enough; otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // Read before load(), so the time the load takes is not counted in the age.
                final long now = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    long age = now - store.timestamp;
                    // A max age of 0 or less turns the check off, which createLoadIntent relies
                    // on; a negative age, meaning a timestamp after now, counts as stale. Example:
                    // max 86400000 and age 90000000 give STALE and null.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Any path that misses the successful return (null playlist, null or empty filename, or an
     * IOException from save) falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new store stands while status is SAVING, which is why onDestroy leaves it
            // running.
            store = new Playlist.PlaylistStore(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    /**
     * Persisted on every change, so getStatus in another component sees each step as it happens.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(SP_STATUS_KEY, status);
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(SP_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously; every caller runs on the worker thread, so the
                // main thread is not blocked.
                editor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = contextWrapper.getSharedPreferences(SP_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains(SP_STATUS_KEY)) {
            String status = sp.getString(SP_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * These helpers read the persisted value, so they show the last step recorded, not whether the
     * service is running now.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audioplayer_1584309820_61e711ff20_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1584309820_61e711ff20_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so this load accepts a stored playlist of
        // any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Status is always included; filename and playlist id are added only when non-null, so
     * receivers must handle either being absent.
     */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Static, so the static constant initializers above can call it during class initialization.
     */
    public static String getPrefix() {
        return "net.ixvoro.musiic.song.ncs.Audioplayer_1584309820_61e711ff20.PlaylistManager.";
    }
}
