/*
 * Big-endian binary framing over streams. Strings travel as a 2-byte length followed by their
 * bytes in the platform default charset. Each read method mirrors its write method and throws
 * EOFException when the stream ends early.
 */
package lorratec.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

import lorratec.profile.IpPortEntry;

public final class SocketUtilities {
	///////////////////////////////////////////////////////////////////////////
	// Lecture ecriture de strings, entiers, etc
	public static void writeString(OutputStream out, String s) throws IOException {
		// The byte count, not the character count, is written, since multi-byte characters make
		// the two differ.
		byte[] bytes = s.getBytes();
		writeShort(out, (short) bytes.length);
		out.write(bytes);
	}

	public static String readString(InputStream in) throws IOException {
		int length = readShort(in);
		byte[] tempB = SocketUtilities.readByteArray(in, length);
		return new String(tempB);
	}

	public static void writeShort(OutputStream out, short i) throws IOException {
		// High byte first: 0x1234 is written as 0x12 then 0x34; OutputStream.write keeps only the
		// low 8 bits.
		out.write((byte) (i >> 8));
		out.write((byte) (i & 0xFF));
	}

	public static short readShort(InputStream in) throws IOException {
		int val1 = in.read();
		// InputStream.read returns -1 at end of stream.
		if (val1 == -1) {
			throw new EOFException();
		}

		int val2 = in.read();
		if (val2 == -1) {
			throw new EOFException();
		}

		// Bytes 0xFF, 0xFE give 0xFFFE, which the short cast turns into -2.
		return (short) (((val1 & 0xFF) << 8) + (val2 & 0xFF)); // conversion
																// d'un int sur
																// 32bits en
																// short sur 16
																// bits
	}

	public static void writeInt(OutputStream out, int i) throws IOException {
		out.write((byte) (i >> 24));
		out.write((byte) ((i >> 16) & 0xFF));
		out.write((byte) ((i >> 8) & 0xFF));
		out.write((byte) (i & 0xFF));
	}

	public static int readInt(InputStream in) throws IOException {
		int val1 = in.read();
		if (val1 == -1) {
			throw new EOFException();
		}

		int val2 = in.read();
		if (val2 == -1) {
			throw new EOFException();
		}

		int val3 = in.read();
		if (val3 == -1) {
			throw new EOFException();
		}

		int val4 = in.read();
		if (val4 == -1) {
			throw new EOFException();
		}

		// Bytes 0x00, 0x00, 0x01, 0x02 give 258.
		return ((val1 & 0xFF) << 24) + ((val2 & 0xFF) << 16) + ((val3 & 0xFF) << 8) + (val4 & 0xFF);
	}

	public static byte[] readByteArray(InputStream in, int i) throws IOException {
		// creer byte array de taille i et y mettre tous les bytes lus
		byte[] result = new byte[i];
		int currentOffset = 0;
		int nbBytesRead;

		// read may return fewer bytes than asked, so the loop keeps filling until i bytes arrive;
		// i of 0 returns an empty array.
		while (currentOffset < i) {
			nbBytesRead = in.read(result, currentOffset, i - currentOffset);
			if (nbBytesRead == -1) {
				throw new EOFException();
			}
			currentOffset += nbBytesRead;
		}
		return result;
	}

	public static void writeByteArray(OutputStream out, byte[] b) throws IOException {
		out.write(b);
	}

	public static boolean isValidSocketDefinition(String socket) {
		IpPortEntry entry = IpPortEntry.getIpPortEntry(socket);

		// Valid exactly when IpPortEntry can parse the text.
		return entry != null;
	}

	public static byte[] getIpByteArrayFromString(String ipAddress) throws IllegalArgumentException {
		// Null or empty input gives null rather than an exception.
		if ((ipAddress == null) || ipAddress.isEmpty()) {
			return null;
		}

		StringTokenizer st = new StringTokenizer(ipAddress, ".");
		if (st.countTokens() != 4) {
			throw new IllegalArgumentException("IP address [" + ipAddress + "] is not a valid IP address");
		}

		byte[] result = new byte[4];
		for (int i = 0; i < 4; i++) {
			try {
				// Each part is parsed as a short and truncated to a byte: "192" becomes (byte)
				// -64, bit pattern 0xC0. Non-numeric parts are rethrown as
				// IllegalArgumentException.
				result[i] = (byte) Short.valueOf(st.nextToken()).shortValue();
			} catch (Exception e) {
				throw new IllegalArgumentException("IP address [" + ipAddress + "] is not a valid IP address ("
						+ e.toString() + ")");
			}
		}

		return result;
	}

}
