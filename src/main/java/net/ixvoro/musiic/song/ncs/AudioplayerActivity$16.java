/*
 * Forwards the outcome of a track download to the activity: a finished download goes to
 * handleTrackDownload with the captured item, and an error message is recorded only for status and
 * read error codes.
 */
package net.ixvoro.musiic.song.ncs;

final class AudioplayerActivity$16
        implements Downloader.ResultListener
{
    AudioplayerActivity$16(AudioplayerActivity audioplayerActivity, AudioItem audioitem)
    {
        activity = audioplayerActivity;
        item = audioitem;
    }

    /**
     * Passes the captured item along with the data, so the activity knows which item the download
     * belongs to.
     */
    @Override
    public final void onDownloaded(SongData songdata)
    {
        activity.handleTrackDownload(item, songdata);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Any other error code is ignored, and downloadError keeps its previous value.
        if (code == Downloader.ERROR_STATUS || code == Downloader.ERROR_READ)
        {
            activity.downloadError = message;
        }
    }

    final AudioplayerActivity activity;
    final AudioItem item;
}
