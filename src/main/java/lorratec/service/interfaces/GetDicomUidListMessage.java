/*
 * Request carrying an optional DicomUidList at data index 0.
 */
package lorratec.service.interfaces;

import lorratec.net.Message;
import lorratec.om.image.DicomUidList;

public class GetDicomUidListMessage extends Message {
    static final long serialVersionUID = 123456L;

    public GetDicomUidListMessage(String ident, DicomUidList uids) {
        super(ident);
        // A null list is not stored, which leaves the message empty, so getDicomUidList returns
        // null.
        if (uids != null) {
            put(uids);
        }
    }
    
    public DicomUidList getDicomUidList() {
        if (size() > 0) {
            return (DicomUidList) get(0);
        } else {
            return null;
        }
    }
}
