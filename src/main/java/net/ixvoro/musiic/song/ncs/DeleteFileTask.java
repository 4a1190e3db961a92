package net.ixvoro.musiic.song.ncs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells the callback on the main thread whether it went.
 */
class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    interface Callback {
        void onComplete(boolean deleted);
    }

    private final Callback callback;

    DeleteFileTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is deleted. The result is false when the file was missing or not
        // deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // onPostExecute runs on the main thread.
        callback.onComplete(deleted);
    }
}
