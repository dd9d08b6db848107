/*
 * Stream helpers: close accepts null and swallows IOException, and copy buffers the data while
 * leaving both streams open.
 */
package com.renriza.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public class FileUtil {

	/**
	 * Closes the stream, if any, and ignores a failure to close it.
	 */
	public static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// nothing left to do with a stream that cannot be closed
			}
		}
	}

	/**
	 * Closes a stream that may have been closed already; closing twice does no harm.
	 */
	public static void closeAgain(Closeable closeable) {
		// Delegates to close, so the caller need not check whether the stream is null or already
		// closed.
		close(closeable);
	}

	/**
	 * Copies everything from in to out; neither stream is closed.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int numRead;
		// read returns -1 only at end of stream, so an empty input writes nothing but is still
		// flushed.
		while ((numRead = in.read(buf)) != -1) {
			out.write(buf, 0, numRead);
		}
		// Flushed here because neither stream is closed; closing them is left to the caller.
		out.flush();
	}
}
