package com.torderio.android.core;

/**
 * Values of the DialogType extra that TordeRioActivity compares to choose its screen.
 */
public class TordeRioSubType {
	/**
	 * Type to inform TordeRioActivity to show Home Fragment
	 */
	public static final String TYPE_HOME = "HOME";
	
	/**
	 * Type to inform TordeRioActivity to show Chat Fragment
	 */
	public static final String TYPE_CHAT = "CHAT";
	
	/**
	 * Type to inform TordeRioActivity to show Leaderboard Fragment
	 */
	public static final String TYPE_LEADERBOARD = "LEADERBOARD";
}
