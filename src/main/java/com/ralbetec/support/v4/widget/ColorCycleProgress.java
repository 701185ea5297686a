/*
 * Renders a time-driven progress animation onto the canvas of the given view. setBounds must size
 * the clip rectangle first. start and stop record animation-clock timestamps, and draw works out
 * each frame's phase from them, requesting another frame while running or shrinking. When idle,
 * draw only paints the centered circle set by setProgress.
 */
package com.ralbetec.support.v4.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;


/**
 * Draws a progress bar that cycles through four colors with circles expanding
 * from the center. When not running, a center circle sized by the progress is
 * drawn instead.
 */
final class ColorCycleProgress {

	/**
	 * Default color a: b3000000
	 */
	private static final int DEFAULT_COLOR_A = 0xb3000000;

	/**
	 * Default color b: 80000000
	 */
	private static final int DEFAULT_COLOR_B = 0x80000000;

	/**
	 * Default color c: 4d000000
	 */
	private static final int DEFAULT_COLOR_C = 0x4d000000;

	/**
	 * Default color d: 1a000000
	 */
	private static final int DEFAULT_COLOR_D = 0x1a000000;

	/**
	 * Duration in milliseconds to run a single cycle:
	 */
	private static final int CYCLE_DURATION_MS = 2000;

	/**
	 * Duration in milliseconds of the shrink transition after stopping.
	 */
	private static final int SHRINK_DURATION_MS = 1000;

	private static final Interpolator interpolator = ProgressInterpolator.getInstance();

	private final Paint paint = new Paint();

	private final RectF bounds = new RectF();

	private Rect clipRect = new Rect();

	private View view;

	private long startTime;

	/**
	 * Nonzero while the shrink transition after stop() is pending; draw resets it to 0 once that
	 * transition has finished.
	 */
	private long stopTime;

	private boolean running;

	/**
	 * Radius as a fraction of half the width; the idle path draws it only for values within (0,
	 * 1].
	 */
	private float progress;

	private int color1;
	private int color2;
	private int color3;
	private int color4;

	public ColorCycleProgress(View view) {
		this.view = view;
		color1 = DEFAULT_COLOR_A;
		color2 = DEFAULT_COLOR_B;
		color3 = DEFAULT_COLOR_C;
		color4 = DEFAULT_COLOR_D;
	}

	final void setColors(int color1, int color2, int color3, int color4) {
		this.color1 = color1;
		this.color2 = color2;
		this.color3 = color3;
		this.color4 = color4;
	}

	final void setProgress(float progress) {
		this.progress = progress;
		startTime = 0;
		ViewCompat.postInvalidateOnAnimation(view);
	}

	/**
	 * Ignored while running; clearing progress removes the idle circle, and the first cycle
	 * (iterations 0) paints color1 as its background.
	 */
	final void start() {
		if (!running) {
			progress = 0.0f;
			startTime = AnimationUtils.currentAnimationTimeMillis();
			running = true;
			view.postInvalidate();
		}
	}

	final void stop() {
		if (running) {
			progress = 0.0f;
			stopTime = AnimationUtils.currentAnimationTimeMillis();
			running = false;
			view.postInvalidate();
		}
	}

	private boolean isAnimating() {
		return running || stopTime > 0;
	}

	final void draw(Canvas canvas) {
		int width = clipRect.width();
		int height = clipRect.height();
		int mx = width / 2;
		int my = height / 2;
		// Every exit path restores to this count so the caller's canvas state stays balanced.
		int restoreCount = canvas.save();
		canvas.clipRect(clipRect);
		if (running || stopTime > 0) {
			long now = AnimationUtils.currentAnimationTimeMillis();
			long elapsed = (now - startTime) % CYCLE_DURATION_MS;
			long iterations = (now - startTime) / CYCLE_DURATION_MS;
			// Percent of the current cycle: elapsed divided by 20 ms, so 1000 ms into a cycle
			// gives 50, and the value always stays below 100.
			float transitionTime = (float) elapsed / (CYCLE_DURATION_MS / 100);
			boolean saved = false;
			if (!running) {
				if (now - stopTime >= SHRINK_DURATION_MS) {
					stopTime = 0;
					canvas.restoreToCount(restoreCount);
					return;
				} else {
					// Fraction of the shrink elapsed, e.g. 250 ms after stop gives 0.25 before it
					// is passed through the interpolator.
					float size = (float) (now - stopTime) % SHRINK_DURATION_MS
							/ (SHRINK_DURATION_MS / 100) / 100.0f;
					float innerWidth = interpolator.getInterpolation(size)
							* mx;
					bounds.set(mx - innerWidth, 0, mx + innerWidth, height);
					// Opens an alpha-0 layer over a centered band 2 * innerWidth wide, so anything
					// drawn into that band is composited fully transparent.
					canvas.saveLayerAlpha(bounds, 0, 0);
					saved = true;
				}
			}

			if (iterations == 0) {
				canvas.drawColor(color1);
			} else {
				if (transitionTime >= 0 && transitionTime < 25) {
					canvas.drawColor(color4);
				} else if (transitionTime >= 25 && transitionTime < 50) {
					canvas.drawColor(color1);
				} else if (transitionTime >= 50 && transitionTime < 75) {
					canvas.drawColor(color2);
				} else {
					canvas.drawColor(color3);
				}
			}

			// Each circle grows from scale 0 to 1 over half a cycle, starting 25 percent after the
			// previous one; the color1 circle begun at 75 reaches 0.5 at cycle end and this branch
			// carries it on, e.g. t = 10 gives trans 0.7.
			if (transitionTime >= 0 && transitionTime <= 25) {
				float trans = (float) (transitionTime + 25) * 2 / 100;
				drawScaledCircle(canvas, mx, my, color1, trans);
			}

			if (transitionTime >= 0 && transitionTime <= 50) {
				float trans = (float) (transitionTime) * 2 / 100;
				drawScaledCircle(canvas, mx, my, color2, trans);
			}

			if (transitionTime >= 25 && transitionTime <= 75) {
				float trans = (float) (transitionTime - 25) * 2 / 100;
				drawScaledCircle(canvas, mx, my, color3, trans);
			}

			if (transitionTime >= 50 && transitionTime <= 100) {
				float trans = (float) (transitionTime - 50) * 2 / 100;
				drawScaledCircle(canvas, mx, my, color4, trans);
			}

			if (transitionTime >= 75 && transitionTime <= 100) {
				float trans = (float) (transitionTime - 75) * 2 / 100;
				drawScaledCircle(canvas, mx, my, color1, trans);
			}

			// The band layer is closed first so the center circle lands on the ordinary canvas,
			// clipped to clipRect again.
			if (progress > 0 && saved) {
				canvas.restoreToCount(restoreCount);
				restoreCount = canvas.save();
				canvas.clipRect(clipRect);
				drawCenterCircle(canvas, mx, my);
			}

			// Keeps the animation advancing without further calls from outside.
			ViewCompat.postInvalidateOnAnimation(view);
		} else if (progress > 0 && progress <= 1.0) {
			drawCenterCircle(canvas, mx, my);
		}

		canvas.restoreToCount(restoreCount);
	}

	private void drawCenterCircle(Canvas canvas, int mx, int my) {
		paint.setColor(color1);
		float ov = progress;
		canvas.drawCircle(mx, my, ov * mx, paint);
	}

	/**
	 * Translating first makes the scale act about the center; since draw passes mx as x, the
	 * radius equals mx and scale 1 spans the full width.
	 */
	private void drawScaledCircle(Canvas canvas, float x, float y, int color,
			float scale) {
		paint.setColor(color);
		canvas.save();
		canvas.translate(x, y);
		float interpolation = interpolator.getInterpolation(scale);
		canvas.scale(interpolation, interpolation);
		canvas.drawCircle(0, 0, x, paint);
		canvas.restore();
	}

	/**
	 * Call before draw; until then clipRect is empty, so width, height and mx are all 0.
	 */
	final void setBounds(int width, int height) {
		clipRect.left = 0;
		clipRect.top = 0;
		clipRect.right = width;
		clipRect.bottom = height;
	}
}
