/*
 * Reports the ELs of a document that were saved to disk and complete, stored as one
 * EmIdentificationList at data index 0. The nested EmIdentification pairs an EL id with a server.
 * EmIdentificationList wraps a raw Vector of these and can be built from basicElHeader objects.
 * Senders either wrap a single EL id and server or pass a ready-made list, and receivers read it
 * back with getElIds.
 */
package lorratec.service.interfaces;

import java.io.Serializable;
import java.util.Vector;

import lorratec.db.basicElHeader;
import lorratec.net.Message;

/**
 * Contains EmIds (TM EM String id, server) of ELs of the document which were
 * saved to disk and complete.
 *
 */
public class FinishEmMessage extends Message {

    static final long serialVersionUID = 123456L;

    public FinishEmMessage(String ident, String elId, String server) {
        super(ident);
        EmIdentificationList l = new EmIdentificationList();
        l.addElement(new EmIdentification(elId, server));
        put(l);
    }

    public FinishEmMessage(String ident, EmIdentificationList elIds) {
        super(ident);
        put(elIds);
    }

    public EmIdentificationList getElIds() {
        // Assumes index 0 holds the list put there by either constructor.
        return (EmIdentificationList) get(0);
    }

    public static class EmIdentification implements Serializable {

        String elId;
        String server;

        public EmIdentification(basicElHeader bel) {
            // Takes the server from the header's container TMS value.
            this(bel.getId(), bel.getContainerTms());
        }

        public EmIdentification(String elId, String server) {
            this.elId = elId;
            this.server = server;
        }

        public String getElId() {
            return elId;
        }

        public String getServer() {
            return server;
        }

    }

    public static class EmIdentificationList implements Serializable {

        Vector ids = new Vector();

        public EmIdentificationList() {
        }

        public EmIdentificationList(Vector els) {
            for (int i = 0; i < els.size(); i++) {
                // Each element must be a basicElHeader, or the cast throws.
                basicElHeader bel = (basicElHeader) els.elementAt(i);
                addElement(new EmIdentification(bel));
            }
        }

        public void addElement(EmIdentification id) {
            // Appends without any uniqueness check, so duplicates are kept.
            ids.addElement(id);
        }

        public int size() {
            return ids.size();
        }

        public EmIdentification elementAt(int i) {
            return (EmIdentification) ids.elementAt(i);
        }

    }
}
