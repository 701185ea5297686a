// Stand-in for the letter avatar library's TextDrawable under another name the code uses: the
// same drawable as TextDrawable.
package com.torderio.android.core.view;

public class LetterDrawable extends TextDrawable {

	protected LetterDrawable(Builder<?> builder) {
		super(builder);
	}

	public static Builder<LetterDrawable> builder() {
		return new Builder<LetterDrawable>() {
			@Override
			protected LetterDrawable create() {
				return new LetterDrawable(this);
			}
		};
	}
}
