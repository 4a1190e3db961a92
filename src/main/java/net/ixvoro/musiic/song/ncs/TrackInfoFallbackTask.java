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
        audioPlayer.removeDialog(3);
        audioPlayer.clearTrackState();

        // Unlike TrackInfoCallback, playback starts before the track fields are filled in.
        audioPlayer.startPlayback();
        audioPlayer.trackTitle = item.title;
        audioPlayer.trackArtist = "";
        audioPlayer.trackAlbum = "";
        audioPlayer.trackGenre = "";
        audioPlayer.trackComment = "";
        audioPlayer.trackPath = item.path;
        audioPlayer.updateTrackView();

        audioPlayer.trackLoaded = true;
        audioPlayer.showDialog(2);
    }
}
