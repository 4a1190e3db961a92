package net.ixvoro.musiic.song.ncs;

/**
 * Listen for download results.
 */
final class TrackDownloadListener implements Downloader.ResultListener
{
    /**
     * The audio player.
     */
    final AudioplayerActivity audioPlayer;

    /**
     * The audio item to play.
     */
    final AudioItem item;

    /**
     * Constructor, set the audio item.
     * @param audioPlayer
     *          The audio player.
     * @param item
     *          The audio item to play.
     */
    TrackDownloadListener(final AudioplayerActivity audioPlayer, final AudioItem item)
    {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }

    /**
     * Pass the downloaded song data to the audio player.
     * @param data
     *          The song data.
     */
    @Override
    public final void onDownloaded(final SongData data)
    {
        audioPlayer.handleTrackDownload(item, data);
    }

    /**
     * Keep the message for the status codes -3 and -1.
     * @param  message
     *          Details about the result.
     * @param  code
     *          The status code of the download process.
     */
    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 store a message; all other error codes are ignored.
        if(code == Downloader.ERROR_STATUS || code == Downloader.ERROR_READ)
        {
            audioPlayer.downloadError = message;
        }
    }
}
