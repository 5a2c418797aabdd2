/*
 * Wraps the stream in an InputStreamReader fixed to UTF-8 and forwards every read and close to it,
 * so the platform's default charset plays no part.
 */
package ru.yandex;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads a byte stream as UTF-8 text.
 */
public class ByteStreamReader extends Reader {
	private final Reader reader;

	public ByteStreamReader(InputStream in) {
		reader = new InputStreamReader(in, StandardCharsets.UTF_8);
	}

	@Override
	public int read(char[] buf, int off, int len) throws IOException {
		return reader.read(buf, off, len);
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}
}
