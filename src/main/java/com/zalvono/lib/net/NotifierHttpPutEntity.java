/*
 * HTTP request body that streams its content to the connection in 8 KB chunks, with throttled
 * progress reporting and a cancel flag. The stream given at construction is read during writeTo.
 */
package com.zalvono.lib.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.BasicHttpEntity;

public class NotifierHttpPutEntity extends BasicHttpEntity {
	private static final int BUFFER_SIZE = 1024 * 8;
	private boolean stop = false;
	private long mIncrement = 0;
	private long mSentSize = 0;
	private long mBufferedTickSize = 0;
	private long mLastTickTime = 0;
	private String mFilename;
	private ProgressUpdateListener mOnProgressUpdate = null;

	public NotifierHttpPutEntity(InputStream input, String filename, long increment) {
		super.setContent(input);
		mIncrement = increment;
		mFilename = filename;
	}

	public void setOnProgressUpdate(ProgressUpdateListener onProgressUpdate) {
		mOnProgressUpdate = onProgressUpdate;
	}

	public void stop() {
		stop = true;
	}

	private boolean tickProgress(long read) {
		boolean sent = false;
		long timeNow = System.currentTimeMillis();

		if (0 < read) {
			mSentSize += read;
			mBufferedTickSize += read;
		}

		// The same rule as the download entity applies: more than a second elapsed, more than the
		// increment buffered, or the final negative call. The first call always fires because
		// mLastTickTime starts at 0.
		if (1000 < (timeNow - mLastTickTime) || mIncrement < mBufferedTickSize || 0 > read) {
			mLastTickTime = timeNow;
			mBufferedTickSize = 0;
			if (null != mOnProgressUpdate) {
				mOnProgressUpdate.onProgressUpdate(mSentSize, mFilename);
			}
			sent = true;
		}

		return sent;
	}

	@Override
	public void writeTo(OutputStream output) throws IOException, TransferCancelException {
		if (output == null) {
			throw new IllegalArgumentException("Output stream can not be null");
		}

		int readLen = 0;
		byte[] buffer = new byte[BUFFER_SIZE];
		InputStream input = getContent();

		while (-1 != (readLen = input.read(buffer))) {
			// The flag is checked after each read but before the write, so when cancelled the
			// chunk just read is dropped and the exception aborts the send.
			if (stop) {
				throw new TransferCancelException("File Transferring interrupted");
			}
			output.write(buffer, 0, readLen);
			tickProgress(readLen);
		}
		
		// The negative value forces a final tick with the full total sent, whatever the elapsed
		// time or the increment.
		tickProgress(-1);
	}
}
