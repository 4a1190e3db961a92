/*
 * Closes the fetching dialog, resets the track state and starts playback, then fills the track
 * fields and shows the info dialog. Unlike the track info listener, it starts playback before the
 * fields are set.
 */
package net.ixvoro.musiic.song.ncs;

/**
 * Fallback that shows only the item's title and path, with the other fields blank.
 */
final class Audioplayer_1584309153_e91335e1e8$18 implements Runnable {
    final AudioplayerActivity owner;
    final AudioItem item;

    Audioplayer_1584309153_e91335e1e8$18(AudioplayerActivity audioplayer, AudioItem audioitem) {
        owner = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(AudioplayerActivity.DIALOG_FETCHING);
        owner.clearTrackState();
        owner.startPlayback();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackPath = item.path;
        owner.updateTrackView();
        owner.trackLoaded = true;
        owner.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
