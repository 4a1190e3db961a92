package net.ixvoro.musiic.song.ncs;

/**
 * Track playback task which contains a reference to the audio player, to be executed
 * without track info.
 */
final class TrackInfoFallbackTask implements Runnable
{
    final AudioplayerActivity audioPlayer;
    final AudioItem item;

    TrackInfoFallbackTask(final AudioplayerActivity audioPlayer, final AudioItem item)
    {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audioPlayer.removeDialog(AudioplayerActivity.DIALOG_FETCHING);
        audioPlayer.clearTrackState();

        audioPlayer.trackTitle = item.title;
        audioPlayer.trackArtist = "";
        audioPlayer.trackAlbum = "";
        audioPlayer.trackGenre = "";
        audioPlayer.trackComment = "";
        audioPlayer.trackPath = item.path;
        audioPlayer.updateTrackView();

        audioPlayer.trackLoaded = true;
        // Playback starts once trackPath is filled in, as in TrackInfoCallback.
        audioPlayer.startPlayback();
        audioPlayer.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
