// Stand-in for the sign-in SDK's Settings, which is not rebuilt. With INCLUDE_ACCESS_TOKENS the
// Session stand-in logs its token.
package com.ralbetec.facebook;

import java.util.EnumSet;
import java.util.Set;

public final class Settings {
	static final Set<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);

	public static void addLoggingBehavior(LoggingBehavior behavior) {
		loggingBehaviors.add(behavior);
	}
}
