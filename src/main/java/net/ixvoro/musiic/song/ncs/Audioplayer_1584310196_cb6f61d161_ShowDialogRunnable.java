package net.ixvoro.musiic.song.ncs;

/**
 * Shows dialog 2 with only the title and path known, and clears the other info fields.
 */
final class Audioplayer_1584310196_cb6f61d161_ShowDialogRunnable implements Runnable {

	final Audioplayer_1584310196_cb6f61d161 activity;
	final AudioItem audioItem;
	
	Audioplayer_1584310196_cb6f61d161_ShowDialogRunnable(final Audioplayer_1584310196_cb6f61d161 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
    public final void run() {
		final Audioplayer_1584310196_cb6f61d161 activity = this.activity;
		// Dialog 3 is removed before dialog 2 is shown, so the two are never open together.
		activity.removeDialog(3);
		Audioplayer_1584310196_cb6f61d161.access$4600(activity);
		Audioplayer_1584310196_cb6f61d161.access$4800(activity);
		activity.infoTitle = audioItem.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoComment = "";
		activity.infoPath = audioItem.path;
		Audioplayer_1584310196_cb6f61d161.access$4300(activity);
		activity.trackInfoShown = true;
		activity.showDialog(2);
	}
}
