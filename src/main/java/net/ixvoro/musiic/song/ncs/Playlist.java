/*
 * Holds a playlist as an id, a name, four optional text fields and its tracks as four parallel
 * arrays, where index i of each array describes the same track. PlaylistBuilder grows those arrays
 * by appending, and build hands back a plain Playlist only when nothing was cancelled and all four
 * arrays have one length. PlaylistStore writes a Playlist as one JSON object with a save time into
 * an app-private file, and reads such a file back. Its state field goes from PENDING to RUNNING
 * and then to DONE or FAILED, while load and read stop early once it reads CANCELLED.
 */
package net.ixvoro.musiic.song.ncs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A playlist: its id, name and text fields, and its tracks as four arrays of one length.
 */
class Playlist
{
    final String id;
    final String name;
    /**
     * The four text fields may be null; save leaves a null field out of the JSON, and read turns a
     * missing key back into null.
     */
    String properties;
    String metadata;
    String options;
    String extras;
    /**
     * The arrays start empty rather than null, so concat can append to them without a null check.
     */
    String[] files = new String[0];
    String[] titles = new String[0];
    String[] descriptions = new String[0];
    String[] trackTypes = new String[0];

    Playlist(String id, String name)
    {
        this.id = id;
        this.name = name;
    }

    /**
     * Builds a playlist from the fields copied into it and the tracks added to it; it can be
     * cancelled from another thread.
     */
    static final class PlaylistBuilder extends Playlist
    {
        /**
         * These flags are volatile so a cancel or build on one thread is seen by status checks on
         * another.
         */
        private volatile boolean running = false;
        private volatile boolean finished = false;
        private volatile boolean cancelled = false;

        PlaylistBuilder(String id, String name)
        {
            super(id, name);
        }

        /**
         * Appends each argument to the matching array, for example two tracks plus three gives
         * five; lengths are not compared until build, and a null argument throws
         * NullPointerException inside concat.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            this.files = concat(this.files, files);
            this.titles = concat(this.titles, titles);
            this.descriptions = concat(this.descriptions, descriptions);
            this.trackTypes = concat(this.trackTypes, trackTypes);
            return this;
        }

        /**
         * @return the playlist, or null when cancelled or when the track arrays differ in length.
         */
        Playlist build()
        {
            // running is true only for the length of this call; the finally block clears it on
            // every return path.
            running = true;
            try
            {
                // A cancel before this point, or unequal arrays such as three files and two
                // titles, yields null.
                if (cancelled ||
                        titles.length != files.length ||
                        descriptions.length != files.length ||
                        trackTypes.length != files.length)
                {
                    return null;
                }

                Playlist playlist = new Playlist(id, name);
                playlist.properties = properties;
                playlist.metadata = metadata;
                playlist.options = options;
                playlist.extras = extras;
                // The result shares these arrays, but a later addTracks replaces the builder's
                // arrays with new ones from concat, so an already built playlist does not change.
                playlist.files = files;
                playlist.titles = titles;
                playlist.descriptions = descriptions;
                playlist.trackTypes = trackTypes;
                // Checked a second time to catch a cancel that arrived while the fields were being
                // copied.
                return cancelled ? null : playlist;
            }
            finally
            {
                running = false;
                // finished is set even when build returns null, so isPending stays false after any
                // call to build.
                finished = true;
            }
        }

        void cancel()
        {
            cancelled = true;
        }

        boolean isCancelled()
        {
            return cancelled;
        }

        /**
         * @return true while made and not yet building.
         */
        boolean isPending()
        {
            // Once build has run, finished stays true, so this never turns true again.
            return !running && !finished;
        }

        boolean isRunning()
        {
            return running;
        }

        private static String[] concat(String[] first, String[] second)
        {
            // copyOf keeps first and pads with nulls up to the combined length; arraycopy then
            // fills the tail, turning {a, b} and {c} into {a, b, null} and then {a, b, c}.
            String[] both = Arrays.copyOf(first, first.length + second.length);
            System.arraycopy(second, 0, both, first.length, second.length);
            return both;
        }
    }

    /**
     * Loads a playlist from, or saves one to, a file private to the app, as JSON with the time it
     * was saved.
     */
    static final class PlaylistStore
    {
        enum State
        {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile so another thread polling the is methods sees each change.
         */
        volatile State state = State.PENDING;

        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        long timestamp;

        /**
         * Set by the one-argument constructor for saving, or by a read that parsed the whole file.
         */
        private Playlist playlist;

        PlaylistStore()
        {
        }

        PlaylistStore(Playlist playlist)
        {
            this.playlist = playlist;
        }

        boolean isPending()
        {
            return state == State.PENDING;
        }

        boolean isRunning()
        {
            return state == State.RUNNING;
        }

        boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        boolean hasFailed()
        {
            return state == State.FAILED;
        }

        /**
         * Reads the file; content that can't be made out leaves the store failed.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        void load(Context context, String filename) throws IOException
        {
            // A store already cancelled returns at once and keeps its CANCELLED state.
            if (isCancelled())
            {
                return;
            }
            state = State.RUNNING;
            try
            {
                read(context, filename);
            }
            finally
            {
                // state is still RUNNING here only when read threw, for example a missing file;
                // the store is marked FAILED and the exception still reaches the caller.
                if (state == State.RUNNING)
                {
                    state = State.FAILED;
                }
            }
        }

        private void read(Context context, String filename) throws IOException
        {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (FileInputStream in = context.openFileInput(filename))
            {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel check comes before each read, so a cancel stops the copy within one
                // 8192-byte buffer.
                while (!isCancelled() && (count = in.read(buffer)) != -1)
                {
                    text.write(buffer, 0, count);
                }
            }
            // Returns with the state left at CANCELLED, so load's finally block does not overwrite
            // it.
            if (isCancelled())
            {
                return;
            }

            try
            {
                // Decoded as UTF-8, the charset save writes with.
                JSONObject json = new JSONObject(new String(text.toByteArray(), StandardCharsets.UTF_8));
                // id, name, timestamp and the four arrays are required: getString, getLong and
                // getJSONArray throw JSONException when a key is missing.
                Playlist loaded = new Playlist(json.getString("id"), json.getString("name"));
                loaded.properties = json.optString("properties", null);
                loaded.metadata = json.optString("metadata", null);
                loaded.options = json.optString("options", null);
                loaded.extras = json.optString("extras", null);
                loaded.files = toArray(json.getJSONArray("files"));
                loaded.titles = toArray(json.getJSONArray("titles"));
                loaded.descriptions = toArray(json.getJSONArray("descriptions"));
                loaded.trackTypes = toArray(json.getJSONArray("trackTypes"));
                timestamp = json.getLong("timestamp");
                // The field is replaced only after every key has parsed, so a failed read keeps
                // the earlier playlist.
                playlist = loaded;
                state = State.DONE;
            }
            catch (JSONException e)
            {
                // A parse error is not thrown; the caller learns of it only through hasFailed.
                state = State.FAILED;
            }
        }

        Playlist getPlaylist(Context context)
        {
            // Returns null for a store made with no playlist until a load has succeeded.
            return playlist;
        }

        void save(Context context, String filename) throws IOException
        {
            state = State.RUNNING;
            // The same time goes into the field and into the file, so a later load restores this
            // value.
            timestamp = System.currentTimeMillis();
            try
            {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                // putOpt skips null values, so a null field writes no key.
                json.putOpt("properties", playlist.properties);
                json.putOpt("metadata", playlist.metadata);
                json.putOpt("options", playlist.options);
                json.putOpt("extras", playlist.extras);
                json.put("files", new JSONArray(Arrays.asList(playlist.files)));
                json.put("titles", new JSONArray(Arrays.asList(playlist.titles)));
                json.put("descriptions", new JSONArray(Arrays.asList(playlist.descriptions)));
                json.put("trackTypes", new JSONArray(Arrays.asList(playlist.trackTypes)));
                json.put("timestamp", timestamp);

                // MODE_PRIVATE replaces any earlier content of the file.
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
                {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                // DONE is set only after the try-with-resources block has written and closed the
                // file.
                state = State.DONE;
            }
            catch (JSONException e)
            {
                // JSON errors reach the caller as IOException; the finally block then marks the
                // store FAILED.
                throw new IOException(e);
            }
            finally
            {
                if (state == State.RUNNING)
                {
                    state = State.FAILED;
                }
            }
        }

        private static String[] toArray(JSONArray array) throws JSONException
        {
            String[] strings = new String[array.length()];
            for (int i = 0; i < strings.length; i++)
            {
                // An element that getString cannot return throws JSONException, which makes read
                // mark the store FAILED.
                strings[i] = array.getString(i);
            }
            return strings;
        }
    }
}
