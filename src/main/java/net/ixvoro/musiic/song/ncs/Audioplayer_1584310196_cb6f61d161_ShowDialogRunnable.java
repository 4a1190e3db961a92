/*
 * Closes the fetching dialog, resets the activity's track state and starts playback, then fills
 * the track fields from the audio item with artist, album, genre and comment left blank, refreshes
 * the view and shows the track info dialog.
 */
package net.ixvoro.musiic.song.ncs;

final class Audioplayer_1584310196_cb6f61d161_ShowDialogRunnable implements Runnable {

	final AudioplayerActivity activity;
	final AudioItem audioItem;
	
	Audioplayer_1584310196_cb6f61d161_ShowDialogRunnable(final AudioplayerActivity activity, final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
    public final void run() {
		activity.removeDialog(AudioplayerActivity.DIALOG_FETCHING);
		activity.clearTrackState();
		activity.startPlayback();
		activity.trackTitle = audioItem.title;
		// No metadata is available on this path, so these fields are set to empty strings.
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		activity.trackPath = audioItem.path;
		activity.updateTrackView();
		activity.trackLoaded = true;
		activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
	}
}
