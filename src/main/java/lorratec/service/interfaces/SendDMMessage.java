/*
 * Sends a dm document with optional extras in fixed slots: the document at 0, a replaced document
 * id at 1, storage destinations at 2 and a transfer key at 3. Every constructor goes through the
 * first one, which puts the document and sets security level 4. Getters for the optional slots
 * return null when the message is too short to hold them.
 */
package lorratec.service.interfaces;

import java.util.Vector;

import lorratec.net.Message;
import lorratec.om.dm;

public class SendDMMessage extends Message {
    static final long	serialVersionUID	= 123456L;

    public SendDMMessage(String ident, dm toSend) {
        super(ident);
        put(toSend);
        this.setSecurityLevel(4);
    }

    public SendDMMessage(String ident, dm toSend, String replacedDocId) {
        this(ident, toSend);
        put(replacedDocId);
    }

    public SendDMMessage(String ident, dm toSend, String replacedDocId, Vector<String> storageDestinations) {
        this(ident, toSend);
        put(replacedDocId);
        put(storageDestinations);
    }

    public dm getDoc() {
        return (dm)get(0);
    }

    public String getReplacedDocId() {
        if (size() > 1) {
            return (String)get(1);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public Vector<String> getStorageDestinations() {
        if (size() > 2) {
            return (Vector<String>)get(2);
        }
        return null;
    }

    /**
     * Pads slots 1 and 2 when they are missing so the key lands in slot 3. For a message built
     * with only a document, size goes from 1 to 2 to 3 before the key is put. Call it once only: a
     * second call appends at slot 4, which getTransferKey does not read.
     */
    public void setTransferKey(String key) {
        if (size() < 2) {
            put(null);
        }
        if (size() < 3) {
            put(null);
        }
        put(key);
    }

    public String getTransferKey() {
        if (size() > 3) {
            return (String)get(3);
        }
        return null;
    }
}
