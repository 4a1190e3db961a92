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

/**
 * Manages Playlist operations on a separate thread.
 * Supports request queuing and broadcasts results.
 * Call methods of this class to submit work requests.
 */
public class Audioplayer_1584309153_e91335e1e8_PlaylistManager extends IntentService {

    // Holds reference to the current Playlist
    private static Playlist currentPlaylist = null;
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    // Local broadcaster used to send status information to listeners.
    private LocalBroadcastManager broadcaster;

    // Whether the current request has been cancelled
    private volatile boolean cancelled = false;

    // Used for loading
    private volatile Playlist.PlaylistStore store = null;

    // Used for expanding
    private volatile Playlist.PlaylistBuilder expander = null;

    // Current status of work being done on background thread.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Name of the shared preferences file holding the status
    private final static String PREFS_NAME = "net.ixvoro.musiic.song.ncs.Audioplayer_1584309153_e91335e1e8.PlaylistManager";

    // Prefix for intent (action) names
    private final static String ACTION_PREFIX = "net.ixvoro.musiic.song.ncs.Audioplayer_1584309153_e91335e1e8.PlaylistManager.";
    public static String getActionPrefix() { return ACTION_PREFIX; }

    // Names of intents
    private final static String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";       // load Playlist from file
    private final static String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";   // expand playlist
    private final static String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";       // save playlist to file
    private final static String ACTION_CANCEL_WORK = ACTION_PREFIX + "action.CANCEL";       // cancel loading or expanding playlist

    // Names of extras
    private final static String EXTRA_PREFIX = "net.ixvoro.musiic.song.ncs.PlaylistManager.extra.";
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Key of the status in shared preferences
    private final static String PREF_STATUS = "STATUS";

    // Broadcast Intents we send after done loading or expanding
    private final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; // one of PlaylistStatus enum
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID"; // ID of playlist

    public Audioplayer_1584309153_e91335e1e8_PlaylistManager() {
        super("Audioplayer_1584309153_e91335e1e8_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The store is left running while saving so that onDestroy does not mark an in-progress write
     * as cancelled; only a load or an expansion is interrupted here.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && store != null &&
                (store.isRunning() || store.isPending())) {
            store.state = Playlist.PlaylistStore.State.CANCELLED; // tell store it was cancelled
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles CANCEL requests right away so that loading or expanding
     * a playlist can be cancelled while it is being done.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL intent cancels loading or expanding the playlist
        // and then stops the service.
        if (intent != null && ACTION_CANCEL_WORK.equals(intent.getAction())) {
            // This flag is read by onHandleIntent after the worker thread finishes, so a cancel
            // that arrives between steps is still seen there.
            cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistStore.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping here does not end the current onHandleIntent call; the worker thread
            // returns once it sees the cancelled state.
            stopSelf();
        }
        // CANCEL intents are passed to the super call too, so they are queued like any other
        // request; onHandleIntent matches no action for them and ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without this extra, a file older than 86400000 ms (one day) counts as stale; a value
            // of zero or below means it never expires.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // expires after 1 day
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation is checked before the null test so that a cancelled load reports
            // CANCELLED_LOADING rather than NOT_LOADED.
            if (cancelled || (store != null && store.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {   // cancelled
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            else if (playlist == null) {  // error loading playlist
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status set inside loadPlaylist (NOT_FOUND, STALE or ERROR_LOADING) is sent so
                // that listeners can tell why nothing was loaded.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            }
            if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist is stored before the broadcast is sent, so a listener that calls
                // getCurrentPlaylist sees the new one.
                setCurrentPlaylist(playlist);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(broadcastIntent);
            }
            return; // loaded playlist
        }
        else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = getCurrentPlaylist();
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return; // playlist is null
            }
            final String playlistId = playlist.id;
            final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            // The track types are optional: without their ID they are left blank.
            final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); // will be 0 if no such resource was specified
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, so saving may be requested with no file;
            // savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlist.id);
                return;
            }
            else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesId);
                        String[] titles = resources.getStringArray(titlesId);
                        String[] descriptions = resources.getStringArray(descriptionsId);
                        String[] trackTypes = trackTypesId != 0 ? resources.getStringArray(trackTypesId)
                                : Collections.nCopies(files.length, "").toArray(new String[0]);
                        expander.properties = playlist.properties;  // copy properties
                        expander.metadata = playlist.metadata;      // copy metadata
                        expander.options = playlist.options;        // copy options
                        expander.extras = playlist.extras;          // copy extras
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // This test comes before the null test so that a cancelled expansion reports
            // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistId);
                return; // cancelled
            } else if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, playlistId);
                return; // unable to expand
            }
            // Expanding was successful
            setStatus(PlaylistStatus.EXPANDED);

            // The playlist passed here is the one from before expansion; setCurrentPlaylist
            // switches to the expanded one just below.
            AudioService.onPlaylistExpanded(playlist);

            if (expandedPlaylist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                setCurrentPlaylist(expandedPlaylist);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcaster.sendBroadcast(broadcastIntent);
            }
            // Saving runs on the same worker thread after the EXPANDED broadcast, so listeners
            // hear of expansion before the file is written.
            if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, filename);
            }
            return;
        }
        else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            return;
        }
    }

    /**
     * Loads playlist stored in named file.
     *
     * @param filename name of file
     * @param maxAge expiration time (milliseconds since last modified); never expires if <= 0
     * @return loaded playlist or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                long now = System.currentTimeMillis(); // current time
                // The time is taken before reading, so a slow read does not add to the file's
                // measured age.
                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    // See if we wish to use the saved playlist
                    long age = now - store.timestamp; // age of file in milliseconds
                    boolean expired = false; // if maxAge <= 0, it never expires
                    if (maxAge > 0) {
                        // A negative age means the file's timestamp lies in the future, and it is
                        // treated as expired.
                        expired = (age < 0 || age > maxAge);
                    }
                    if (expired) {
                        // A stale file leaves playlist null, so the caller sends NOT_LOADED with
                        // status STALE.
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
                // and continue with null playlist
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                // and continue with null playlist
            }
        }
        return playlist;
    }

    /**
     * Saves playlist in named file.
     *
     * @param filename name of file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // The new store replaces the field, so a later CANCEL or onDestroy acts on this store and
        // not on one left from loading.
        store = new Playlist.PlaylistStore(playlist);
        if (store == null) { // If we can't make this we're in big trouble!!
            return; // Can't do anything else, :(
        }
        try {
            store.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Stores status both in class variables and in shared preferences.
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    /**
     * Writes status to shared preference file.
     *
     * @param key
     * @param status
     */
    private void writeStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Reads status from shared preference file.
     *
     * @param context
     * @return
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // Note that we just store the status type name, and need
            // to convert it here to PlaylistStatus enum type.
            if (prefs.contains(PREF_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored name matches no
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Convenience method to check if we're currently expanding a playlist.
     * @return true if we are
     */
    static boolean isExpanding (ContextWrapper context) {
        // This reads the saved value, so it reports EXPANDING if the process ended during
        // expansion and the status was never updated.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Convenience method to check if we're currently loading or expanding a playlist.
     * @return true if we are
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        switch (status) {
            case LOADING:
            case EXPANDING:
                return true;
            default:
                return false;
        }
    }

    /**
     * Convenience method to check if we're currently saving or expanding a playlist.
     * @return true if we are
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        switch (status) {
            case SAVING:
            case EXPANDING:
                return true;
            default:
                return false;
        }
    }

    // Convenience method to create a LOAD intent.
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Audioplayer_1584309153_e91335e1e8_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check, so a LOAD made here accepts a saved file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // will never expire
        return intent;
    }

    /**
     * Sends a BROADCAST_PLAYLIST_SAVED broadcast with the filename
     * so that listeners can use this to know when file was done being saved.
     *
     * @param filename
     */
    private void sendSavedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends a BROADCAST_ERROR broadcast as a result of an error.
     *
     * @param filename name of file or null if not used
     * @param playlistId ID of playlist or null if not used
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field, so setStatus must be called before this to send the
        // right reason.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
