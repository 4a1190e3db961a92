package net.ixvoro.musiic.song.ncs;

final class Audioplayer_1584309820_61e711ff20$18
    implements Runnable
{

    final AudioplayerActivity this$0;
    final AudioItem val$item;

    Audioplayer_1584309820_61e711ff20$18(AudioplayerActivity activity,
            AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        // This path has no track info, so album, artist, genre and comment are blank and only
        // title and path come from the item.
        this$0.removeDialog(AudioplayerActivity.DIALOG_FETCHING);
        this$0.clearTrackState();
        // Unlike the track info listener, startPlayback is called before the fields are set here.
        this$0.startPlayback();
        this$0.trackTitle = val$item.title;
        this$0.trackAlbum = "";
        this$0.trackArtist = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackPath = val$item.path;
        this$0.updateTrackView();
        this$0.trackLoaded = true;
        this$0.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
