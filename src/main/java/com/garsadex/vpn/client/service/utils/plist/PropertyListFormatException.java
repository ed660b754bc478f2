/*
 * Checked exception that only carries a message string, used for property list format errors.
 */
package com.garsadex.vpn.client.service.utils.plist;

public class PropertyListFormatException extends Exception {
	private static final long serialVersionUID = -3387516993124229000L;

	public PropertyListFormatException(String message) {
		super(message);
	}
}
