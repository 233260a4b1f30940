/*
 * Wraps a native lossy codec that works on int sample buffers. setOriginalImage copies input into
 * dest as unsigned values, and compress and decompress run natively on the object's state. Results
 * are read from dest, either as big-endian bytes of a code stream in getEncodedCodeStream or as
 * clamped or truncated pixels in fillWithDecompressedImage. A static flag serialises decompression
 * across all instances; compression is not serialised. The native library is loaded in a static
 * initializer.
 */
package lorratec.em.image;

import java.io.File;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.System_Out_Display;

public class codecMR implements Icodec {

	// only one decompression at a time
	private static volatile boolean decoderRunning = false;

	/**
	 * Test-and-set under the class lock, so only one caller can move the flag from false to true;
	 * decompressImage releases it by plain assignment.
	 */
	private static synchronized boolean acquireDecoder() {
		if (decoderRunning)
			return false;
		decoderRunning = true;
		return true;
	}

	byte[] orig;
	static final int NEUTRAL = 3;
	static final int OK = 0;
	static final int FEED = 1;
	static final int FINISH = 2;
	private int[] dest;
	public byte[] firstBuffer = null;

	int state=OK;
	public byte[][] circular = null;
	public int sizeCircular = 0;
	public int counter = 0;
	public int height;
	public int width;
	public int heightOrig;
	public int widthOrig;
	public int quantif = 40;
	public int partialTotal = 0;

	public String path = null;
	String errorMessage = null;

	static {
		String path = thisLorratecApplication.getAbsolutePathProperty("localCodecLibrary");
		try {
			File file = new File(path);
			if (!file.exists()) {
				String resourceName = "".equals(path) ? "codecMR.dll" : path;
				// we cannot load from local file, we will try as recources in jar
				file = thisLorratecApplication.getResource(resourceName);
			}
			if (file == null) // we did not find the file (no path property)
				System.loadLibrary(path);
			else {
				System.load(file.getAbsolutePath());
			}
		}
		catch (Throwable ei) {
			 System_Out_Display.addSaveError(ei,  "codecMR: probably impossible to find the C library ("+path+")");
			throw new ExceptionInInitializerError(
					"codecMR: probably impossible to find the C library");
		}
	}

/**
 * Constructor
 */
	public codecMR(byte[] origP, int widthP, int heightP, int counterP) {
		this.orig = origP;

		this.counter = counterP;
		this.height = heightP;
		this.width = widthP;
		this.heightOrig = heightP;
		this.widthOrig = widthP;
	}
/**
 * Compression
 */

	public codecMR(int widthP, int heightP, int counterP) {

		this.counter = counterP;
		this.height = heightP;
		this.width = widthP;
		this.heightOrig = heightP;
		this.widthOrig = widthP;
	    this.orig = new byte[widthP * heightP];
		// Leaves 20 percent extra for the compressed output: for example, 100 x 100 gives 10000
		// orig bytes and 12000 dest ints.
		this.dest = new int[widthP * heightP * 120/100];
	}
/**
 * Encoding
 */

	public codecMR(int widthP, int heightP, int counterP, int numberOfSli) {

		this.counter = counterP;
		this.height = heightP;
		this.width = widthP;
		this.heightOrig = heightP;
		this.widthOrig = widthP;
	    // Both buffers scale with the slice count: for example, 64 x 64 with 10 slices gives 40960
	    // entries each.
	    this.orig = new byte[widthP * heightP * numberOfSli];
		this.dest = new int[widthP * heightP * numberOfSli];
	}

	public String getErrorMessage(){
		return errorMessage;
	}

	public boolean compressImage() {
		if (compress() == 0) {
			return true;
		}
		else {
			errorMessage = "Troubles during MRLossy 1.0 compression";
			return false;
		}
	}

	public native int compress();

	public boolean decompressImage() {
		// Polls every 10 ms until the decoder flag is taken; an interrupt is swallowed and waiting
		// continues.
		while (!acquireDecoder()) {
			try {Thread.sleep(10);}
			catch(InterruptedException e){}
		}
		try {
			int result = decompress();
			// The flag is cleared on both the result path and the Throwable path; otherwise every
			// later decompressImage would wait forever.
			decoderRunning = false;
			if (result != 0) {
				errorMessage = "Troubles during MRLossy 1.0 decompression";
				return false;
			}
			return true;
		}
		catch (Throwable e) {
			decoderRunning = false;
			errorMessage = e.toString();
			return false;
		}
	}

	public native int decompress();

	public boolean setOriginalImage(Object _image) {
		int i = 0;
		if (_image instanceof int[]) {
			// An int[] replaces dest itself, while the short[] and byte[] cases write into the
			// existing dest. That dest must already be at least as long as the input, which the
			// two allocating constructors ensure for a width*height image.
			this.dest = ((int[]) _image);
		}
		else if (_image instanceof short[]) {
			// converting pixels to unsigned int
			short[] imageS = ((short[]) _image);
			for (i = 0; i < imageS.length; i++) {
				// Masking keeps the value unsigned: a short -1 becomes 65535, and a byte -1 below
				// becomes 255.
				this.dest[i] = imageS[i] & 0xFFFF;
			}
			imageS = null;
		}
		else if (_image instanceof byte[]) {
			// converting pixels to unsigned int
			byte[] imageB = ((byte[]) _image);
			for (i = 0; i < imageB.length; i++) {
				this.dest[i] = imageB[i] & 0xFF;
			}
			imageB = null;
		}
		else {
			errorMessage = "This codecMR can't deal with other image types than byte[], short[] or int[]";
			return false;
		}
		return true;
	}

	public Object getDecompressedImage() {
		return null;
	}

	public byte[] getEncodedCodeStream() {
		// Four bytes per int of dest, most significant first: 0x01020304 becomes 01 02 03 04.
		byte[] tempByteArray = new byte[counter * 4];
		for (int i = 0; i < counter - 1; i++) {
			int tempInt = this.dest[i];
			tempByteArray[4 * i + 0] = (byte) ( (tempInt & 0xFF000000) >> 24);
			tempByteArray[4 * i + 1] = (byte) ( (tempInt & 0x00FF0000) >> 16);
			tempByteArray[4 * i + 2] = (byte) ( (tempInt & 0x0000FF00) >> 8);
			tempByteArray[4 * i + 3] = (byte) (tempInt & 0x000000FF);
		}
		return tempByteArray;
	}

	public void setCodeStream(byte[] codeStream) {
		// The encoded bytes go to firstBuffer, and counter is reset to 0.
		this.firstBuffer = codeStream;
		this.sizeCircular = codeStream.length;
		// initialization of the counter
		this.counter = 0;
	}

	public boolean fillWithDecompressedImage(Object _image) {
		if (_image == null) {
			errorMessage = "Impossible to feed a null pointer";
			return false;
		}
		if (_image instanceof byte[]) {
			byte[] tempByte = ((byte[]) _image);
			// Sizes use widthOrig and heightOrig from the constructor, so setImageSize does not
			// change how many pixels are filled.
			if (tempByte.length < (this.widthOrig * this.heightOrig)) {
				errorMessage = "Size of image to feed (" + tempByte.length
						+ ") is not sufficient to hold a " + this.widthOrig + " x "
						+ this.heightOrig + " image";
				tempByte = null;
				return false;
			}
			// clamping decompressed values to bytes
			for (int i = 0; i < (this.widthOrig * this.heightOrig); i++) {
				// Clamped to 0..255: 300 gives 255 and -5 gives 0.
				tempByte[i] = (byte) Math.min(255, Math.max(dest[i], 0));
			}
		}
		else if (_image instanceof short[]) {
			short[] tempShort = ((short[]) _image);
			if (tempShort.length < (this.widthOrig * this.heightOrig)) {
				errorMessage = "Size of image to feed (" + tempShort.length
						+ ") is not sufficient to hold a " + this.widthOrig + " x "
						+ this.heightOrig + " image";
				tempShort = null;
				return false;
			}
			for (int i = 0; i < (this.widthOrig * this.heightOrig); i++) {
				// Narrowed without clamping: 70000 keeps its low 16 bits and becomes 4464.
				tempShort[i] = (short) dest[i];
			}
		}
		else {
			errorMessage = "Incorrect type for 'image' to feed: "
					+ _image.getClass();
			return false;
		}
		return true;
	}

	public void clean(){
		orig = null;
		dest = null;
		firstBuffer = null;
		circular = null;
		path = null;
		errorMessage = null;
	}

	public void setImageSize(int width, int height){
		this.width = width;
		this.height = height;
	}
}
