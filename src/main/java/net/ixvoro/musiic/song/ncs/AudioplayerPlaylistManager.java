/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each result through local broadcasts. Every step records a PlaylistStatus both
 * in a volatile field and in private SharedPreferences, so static helpers such as readStatus can
 * answer from any ContextWrapper without a service instance. The static currentPlaylist links the
 * actions: LOAD stores its result there, and EXPAND and SAVE work on whatever it holds, so a load
 * or setCurrentPlaylist must come first. CANCEL is caught in onStartCommand on the main thread,
 * and it stops work already in progress through volatile flags and the live store or builder.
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

public class AudioplayerPlaylistManager extends IntentService
{
    /**
     * All action and broadcast names are built on this prefix. getActionPrefix exposes it so
     * receivers can match the same strings.
     */
    private static final String ACTION_PREFIX =
            "net.ixvoro.musiic.song.ncs.Audioplayer_1584310196_cb6f61d161.PlaylistManager.";

    /**
     * Name of the preferences file that holds the single "STATUS" entry.
     */
    private static final String PREFS_NAME =
            "net.ixvoro.musiic.song.ncs.Audioplayer_1584310196_cb6f61d161.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extras use a separate prefix. The same keys appear both in incoming intents and in outgoing
     * broadcasts, for example EXTRA_FILENAME.
     */
    private static final String EXTRA_PREFIX =
            "net.ixvoro.musiic.song.ncs.PlaylistManager.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in int arithmetic. It applies only
     * when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Static so it outlives each service instance. LOAD and EXPAND replace it with their result
     * just before they broadcast.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * The status is written on the worker thread and read in onDestroy and broadcastError. It is
     * volatile so every thread sees the latest value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These fields hold the store and builder in use, so onStartCommand and onDestroy on the main
     * thread can cancel them while the worker runs.
     */
    private volatile Playlist.PlaylistStore playlistStore = null;
    private volatile Playlist.PlaylistBuilder playlistExpander = null;
    /**
     * Once set, nothing in this class clears the flag, so every later intent this instance handles
     * sees it.
     */
    private volatile boolean cancelled = false;

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        AudioplayerPlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public AudioplayerPlaylistManager()
    {
        super("AudioplayerPlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast goes through this manager, so it must exist before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The store is marked cancelled only when the status is not SAVING, so a save still under
        // way is not cut short by destruction. An expansion is cancelled regardless.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
        {
            playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Handled here because the queue runs intents one at a time. A CANCEL sent only to
        // onHandleIntent would wait behind the very work it should stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if (playlistStore != null)
            {
                playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
            }

            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }

            stopSelf();
        }

        // The superclass still queues every intent, including CANCEL, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is recorded first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                Playlist playlist = null;

                // A null or empty filename skips loading and yields ERROR_LOADING. broadcastError
                // still adds an empty name, because it omits only null.
                if (filename != null && ! "".equals(filename))
                {
                    playlist = loadPlaylist(filename, max_age_millisecs);

                    // Cancellation is checked after loading and wins over any result, so a
                    // playlist loaded just before a cancel is dropped and not stored.
                    if (cancelled ||
                            (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast is sent, so receivers
                            // calling getCurrentPlaylist see the new playlist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // A null result without cancellation carries the status loadPlaylist left
                        // behind, such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell
                        // these cases apart.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist compressed_playlist = null;
                Resources resources = null;

                // Expansion needs a playlist already in currentPlaylist. If it is null,
                // ERROR_EXPANDING is broadcast without an id.
                compressed_playlist = AudioplayerPlaylistManager.currentPlaylist;

                if (compressed_playlist != null)
                {
                    String playlist_id = compressed_playlist.id;

                    // Resource ids default to 0 when absent, and getStringArray then fails with
                    // Resources.NotFoundException, which is not caught here; the track types are
                    // optional and are left blank without theirs.
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the boolean extra to be true. With a null
                    // filename it is still attempted, and savePlaylist then reports ERROR_SAVING.
                    boolean save_after_expanding = (! "".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expanded_playlist = null;

                    // A cancel that arrived before the work starts ends the intent at once with
                    // CANCELLED_EXPANDING.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, compressed_playlist.id);
                        return;
                    }
                    else if (compressed_playlist != null &&
                            (resources = getResources()) != null)
                    {
                        // The builder goes into the field before the tracks are added, so a
                        // concurrent cancel can reach it while addTracks runs.
                        playlistExpander =
                                new Playlist.PlaylistBuilder(compressed_playlist.id, compressed_playlist.name);

                        if (playlistExpander != null)
                        {
                            String[] files = resources.getStringArray(files_res_id);
                            String[] titles = resources.getStringArray(titles_res_id);
                            String[] descriptions = resources.getStringArray(descriptions_res_id);
                            // Without a track-types resource, blank types are made to match the
                            // files. For example, 3 files give {"", "", ""}.
                            String[] track_types = track_types_res_id != 0 ? resources.getStringArray(track_types_res_id)
                                    : Collections.nCopies(files.length, "").toArray(new String[0]);
                            // Properties, metadata, options and extras are taken over from the
                            // compressed playlist, so the expanded one keeps them.
                            playlistExpander.properties = compressed_playlist.properties;
                            playlistExpander.metadata = compressed_playlist.metadata;
                            playlistExpander.options = compressed_playlist.options;
                            playlistExpander.extras = compressed_playlist.extras;
                            expanded_playlist = playlistExpander
                                    .addTracks(files, titles, descriptions, track_types)
                                    .build();
                        }
                    }

                    // The cancel check comes before the result check, so a cancelled build is
                    // reported as cancelled even if it returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                    else if (expanded_playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is handed the compressed playlist, before currentPlaylist
                        // is replaced by the expanded one.
                        AudioService.onPlaylistExpanded(compressed_playlist);
                        if (expanded_playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expanded_playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving happens only after the expanded broadcast, and its outcome
                        // arrives in a separate SAVED or ERROR broadcast.
                        if (save_after_expanding)
                        {
                            savePlaylist(expanded_playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVE writes the static currentPlaylist. If none is set, the result is
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(AudioplayerPlaylistManager.currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the stored playlist only when loading succeeded and, if a positive maximum age is
     * given, the playlist is not stale. In every other case it returns null and sets a status
     * telling why.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs)
    {
        Playlist playlist = null;
        // The new store goes into the field, so a cancel arriving during load can mark it.
        playlistStore = new Playlist.PlaylistStore();

        if (playlistStore != null)
        {
            try
            {
                // The current time is read before loading, so time spent reading the file does not
                // add to the measured age.
                long current_time_millisecs = System.currentTimeMillis();
                playlistStore.load(this, filename);

                if (! playlistStore.isCancelled() &&
                        ! playlistStore.hasFailed())
                {
                    // Example: a playlist saved 90,000,000 ms ago, checked against the one-day
                    // default of 86,400,000, is STALE. With a maximum age of 0, the check is
                    // skipped.
                    long age_millisecs = current_time_millisecs - playlistStore.timestamp;

                    // a positive maximum age rejects saved playlists that are too old or dated in the future
                    if (max_age_millisecs > 0 &&
                            (age_millisecs < 0 || age_millisecs > max_age_millisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists. Stale ones are neither
                        // returned nor announced.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (playlistStore.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves only a non-null playlist to a non-empty filename. Otherwise, or when writing throws
     * IOException, it sets ERROR_SAVING and broadcasts an error.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null &&
                filename != null &&
                ! "".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field with a store wrapping the playlist. While the status is SAVING,
            // onDestroy leaves this store alone.
            playlistStore = new Playlist.PlaylistStore(playlist);

            if (playlistStore == null)
            {
                return;
            }

            try
            {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here keeps a successful save from reaching the error path below.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes to the field and to preferences together. broadcastError reads the
     * field, so the status must be set before any error broadcast.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(final String pref_key, final PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(pref_key, status.name());
                // commit writes synchronously on the calling thread, so readStatus in another
                // component sees the value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored name that does not match a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context_wrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context_wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context_wrapper)
    {
        return (readStatus(context_wrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context_wrapper)
    {
        PlaylistStatus status = readStatus(context_wrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Both of these helpers read the stored status, so they also answer when no service instance
     * is running.
     */
    static boolean isSavingOrExpanding(ContextWrapper context_wrapper)
    {
        PlaylistStatus status = readStatus(context_wrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * The maximum age is set to 0, which turns off the staleness check, so a file loaded this way
     * is never rejected for its age.
     */
    static Intent createLoadIntent(
            Context context,
            String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The current status goes into the broadcast. The filename and playlist id are each added only
     * when they are not null, so receivers must handle both being absent.
     */
    private void broadcastError(String filename, String playlist_id)
    {
        Intent intent = new Intent();
        intent.setAction(AudioplayerPlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlist_id != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }

        broadcastManager.sendBroadcast(intent);
    }
}
