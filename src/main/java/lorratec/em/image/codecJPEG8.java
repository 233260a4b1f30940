/*
 * Wraps a native JPEG codec for images held as byte[], used like codecJPEG12. Callers set the
 * source image or the code stream first, call compressImage or decompressImage, then read the
 * result with getEncodedCodeStream or fillWithDecompressedImage. The native library is loaded in a
 * static initializer when the class is first initialised.
 */
package lorratec.em.image;

import java.io.File;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.System_Out_Display;

public class codecJPEG8 implements Icodec {
	private byte[] image;
	private byte[] compressedStream; // compressed stream
	String errorMessage = null;
	int width=-1;
	int height=-1;
	int quality=90;

	static {
		// A failed load throws ExceptionInInitializerError out of class initialisation, so the
		// class stays unusable and later uses of it fail with NoClassDefFoundError.
		try {
			String path = thisLorratecApplication
					.getProperties("localJPEG8Library");

			File file = new File(path);
			// Only existence is tested here; when the path is missing, an empty property selects
			// the default resource name and any other value is itself looked up as a resource.
			if (!file.exists()) {
				String resourceName = "".equals(path) ? "LorratecJPEG.dll"
						: path;
				// we cannot load from a local path, we will try resources
				file = thisLorratecApplication.getResource(resourceName);
			}
			if (file == null) { // we will load the system library
				// Reached when no resource was found; the raw property value is then used as a
				// library name.
				System.loadLibrary(path);
			}
			else {
				System.load(file.getAbsolutePath());
			}
		}
		catch (Throwable ei) {
			 System_Out_Display.addSaveError(ei,"codecJPEG8: probably impossible to find the C library");
			throw new ExceptionInInitializerError(
					"codecJPEG8: probably impossible to find the C library");
		}
	}

	public codecJPEG8(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public String getErrorMessage(){
		return errorMessage;
	}

	public void setQuality(int q){
		quality = q;
	}

	public boolean compressImage() {
		boolean result = internalCompress();
		if (result==false) {
			System_Out_Display.addSaveError("codedcJPEG8.compressImage: error during compression = ["+errorMessage+"]");
		}
		return result;
	}

	private native boolean internalCompress();
	private native boolean internalDecompress();


	public boolean decompressImage() {
		boolean result = true;
		if ( (this.compressedStream == null) || (this.compressedStream.length==0)) return false;
		// A native Throwable is logged and the result is set to false.
		try { result = internalDecompress();}
		catch(Throwable t) {
			 System_Out_Display.addSaveError(t, "during internalDecompress");
			 result = false;
		}
		if (result==false){
			 System_Out_Display.addSaveError("codedcJPEG8.decompressImage: error during decompression = ["+errorMessage+"]");
		}
		return result;
	}

	public boolean setOriginalImage(Object _image) {
		if (_image instanceof byte[]){
			this.image = ((byte[]) _image);
		}else {
			errorMessage = "This codecJPEG8 can't deal with other image types than byte[]";
			return false;
		}
		return true;
	}

	public Object getDecompressedImage() {
		return null;
	}

	public boolean fillWithDecompressedImage(Object _image) {
		if (this.image == null){
			errorMessage = "Impossible to feed a null pointer";
			return false;
		}
		if (_image instanceof byte[]){
			byte[] tempByte = ((byte[]) _image);
			// For example, a 256 x 256 target needs 65536 bytes.
			if (tempByte.length < (width*height)){
				errorMessage = "Size of image to feed ("+ tempByte.length+ ") is not sufficient to hold a "+width+ " x "+height+" image";
				tempByte = null;
				return false;
			}
			// The decoded buffer is kept, so unlike in codecJPEG12 this call can be repeated.
			System.arraycopy(this.image,0,tempByte,0,this.image.length);
		}else {
			errorMessage = "Incorrect type for 'image' to feed: "+image.getClass();
			return false;
		}
		return true;
	}

	public byte[] getEncodedCodeStream() {
		return this.compressedStream;
	}

	public void setCodeStream(byte[] codeStream) {
		this.compressedStream = codeStream;
	}

	/**
	 * Drops both buffers; a later fill then fails with the null-pointer message.
	 */
	public void clean(){
		image = null;
		compressedStream = null;
	}

	public void setImageSize(int width, int height){
		this.width = width;
		this.height = height;
	}
}
