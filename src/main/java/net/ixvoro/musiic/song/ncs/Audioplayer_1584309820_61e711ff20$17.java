package net.ixvoro.musiic.song.ncs;

/**
 * Listener for when we have collected track info.
 */
final class Audioplayer_1584309820_61e711ff20$17 implements TrackInfoListener {
    final AudioplayerActivity this$0;
    final AudioItem val$item;

    Audioplayer_1584309820_61e711ff20$17(AudioplayerActivity activity,
            AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    // Return with collected track info
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before the track fields are filled and dialog 2 is shown, so both
        // dialogs are never open together.
        this$0.removeDialog(AudioplayerActivity.DIALOG_FETCHING);
        this$0.clearTrackState();
        this$0.trackTitle = val$item.title;
        // A null info clears album, artist and genre to empty strings so that no values are left
        // from an earlier item.
        if (info != null) {
            this$0.trackAlbum = info.album;
            this$0.trackArtist = info.artist;
            this$0.trackGenre = info.genre;
        }
        else {
            this$0.trackAlbum = "";
            this$0.trackArtist = "";
            this$0.trackGenre = "";
        }
        this$0.trackComment = "";
        this$0.trackPath = val$item.path;
        this$0.updateTrackView();
        // The flag is set before dialog 2 is shown, so the dialog sees that the track is
        // loaded.
        this$0.trackLoaded = true;
        this$0.startPlayback();
        this$0.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
        return;
    }

}
