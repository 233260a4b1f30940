package lorratec.momo;

import java.util.Vector;

import lorratec.em.image.J2KRequest;

/**
 * This class describes the current download
 */
public class DownloadContext {
	
	/**
	 * @param id The cache ID of the main object being downloaded
	 * @param server The server IP address of the main object being downloaded
	 */
	public DownloadContext(String id, String server){
		// Each download context is bound to one element and server; setElId lets the same instance
		// be rebound to reuse the memory.
		elID = id;
		this.server = server;
	}

	/**
	 * Enable to change the objectInterface of a given
	 * download context and be able to reuse the memory. Here it is used for the download of TME headers
	 * @param id The cache ID of the main object being downloaded
	 * @param server The server IP address of the main object being downloaded
     */
	public void setElId(String id, String server){
		elID = id;
		this.server = server;
	}

	/**
	 * The transfer mode
	 */
	public int transferMode = -1;
	
	/**
	 * The download is raw, packet mode and the packet needs to be unwrapped before the
	 * image goes through the codec
	 */
	public static final int MODE_PACKET = 0;
	
	/**
	 * The download is image mode
	 */
	public static final int MODE_SLICE = 1;
	
	/**
	 * The download is multiresolution octave information
	 */
	public static final int MODE_MULTIRES = 2;
	
	/**
	 * The download is image mode, but from a JPEG2000 codec
	 */
	public static final int MODE_JPEG2000 = 3;
	
	/**
	 * The download is image mode, but from a CodecV7 codec
	 */
	public static final int MODE_CODECV7 = 4;
	
	/**
	 * Slice index indicating that the Tme Headers are being retrieved
	 */
	public static final int SLICE_INDEX_TME_HEADER = -1;
	
	/**
	 * Constant indicating the downloaded data is a DICOM header (can be used for a JPEG2000 element)
     */
	public static final int SLICE_INDEX_DICOM_HEADERS = -2;

	
	/**
	 * The elementList ID of the main object being downloaded
	 */
	private String elID = null;
	/**
	 * Returns the cache ID of the main object being downloaded
	 * @return The cache ID of the main object being downloaded
	 */
	public String getElID(){return elID;}
	/**
	 * The server IP address of the main object being downloaded
	 */
	private String server = null;
	/**
	 * Returns the server IP address of the main object being downloaded
	 * @return The server IP address of the main object being downloaded
	 */
	public String getServer(){return server;}
	
	/**
	 * Some of the Download strategies need to know which slice is being downloaded
	 */
	public int sliceIndex = -1;
	
	/**
	 * The nextSliceIndex to be slected - this is used in the case the download of one image is over
	 * and we want to start downloading the next needed image without using the download strategy 
	 */
	public int nextSliceIndex = -1;
	/**
	 * The index of the current octave - used by MODE_MULTIRES
	 */
	public int octaveIndex = -1;
	
	/**
	 * If the whole image is finished, imageFinished should be set to true
	 */
	public boolean imageFinished = false;

	/**
	 * The length of the current element (to be computed at the beginning only)
	 */
	public long elementLength = -1;
	
	/**
	 * The J2KRequest for the current download
	 */
	public J2KRequest j2krequest = null;
	
	/**
	 * Does the download concern for a document coming from the local computer
	 */
	public boolean isLocalDocument = false;

	/**
	 *  The last InitOfImages averted by the server. When an image has just been finished,
	 *  the new image that will be requested will be in the same element as the one just
	 *  finished. If the server communicates a InitOfImages earlier than after the
	 *  current download in different element, that new element will be downloaded  
	 *	before the evaluation of the download strategy
	 */
	public String lastElementInitOnServer = null;
	
	/**
	 * The list of sliceIndexes, ordered by priority. This remains null until
	 * now, when this list is used only for mammo downloads
	 */
	public Vector<Integer> listOfSliceIndexes = null;
	
	
	/**
	 * A String representing the DownloadContext
	 * @return The String. If there is a jpeg2000 request, the string holds that request, otherwise the image index
	 */
	@Override
	public String toString(){
		if (j2krequest == null){ 
			return "DownloadContext: transferMode = "+transferMode+", elId = ["+elID+"]"+
					", sliceIndex = "+sliceIndex+", next sliceIndex = "+nextSliceIndex+", octaveIndex = "+octaveIndex+
					", imageFinished = "+imageFinished+
					", elementLength = "+elementLength+", "+
					(isLocalDocument == true ? "local document" : "remote document");
		} else {
			return "DownloadContext: request = "+j2krequest+", "+
					(isLocalDocument == true ? "local document" : "remote document")+
					",lastElementInitOnServer = "+lastElementInitOnServer;
		}
	}
}
