package com.mivorio.dev594165.app805177;

/**
 * Stages of Audio323600_PlaylistManager's work, stored by name in its shared preferences.
 */
public enum PlaylistManagerStatus {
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
