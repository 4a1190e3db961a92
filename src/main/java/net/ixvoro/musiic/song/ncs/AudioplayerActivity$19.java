package net.ixvoro.musiic.song.ncs;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast when track info cannot be obtained.
 */
final class AudioplayerActivity$19
        implements Runnable
{
    AudioplayerActivity$19(AudioplayerActivity audioplayerActivity)
    {
        activity = audioplayerActivity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final AudioplayerActivity activity;
}
