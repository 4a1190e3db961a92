/*
 * Runnable that shows an item's track without fetched info: it closes the fetching dialog, clears
 * old state, starts playback, then fills the track fields from the item's title and path with
 * blank album, artist, genre and comment.
 */
package net.ixvoro.musiic.song.ncs;

final class Audioplayer_1584309820_61e711ff20$18
    implements Runnable
{

    final AudioplayerActivity activity;
    final AudioItem item;

    Audioplayer_1584309820_61e711ff20$18(AudioplayerActivity activity,
            AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(AudioplayerActivity.DIALOG_FETCHING);
        activity.clearTrackState();
        // Unlike the track info listener, startPlayback is called before the fields are set here.
        activity.startPlayback();
        activity.trackTitle = item.title;
        activity.trackAlbum = "";
        activity.trackArtist = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackPath = item.path;
        activity.updateTrackView();
        // Set after the view is updated and before DIALOG_TRACK_INFO is shown.
        activity.trackLoaded = true;
        activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
