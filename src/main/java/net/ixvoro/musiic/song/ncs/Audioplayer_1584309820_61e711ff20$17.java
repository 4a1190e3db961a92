package net.ixvoro.musiic.song.ncs;

/**
 * Listener for when we have collected track info.
 */
final class Audioplayer_1584309820_61e711ff20$17 implements TrackInfoListener {
    final AudioplayerActivity activity;
    final AudioItem item;

    Audioplayer_1584309820_61e711ff20$17(AudioplayerActivity activity,
            AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    // Return with collected track info
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before the track fields are filled and dialog 2 is shown, so both
        // dialogs are never open together.
        activity.removeDialog(AudioplayerActivity.DIALOG_FETCHING);
        activity.clearTrackState();
        activity.trackTitle = item.title;
        // A null info clears album, artist and genre to empty strings so that no values are left
        // from an earlier item.
        if (info != null) {
            activity.trackAlbum = info.album;
            activity.trackArtist = info.artist;
            activity.trackGenre = info.genre;
        }
        else {
            activity.trackAlbum = "";
            activity.trackArtist = "";
            activity.trackGenre = "";
        }
        activity.trackComment = "";
        activity.trackPath = item.path;
        activity.updateTrackView();
        // The flag is set before dialog 2 is shown, so the dialog sees that the track is
        // loaded.
        activity.trackLoaded = true;
        activity.startPlayback();
        activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }

}
