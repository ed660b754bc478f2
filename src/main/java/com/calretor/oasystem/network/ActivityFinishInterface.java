/*
 * Declares one callback, finishAcitivty, which takes no arguments and returns nothing.
 */
package com.calretor.oasystem.network;

public interface ActivityFinishInterface {
	void finishAcitivty();
}
