package com.calretor.oasystem.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * One shared progress dialog. Both calls may come from a worker thread; the work is then posted to
 * the main looper. Showing again replaces the dialog that is up.
 */
public class CustomProgressDialog extends ProgressDialog {
	private static CustomProgressDialog progressDialog;

	private CustomProgressDialog(Context context) {
		super(context);
	}

	public static void showProgressDialog(final Context context, final String message) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				dismissCurrent();
				progressDialog = new CustomProgressDialog(context);
				progressDialog.setMessage(message);
				progressDialog.show();
			}
		});
	}

	public static void hideProgressDialog() {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				dismissCurrent();
			}
		});
	}

	private static void dismissCurrent() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}

	private static void runOnMainThread(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}
}
