/*
 * Names the stages a playlist passes through: LOADING with FRESH, NOT_FOUND, ERROR_LOADING and
 * CANCELLED_LOADING, then EXPANDING and SAVING with their outcomes.
 */
package com.lorvedex.tembangkenanganterbaru;

/**
 * Status of a playlist manager: set by its setStatus, kept in its preferences under STATUS and
 * sent as its STATUS extra by name.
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
