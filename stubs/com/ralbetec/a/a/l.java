// Stand-in for the animation library's ObjectAnimator under its shrunk name, wrapping
// NineOldAndroids' final ObjectAnimator: a(target, property, values) = ofFloat,
// a_(long) = setDuration.
package com.ralbetec.a.a;

import com.nineoldandroids.animation.ObjectAnimator;

public class l extends a_2 {

	private l(ObjectAnimator objectAnimator) {
		super(objectAnimator);
	}

	public static l a(Object target, String propertyName, float... values) {
		return new l(ObjectAnimator.ofFloat(target, propertyName, values));
	}

	public l a_(long duration) {
		animator.setDuration(duration);
		return this;
	}
}
