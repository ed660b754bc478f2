/*
 * Declares one callback, onDownload, which receives a progress value as an int.
 */
package com.calretor.oasystem.network;

public interface DownloadInterface {
	void onDownload(int progress);
}
