package com.calretor.oasystem.network;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.calretor.oasytem.manger.OAUserInfoManager;

import java.io.File;
import java.util.Locale;

public class NetWorkDownload {
	private static NetWorkDownload netWorkDownload;

	public static NetWorkDownload getNetWorkDownload() {
		if (netWorkDownload == null) {
			netWorkDownload = new NetWorkDownload();
		}
		return netWorkDownload;
	}

	/**
	 * MIME type of the file name's extension (the platform's table); the wildcard type when the
	 * extension is unknown.
	 */
	public String getMIMEType(File file) {
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()).toLowerCase(Locale.US));
		return type == null ? "*/*" : type;
	}

	/**
	 * DownloadManager.STATUS_* of the download whose id is saved in OAUserInfoManager; 0 when the
	 * DownloadManager knows no such download.
	 */
	public int queryDownloadStatus(Context context) {
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(OAUserInfoManager.getInstance(context).getDownloadId());
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		int status = 0;
		Cursor cursor = downloadManager.query(query);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
			}
			cursor.close();
		}
		return status;
	}
}
