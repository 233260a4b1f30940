package lorratec.momo;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

import lorratec.om.image.InstantiatedEl;
import lorratec.util.System_Out_Display;

/**
 * The Desplitter used for the download of video elements.
 * It is not different from the normal DesplitterV7 except:
 * - at the writing of headers
 * - at the stream that first gets the images and writes them into the 
 *   raf, which has to be replaced by a dedicated raf 
 */
public class DesplitterV7Video extends DesplitterV7 {

	/**
	 * A pure Video RandomAccessFile, on which the codestreams 
	 * will be written from the beginning. 
	 * It serves to save the codestreams sorted in the original image order
	 */
	private RandomAccessFile pureVideoFile=null;
	
	/**
	 * The constructor.
	 * @param el The ObjectInterface corresponding to the element being saved
	 * @param pureVideoFile The pureVideoFile, on which the codestreams 
	 * will be written from the beginning.
	 */
	public DesplitterV7Video(InstantiatedEl el, RandomAccessFile pureVideoFile) {
		// The file name comes from the element URL as in DesplitterV7, but images are written to
		// pureVideoFile instead of the RAF.
		super(el);
		this.pureVideoFile = pureVideoFile;
	}

	/* (non-Javadoc)
	 * @see lorratec.momo.DesplitterV7#addImage(lorratec.momo.DownloadContext, byte[])
	 */
	@Override
	public boolean addImage(DownloadContext ctx, byte[] codedImage){
		return codec.writeCodedImageInStreamForVideo(ctx.sliceIndex, codedImage, pureVideoFile);
	}
	
	/* (non-Javadoc)
	 * @see lorratec.momo.DesplitterV7#addElementHeader(java.util.Vector)
	 */
	@Override
	public boolean addElementHeader(Vector fullElementHeader){
		// The video element header is not written here, so the RAF opened by addElementHeader in
		// DesplitterV7 is never opened by this class.
		return true;
	}
	
	/* (non-Javadoc)
	 * @see lorratec.momo.DesplitterV7#close()
	 */
	@Override
	public boolean close() {
		// Unlike DesplitterV7.close, no DICOM headers are written; both files are only closed, and
		// a failure on one does not stop the other from closing.
		boolean success=true;

		if (pureVideoFile != null){
			try{
				pureVideoFile.close();
			} catch (IOException e){
				System_Out_Display.addSaveError(e);
				success = false;
			}
		}
		
		try{
    		if (raf != null) raf.close();
    		raf = null;
		}
		catch(IOException t){
			System_Out_Display.addSaveError(t,"DesplitterV7.close: impossible to conclude");
			success = false;
		}
		return success;
	}
}
