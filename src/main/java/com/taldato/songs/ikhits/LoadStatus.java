/*
 * Groups the stages of loading, expanding and saving: each job has an in-progress value and its
 * outcomes, and load and expand also have a cancelled value.
 */
package com.taldato.songs.ikhits;

/**
 * Status of the playlist manager's LOAD, EXPAND and SAVE work, stored by name in shared
 * preferences.
 */
enum LoadStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
