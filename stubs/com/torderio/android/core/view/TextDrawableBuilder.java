// Stand-in for the letter avatar library's TextDrawable under another name the code uses: the
// same drawable as TextDrawable.
package com.torderio.android.core.view;

public class TextDrawableBuilder extends TextDrawable {

	protected TextDrawableBuilder(Builder<?> builder) {
		super(builder);
	}

	public static Builder<TextDrawableBuilder> builder() {
		return new Builder<TextDrawableBuilder>() {
			@Override
			protected TextDrawableBuilder create() {
				return new TextDrawableBuilder(this);
			}
		};
	}
}
