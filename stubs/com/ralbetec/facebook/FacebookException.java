// Stand-in for the sign-in SDK's exception type, which is not rebuilt.
package com.ralbetec.facebook;

public class FacebookException extends RuntimeException {

	public FacebookException(String message) {
		super(message);
	}
}
