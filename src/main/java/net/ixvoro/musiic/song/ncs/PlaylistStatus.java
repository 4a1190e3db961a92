package net.ixvoro.musiic.song.ncs;

/**
 * The status of the playlist services' work, stored so that other components can read it.
 */
enum PlaylistStatus
{
    /**
     * Loading and expanding each have an in-progress, error and cancelled value. Saving has no
     * cancelled value.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
