// Stand-in for the sign-in SDK's exception type (shrunk name), which is not rebuilt.
package com.ralbetec.facebook;

public class i extends RuntimeException {

	public i(String message) {
		super(message);
	}
}
