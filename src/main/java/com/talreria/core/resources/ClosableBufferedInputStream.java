package com.talreria.core.resources;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A buffered stream that remembers being closed, so the loader can wait for the consumer of a
 * cached file to finish before it overwrites that file.
 */
public class ClosableBufferedInputStream extends BufferedInputStream {
	private volatile boolean closed = false;

	public ClosableBufferedInputStream(InputStream in) {
		super(in);
	}

	@Override
	public void close() throws IOException {
		try {
			super.close();
		} finally {
			// Set in finally so a close that throws still counts as closed, and the loader waiting
			// on it is released.
			closed = true;
		}
	}

	public boolean isClosed() {
		return closed;
	}
}
