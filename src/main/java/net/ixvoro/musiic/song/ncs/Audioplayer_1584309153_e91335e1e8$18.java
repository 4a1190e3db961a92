package net.ixvoro.musiic.song.ncs;

/**
 * Fallback that shows only the item's title and description, with the other fields blank.
 */
final class Audioplayer_1584309153_e91335e1e8$18 implements Runnable {
    final Audioplayer_1584309153_e91335e1e8 owner;
    final AudioItem item;

    Audioplayer_1584309153_e91335e1e8$18(Audioplayer_1584309153_e91335e1e8 audioplayer, AudioItem audioitem) {
        owner = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1584309153_e91335e1e8.access$4600(owner);
        Audioplayer_1584309153_e91335e1e8.access$4800(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackDescription = item.description;
        Audioplayer_1584309153_e91335e1e8.access$4300(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
