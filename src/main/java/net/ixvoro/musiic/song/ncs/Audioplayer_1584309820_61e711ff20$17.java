package net.ixvoro.musiic.song.ncs;

/**
 * Listener for when we have collected track info.
 */
final class Audioplayer_1584309820_61e711ff20$17 implements TrackInfoListener {
    final Audioplayer_1584309820_61e711ff20 this$0;
    final AudioItem val$item;

    Audioplayer_1584309820_61e711ff20$17(Audioplayer_1584309820_61e711ff20 activity,
            AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    // Return with collected track info
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before the effects fields are filled and dialog 2 is shown, so both
        // dialogs are never open together.
        this$0.removeDialog(3);
        Audioplayer_1584309820_61e711ff20.access$4600(this$0);
        this$0.effectsTitle = val$item.title;
        // A null info clears album, artist and genre to empty strings so that no values are left
        // from an earlier item.
        if (info != null) {
            this$0.effectsAlbum = info.album;
            this$0.effectsArtist = info.artist;
            this$0.effectsGenre = info.genre;
        }
        else {
            this$0.effectsAlbum = "";
            this$0.effectsArtist = "";
            this$0.effectsGenre = "";
        }
        this$0.effectsComment = "";
        this$0.effectsPath = val$item.path;
        Audioplayer_1584309820_61e711ff20.access$4300(this$0);
        // The flag is set before dialog 2 is shown, so the dialog sees that effects are being
        // edited.
        this$0.editingAudioEffects = true;
        Audioplayer_1584309820_61e711ff20.access$4800(this$0);
        this$0.showDialog(2);
        return;
    }

}
