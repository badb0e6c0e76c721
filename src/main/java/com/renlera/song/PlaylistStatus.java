/*
 * Because the states are stored by name, renaming a constant breaks reading values saved under the
 * old name.
 */
package com.renlera.song;

/**
 * The state of a PlaylistManager's last job, stored by name in its shared preferences.
 */
enum PlaylistStatus {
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
