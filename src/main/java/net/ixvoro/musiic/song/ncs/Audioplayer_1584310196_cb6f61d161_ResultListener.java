/*
 * Passes one audio item's download result to AudioplayerActivity: a finished download goes to
 * handleTrackDownload together with the item, and the messages of two error codes are stored in
 * the activity's downloadError field.
 */
package net.ixvoro.musiic.song.ncs;

final class Audioplayer_1584310196_cb6f61d161_ResultListener implements Downloader.ResultListener {

	final AudioplayerActivity activity;
	final AudioItem audioItem;

	Audioplayer_1584310196_cb6f61d161_ResultListener(final AudioplayerActivity activity, final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
    public final void onDownloaded(SongData songData) {
		this.activity.handleTrackDownload(audioItem, songData);
	}

	@Override
    public final void onError(String message, int code) {
		// only error codes -3 and -1 keep their message
		if (code == Downloader.ERROR_STATUS) {
			// Any other code leaves downloadError unchanged and triggers nothing else.
			activity.downloadError = message;
		}
		else if (code == Downloader.ERROR_READ) {
			activity.downloadError = message;
		}
	}
}
