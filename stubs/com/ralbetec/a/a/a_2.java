// Stand-in for the animation library's Animator under its shrunk name: the base of the wrappers l
// (ObjectAnimator) and d (AnimatorSet). NineOldAndroids' own classes are final, so each wrapper
// holds the real animator and hands the work on to it.
package com.ralbetec.a.a;

import com.nineoldandroids.animation.Animator;

public abstract class a_2 {
	final Animator animator;

	a_2(Animator animator) {
		this.animator = animator;
	}
}
