package net.ixvoro.musiic.song.ncs;

/**
 * One track of the audio player page.
 */
final class AudioItem
{
    /**
     * The title shown for the track.
     */
    final String title;

    /**
     * The URL of the track.
     */
    final String path;

    /**
     * Path is both what Downloader fetches and what AudioService plays.
     */
    AudioItem(final String title, final String path)
    {
        this.title = title;
        this.path = path;
    }
}
