/*
 * Shows a one-column list of the current playlist's tracks. At creation it listens for the
 * playlist manager's broadcasts and asks it to load the saved playlist. When none is loaded, it
 * has the manager expand one from resource arrays; a loaded or expanded playlist is then shown.
 * Tapping a track downloads it on a worker thread and reads its info. The UI thread then shows the
 * info dialog, a fallback or an error task, and the track fields hold what the dialog and
 * startPlayback use.
 */
package net.ixvoro.musiic.song.ncs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio player page: it lists the tracks of the playlist, and a tapped track's info is fetched,
 * shown in a dialog, and the track played by AudioService.
 */
public class AudioplayerActivity extends Activity
{
    private static final String PLAYLIST_FILENAME = "playlist.json";
    private static final String PLAYLIST_ID = "sample";

    /**
     * Built from the manager's action prefix, so these match the actions it broadcasts.
     */
    private static final String BROADCAST_PREFIX = AudioplayerPlaylistManager.getActionPrefix() + "broadcast.";
    /**
     * The manager's extra keys, spelled out here for the EXPAND intent.
     */
    private static final String EXTRA_PREFIX = "net.ixvoro.musiic.song.ncs.PlaylistManager.extra.";

    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_FETCHING = 3;

    /**
     * Read by the info dialog and startPlayback, and reset to empty by clearTrackState.
     */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String trackPath = "";
    boolean trackLoaded;

    /**
     * The message of the last download that failed, set on the worker thread.
     */
    volatile String downloadError;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private final TrackAdapter adapter = new TrackAdapter();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // PLAYLIST_NOT_LOADED leads to building a playlist; LOADED and EXPANDED both show the
            // manager's current playlist.
            if ((BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED").equals(intent.getAction()))
            {
                expandPlaylist();
            }
            else
            {
                showPlaylist(AudioplayerPlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        RecyclerView view = new RecyclerView(this);
        view.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        view.setAdapter(adapter);
        setContentView(view);

        IntentFilter filter = new IntentFilter(BROADCAST_PREFIX + "PLAYLIST_LOADED");
        filter.addAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
        filter.addAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so its answer can't arrive before the receiver is in
        // place.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy()
    {
        // Unregisters so later playlist broadcasts don't reach a destroyed page.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * With no saved playlist, a new one gets the tracks of the resource arrays and is saved, so
     * that the next start loads it.
     */
    private void expandPlaylist()
    {
        // The new empty playlist is made current before EXPAND starts, under the fixed id sample.
        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.app_name)));
        Intent intent = new Intent(AudioplayerPlaylistManager.getActionPrefix() + "action.EXPAND", null,
                this, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        // The same file onCreate asks to load.
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist)
    {
        items.clear();
        if (playlist != null)
        {
            // Titles are read by the index of files, so titles must be at least as long as files;
            // a null playlist leaves the list empty.
            for (int i = 0; i < playlist.files.length; i++)
            {
                items.add(new AudioItem(playlist.titles[i], playlist.files[i]));
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Fetches the track on a worker thread; its info dialog, or a toast when it can't be had,
     * follows on the UI thread.
     */
    void onTrackClicked(final AudioItem item)
    {
        // Reset before the worker starts so an earlier failure can't trigger the error task for
        // this fetch.
        downloadError = null;
        showDialog(DIALOG_FETCHING);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Downloader calls its listener on this thread before returning, so anything the
                // listener put in downloadError is there when checked below.
                Downloader.download(item.path, new TrackDownloadListener(AudioplayerActivity.this, item));
                if (downloadError != null)
                {
                    runOnUiThread(new TrackInfoErrorTask(AudioplayerActivity.this));
                }
            }
        }).start();
    }

    void handleTrackDownload(final AudioItem item, final SongData data)
    {
        // Runs on the worker thread; a null info sends the fallback task to the UI thread instead
        // of the info callback.
        final TrackInfo info = TrackInfo.read(data);
        if (info != null)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    new TrackInfoCallback(AudioplayerActivity.this, item).onTrackInfo(info);
                }
            });
        }
        else
        {
            runOnUiThread(new TrackInfoFallbackTask(this, item));
        }
    }

    void clearTrackState()
    {
        trackTitle = "";
        trackArtist = "";
        trackAlbum = "";
        trackGenre = "";
        trackComment = "";
        trackPath = "";
        trackLoaded = false;
    }

    void updateTrackView()
    {
        // Only the title is shown outside the dialog, as the page title.
        setTitle(trackTitle);
    }

    void startPlayback()
    {
        // trackPath goes to AudioService, whose onStartCommand plays it, replacing any track
        // already playing.
        startService(new Intent(this, AudioService.class).putExtra(AudioService.EXTRA_PATH, trackPath));
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == DIALOG_TRACK_INFO)
        {
            // showDialog reuses the dialog, so its text is filled in each time it starts.
            AlertDialog dialog = new AlertDialog(this)
            {
                @Override
                protected void onStart()
                {
                    super.onStart();
                    setMessage(getString(R.string.track_info,
                            trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath));
                }
            };
            dialog.setTitle(R.string.track_info_title);
            dialog.setMessage("");
            // A null listener means the OK button only closes the dialog.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(android.R.string.ok),
                    (DialogInterface.OnClickListener) null);
            return dialog;
        }
        if (id == DIALOG_FETCHING)
        {
            // Indeterminate, since the download reports no progress to this page.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.fetching_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * One row a track, showing its title.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            TextView view = new TextView(parent.getContext());
            // 16 dp in pixels: at density 2.0 this is 32 px of padding on each side.
            int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            // ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(view)
            {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            final AudioItem item = items.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // The click listener is set on each bind, since a recycled row view can show a
            // different track.
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onTrackClicked(item);
                }
            });
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }
    }
}
