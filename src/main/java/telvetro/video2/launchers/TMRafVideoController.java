/*
 * Plays a video read through a random access file: each constructor stores the file handle and at
 * once calls setup, which opens an Xuggler container on the source file's canonical path before
 * the base class looks for the video stream. A failed open is logged and reported as
 * TryTranscodingException. doFileCloseOperations closes the file handle first, then the decoder
 * and the container. A static helper copies the DICOM pixel data into a temporary .m2v file. The
 * full duration is read from a header element.
 */
package telvetro.video2.launchers;

import com.lorratec.log.factory.LoggerFactory;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IError;

import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Random;
import java.util.zip.DataFormatException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomTLV;
import lorratec.util.FileUtilities;

/**
 * This is the implementation of {@link TMAbstractVideoController} that proceeds
 * with a {@link RandomAccessFile} as input.
 * 
 */
public class TMRafVideoController extends TMAbstractVideoController
{

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    private RandomAccessFile raf;

    /**
     * Passes no header and no maximum size, so findVideoStream leaves the video size unscaled.
     */
    TMRafVideoController(final RandomAccessFile raf, final File file, final boolean silentMode) throws DataFormatException, TryTranscodingException {
        this(raf, null, file, null, silentMode);
    }
   
	TMRafVideoController(final RandomAccessFile raf, final dicomHeader dh, final File file, final Dimension maxSize, final boolean silentMode) throws DataFormatException, TryTranscodingException 
	{
        super(file, maxSize, dh, silentMode);
        this.raf = raf;
        // setup runs inside the constructor after raf is assigned, because openContainer rejects a
        // null raf; a failed open or a container without a video stream makes construction throw.
        this.setup();
    }

    @Override
    protected void openContainer() throws TryTranscodingException 
    {
        if (raf == null) {
            throw new NullPointerException("Cannot create a launcher with a null dataInput.");
        }
        // An existing container is reused; only the call that finds no container creates and opens
        // one.
        if (container == null) {
			// creates the container
			container = IContainer.make();
			String filePath = null;
			try {
				filePath = src.getCanonicalPath();
			} catch (IOException e) {
				LOGGER.error("Impossible to get canonical path for source file (" + src + "): " + e);
			}
			int error = container.open(filePath, IContainer.Type.READ, null, true, false);
			LOGGER.info("Video: opening file " + container.getContainerFormat().getInputFormatLongName()
					+ " (" + container.getContainerFormat().getInputFormatShortName() + ") "
					+ FileUtilities.sizeToString(src.length()) + ": " + src.getName());
			// A negative return code means the open failed; the exception tells the caller to
			// transcode the file before reading it again.
			if (error < 0) { // cannot open for whatever reason - raise exception
				IError err = IError.make(error);
				if (err != null) {
					LOGGER.error("Video: cannot open file: " + src.getAbsolutePath() + ", " + err);
				}
                throw new TryTranscodingException();
			}
		}
    }

    @Override
    public void doFileCloseOperations() {
        try {
            if (raf != null) {
                raf.close();
            }
        } catch (IOException e) {
            LOGGER.error("Video: cannot close random access file", e);
        }
        // The coder is closed before its container, and the container is deleted and the field
        // cleared only if it was still open.
        if (container != null) {
			if (container.isOpened()) {
	            videoCoder.close();
				int ret = container.close();
				if (ret < 0) {
					IError err = IError.make(ret);
					LOGGER.error("Video: cannot close container: " + err + " (type: " + err.getType() + ")");
				}
	            container.delete();
	            container = null;
	            System.gc();
			}
        }
    }


    public static File extractPixelsField(final RandomAccessFile raf) throws IOException {
            // The random suffix is drawn from 0 to 999999, and the file goes in the system
            // temporary directory.
            String videoFileName = "EXTRACT_MPEG2_" + new Random().nextInt(1000000) + ".m2v";
            File videoFile = new File(System.getProperty("java.io.tmpdir"), videoFileName);
            FileOutputStream fos = new FileOutputStream(videoFile);

            dicomTLV t = new dicomTLV();
            t = dicomHeader.positionASpecifiedTLV(32736, 16, raf); // pixel data (7FE0,0010)
            dicomTLV.Endianness endianness = t.getEndianness();
            boolean done = false;
            while (!done)
            {
                // When the tag read has group 65534, its four-byte length replaces t.length; the
                // loop reads tags until one has a non-zero length.
                if (t.readGroupAndSubgroup(raf, endianness) && t.getGroup() == 65534) {
                    t.length = t.readFour(raf, endianness);
                }
                if (t.length != 0) {
                    byte[] buffer = new byte[10000];
                    int position=0;
                    // Copies in 10000-byte chunks while a full chunk still fits. For a length of
                    // 25000, two chunks are written, leaving position at 20000, and the last 5000
                    // bytes are then copied below.
                    while(position+buffer.length<t.length) {
                        raf.read(buffer,  0,  buffer.length);
                        fos.write(buffer);
                        position+=buffer.length;
                    }
                    raf.read(buffer, 0, t.length-position);
                    fos.write(buffer, 0, t.length-position);
                    fos.close();
                    done = true;
                    LOGGER.info("Written [" + videoFileName + "]");
                }
            }
            return videoFile;
    }


	@Override
	public long getFullFileDuration() {
    	// Returns the element's text parsed as a long, or 0 when that text is blank.
    	dicomTLV dicomField = getDicomHeader().getTLV(3211264);
    	if(StringUtils.isNotBlank(dicomField.getString())) {
    		return Long.valueOf(getDicomHeader().getTLV(3211264).getString());
    	}
    	return 0;
	}
}
