package telvetro.video2.utils;

import com.xuggle.mediatool.ToolFactory;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IError;
import com.xuggle.xuggler.IPacket;
import com.xuggle.xuggler.IVideoPicture;
import com.xuggle.xuggler.video.ConverterFactory;
import com.xuggle.xuggler.video.IConverter;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.UUID;

import javax.imageio.ImageIO;

import lorratec.db.DocMM;
import lorratec.db.ElBundle;
import lorratec.db.ElMM;
import lorratec.db.IModality;
import lorratec.db.basicElHeader;
import lorratec.em.image.CodecV7;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ViewerURL;
import lorratec.om.dm;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.InstantiatedEl;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomTLV;
import lorratec.util.DicomUtilities;
import lorratec.util.DocumentCreator;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;

import telvetro.video2.gui.VideoImageWindow;

/**
 * Static tools to play video with the Xuggler library.
 * 
 *
 */
public class VideoPlayingTools {

	/**
	 * Special exception thrown for video file is not already available
	 */
	public static class VideoFileNotReadyException extends Exception {

		private static final long serialVersionUID = 1L;
		
		/**
		 * Constructs a new exception with {@code null} as its
		 * detail message.  The cause is not initialized, and may subsequently be
		 * initialized by a call to {@link #initCause}.
		 */
		public VideoFileNotReadyException() {
			super();
		}

		/**
		 * Constructs a new exception with the specified detail message and
		 * cause.  <p>Note that the detail message associated with
		 * {@code cause} is <i>not</i> automatically incorporated into
		 * this exception's detail message.
		 *
		 * @param message the detail message (which is saved for
		 * later retrieval by the {@link #getMessage()} method).
		 * @param cause the cause (which is saved for later retrieval by
		 * the {@link #getCause()} method).  (A {@code null} value
		 * is permitted, and indicates that the cause is nonexistent or
		 * unknown.)
		 */
		public VideoFileNotReadyException(String message, Throwable cause) {
			super(message, cause);
		}

		/**
		 * Constructs a new exception with the specified detail message.  The
		 * cause is not initialized, and may subsequently be initialized by
		 * a call to {@link #initCause}.
		 *
		 * @param message the detail message. The detail message is saved for
		 * later retrieval by the {@link #getMessage()} method.
		 */
		VideoFileNotReadyException(String message) {
			super(message);
		}

		/**
		 * Constructs a new exception with the specified cause and a
		 * detail message of {@code (cause==null ? null : cause.toString())}
		 * (which typically contains the class and detail message of {@code cause}).
		 * This constructor is useful for IO exceptions that are little more
		 * than wrappers for other throwables.
		 *
		 * @param cause the cause (which is saved for later retrieval by the
		 * {@link #getCause()} method).  (A {@code null} value is
		 * permitted, and indicates that the cause is nonexistent or unknown.)
		 */
		public VideoFileNotReadyException(Throwable cause) {
			super(cause);
		}

	}

	/**
	 * Builds a one-by-one window for the element; pureVideoFile is not read here.
	 */
	private static VideoImageWindow createVideoWindow(InstantiatedEl videoElement, File pureVideoFile) throws IllegalStateException{
		// Displayed study
		dicomStudy ds = new dicomStudy();
		if (videoElement instanceof dicomStudy) {
			ds.setAcquisitionDate(((dicomStudy) videoElement).getAcquisitionDate());
			ds.setModality(((dicomStudy) videoElement).getModality());
		}
		ds.setPatient(videoElement.getPatient());
		ds.setExamType(videoElement.getExamType());
		if (videoElement instanceof ElMM) {
			ds.setLabels(((ElMM) videoElement).getLabels());
		}
		// Windows parameters
		ImageWindowParam windowParam = ImageWindowParam.findDefaultParameters(ds, 1);
		windowParam.setMatrixDimension(new Dimension(1,1));
		DisplayedStudy displayedDS = new DisplayedStudy(ds, windowParam);

		// Display image/video frame
		dicomHeader dicomHeader = null;
		// The cast fails with ClassCastException if the compressor's codec is not a CodecV7.
		CodecV7 codec = (CodecV7)videoElement.getCompressor().getCodec();
		if (codec != null) {
			dicomHeader = codec.getDicomHeaderForSlice(0);
		}
		VideoImageWindow viw = new VideoImageWindow(displayedDS, false, dicomHeader, 
				DicomUtilities.isStreamableVideoPhotometricInterpretation(videoElement));
		return viw;
	}

	/**
	 * Check the video file and initialise the given window to play it.
	 * 
	 * @param videoElement the video element
	 * @param pureVideoFile the video file
	 * @param viw the window to initialise
	 * @return the initialised window
	 * @throws VideoFileNotReadyException if the video file cannot be read yet
	 */
	public static VideoImageWindow startPlayingVideo(InstantiatedEl videoElement, File pureVideoFile, VideoImageWindow viw) throws VideoFileNotReadyException {
		// Check if video file is full available for read
		checkVideoFile(pureVideoFile);

		initVideoImageWindow(viw, videoElement, pureVideoFile);
		// Marks decompression finished only after the study and URL are set, so the window sees
		// complete data.
		viw.setDecompressionFinished();

		// Here: be sure it's instantiated
		videoElement.setInstantiated(true);

		return viw;
	}


	/**
	 * Fills the window's study from the element and points it at the video file.
	 */
	private static void initVideoImageWindow(VideoImageWindow viw, InstantiatedEl videoElement, File pureVideoFile) {
		// Data to init VideoImageWindow
		dicomStudy ds = viw.getDicomStudy(); 

		// Initialization
		ds.setAcquisitionDate(Calendar.getInstance());
		ds.setCreationDate(Calendar.getInstance());
		ds.setPhotometricInterpretation(videoElement.getPhotometricInterpretation());
		ds.setPatient(videoElement.getPatient());
		ds.setFinalBlobSize(videoElement.getFinalBlobSize());
		ds.setDicomHeaderSize(videoElement.getDicomHeaderSize());

		DocumentCreator documentCreator = new DocumentCreator();
		dm document = documentCreator.createANewDocument();
		document.addElement((basicElHeader)videoElement);
		ds.setDmRef(document);
		ds.setId(videoElement.getId());
		try {
			// A lookup failure is only logged; the document keeps its previous id.
			ds.getDmRef().setId(DocMM.getDocIdFromElementId(ds.getId()));
		} catch (LorratecDBException e) {
			System_Out_Display.addSaveError(e);
		}
		ds.setName(videoElement.getName());
		ds.getDmRef().setName(videoElement.getName());
		ds.setDescription(videoElement.getDescription());
		ds.setExamType(videoElement.getExamType());
		ds.setNbSlices(1);
		if (videoElement instanceof IModality) {
			IModality iMod = (IModality) videoElement;
			ds.setModality(iMod.getModality());
		} else {
			// Elements that are not IModality default to modality "OT".
			ds.setModality("OT");
		}

		ds.setVideoFilePath(pureVideoFile.getAbsolutePath());

		CodecV7 codec = (CodecV7)videoElement.getCompressor().getCodec();
		if (codec != null) {
			viw.setDcmHeader(codec.getDicomHeaderForSlice(0));
		}

		// Uses a fresh study increment each call, so each window gets a distinct URL.
		ViewerURL url = new ViewerURL(thisLorratecApplication.getName(), videoElement.getId(), videoElement.getDmRef().getId(), String.valueOf(dicomStudy.getIncrement()), pureVideoFile.toString());
		viw.setURL(url);
	}

	/**
	 * <p>Check if a video file is full available for read or not.</p>
	 * 
	 * @param videoFile the video file to check
	 * @return true if the video file is ready, false if it's not (no error)
	 * @throws VideoFileNotReadyException if the container reports an error while opening the file
	 */
	public static boolean checkVideoFile(File videoFile) throws VideoFileNotReadyException {
		boolean ready = false;
		IContainer container = null;

		try {
			// Check if video file is full available for read
			container = ToolFactory.makeReader(videoFile.getAbsolutePath()).getContainer();
			int error = container.open(videoFile.getAbsolutePath(), IContainer.Type.READ, null, true, false);
			if (error < 0) {
				IError err = IError.make(error);
				if (err != null) {
					throw new VideoFileNotReadyException("Video: file not yet ready for reading: "
							+ videoFile.getAbsolutePath() + ", " + err);
				}
			} else {
				ready = true;
			}
		} finally {
			if (container != null) {
				container.close();
			}
		}
		return ready;
	}

	public static void openExternalVideo(Frame frame, String videoFilePath) {
		ElBundle bundle = new ElBundle();
		bundle.setModality("video");

		// A random UUID keeps ids unique across externally opened videos; the same id is given to
		// the bundle and its document.
		String id = "externalyOpenedVideo" + UUID.randomUUID().toString();
		bundle.setId(id);
		bundle.setDmRef(new DocMM());
		bundle.getDmRef().setId(id);

		ElBundle.openInVideoImageWindow(frame, new File(videoFilePath), bundle, null);
	}
	

	/**
	 * Converts a value in the packet's time base to milliseconds. Example: value 90000 with base
	 * 1/90000 gives 1000 ms. The multiplication happens before division to keep precision, so very
	 * large values can overflow long.
	 */
	public static long getMsValue(long value, IPacket packet) {
		return (1000 * value * packet.getTimeBase().getNumerator()) / packet.getTimeBase().getDenominator();
	}

	public static long getTimeStampMsValue(IVideoPicture src) {
		return (1000 * src.getTimeStamp() * src.getTimeBase().getNumerator()) / src.getTimeBase().getDenominator();
	}

	/**
	 * Same conversion in microseconds; the factor 1000000 makes overflow come sooner than in the
	 * millisecond version.
	 */
	public static long getTimeStampMicroValue(IVideoPicture src) {
		return (1000000 * src.getTimeStamp() * src.getTimeBase().getNumerator()) / src.getTimeBase().getDenominator();
	}

	/**
	 * Create a temporary file containing... a png thubnail from the current picture
	 * 
	 * @param picture the picture to save
	 * @return the temporary file, or null if it could not be written
	 */
	public static File saveTemporaryPicture(IVideoPicture picture) {
		File savedImage = null;
		IConverter converter = 
				ConverterFactory.createConverter( "XUGGLER-BGR-24", picture.getPixelType(), picture.getWidth(), picture.getHeight());
		try {
			BufferedImage image = converter.toImage(picture);
			try {
				savedImage = File.createTempFile("preview", ".png");
				ImageIO.write(image, "png", savedImage);
			} catch (IOException e) {
				// ignore
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return savedImage;
	}
	
	/**
	 * Create and display a VideoImageWindow
	 * 
	 * @param videoElement the video element
	 * @param pureVideoFile the video file
	 * @return the displayed window
	 */
	public static VideoImageWindow openVideoWindow(InstantiatedEl videoElement, File pureVideoFile) {
		VideoImageWindow viw = createVideoWindow(videoElement, pureVideoFile);
		// Display window
		viw.setVisible(true);
		return viw;
	}

	/**
	 * Get duration from the lorratec private dicom tag
	 * 
	 * @param viw the window holding the dicom header
	 * @return the duration, or -1 if it is not available
	 */
	public static final long getDurationFromHeader(VideoImageWindow viw) {
		long duration = -1;
		dicomHeader header = viw.getDcmHeader();
		if (header != null) {
			// The tag value is parsed as a decimal long; a malformed value is logged and -1 is
			// returned.
			dicomTLV durationTag = header.getLorratecPrivateTLV(0x00310001);
			if (durationTag != null) {
				try {
					duration = Long.valueOf(durationTag.getString());
				} catch (NumberFormatException ex) {
					System_Out_Display.addSaveError("Cannot get video duration from dicom header: number format exeception");
				}
			}
		}
		return duration;
	}
	
}
