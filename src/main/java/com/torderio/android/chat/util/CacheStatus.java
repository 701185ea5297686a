package com.torderio.android.chat.util;

/**
 * Whether cached data is missing, out of date, or usable.
 */
public enum CacheStatus {

	/**
	 * Cached data has expired.
	 */
	EXPIRED,

	/**
	 * There is no cached data
	 */
	EMPTY,

	/**
	 * Cached data is valid and can be used
	 */
	VALID;

}
