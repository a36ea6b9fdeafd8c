package com.talreria.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that draws its text rotated 90 degrees counter-clockwise, reading bottom to top.
 */
public class VerticalTextView extends TextView {

	public VerticalTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measured as a horizontal text with the specs swapped, then the sides are swapped back.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// The super call left the horizontal measure here. A text measured 200 wide and 40 tall is
		// reported as 40 wide and 200 tall.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Before the first layout pass there is nothing to draw.
		if (getLayout() == null) {
			return;
		}
		// The layout is drawn directly, so the paint takes the current text colour first.
		getPaint().setColor(getCurrentTextColor());
		getPaint().drawableState = getDrawableState();
		canvas.save();
		// The translate comes before the rotate so the origin is at the bottom-left and x runs
		// upward. Rotating first would put the text above the view.
		canvas.translate(0, getHeight());
		canvas.rotate(-90);
		// The layout was made for the swapped sides, so the text is drawn in the rotated frame.
		canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
		getLayout().draw(canvas);
		canvas.restore();
	}
}
