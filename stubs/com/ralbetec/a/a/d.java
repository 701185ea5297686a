// Stand-in for the animation library's AnimatorSet under its shrunk name, wrapping
// NineOldAndroids' final AnimatorSet: c(long) = setDuration, a(...) = playTogether,
// a(c) = addListener, a() = start.
package com.ralbetec.a.a;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;

public class d extends a_2 {
	private final AnimatorSet animatorSet;

	public d() {
		this(new AnimatorSet());
	}

	private d(AnimatorSet animatorSet) {
		super(animatorSet);
		this.animatorSet = animatorSet;
	}

	public d c(long duration) {
		animatorSet.setDuration(duration);
		return this;
	}

	public void a(Collection<a_2> animations) {
		List<Animator> animators = new ArrayList<Animator>();
		for (a_2 animation : animations) {
			animators.add(animation.animator);
		}
		animatorSet.playTogether(animators);
	}

	public void a(a_2... animations) {
		a(Arrays.asList(animations));
	}

	public void a(final c listener) {
		animatorSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				listener.b(d.this);
			}
		});
	}

	public void a() {
		animatorSet.start();
	}
}
