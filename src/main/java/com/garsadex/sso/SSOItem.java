/*
 * Groups the recorded controls of one login screen, keyed by the Activity's simple class name, and
 * walks them in list order with a step cursor: callers reset it, read the current control with
 * peekControl and advance with nextStep. markLogin and loginAvailable allow at most one login per
 * three minutes, and the custom-value checks look up values in CustomValue by each control's
 * toString.
 */
package com.garsadex.sso;

import android.app.Activity;

import com.garsadex.ssl.vpn.common.Log;

import java.util.ArrayList;

public class SSOItem {
	private static final String TAG = SSOItem.class.getSimpleName();

	// 控件类型
	public static final int TYPE_EDIT_TEXT = 0;
	public static final int TYPE_RADIO_BUTTON = 1;
	public static final int TYPE_CHECK_BOX = 2;
	public static final int TYPE_BUTTON = 3;
	public static final int TYPE_SPINNER = 4;

	/**
	 * Nanoseconds, matching System.nanoTime: 3 * 60 * 1,000,000,000 = 180,000,000,000 ns, which is
	 * three minutes.
	 */
	private static final long LOGIN_INTERVAL = 3 * 60 * 1000000000L;

	private String mId;
	private ArrayList<SSOControl> mControls;

	/**
	 * 登录页面的步骤计数
	 */
	private int mLoginStep = 0;
	/**
	 * 最近一次登录的时间
	 */
	private long mLastLoginMark = 0;
	/**
	 * Computed once in the constructor, so later changes to the list are not reflected.
	 */
	private boolean mHasCustomControl = false;

	public SSOItem(String id, ArrayList<SSOControl> controls) {
		mId = id;
		mControls = controls;
		for (SSOControl control : controls) {
			if (control.valueIsCustom()) {
				mHasCustomControl = true;
				break;
			}
		}
	}

	public static String getSSOId(Activity activity) {
		// Uses the simple name without the package, so activities of the same simple name in
		// different packages share an id.
		return activity == null ? "" : activity.getClass().getSimpleName();
	}

	public void resetLoginStep() {
		mLoginStep = 0;
	}

	public void nextStep() {
		++mLoginStep;
	}

	public SSOControl peekControl() {
		// Returns null once the cursor has passed the last control, and at once for an empty list.
		return (mLoginStep < mControls.size()) ? mControls.get(mLoginStep)
				: null;
	}

	public boolean equalSSOId(Activity activity) {
		if (activity == null) {
			return false;
		}

		String id = getSSOId(activity);
		return id.equals(mId);
	}

	public void markLogin() {
		mLastLoginMark = System.nanoTime();
	}

	public boolean loginAvailable() {
		boolean result = true;
		Log.info(TAG,
				String.format("cur:%d,last:%d,interval:%d", System.nanoTime(),
						mLastLoginMark, System.nanoTime() - mLastLoginMark));
		// A mark of 0 means no login has been recorded, so the first login is always allowed.
		if (mLastLoginMark != 0) {
			// 大于三分钟，才能登入
			if (System.nanoTime() - mLastLoginMark > LOGIN_INTERVAL) {
				Log.info(TAG, "available");
			} else {
				Log.info(TAG, "not available");
				result = false;
			}
		}
		return result;
	}

	public boolean hasCustomControl() {
		return mHasCustomControl;
	}

	public boolean allCustomValueExist() {
		for (SSOControl control : mControls) {
			if (!control.valueIsCustom()) {
				continue;
			}
			// Custom values are keyed by the "<ssoId,type,id-codedId-text>" string, so changing
			// SSOControl.toString changes the lookup; an empty list or one with no custom controls
			// yields true.
			String key = control.toString();
			if (CustomValue.getInstance().getValue(key) == null) {
				return false;
			}
		}
		return true;
	}
}
