package net.ixvoro.musiic.song.ncs;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v2TagFactory;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NoSuchTagException;
import com.mpatric.mp3agic.UnsupportedTagException;

/**
 * The artist, album and genre of a track, read from the ID3v2 tag at the start of its data.
 */
final class TrackInfo
{
    final String artist;
    final String album;
    final String genre;

    TrackInfo(final String artist, final String album, final String genre)
    {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /**
     * @return the track info, or null when the data has no ID3v2 tag that can be read.
     */
    static TrackInfo read(final SongData data)
    {
        try
        {
            // Data cut short inside the tag also counts as unreadable and gives null.
            ID3v2 tag = ID3v2TagFactory.createTag(data.bytes);
            return new TrackInfo(tag.getArtist(), tag.getAlbum(), tag.getGenreDescription());
        }
        catch (NoSuchTagException | UnsupportedTagException | InvalidDataException e)
        {
            return null;
        }
    }
}
