/*
 * Requests the label list, storing the LabelUser at index 0 only when one is given.
 */
package lorratec.service.interfaces;

import lorratec.net.Message;
import lorratec.om.label.LabelUser;

/**
 * Requests the label list, optionally for a given LabelUser.
 *
 */
public class GetLabelListMessage extends Message {

    static final long serialVersionUID = 123456L;

    public GetLabelListMessage(String ident, LabelUser user) {
        super(ident);
        if (user != null) {
            put(user);
        }
    }

    public LabelUser getUser() {
        // Null is returned when no user was supplied to the constructor.
        if (size() > 0) {
            return (LabelUser) get(0);
        } else {
            return null;
        }
    }
}
