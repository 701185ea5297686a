// Stand-in for the progress pie library's ProgressPieView, which no registry serves as a jar: an
// ImageView that draws a pie filled to progress / max behind its image.
package com.torderio.android.chat.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.ImageView;

public class ProgressPieView extends ImageView {

	private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private int max = 100;
	private int progress;

	public ProgressPieView(Context context) {
		super(context);
		backgroundPaint.setColor(0xFFD6D6DB);
		progressPaint.setColor(0xFF1D67F1);
	}

	/** setMax(int) */
	public void a(int max) {
		setMax(max);
	}

	public void setMax(int max) {
		this.max = max;
		invalidate();
	}

	/** setProgress(int) */
	public void b(int progress) {
		setProgress(progress);
	}

	public void setProgress(int progress) {
		// There is no range check, though the library's setProgress rejects values outside 0 to
		// max; here a value over max draws a full pie.
		this.progress = progress;
		invalidate();
	}

	/** setImageResource(int) */
	public void c(int resId) {
		setImageResource(resId);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		bounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
				getHeight() - getPaddingBottom());
		canvas.drawOval(bounds, backgroundPaint);
		if (max > 0 && progress > 0) {
			canvas.drawArc(bounds, -90f, 360f * progress / max, true, progressPaint);
		}
		super.onDraw(canvas);
	}
}
