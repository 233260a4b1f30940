package lorratec.security;

import java.security.SecureRandom;
import java.util.Random;

public class RandomPadding implements Padding {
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
	public RandomPadding() {
		randGen = new SecureRandom();
	}

	/**
	 * Pads the data up to a multiple of the block size with random bytes;
	 * the last byte holds the number of padded bytes.
	 *
	 * @param data The data to be padded.
	 * @param blockSize The size of data blocks for padding.
	 * @return The padded data.
	 */
	@Override
	public byte[] pad(final byte[] data, final int blockSize) {
		// Always adds 1 to blockSize bytes, a full block when the length is already a multiple.
		// Example: blockSize 8 with 13 bytes pads 3, giving 16 bytes that end in 3. The count
		// lives in one byte, so blockSize must be 1 to 255.
		final int bytesToPad = blockSize - (data.length % blockSize);
		final byte[] paddedData = new byte[data.length + bytesToPad];
		for (int i = 0; i < paddedData.length - 1; i++)
			paddedData[i] = i < data.length ? data[i] : (byte) this.randGen.nextInt();
		paddedData[paddedData.length - 1] = (byte) bytesToPad;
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
	public byte[] unpad(final byte[] paddedData, final int blockSize) throws PaddingException {
		// Only the trailing count is read; blockSize is not needed to strip the padding.
		final int paddedBytes = paddedData[paddedData.length - 1] & 0xFF;
		if (paddedBytes >= paddedData.length)
		// The length of the padding is larger than the message itself.
			throw new PaddingException("Padding larger than data length.");
		final byte[] unpaddedData = new byte[paddedData.length - paddedBytes];
		for (int i = 0; i < unpaddedData.length; i++)
			unpaddedData[i] = paddedData[i];
		return unpaddedData;
	}
}
