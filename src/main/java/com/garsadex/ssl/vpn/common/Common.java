/*
 * Static helpers around Crypto and the native auth layer cover string and byte-array encryption
 * and decryption with a caller-supplied key, the external-storage folder for certificates, and a
 * certificate password check. The byte-array pair is built to round-trip. Encrypt returns the raw
 * bytes of Crypto's hex cipher text. Decrypt hex-encodes them again before decoding and returns
 * the plain text as UTF-8 bytes.
 */
package com.garsadex.ssl.vpn.common;

import android.os.Environment;

import com.garsadex.ssl.easyapp.GarsadexNbAuth;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class Common {
	private static String TAG = "Common";

	public static String encrypt(String strOrigial, String key) {
		// A null key or input yields an empty string, not null, unlike the byte-array variants,
		// which return null.
		if (key == null) {
			return "";
		}
		if (strOrigial == null) {
			return "";
		}
		Crypto crypto = new Crypto(key);
		return crypto.encrypt(strOrigial);
	}

	public static String decrypt(String strOrigial, String key) {
		if (key == null) {
			return "";
		}
		if (strOrigial == null) {
			return "";
		}
		Crypto crypto = new Crypto(key);
		return crypto.decrypt(strOrigial);
	}

	public static byte[] decrypt(byte[] strOrigial, String key) {
		String strTemp = "";
		byte[] bytesOut = null;
		
		if (strOrigial == null || key == null) {
			return bytesOut;
		}

		Crypto crypto = new Crypto(key);
		strTemp = crypto.decrypt(strOrigial);
		if (strTemp == null) {
			return bytesOut;
		}
		
		try {
			bytesOut = strTemp.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return bytesOut;
	}

	// encrypts the bytes and returns the hex cipher text converted back to raw bytes
	public static byte[] encrypt(byte[] bytOriginal, String key) {
		if (bytOriginal == null || key == null) {
			return null;
		}
		try {

			Crypto crypto = new Crypto(key);

			String encodetext = crypto.encrypt(bytOriginal);
			// If Crypto.encrypt returns null, hexToByte throws on it and the catch below turns
			// that into a null result.
			byte[] bytReturn = Crypto.hexToByte(encodetext);

			return bytReturn;

		} catch (Exception e) {
			System.out.print("encrypt string failed!");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 获取SDcard的证书存放路径
	 * 
	 * @return String 存放路径
	 */
	public static String getCertListPath() {
		String retPath = null;

		// Returns null when external storage is not mounted, so callers get no path at all.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Log.error(TAG, "No support external storeage!");
			return retPath;
		}

		File rootPath = Environment.getExternalStorageDirectory();

		// 获取SDK文件存储路径
		File path = new File(rootPath, ".easyapp_directory");

		if (!path.exists()) {
			path.mkdir();
		}

		return path.getAbsolutePath();
	}

	public static boolean checkCertPassword(String path, String password) {
		GarsadexNbAuth sfAuth = GarsadexNbAuth.getInstance();
		String info = sfAuth.vpnGetCertSubject(path, password);
		// A non-empty subject from the native call is taken to mean the password opens the
		// certificate; null or empty means it did not.
		if (info == null || info.equals("")) {
			return false;
		} else {
			return true;
		}
	}

}
