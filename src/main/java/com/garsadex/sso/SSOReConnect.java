package com.garsadex.sso;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.garsadex.ssl.vpn.common.Log;
import com.garsadex.ssl.vpn.common.Values;

import java.lang.ref.WeakReference;

/**
 * Shows a non-cancelable dialog offering to reconnect to the SSO server. The reconnect button runs
 * ReConnectTask, which builds an SSOClient from record_url and rand_code in SSOConfig and tests
 * the connection in the background. Success reports true to the listener; failure shows a toast
 * and calls execute again, so the dialog returns until success or exit, and exit reports false.
 * finish dismisses the most recent dialog.
 */
public class SSOReConnect {
	private static final String TAG = SSOReConnect.class.getSimpleName();

	private Context mContext;
	private OnReConnectResultListener mOnReConnectResultListener;
	private AlertDialog mDialog;

	public SSOReConnect(Context context,
			OnReConnectResultListener onReConnectResultListener) {
		// Dialogs and toasts are built against the wrapper with the Holo light dialog theme.
		mContext = new ContextDialogThemeWrapper(context,
				android.R.style.Theme_Holo_Light_Dialog);
		mOnReConnectResultListener = onReConnectResultListener;
	}

	public void execute() {
		// Each call replaces mDialog, so finish dismisses only the latest dialog.
		mDialog = new AlertDialog.Builder(mContext)
				.setTitle(Values.strings.SSO_RECONN_DIALOG_TITLE)
				.setMessage(Values.strings.SSO_RECONN_DIALOG_MESSAGE)
				.setCancelable(false)
				.setPositiveButton(Values.strings.SSO_RECONN_DIALOG_RECONN,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String code = SSOConfig.getString("rand_code");
								new ReConnectTask(SSOReConnect.this, code)
										.execute();
							}
						})
				.setNegativeButton(Values.strings.SSO_VERIFY_DIALOG_EXIT,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Exit hands false to the listener, which decides what follows.
								onReConnectResult(false);
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// With setCancelable(false) the back key does not cancel, so this listener
						// only logs.
						Log.error(TAG, "canceled");
					}
				}).show();
	}

	public void finish() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	private void onReConnectResult(boolean success) {
		if (mOnReConnectResultListener != null) {
			mOnReConnectResultListener.onReConnectResult(success);
		}
	}

	private static class ReConnectTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Held weakly so a running task does not keep the reconnect object and its context alive;
		 * if it has been collected, no progress dialog appears and no result is delivered.
		 */
		private WeakReference<SSOReConnect> mRef;
		private ProgressDialog mProgDialog = null;
		private String mError;

		public ReConnectTask(SSOReConnect reconn, String code) {
			mRef = new WeakReference<SSOReConnect>(reconn);
		}

		@Override
		protected void onPreExecute() {
			SSOReConnect reconn = mRef.get();
			if (reconn != null) {
				mProgDialog = ProgressDialog.show(reconn.mContext,
						Values.strings.SSO_RECONN_PROGRESS_TITLE,
						Values.strings.SSO_RECONN_PROGRESS_MESSAGE);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				String recordUrl = SSOConfig.getString("record_url");
				String code = SSOConfig.getString("rand_code");
				SSOClient client = new SSOClient(recordUrl, code);
				if (!client.testConnection()) {
					Log.error(TAG, "connect server fail");
					mError = Values.strings.SSO_CONNECT_FAIL;
				}
			} catch (Exception e) {
				Log.error(TAG, "connect server exception", e);
				mError = Values.strings.SSO_CONNECT_FAIL;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The progress dialog is dismissed even when the owner is gone.
			if (mProgDialog != null) {
				mProgDialog.dismiss();
			}
			SSOReConnect reconn = mRef.get();
			if (reconn != null) {
				if (TextUtils.isEmpty(mError)) {
					// 重新连接服务器成功
					reconn.onReConnectResult(true);
				} else {
					// 重新连接服务器失败，重新弹出对话框
					Toast.makeText(reconn.mContext, mError, Toast.LENGTH_SHORT)
							.show();
					// Retries by showing a fresh dialog.
					reconn.execute();
				}
			}
		}
	}

	public interface OnReConnectResultListener {
		public void onReConnectResult(boolean successed);
	}
}
