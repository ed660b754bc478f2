/*
 * Handles the system's download-complete broadcast: it looks up that download by id and, only when
 * its status is successful, passes the local file path to CryptoFilesManager.
 */
package com.garsadex.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.garsadex.ssl.easyapp.CryptoFilesManager;
import com.garsadex.ssl.vpn.common.Log;

/**
 * Hands each finished download's local file to the file crypto, which encrypts it in place.
 */
public class DownloadReceiver extends BroadcastReceiver {
	private static final String TAG = "EasyApp.DownloadReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
			return;
		}
		// Falls back to -1 when the intent carries no id.
		long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(id));
		if (cursor == null) {
			return;
		}
		try {
			// A missing row or any status other than success leaves the file untouched.
			if (cursor.moveToFirst()
					&& cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
				String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
				// Turns the file URI into a plain disk path; an empty column gives null, which is
				// passed on unchanged.
				String pathname = uri == null ? null : Uri.parse(uri).getPath();
				Log.debug(TAG, "download " + id + " finished: " + pathname);
				CryptoFilesManager.getInstance().doWithDownloads(pathname);
			}
		} finally {
			// Closes the cursor on every path, even when the crypto call throws.
			cursor.close();
		}
	}
}
