// Stand-in for the sign-in SDK's SessionState, which is not rebuilt.
package com.ralbetec.facebook;

public enum SessionState {
	/**
	 * The SDK has more states, such as OPENING and OPENED_TOKEN_UPDATED, which its isOpened also
	 * counts.
	 */
	CREATED, OPENED, CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}
}
