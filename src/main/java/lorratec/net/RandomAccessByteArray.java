/*
 * Makes a byte array usable wherever a SentinelRandomAccessFile is expected, so code that reads
 * files can read from memory instead. The constructor passes a file name and read mode to the
 * superclass, then wraps the array in a JAI ByteArraySeekableStream. Every method declared here
 * forwards to that stream, including positioning, marking, the little-endian reads, equals,
 * hashCode and toString.
 */
package lorratec.net;

import com.sun.media.jai.codec.ByteArraySeekableStream;

import java.io.FileNotFoundException;
import java.io.IOException;

import lorratec.util.SentinelRandomAccessFile;
import lorratec.util.System_Out_Display;

/**
 * This class provides a random access interface
 * which directly encapsulates the byte array
 * 
 */
public class RandomAccessByteArray extends SentinelRandomAccessFile 
{
	public RandomAccessByteArray(byte[] byteArray)
	    throws FileNotFoundException
	{
	    super("tmrhe.exe", "r");  // Ignored
	    
	    try
	    {
	    	// Any Throwable is reported rather than propagated, so construction still completes.
	    	stream =  new ByteArraySeekableStream (byteArray);
	    }
	    catch (Throwable e)
	    {
	    	System_Out_Display.addSaveError(e);
	    }
	}
	
	/**
	 * All overrides below use this stream's position, not the superclass's file.
	 */
	ByteArraySeekableStream stream = null;
	public int available() {
		return stream.available();
	}
	public boolean canSeekBackwards() {
		return stream.canSeekBackwards();
	}
	public void close() {
		stream.close();
	}
	/**
	 * Equality, hash code and text come from the wrapped stream, so an instance is compared and
	 * printed as that stream.
	 */
	public boolean equals(Object obj) {
		return stream.equals(obj);
	}
	public long getFilePointer() {
		return stream.getFilePointer();
	}
	public int hashCode() {
		return stream.hashCode();
	}
	public long length() {
		return stream.length();
	}
	public void mark(int readLimit) {
		stream.mark(readLimit);
	}
	public boolean markSupported() {
		return stream.markSupported();
	}
	public int read() {
		return stream.read();
	}
	public int read(byte[] b, int off, int len) {
		return stream.read(b, off, len);
	}
	public int read(byte[] b) throws IOException {
		return stream.read(b);
	}
	public final char readCharLE() throws IOException {
		return stream.readCharLE();
	}
	public final double readDoubleLE() throws IOException {
		return stream.readDoubleLE ();
	}
	public final float readFloatLE() throws IOException {
		return stream.readFloatLE();
	}
	public final int readIntLE() throws IOException {
		return stream.readIntLE();
	}
	public final long readLongLE() throws IOException {
		return stream.readLongLE();
	}
	public final short readShortLE() throws IOException {
		return stream.readShortLE();
	}
	/**
	 * Without the LE suffix, this reads the four bytes in big-endian order, unlike
	 * readUnsignedIntLE below.
	 */
	public final long readUnsignedInt()  throws IOException {
		return stream.readUnsignedInt();
	}
	public final long readUnsignedIntLE() throws IOException {
		return stream.readUnsignedIntLE();
	}
	public final int readUnsignedShortLE() throws IOException {
		return stream.readUnsignedShortLE();
	}
	/**
	 * Returns to the position saved by mark; seek, skip and skipBytes move the same position that
	 * all the reads use.
	 */
	public void reset() throws IOException {
		stream.reset();
	}
	public void seek(long pos) {
		stream.seek(pos);
	}
	public long skip(long n) throws IOException {
		return stream.skip(n);
	}
	public int skipBytes(int n) {
		return stream.skipBytes(n);
	}
	public String toString() {
		return stream.toString();
	}
	
	
	
	
	
	
	
}
