/*
 * Loads, expands and saves playlists on the IntentService worker thread, reporting each step as a
 * status kept both in a field and in shared preferences, and each outcome as a local broadcast.
 * onHandleIntent dispatches on the LOAD, EXPAND and SAVE actions: LOAD reads a file through a
 * PlaylistStore, EXPAND rebuilds the current playlist with tracks from resource string arrays
 * through a PlaylistBuilder, and SAVE writes the current playlist. The static currentPlaylist
 * links these steps: LOAD and EXPAND replace it, while EXPAND and SAVE read it, so they need an
 * earlier load or setCurrentPlaylist. CANCEL is handled in onStartCommand on the main thread, so
 * it can stop a store or builder that the worker is running.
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

public class PlaylistManager extends IntentService
{
    /**
     * Common root for the preferences file name, the action names and the broadcast names; extra
     * keys use EXTRA_PREFIX instead, so senders and receivers must use these constants rather than
     * rebuild the keys.
     */
    private static final String PREFIX = "net.ixvoro.musiic.song.ncs.Audioplayer_1584310521_eee160ee71.";
    private static final String PREFERENCES_NAME = PREFIX + "PlaylistManager";

    /**
     * Actions are this prefix plus LOAD, EXPAND, SAVE or CANCEL; broadcasts are BROADCAST_PREFIX
     * plus PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR.
     */
    private static final String ACTION_PREFIX = PREFIX + "PlaylistManager.action.";
    private static final String BROADCAST_PREFIX = PREFIX + "PlaylistManager.broadcast.";
    private static final String KEY_STATUS = "STATUS";

    private static final String EXTRA_PREFIX = "net.ixvoro.musiic.song.ncs.PlaylistManager.extra.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives each service instance and is shared with any caller of
     * getCurrentPlaylist; it is written on the worker thread.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The fields below are volatile because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set by CANCEL it is never cleared, so a later LOAD or EXPAND handled by this instance
     * reports a cancellation.
     */
    private volatile boolean cancelled;

    static void setCurrentPlaylist(Playlist p)
    {
        PlaylistManager.currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist()
    {
        return PlaylistManager.currentPlaylist;
    }

    public PlaylistManager()
    {
        super("PlaylistManager");
    }

    public void onCreate()
    {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A store that is running or pending is marked cancelled unless a save is under way, so
     * teardown does not cut off a save; a running or pending builder is cancelled regardless of
     * status.
     */
    public void onDestroy()
    {
        if(this.status != PlaylistStatus.SAVING && this.playlistStore != null
            && (this.playlistStore.isRunning() || this.playlistStore.isPending()))
        {
            this.playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
        }

        if(this.playlistBuilder != null && (this.playlistBuilder.isRunning() || this.playlistBuilder.isPending()))
        {
            this.playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs before the intent is queued, so CANCEL takes effect at once instead of waiting behind
     * the current job. The intent is still passed to super, so it is queued and later reaches the
     * empty CANCEL branch in onHandleIntent.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            if((PlaylistManager.ACTION_PREFIX + "CANCEL").equals(intent.getAction()))
            {
                this.cancelled = true;

                if(this.playlistStore != null)
                {
                    this.playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
                }

                if(this.playlistBuilder != null)
                {
                    this.playlistBuilder.cancel();
                }

                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if((PlaylistManager.ACTION_PREFIX + "LOAD").equals(action))
            {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PlaylistManager.EXTRA_FILENAME);
                // Without the extra, the maximum age is 86400000 ms, which is 24 hours;
                // createLoadIntent passes 0, which turns the age check in loadPlaylist off.
                final long maxAgeMillisec = intent.getLongExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if(filename != null && !"".equals(filename))
                {
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisec);

                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist was produced; the builder checked here
                    // may be left from an earlier EXPAND.
                    if(this.cancelled
                        || (this.playlistStore != null && this.playlistStore.isCancelled())
                        || (this.playlistBuilder != null && this.playlistBuilder.isCancelled()))
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else if(playlist != null)
                    {
                        if(playlist != null)
                        {
                            final Intent i = new Intent();
                            i.setAction(PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see the new playlist.
                            PlaylistManager.currentPlaylist = playlist;
                            i.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
                            i.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

                            this.broadcaster.sendBroadcast(i);
                        }
                    }
                    else
                    {
                        // Reached with a null playlist and no cancellation; the status extra tells
                        // receivers why, for example STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent i = new Intent();
                        i.setAction(PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(PlaylistManager.EXTRA_STATUS, this.status.name());
                        i.putExtra(PlaylistManager.EXTRA_FILENAME, filename);

                        this.broadcaster.sendBroadcast(i);
                    }
                }
                else
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if((PlaylistManager.ACTION_PREFIX + "EXPAND").equals(action))
            {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist loadedPlaylist = PlaylistManager.currentPlaylist;

                if(loadedPlaylist != null)
                {
                    final String playlistId = loadedPlaylist.id;
                    // Missing resource ids default to 0, which getStringArray rejects by throwing
                    // Resources.NotFoundException; the track types are optional and are left blank
                    // without theirs.
                    final int filesArrayId = intent.getIntExtra(PlaylistManager.EXTRA_PREFIX + "FILES_RES_ID", 0);
                    final int titlesArrayId = intent.getIntExtra(PlaylistManager.EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    final int descriptionsArrayId = intent.getIntExtra(PlaylistManager.EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    final int typesArrayId = intent.getIntExtra(PlaylistManager.EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(PlaylistManager.EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    // Checked before any resources are read, so a job cancelled while queued exits
                    // at once with CANCELLED_EXPANDING.
                    if(this.cancelled)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, loadedPlaylist.id);
                        return;
                    }
                    else if(loadedPlaylist != null)
                    {
                        final Resources resources = this.getResources();
                        if(resources != null)
                        {
                            this.playlistBuilder = new Playlist.PlaylistBuilder(playlistId, loadedPlaylist.name);
                            if(this.playlistBuilder != null)
                            {
                                final String[] files = resources.getStringArray(filesArrayId);
                                final String[] titles = resources.getStringArray(titlesArrayId);
                                final String[] descriptions = resources.getStringArray(descriptionsArrayId);
                                // Without a types array, one empty string is used per file, so
                                // types stays the same length as files; for three files it is
                                // three empty strings.
                                final String[] types = typesArrayId != 0 ? resources.getStringArray(typesArrayId)
                                        : Collections.nCopies(files.length, "").toArray(new String[0]);

                                // The expanded playlist keeps the id, name, properties, metadata,
                                // options and extras of the loaded one by sharing the same
                                // references; only the tracks come from the resource arrays.
                                playlistBuilder.properties = loadedPlaylist.properties;
                                playlistBuilder.metadata = loadedPlaylist.metadata;
                                playlistBuilder.options = loadedPlaylist.options;
                                playlistBuilder.extras = loadedPlaylist.extras;

                                playlist = this.playlistBuilder.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Checked after build, so a builder cancelled during addTracks or build wins
                    // over a non-null result.
                    if((this.playlistBuilder != null && this.playlistBuilder.isCancelled()))
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if(playlist != null)
                    {
                        this.setStatus(PlaylistStatus.EXPANDED);

                        // Receives the playlist as it was before expansion, and is called before
                        // currentPlaylist switches to the expanded one.
                        AudioService.onPlaylistExpanded(loadedPlaylist);

                        if(playlist != null)
                        {
                            final Intent i = new Intent();
                            i.setAction(PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            PlaylistManager.currentPlaylist = playlist;
                            i.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

                            this.broadcaster.sendBroadcast(i);
                        }

                        // Saving happens after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and ends as SAVED or ERROR_SAVING.
                        if(save)
                        {
                            this.savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if((PlaylistManager.ACTION_PREFIX + "SAVE").equals(action))
            {
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(PlaylistManager.EXTRA_FILENAME);
                // With no current playlist or a null or empty filename, savePlaylist reports
                // ERROR_SAVING.
                this.savePlaylist(PlaylistManager.currentPlaylist, filename);
            }
            else if((PlaylistManager.ACTION_PREFIX + "CANCEL").equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * A new store is created for each load and kept in the field, so CANCEL and onDestroy can
     * reach it while load runs. The current time is taken before loading, so age is measured from
     * when the load started.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        this.playlistStore = new Playlist.PlaylistStore();
        Playlist playlist = null;

        if(this.playlistStore != null)
        {
            try
            {
                final long now = System.currentTimeMillis();
                this.playlistStore.load(this, filename);

                if(!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed())
                {
                    final long age = now - this.playlistStore.timestamp;
                    // For example, with maxAge 86400000 and a timestamp 90000000 ms before now,
                    // age is 90000000, which is more than maxAge, so the result is STALE and null
                    // is returned. A timestamp later than now gives a negative age and is also
                    // stale. If the store was cancelled, status stays LOADING and null is
                    // returned.
                    if(maxAge > 0 && (age < 0 || age > maxAge))
                    {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = this.playlistStore.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if(this.playlistStore.hasFailed())
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException fnfe)
            {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Only the successful path returns early. Rejected input or an IOException falls through to
     * ERROR_SAVING and an error broadcast, which leaves out the filename when it is null.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistStore = new Playlist.PlaylistStore(playlist);
            if(this.playlistStore == null)
            {
                return;
            }

            try
            {
                this.playlistStore.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);

                this.broadcastSaved(filename);

                return;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Keeps the field and the stored value in step: broadcastError reads the field, and readStatus
     * reads the stored value from other components.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        this.writeStatus(PlaylistManager.KEY_STATUS, status);
    }

    private void writeStatus(String key, PlaylistStatus status)
    {
        SharedPreferences preferences = this.getSharedPreferences(PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if(preferencesEditor != null)
            {
                preferencesEditor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before setStatus
                // returns and before any broadcast that follows it.
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been written yet; stored values come from status.name()
     * in writeStatus, so valueOf maps them back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
        if(preferences != null)
        {
            if(preferences.contains(PlaylistManager.KEY_STATUS))
            {
                String state = preferences.getString(PlaylistManager.KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(state);
            }
        }

        return status;
    }

    /**
     * These helpers read the last stored status, not whether the service is running, so they still
     * answer after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus playlistStatus = PlaylistManager.readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus playlistStatus = PlaylistManager.readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the part shared by ACTION_PREFIX and BROADCAST_PREFIX, so callers can build either
     * kind of name from it.
     */
    public static String getActionPrefix()
    {
        return PlaylistManager.PREFIX + "PlaylistManager.";
    }

    /**
     * Targets this class explicitly and sets the maximum age to 0, so a stored playlist is used
     * however old its timestamp is.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(PlaylistManager.ACTION_PREFIX + "LOAD", null, context, PlaylistManager.class);
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename)
    {
        final Intent i = new Intent();
        i.setAction(PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(PlaylistManager.EXTRA_FILENAME, filename);

        this.broadcaster.sendBroadcast(i);
    }

    /**
     * The status extra comes from the current field, so each caller sets the status before calling
     * this; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent i = new Intent();
        i.setAction(PlaylistManager.BROADCAST_PREFIX + "ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(PlaylistManager.EXTRA_STATUS, status.name());
        if(filename != null)
        {
            i.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
        }
        if(playlistId != null)
        {
            i.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcaster.sendBroadcast(i);
    }
}
