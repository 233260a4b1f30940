package lorratec.security;

import java.security.SecureRandom;
import java.util.Random;

public class RSAPadding implements Padding {
	/**
	 * This contains the random generator to use during the padding
	 * operation.
	 */
	protected Random randGen = null;

	/**
	 * This class pads the given data, using a random value to fill the
	 * padded space, and including an indicator of how much data was
	 * padded at the end.
	 */
	public RSAPadding() {
		randGen = new SecureRandom();
	}

	/**
	 * Pads the data: each block starts with a marker byte, the free space
	 * is filled with random bytes and the last byte holds the number of
	 * padded bytes.
	 *
	 * @param data The data to be padded.
	 * @param blockSize The size of data blocks for padding.
	 * @return The padded data.
	 */
	@Override
	public synchronized byte[] pad(final byte[] data, final int blockSize) {
		int dataCount = 0;
		int i = 0;
		// Each block holds a marker byte plus blockSize - 1 data bytes, so blockSize must be at
		// least 2. The count goes in one byte, so blockSize must be at most 255. Example:
		// blockSize 4 with 5 bytes gives bytesToPad 2 and length 8: [1,d0,d1,d2,1,d3,d4,2].
		final int bytesToPad = blockSize - (data.length % (blockSize - 1));
		final byte[] paddedData = new byte[data.length + (data.length / (blockSize - 1))
				+ bytesToPad];

		while (i < paddedData.length) {
			// Every blockSize-th position gets marker 1. Data fills the rest, then random bytes,
			// and the final byte holds bytesToPad.
			if (i % blockSize == 0)
				paddedData[i++] = 1;
			else if (dataCount < data.length)
				paddedData[i++] = data[dataCount++];
			else if (i < paddedData.length - 1)
				paddedData[i++] = (byte) this.randGen.nextInt();
			else paddedData[i++] = (byte) bytesToPad;
		}
		return paddedData;
	}

	/**
	 * Removes the padding added by {@link #pad(byte[], int)}.
	 *
	 * @param paddedData The padded data.
	 * @param blockSize The size of the block after the padding was applied.
	 * @return The data after padding has been removed.
	 */
	@Override
	public synchronized byte[] unpad(final byte[] paddedData, final int blockSize)
			throws PaddingException {
		int dataCount = 0;
		int i = 0;
		int dataLen = 0;

		final int paddedBytes = paddedData[paddedData.length - 1] & 0xFF;
		// Reverses pad's length formula. Example: length 8, blockSize 4, last byte 2 gives 8 - (2
		// + 2) + 1 = 5.
		dataLen = (paddedData.length - ((paddedData.length / blockSize) + paddedBytes)) + 1;

		if ((paddedBytes >= paddedData.length) || (dataLen < 0))
		// The length of the padding is larger than the message itself.
			throw new PaddingException("Padding larger than data length.");

		final byte[] unpaddedData = new byte[dataLen];
		while (dataCount < dataLen)
			if (i % blockSize == 0)
				i++;
			else if (dataCount < dataLen) unpaddedData[dataCount++] = paddedData[i++];
		return unpaddedData;
	}
}
