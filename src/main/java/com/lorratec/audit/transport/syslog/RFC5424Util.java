package com.lorratec.audit.transport.syslog;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reading helpers of the RFC 5424 syslog decoder.
 */
public final class RFC5424Util {

	/** Charset of the syslog messages. */
	public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

	private RFC5424Util() {
	}

	/**
	 * Reads one byte that must be the given character.
	 *
	 * @throws DecoderException when another byte, or none, is read
	 */
	public static void expect(final ByteBuf buffer, final char expected) {
		if (!buffer.isReadable()) {
			throw new DecoderException("Expected '" + expected + "' but the message ended");
		}
		final byte read = buffer.readByte();
		// The byte is signed, so only an ASCII character can ever match.
		if (read != expected) {
			throw new DecoderException("Expected '" + expected + "' but read '" + (char) read + "'");
		}
	}

	/**
	 * Reads the decimal number at the reading position.
	 *
	 * @return the number
	 * @throws DecoderException when no digit is there
	 */
	public static int readDigit(final ByteBuf buffer) {
		int value = 0;
		int digits = 0;
		// The byte is looked at before it is read, so the first non-digit stays for the next step.
		while (buffer.isReadable() && Character.isDigit(buffer.getByte(buffer.readerIndex()))) {
			// Digits are added from the left, e.g. "134" gives 1, then 13, then 134.
			value = value * 10 + (buffer.readByte() - '0');
			digits++;
		}
		if (digits == 0) {
			throw new DecoderException("Expected a number");
		}
		return value;
	}

	/**
	 * Reads the text up to the next space (the space is not read).
	 *
	 * @param checkNull true to give null for the nil value "-"
	 * @return the text read
	 */
	public static String readStringToSpace(final ByteBuf buffer, final boolean checkNull) {
		final int start = buffer.readerIndex();
		// With no space left, the rest of the buffer is read; when the reading position is already
		// at a space, the result is "" and nothing is read.
		int end = buffer.indexOf(start, buffer.writerIndex(), (byte) ' ');
		if (end < 0) {
			end = buffer.writerIndex();
		}
		final String value = buffer.toString(start, end - start, DEFAULT_CHARSET);
		buffer.readerIndex(end);
		// Only exactly "-" is the nil value; "--" is kept as text.
		if (checkNull && RFC5424Message.NIL_VALUE.equals(value)) {
			return null;
		}
		return value;
	}
}
