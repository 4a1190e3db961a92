/*
 * Runnable that closes the fetching dialog and then shows the unable_to_get_track_info string as a
 * long toast on the activity.
 */
package net.ixvoro.musiic.song.ncs;

import android.widget.Toast;

final class Audioplayer_1584309820_61e711ff20$19
    implements Runnable
{

    final AudioplayerActivity activity;

    Audioplayer_1584309820_61e711ff20$19(AudioplayerActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(AudioplayerActivity.DIALOG_FETCHING);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
