package lorratec.momo;

import java.io.Serializable;

/**
 * One serialisable entry pairing an image index with its codestream; index -1 holds the element
 * header instead of an image.
 */
public class IndexedImageCodeStream implements Serializable{

	/**
	 * the serial history 
	 */
    static final long serialVersionUID = 87654321L;

	/**
	 * The index of the image in the slice. If the index = -1,
	 * then the codestream contains the element header
	 */
	private int index=-1;

	/**
	 * The codeStream corresponding to the image. If null, then
	 * no image has been seen yet
	 */
	private byte[] codeStream=null;
	
	public IndexedImageCodeStream(int index, byte[] codestream) {
		this.index = index;
		codeStream = codestream;
	}
	
	public int getIndex(){return index;}
	
	public byte[] getCodeStream(){return codeStream;}
	
	@Override
	public String toString(){return "("+index+" : "+(codeStream == null ? "null" : codeStream.length)+" bytes)";}
}
