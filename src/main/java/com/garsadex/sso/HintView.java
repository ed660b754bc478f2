/*
 * A vertical LinearLayout that fills its parent and holds one full-size SurfaceView, which callers
 * that draw on it reach through getSurface.
 */
package com.garsadex.sso;

import android.content.Context;
import android.view.SurfaceView;
import android.widget.LinearLayout;

public class HintView extends LinearLayout {
	private static final String TAG = "OverlayHintView";

	private SurfaceView mSurface;

	public HintView(Context context) {
		super(context);
		setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setOrientation(VERTICAL);

		mSurface = new SurfaceView(context) {
			@Override
			public void onAttachedToWindow() {
				// only attach once the surface has a parent
				if (getParent() != null) {
					super.onAttachedToWindow();
				}
			}
		};
		mSurface.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Added in the constructor, so getSurface never returns null and always returns the same
		// view.
		addView(mSurface);
	}

	public SurfaceView getSurface() {
		return mSurface;
	}
}
