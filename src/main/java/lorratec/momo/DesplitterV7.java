package lorratec.momo;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.em.image.CodecV7;
import lorratec.em.image.Icodec;
import lorratec.om.image.InstantiatedEl;
import lorratec.util.SentinelRandomAccessFile;
import lorratec.util.StorageUtilities;
import lorratec.util.System_Out_Display;

public class DesplitterV7 extends Desplitter{

	/**
	 * The log mechanism
	 */
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private static final Logger DECOMPRESSION_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DECOMPRESSION);

	/**
	 * This random access file is the codestream
	 */
	protected RandomAccessFile raf = null;
	
	/**
	 * The codec that will handle the tiles
	 */
	protected CodecV7 codec = null;
	
	/**
	 * The ObjectInterface that will be saved 
	 */
	protected InstantiatedEl el = null;
	
	/**
	 * The element header
	 */
	protected byte[] elementHeader = null;
	
	/**
	 * The associated constructor. The fileName is derived from the element URL
	 * @param el The ObjectInterface corresponding to the element being saved
	 */
	public DesplitterV7(InstantiatedEl el){
		this.el = el;
		fileName = StorageUtilities.getFileNameFromUrl(el.getUrl());
	}

	/* (non-Javadoc)
	 * @see lorratec.momo.Desplitter#addObject(java.lang.Object)
	 */
	@Override
	public boolean addObject(Object o) {
		return true;
	}

	/**
	 * Write a coded image into the codestream.
	 * @param ctx The download context
	 * @param codedImage The coded image.
	 * @return Whether the operation was successful
	 */
	public boolean addImage(DownloadContext ctx, byte[] codedImage){
		// This needs setCodec to have been given a CodecV7 before the first image arrives.
		return codec.writeCodedImageInStream(ctx.sliceIndex, codedImage);
	}

	/* (non-Javadoc)
	 * @see lorratec.momo.Desplitter#close()
	 */
	@Override
	public boolean close(){
		boolean success=true;

		try{
			// write the dicom headers
			if (codec != null && raf != null){
				codec.DwriteDicomHeadersIntoStream();
			}
    		if(raf!=null) raf.close();
    		raf = null;
		}
		catch(Throwable t){
			System_Out_Display.addSaveError(t,"DesplitterV7.close: impossible to conclude");
			success = false;
		}		
		return success;
	}
	 /* (non-Javadoc)
	 * @see lorratec.momo.Desplitter#cancel()
	 */
	@Override
	public boolean cancel() {
		if (LOGGER.isDebugEnabled()) System_Out_Display.addSaveMsg("DesplitterV7.cancel");
		if(fileName==null)return true;
		close();
		return true;
	}
	
    /**
     * Add the element header into the file
	 * @param fullElementHeader A Vector whose element 0 is the V7 header
	 * @return Whether the operation was successful
     */
    public boolean addElementHeader(Vector fullElementHeader){
    	try{
			if (raf == null){
				File f = new File(fileName);
	            File parent = f.getParentFile();
	            // Parent folders are created if missing, and the file is opened once and reused on
	            // later calls.
	            if (parent.exists() == false) parent.mkdirs();
	            raf = new SentinelRandomAccessFile(f, "rw");
			}    		
    		elementHeader = (byte[])fullElementHeader.elementAt(0);
    		DECOMPRESSION_LOGGER.info("DesplitterV7: before write element header");
    		// The element header is written at the current file position, and the codec is given
    		// the file only afterwards, so its first markers follow the header.
    		raf.write(elementHeader);
    		DECOMPRESSION_LOGGER.info("DesplitterV7: before codec.setFile");
    		codec.setFile(raf);
    		DECOMPRESSION_LOGGER.info("DesplitterV7: before writeFirstMarkers");
    		codec.writeFirstMarkers(true);

    		return true;
    	} catch (Throwable e){
            System_Out_Display.addSaveError(e);
            return false;
    	}
    }
    
    /**
     * Set the codec
     * @param codec The codec that will handle the saving
     */
    public void setCodec(Icodec codec){
    	// A codec of any other type is ignored, leaving the previous codec in place.
    	if(codec instanceof CodecV7) this.codec = (CodecV7)codec;
    }

}
