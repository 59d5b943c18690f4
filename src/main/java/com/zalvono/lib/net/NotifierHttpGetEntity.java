/*
 * Copies a download stream to a file in 8 KB chunks, reporting throttled progress and allowing a
 * cancel through stop. writeTo calls tickProgress after every chunk and once more at end of
 * stream. tickProgress adds up the bytes and passes the running total and the file name given at
 * construction to the listener.
 */
package com.zalvono.lib.net;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NotifierHttpGetEntity {
	private static final int BUFFER_SIZE = 1024 * 8;
	private boolean stop = false;
	private long mIncrement = 0;
	private long mReceivedSize = 0;
	private long mBufferedTickSize = 0;
	private long mLastTickTime = 0;
	private String mFilename;
	private ProgressUpdateListener mOnProgressUpdate = null;

	public NotifierHttpGetEntity(String filename, long increment) {
		mIncrement = increment;
		mFilename = filename;
	}

	public void setOnProgressUpdate(ProgressUpdateListener onProgressUpdate) {
		mOnProgressUpdate = onProgressUpdate;
	}

	public void stop() {
		stop = true;
	}

	/**
	 * Fires when more than a second has passed since the last tick, when the bytes since the last
	 * tick exceed the increment, or on a negative read, which marks the end. mLastTickTime starts
	 * at 0, so the first call always fires. With an increment of 65536 and 8192-byte chunks, the
	 * 9th chunk (73728 bytes) fires, but 65536 bytes does not.
	 */
	private boolean tickProgress(long read) {
		boolean sent = false;
		long timeNow = System.currentTimeMillis();

		if (0 < read) {
			mReceivedSize += read;
			mBufferedTickSize += read;
		}

		if (1000 < (timeNow - mLastTickTime) || mIncrement < mBufferedTickSize || 0 > read) {
			mLastTickTime = timeNow;
			mBufferedTickSize = 0;
			if (null != mOnProgressUpdate) {
				mOnProgressUpdate.onProgressUpdate(mReceivedSize, mFilename);
			}
			sent = true;
		}

		return sent;
	}

	public void writeTo(InputStream input, File outputFile) throws IOException, TransferCancelException {
		byte[] buffer = new byte[BUFFER_SIZE];

		if (outputFile == null) {
			throw new IllegalArgumentException("Output file can not be null");
		}

		OutputStream output = null;
		try {
			output = new BufferedOutputStream(new FileOutputStream(outputFile));
			int readLen = 0;
			while (-1 != (readLen = input.read(buffer))) {
				output.write(buffer, 0, readLen);
				tickProgress(readLen);
				// The flag is checked after the chunk is written, so a cancelled transfer leaves a
				// partial file; the finally block still closes it. The input stream is not closed
				// here.
				if (stop) {
					throw new TransferCancelException("File Transferring interrupted");
				}
			}
			tickProgress(-1);
			output.flush();
		} finally {
			if (null != output) {
				output.close();
			}
		}
	}
}
