// Stand-in for the sign-in SDK's LoggingBehavior (shrunk name), which is not rebuilt.
package com.ralbetec.facebook;

public enum t {
	INCLUDE_ACCESS_TOKENS
}
