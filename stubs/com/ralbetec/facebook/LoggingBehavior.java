// Stand-in for the sign-in SDK's LoggingBehavior, which is not rebuilt.
package com.ralbetec.facebook;

public enum LoggingBehavior {
	INCLUDE_ACCESS_TOKENS
}
