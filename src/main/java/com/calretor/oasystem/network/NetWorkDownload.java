package com.calretor.oasystem.network;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

import com.calretor.oasytem.manger.OAUserInfoManager;

import java.io.File;
import java.util.Locale;

public class NetWorkDownload {
	private static NetWorkDownload netWorkDownload;

	// 文件扩展名与MIME类型的对应表
	private static final String[][] MIME_MAP = {
			{".doc", "application/msword"},
			{".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
			{".xls", "application/vnd.ms-excel"},
			{".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
			{".ppt", "application/vnd.ms-powerpoint"},
			{".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
			{".wps", "application/vnd.ms-works"},
			{".pdf", "application/pdf"},
			{".txt", "text/plain"},
			{".htm", "text/html"},
			{".html", "text/html"},
			{".xml", "text/xml"},
			{".jpg", "image/jpeg"},
			{".jpeg", "image/jpeg"},
			{".png", "image/png"},
			{".gif", "image/gif"},
			{".bmp", "image/bmp"},
			{".zip", "application/zip"},
			{".rar", "application/x-rar-compressed"}};

	public static NetWorkDownload getNetWorkDownload() {
		if (netWorkDownload == null) {
			netWorkDownload = new NetWorkDownload();
		}
		return netWorkDownload;
	}

	/**
	 * MIME type from the file name's extension; the wildcard type when the extension is unknown.
	 */
	public String getMIMEType(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf(".");
		if (dot >= 0) {
			String end = name.substring(dot).toLowerCase(Locale.US);
			for (String[] mime : MIME_MAP) {
				if (mime[0].equals(end)) {
					return mime[1];
				}
			}
		}
		return "*/*";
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
