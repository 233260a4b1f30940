/*
 * Requests additional information, holding the EL ids at index 0 and the names of the requested
 * infos at index 1; it is sent at security level 4.
 */
package lorratec.service.interfaces;

import java.util.Vector;

import lorratec.net.Message;

/**
 * Requests additional information for a list of ELs.
 *
 */
public class GetAdditionalInfoMessage extends Message {

    static final long serialVersionUID = 123456L;

    public GetAdditionalInfoMessage(String ident, Vector<String> elIds, Vector<String> infosRequested) {
        super(ident);
        put(elIds);
        put(infosRequested);
        setSecurityLevel(4);
    }

    public Vector<String> getElIds() {
        // Returns null when the slot is missing, is not a Vector, or holds an empty list, so
        // callers need only one null check.
        if (size() > 0 && get(0) instanceof Vector && !((Vector) get(0)).isEmpty()) {
            return (Vector) get(0);
        } else {
            return null;
        }
    }

    public Vector<String> getInfosRequested() {
        if (size() > 1) {
            // There is no type check here; this returns null only when index 1 is absent.
            return (Vector) get(1);
        } else {
            return null;
        }
    }
}
