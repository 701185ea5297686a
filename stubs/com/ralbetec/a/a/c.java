// Stand-in for the animation library's AnimatorListenerAdapter under its shrunk name:
// b(a_2) is onAnimationEnd. d.a(c) hands it on to NineOldAndroids.
package com.ralbetec.a.a;

public abstract class c {

	/**
	 * Called once the animation that this listener was added to has ended.
	 */
	public void b(a_2 animation) {
	}
}
