package net.ixvoro.musiic.song.ncs;

/**
 * Receives song data for one item and hands it to the activity, keeping error text only for some
 * codes.
 */
final class AudioplayerActivity$16
        implements Downloader.ResultListener
{
    AudioplayerActivity$16(AudioplayerActivity audioplayerActivity, AudioItem audioitem)
    {
        activity = audioplayerActivity;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(SongData songdata)
    {
        activity.handleTrackDownload(item, songdata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message; other error codes are dropped.
        if (i == Downloader.ERROR_STATUS || i == Downloader.ERROR_READ)
        {
            activity.downloadError = s;
        }
    }

    final AudioplayerActivity activity;
    final AudioItem item;
}
