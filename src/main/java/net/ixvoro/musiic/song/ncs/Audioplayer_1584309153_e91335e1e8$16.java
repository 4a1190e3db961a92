package net.ixvoro.musiic.song.ncs;

/**
 * Passes loaded song data back to the owner for the given item.
 */
final class Audioplayer_1584309153_e91335e1e8$16 implements SongDataLoader.ResultListener {
    final Audioplayer_1584309153_e91335e1e8 owner;
    final AudioItem item;

    Audioplayer_1584309153_e91335e1e8$16(Audioplayer_1584309153_e91335e1e8 audioplayer, AudioItem audioitem) {
        owner = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onResult(SongData songdata) {
        Audioplayer_1584309153_e91335e1e8.access$2900(owner, item, songdata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 are kept as the owner's error message. Other codes are
        // ignored.
        if (i == -3 || i == -1) owner.errorMessage = s;
    }
}
