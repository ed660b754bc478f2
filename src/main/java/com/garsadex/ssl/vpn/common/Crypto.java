/*
 * Wraps the native nEncode and nDecode functions of the auth_forward library around a key held per
 * instance, loading the library when the class is first initialised. String methods pass text
 * straight through. The byte-array encrypt reads the bytes as text in the platform charset. The
 * byte-array decrypt first turns its bytes into uppercase hex, so it expects raw cipher bytes such
 * as those from hexToByte.
 */
package com.garsadex.ssl.vpn.common;

/**
 * 加解密类
 * 
 */
public class Crypto {
	/**
	 * 私有密钥
	 */
	private String key = null;

	/**
	 * 构造函数
	 * 
	 * @param key
	 *            私钥
	 */
	public Crypto(String key) {
		this.key = key;
	}

	static {
		System.loadLibrary("auth_forward");
	}

	public String encrypt(String src) {
		if (src == null) {
			return null;
		}
		return Crypto.nEncode(src, key);
	}

	public String decrypt(String src) {
		if (src == null) {
			return null;
		}
		return Crypto.nDecode(src, key);
	}

	public String encrypt(byte[] src) {
		String strOut = null;
		String strTemp = null;

		if (src == null) {
			return strOut;
		}

		try {
			strTemp = new String(src);
			strOut = Crypto.nEncode(strTemp, key);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return strOut;

	}

	public String decrypt(byte[] src) {
		String strOut = null;
		String strTemp = null;

		if (src == null) {
			return strOut;
		}

		try {
			strTemp = byteToHex(src);
			if (strTemp != null)
				strOut = Crypto.nDecode(strTemp, key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strOut;
	}

	public static byte[] hexToByte(String hexString) {
		int len = hexString.length();
		byte[] ba = new byte[len / 2];
		// Expects an even-length hex string: "0AFF" gives {0x0A, (byte)0xFF}, while an odd length
		// makes charAt(i + 1) throw.
		for (int i = 0; i < len; i += 2) {
			ba[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character
					.digit(hexString.charAt(i + 1), 16));
		}
		return ba;
	}

	final static String HEXES = "0123456789ABCDEF";

	public static String byteToHex(byte[] raw) {
		if (raw == null) {
			return null;
		}
		final StringBuilder hex = new StringBuilder(2 * raw.length);
		for (final byte b : raw) {
			// Masking before the shift keeps negative bytes in 0..15: (byte)0xA5 gives 0xA0 >> 4 =
			// 10, 'A', and 0x05, '5', so "A5".
			hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(
					HEXES.charAt((b & 0x0F)));
		}
		return hex.toString();
	}

	public static native String nEncode(String src, String key);
	public static native String nDecode(String src, String key);
}
