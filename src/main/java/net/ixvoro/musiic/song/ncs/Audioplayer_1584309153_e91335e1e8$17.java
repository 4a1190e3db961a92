/*
 * Fills the activity's track fields from fetched track info once the fetch ends, then starts
 * playback and shows the track info dialog. The title and path always come from the item; artist,
 * album and genre are left blank when no info arrived.
 */
package net.ixvoro.musiic.song.ncs;

final class Audioplayer_1584309153_e91335e1e8$17 implements TrackInfoListener {
    final AudioplayerActivity owner;
    final AudioItem item;

    Audioplayer_1584309153_e91335e1e8$17(AudioplayerActivity audioplayer, AudioItem audioitem) {
        owner = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(AudioplayerActivity.DIALOG_FETCHING);
        owner.clearTrackState();
        owner.trackTitle = item.title;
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
        owner.trackPath = item.path;
        owner.updateTrackView();
        // Marked loaded only after the view is updated and before playback starts.
        owner.trackLoaded = true;
        owner.startPlayback();
        owner.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
