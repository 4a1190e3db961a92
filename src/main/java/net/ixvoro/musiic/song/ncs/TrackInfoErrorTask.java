package net.ixvoro.musiic.song.ncs;

import android.widget.Toast;

/**
 * Task which contains a reference to the audio player, to be executed when the track info
 * could not be obtained.
 */
final class TrackInfoErrorTask implements Runnable
{
    /**
     * Calling audio player.
     */
    final AudioplayerActivity audioPlayer;

    TrackInfoErrorTask(final AudioplayerActivity audioPlayer)
    {
        this.audioPlayer = audioPlayer;
    }

    /**
     * Only the dialog is removed and a message shown; track state and playback are left as they
     * were.
     */
    @Override
    public final void run()
    {
        audioPlayer.removeDialog(AudioplayerActivity.DIALOG_FETCHING);
        Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
