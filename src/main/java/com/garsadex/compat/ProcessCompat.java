package com.garsadex.compat;

import android.os.Build;
import android.os.Process;

public class ProcessCompat {

	/**
	 * Process.isIsolated() is public from API 28; before that it is reached by reflection, and a
	 * failed lookup counts as not isolated.
	 */
	public static boolean isIsolated() {
		if (Build.VERSION.SDK_INT >= 28) {
			return Process.isIsolated();
		}
		try {
			return (Boolean) Process.class.getMethod("isIsolated").invoke(null);
		} catch (Exception e) {
			return false;
		}
	}
}
