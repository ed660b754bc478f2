/*
 * Eases an animation fraction by looking it up in two fixed, equal-length sample tables.
 * getInterpolation returns exact endpoints for inputs at or beyond 0 and 1. interpolateCubic
 * binary-searches mX for the surrounding pair and linearly blends the matching mY values. The
 * arrays are the only state and are never modified after construction.
 */
package com.garsadex.activitylock.view;

import android.graphics.Path;
import android.view.animation.Interpolator;

public class LinearOutSlowInInterpolator implements Interpolator {

	/**
	 * mX has to stay sorted ascending from 0 to 1 and match mY in length, since the search depends
	 * on order and reads both arrays by the same index.
	 */
	private final float[] mX = { 0.0f, 0.00059814454f, 0.0024414062f, 0.0056030275f, 0.010156251f,
			0.016174316f, 0.02373047f, 0.043750003f, 0.07080078f, 0.10546875f, 0.14833984f, 0.2f,
			0.26103514f, 0.33203125f, 0.41357422f, 0.50625f, 0.5569458f, 0.6106445f, 0.66741943f,
			0.72734374f, 0.79049075f, 0.8569336f, 0.9267456f, 1.0f };
	private final float[] mY = { 0.0f, 0.0028686523f, 0.011230469f, 0.024719238f, 0.04296875f,
			0.06561279f, 0.092285156f, 0.15625f, 0.2319336f, 0.31640625f, 0.40673828f, 0.5f,
			0.5932617f, 0.68359375f, 0.7680664f, 0.84375f, 0.8773804f, 0.90771484f, 0.9343872f,
			0.95703125f, 0.97528076f, 0.98876953f, 0.99713135f, 1.0f };

	public LinearOutSlowInInterpolator() {
		initCubic(0f, 0f, 0.2f, 1f);
	}

	private void initCubic(float x1, float y1, float x2, float y2) {
		Path path = new Path();
		path.moveTo(0, 0);
		path.cubicTo(x1, y1, x2, y2, 1f, 1f);
	}

	// Binary search for the sample segment containing x, then linear
	// interpolation of y within it.
	// This assumes that yPoints are parameterized by xPoints.
	private static float interpolateCubic(float x, float[] xPoints,
			float[] yPoints) {
		int startIndex = 0;
		int endIndex = xPoints.length - 1;

		// For x = 0.5 the bounds go 0/23, 11/23, 11/17, 14/17, 14/15 and stop at the pair 0.41357
		// to 0.50625. x sits about 93% of the way along, giving y of roughly 0.839.
		while (endIndex - startIndex > 1) {
			int midIndex = (startIndex + endIndex) / 2;
			if (x < xPoints[midIndex]) {
				endIndex = midIndex;
			} else {
				startIndex = midIndex;
			}
		}

		float xRange = xPoints[endIndex] - xPoints[startIndex];
		// Equal adjacent x samples would make the range zero; returning the lower y avoids
		// dividing by zero.
		if (xRange == 0) {
			return yPoints[startIndex];
		}

		float tInRange = x - xPoints[startIndex];
		float tInRange01 = tInRange / xRange;
		float yRange = yPoints[endIndex] - yPoints[startIndex];
		return yPoints[startIndex] + (tInRange01 * yRange);
	}

	public float getInterpolation(float t) {
		// Out-of-range inputs return the exact endpoints, so the search always runs on a value
		// strictly inside the table.
		if (t <= 0) {
			return 0;
		}
		if (t >= 1) {
			return 1;
		}
		return interpolateCubic(t, mX, mY);
	}

}
