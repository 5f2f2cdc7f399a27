package com.branerix.idl.jdbc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * This reader overrides the default line separation characters to include
 * <code>\n</code> only to allow consistent parsing of query templates written across
 * different platforms.
 */
public class NewLineOnlyBufferedReader extends BufferedReader {

	/**
	 * Creates a buffering character-input stream that uses a default-sized input buffer.
	 *
	 * @param in A Reader
	 */
	public NewLineOnlyBufferedReader(Reader in) {
		super(in);
	}

	/**
	 * Reads a line of text. A line is considered to be terminated by the newline
	 * character, {@code '\n',} a carriage-return character followed by a newline, or the
	 * end of the stream. The string returned does not include the newline terminator.
	 *
	 * @throws IOException If an I/O error has occurred.
	 */
	@Override
	public String readLine() throws IOException {
		// 1024 is only the starting capacity; longer lines grow the buffer.
		StringBuilder sb = new StringBuilder(1024);
		int c = read();
		int lastC = -1;

		while ((c > -1) && (c != '\n')) {
			/*
			 * Bring back a held carriage return that was not followed by a newline.
			 */
			if (lastC == '\r') {
				sb.append((char) lastC);
			}

			if (c != '\r') /* Carriage returns are held until the next character is read */ {
				sb.append((char) c);
			}

			lastC = c;
			c = read();
		}

		// Returns null only at end of stream with nothing read. An empty line ending in '\n'
		// returns "" because c is still '\n'.
		return ((sb.length() > 0) || (c > -1)) ? sb.toString() : null;
	}
}
