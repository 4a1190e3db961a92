package net.ixvoro.musiic.song.ncs;

import android.os.Environment;

final class StorageUtil {
    private StorageUtil() {
    }

    /**
     * True when external storage is mounted, so files can be written to it.
     */
    static boolean isWritable() {
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY, so it gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
