/*
 * Serves parts of a stored JPEG 2000 document once a background thread has prepared it. The
 * constructor starts the thread. Its run method reads the serialized element header through the
 * element's compressor and works out where the codestream begins. It then opens the file for
 * random access at that offset and initialises a CodecJPEG2000 over it, setting finish only when
 * all of that succeeds. getPackets polls finish for up to a minute, then returns either the
 * document-level headers and indexes (image -1) or the requested packets read from the file, and
 * finish releases the file, codec state and header.
 */
package lorratec.momo;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.em.image.CodecJPEG2000;
import lorratec.em.image.J2KPacket;
import lorratec.em.image.J2KRequest;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.InstantiatedEl;
import lorratec.util.SentinelFileInputStream;
import lorratec.util.SentinelRandomAccessFile;
import lorratec.util.System_Out_Display;

public class SplitterJ2K extends splitter 
{
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    /**
     * Values held in status; after construction only ERROR is ever assigned, and getPackets stops
     * waiting as soon as it sees it.
     */
    public static final int STATUS_INITIALISING		= 0   ;
	public static final int STATUS_RUNNING   		= 1   ;
	public static final int STATUS_FINISHED 		= 2   ;
	public static final int STATUS_ERROR    		= 1000;

	private int status  = STATUS_INITIALISING;
	/**
	 * Byte offset of the codestream in the file, computed by initFromFile; -1 until then.
	 */
	private long startOfRAF = -1;
	private RandomAccessFile raf = null;
	private byte[] elementHeader = null;
	private CodecJPEG2000 codec = null;

    
    public SplitterJ2K(
		InstantiatedEl pEl, File pFile
	)
	{
		super("SplitterJ2K");
		el   = pEl;
		file = pFile;
		// Started last, so the thread's run sees el and file already set.
		start();
	}

	/**
	 *  Get the value of codec.
	 *  @return value of codec.
	 */
	public CodecJPEG2000 getCodec() {
		return codec;
	}

    public void run()
    {
		thisLorratecApplication.setThreadPriority(Thread.MIN_PRIORITY);
		// Must come first: it sets startOfRAF, which the seek below uses, and any failure leaves
		// status at ERROR so run stops here.
		initFromFile();
		if (status == STATUS_ERROR) return;
			
		// Initialisation du fichier d'acces aléatoire et de son positionnement
		try
		{
			raf = new SentinelRandomAccessFile(file, "r");
			raf.seek(startOfRAF);
		}
		catch (IOException ioe)
		{
			status = STATUS_ERROR;
			System_Out_Display.addSaveError(ioe, "File = ["+file+"]");
			try
			{
				raf.close();
				raf = null;
			}
			catch (Exception ee) { }
			return;
		}
		try
		{
			codec = new CodecJPEG2000();
			// Dinit reads the codec's indexes through raf for the element's slice count; a false
			// return is reported with the codec's own message.
			if (!codec.Dinit(el.getNbSlices(), raf))
			{
				System_Out_Display.addSaveError("SplitterJ2K.run: error during decoder initialisation: "+
						" (ds = "+el+") " + codec.getErrorMessage()
				);
				status = STATUS_ERROR;
				return;
			}
		}
		catch ( java.lang.Throwable t )
		{
			System_Out_Display.addSaveError(t, "SplitterJ2K.run: impossible to load Codec");
			status = STATUS_ERROR;
			return;
		}
	    // Set only on full success, so a waiting getPackets keeps polling after a failure until it
	    // sees ERROR or its minute runs out.
	    finish = true;
    }
    
	// ------------------------------------------------------------------
	private void initFromFile()
	{
		InputStream in = null;
		ObjectInputStream ois = null;
		try
		{
			in = new SentinelFileInputStream(file);
			ois = new ObjectInputStream(in);
			// A null header means extraction failed; status becomes ERROR and startOfRAF stays -1.
			elementHeader = el.getCompressor().extractMainPart(ois, false);
			if (elementHeader == null)
			{
				status = STATUS_ERROR;
				return;
			}
			// available() counts the bytes not yet consumed after the header, so the offset is the
			// blob size minus that remainder. For example, a 10 000-byte blob with 9 200 bytes
			// left puts the codestream at 800.
			startOfRAF = el.getFinalBlobSize() - in.available();
		}
		catch (Throwable ee)
		{
			System_Out_Display.addSaveError(ee, "SplitterJ2K.initFromFile: "+ee.toString());
			status = STATUS_ERROR;
			return;
		}
		finally 
		{
			// Each close is tried on its own and any exception is ignored, so one failing close
			// never skips the other.
			try { ois.close(); } catch (java.lang.Exception i) {}
			try { in.close(); } catch (java.lang.Exception i) {}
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
		finish(true);
	}
	/**
	 * Drops the element, closes the file and clears the cached header; the codec is cleaned only
	 * when closeCodec is true, as finish() always requests.
	 */
	public void finish(boolean closeCodec)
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
				System_Out_Display.addSaveError(e, "SplitterJ2K.finish: impossible to close the RandomAccessFile");
				status = STATUS_ERROR;
			}
		}
		if (closeCodec)
		{
			codec.clean();
		}
		elementHeader = null;
	}
	
	
	// ------------------------------------------------------------------------------
	/**
	 * Les packets demandés sont stockés dans le vector, 
	 * L'en tête de l'image est un index 0
	 */
	public void getPackets(J2KRequest request, Vector packets)
	throws java.io.IOException, IllegalArgumentException, IndexOutOfBoundsException
	{
		if (LOGGER.isDebugEnabled())
			System_Out_Display.addSaveMsg(
					"SplitterJ2K.getPackets(image="+request.image+", requested packets = " + packets
			);
		// Waits in 20 ms steps for run to set finish, for at most 60 000 ms. ERROR ends the call
		// with packets untouched, while a plain timeout falls through to the code below.
		long startTime = new Date().getTime();
		while	(	!finish
                 && (new Date().getTime()-startTime) <= 60000
				)
		{
			try
			{
				Thread.sleep(20);
				if (status == STATUS_ERROR) return;
			}
			catch (Exception e)
			{
				System_Out_Display.addSaveError("splitter.getIndexedByte: "+e.toString());
			}
		}
		
		byte[] bytes = null;
		// Image -1 asks for document-level data. Five entries are inserted at the front, pushing
		// existing elements back: the header, the image positions, the index-file positions, the
		// zipped index and the codestream offset.
		if (request.image == -1) // start of document and global headers
		{
			packets.insertElementAt(elementHeader, 0);
			packets.insertElementAt(codec.positionOfImage, 1);
			packets.insertElementAt(codec.positionOfIndexFiles, 2);
			packets.insertElementAt(codec.getZippedIndex(), 3);
			packets.insertElementAt(new Long(startOfRAF), 4);
			return;
		}
		// Headers d'une image
		if (		(request.image >= 0)
				 && (request.image < codec.indexFiles.length)
			)
		{
			// On paramètre l'index du processeur J2K
			if (!codec.imageHeaderSent[request.image])
			{
				if (LOGGER.isDebugEnabled())
					System_Out_Display.addSaveMsg(
							"SplitterJ2K.getPackets: positionOfImage[request.image] = "+
							codec.positionOfImage[request.image]
					);
				// Runs only the first time an image is served, as recorded in imageHeaderSent,
				// handing the codec the vector, position 0 and the imageHeaderNeeded flag.
				codec.getImageHeaderAndSetStartOfImage(request.image, packets, 0, request.imageHeaderNeeded);
				codec.imageHeaderSent[request.image] = true;
			}

			J2KPacket packet = null;
			for (int i=0; i<packets.size(); i++)
			{
				// Only J2KPacket entries are requests; any other element in the vector is left as
				// it is.
				if (!(packets.elementAt(i) instanceof J2KPacket)) continue;
				// The request supplies just the packet index; the codec's own packet holds the
				// offsets.
				packet = codec.getPacket(request.image, ((J2KPacket)packets.elementAt(i)).index);
				
				// Destockage du packet s'il existe
				bytes = new byte[packet.endOfPacket + 1 - packet.startOfPacket];
				// Packet offsets are relative to the image start and the end is inclusive. For
				// example, a packet spanning 100..149 in an image at 5000 is 50 bytes read from
				// 5100.
				raf.seek(codec.positionOfImage[request.image] + packet.startOfPacket);
				if (LOGGER.isDebugEnabled())
					System_Out_Display.addSaveMsg(
							"SplitterJ2K.getPacket: extracting packet: start position = " +
							"start of image("+codec.positionOfImage[request.image]+") + " +
							"start of packet ("+packet.startOfPacket+") = " +
							(codec.positionOfImage[request.image] + packet.startOfPacket) +
							" for " + bytes.length + " bytes"
							);
				// A short read means the file ended before the packet did.
				if (bytes.length != raf.read(bytes))
					throw new IndexOutOfBoundsException(
						    "End of codestream unexpectingly reached at position " +
							(codec.positionOfImage[request.image] + packet.endOfPacket)
					);
				// Stockage du packet dans l'objet
				packet.setPacket(bytes);
				// The filled packet from the codec replaces the request object at the same
				// position.
				packets.setElementAt(packet, i);
				bytes = null;
			}
			packet = null;
		}
		else
			throw new IllegalArgumentException(
					"Incorrect request.Image_Index (" + request.image + ")"
			);
	}
}
