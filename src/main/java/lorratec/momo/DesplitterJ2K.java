package lorratec.momo;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.em.image.CodecJPEG2000;
import lorratec.em.image.J2KPacket;
import lorratec.em.image.J2KParser;
import lorratec.em.image.J2KRequest;
import lorratec.om.image.dicomStudy;
import lorratec.util.SentinelFileInputStream;
import lorratec.util.SentinelRandomAccessFile;
import lorratec.util.StorageUtilities;
import lorratec.util.System_Out_Display;

/**
 * This desplitter doesn't split an element, it just handles the retrieval and
 * saving of packets of a JPEG2000 element.
 * 
 */
public class DesplitterJ2K extends Desplitter{
	/**
	 * The log mechanism
	 */
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * This random access file is the RAF for remaining images
	 */
	private RandomAccessFile raf=null;
	
	/**
	 * The JPEG2000 saving codec
	 */
	private CodecJPEG2000 codec=null;

	/**
	 * Where the raf part starts
	 */
	private long startOfRAF;
	
	/**
	 * The dicomStudy
	 */
	private dicomStudy ds = null;
	
	/**
	 * The ICompressor version of the header
	 */
	private byte[] elementHeader = null;
	
	/**
	 * Flag deciding whether to save the codestreams to disk or not. For 
	 * instance, if the JPEG2000 data elements are loaded into the cache,
	 * they should not be saved to the cache.
	 */
	private boolean saveToDisk = true;
	
	/**
	 * The parsers
	 */
	private J2KParser[] parsers = null;
	
	/**
	 * Constructor
	 * @param pDs The ObjectInterface object representing the element being downloaded
	 * @param codec The codec handling the compression of the element
	 * @param pFileName The file in which the data should be saved
	 * @param positionOfImages The array holding the position within the file where the images should be saved
	 * @param positionOfIndexFiles The array holding the position within the file where the indexes should be saved
	 * @param zippedIndexes The zipped indexes
	 * @param startOfRAF Where the raf part of the file should start
	 * @param pSaveToDisk Whether to save the codestreams to disk or not
	 */
	public DesplitterJ2K(dicomStudy pDs, CodecJPEG2000 codec, String pFileName, 
			long[] positionOfImages, long[] positionOfIndexFiles, byte[] zippedIndexes, long startOfRAF, boolean pSaveToDisk){
		try{
			ds = pDs;
			// Only a path containing a separator has a parent to create; a bare file name is
			// written in the current directory.
			int ind = pFileName.lastIndexOf(File.separatorChar);
	        if (ind != - 1) {
	            File f = new File(pFileName.substring(0,ind));
	            if (f.exists() == false) {
	                if (f.mkdirs() == false) {
	                	System_Out_Display.addSaveError("DesplitterJ2K.constructor: impossible to create directory ["+f+
	                								"] for file ["+pFileName+"]");
		                // Returning here leaves out, oos and the parsers null, so later writes
		                // through this instance have no stream to use.
		                return;
	                }
	            }
	        }
			
			fileName=pFileName;

			this.codec=codec;
			
			this.startOfRAF = startOfRAF;
			saveToDisk = pSaveToDisk;

			// Parsers are built with remoteImages true, so every packet of every slice is first
			// marked remote; this needs codec.indexFiles to hold one entry per slice of ds.
			buildParsers(true);

			// The output file is truncated and reopened as an object stream; switchToRAF later
			// closes it and reopens the same file at startOfRAF.
			out=new FileOutputStream(fileName);
			oos=new ObjectOutputStream(out);
		}
		catch(Exception e){
			// Either stream may still be null when the exception is thrown, so each close is
			// guarded on its own.
			try{
				oos.close();
			} catch(Exception e2){}
		  	try{
			  	out.close();
		  	}catch(Exception e2){}
			System_Out_Display.addSaveError(e,"DesplitterJ2K.constructor: exception in desplitter constructor "+e.toString());
		}
	}

	/**
	 * Constructor
	 * @param pDS The dicomStudy being downloaded
	 * @param pSaveToDisk Whether to save the codestreams to disk or not. 
	 * For instance, if the JPEG2000 data elements are loaded into the cache,
	 * they should not be saved to the cache. 
	 */
	public DesplitterJ2K(dicomStudy pDS,boolean pSaveToDisk){
			ds = pDS;
			// This constructor sets up no codec, stream or parsers; loadBasisFromDisk must succeed
			// before packets can be parsed or filled.
			fileName=StorageUtilities.getFileNameFromUrl(ds.getUrl());
			saveToDisk = pSaveToDisk;
	}
	
	/**
	 * Loads a ICompressor object from a cached JPEG2000 element
	 * @return Whether the load was OK
	 */
	public boolean loadBasisFromDisk(){
		try{
			codec = new CodecJPEG2000();
			
	        // The steps run in order: the header read gives startOfRAF, the RAF is opened at that
	        // offset, the codec reads its indexes from it, then parsers are built without marking
	        // packets remote, so data already cached stays local.
	        if (initFromFile(ds.getUrl()) != true) {
	        	if(LOGGER.isDebugEnabled())System_Out_Display.addSaveMsg("Desplitter.loadBasisFromDisk: Impossible to initialise from the local file");
	    		codec.clean();
	    		codec = null;
	            return false;
	        }
	        
			if(switchToRAF(false) != true){
	        	if(LOGGER.isDebugEnabled())System_Out_Display.addSaveMsg("Desplitter.loadBasisFromDisk: Impossible to initialise from the local RAF");
	    		codec.clean();
	    		codec = null;
	            return false;
			}
			
			// On each failure the codec is cleaned and dropped, so getCodec returns null after a
			// failed load.
			if(codec.Dinit(ds.getNbSlices(),raf)==false){
				if(LOGGER.isDebugEnabled())System_Out_Display.addSaveMsg("DespitterJ2K.loadBasisFromDisk: impossible to initialise the indexes from the local RAF (ds = "+ds+")");
	    		codec.clean();
	    		codec = null;
	    		return false;
			}
			
			if(buildParsers(false)==false){
				if(LOGGER.isDebugEnabled())System_Out_Display.addSaveMsg("DespitterJ2K.loadBasisFromDisk: impossible to initialise the parsers (ds = "+ds+")");
	    		codec.clean();
	    		codec = null;
				return false; 
			}
			
			return true;
		}
		catch (Throwable t){
			if(LOGGER.isDebugEnabled())System_Out_Display.addSaveMsg("despitterJ2K.loadBasisFromDisk: impossible to load the Codec : "+" (ds = "+ds+")\n"+t.toString());
			try{
	    		codec.clean();
	    		codec = null;
			} catch (Throwable t2){
			}
			return false;
		}
		
	}
	
	/**
	 * Init the Desplitter from a file, to enable to download missing packets for cached data
	 * @param url The URL of the element in the cache
	 * @return Whether the initialisation is OK
	 */
	private boolean initFromFile(String url){
		boolean result = true;
        InputStream in = null;
		ObjectInputStream ois = null;
		
        try{
        	in = new SentinelFileInputStream(StorageUtilities.getFileFromUrl(url));
        	ois = new ObjectInputStream(in);
        	
        	//Extract the main part of the header - ONLY up to the header version
            if ((elementHeader = ds.getCompressor().extractMainPart(ois,false)) == null) return false;
            // The raf part starts where the unread remainder of the file begins
            System_Out_Display.addSaveMsg("DesplitterJ2K.initFromFile: startOfRAF: ds.getFinalBlobSize() = "+ds.getFinalBlobSize()+" - in.available() = "+in.available());
            // The header is read through the object stream, so what the stream has not consumed
            // marks where the raf part starts. For example, a final blob size of 5000 with 3200
            // bytes still available gives startOfRAF 1800.
            startOfRAF = ds.getFinalBlobSize() - in.available();   
        }
        catch(Throwable t){            
            System_Out_Display.addSaveError(t,"DesplitterJ2K.initFromFile: "+t.toString());
            result = false;
        }
        finally{
            // Either stream may be null if opening failed, so each close is tried separately and
            // its exception ignored.
            try{
            	ois.close();
			}
            catch (Exception e) {}
            try{
            	in.close();
			}
            catch (Exception e) {}
       		ois = null;
       		in = null;
        }
        return result;	    
	}

    /**
     * Return the element header (the array does not have the extra bytes at the 
     * end of the original coded element)
     * @return The element header
     */
    byte[] getElementHeader(){return elementHeader;}

	/**
	 * Create the parsers
	 */
	private boolean buildParsers(boolean remoteImages){
		try{
			parsers = new J2KParser[ds.getNbSlices()];
			for (int i=0; i<ds.getNbSlices(); i++){
				// mark all the packets as remote but the ones in the local buffer
				if (remoteImages == true) codec.indexFiles[i].markJ2KPacketsAsRemote(); 
				parsers[i] = new J2KParser(codec.indexFiles[i]);
			}
			return true;
		} catch (Throwable t){
            System_Out_Display.addSaveError(t,"Impossible to build the parsers for element ["+ds.getId()+"]");
            return false;
		}
	}
	
	/**
	 * @return Returns the codec.
	 */
	public CodecJPEG2000 getCodec() {
		return codec;
	}

	public boolean switchToRAF(boolean writeFirstMarkers){
		// A second call is a no-op, so the first markers are written at most once per open RAF.
		if(raf != null) return true;
		
		try{
			// The object stream must be flushed and closed before the same file is reopened for
			// random access, otherwise buffered bytes could land after the RAF writes.
			if (oos != null){
				oos.flush();
				oos.close();
				out.close();
				oos = null;
				out = null;
			}
		    // open raf
            raf = new SentinelRandomAccessFile(fileName, "rw");
        	// Random access writes start at startOfRAF, so everything before it written through
        	// the object stream is preserved.
        	raf.seek(startOfRAF);  		
        	// initialise the codec for RAF management
	        codec.DsetRAF(raf);
	        // If requested write the first markers. They are needed to load the local image in memory
	        // because the markers need to be read to parse the jpeg2000 cs
	        // It amounts to:
	        //	SOC
	        //	SIZ	
	        //	COM (for the jpip request)
	        if(writeFirstMarkers && saveToDisk) codec.writeFirstMarkers(true);
			return true;
		} catch (Throwable t){
            System_Out_Display.addSaveError(t,"DesplitterJ2K.switchToRAF (fileName = ["+fileName+"]");
    		try{
    			oos.close();
    		} catch(Throwable t2){}
    		try{
    			out.close();
    		} catch(Throwable t2){}
    		try{
    			raf.close();
    		} catch(Throwable t2){}
			return false;
		}
	}
	
	/**
	 * Creates an optimised list of J2KRequests to be sent to the 2D data server
	 * @param request The original J2KRequest
	 * @return The optimised J2KRequest list
	 */
	public Vector parse(J2KRequest request){
		try{
			// search the parser for the image to parse
			J2KParser parser = parsers[request.image];
			
			Vector packets = new Vector();
			
			// The last parameter is false, because there is no index to order the requests, all the requests have to be sent altogether
			parser.parse(packets, request, false);
			
			return packets;
		} catch (Throwable t){
            System_Out_Display.addSaveError(t,"DesplitterJ2K.parse: request = "+request);
            return null;
		}
	}
	
	/**
	 * Fetch the local packets into the local file and return the list of remote packets to be requested from the data server 
	 * from the list of packets
	 * @param packets The original list of packets
	 * @param sliceIndex The index of the image
	 * @return The list of remote packets to be returned to the data server
	 */
	public Vector fillLocalPackets(Vector packets, int sliceIndex){
		J2KPacket packet=null;
		
		// check first whether there is some work to be done
		// If none of the packets is local, there is no need to lock on the file
		boolean localPackets=false;
		
		try{
			// A first pass only checks for local packets; if there are none, the list is returned
			// unchanged and the file is not touched.
			for (int i=0; i<packets.size(); i++){
				packet = (J2KPacket)packets.elementAt(i);
				if (packet.isLocalPacket() == true){
					localPackets=true;
					break;
				}
			}
		} catch (Throwable t){
            System_Out_Display.addSaveError(t,"Error in checking local packets for image "+sliceIndex);
            return null;
		}
		
		packet=null;
		try{
			if (localPackets==false){
				return packets;
			}
		
			// the first step is to write the imageHeader
			if (codec.imageHeaderSent[sliceIndex]==false){
				if(LOGGER.isDebugEnabled())System_Out_Display.addSaveMsg("DesplitterJ2K.fillLocalPackets: positionOfImage[request.image] = "+codec.positionOfImage[sliceIndex]);

				//	writes the tile parts headers and the first two packets (JPH, JPC) if they are present
				codec.getImageHeaderAndSetStartOfImage(sliceIndex, packets,0, true);			
				
				// register that the image headers have been sent
				codec.imageHeaderSent[sliceIndex]=true;
			}
		} catch (Throwable t){
            System_Out_Display.addSaveError(t,"DesplitterJ2K.fillLocalPackets for image "+sliceIndex);
            return null;
		}
		
	    Vector remotePackets = new Vector();
	    
	    try{
		    for (int i=0; i<packets.size(); i++){
				// Entries that are not J2KPacket objects are skipped here and are not returned
				// among the remote packets.
				if(packets.elementAt(i) instanceof J2KPacket){
					packet = (J2KPacket)packets.elementAt(i);
					if (packet.isLocalPacket()==true){
						// extract the packet
						byte[] bytes = new byte[packet.endOfPacket +1 -packet.startOfPacket];
						
			        	raf.seek(codec.positionOfImage[sliceIndex]+packet.startOfPacket);
			        	if(LOGGER.isDebugEnabled())System_Out_Display.addSaveMsg("DesplitterJ2K.fillLocalPackets: extracting packet: " +
	        				"start position = start of image("+codec.positionOfImage[sliceIndex] +
	        				") + start of packet ("+packet.startOfPacket+") = "+(codec.positionOfImage[sliceIndex]+packet.startOfPacket)+
	        				" for "+bytes.length+" bytes");
						// A short read means the file ends before the packet does, and it is
						// reported as an error.
						if (bytes.length != raf.read(bytes)){
							throw new IndexOutOfBoundsException("End of codestream unexpectingly reached at position "+
									(codec.positionOfImage[sliceIndex]+packet.endOfPacket));
						}
						// attach the packet
						packet.setPacket(bytes);
						bytes = null;
					} else {
						// add this remote packet to the vector
						remotePackets.addElement(packet);
					}
				}

		    }
	    } catch (Throwable t){
            System_Out_Display.addSaveError(t,"Impossible to retrieve a packet for image "+sliceIndex);
            return null;
	    }
	    packet=null;
		return remotePackets;
	}
	/**
	 * Insert the remote packets into the list of packets
	 * @param packets The list of packets
	 * @param remotePackets The list of remote packets retrieved from the data server
	 * This methods assumes that the packets Vector and the remotePackets Vector are sorted in a consistent order
	 */
	public boolean insertRemotePackets(Vector packets, Vector remotePackets,DownloadContext ctx){
		// Entries that are not packets are inserted at the front in their arrival order, ahead of
		// the existing list.
		int offset=0;
		boolean found=false;
		for (int r=0; r<remotePackets.size(); r++){
			// Loop to find the packet to replace in the list
			if(remotePackets.elementAt(r) instanceof J2KPacket){
				J2KPacket remote = (J2KPacket)remotePackets.elementAt(r);
				found=false;
				for (int p=0; p<packets.size(); p++){
					// Matching is by packet index, so each remote packet replaces the local
					// placeholder with the same index.
					if(packets.elementAt(p) instanceof J2KPacket && 
						remote.index == ((J2KPacket)packets.elementAt(p)).index){
						packets.setElementAt(remote, p);
						found=true;
						break;
					}
				}
				// One unmatched packet aborts the merge, but packets replaced before it stay
				// replaced and nothing is written to disk.
				if (found == false){
					System_Out_Display.addSaveError("DesplitterJ2K.insertRemotePackets: impossible to find packet "+remote.index+" in packets list");
					return false;
				}
			} else {
				packets.insertElementAt(remotePackets.elementAt(r), offset++);
			}
		}
        J2KPacket remote=null;
        J2KPacket packet=null;
		// Now write the remote packets to disk
		addPackets(ctx, remotePackets);
		return true;
	}

	@Override
	public boolean addObject(Object o){
		// if we should not save to disk, exit successfully
		if (saveToDisk == false) return true;
		
		try{
			if (oos != null) oos.writeObject(o);
			return true;
		}
		catch(Exception e){
			System_Out_Display.addSaveError(e,"DesplitterJ2K.addObject");
		}		
		return false;
	}
	
	/**
	 * Sufficient packets are now loaded in the downloadProc: it's the time to insert them into the file
	 * @param ctx The download context
	 * @param packets The Vector of packets
	 */
	public boolean addPackets(DownloadContext ctx, Vector packets){
		if(LOGGER.isDebugEnabled())System_Out_Display.addSaveMsg("DesplitterJ2K.addPackets(slice "+ctx.sliceIndex+")");
		if (saveToDisk == false) return true;
		
		int offset=0;
		byte[] byteArray = null;
		J2KPacket packet=null;
		// switch to RAF - just in case
		if (raf == null) switchToRAF(true);
		J2KRequest request = ctx.j2krequest;

		try{
			// A leading byte array means the packets start with the image header, then the MS and
			// EOC bytes, then a Vector of tile part headers, in that order.
			if(packets.elementAt(offset) instanceof byte[]){
	        	// write the image header file
	        	raf.seek(codec.positionOfImage[request.image]);
				byteArray = (byte[])packets.elementAt(offset++);
				raf.write(byteArray);
	
	    		// increase the position where to write the imageHeader 
	    		codec.positionOfImage[request.image] += byteArray.length;
				
				// write the MS, EOC with the right indexes
				byteArray = (byte[])packets.elementAt(offset++);
				raf.write(byteArray);
	
				// write the tile part headers
				Vector tiles = (Vector)packets.elementAt(offset++);
				for (int i=0; i<tiles.size(); i++){
		            raf.seek(codec.positionOfImage[request.image] + codec.indexFiles[request.image].getTile(i).start);
					raf.write((byte[])tiles.elementAt(i));
				}
	        	codec.imageHeaderSent[request.image]=true;
			}
			
			// write the packets, then the MS and EOC
	    	for (int i=offset; i<packets.size(); i++){
	    		if(packets.elementAt(i) instanceof J2KPacket){
		    		packet = (J2KPacket)packets.elementAt(i);
		    		if(LOGGER.isDebugEnabled())System_Out_Display.addSaveMsg("DesplitterJ2K.addPackets(slice "+ctx.sliceIndex+") : packet = "+packet);
	        		// Each packet is marked local before it is written, so a later
	        		// fillLocalPackets reads it from the file instead of requesting it again.
	        		codec.indexFiles[ctx.sliceIndex].markJ2KPacketAsLocal(packet);
	            	raf.seek(codec.positionOfImage[request.image] + packet.startOfPacket);
	    			raf.write(packet.getPacket());
	    			// MS and EOC are rewritten after every packet so the file stays a terminated
	    			// codestream even if the download stops midway.
	    			codec.writeJ2K_MS_EOC(request.image);
				}
	    	}
		} catch (Throwable t){
            // A write error is only logged; the method still returns true.
            System_Out_Display.addSaveError(t,"DesplitterJ2K.addPackets");
		}
		finally{
			byteArray=null;
			packet=null;
		}
		return true;		
	}

	@Override
	public boolean close(){
		boolean success=true;

		if (LOGGER.isDebugEnabled() && codec != null && codec.positionOfIndexFiles != null) System_Out_Display.addSaveMsg("DesplitterJ2K.close(): positionOfIndexFiles = "+codec.positionOfIndexFiles[0]);

		try{
			if (codec != null && codec.positionOfIndexFiles != null){
				// Assumes that there is only one index
				raf.seek(codec.positionOfIndexFiles[0]);
				codec.finishCompression();
			}
    		if(raf!=null)raf.close();
    		raf = null;
		}
		catch(Throwable t){
			System_Out_Display.addSaveError(t,"Desplitter.close: impossible to conclude");
			success = false;
		}
		
		// Clean the parsers
		if (parsers != null){
			for (int i=0; i<parsers.length; i++){
				if (parsers[i] != null) parsers[i].finish();
				// Each slot is cleared even if its parser is null, so a second close finds parsers
				// already null and skips this.
				parsers[i] = null;
			}
			parsers = null;
		}
		
		return success;
	}
	/**
	 * If the desplitter close() method fails, it is most likely because the download was interrupted
	 * but the fileName was defined. In that case the object will not free the detained RandomAccessFile and
	 * the raf will remain open --> need to cancel the construction of the zip file after error caused by an
	 * interrruption of the download --> else the desplitter keeps the file open
	 */
	@Override
	public boolean cancel(){
		if (LOGGER.isDebugEnabled()) System_Out_Display.addSaveMsg("DesplitterJ2K.cancel");
		// Without a file name nothing was opened, so there is nothing to release.
		if(fileName==null)return true;
		close();
		return true;
	}
}
