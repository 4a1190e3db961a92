package net.ixvoro.musiic.song.ncs;

/**
 * Told the track info of a track once it has been read.
 */
interface TrackInfoListener
{
    void onTrackInfo(TrackInfo info);
}
