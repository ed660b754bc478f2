/*
 * Eases an animation fraction by looking it up in two fixed, equal-length sample tables rather
 * than evaluating a curve. getInterpolation returns exact endpoints for inputs outside (0, 1) and
 * passes the rest to interpolateCubic. interpolateCubic binary-searches mX for the bracketing pair
 * and blends the matching mY entries linearly. The tables are the only state and nothing changes
 * them after construction.
 */
package com.garsadex.activitylock.view;

import android.graphics.Path;
import android.view.animation.Interpolator;

/**
 * A cubic bezier interpolator based on precomputed sample points.
 */
public class FastOutSlowInInterpolator implements Interpolator {

	/**
	 * mX must stay sorted ascending, run from 0 to 1 and match mY in length, because the search
	 * relies on its order and reads both arrays at the same indices.
	 */
	private final float[] mX = { 0.0f, 0.035791017f, 0.068359375f, 0.09799805f, 0.125f,
			0.1496582f, 0.17226563f, 0.2125f, 0.24804688f, 0.28125f, 0.35000002f, 0.39023438f,
			0.4375f, 0.49414062f, 0.52670896f, 0.5625f, 0.60180664f, 0.6449219f, 0.6921387f,
			0.74375f, 0.8000488f, 0.8613281f, 0.9278809f, 1.0f };
	private final float[] mY = { 0.0f, 0.0028686523f, 0.011230469f, 0.024719238f, 0.04296875f,
			0.06561279f, 0.092285156f, 0.15625f, 0.2319336f, 0.31640625f, 0.5f, 0.5932617f,
			0.68359375f, 0.7680664f, 0.80718994f, 0.84375f, 0.8773804f, 0.90771484f, 0.9343872f,
			0.95703125f, 0.97528076f, 0.98876953f, 0.99713135f, 1.0f };

	public FastOutSlowInInterpolator() {
		initCubic(0.4f, 0f, 0.2f, 1f);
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

		// The loop narrows to two neighbouring indices with xPoints[start] <= x < xPoints[end].
		// For x = 0.3 the bounds go 0/23, 0/11, 5/11, 8/11, 9/11 and end at 9/10. That pair spans
		// 0.28125 to 0.35, so x lies 27% of the way along and y comes out near 0.366.
		while (endIndex - startIndex > 1) {
			int midIndex = (startIndex + endIndex) / 2;
			if (x < xPoints[midIndex]) {
				endIndex = midIndex;
			} else {
				startIndex = midIndex;
			}
		}

		float xRange = xPoints[endIndex] - xPoints[startIndex];
		// The loop never ends on a single index, so a zero range can only come from two equal
		// adjacent x samples; returning early avoids dividing by zero.
		if (xRange == 0) {
			return yPoints[startIndex];
		}

		float tInRange = x - xPoints[startIndex];
		float tInRange01 = tInRange / xRange;
		float yRange = yPoints[endIndex] - yPoints[startIndex];
		return yPoints[startIndex] + (tInRange01 * yRange);
	}

	public float getInterpolation(float t) {
		// Clamping here means interpolateCubic only sees x strictly between 0 and 1, so a
		// bracketing pair always exists.
		if (t <= 0) {
			return 0;
		}
		if (t >= 1) {
			return 1;
		}
		return interpolateCubic(t, mX, mY);
	}

}
