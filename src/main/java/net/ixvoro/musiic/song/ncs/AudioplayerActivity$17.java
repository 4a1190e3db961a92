/*
 * Fills the activity's track fields from fetched track info, then starts playback and shows the
 * track info dialog. The title and path always come from the item. Only artist, album and genre
 * depend on the fetched info.
 */
package net.ixvoro.musiic.song.ncs;

final class AudioplayerActivity$17
        implements TrackInfoListener
{
    AudioplayerActivity$17(AudioplayerActivity audioplayerActivity, AudioItem audioitem)
    {
        activity = audioplayerActivity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The fetching dialog is removed first. clearTrackState then resets the fields before they
        // are set again.
        activity.removeDialog(AudioplayerActivity.DIALOG_FETCHING);
        activity.clearTrackState();
        activity.trackTitle = item.title;
        // With no track info, artist, album and genre become empty strings, never null.
        if (trackinfo != null)
        {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackGenre = trackinfo.genre;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        // The comment field is never filled from track info, even when info is present.
        activity.trackComment = "";
        activity.trackPath = item.path;
        // The view is updated and trackLoaded set before playback starts, so playback begins with
        // all fields already filled.
        activity.updateTrackView();
        activity.trackLoaded = true;
        activity.startPlayback();
        activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }

    final AudioplayerActivity activity;
    final AudioItem item;
}
