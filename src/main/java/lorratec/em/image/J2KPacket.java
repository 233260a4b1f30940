/*
 * Holds the index record of one JPEG 2000 packet: its tile, layer, resolution, component and
 * precinct, its byte range in the codestream, and two values set by J2KIndexFile.readJ2KPacket,
 * the record position index and the global precinct number PG. getCodedPacketInfo and
 * decodePacketInfo convert the eight stored ints to and from 32 bytes, most significant byte
 * first, through J2KIndexFile's helpers. A byte range of zero to zero marks the packet as remote;
 * markJ2KPacketAsRemote, markAsLocal and isLocalPacket set and test that.
 */
package lorratec.em.image;

import java.io.Serializable;

import lorratec.util.System_Out_Display;

public class J2KPacket implements Serializable {
    /**
     * Ints per serialised record, 32 bytes in all.
     */
    static final int NB_EL_PER_PACKET = 8;
    
    /**
     * Position of the record in J2KIndexFile.packets; markJ2KPacketAsLocal uses it to find the
     * slot.
     */
    public int index;
    public int indexTile;
    public int tile;
    public int layer;
    public int resolution;
    public int component;
    public int precinct;
    public int PG; // global precincts (:) ==> numéro croissant à partir de 0 en partant de 0,0 et en balayant horizontalement tous les precincts de la 1ere ligne puis on descend d'une ligne et ainsi de suite
    public int startOfPacket;
    public int endOfPacket;
    
    /**
     * not coded in binary with the rest of the J2K packet information.
     */ 
    private byte[] packet;
    
    public J2KPacket() {
    }

    @Override
    public String toString() {
    	StringBuffer sb = new StringBuffer("J2K_PACKET[");
        sb.append(index).append(",").append(indexTile).append(", tile ").append(tile).append(", layer ").append(layer)
        .append(", res ").append(resolution).append(", comp ").append(component)
        .append(", prec ").append(precinct).append(", bytes ").append(startOfPacket)
        .append(" -> ").append(endOfPacket).append("]\n");
        return sb.toString();
    }
    
    /**
     * @param packet The packet to set.
     */
    public void setPacket(byte[] packet) {
        this.packet = packet;
    }
    
    /**
     * @return Returns the packet.
     */
    public byte[] getPacket() {
        return packet;
    }
    
    /**
     * Field order matches readJ2KPacket and decodePacketInfo; index and PG are not stored.
     */
    public byte[] getCodedPacketInfo() {
        int[] header = new int[NB_EL_PER_PACKET];
        int offset = 0;
        header[offset++] = indexTile;
        header[offset++] = tile;
        header[offset++] = layer;
        header[offset++] = resolution;
        header[offset++] = component;
        header[offset++] = precinct;
        header[offset++] = startOfPacket;
        header[offset++] = endOfPacket;
        return J2KIndexFile.writeIntArray (header); 
    }
    
    /**
     * @return false in case of error
     */
    public boolean decodePacketInfo(byte[] codedVersion, int initialI) {
        int i = initialI;
        if (codedVersion == null) {
            System_Out_Display.addSaveError("J2KPacket.decodePacketInfo: codedVersion = null");
            return false;
        }
        // Example: a start of 64 needs at least 96 bytes.
        if (i + (NB_EL_PER_PACKET * 4) > codedVersion.length) {
            System_Out_Display.addSaveError("J2KPacket.decodePacketInfo: codedVersion length ("+codedVersion.length+") starting at position "+i+" is too short to read "+(NB_EL_PER_PACKET * 4)+" bytes");
            return false;
        }
        int[] header = new int[NB_EL_PER_PACKET];
        
        // Flag false reads most significant byte first, matching getCodedPacketInfo.
        J2KIndexFile.readIntArray (codedVersion, i, header, false);
        indexTile = header[0];
        tile = header[1];
        layer = header[2];
        resolution = header[3];
        component = header[4];
        precinct = header[5];
        startOfPacket = header[6];
        endOfPacket = header[7];
        return true;
    }
    
    public void finish() {
        packet = null;
    }

	public void markJ2KPacketAsRemote() {
        startOfPacket = 0;
		endOfPacket = 0;
	}
	
	public void markAsLocal(J2KPacket localPacket) {
        startOfPacket = localPacket.startOfPacket;
		endOfPacket = localPacket.endOfPacket;
	}
	
	public boolean isLocalPacket() {
		// Only both offsets zero count as remote; any nonzero offset counts as local.
		if (startOfPacket == 0 && endOfPacket == 0) {
			return false;
		} else {
			return true;
		}
	}
}
