package net.ixvoro.musiic.song.ncs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads the data of a track (http, https or file URL), blocking the calling thread.
 */
final class Downloader
{
    /**
     * The data could not be read; the message is the exception's.
     */
    static final int ERROR_READ = -1;

    /**
     * The server answered with an error status; the message is its status line.
     */
    static final int ERROR_STATUS = -3;

    interface ResultListener
    {
        void onDownloaded(SongData data);

        void onError(String message, int code);
    }

    private Downloader()
    {
    }

    static void download(final String path, final ResultListener listener)
    {
        try
        {
            // Exactly one of onDownloaded and onError is called, on the calling thread.
            URLConnection connection = new URL(path).openConnection();
            // Only http and https give an HttpURLConnection. For them, a status of 400 or more is
            // reported with header field 0, the status line, and no body is read.
            if (connection instanceof HttpURLConnection &&
                    ((HttpURLConnection) connection).getResponseCode() >= 400)
            {
                listener.onError(connection.getHeaderField(0), ERROR_STATUS);
                return;
            }

            // The whole body is held in memory.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream())
            {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                }
            }
            listener.onDownloaded(new SongData(out.toByteArray()));
        }
        catch (IOException e)
        {
            listener.onError(e.getMessage(), ERROR_READ);
        }
    }
}
