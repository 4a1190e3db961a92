package net.ixvoro.musiic.song.ncs;

final class Audioplayer_1584309820_61e711ff20$18
    implements Runnable
{

    final Audioplayer_1584309820_61e711ff20 this$0;
    final AudioItem val$item;

    Audioplayer_1584309820_61e711ff20$18(Audioplayer_1584309820_61e711ff20 activity,
            AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        // This path has no track info, so album, artist, genre and comment are blank and only
        // title and path come from the item.
        this$0.removeDialog(3);
        Audioplayer_1584309820_61e711ff20.access$4600(this$0);
        // Unlike the track info listener, access$4800 is called before the fields are set here.
        Audioplayer_1584309820_61e711ff20.access$4800(this$0);
        this$0.effectsTitle = val$item.title;
        this$0.effectsAlbum = "";
        this$0.effectsArtist = "";
        this$0.effectsGenre = "";
        this$0.effectsComment = "";
        this$0.effectsPath = val$item.path;
        Audioplayer_1584309820_61e711ff20.access$4300(this$0);
        this$0.editingAudioEffects = true;
        this$0.showDialog(2);
    }
}
