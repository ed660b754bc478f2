/*
 * Receives a Msg; NetworkProcessor calls onMsg on one of its pool threads, not on the submitting
 * thread.
 */
package com.calretor.oasystem.network;

public interface NetgCallback {

	public void onMsg(Msg msg);
}
