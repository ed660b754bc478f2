/*
 * Asks for a 4-digit code in a dialog. Any other length shows a toast and reopens the dialog; a
 * 4-digit code starts RandCodeTask, which takes the record URL from VpnClient, sends an init
 * request through SSOClient and, on success, saves the URL and code to SSOConfig, where
 * SSOReConnect later reads them. Success reports true to the listener, failure shows the error and
 * reopens the dialog, and exit reports false.
 */
package com.garsadex.sso;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.garsadex.activity.view.NumberEditView;
import com.garsadex.ssl.vpn.common.Log;
import com.garsadex.ssl.vpn.common.Values;

import java.lang.ref.WeakReference;

public class SSOVerifyCode {
	private static final String TAG = SSOVerifyCode.class.getSimpleName();

	private Context mContext;
	private AlertDialog mDialog;
	private OnVerifyResultListener mOnVerifyResultListener;

	public SSOVerifyCode(Context context,
			OnVerifyResultListener onVerifyResultListener) {
		mContext = new ContextDialogThemeWrapper(context,
				android.R.style.Theme_Holo_Light_Dialog);
		mOnVerifyResultListener = onVerifyResultListener;
	}

	public void execute() {
		// The 4 here matches the length check in the OK handler.
		final NumberEditView input = new NumberEditView(mContext, 4);
		mDialog = new AlertDialog.Builder(mContext)
				.setTitle(Values.strings.SSO_VERIFY_DIALOG_TITLE)
				.setView(input)
				.setPositiveButton(Values.strings.SSO_VERIFY_DIALOG_OK,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String code = input.getText().toString();
								// A code such as "123" of length 3 shows a toast and a new dialog;
								// the current one closes on the button click, as AlertDialog
								// buttons do.
								if (code.length() != 4) {
									Toast.makeText(mContext,
											Values.strings.SSO_VERIFY_CODE_SHORT,
											Toast.LENGTH_SHORT).show();
									execute();
								} else {
									new RandCodeTask(SSOVerifyCode.this, code)
											.execute();
								}
							}
						})
				.setNegativeButton(Values.strings.SSO_VERIFY_DIALOG_EXIT,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								onVerifyResult(false);
							}
						}).setCancelable(false).create();

		// On show, focus moves to the input and the soft keyboard is forced open.
		mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				input.requestFocus();
				InputMethodManager imm = (InputMethodManager) input.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
		});

		mDialog.show();
	}

	public void finish() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	private void onVerifyResult(boolean success) {
		if (mOnVerifyResultListener != null) {
			mOnVerifyResultListener.onVerifyResult(success);
		}
	}

	private static class RandCodeTask extends AsyncTask<Void, Void, Void> {
		private WeakReference<SSOVerifyCode> mRef;
		private ProgressDialog mProgDialog = null;
		private String mError;
		private String mCode;

		public RandCodeTask(SSOVerifyCode verify, String code) {
			mRef = new WeakReference<SSOVerifyCode>(verify);
			// The code is kept and sent only after the background step has a record URL.
			mCode = code;
		}

		@Override
		protected void onPreExecute() {
			SSOVerifyCode verify = mRef.get();
			if (verify != null) {
				mProgDialog = ProgressDialog.show(verify.mContext,
						Values.strings.SSO_VERIFY_PROGRESS_TITLE,
						Values.strings.SSO_VERIFY_PROGRESS_MESSAGE);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				VpnClient vpnClient = new VpnClient();
				String recordUrl = vpnClient.getRecordUrl();
				// An empty or missing record URL fails before any server contact.
				if (TextUtils.isEmpty(recordUrl)) {
					Log.error(TAG, "get sso record url fail");
					mError = Values.strings.SSO_CONNECT_FAIL;
					return null;
				}

				Log.info(TAG, "record url:" + recordUrl);
				SSOClient client = new SSOClient(recordUrl, mCode);
				if (!client.sendInitRequest()) {
					// The server's error text becomes the toast shown on failure.
					mError = client.getLastError();
					return null;
				}

				// Saved only after the init request succeeds, so a failed attempt leaves earlier
				// settings in place.
				SSOConfig.setRecordUrl(recordUrl);
				SSOConfig.setRandcode(mCode);

			} catch (Exception e) {
				Log.error(TAG, "connect server fail", e);
				mError = Values.strings.SSO_CONNECT_FAIL;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mProgDialog != null) {
				mProgDialog.dismiss();
			}

			SSOVerifyCode verify = mRef.get();
			if (verify != null) {
				// An empty or null mError means success; otherwise the dialog is shown again.
				if (TextUtils.isEmpty(mError)) {
					// 连接服务器成功
					verify.onVerifyResult(true);
				} else {
					// 连接服务器失败，重新弹出对话框
					Toast.makeText(verify.mContext, mError, Toast.LENGTH_SHORT)
							.show();
					verify.execute();
				}
			}
		}
	}

	public interface OnVerifyResultListener {
		public void onVerifyResult(boolean successed);
	}
}
