package net.ixvoro.musiic.song.ncs;

/**
 * Listener for when we get SongData.
 */
final class Audioplayer_1584309820_61e711ff20$16 implements Downloader.ResultListener {
    final AudioplayerActivity activity;
    final AudioItem item;

    Audioplayer_1584309820_61e711ff20$16(AudioplayerActivity activity,
            AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    // Item's song data was found.
    @Override
    public final void onDownloaded(SongData data) {
        // The activity's helper handles the found data for the item this listener was made with.
        activity.handleTrackDownload(item, data);
    }

    // Item's song data was not found. Keep the message for error codes -3 and -1.
    @Override
    public final void onError(String message, int errorCode) {
        // Other error codes leave downloadError as it was; only codes -3 and -1 replace it.
        if (errorCode == Downloader.ERROR_STATUS || errorCode == Downloader.ERROR_READ) {
            activity.downloadError = message;
        }
    }

}
