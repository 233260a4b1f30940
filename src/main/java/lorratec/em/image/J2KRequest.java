/*
 * Holds one client request (an optional region plus image, layer, resolution, component and tile
 * selectors) and converts it to and from a fixed byte record. The record is a version byte, the
 * RegionCoord record, five shorts and a header flag byte, and readFromCoded must mirror getCoded
 * field for field.
 */
package lorratec.em.image;

public class J2KRequest {
	// the settings describing the region
	RegionCoord coord=null;
	// Settings describing the packets to send
	public short image=0;
	/**
	 * -1 means "all": J2KParser selects every layer, resolution, component or tile when the
	 * matching field is -1.
	 */
	public short layer=-1;
	public short res=-1;
	public short comp=-1;
	public short tile=-1;
	// Additional setting telling client needs the image header (complete)
	public boolean imageHeaderNeeded = true;

	private static final int CODED_VERSION = 1;
	/**
	 * Static and set by each constructor: 1 + 10 + 1 + 17 = 29 bytes.
	 */
	private static int codedSize = -1;

	public J2KRequest() {
		codedSize = 1 + 10 + 1+RegionCoord.getCodedSize();
	}

	public void setCoord(int x0, int y0, int x1, int y1) {
		coord = new RegionCoord(x0,y0,x1,y1);
	}

	/**
	 * read request from coded version
	 * @param codedVersion coded version writtent with getCoded()
	 * @param offset starting offset in codedVersion stream
	 * @return size read in input stream
	 */
	public int readFromCoded(byte[] codedVersion, int offset) throws IllegalArgumentException{
		switch (codedVersion[offset++]) {
			case CODED_VERSION:
			{
				// A null region is written as four -1 values, so decoding always yields a non-null
				// coord.
				coord = new RegionCoord();
				int size = coord.readFromCoded(codedVersion, offset);
				offset += size;
				short[] shortArray = new short[5];
				J2KIndexFile.readShortArray(codedVersion,offset,shortArray);
				image = shortArray[0];
				layer = shortArray[1];
				res = shortArray[2];
				comp = shortArray[3];
				tile = shortArray[4];
				shortArray = null;
				offset+=5*2;
				imageHeaderNeeded = (codedVersion[offset++] == (byte)1);
				// 1 + 17 + 10 + 1 = 29, equal to codedSize.
				return 1+size + 5*2+1;
			}
			default:
				throw new java.lang.IllegalArgumentException("incorrect encoding version");
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("J2K REQUEST[");
		sb.append(coord).append(", image ").append(image).append(
				", layer ").append(layer).append(
				", res ").append(res).append(", comp ").append(comp).append(", tile ").append(tile);
		if (imageHeaderNeeded)
			sb.append(", image header needed");
		else
			sb.append(", image header not needed");
		sb.append("]");
		return sb.toString();
	}

	public byte[] getCoded() {
		byte[] coded = new byte[codedSize];
		coded[0] = (byte)CODED_VERSION;
		RegionCoord.fillCodedSize(coord,coded,1);
		J2KIndexFile.writeShortArray(coded,1+RegionCoord.getCodedSize(), new short[]{image,layer,res,comp,tile});
		coded[1+RegionCoord.getCodedSize()+2*5] = (imageHeaderNeeded) ? (byte)1: (byte)0;
		return coded;
	}

	public J2KRequest copy() {
		J2KRequest newRequest = new J2KRequest();
		if (coord != null) {
			// A new RegionCoord keeps the copy from sharing the region that J2KParser.coord2Prec
			// rewrites in place.
			newRequest.setCoord(coord.x0, coord.y0, coord.x1, coord.y1);
		}
		newRequest.image = image;
		newRequest.layer = layer;
		newRequest.res = res;
		newRequest.comp = comp;
		newRequest.tile = tile;
		newRequest.imageHeaderNeeded = imageHeaderNeeded;
		return newRequest;
	}
}
