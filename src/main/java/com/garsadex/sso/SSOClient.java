/*
 * Talks to an SSO server at a fixed URL by posting JSON messages. Each message carries the
 * client_msg type, the app id from SSOConfig and the rand code given at construction. Each request
 * method first resets the error type. On failure it records an error category and a message, which
 * getLastErrorType and getLastError report until a later failure replaces them. sendIdleRequest
 * polls the server and returns a command code; a ui_info reply also updates the value
 * getImageMaxLength returns.
 */
package com.garsadex.sso;

import android.text.TextUtils;

import com.garsadex.ssl.vpn.common.Log;
import com.garsadex.ssl.vpn.common.Values;
import com.garsadex.ssl.vpn.utils.network.SSLHttpRequest;

import org.json.JSONObject;

public class SSOClient {
	private static final String TAG = SSOClient.class.getSimpleName();

	/**
	 * These are the error categories getLastErrorType returns. ERROR_RANDCODE covers the
	 * wrong-code, not-enabled and timeout results.
	 */
	public static final int ERROR_NONE = 0;
	public static final int ERROR_NET = 1;
	public static final int ERROR_RANDCODE = 2;
	public static final int ERROR_OTHER = 3;

	private static final String CLIENT_MSG = "client_msg";
	private static final String IDLE = "idle";
	private static final String INIT = "init";
	private static final String APP_ID = "appid";
	private static final String RAND_CODE = "randcode";
	private static final String RESULT = "result";
	/**
	 * These are values of the result field in server replies. SERVER_RESULT_NET_ERROR is also used
	 * locally for an empty reply or a failed send.
	 */
	private static final int SERVER_RESULT_SUCCESS = 0;
	private static final int SERVER_RESULT_RANDCODE_WRONG = 1;
	private static final int SERVER_RESULT_NOT_ENABLE = 2;
	private static final int SERVER_RESULT_TIMEOUT = 3;
	private static final int SERVER_RESULT_JSON_FORMAT = 4;
	private static final int SERVER_RESULT_BIG_FILE = 5;
	private static final int SERVER_RESULT_FILE_FORMAT = 6;
	private static final int SERVER_RESULT_UNKNOWN = 7;
	private static final int SERVER_RESULT_NET_ERROR = 8;
	private static final String SERVER_MSG = "server_msg";
	private static final String UI_INFO = "ui_info";
	private static final String MAX_LENGTH = "maxlength";

	/**
	 * Return values of sendIdleRequest; SERVER_COMMAND_ERROR means the poll failed and the last
	 * error has been set.
	 */
	public static final int SERVER_COMMAND_IDLE = 4097;
	public static final int SERVER_COMMAND_UI_INFO = 4098;
	public static final int SERVER_COMMAND_ERROR = 4352;

	/**
	 * Lower bound for mImageMaxLength; a smaller maxlength from the server is raised to this.
	 */
	private static final int DEFAULT_IMAGE_MAX_LENGTH = 300;

	private String mUrl = "";
	private String mRandCode = "";
	private int mErrorType = ERROR_NONE;
	private String mLastError = "";
	private int mImageMaxLength = DEFAULT_IMAGE_MAX_LENGTH;

	public SSOClient(String url, String rand) {
		mUrl = url;
		mRandCode = rand;
	}

	/**
	 * Codes without their own case, such as JSON format, big file, file format and unknown, all
	 * fall to the unknown-error string.
	 */
	private String getServerResultString(int code) {
		String result;
		switch (code) {
		case SERVER_RESULT_SUCCESS:
			result = Values.strings.SSO_SERVER_SUCCESS;
			break;
		case SERVER_RESULT_RANDCODE_WRONG:
			result = Values.strings.SSO_SERVER_CODE_WRONG;
			break;
		case SERVER_RESULT_NOT_ENABLE:
			result = Values.strings.SSO_SERVER_NOT_RECORD;
			break;
		case SERVER_RESULT_NET_ERROR:
			result = Values.strings.SSO_SERVER_NET_ERROR;
			break;			
		case SERVER_RESULT_TIMEOUT:
			result = Values.strings.SSO_SERVER_CONSOLE_TIMEOUT;
			break;
		default:
			result = Values.strings.SSO_SERVER_UNKNOWN_ERROR;
		}

		return result;
	}

	/**
	 * An empty response maps to net error. A non-empty reply that is not JSON or lacks an integer
	 * result gives unknown. Otherwise the server's own code comes back, e.g. {"result":1} gives 1.
	 */
	private int getServerResult(String json) {
		int code = SERVER_RESULT_NET_ERROR;
		if (TextUtils.isEmpty(json)) {
			code = SERVER_RESULT_NET_ERROR;
		}
		else {
			code = SERVER_RESULT_UNKNOWN;
			try {
				JSONObject respJSON = new JSONObject(json);
				code = respJSON.getInt(RESULT);
			} catch (Exception e) {
				Log.error(TAG, "parse server message fail");
			}
		}

		return code;
	}

	/**
	 * Joins the two parts with a comma, e.g. A and B give "A,B".
	 */
	private String getErrorString(String prefix, String suffix) {
		return String.format("%s,%s", prefix, suffix);
	}

	/**
	 * Returns true only when the reply's result is 0. An empty reply counts as a network error,
	 * and so does an exception while building or sending.
	 */
	public boolean sendInitRequest() {
		mErrorType = ERROR_NONE;

		String response;
		try {
			String json = new JSONObject().put(CLIENT_MSG, INIT)
					.put(APP_ID, SSOConfig.getString(SSOConfig.KEY_APP_ID))
					.put(RAND_CODE, mRandCode).toString();
			response = SSLHttpRequest.sendRequest(mUrl, json, null);
		} catch (Exception e) {
			Log.error(TAG, "create json object fail");
			mErrorType = ERROR_NET;
			setLastError(Values.strings.SSO_CONNECT_FAIL);
			return false;
		}

		Log.info(TAG, "response:" + response);
		int code = getServerResult(response);
		if (code != SERVER_RESULT_SUCCESS) {
			Log.error(TAG, "server error:" + code);
			mErrorType = getErrorType(code);
			setLastError(getErrorString(Values.strings.SSO_VERIFY_FAIL,
					getServerResultString(code)));
			return false;
		}

		return true;
	}

	/**
	 * Sends the same init message as sendInitRequest but ignores the reply. It therefore returns
	 * true whenever sendRequest completes without throwing, whatever the server answered.
	 */
	public boolean testConnection() {
		mErrorType = ERROR_NONE;

		try {
			String json = new JSONObject().put(CLIENT_MSG, INIT)
					.put(APP_ID, SSOConfig.getString(SSOConfig.KEY_APP_ID))
					.put(RAND_CODE, mRandCode).toString();
			SSLHttpRequest.sendRequest(mUrl, json, null);
		} catch (Exception e) {
			Log.error(TAG, "create json object fail");
			mErrorType = ERROR_NET;
			setLastError(Values.strings.SSO_CONNECT_FAIL);
			return false;
		}

		return true;
	}

	/**
	 * Posts the UI description together with the optional binary buffer. Success depends on the
	 * reply's result field, as with init.
	 */
	public boolean sendUIInfoRequest(JSONObject uiinfo, byte[] buffer) {
		mErrorType = ERROR_NONE;

		String response;
		try {
			String json = new JSONObject().put(CLIENT_MSG, UI_INFO)
					.put(APP_ID, SSOConfig.getString(SSOConfig.KEY_APP_ID))
					.put(RAND_CODE, mRandCode).put(UI_INFO, uiinfo).toString();
			response = SSLHttpRequest.sendRequest(mUrl, json, buffer);
		} catch (Exception e) {
			Log.error(TAG, "post uiinfo fail", e);
			mErrorType = ERROR_NET;
			setLastError(getErrorString(Values.strings.SSO_FETCH_COMMAND_FAIL,
					getServerResultString(SERVER_RESULT_NET_ERROR)));
			return false;
		}
		
		Log.info(TAG, "response:" + response);
		int code = getServerResult(response);
		if (code != SERVER_RESULT_SUCCESS) {
			Log.error(TAG, "server error:" + code);
			mErrorType = getErrorType(code);
			setLastError(String.format("%s,%s", Values.strings.SSO_FETCH_COMMAND_FAIL, getServerResultString(code)));
			return false;
		}

		return true;
	}

	/**
	 * Returns SERVER_COMMAND_IDLE for an init reply with result 0 or for any reply type other than
	 * init and ui_info. A ui_info reply gives SERVER_COMMAND_UI_INFO, and every failure gives
	 * SERVER_COMMAND_ERROR.
	 */
	public int sendIdleRequest() {
		mErrorType = ERROR_NONE;

		int command = SERVER_COMMAND_ERROR;
		String response;
		try {
			String json = new JSONObject().put(CLIENT_MSG, IDLE)
					.put(APP_ID, SSOConfig.getString(SSOConfig.KEY_APP_ID))
					.put(RAND_CODE, mRandCode).toString();
			response = SSLHttpRequest.sendRequest(mUrl, json, null);
		} catch (Exception e) {
			Log.error(TAG, "send ilde request fail", e);
			mErrorType = ERROR_NET;
			setLastError(getErrorString(Values.strings.SSO_FETCH_COMMAND_FAIL,
					getServerResultString(SERVER_RESULT_NET_ERROR)));
			return command;
		}

		// This check is made here because the idle reply is parsed directly rather than through
		// getServerResult.
		if (TextUtils.isEmpty(response)) {
			mErrorType = ERROR_NET;
			setLastError(getErrorString(Values.strings.SSO_FETCH_COMMAND_FAIL,
					getServerResultString(SERVER_RESULT_NET_ERROR)));
			return command;
		}

		Log.info(TAG, "response:" + response);

		try {
			JSONObject respJSON = new JSONObject(response);
			String type = respJSON.getString(SERVER_MSG);
			if (type.equals(INIT)) {
				int code = respJSON.getInt(RESULT);
				if (code == SERVER_RESULT_SUCCESS) {
					return SERVER_COMMAND_IDLE;
				} else {
					Log.error(TAG, "server error:" + code);
					mErrorType = getErrorType(code);
					setLastError(String.format("%s,%s",
							Values.strings.SSO_FETCH_COMMAND_FAIL,
							getServerResultString(code)));
					return command;
				}
			}

			// Message types this client does not recognise are treated as idle, not as errors.
			if (!type.equals(UI_INFO)) {
				return SERVER_COMMAND_IDLE;
			}

			// A ui_info reply must carry maxlength. If it is missing, getInt throws before
			// assigning, so the old value stays and the catch reports ERROR_OTHER. Example: 120
			// becomes 300, while 800 stays 800.
			mImageMaxLength = respJSON.getInt(MAX_LENGTH);
			if (mImageMaxLength < DEFAULT_IMAGE_MAX_LENGTH) {
				mImageMaxLength = DEFAULT_IMAGE_MAX_LENGTH;
			}

			command = SERVER_COMMAND_UI_INFO;
		} catch (Exception e) {
			Log.error(TAG, "parse idle response fail", e);
			mErrorType = ERROR_OTHER;
			setLastError(String.format("%s,%s",
					Values.strings.SSO_FETCH_COMMAND_FAIL,
					getServerResultString(SERVER_RESULT_UNKNOWN)));
			return command;
		}

		return command;
	}

	/**
	 * Maps a server result to an error category, e.g. 3 (timeout) gives ERROR_RANDCODE and 5 gives
	 * ERROR_OTHER.
	 */
	private int getErrorType(int code) {
		int type = ERROR_NONE;
		switch (code) {
		case SERVER_RESULT_NET_ERROR:
			type = ERROR_NET;
			break;
		case SERVER_RESULT_RANDCODE_WRONG:
		case SERVER_RESULT_NOT_ENABLE:
		case SERVER_RESULT_TIMEOUT:
			type = ERROR_RANDCODE;
			break;
		case SERVER_RESULT_SUCCESS:
			type = ERROR_NONE;
			break;
		default:
			type = ERROR_OTHER;
		}

		return type;
	}

	public int getLastErrorType() {
		return mErrorType;
	}

	private void setLastError(String error) {
		mLastError = error;
	}

	public String getLastError() {
		return mLastError;
	}

	public int getImageMaxLength() {
		return mImageMaxLength;
	}
}
