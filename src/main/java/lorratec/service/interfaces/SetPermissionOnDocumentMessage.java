/*
 * Carries element ids and user groups, in slots 0 and 1, for setting permissions on documents. It
 * is marked deprecated in favour of CommunityReconciliationMessage and passes no ident to the
 * superclass.
 */
package lorratec.service.interfaces;

import java.util.List;

import lorratec.db.UserParam;
import lorratec.net.Message;

@Deprecated(since = "The class is not used anymore for Manual Reconciliation, use CommunityReconciliationMessage instead")
public class SetPermissionOnDocumentMessage extends Message {

    private static final long	serialVersionUID	= 1778821570431352496L;

    public SetPermissionOnDocumentMessage(List<Integer> elIs, List<UserParam> groups) {
        put(elIs);
        put(groups);
    }

    @SuppressWarnings("unchecked")
    public List<Integer> getElIs() {
        return (List<Integer>)get(0);
    }

    @SuppressWarnings("unchecked")
    public List<UserParam> getGroups() {
        return (List<UserParam>)get(1);
    }
}
