/*
 * Applies fetched track info for one audio item to AudioplayerActivity: it closes the fetching
 * dialog, resets and refills the track fields, refreshes the view, marks the track loaded, starts
 * playback and shows the track info dialog.
 */
package net.ixvoro.musiic.song.ncs;

final class Audioplayer_1584310196_cb6f61d161_TrackInfoListener implements TrackInfoListener {

	final AudioplayerActivity activity;
	final AudioItem audioItem;

	Audioplayer_1584310196_cb6f61d161_TrackInfoListener(final AudioplayerActivity activity, final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(AudioplayerActivity.DIALOG_FETCHING);
		activity.clearTrackState();

		activity.trackTitle = audioItem.title;
		// A null trackInfo still loads the track, with artist, album and genre blank instead of
		// failing.
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackGenre = trackInfo.genre;
		}
		else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		}
		// The comment field is blank on both paths.
		activity.trackComment = "";
		activity.trackPath = audioItem.path;
		activity.updateTrackView();
		activity.trackLoaded = true;
		// Playback starts only after the fields, the view and trackLoaded have been set.
		activity.startPlayback();
		activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
	}
}
