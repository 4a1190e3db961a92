package net.ixvoro.musiic.song.ncs;

/**
 * The downloaded bytes of a track.
 */
final class SongData
{
    final byte[] bytes;

    SongData(final byte[] bytes)
    {
        // Keeps the array passed in, not a copy.
        this.bytes = bytes;
    }
}
