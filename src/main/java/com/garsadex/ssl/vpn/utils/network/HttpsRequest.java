package com.garsadex.ssl.vpn.utils.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * One HTTPS POST with the platform's default certificate checks.
 */
public class HttpsRequest {
	private static final int DEFAULT_TIMEOUT = 30000;

	private HttpsURLConnection mConn = null;

	/**
	 * Sends every header, then the body (if any) in the charset, and returns the response text
	 * decoded with the same charset. A null timeout (ms) means 30 s. A status other than 200
	 * throws.
	 */
	public String sendPOSTRequest(String url, HashMap<String, String> headers, String body,
			String charset, Integer timeout) throws Exception {
		mConn = (HttpsURLConnection) new URL(url).openConnection();
		int ms = timeout == null ? DEFAULT_TIMEOUT : timeout;
		mConn.setConnectTimeout(ms);
		mConn.setReadTimeout(ms);
		mConn.setRequestMethod("POST");
		mConn.setDoOutput(true);
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				mConn.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		OutputStream os = mConn.getOutputStream();
		if (body != null) {
			os.write(body.getBytes(charset));
		}
		os.close();

		int code = mConn.getResponseCode();
		if (code != HttpsURLConnection.HTTP_OK) {
			throw new Exception("HTTP " + code + " from " + url);
		}
		InputStream is = mConn.getInputStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = is.read(buf)) != -1) {
			bos.write(buf, 0, len);
		}
		is.close();
		return new String(bos.toByteArray(), charset);
	}

	public void closeConnection() {
		if (mConn != null) {
			mConn.disconnect();
			mConn = null;
		}
	}
}
