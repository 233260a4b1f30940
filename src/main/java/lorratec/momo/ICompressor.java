package lorratec.momo;

import java.io.File;
import java.io.ObjectInputStream;
import java.util.Vector;

import lorratec.em.image.Icodec;

/**
 * As a substitute of the DWT compressors, and to hold the necessary descriptors,
 * a class able to compress the V7 version is necessary
 * Furthermore, only the image has to be spread on several files, the image geometry, in 
 * globalparms, as well as DICOM header info, are to be placed at the very beginning of the file.
 * So we need to keep the process that has proven to work for Jpeg2000, with an organisation of files: 
 *	PREHEADER: The first block of a file holding all the security information: modification of the GUID, etc
 *	HEADER: the element header followed by the GUID - the element header will contain geometry info and DICOM
 *			header info, as well as other necessary info (forDICOM images). It is followed by a unique
 * 			identifier
 *	IMAGEDATA: the image data
 * It is therefore necessary to develop a process able to:
 * * split the ucs2d main data into PREHEADER, HEADER and IMAGEDATA
 * -  through this class
 * * desplitter: to be used after split - to write the data when it is downloaded
 * * unsplitter: started desplitter or virgin desplitter, to manage the merging of the files
 * * decompressor : to be implemented either as an integration of all the above, or as separate
 * 					decompressors dedicated to JPEG2000 (derived from the existing ones), and dedicated to V7
 * * compressor: the complement of the decompressor, to be used when the data is modified on the client and
 * 					is to be sent back to ucs2d
 */
public interface ICompressor {

	/**
	 * Split version on the client
	 * @param image The elementHeader as it is returned by the server
	 * @param indexBuffers There is one index (the same index) per image
	 * @param folder The final folder - that will be used to create unique file names
	 * @return True in case of success, false otherwise
	 */
	public boolean splitVersion(Vector image, Vector indexBuffers, File folder);
	
	/**
	 * Extract the GUID, the header (Vault signature and DICOM header) and further info
	 * for a coded image
	 * The input stream on the socket is left right after the version of global parms
	 * @param ois The ObjectInputStream connected to the coded Object
	 * @param vaultSignature A reference to the vault signature object if needed
	 * @return the GUID, the header (Vault signature and DICOM header) and further information for a coded image,
	 * plus a byteArray of size 0 that will be used to check for eof at the end of the desplitter,
	 * or a byteArray of size 1 to specify that the desplitter should check for an eof after writing the index
	 */
	public byte[] extractMainPart(ObjectInputStream ois, boolean vaultSignature);

	/**
	 * Return the version of the codec, as declared in the XML
	 * @return The version of the codec
	 */
	public String getVersionOfCoded();
	
	/**
	 * Determine if the codec considers that there is only one file
	 * to write rather than three: PREHEADER, HEADER, and multiple blobs
	 * @return Whether the codec writes in one file
	 * 		Jpeg2000, CodecV7 writes in three objects, DocumentUnsplitter writes in one. If the headers have already been
     * 		downloaded, only the image bytes are downloaded whatever the codec
	 */
	public boolean isDesplitter();
	
	/**
	 * Define which object will be the desplitter - basically the desplitter is the one
	 * that will handle the information being downloaded and decide how to parse and save it
	 * It will also served to complete the work of the codec if necessary
	 * @param desplitter The desplitter for the current download
	 * @return True in case of success, false otherwise
	 */
	public boolean setDesplitter(Desplitter desplitter);	
	/**
	 * Return the desplitter associated with the codec
	 * @return The desplitter
	 */
	public Desplitter getDesplitter();
    
    /**
     * Cancel the desplitter - this should be done each time the ucs2d data download of this element is 
     * interrupted
     */
    public void cancelDesplitter();

    /**
     * Close the desplitter - this should be done every time the ucs2d data download of this element can
     * be considered finished, whether successful or not (this corresponds to the F.Closed event)
     */
    public void closeDesplitter();	

	/**
	 * Create the specific codec, in case it was not created in the extraction of the header
	 * @param compressedFileLength The lengths of the file in which the image is contained 
	 * @param uncompressedFileLength The uncompressed length
	 * @param jpipHeader The vault signature, to be input to extract the DICOM header
	 *  Important: the DICOM header is already in the ds from a previous call to extractMainPart
	 *  It must not be extracted again in here
	 * @exception DicomHeaderCorruptedException Thrown when the DICOM header is found corrupted
	 */
	public void createCodecV7(long[] compressedFileLength, long uncompressedFileLength, byte[] jpipHeader) throws DicomHeaderCorruptedException;
	/**
	 * Return the codec currently being used
	 * @return The codec being used
	 */
	public Icodec getCodec();
}
