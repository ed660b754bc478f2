/*
 * Fetches the SSO item list off the UI thread, using the auth info held by WorkConfig, and hands
 * the result to the listener on the UI thread. The listener gets null when VpnClient returns null
 * or when any exception is thrown, because mSSOInfo is then never set.
 */
package com.garsadex.sso;

import android.os.AsyncTask;

import com.garsadex.emm.OnTaskFinishListener;
import com.garsadex.ssl.vpn.common.Log;
import com.garsadex.work.WorkConfig;

import java.util.ArrayList;

public class GetSSOInfoTask extends AsyncTask<Void, Void, Void> {
	private static final String TAG = GetSSOInfoTask.class.getSimpleName();

	private OnTaskFinishListener mTaskFinishListener;
	private ArrayList<SSOItem> mSSOInfo;

	public GetSSOInfoTask(OnTaskFinishListener listener) {
		mTaskFinishListener = listener;
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			AuthInfo info = WorkConfig.getInstance().getAuthInfo();
			VpnClient vpnClient = new VpnClient();
			mSSOInfo = vpnClient.getSSOInfo(info);
			if (mSSOInfo != null) {
				Log.info(TAG, "get sso info success");
			} else {
				Log.info(TAG, "get sso info fail");
			}
		} catch (Exception e) {
			Log.error(TAG, "get sso info fail", e);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// The listener is optional; without one, the fetched list is dropped.
		if (mTaskFinishListener != null) {
			mTaskFinishListener.onTaskFinish(mSSOInfo);
		}
	}

}
