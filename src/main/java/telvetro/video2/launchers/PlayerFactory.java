package telvetro.video2.launchers;

import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IStream;
import com.xuggle.xuggler.IStreamCoder;

import java.awt.Dimension;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Random;
import java.util.zip.DataFormatException;

import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomTLV;
import lorratec.util.DicomUtilities;
import lorratec.util.SentinelRandomAccessFile;
import lorratec.util.System_Out_Display;

import telvetro.video2.dicomMPEG.DicomMPEGData;
import telvetro.video2.dicomMPEG.LorratecMPEGExtractor;
import telvetro.video2.utils.TranscodeAudioAndVideo;
import telvetro.video2.utils.VideoInfo;

/**
 * Builds a video controller for a file, trying the raf-based decoder first and falling back to
 * transcoding and then the mjpeg decoder.
 */
public class PlayerFactory {


    public static TMAbstractVideoController getPlayer(File video,
						      boolean maximized)
	throws FileNotFoundException,
	       TryTranscodingException {

	// The file is opened here so the finally block can always close it, whether construction
	// succeeds or throws.
	SentinelRandomAccessFile sraf = new SentinelRandomAccessFile(video,
								     "r");

	try{
	    TMAbstractVideoController toReturn = new TMRafVideoController(sraf,
									   video,
									   maximized);
	    return toReturn;
	}
	catch(DataFormatException e){
	    // we will try to build a mjpeg player
	    return new TMMJPEGVideoController(video, null, null, maximized);
	}
	finally{
	    try {
		sraf.close();
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	}
    }

    public static TMAbstractVideoController getMJPEGPlayer(File f,
							   Dimension d)
	throws FileNotFoundException{
	return new TMMJPEGVideoController(f, d, null, false);
    }

    public static TMAbstractVideoController getPlayer(String filename,
						      boolean displayOnly)
	throws IOException{

	DicomMPEGData dicomMPEGData = null;
	try {
	    // A null result means the file is not a video, so no player is built; an EOFException is
	    // ignored and the raw file is opened instead.
	    dicomMPEGData = LorratecMPEGExtractor.extract(new File(filename));
	    if (dicomMPEGData == null){
		System_Out_Display.addMsg("Cannot extract data : probably not a video file");
	        return null;
	    }
	} catch (EOFException eofEx) {
	  // ignore
	} catch (Exception x) {
	    x.printStackTrace();
	}

	RandomAccessFile raf = dicomMPEGData != null ? dicomMPEGData.getRandomAccessFile() : null;

	if (raf == null){
	    raf = new SentinelRandomAccessFile(filename,
					       "r");
	}
	// An empty header is passed because this path has no DICOM header at hand.
	dicomHeader dh = new dicomHeader(); // empty
	TMAbstractVideoController videoController = getVideoController(raf,
								       dh,
								       new File(filename),
								       null,
								       displayOnly);

		return videoController;

    }

    /**
     * Unified access point to get a videoController whatever it is (mjpeg or raf based).
     * Falls back on transcoding, then on the mjpeg decoder.
     */
    public static TMAbstractVideoController getVideoController(RandomAccessFile randomAccessFile,
							       dicomHeader dh,
							       File file,
							       Dimension max,
							       boolean displayOnly)
	throws FileNotFoundException{
	// Any DataFormatException, RuntimeException or UnsatisfiedLinkError from the native decoder
	// leads to the mjpeg controller, so callers get a controller whenever the mjpeg constructor
	// succeeds.
	try{
	    return new TMRafVideoController(randomAccessFile,
					    dh,
					    file,
					    max,
					    displayOnly);
	}
	catch(TryTranscodingException e){
	    // Let's try transcoding before falling on the familiar mjpeg decoder
	    try{
		String tmpDirPath = System.getProperty("java.io.tmpdir");
		// The millisecond suffix keeps repeated transcodes from reusing the same temporary name.
		File destFile = new File(tmpDirPath, "temp" + System.currentTimeMillis() + ".mpeg");
		// we transcode
		TranscodeAudioAndVideo.transcode2(file.getAbsolutePath(),
						  destFile.getAbsolutePath());
		// just load it
		RandomAccessFile raf2 = new SentinelRandomAccessFile(destFile,
								     "r");
		return new TMRafVideoController(raf2,
						dh,
						destFile,
						max,
						displayOnly);

	    }
	    catch(TryTranscodingException ee){
		// transcoding is not supported so..
		return new TMMJPEGVideoController(file,
						  max,
						  dh,
						  displayOnly);
	    } catch (DataFormatException e1) {
		// transcoding is not supported so..
		return new TMMJPEGVideoController(file,
						  max,
						  dh,
						  displayOnly);
	    } catch (RuntimeException e1) {
		// transcoding is not supported so..
		return new TMMJPEGVideoController(file,
						  max,
						  dh,
						  displayOnly);
	    }

	}
	catch(DataFormatException e){
	    return new TMMJPEGVideoController(file,
					      max,
					      dh,
					      displayOnly);
	}catch(RuntimeException e){
	    return new TMMJPEGVideoController(file,
					      max,
					      dh,
					      displayOnly);
	}
	catch(UnsatisfiedLinkError e){
	    return new TMMJPEGVideoController(file,
					      max,
					      dh,
					      displayOnly);
	}
    }

    /**
     * This only extracts v files
     *
     * @param tmeFile
     * @return the extracted temporary file
     * @throws IOException
     */
    public static File extract(File tmeFile)
	throws IOException{

	// Layout read: bytes up to '#', an 8-byte value, bytes up to '"', an 8-byte z length and z
	// data, then an 8-byte v length and v data.
	RandomAccessFile raf = new SentinelRandomAccessFile(tmeFile,
							    "r");

	try{
	    // first, let's skip #<8bytes>
	    while(raf.readByte()!='#');
	    raf.readLong();
	    // second, let's skip all the z stuff (metadata..)
	    while(raf.readByte()!='"');
	    long zLength = raf.readLong();
	    // The length is cut to int, so z blocks of 2 GB or more are not skipped correctly.
	    raf.skipBytes(new Long(zLength).intValue());
	    // third, let's get the length of the v stuff (only real data here)
	    long vLength = raf.readLong();

	    raf.getFilePointer();
	    // The random suffix separates files created within the same millisecond.
	    String tempFileName = "dcm_temp" + System.currentTimeMillis() + "_" + new Random().nextInt(100000);
	    File reply = new File(System.getProperty("temp.dir"),
				  tempFileName);
	    reply.createNewFile();
	    FileOutputStream fos = new FileOutputStream(reply);

	    // reading and extracting real data
	    long remain = vLength;
	    int bufferSize = 32768; // buffer size

	    byte[] buf = new byte[bufferSize];
	    // Copies full 32 KB blocks while more than one block remains; e.g. vLength 70000 gives two
	    // 32768-byte blocks and a last 4464-byte block.
	    while (remain > bufferSize) { // until remaining is not more than 32K
		raf.read(buf);
		fos.write(buf);
		remain = remain - bufferSize;
	    }
	    // fill in with smaller size
	    if (remain > 0) {
		buf = new byte[new Long(remain).intValue()];

		raf.read(buf);
		fos.write(buf);
	    }
	    fos.flush();
	    fos.close();

	    return reply;
	}
	finally{
	    if(raf!=null){
		raf.close();
	    }
	}
    }

    public static VideoInfo getVideoInfo(RandomAccessFile randomAccessFile) {
	// Tag 0008,0060 is Modality; ultrasound files get a default VideoInfo without probing the
	// stream.
	dicomTLV modality = dicomHeader.findATLV(0x00080060, randomAccessFile);
	if (modality != null && "US".equals(modality.getString()))
	    return new VideoInfo();
	
	// Tag 0002,0010 is Transfer Syntax UID; a present but non-video syntax means no video info.
	dicomTLV transferSyntax = dicomHeader.findATLV(0x00020010, randomAccessFile);
	if (transferSyntax != null) {
		String transferSyntaxAsString = transferSyntax.getString();

		if (!DicomUtilities.isVideoTransferSyntax(transferSyntaxAsString)) {
		    return null;
		}
	}

	// The null check comes after the tag lookups, so findATLV receives the file even when it is
	// null.
	if (randomAccessFile == null)
	    return null;

	IContainer container = IContainer.make();
	try {
	    // xuggle this file
	    int res = container.open(
	// this is the stream...
		    randomAccessFile,
	// this is the type, defined in the sdk
		    IContainer.Type.READ,
	// this can be null is you are not mixing file formats.
		    null,
	// only useful for output
		    false,
		    // only useful for ASF
		    true);

	    if (res < 0) {
		return null;
	    }

	    VideoInfo reply = new VideoInfo();

	    int numStreams = container.getNumStreams();
	    // Stream 0 is the default when no stream reports a video codec type.
	    reply.setVideoStreamId(0);
	    for (int i = 0; i < numStreams; i++) {
		// Find the stream object
		IStream stream = container.getStream(i);

		// Get the pre-configured decoder that can decode this stream;
		IStreamCoder coder = stream.getStreamCoder();

		if (coder.getCodecType() != ICodec.Type.CODEC_TYPE_VIDEO)
		    continue;
		reply.setVideoStreamId(i);
		reply.setCodec(coder.getCodec());
		// Width and height are taken from the video stream found.
		reply.setWidth(coder.getWidth());
		reply.setHeight(coder.getHeight());
		break;
	    }

	    // Without a video-typed stream, codec and size come from stream 0.
	    if (reply.getCodec() == null && container.getStream(0) != null) {
		// it might happen that there's no VideoCodecType
		reply.setCodec(container.getStream(0).getStreamCoder().getCodec());
		reply.setWidth(container.getStream(0).getStreamCoder().getWidth());
		reply.setHeight(container.getStream(0).getStreamCoder().getHeight());
	    }
	    if (container.getStream(reply.getVideoStreamId()) == null) {
		// Frame count is never below 6, whether or not the chosen stream exists.
		reply.setFrameCount(6);
	    } else {
		reply.setFrameCount(Math.max(6, new Long(container.getStream(reply.getVideoStreamId()).getNumFrames()).intValue()));
	    }
	    reply.setDuration(container.getDuration());
	    return reply;
	} finally {
	    // The container is closed on every exit path, including early returns after a failed open.
	    if (container != null) {
		container.close();
		container = null;
	    }
	}
    }

}
