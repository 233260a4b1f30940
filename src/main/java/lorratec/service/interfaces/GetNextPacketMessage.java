/*
 * Requests JPEG 2000 packets for one element, with the element id at index 0 and the server at
 * index 1. Indexes 2 and 3 take one of two shapes. One shape holds slice and octave indexes as
 * Integers, optionally followed by a next-slice index at 4 and a list of slice indexes at 5. The
 * other holds a J2K request byte array and a packet Vector. The getters for both shapes read the
 * same slots, so the receiver must use the getters that match the constructor that was called. A
 * mismatch surfaces as a MomoRMIException naming the element id.
 */
package lorratec.service.interfaces;

import java.util.Vector;

import lorratec.momo.MomoRMIException;
import lorratec.net.Message;

/**
 * Requests Jpeg2000 Packets to display a Slice of an Image: it carries the
 * element id and server, and either the slice and octave indexes or a J2K
 * request with packets.
 *
 */
public class GetNextPacketMessage extends Message {

    static final long serialVersionUID = 123456L;

    public GetNextPacketMessage(String ident,
            String elId, String server,
            int sliceIndex, int octaveIndex) {
        super(ident);
        put(elId);
        put(server);
        put(sliceIndex);
        put(octaveIndex);
    }

    public GetNextPacketMessage(String ident,
            String elId, String server,
            int sliceIndex, int octaveIndex, int nextSliceIndex) {
        // Chains to the four-index constructor so that slots 0 to 3 keep the same layout.
        this(ident, elId, server, sliceIndex, octaveIndex);
        put(nextSliceIndex);
    }

    public GetNextPacketMessage(String ident,
            String elId, String server,
            int sliceIndex, int octaveIndex, int nextSliceIndex,
            Vector<Integer> listofSliceIndexes) {
        // Puts nextSliceIndex directly rather than through the six-argument constructor, which
        // places the next slice at 4 and the list at 5.
        this(ident, elId, server, sliceIndex, octaveIndex);
        put(nextSliceIndex);
        put(listofSliceIndexes);
    }

    // Contains a J2K request and packets instead of slice and octave indexes

    public GetNextPacketMessage(String ident,
            String elId, String server,
            byte[] j2KRequest, Vector packets) {
        super(ident);
        put(elId);
        put(server);
        put(j2KRequest);
        put(packets);
    }

    public String getElId() {
        return ((String) get(0));
    }

    public String getServer() {
        return ((String) get(1));
    }

    public int getSliceIndex() throws MomoRMIException {
        try {
            // On a J2K-shaped message this slot holds a byte array, and the ClassCastException is
            // rethrown with the element id.
            return ((Integer) get(2)).intValue();
        } catch (ClassCastException e) {
            throw new MomoRMIException("GetNextPacketMessage.getSliceIndex: element "
                    + "[" + getElId() + "] : "
                    + "error in getting slice index : " + e.toString());
        }
    }

    public int getOctaveIndex() throws MomoRMIException {
        try {
            return ((Integer) get(3)).intValue();
        } catch (ClassCastException e) {
            throw new MomoRMIException("GetNextPacketMessage.getOctaveIndex: "
                    + "element [" + getElId() + "] : "
                    + "error in getting octave index : " + e.toString());
        }
    }

    public int getNextSliceIndex() throws MomoRMIException {
        // -1 means the message carries no next-slice index.
        if (size() > 4) {
            try {
                return ((Integer) get(4)).intValue();
            } catch (ClassCastException e) {
                throw new MomoRMIException("GetNextPacketMessage.getNextSliceIndex: "
                        + "element [" + getElId() + "] : "
                        + "error in getting octave index : " + e.toString());
            }
        }
        return -1;
    }

    public Vector<Integer> getListOfSliceIndex() throws MomoRMIException {
        if (size() > 5) {
            try {
                // Null when there are fewer than six slots; the cast checks only that the slot is
                // a Vector, not the types of its elements.
                return (Vector) get(5);
            } catch (ClassCastException e) {
                throw new MomoRMIException("GetNextPacketMessage.getListOfSliceIndex: "
                        + "element [" + getElId() + "] : "
                        + "error in getting list of slice indexes : " + e.toString());
            }
        }
        return null;
    }

    public byte[] getJ2KRequest() throws MomoRMIException {
        try {
            // Only the J2K constructor stores a byte array here; on a slice-shaped message the
            // Integer fails the cast.
            return (byte[]) get(2);
        } catch (ClassCastException e) {
            throw new MomoRMIException("GetNextPacketMessage.getJ2KRequest: "
                    + "element [" + getElId() + "] : "
                    + "error in getting J2K Request : " + e.toString());
        }
    }

    public Vector getPackets() throws MomoRMIException {
        try {
            // On a slice-shaped message index 3 holds the octave Integer, so the cast fails and
            // the error is rethrown as a MomoRMIException.
            return ((Vector) get(3));
        } catch (ClassCastException e) {
            throw new MomoRMIException("GetNextPacketMessage.getPackets: "
                    + "element [" + getElId() + "] : "
                    + "error in getting J2K Packets : " + e.toString());
        }
    }
}
