/*
 * Reads and writes an index of a JPEG 2000 codestream: image and tiling parameters, a byte-range
 * table per tile and an eight-int record per packet. load parses a version 1 or version 2 index
 * from a RandomAccessFile or a byte array, checking counts against the bytes left before
 * allocating, and fills the tiles and packets arrays; status then tells whether packet records
 * were loaded. storeLengthAndCompressedVersion writes the data back, always as version 2, behind a
 * length prefix. The static helpers convert between int or short arrays and four- or two-byte
 * groups and are shared with J2KPacket, which serialises its own record the same way.
 */
package lorratec.em.image;

import com.lorratec.log.factory.LoggerFactory;

import java.io.RandomAccessFile;
import java.io.Serializable;

import org.slf4j.Logger;

import lorratec.util.System_Out_Display;

public class J2KIndexFile {
  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
  /**
   * Version byte written by storeLengthAndCompressedVersion; load also accepts version 1.
   */
  private static final byte CURRENT_VERSION = 2;

  /**
   * Progress of load: HEADER_INITIALISED means the header and tile table were read but the packets
   * array holds only nulls; INITIALISED means the packet records were read too.
   */
  public static final int STATUS_NOT_INITIALISED   = 0;
  public static final int STATUS_HEADER_INITIALISED = 1;
  public static final int STATUS_INITIALISED       = 2;
  
  /**
   * Values of progressionOrder; toString uses them as indexes into PROGRESSION_ORDERS.
   */
  public static final int LRCP = 0;
  public static final int RPCL = 1;
  public static final int PCRL = 2;
  public static final int CPRL = 3;
  
  /**
   * Byte positions of one tile as stored in the tile table: start, end of tile header and end.
   */
  public static class J2KIndexFileTile implements Serializable{
    public int start;
    public int endOfTileHeader;
    public int end;
    public byte[] tileHeader = null;
  }
  
  int imageHeight;
  int imageWidth;
  private static String[] PROGRESSION_ORDERS = {"LRCP","RPCL","PCRL","CPRL"};
  int progressionOrder = 0;
  /**
   * Precincts across and down a single tile; for version 1 they are derived from the precinct
   * sizes of the last resolution.
   */
  int tileNbXPrecincts;
  int tileNbYPrecincts;  
  int tileNbPackets; // nb packets in each tile
  int nbPackets; // total nb packets
  int tileSizeX;
  int tileSizeY;
  int nbXtiles;
  int nbYTiles;
  int nbComponents;
  
  int nbResolutions;
  int nbLayers;
  int endMainHeaderPosition;
  int codestreamSize;
  /**
   * One entry per packet in record order; entries stay null while status is HEADER_INITIALISED,
   * and an entry is null if its record failed to read.
   */
  J2KPacket [] packets;
  J2KIndexFileTile[] tiles;

  int status = STATUS_NOT_INITIALISED;
  /**
   * Set by storeCompressedVersion; compressedHeader is set by load from byte input and covers the
   * version byte through the tile table.
   */
  byte[] compressedVersion = null;
  byte[] compressedHeader = null;

  public J2KIndexFile () {
  }
  
  /**
   * Parses from the file's current position; failures are only logged, so check status afterwards.
   */
  public J2KIndexFile(RandomAccessFile raf) {
    load (raf, null, 0);
  }
  
  public J2KIndexFile(byte[] bytes) {
    load(null, bytes, 0);
  }

  /**
   * offset is where the version byte sits in bytes.
   */
  public J2KIndexFile(byte[] bytes, int offset) {
    load(null, bytes, offset);
  }
  
  /**
   * Parses an index from raf when it is non-null, otherwise from bytes starting at originalOffset.
   * Returns 0 on any error and also when only the header and tile table are present, so callers
   * must look at status to tell these apart; on full success from bytes it returns the number of
   * bytes consumed.
   */
  public int load(RandomAccessFile raf, byte[] bytes, int originalOffset) {
	int offset = originalOffset;
	byte version = 0;
	try {
	  if (raf != null) {
	    version = raf.readByte();
	  } else if (bytes != null) {
	    // offset moves past the version byte while the version itself is read at originalOffset.
	    offset++;
	    version = bytes[originalOffset];
	  } else {
	    System_Out_Display.addSaveError("J2KIndexFile: either the RandomAccessFile or byte[] must be not null");
	  }
	  
	} catch (Throwable t) {
      System_Out_Display.addSaveError("J2KIndexFile: impossible to read version of the index file");
	  return 0;
	}
	
	// With neither source given, version stays 0 and is rejected here.
	if (version != CURRENT_VERSION && version != 1) {
	  System_Out_Display.addSaveError("J2KIndexFile: bad coded version ["+version+"]");
	  return 0;
	}
	
	int[] header = null;
	// Version 2 has 12 header ints; version 1 has 10, and its precinct sizes, main header end and
	// codestream size follow in a second block.
	if (version == 2) {
    header = new int[12];
	} else {
	  header = new int[10]; 
	}
	
	// Version 1 passes true as the byte-order flag, so its ints are read least significant byte
	// first; version 2 is read most significant byte first. For file input readBytesFromStream
	// returns 1 rather than a position, because the RandomAccessFile tracks its own pointer.
	if ((offset = readBytesFromStream(raf,bytes,offset,header,(version == 1))) == 0) {
	  return 0;
	}
	
	if (LOGGER.isDebugEnabled()) {
	   System_Out_Display.addSaveMsg("J2KIndexFile.load: version = "+version);
	}
    
	// version 2 stores the height first, version 1 the width first
	if (version == 2) {
	  imageHeight = header[0];
	  imageWidth = header[1];
	  progressionOrder = header[2];
	  tileSizeX = header[3];
	  tileSizeY = header[4];
	  // Version 2 does not store tile counts, so they are rounded up: width 1000 with tiles 256
	  // wide gives ceil(3.9) = 4 columns.
	  nbXtiles = (int)Math.ceil((double)imageWidth / (double)tileSizeX);
	  nbYTiles =  (int)Math.ceil((double)imageHeight / (double)tileSizeY);
	  nbComponents = header[5];
	  nbLayers = header[6];
	  nbResolutions = header[7];
	  tileNbXPrecincts = header[8]; // in tile !!!
	  tileNbYPrecincts = header[9]; // in tile !!!
	  endMainHeaderPosition = header[10];
	  codestreamSize = header[11];
	  
	} else if (version == 1) {
	
	  imageWidth = header[0];
	  imageHeight = header[1];
	  progressionOrder = header[2];
	  tileSizeX = header[3];
	  tileSizeY = header[4];
	  nbXtiles = header[5];
	  nbYTiles = header[6];
	  nbComponents = header[7];
	  nbLayers = header[8];
	  nbResolutions = header[9];
	  
	  // One width/height pair per resolution level (nbResolutions+1 levels) plus the two trailing
	  // ints; nbResolutions 5 gives 14 ints, 56 bytes. A negative count drives this below 2 and is
	  // rejected, as is a table longer than the remaining input.
	  long nbResolutionEntries = 2L*((long)nbResolutions+1)+2;
	  if (nbResolutionEntries < 2 || nbResolutionEntries*4 > remainingBytes(raf, bytes, offset)) {
	    System_Out_Display.addSaveError("J2KIndexFile.load: bad number of resolutions ["+nbResolutions+"]");
	    return 0;
	  }
	  header = new int[(int)nbResolutionEntries];
	  if ((offset = readBytesFromStream(raf,bytes,offset,header,(version == 1))) == 0) {
	    return 0;
	  }
	  for (int i = 0;i<=nbResolutions;i++) {
	    // A zero precinct size is rejected before it is used as a divisor below.
	    if (header[i*2] == 0 || header[i*2+1] == 0) {
	      System_Out_Display.addSaveError("J2KIndexFile.load: bad precinct size for resolution ["+i+"]");
	      return 0;
	    }
	    // Each pass overwrites the previous one, so the last resolution's sizes remain, with at
	    // least 1 precinct kept. Example: tile 512 wide, image 300 wide, precinct width 128 gives
	    // 300/128 = 2.
	    tileNbXPrecincts = Math.max(Math.min(tileSizeX, imageWidth) / header[i*2],1);
	    tileNbYPrecincts = Math.max(Math.min(tileSizeY, imageHeight) / header[i*2+1],1);
	  }
	  // The two ints that follow the size pairs.
	  endMainHeaderPosition = header[(nbResolutions+1)*2];
	  codestreamSize = header[(nbResolutions+1)*2+1];
	}
    if (LOGGER.isDebugEnabled()) {
      System_Out_Display.addSaveMsg("J2KIndexFile.load: h="+imageHeight+", w="+imageWidth+", progrO="+progressionOrder+", nbXT="+nbXtiles+", nbYT = "+nbYTiles+", nbComp="+nbComponents+", nbL="+nbLayers+", nbRes="+nbResolutions+", tileSizeXPrec[0]="+tileNbXPrecincts+", tileSizeYPrec[0]="+tileNbYPrecincts+", endMainH="+endMainHeaderPosition+", codestreamSize="+codestreamSize);
    }
    header = null;
    // checkedProduct returns -1 on negative input or overflow, and a -1 fed into the next product
    // stays -1, so the single test of totalPackets covers every step. Example: 3 components, 1
    // layer, 5 resolutions (6 levels) and 2x2 precincts give 72 packets per tile; 4 tiles give
    // 288.
    int nbPrecincts = checkedProduct(tileNbXPrecincts, tileNbYPrecincts);
    int nbTiles = checkedProduct(nbXtiles, nbYTiles);
    int packetsPerTile = checkedProduct(checkedProduct(checkedProduct(nbComponents, nbLayers), nbResolutions+1), nbPrecincts);
    int totalPackets = checkedProduct(nbTiles, packetsPerTile);
    if (totalPackets < 0) {
      System_Out_Display.addSaveError("J2KIndexFile.load: bad number of tiles or packets");
      return 0;
    }
    tileNbPackets = packetsPerTile;
    nbPackets = totalPackets;

    int NB_EL_PER_TILE = -1;
    // Version 1 tile entries carry a leading int that the copy loop below skips.
    if (version == 1) { // version 1 stores 4 elements per tile
      NB_EL_PER_TILE = 4;
    } else {// Version 2
      NB_EL_PER_TILE = 3;    	  
    }
    // long arithmetic keeps the size test from overflowing; each int takes 4 bytes.
    if ((long)NB_EL_PER_TILE * nbTiles * 4 > remainingBytes(raf, bytes, offset)) {
      System_Out_Display.addSaveError("J2KIndexFile.load: error during reading (tile)");
      return 0;
    }
    tiles = new J2KIndexFileTile[nbTiles];
    header = new int[NB_EL_PER_TILE * nbTiles];
    if (raf != null) {
      if (readIntArray(raf, header, (version == 1)) != header.length) {
        System_Out_Display.addSaveError("J2KIndexFile.load: error during reading (tile)");
        return 0;
      }
    } else {
      if (readIntArray(bytes, offset, header, (version == 1)) != header.length) {
          System_Out_Display.addSaveError("J2KIndexFile.load: error during reading (tile)");
          return 0;
      }
      // readIntArray on bytes does not advance offset, so it is moved here by hand.
      offset += NB_EL_PER_TILE * nbTiles * 4;
      // Copies the version byte, header and tile table: for version 2 with 4 tiles that is 1 + 48
      // + 48 = 97 bytes.
      compressedHeader = new byte[offset-originalOffset];
      System.arraycopy(bytes, originalOffset, compressedHeader, 0, offset-originalOffset);
    }
    if (version == 1) {
      for (int i = 0;i<nbTiles;i++) {
    	tiles[i] = new J2KIndexFileTile();
        tiles[i].start = header[i*NB_EL_PER_TILE+1];
        tiles[i].endOfTileHeader = header[i*NB_EL_PER_TILE+2];
        tiles[i].end = header[i*NB_EL_PER_TILE+3];
      }
    } else { // NB Version 2
        for (int i = 0;i<nbTiles;i++) {
        	tiles[i] = new J2KIndexFileTile();
            tiles[i].start = header[i*NB_EL_PER_TILE];
            tiles[i].endOfTileHeader = header[i*NB_EL_PER_TILE+1];
            tiles[i].end = header[i*NB_EL_PER_TILE+2];
        }
    }
   	header = null;
    // Byte input that ends right after the tile table holds no packet records.
    boolean headerOnly = bytes != null && offset == bytes.length;
    // Each packet record is 8 ints, 32 bytes.
    if (!headerOnly && (long)nbPackets * (8*4) > remainingBytes(raf, bytes, offset)) {
      System_Out_Display.addSaveError("J2KIndexFile.load: error during reading (packet)");
      return 0;
    }
    packets = new J2KPacket[nbPackets];
    // The packets array is allocated but left empty and 0 is returned as for an error; status is
    // the only sign of this partial load.
    if (headerOnly) { // we have not all the J2K packet information => do not load !
      status = STATUS_HEADER_INITIALISED;
    	return 0;
    }
    for (int i = 0;i<nbPackets;i++) {
    	// For file input readJ2KPacket reads sequentially and ignores the computed offset.
    	packets[i] = readJ2KPacket(i,raf,bytes, offset+i*(8*4), (version == 1));
    }
    offset += nbPackets*(8*4);
    status = STATUS_INITIALISED;
    // For byte input this is the consumed length, e.g. 97 + 288*32 = 9313 bytes in the example
    // above.
    return offset-originalOffset;
  }
  
  /**
   * Fills header from either source; returns 0 on failure, the offset just past the ints for byte
   * input, and 1 for file input.
   */
  private int readBytesFromStream(RandomAccessFile raf, byte[] bytes, int offset, int[] header,boolean version1) {
    if (raf != null) {
      if (readIntArray(raf, header, version1) != header.length) {
        System_Out_Display.addSaveError("J2KIndexFile.load: error during reading (header)");
        return 0;
  	  }
    } else if (bytes != null) {
  	  if (readIntArray(bytes, offset, header, version1) != header.length) {
  	      System_Out_Display.addSaveError("J2KIndexFile.load: error during reading (header)");
  	      return 0;
  	  }
  	  return offset + (header.length * 4);
    } else {
      return 0;
    }
    return 1;
  }
  
  /**
   * Multiplies in long and returns -1 when an operand is negative or the result exceeds
   * Integer.MAX_VALUE, e.g. 70000*70000.
   */
  private static int checkedProduct(int a, int b) {
    if (a < 0 || b < 0) {
      return -1;
    }
    long product = (long)a * b;
    return product > Integer.MAX_VALUE ? -1 : (int)product;
  }

  /**
   * Bytes left to read; -1 when neither source is given or the file length cannot be read, which
   * makes any positive size test in load fail.
   */
  private static long remainingBytes(RandomAccessFile raf, byte[] bytes, int offset) {
    try {
      if (raf != null) {
        return raf.length() - raf.getFilePointer();
      }
    } catch (Throwable t) {
      return -1;
    }
    return bytes != null ? (long)bytes.length - offset : -1;
  }

  /**
   * Zeroes the byte range of every packet, which J2KPacket.isLocalPacket reports as not local;
   * needs a full load, since null entries would throw.
   */
  public void markJ2KPacketsAsRemote() {
    for (int i = 0;i<nbPackets;i++) {
        packets[i].markJ2KPacketAsRemote();
    }    
  }

  /**
   * The slot is chosen by localPacket.index, which readJ2KPacket sets to the record's position;
   * only the byte range is copied.
   */
  public void markJ2KPacketAsLocal(J2KPacket localPacket) {
    packets[localPacket.index].markAsLocal(localPacket);    
  }

  /**
   * Appends one index entry at the file's current position: a four-byte length placeholder, the
   * version byte, 12 header ints, 3 ints per tile and 32 bytes per packet, all most significant
   * byte first, so load reads it back with version 2 rules.
   */
  public void storeLengthAndCompressedVersion(RandomAccessFile raf) {
	  long startingPosition = -1;
	  try {
        startingPosition = raf.getFilePointer();
	    raf.writeInt(0); // to be written later
        raf.writeByte(CURRENT_VERSION);
      } catch (Throwable t) {
        System_Out_Display.addSaveError(t,"");
      }
      
      int[] header = new int[12];
      header[0] = imageHeight;
      header[1] = imageWidth;
      header[2] = progressionOrder;
      header[3] = tileSizeX;
      header[4] = tileSizeY;
      header[5] = nbComponents;
      header[6] = nbLayers;
      header[7] = nbResolutions;
      header[8] = tileNbXPrecincts;
      header[9] = tileNbYPrecincts;
      header[10] = endMainHeaderPosition;
      header[11] = codestreamSize;  
      writeIntArray(raf, header);
      
      header = null;
      // Tile count comes from the stored grid and must match the length of the tiles array.
      int nbTiles = nbXtiles * nbYTiles;
      int i;
      int NB_EL_PER_TILE = -1;
      NB_EL_PER_TILE = 3; // version 1 used 4
      
      header = new int[nbTiles * NB_EL_PER_TILE];
      for (i = 0;i<nbTiles;i++) {
        header[i*NB_EL_PER_TILE] = tiles[i].start;
        header[i*NB_EL_PER_TILE+1] = tiles[i].endOfTileHeader;
        header[i*NB_EL_PER_TILE+2] = tiles[i].end;
      }
      writeIntArray(raf, header);
      
      header = null;
      try {
        for (i = 0;i<nbPackets;i++) {
          raf.write(packets[i].getCodedPacketInfo());
      	}
        // save the length at the beginning !!!
        long currentPosition = raf.getFilePointer();
        // The length counts everything after the four-byte prefix: for 4 tiles and 288 packets, 1
        // + 48 + 48 + 9216 = 9313. Seeking back to the end leaves the pointer ready for the next
        // entry.
        raf.seek(startingPosition);
        raf.writeInt((int)(currentPosition-startingPosition-4));
        raf.seek(currentPosition); // next entry
      } catch (Throwable t) {
        System_Out_Display.addSaveError(t,"");
      }
   	header = null;
  }

  /**
   * Reads one 32-byte record and derives the fields it does not store: index is the record's
   * position and PG the precinct's place in the image-wide precinct grid. Returns null if the read
   * fails.
   */
  public J2KPacket readJ2KPacket(int index, RandomAccessFile raf,byte[] bytes,int offset,boolean bigEndian) {
      J2KPacket packet = new J2KPacket();
      int[] header = new int[8];
		if (raf != null) {
		    if (readIntArray(raf,header, bigEndian) != header.length) {
		        System_Out_Display.addSaveError("J2KIndexFile.readJ2KPacket: error during reading (packet)");
		        return null; 
		    }
		} else {
		    if (readIntArray(bytes,offset,header, bigEndian) != header.length) {
		        System_Out_Display.addSaveError("J2KIndexFile.readJ2KPacket: error during reading (packet)");
		        return null; 
		    }
		}
		packet.index = index;
        packet.indexTile = header[0];
        packet.tile = header[1];
        packet.layer = header[2];
        packet.resolution = header[3];
        packet.component = header[4];
        packet.precinct = header[5];
        packet.startOfPacket = header[6];
        packet.endOfPacket = header[7];
        
        // Global precinct row and column: the tile's row or column times precincts per tile, plus
        // the precinct's position inside the tile. Example: 2 tile columns, 2x2 precincts per
        // tile, tile 3, precinct 1 gives row 1*2 + 0 = 2, column 1*2 + 1 = 3, PG = 2*2*2 + 3 = 11.
        int lgral = (packet.tile / nbXtiles) * tileNbYPrecincts + (packet.precinct / tileNbXPrecincts);
        int cgral = ((packet.tile % nbXtiles) * tileNbXPrecincts) + (packet.precinct % tileNbXPrecincts);
        packet.PG = tileNbXPrecincts * nbXtiles * lgral + cgral;// se place dans le tile dans la grille géographique globale de precinct (nbPrecinctsPerTile x (nbXtiles x nbYtiles))
        header = null;
        return packet;
  }
  
  /**
   * Reads exactly array.length*4 bytes; a short file makes readFully throw, which is logged, and 0
   * is returned.
   */
  static int readIntArray(RandomAccessFile raf,int[] array, boolean bigEndian) {
    byte[] bytes = null;
    try {
      bytes = new byte[array.length*4];
      raf.readFully(bytes);
      return readIntArray(bytes, 0, array, bigEndian);
    } catch (Throwable t) {
      System_Out_Display.addSaveError(t,"");
      return 0;
    } finally {
      bytes = null;
    }
  }
  
  /**
   * Decodes four bytes per int; when the flag is true the first byte is least significant,
   * otherwise most significant. Returns how many ints were decoded, fewer than array.length when
   * the input runs out, which callers treat as an error.
   */
  static int readIntArray(byte[] bytes, int offset, int[] array, boolean bigEndian) {
    int i = 0; 
    try {
      if (bigEndian) {
        for (i = 0;i<array.length;i++) {
          array[i] = (bytes[offset+i*4]&0xFF) + ((bytes[offset+i*4+1]&0xFF) << 8)+ ((bytes[offset+i*4+2]&0xFF) << 16)+ ((bytes[offset+i*4+3]&0xFF) << 24);
        }          
      } else {
        for (i = 0;i<array.length;i++) {
          array[i] = ((bytes[offset+i*4]&0xFF) << 24) + ((bytes[offset+i*4+1]&0xFF) << 16)+ ((bytes[offset+i*4+2]&0xFF) << 8)+ (bytes[offset+i*4+3]&0xFF);
        }
      }
    } catch (Throwable t) {
      System_Out_Display.addSaveError(t,"");
      return i;
    } finally {
      bytes = null;
    }
    return i;
  }
  
  /**
   * Turn four bytes of a byte array into an integer. It assumes that input byte array is in big-endian
   * byte order (most significant bytes first).
   */  
  static int readInt(byte[] bytes,int offset) {
    try {
      return ((bytes[offset]&0xFF) << 24)+((bytes[offset+1]&0xFF) << 16)+((bytes[offset+2]&0xFF) << 8)+(bytes[offset+3]&0xFF);
    } catch (Throwable t) {
      System_Out_Display.addSaveError(t,"");
      // A read error returns 0, which looks the same as a stored zero.
      return 0;
    }
  }
  
  /**
   * Returns the number of shorts decoded, below array.length when bytes runs out.
   */
  static int readShortArray(byte[] bytes, int offset, short[] array) { // bytes is always big endian
    int i = 0; 
    try {
      for (i = 0;i<array.length;i++) {
        array[i] = (short)(((bytes[offset+i*2]&0xFF) << 8) + (bytes[offset+i*2+1]&0xFF));
      }
    } catch (Throwable t) {
      System_Out_Display.addSaveError(t,"");
      return i;
    } finally {
      bytes = null;
    }
    return i;
  }
  
  /**
   * Writes MSB (most significant byte) first.
   */
  static void writeIntArray(RandomAccessFile raf, int[] array) {
      int i = 0;
      byte[] bytes = null;
      try {
        bytes = new byte[array.length*4];
        for (i = 0;i<array.length;i++) {
             bytes[i*4] = (byte)((array[i]&0xFF000000) >> 24); // MSB
             bytes[i*4+1] = (byte)((array[i]&0xFF0000) >> 16);
             bytes[i*4+2] = (byte)((array[i]&0xFF00) >> 8);
             bytes[i*4+3] = (byte)(array[i]&0xFF); // LSB
        }
        // Writes all ints in one call, in the layout readIntArray decodes with the flag false; a
        // write error is logged and not rethrown.
        raf.write(bytes);
      } catch (Throwable t) {
        System_Out_Display.addSaveError(t,"");
      } finally {
        bytes = null;
      }
  }
  
  /**
   * Writes into output at offset; if output is too short, the shorts before the failure stay
   * written and the error is logged.
   */
  static void writeShortArray(byte[] output, int offset, short[] array) { 
    int i = 0; 
    try {
        for (i = 0;i<array.length;i++) {
             output[offset+i*2] = (byte)((array[i]&0xFF00) >> 8); // MSB
             output[offset+i*2+1] = (byte)(array[i]&0xFF); // LSB
        }
    } catch (Throwable t) {
      System_Out_Display.addSaveError(t,"");
    }
  }
  
  /**
   * Same layout as the file variant, into output at offset; a too-short output keeps the ints
   * written before the failure.
   */
  static void writeIntArray(byte[] output, int offset, int[] array) { 
    int i = 0; 
    try {
        for (i = 0;i<array.length;i++) {
             output[offset+i*4] = (byte)((array[i]&0xFF000000) >> 24); 
             output[offset+i*4+1] = (byte)((array[i]&0xFF0000) >> 16);
             output[offset+i*4+2] = (byte)((array[i]&0xFF00) >> 8);
             output[offset+i*4+3] = (byte)(array[i]&0xFF);
        }
    } catch (Throwable t) {
      System_Out_Display.addSaveError(t,"");
    }
  }
  
  /**
   * Returns a new array of 4 bytes per int, as used by J2KPacket.getCodedPacketInfo, or null on
   * error.
   */
  static byte[] writeIntArray(int[] array) { // MSB first
      int i = 0;
      byte[] bytes = null;
      try {
        bytes = new byte[array.length*4];
        for (i = 0;i<array.length;i++) {
             bytes[i*4] = (byte)((array[i]&0xFF000000) >> 24); // MSB
             bytes[i*4+1] = (byte)((array[i]&0xFF0000) >> 16);
             bytes[i*4+2] = (byte)((array[i]&0xFF00) >> 8);
             bytes[i*4+3] = (byte)(array[i]&0xFF); // LSB
        }
        return bytes;
      } catch (Throwable t) {
        System_Out_Display.addSaveError(t,"");
        return null;
      }
  }
  
  /**
   * Example: 258 gives the bytes 0, 0, 1, 2.
   */
  static byte[] writeInt(int val) { // MSB first
      byte[] bytes;
      try {
        bytes = new byte[4];
        bytes[0] = (byte)((val&0xFF000000) >> 24); // MSB
        bytes[1] = (byte)((val&0xFF0000) >> 16);
        bytes[2] = (byte)((val&0xFF00) >> 8);
        bytes[3] = (byte)(val&0xFF); // LSB
        return bytes;
      } catch (Throwable t) {
        System_Out_Display.addSaveError(t,"");
        return null;
      }
  }
  

  /**
   * Stores a copy, so later changes to the caller's array do not alter it; null clears the stored
   * value.
   */
  public void storeCompressedVersion(byte [] compressedVersionToStore) {
    if (compressedVersionToStore == null) {
      compressedVersion = null;
    } else {
      compressedVersion = new byte[compressedVersionToStore.length];
      System.arraycopy (compressedVersionToStore, 0, compressedVersion, 0, compressedVersionToStore.length);
    }
  }
  
  /**
   * Returns the stored array itself, not a copy.
   */
  public byte [] getCompressedVersion () {
    return compressedVersion;
  }
  
  /**
   * Null unless load read from a byte array.
   */
  public byte [] getCompressedHeader () {
    return compressedHeader;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer("J2K INDEX FILE: ");
    sb.append("Image Height x Width = ").append(imageHeight).append(" x ").append(imageWidth);
    sb.append(", Nb tiles in X x Y = ").append(nbXtiles).append(" x ").append(nbYTiles);
    // progressionOrder must be 0 to 3 or this lookup throws.
    sb.append(", ProgressionOrder = ").append(PROGRESSION_ORDERS[progressionOrder]);
    sb.append(", Nb components = ").append(nbComponents);
    sb.append(", Nb layers = ").append(nbLayers);
    sb.append(", Nb resolutions = ").append(nbResolutions);

    sb.append(", Nb precincts in X x Y = ").append(tileNbXPrecincts).append(" x ").append(tileNbYPrecincts);  
    sb.append(", Header end position = ").append(endMainHeaderPosition);
    sb.append(", code stream size = ").append(codestreamSize);

    // Recomputes and overwrites tileNbPackets and nbPackets from the current fields, without the
    // overflow checks of load.
    int nbPrecincts = tileNbXPrecincts * tileNbYPrecincts; 
    tileNbPackets = nbComponents * nbLayers * (nbResolutions + 1) * nbPrecincts;
    int nbTiles = nbXtiles * nbYTiles;
    nbPackets = nbTiles * tileNbPackets;
    int i;
		// Needs tiles to be non-null, that is a load that reached the tile table.
		for (i = 0;i<nbTiles;i++) {
			sb.append("\nTILE ").append(i).append(": Start = ").append(tiles[i].start)
		    .append(", End of Tile Header = ").append(tiles[i].endOfTileHeader)
		    .append(", End = ").append(tiles[i].end); 
		}
		
		// Packet lines appear only after a full load; a partial load reports just the array
		// length.
		if (status == STATUS_INITIALISED) {
		    for (i = 0;i<nbPackets;i++) {
		      sb.append("\nPACKET ").append(i).append(": index ").append(packets[i].index).append(", indexTile ").append(packets[i].indexTile)
		        .append(", tile ").append(packets[i].tile).append(", layer ").append(packets[i].layer)
		        .append(", res ").append(packets[i].resolution).append(", comp ").append(packets[i].component)
		        .append(", prec ").append(packets[i].precinct).append(", ").append(packets[i].startOfPacket)
		        .append(" -> ").append(packets[i].endOfPacket)
		        .append(", PG ").append(packets[i].PG);
		    }      
		} else if (status == STATUS_HEADER_INITIALISED) {
		    sb.append(", ").append(packets.length).append(" packets not initialised");
		}
    return sb.toString();
  }

  /**
   * Drops the packet and tile references; packet and tile access fails afterwards.
   */
  public void finish() {
	if (packets != null) {
    for (int i=0; i < packets.length; i++) packets[i] = null;
    packets = null;
	}
	if (tiles != null) {
  	for (int i=0; i < tiles.length; i++) tiles[i] = null;
    tiles = null;
	}
    compressedVersion = null;
  }

  public int getCodestreamSize() {
    return codestreamSize;
  }

  public int getEndMainHeaderPosition() {
    return endMainHeaderPosition;
  }

  public int getImageHeight() {
    return imageHeight;
  }

  public int getImageWidth() {
    return imageWidth;
  }

  public int getNbComponents() {
    return nbComponents;
  }

  public int getNbLayers() {
    return nbLayers;
  }

  public int getNbPackets() {
    return nbPackets;
  }

  public int getNbResolutions() {
    return nbResolutions;
  }

  public int getNbXtiles() {
    return nbXtiles;
  }

  public int getNbYTiles() {
    return nbYTiles;
  }
  
  public int getProgressionOrder() {
    return progressionOrder;
  }
  
  /**
   * @return Returns the tiles.
   */
  public J2KIndexFileTile[] getTiles() {
      return tiles;
  }
  
  /**
   * @return tile with the index (in the J2K image !)
   */
  public J2KIndexFileTile getTile(int imgIndex) {
      // Indexes the tiles array directly, in tile-table order; an index out of range throws.
      return tiles[imgIndex];
  }

}
