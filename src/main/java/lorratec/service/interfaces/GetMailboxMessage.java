/*
 * Client request for the list of mails. It stores the user id at 0, the TmRequest at 1,
 * forceServerSearch at 2 and the user data vector at 3, and is sent at security level 7. It
 * implements GetMailboxMessageInterface, as GetMailboxMessage2 does, so receivers can read the
 * request, the search flag and the user the same way from either class.
 */
package lorratec.service.interfaces;

import java.util.Vector;

import lorratec.db.TmRequest;
import lorratec.db.UserIdentification;
import lorratec.net.Message;

/**
 * The message sent by the client while the user is requesting the list of
 * mails.
 *
 */
public class GetMailboxMessage extends Message implements GetMailboxMessageInterface {

    static final long serialVersionUID = 123456L;
    /**
     * Error codes 0 to 3; GetMailboxMessage2 defines only the first three of these.
     */
    public static int ERROR_DEFAULT = 0;
    public static int ERROR_NO_DB = 1;
    public static int ERROR_INVALID_USER = 2;
    public static int ERROR_QUERY_CANCELLED = 3;

    public GetMailboxMessage(String ident, UserIdentification userLogin, TmRequest request, boolean forceServerSearch) {
        super(ident);
        buildMessage(userLogin, request, forceServerSearch);
    }

    private void buildMessage(UserIdentification userLogin, TmRequest request, boolean forceServerSearch) {
        // userLogin must be non-null; both its id and its data vector are stored.
        put(userLogin.getUserId());
        put(request);
        put(forceServerSearch);
        put(userLogin.getVectorFromData());
        setSecurityLevel(7);
    }

    private String getUser() {
        return (String) get(0);
    }

    @Override
    public TmRequest getRequest() {
        return (TmRequest) get(1);
    }

    @Override
    public boolean getForceServerSearch() {
        return ((Boolean) get(2)).booleanValue();
    }

    @Override
    public UserIdentification getUserIdentification() {
        // Uses the full user data at index 3 when present; otherwise it builds an identification
        // from the user id at 0.
        if ((size() > 3) && (get(3) instanceof Vector)) {
            return UserIdentification.buildObjectFromVector((Vector) get(3));
        }
        // obsolete:
        return new UserIdentification(getUser());
    }

}
