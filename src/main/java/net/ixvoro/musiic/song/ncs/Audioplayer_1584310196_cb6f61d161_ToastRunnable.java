/*
 * Closes the fetching dialog and shows a long toast saying the track info could not be fetched.
 */
package net.ixvoro.musiic.song.ncs;

import android.widget.Toast;

final class Audioplayer_1584310196_cb6f61d161_ToastRunnable implements Runnable {

	final AudioplayerActivity activity;

	Audioplayer_1584310196_cb6f61d161_ToastRunnable(final AudioplayerActivity activity) {
		this.activity = activity;
	}

	@Override
    public final void run() {
		activity.removeDialog(AudioplayerActivity.DIALOG_FETCHING);
		// Toasts must be shown from a thread with a Looper, normally the activity's UI thread.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
