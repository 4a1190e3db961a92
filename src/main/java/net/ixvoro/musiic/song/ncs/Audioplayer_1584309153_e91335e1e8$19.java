/*
 * Closes the fetching dialog and shows a long toast saying the track info could not be fetched.
 */
package net.ixvoro.musiic.song.ncs;

import android.widget.Toast;

final class Audioplayer_1584309153_e91335e1e8$19 implements Runnable {
    final AudioplayerActivity owner;

    Audioplayer_1584309153_e91335e1e8$19(AudioplayerActivity audioplayer) {
        owner = audioplayer;
    }

    @Override
    public final void run() {
        owner.removeDialog(AudioplayerActivity.DIALOG_FETCHING);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
