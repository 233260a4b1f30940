/*
 * Stores a rectangle by its corners x0,y0 and x1,y1, and writes or reads it as a 17-byte record:
 * one version byte followed by four ints in the order x0, y0, x1, y1.
 */
package lorratec.em.image;

import lorratec.util.System_Out_Display;

public class RegionCoord {
  //Coodinates of the region
  int x0 = 0;
  int x1 = 0;
  int y0 = 0;
  int y1 = 0;

  private static final int CODED_VERSION = 1;
  //coded in 1 byte+4 times an integer
  private static final int codedSize = 1+4*4;
  public RegionCoord(int x0, int y0, int x1, int y1) {
	  super();
	  this.x0 = x0;
	  this.x1 = x1;
	  this.y0 = y0;
	  this.y1 = y1;
  }

  public RegionCoord() {
	  super();
  }

  /**
   * read region from coded version
	* @param codedVersion
	* @param offset
	* @return returns size of coded fields in codedVersion
   */
  public int readFromCoded(byte[] codedVersion, int offset) throws IllegalArgumentException{
	  // The length is checked before the version byte, so a short buffer is logged and rejected
	  // even when its first byte is valid.
	  if (codedVersion.length-offset < RegionCoord.codedSize) {
			System_Out_Display.addSaveError("RegionCoord: incorrect coded version size");
		  throw new IllegalArgumentException("incorrect coded version size");
	  }
	  switch (codedVersion[offset]) {
		case CODED_VERSION:
		{
		  int[] intArray = new int[4];
		  J2KIndexFile.readIntArray(codedVersion, offset+1, intArray, false);
		  this.x0 = intArray[0];
		  this.y0 = intArray[1];
		  this.x1 = intArray[2];
		  this.y1 = intArray[3];
		  intArray = null;
		  return RegionCoord.codedSize;
		}
		default:
		  throw new java.lang.IllegalArgumentException("incorrect encoding version");
	  }
  }

  public byte[] getCoded() {
		byte[] coded = new byte[RegionCoord.codedSize];
		coded[0] = (byte)CODED_VERSION;
		J2KIndexFile.writeIntArray(coded,1,new int[]{x0,y0,x1,y1});
		return coded;
	}

	static public int getCodedSize() {
		return codedSize;
	}

	/**
	 * Writes the same layout as getCoded straight into a larger buffer at offset; a null region
	 * becomes four -1 values, which J2KRequest reads back as a region.
	 */
	static public void fillCodedSize(RegionCoord coord, byte[] coded, int offset) {
		coded[offset] = (byte)CODED_VERSION;
		if (coord != null)
			J2KIndexFile.writeIntArray(coded,offset+1,new int[]{coord.x0,coord.y0,coord.x1,coord.y1});
		else
			J2KIndexFile.writeIntArray(coded,offset+1,new int[]{-1,-1,-1,-1});
	}

  public String toString() {
	return new StringBuilder("(").append(x0).append(",").append(y0).append("), (").append(x1).append(",").append(y1)
			.append(")").toString();
  }

}
