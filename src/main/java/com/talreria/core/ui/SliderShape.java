package com.talreria.core.ui;

import android.app.Activity;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

/**
 * Handle of the sliding drawer: a tab with rounded top corners, filled with a vertical gradient
 * from the first colour through the second to the third.
 */
public class SliderShape extends ShapeDrawable {

	private static final int CORNER_RADIUS_DIP = 8;

	public SliderShape(final int lighter, final int darker, final int lighter2, Activity activity) {
		// Corners are given in dip and converted with the activity's display density.
		float r = CORNER_RADIUS_DIP * activity.getResources().getDisplayMetrics().density;
		// The radii come as x/y pairs for top-left, top-right, bottom-right and bottom-left, so
		// only the top corners are rounded. At density 2.0 each radius is 16 px.
		setShape(new RoundRectShape(new float[] { r, r, r, r, 0, 0, 0, 0 }, null, null));
		// The gradient is rebuilt for each size the drawable gets, so it always spans the
		// full height.
		setShaderFactory(new ShaderFactory() {
			@Override
			public Shader resize(int width, int height) {
				// With null positions the three colours are spread evenly, so the second one sits
				// at half the height.
				return new LinearGradient(0, 0, 0, height, new int[] { lighter, darker, lighter2 }, null,
						Shader.TileMode.CLAMP);
			}
		});
	}
}
