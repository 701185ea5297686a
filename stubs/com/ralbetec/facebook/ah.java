// Stand-in for the sign-in SDK's Settings (shrunk name), which is not rebuilt: a(t) =
// addLoggingBehavior. With INCLUDE_ACCESS_TOKENS the session stand-in ad logs its token.
package com.ralbetec.facebook;

import java.util.EnumSet;
import java.util.Set;

public final class ah {
	static final Set<t> loggingBehaviors = EnumSet.noneOf(t.class);

	public static void a(t behavior) {
		loggingBehaviors.add(behavior);
	}
}
