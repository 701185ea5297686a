/*
 * Holds a single compile-time debug switch for this package.
 */
package com.torderio.android;

public final class BuildFlags {

	public final static boolean DEBUG = true;
	
}
