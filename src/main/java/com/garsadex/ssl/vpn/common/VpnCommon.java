package com.garsadex.ssl.vpn.common;

public class VpnCommon {

	/**
	 * Dotted IPv4 text to a number, first part in the high byte: "1.2.3.4" gives 0x01020304.
	 */
	public static long ipToLong(String ip) {
		long result = 0;
		for (String part : ip.split("\\.")) {
			result = (result << 8) | Integer.parseInt(part.trim());
		}
		return result;
	}
}
