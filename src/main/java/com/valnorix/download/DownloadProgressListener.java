/*
 * Callback through which FileDownloader reports the running count of downloaded bytes.
 */
package com.valnorix.download;

/**
 * Told by FileDownloader how many bytes of the file are downloaded so far.
 */
public interface DownloadProgressListener {
	public void onDownloadSize(int size);
}
