/*
 * Closes the fetching dialog and shows a long toast saying track info could not be fetched.
 */
package net.ixvoro.musiic.song.ncs;

import android.widget.Toast;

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
        activity.removeDialog(AudioplayerActivity.DIALOG_FETCHING);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final AudioplayerActivity activity;
}
