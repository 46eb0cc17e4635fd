/*
 * Downloads an HTTP file in parallel byte ranges. The constructor learns the size from one plain
 * request. download() then sizes the target file, starts one thread per range, and polls those
 * threads while reporting progress. Every part writes into the same file at its own offset and
 * adds to one shared AtomicInteger. A part's exception is kept in failure and rethrown by
 * download(). exit() sets a flag that the part loops check between reads, so another thread may
 * call it at any time.
 */
package com.valnorix.download;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads one file into saveDir, named after the link's last segment, fetching threadNum byte
 * ranges of it at once.
 */
public class FileDownloader {
	private final URL url;
	private final File saveFile;
	private final int threadNum;
	private final int fileSize;
	private final AtomicInteger downloadSize = new AtomicInteger();
	/**
	 * Volatile because exit() sets it on one thread while every part thread reads it in its loop.
	 */
	private volatile boolean exited;
	/**
	 * If several parts fail, each overwrites this, so download() rethrows whichever was stored
	 * last.
	 */
	private volatile Exception failure;

	/** Asks the server for the file's size; an answer other than 200 throws. */
	public FileDownloader(Context context, String path, File saveDir, int threadNum) throws IOException {
		this.url = new URL(path);
		this.threadNum = threadNum;
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(path + " answered " + conn.getResponseCode());
			}
			// getContentLength() gives -1 when the length is unknown, and the check below turns
			// that into an IOException.
			fileSize = conn.getContentLength();
		} finally {
			conn.disconnect();
		}
		if (fileSize <= 0) {
			throw new IOException(path + " gave no file size");
		}
		// For a path ending /0/a%20b.mp3 the name is a%20b.mp3, which decodes to "a b.mp3";
		// decoding also turns '+' into a space.
		String name = url.getPath().substring(url.getPath().lastIndexOf('/') + 1);
		saveFile = new File(saveDir, URLDecoder.decode(name, "UTF-8"));
	}

	public int getFileSize() {
		return fileSize;
	}

	/**
	 * Fetches the parts and tells listener the running total until all are in or exit() is
	 * called; a part that fails is thrown here.
	 */
	public int download(DownloadProgressListener listener) throws Exception {
		RandomAccessFile file = new RandomAccessFile(saveFile, "rw");
		try {
			// Sizing the file first lets every part seek to its own offset and write without
			// waiting on the others.
			file.setLength(fileSize);
		} finally {
			file.close();
		}
		// Ceiling division: 32000 bytes over 3 threads gives blocks of 10667, so the ranges are
		// 0-10666, 10667-21333 and 21334-31999.
		int block = (fileSize + threadNum - 1) / threadNum;
		List<Thread> threads = new ArrayList<Thread>();
		// The second condition drops threads that would start past the end: 2 bytes over 5 threads
		// gives block 1, so only 2 parts start.
		for (int i = 0; i < threadNum && (long) i * block < fileSize; i++) {
			final long start = (long) i * block;
			final long end = Math.min(fileSize, start + block) - 1;
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						downloadPart(start, end);
					} catch (Exception e) {
						failure = e;
					}
				}
			});
			threads.add(thread);
			thread.start();
		}
		// Progress is reported at least every 500 ms while a thread is alive. Threads are joined
		// in start order.
		for (Thread thread : threads) {
			while (thread.isAlive()) {
				listener.onDownloadSize(downloadSize.get());
				thread.join(500);
			}
		}
		// Checked only after every thread has ended, so no part is still writing when the failure
		// is thrown.
		if (failure != null) {
			throw failure;
		}
		listener.onDownloadSize(downloadSize.get());
		return downloadSize.get();
	}

	private void downloadPart(long start, long end) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
		try {
			// A server that ignores Range answers 200 with the whole file, which would be written
			// at the wrong offset, so any answer but 206 fails the part.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
				throw new IOException(url + " answered " + conn.getResponseCode() + " to a range");
			}
			InputStream in = conn.getInputStream();
			RandomAccessFile file = new RandomAccessFile(saveFile, "rw");
			try {
				file.seek(start);
				byte[] buffer = new byte[8192];
				int n;
				// exited is checked before each read, so a part stops within one buffer. If exit()
				// came before the part started, it writes nothing.
				while (!exited && (n = in.read(buffer)) != -1) {
					file.write(buffer, 0, n);
					downloadSize.addAndGet(n);
				}
			} finally {
				file.close();
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	/** Stops the download; download() returns once the parts have stopped. */
	public void exit() {
		exited = true;
	}
}
