package net.ixvoro.musiic.song.ncs;

/**
 * Fills the info fields for one item from track info and shows dialog 2 after removing dialog 3.
 */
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
        activity.removeDialog(3);
        AudioplayerActivity.access$4600(activity);
        activity.infoName = item.name;
        // With no track info, title, artist and album become empty strings, never null.
        if (trackinfo != null)
        {
            activity.infoTitle = trackinfo.title;
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
        } else
        {
            activity.infoTitle = "";
            activity.infoArtist = "";
            activity.infoAlbum = "";
        }
        activity.infoNotes = "";
        activity.infoLocation = item.location;
        AudioplayerActivity.access$4300(activity);
        // Flag is set before the dialog is shown.
        activity.infoDialogRequested = true;
        AudioplayerActivity.access$4800(activity);
        activity.showDialog(2);
    }

    final AudioplayerActivity activity;
    final AudioItem item;
}
