/*
 * Downloads one byte range of a URL with an HTTP Range request and writes it at the matching
 * offset of a shared file, so several threads can fill one file in parallel. A caller polls
 * getDownloadLength for progress and isCompleted to learn when the thread has ended. completed is
 * also set after an IOException, so it means finished or failed, not success.
 */
package com.cyvolor.dongdongshou.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/** 分段下载：第threadNo(从1起)段写入文件对应位置 */
public class FileDownloadThread extends Thread {

	private final URL url;
	private final File file;
	private final int startPos;
	private final int endPos;
	private volatile int downloadLength;
	private volatile boolean completed;

	public FileDownloadThread(URL url, File file, int blockSize, int threadNo) {
		this.url = url;
		this.file = file;
		// Blocks are numbered from 1: with blockSize 1000, thread 2 requests bytes=1000-1999 and
		// seeks to offset 1000.
		this.startPos = (threadNo - 1) * blockSize;
		this.endPos = threadNo * blockSize - 1;
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("Range", "bytes=" + startPos + "-" + endPos);
			InputStream in = conn.getInputStream();
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			try {
				raf.seek(startPos);
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					raf.write(buffer, 0, len);
					// Only this thread writes downloadLength; volatile lets polling threads see
					// the latest progress value.
					downloadLength += len;
				}
			} finally {
				raf.close();
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			completed = true;
		}
	}

	public int getDownloadLength() {
		return downloadLength;
	}

	public boolean isCompleted() {
		return completed;
	}
}
