package net.ixvoro.musiic.song.ncs;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;
import java.util.Arrays;

/**
 * The background player. Started with a track's path, it plays that track; when a track ends it
 * plays the next track of the playlist service's current playlist, when that is the playlist it was
 * told about and the path is in it, else it stops.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener
{
    static final String EXTRA_PATH = "net.ixvoro.musiic.song.ncs.AudioService.extra.PATH";

    /**
     * The id of the playlist that the playlist service last told of; an expanded playlist keeps
     * the id of the one it was made from.
     */
    private static volatile String playlistId;

    private MediaPlayer player;

    /**
     * The path of the track playing.
     */
    String path;

    static void onPlaylistLoaded(Playlist playlist)
    {
        AudioService.playlistId = playlist != null ? playlist.id : null;
    }

    static void onPlaylistExpanded(Playlist playlist)
    {
        AudioService.playlistId = playlist != null ? playlist.id : null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent, or one without a path, leaves the current playback as it is.
        if (intent != null && intent.getStringExtra(EXTRA_PATH) != null)
        {
            play(intent.getStringExtra(EXTRA_PATH));
        }
        return START_NOT_STICKY;
    }

    private void play(String path)
    {
        // Only one player exists at a time. The path is set before preparing, so onCompletion
        // looks up this track.
        release();
        this.path = path;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        try
        {
            player.setDataSource(path);
            // prepareAsync returns at once, and playback starts in onPrepared. A setDataSource
            // failure stops the service.
            player.prepareAsync();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            stopSelf();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        mediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        Playlist current = AudioplayerPlaylistManager.getCurrentPlaylist();
        boolean toldOf = current != null && playlistId != null && playlistId.equals(current.id);
        // indexOf finds the first match, so a path listed twice always continues after its first
        // place.
        int index = toldOf ? Arrays.asList(current.files).indexOf(path) : -1;
        // At the last track, or when the path is not found, the player is released and the service
        // stops.
        if (index >= 0 && index + 1 < current.files.length)
        {
            play(current.files[index + 1]);
        }
        else
        {
            release();
            stopSelf();
        }
    }

    private void release()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy()
    {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
