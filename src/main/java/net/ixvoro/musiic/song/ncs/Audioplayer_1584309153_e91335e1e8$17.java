package net.ixvoro.musiic.song.ncs;

/**
 * Fills the owner's track fields from looked-up info and shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1584309153_e91335e1e8$17 implements TrackInfoListener {
    final Audioplayer_1584309153_e91335e1e8 owner;
    final AudioItem item;

    Audioplayer_1584309153_e91335e1e8$17(Audioplayer_1584309153_e91335e1e8 audioplayer, AudioItem audioitem) {
        owner = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Audioplayer_1584309153_e91335e1e8.access$4600(owner);
        owner.trackTitle = item.title;
        // With no info, artist, album and genre are cleared so values from an earlier track are
        // not shown.
        if (trackinfo != null) {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackGenre = trackinfo.genre;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackDescription = item.description;
        Audioplayer_1584309153_e91335e1e8.access$4300(owner);
        owner.showingTrackInfo = true;
        Audioplayer_1584309153_e91335e1e8.access$4800(owner);
        // The fields are set before the dialog is shown, so it opens with this track's data.
        owner.showDialog(2);
    }
}
