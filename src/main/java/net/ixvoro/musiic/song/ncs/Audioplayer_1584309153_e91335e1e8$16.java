/*
 * Forwards a finished download for one item to the activity, and records the error message only
 * for status or read errors.
 */
package net.ixvoro.musiic.song.ncs;

final class Audioplayer_1584309153_e91335e1e8$16 implements Downloader.ResultListener {
    final AudioplayerActivity owner;
    final AudioItem item;

    Audioplayer_1584309153_e91335e1e8$16(AudioplayerActivity audioplayer, AudioItem audioitem) {
        owner = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(SongData songdata) {
        owner.handleTrackDownload(item, songdata);
    }

    @Override
    public final void onError(String message, int code) {
        // Other error codes are ignored and leave downloadError as it was.
        if (code == Downloader.ERROR_STATUS || code == Downloader.ERROR_READ) owner.downloadError = message;
    }
}
