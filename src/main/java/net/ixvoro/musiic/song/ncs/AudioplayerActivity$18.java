/*
 * Loads the item into the activity with no fetched tags and starts playback. It is used as a
 * Runnable, so the caller decides on which thread and when it runs.
 */
package net.ixvoro.musiic.song.ncs;

/**
 * Shows dialog 2 for the item with only its title and path, all tag fields empty.
 */
final class AudioplayerActivity$18
        implements Runnable
{
    AudioplayerActivity$18(AudioplayerActivity audioplayerActivity, AudioItem audioitem)
    {
        activity = audioplayerActivity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(AudioplayerActivity.DIALOG_FETCHING);
        // Unlike the track-info path, playback starts right after the reset, before the title and
        // path are filled in and before trackLoaded is set.
        activity.clearTrackState();
        activity.startPlayback();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackPath = item.path;
        activity.updateTrackView();
        activity.trackLoaded = true;
        // The dialog is shown only after trackLoaded is true.
        activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }

    final AudioplayerActivity activity;
    final AudioItem item;
}
