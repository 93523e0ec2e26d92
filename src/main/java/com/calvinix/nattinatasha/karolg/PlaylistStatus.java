/*
 * Falls into one run per job: LOADING to CANCELLED_LOADING, EXPANDING to CANCELLED_EXPANDING, and
 * SAVING to ERROR_SAVING, with UNKNOWN first.
 */
package com.calvinix.nattinatasha.karolg;

/**
 * Steps of a playlist manager's LOAD, EXPAND and SAVE jobs. The names are stored in the managers'
 * preferences and sent in their broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
