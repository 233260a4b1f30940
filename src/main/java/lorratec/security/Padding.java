/*
 * Contract for reversible padding of byte data to a block size.
 */
package lorratec.security;

public interface Padding {
	public abstract byte[] pad(byte[] data, int blockSize) throws PaddingException;

	public abstract byte[] unpad(byte[] paddedData, int blockSize) throws PaddingException;
}
