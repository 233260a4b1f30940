/*
 * Sent by the Client GUI to forward a document, holding the DocMM at index 0 and the via-community
 * flag at index 1.
 */
package lorratec.service.interfaces;

import lorratec.db.DocMM;
import lorratec.net.Message;

/**
 * The message sent by the Client GUI for forwarding a Document.
 *
 */
public class ForwardMessage extends Message {

    static final long serialVersionUID = 123456L;

    public ForwardMessage(String ident, DocMM docmm) {
        super(ident);
        put(docmm);
        // The two-argument form defaults to not going via the community.
        put(false);
    }

    public ForwardMessage(String ident, DocMM docmm, boolean viaCommunity) {
        super(ident);
        put(docmm);
        put(viaCommunity);
    }

    public DocMM getDocmm() {
        return (DocMM) get(0);
    }

    public boolean isViaCommunity() {
        // Falls back to false when index 1 is absent.
        if (size() >= 2) {
            return (Boolean) get(1);
        } else {
            return false;
        }
    }

}
