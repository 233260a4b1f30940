/*
 * Wraps a native JPEG codec for images held as short[]. The native compress and decompress methods
 * take no parameters, so callers first set the source image or the code stream, plus size, quality
 * and shift, on the object. They then call compressImage or decompressImage and read the result
 * back with getEncodedCodeStream or fillWithDecompressedImage. The constructor loads the native
 * library, at most once behind a static flag, and throws if the load fails.
 */
package lorratec.em.image;

import java.io.File;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.System_Out_Display;

public class codecJPEG12 implements Icodec {
	private short[] image;
	private byte[] compressedStream; // compressed stream
	String errorMessage = null;
	int width = -1;
	int height = -1;
	int quality = 90;
	int rightShift = 0;
	/**
	 * Read and set only inside the class-level lock in loadLibraries; it stays false after a
	 * failed load, so the next constructor tries again.
	 */
	private static boolean librariesLoaded = false;

	public codecJPEG12(int width, int height) {
		loadLibraries();
		this.width = width;
		this.height = height;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setQuality(int q) {
		quality = q;
	}

	public void setRightShift(int _rightShift) {
		this.rightShift = _rightShift;
	}

	public int getRightShift() {
		return rightShift;
	}

	public boolean compressImage() {
		boolean result = internalCompress();
		if (result == false) {
			System_Out_Display.addSaveError("codecJPEG12.compressImage: error during compression = ["
					+ errorMessage + "]");
		}
		return result;
	}

	private native boolean internalCompress();

	private native boolean internalDecompress();

	public boolean decompressImage() {
		boolean result = true;
		// A null or empty stream returns false without logging or touching errorMessage.
		if (compressedStream == null || compressedStream.length == 0) {
			return false;
		}
		try {
			// A Throwable from native code is logged, not rethrown, and result becomes false in that
			// case.
			result = internalDecompress();
		}
		catch(Throwable t) {
			 System_Out_Display.addSaveError(t, "during internalDecompress");
			 result = false;
		}
		if (result == false) {
			System_Out_Display.addSaveError("codecJPEG12.decompressImage: error during decompression = ["
					+ errorMessage + "]");
		}
		return result;
	}

	public boolean setOriginalImage(Object image) {
		if (image instanceof short[]) {
			this.image = ((short[]) image);
		}
		else {
			errorMessage = "This codecJPEG12 can't deal with other image types than short[]";
			return false;
		}
		return true;
	}

	public Object getDecompressedImage() {
		return null;
	}

	public boolean fillWithDecompressedImage(Object _image) {
		if (image == null) {
			errorMessage = "Impossible to feed a null pointer";
			return false;
		}
		if (_image instanceof short[]) {
			short[] tempByte = ((short[]) _image);
			// The target must hold width*height values; for example, 512 x 512 needs at least
			// 262144 shorts.
			if (tempByte.length < (width * height)) {
				errorMessage = "Size of image to feed (" + tempByte.length
						+ ") is not sufficient to hold a " + width + " x "
						+ height + " image";
				tempByte = null;
				return false;
			}
			System.arraycopy(image, 0, tempByte, 0, image.length);
			// The decoded buffer is released after one copy, so a second call fails with the
			// null-pointer message until setOriginalImage sets an image again.
			image = null;
		}
		else {
			errorMessage = "Incorrect type for 'image' to feed: "
					+ image.getClass();
			return false;
		}
		return true;
	}

	public byte[] getEncodedCodeStream() {
		return compressedStream;
	}

	public void setCodeStream(byte[] codeStream) {
		compressedStream = codeStream;
	}

	public void clean() {
		image = null;
		compressedStream = null;
	}

	public void setImageSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	private static void loadLibraries() {
		synchronized (codecJPEG12.class) {
			if (librariesLoaded) {
				return;
			}
			try {
				String path = thisLorratecApplication
						.getProperties("localJPEG12Library");
				File file = new File(path).getAbsoluteFile();
				// A missing file or a directory falls back to a packaged resource: the property
				// value is the resource name when it is non-empty and defined, otherwise the
				// default library name is used.
				if (!file.exists() || file.isDirectory()) {
					String resourceName;
					if (!"".equals(path)
							&& thisLorratecApplication
									.isPropertyDefined("localJPEG12Library")
							&& !file.isDirectory()) {
						resourceName = path;
					}
					else {
						resourceName = "LorratecJPEG12.dll";
					}
					file = thisLorratecApplication.getResource(resourceName);
				}
				// With no resource found either, the property value is handed to
				// System.loadLibrary as a library name.
				if (file == null) {
					System.loadLibrary(path);
				}
				else {
					System.load(file.getCanonicalPath());
				}
				librariesLoaded = true;
			}
			catch (Throwable ei) {
				 System_Out_Display.addSaveError(ei,"codecJPEG12: probably impossible to find the C library");
				throw new ExceptionInInitializerError(
						"codecJPEG12: probably impossible to find the C library");
			}
		}
	}
}
