/*
 * Keeps the login name, password, auto-login flag and a download id in the app's private
 * SharedPreferences file, which is named after the package. getInstance hands out one lazily
 * created instance, and the Context sits in a static field shared by every instance. Getters
 * return defaults when no context is set. Setters write synchronously with commit and need a
 * non-null context.
 */
package com.calretor.oasytem.manger;

import android.content.Context;
import android.content.SharedPreferences;

public class OAUserInfoManager {
	public static final String EMPTY_STRING = "";
	private static final String KEY_USERNAME = "key_username";
	private static final String KEY_PASSWORD = "key_password";
	private static final String KEY_AUTOLOGIN = "key_autologin";
	/**
	 * Public so other code can use the same key; setDownloadId and getDownloadId read and write
	 * under it.
	 */
	public static final String DOWNLOAD_ID = "download_id";

	private static OAUserInfoManager mUserInfoManager;
	private static Context mContext;
	SharedPreferences mSharedPreferences;

	private String userName;
	private String password;

	/**
	 * Each construction replaces the static context, including the first call through getInstance.
	 */
	public OAUserInfoManager(Context context) {
		mContext = context;
	}

	/**
	 * Only the context from the first call is kept; contexts passed in later calls are ignored.
	 */
	public static OAUserInfoManager getInstance(Context context) {
		if (mUserInfoManager == null) {
			mUserInfoManager = new OAUserInfoManager(context);
		}
		return mUserInfoManager;
	}

	public String getUserName() {
		if (mContext != null) {
			mSharedPreferences = mContext.getSharedPreferences(
					mContext.getPackageName(), Context.MODE_PRIVATE);
			userName = mSharedPreferences.getString(KEY_USERNAME, EMPTY_STRING);
		}
		// With a null context this returns the last value read, or null if nothing was ever read.
		return userName;
	}

	public void setAutoLoginState(boolean status) {
		mSharedPreferences = mContext.getSharedPreferences(
				mContext.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean(KEY_AUTOLOGIN, status);
		editor.commit();
	}

	public boolean isAutoLogin() {
		boolean isAutoLogin = false;
		if (mContext != null) {
			mSharedPreferences = mContext.getSharedPreferences(
					mContext.getPackageName(), Context.MODE_PRIVATE);
			isAutoLogin = mSharedPreferences.getBoolean(KEY_AUTOLOGIN, false);
		}
		return isAutoLogin;
	}

	public String getPassword() {
		if (mContext != null) {
			mSharedPreferences = mContext.getSharedPreferences(
					mContext.getPackageName(), Context.MODE_PRIVATE);
			password = mSharedPreferences.getString(KEY_PASSWORD, EMPTY_STRING);
		}
		return password;
	}

	/**
	 * Only the name is blanked; the stored password is left unchanged.
	 */
	public void clearUserName() {
		mSharedPreferences = mContext.getSharedPreferences(
				mContext.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(KEY_USERNAME, EMPTY_STRING);
		editor.commit();
	}

	public void saveUserName(String userName, String password) {
		mSharedPreferences = mContext.getSharedPreferences(
				mContext.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(KEY_USERNAME, userName);
		editor.putString(KEY_PASSWORD, password);
		editor.commit();
	}

	public void setDownloadId(long downloadId) {
		mSharedPreferences = mContext.getSharedPreferences(
				mContext.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putLong(DOWNLOAD_ID, downloadId);
		editor.commit();
	}

	public long getDownloadId() {
		long downloadId = 0;
		if (mContext != null) {
			mSharedPreferences = mContext.getSharedPreferences(
					mContext.getPackageName(), Context.MODE_PRIVATE);
			// Returns 0 both when no id was saved and when the context is null.
			downloadId = mSharedPreferences.getLong(DOWNLOAD_ID, 0);
		}
		return downloadId;
	}

}
