/*
 * Serves a stored version-7 document to callers: its header, codestream positions, compressed
 * headers and per-image codestreams, plus a rewrite of an image into the version-5 layout. The
 * constructor parses the serialized header on the caller's thread, so a wrong coding version fails
 * construction, and then starts the thread whose run opens the file and initialises CodecV7.
 * getPackets and getV5VersionOfIndexedByte poll the finish flag for up to a minute before touching
 * the codec. status goes from CREATED to INITIALIZED and RUNNING, to FINISHED in finish, or to
 * ERROR on a failure.
 */
package lorratec.momo;

import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;

import lorratec.db.Correspondancies;
import lorratec.em.image.CodecV7;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.InstantiatedEl;
import lorratec.om.image.ReadDicomAndCompress;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.sliceParam;
import lorratec.util.DicomUtilities;
import lorratec.util.SentinelFileInputStream;
import lorratec.util.SentinelRandomAccessFile;

@SuppressWarnings("unchecked")
public class SplitterV7 extends splitter 
{
		
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	private static final Logger DECOMPRESSION_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DECOMPRESSION);
	
	/**
	 * Lock used only by initDecompressionCodec; getPackets synchronizes on the instance instead.
	 */
	private final Object SYNC_OBJECT = new Object();
	
	
	/**
	 * Every state in which initDecompressionCodec does its work is negative (CREATED, FINISHED,
	 * ERROR); INITIALIZED and RUNNING are not.
	 */
	public static final int STATUS_CREATED  		= -1   ;
	public static final int STATUS_INITIALIZED		= 0   ;
	public static final int STATUS_RUNNING   		= 1   ;
	public static final int STATUS_FINISHED 		= -2   ;
	public static final int STATUS_ERROR    		= -1000;

	private int status  = STATUS_CREATED;
	/**
	 * Offset of the codestream in the file, equal to the header length once initFromFile succeeds;
	 * -1 before.
	 */
	private long startOfRAF = -1;
	private RandomAccessFile raf = null;
	private byte[] elementHeader = null;
	private CodecV7 codec = null;

    
    public SplitterV7(
		InstantiatedEl pEl, File pFile, boolean localQuery
	) throws lorratec.em.image.CodecV7.InvalidDocumentFormatException
	{
		super("SplitterV7");
		el   = pEl;
		file = pFile;
		// Runs before start so a version mismatch surfaces as a constructor exception. Other
		// failures only set ERROR, which run checks before doing anything.
		initFromFile();
	    start();
	}

	/**
	 *  Get the value of codec.
	 *  @return value of codec.
	 */
	public CodecV7 getCodec() {
		return codec;
	}

    public void run()
    {
		thisLorratecApplication.setThreadPriority(Thread.MIN_PRIORITY);
		if (status == STATUS_ERROR) return;

		if (!initDecompressionCodec()) return;

		// RUNNING and finish are set only after the codec is ready; finish is what waiting callers
		// poll.
		status = STATUS_RUNNING;
		finish = true;
    }

	/**
	 *	Get one packet.
	 *	@param int : the id of the packet or the index of the slice.
	 *	@return byte[] : the codestream of thepacket or of the slice.
	 */
	public byte[] getSlice(final int packetId)
	{
		byte[] data = null;
		
		try
		{
			// Does not wait for initialisation; any throwable is logged and the result is null.
			data = codec.getCodeStreamForImageIndex(packetId);
		}
		catch (Throwable e)
		{
			LOGGER.error("Impossible to read packet " + packetId + " from dicomStudy " + el, e);
		}
		return data;
	}

	public boolean initDecompressionCodec()
		{
			boolean initOk = true;
			
			long startTime = System.currentTimeMillis();
			synchronized(SYNC_OBJECT)
			{
				// A negative status means CREATED, FINISHED or ERROR, so the file and codec are
				// opened again in each of those states. INITIALIZED (0) or RUNNING (1) skip all
				// work and return true.
				if (status<0)
				{
						try
						{
							raf = new SentinelRandomAccessFile(file, "r");
							raf.seek(startOfRAF);
						}
						catch (IOException ioe)
						{
							status = STATUS_ERROR;
							LOGGER.error("File = ["+file+"]", ioe);
							try
							{
								raf.close();
								raf = null;
								initOk = false;
							}
							catch (Exception ee)
							{
								LOGGER.error(ee.getMessage(), ee);
								initOk = false;
							}
						}
						finally
						{
							// Only reports a slow open after the fact; nothing is interrupted.
							if ((System.currentTimeMillis() - startTime) > 60000)
							{
								LOGGER.error(
									"Opening of file takes more than 1 minute "+
									file.getAbsolutePath()
								);
							}
						}
						
						if (initOk)
						{
							long initStartTime = System.currentTimeMillis();
							try
							{
								codec = new CodecV7();
								// Video documents are declared to the codec as a single image
								// whatever their slice count; the element id is passed along too.
								if (!codec.Dinit(DicomUtilities.isVideoPhotometricInterpretation(el)?1:el.getNbSlices(), raf, el.getId()))
								{
									LOGGER.error("Error during decoder initialisation: "+
											" (ds = "+el+") " + codec.getErrorMessage()
									);
									status = STATUS_ERROR;
									initOk = false;
								}
							}
							catch ( java.lang.Throwable t )
							{
								LOGGER.error("Impossible to load Codec", t);
								status = STATUS_ERROR;
								initOk = false;
							}
							finally
							{
								if ((System.currentTimeMillis() - initStartTime) > 60000)
								{
									LOGGER.error(
											"CodecV7 initialization takes more than 1 minute "+
											file.getAbsolutePath()
									);
								}
							}
						}
						// Reached only if both steps succeeded, so a later call with status 0 does
						// nothing.
						if(initOk) status = STATUS_INITIALIZED;
				}
			}//end of synchronized
			return initOk;
	}//end of initDecompressionCodec
    
    // ------------------------------------------------------------------
	private void initFromFile() throws CodecV7.InvalidDocumentFormatException
	{
		InputStream in = null;
		ObjectInputStream ois = null;
		try
		{
			in = new SentinelFileInputStream(file);
			ois = new ObjectInputStream(in);
			elementHeader = el.getCompressor().extractMainPart(ois, false);
			if (elementHeader == null)
			{
				status = STATUS_ERROR;
				return;
			}

			// Only coding version image.Lorratec.7 is accepted; the codestream then starts right
			// after the header bytes.
			if (!"image.Lorratec.7".equals(el.getCompressor().getVersionOfCoded()))
				throw new CodecV7.InvalidDocumentFormatException("File [" + file + "]: coding version ["+ el.getCompressor().getVersionOfCoded() +  "]");
			// le blob est la partie principale du document DICOM, codée par le codec spécifique
			startOfRAF = elementHeader.length;
		}
		catch (CodecV7.InvalidDocumentFormatException ee)
		{
			// Rethrown so this error, unlike other exceptions, reaches the constructor's caller
			// instead of just setting ERROR.
			throw ee;
		}
		catch (Exception ee)
		{
			LOGGER.error(ee.getMessage(), ee);
			status = STATUS_ERROR;
			return;
		}
		finally 
		{
			try { ois.close(); } catch (java.lang.Exception i) { LOGGER.error(i.getMessage(), i);}
			try { in.close(); } catch (java.lang.Exception i) { LOGGER.error(i.getMessage(), i);}
			ois = null;
			in = null;
		}
	}


	public boolean lastArrived()
	{
		return true;
	}
	public void finish()
	{
		el = null;
		if (raf != null)
		{
			try
			{
				raf.close();
				raf = null;
			}
			catch (Exception e)
			{
				LOGGER.error("Impossible to close the RandomAccessFile", e);
				status = STATUS_ERROR;
			}
		}

		// clean local memory cache
		codec.clean();
		// Status becomes FINISHED unless closing the file set ERROR; FINISHED is negative, so
		// initDecompressionCodec would reopen everything.
		elementHeader = null;

		// Mark as finished unless an error occurred
		if (status != STATUS_ERROR)
			status = STATUS_FINISHED;
	}
	
	/**
	 *	Get packet
	 *	@param int : the index of the packet:
	 *		start of document and positions	= -1 ;
	 *		headers part 		= -2 ;
	 *		= index of the slice	= 0,1,2...
	 *	@param int : the next index needed.
	 *	@return Object : the requested data or null.
	 */
	public synchronized Object getPackets(int index, final int nextIndex)
	{
			DECOMPRESSION_LOGGER.info(
					"SplitterV7.getPackets(" +el.getId() + ")(" +
					"index="+index+"), nextIndex = " + nextIndex
			);
			// Same wait as getV5VersionOfIndexedByte: 20 ms steps, 60 000 ms at most, null on
			// ERROR; a timeout is logged below and the call carries on.
			long startTime = System.currentTimeMillis();
			while (!finish && System.currentTimeMillis()-startTime <= 60000)
			{
				try
				{
					Thread.sleep(20);
					if (status == STATUS_ERROR) return null;
				}
				catch (Exception e)
				{
					LOGGER.error(e.getMessage(), e);
				}
			}
			if (!finish)
				LOGGER.error("Timeout during initialization of the splitter:" + getElement().getId());
				
			// Covers the case where initialisation has not produced a codec.
			if (codec == null) return null;
			
			// Video documents skip the upper bound check, since their index goes to the video
			// path.
			boolean isVideo = DicomUtilities.isVideoPhotometricInterpretation(el);
			// the headers
			if (index == -2)
			{
				return codec.getCompressedHeaders();
			}
			// the first elements of a document
			else if (index == -1)
			{
				// Compressed DICOM header + Files of image positions
				Vector answer =new Vector();
				// Three entries: the header, the image positions and the offset of the DICOM
				// headers.
				answer.add(elementHeader);
				answer.add(codec.getPositionOfImages());
				answer.add(Long.valueOf(codec.getPositionOfDicomHeaders()));
				return answer;
			}
			// A specific packet is needed
			else if (index < 0 || (!isVideo && (index >= codec.getNbImages())))
				throw new IllegalArgumentException(
						"Incorrect request. index must be -2, -1 or in [0, nb Images["
				);
			else
		{
				try
				{
					// Any read failure is logged and gives null rather than an exception.
					return isVideo?codec.getCodeStreamForVideo(index):codec.getCodeStreamForImageIndex(index);
				}
				catch (Throwable e)
				{
					LOGGER.error("Impossible to read packet " + index + " from dicomStudy " + el, e);
					return null;
				}
			}
	}
	
	/**
	 *	Translates an image from current version of the codec to version V5.
	 */
	public byte[] getV5VersionOfIndexedByte(final int index) throws DicomHeaderCorruptedException
	{
		if (LOGGER.isDebugEnabled()
			&&
			thisLorratecApplication.isCurrentInstanceABackend()
		)
			LOGGER.debug("SplitterV7.getV5VersionOfIndexedByte(" +el.getId() + ")(index="+index+")");
			
		long startTime = System.currentTimeMillis();
		while (!finish && System.currentTimeMillis()-startTime <= 60000)
		{
			try
			{
				Thread.sleep(20);
				if (status == STATUS_ERROR) return null;
			}
			catch (Exception e)
			{
				LOGGER.error(e.getMessage(), e);
			}
		}
		
		// Index -1 builds a V5 element header: the coding version string, then the coded version
		// header written for this element.
		if (index == -1)
		{
			ByteArrayOutputStream baos;
			try
			{
				baos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(baos);

				oos.writeObject("image.Lorratec.5");
				ReadDicomAndCompress.writeCodedVersionHeader(oos, el.getId());
				oos.close();
				
				return baos.toByteArray();
			}
			catch (Throwable e)
			{
				LOGGER.error(
						"Impossible to transcode document " +el.getId() + 
						" from V7 to V5 (element header)", e
				);
				return null;
			}
		}
		else if (index >= 0 && index < codec.getNbImages())
		{
			// Per-slice DICOM headers are decompressed on first use, before getDicomHeaderForSlice
			// needs them.
			if (!codec.hasDecompressedDicomHeaders())
			{
				codec.decompressDicomHeaders();
			}
			ByteArrayOutputStream baos = null;
			ObjectOutputStream oos = null;
			ObjectInputStream ois = null;
			try
			{
				// The V7 image stream skips one byte, then holds a long length and that many bytes
				// of GZIP-compressed serialized image header, then a long length and the
				// compressed image. With a 40-byte header, for example, the image bytes begin at
				// 1+8+40+8 = 57.
				ByteArraySeekableStream bass = new ByteArraySeekableStream(codec.getCodeStreamForImageIndex(index));
				byte[] compressedImage;
				try
				{
					bass.seek(1);
					byte[] imageHeader = new byte[(int)bass.readLong()];
					bass.read(imageHeader);
					ois = new ObjectInputStream(
						new GZIPInputStream(
							new ByteArrayInputStream(imageHeader)
						)
					);
					
					compressedImage = new byte[(int)bass.readLong()];
					bass.read(compressedImage);
				}
				finally
				{
					bass.close();
				}
				
				dicomHeader dh = codec.getDicomHeaderForSlice(index);

				// The depth decides which fields follow in the image header and how the V5 stream
				// is built.
				int lDepth = ((Integer)ois.readObject()).intValue();
				baos = new ByteArrayOutputStream();
				oos = new ObjectOutputStream(new GZIPOutputStream(baos));

				oos.writeObject(Integer.valueOf(lDepth));
				sliceParam sp = null;
				if (lDepth == 24)
				{
					Object oo = ois.readObject();
					String type = (String)oo;
					oos.writeObject(type);
					if ("DICOM_COULEUR".equals(type))
					{
						// The two colour references are consumed from the stream but not copied;
						// V5 output carries the DICOM header, slice parameters and decompressed
						// pixels.
						int redReference = ((Integer)ois.readObject()).intValue();
						int greenReference = ((Integer)ois.readObject()).intValue();
						try
						{
							// If the slice parameters cannot be read, a default one with slice
							// number 0 is written instead, and the same fallback is used in each
							// branch below.
							sp = (sliceParam)ois.readObject();
						}
						catch (Exception e)
						{
							LOGGER.error(e.getMessage(), e);
							sp = new sliceParam();
							sp.setSliceNumber(0);
						}

						dh.toStream(oos);
						oos.writeObject(sp);
						oos.writeObject(getPixelsOfLosslessImage(compressedImage));
					}
					else if ("COLOR_PALETTE".equals(type))
					{
						// Palettes are read as red, blue, green but written as red, green, blue.
						byte[]	red = (byte[])ois.readObject();
						byte[]	blue = (byte[])ois.readObject();
						byte[]	green = (byte[])ois.readObject();
						oos.writeObject(red);
						oos.writeObject(green);
						oos.writeObject(blue);
						// The two time values are consumed from the stream and not written.
						int starttime = ((Integer)ois.readObject()).intValue();
						int endtime = ((Integer)ois.readObject()).intValue();
						try
						{
							sp = (sliceParam)ois.readObject();
						}
						catch (Exception e)
						{
							LOGGER.error(e.getMessage(), e);
							sp = new sliceParam();
							sp.setSliceNumber(0);
						}

						dh.toStream(oos);
						oos.writeObject(sp);
						oos.writeObject(getPixelsOfLosslessImage(compressedImage));
					}
				}
				else
				{
					int width = ((Integer)ois.readObject()).intValue();
					int height = ((Integer)ois.readObject()).intValue();

					// For JPEG the compressed image is copied without decompression, and
					// rightShift is written only when it is not -1.
					if (el.getCompressionVersion() == Correspondancies.getIFromCompressionVersion("JPEG"))
					{
						int rightShift = ((Integer)ois.readObject()).intValue();
						try
						{
							sp = (sliceParam)ois.readObject();
						}
						catch (Exception e)
						{
							LOGGER.error(e.getMessage(), e);
							sp = new sliceParam();
							sp.setSliceNumber(0);
						}

						dh.toStream(oos);
						oos.writeObject(sp);
						oos.writeObject(Integer.valueOf(width));
						oos.writeObject(Integer.valueOf(height));
						if(rightShift!=-1) oos.writeObject(Integer.valueOf(rightShift));
						oos.writeObject(compressedImage);
					}
					else if (el.getCompressionVersion() == Correspondancies.getIFromCompressionVersion("Zip 6.0"))
					{
						try
						{
							sp = (sliceParam)ois.readObject();
						}
						catch (Exception e)
						{
							LOGGER.error(e.getMessage(), e);
							sp = new sliceParam();
							sp.setSliceNumber(0);
						}

						dh.toStream(oos);
						oos.writeObject(sp);
						oos.writeObject(getPixelsOfLosslessImage(compressedImage));
					}
				}
				oos.flush();
				// Closing finishes the GZIP stream, so it must happen before the bytes are taken
				// from baos.
				oos.close();
				
				return baos.toByteArray();
			}
			catch (Throwable e)
			{
				// On any failure every stream that was opened is closed, the error is logged and
				// null is returned.
				try
				{
					if(ois != null)
						ois.close();
				}
				catch (Exception ee)
				{
					LOGGER.error(ee.getMessage(), ee);
				}
				try
				{
					if(oos != null)
						oos.close();
				}
				catch (Exception ee)
				{
					LOGGER.error(ee.getMessage(), ee);
				}
				try
				{
					if(baos != null)
						baos.close();
				}
				catch (Exception ee)
				{
					LOGGER.error(ee.getMessage(), ee);
				}
				LOGGER.error(e.getMessage(), e);
				return null;
			}
		}
		else
			throw new IllegalArgumentException(
					"Incorrect request. index must be -2, -1 or in [0, nb Images["
			);
		
	}
	
	/**
	 * Reads one serialized object from a GZIP-compressed stream. On failure it returns Boolean
	 * false, which then goes into the V5 stream in place of the pixels.
	 */
	private Object getPixelsOfLosslessImage(byte[] compressedStream)
	{
		try
		{
			ObjectInputStream ois = new ObjectInputStream(
				new GZIPInputStream(
					new ByteArrayInputStream(compressedStream)
				)
			);
			Object pixels;
			pixels = ois.readObject();
			ois.close();
			ois = null;
			return pixels;
		}
		catch (Throwable e)
		{
            LOGGER.error("Impossible to decompress the image", e);
			return Boolean.valueOf(false);
		}
	}
}
