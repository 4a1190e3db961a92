package net.ixvoro.musiic.song.ncs;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen measures for the column layout.
 */
final class ScreenUtils
{
    private ScreenUtils()
    {
    }

    /**
     * @return the screen's shorter side in pixels, its width when held in portrait.
     */
    static int getPortraitWidth(final Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The smaller side gives the same result in both orientations. For example, 1080×1920 and
        // 1920×1080 both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * @return true in landscape, where more columns fit.
     */
    static boolean shouldAdaptColumns(final Context context)
    {
        // Only landscape counts. Any other orientation value gives false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
