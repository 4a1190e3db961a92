package net.ixvoro.musiic.song.ncs;

/**
 * Shows dialog 2 for the item with only its name and location, all tag fields empty.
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
        activity.removeDialog(3);
        AudioplayerActivity.access$4600(activity);
        AudioplayerActivity.access$4800(activity);
        activity.infoName = item.name;
        activity.infoTitle = "";
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoNotes = "";
        activity.infoLocation = item.location;
        AudioplayerActivity.access$4300(activity);
        activity.infoDialogRequested = true;
        activity.showDialog(2);
    }

    final AudioplayerActivity activity;
    final AudioItem item;
}
