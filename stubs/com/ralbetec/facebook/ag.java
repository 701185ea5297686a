// Stand-in for the sign-in SDK's SessionState (shrunk name), which is not rebuilt: a() = isOpened.
package com.ralbetec.facebook;

public enum ag {
	CREATED, OPENED, CLOSED;

	public boolean a() {
		return this == OPENED;
	}
}
