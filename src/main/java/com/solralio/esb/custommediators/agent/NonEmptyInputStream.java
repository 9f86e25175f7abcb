/*
 * Wraps a stream after reading one byte ahead, so an empty source throws the unchecked
 * EmptyInputStreamException from the constructor, while a non-empty one is read from its first
 * byte.
 */
package com.solralio.esb.custommediators.agent;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public class NonEmptyInputStream extends FilterInputStream {
	public NonEmptyInputStream(InputStream originalInputStream, String path)
			throws IOException, EmptyInputStreamException {
		super(checkStreamIsNotEmpty(originalInputStream, path));
	}

	private static InputStream checkStreamIsNotEmpty(
			InputStream inputStream, String path) throws IOException {
		PushbackInputStream pushbackInputStream = new PushbackInputStream(
				inputStream);
		int b = pushbackInputStream.read();
		if (b == -1) {
			// Closes the source before throwing, because no wrapper will exist for the caller to
			// close.
			pushbackInputStream.close();
			throw new EmptyInputStreamException("The file is empty - " + path);
		}
		// Pushes the probe byte back so the caller's first read still returns it.
		pushbackInputStream.unread(b);
		return pushbackInputStream;
	}
	
	public static class EmptyInputStreamException extends RuntimeException {
		
		private static final long serialVersionUID = -5963520760466121354L;
		
		public EmptyInputStreamException(String message) {
			super(message);
		}
	}
}
