package net.ixvoro.musiic.song.ncs;

/**
 * Track info callback which contains a reference to the audio player and the item whose
 * track info was requested.
 */
final class TrackInfoCallback implements TrackInfoListener
{
    /**
     * The audio player.
     */
    final AudioplayerActivity audioPlayer;

    /**
     * The audio item to play.
     */
    final AudioItem item;

    TrackInfoCallback(final AudioplayerActivity audioPlayer, final AudioItem item)
    {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }

    /**
     * Update the player with obtained track info.
     * @param info
     *          The track info, or null if there is none.
     */
    @Override
    public final void onTrackInfo(final TrackInfo info)
    {
        // Dialog 3 is dismissed before the track state is reset and dialog 2 shown.
        audioPlayer.removeDialog(AudioplayerActivity.DIALOG_FETCHING);
        audioPlayer.clearTrackState();

        // The title always comes from the item; artist, album and genre fall back to empty strings
        // when no info was found.
        audioPlayer.trackTitle = item.title;
        if(info != null)
        {
            audioPlayer.trackArtist = info.artist;
            audioPlayer.trackAlbum = info.album;
            audioPlayer.trackGenre = info.genre;
        }
        else
        {
            audioPlayer.trackArtist = "";
            audioPlayer.trackAlbum = "";
            audioPlayer.trackGenre = "";
        }

        audioPlayer.trackComment = "";
        audioPlayer.trackPath = item.path;
        audioPlayer.updateTrackView();

        // Set only after the view is updated, and playback starts after that.
        audioPlayer.trackLoaded = true;
        audioPlayer.startPlayback();
        audioPlayer.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
