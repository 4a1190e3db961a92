package net.ixvoro.musiic.song.ncs;

import android.widget.Toast;

final class Audioplayer_1584310196_cb6f61d161_ToastRunnable implements Runnable {

	final Audioplayer_1584310196_cb6f61d161 activity;

	Audioplayer_1584310196_cb6f61d161_ToastRunnable(final Audioplayer_1584310196_cb6f61d161 activity) {
		this.activity = activity;
	}

	@Override
    public final void run() {
		final Audioplayer_1584310196_cb6f61d161 activity = this.activity;
		activity.removeDialog(3);
		// The value 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
