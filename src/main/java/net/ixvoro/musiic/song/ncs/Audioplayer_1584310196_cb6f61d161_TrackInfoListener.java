package net.ixvoro.musiic.song.ncs;

/**
 * Fills the track info fields of the activity and shows dialog 2, closing dialog 3 first.
 */
final class Audioplayer_1584310196_cb6f61d161_TrackInfoListener implements TrackInfoListener {

	final Audioplayer_1584310196_cb6f61d161 activity;
	final AudioItem audioItem;

	Audioplayer_1584310196_cb6f61d161_TrackInfoListener(final Audioplayer_1584310196_cb6f61d161 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		final Audioplayer_1584310196_cb6f61d161 activity = this.activity;
		activity.removeDialog(3);
		Audioplayer_1584310196_cb6f61d161.access$4600(activity);

		activity.infoTitle = audioItem.title;
		if (trackInfo != null) {
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoYear = trackInfo.year;
		}
		else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoComment = "";
		activity.infoPath = audioItem.path;
		Audioplayer_1584310196_cb6f61d161.access$4300(activity);
		activity.trackInfoShown = true;
		// Unlike ShowDialogRunnable, this runs after the fields are set instead of before.
		Audioplayer_1584310196_cb6f61d161.access$4800(activity);
		activity.showDialog(2);
	}
}
