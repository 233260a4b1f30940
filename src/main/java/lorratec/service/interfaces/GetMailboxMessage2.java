/*
 * Same request as GetMailboxMessage, but the TmRequest is stored in its serializer form and a
 * query id and a property map are added. Layout: user id 0, TmRequest.TmRequestSerializer 1,
 * forceServerSearch 2, user data vector 3, queryId 4, properties 5, at security level 7.
 * getRequest unwraps the serializer back into a TmRequest, so both message classes answer
 * GetMailboxMessageInterface the same way.
 */
package lorratec.service.interfaces;

import java.util.HashMap;
import java.util.Vector;

import lorratec.db.TmRequest;
import lorratec.db.UserIdentification;
import lorratec.net.Message;

/**
 * this is the same class as GetMailboxMessage except that we use a serializable
 * version of the TmRequest (TmRequestSerializer)
 *
 *
 */
public class GetMailboxMessage2 extends Message implements GetMailboxMessageInterface {

    static final long serialVersionUID = 123456L;
    public static int ERROR_DEFAULT = 0;
    public static int ERROR_NO_DB = 1;
    public static int ERROR_INVALID_USER = 2;

    public GetMailboxMessage2(String ident, UserIdentification userLogin, TmRequest request, boolean forceServerSearch, String queryId, HashMap<String, String> properties) {
        super(ident);
        buildMessage(userLogin, request, forceServerSearch, queryId, properties);
    }

    private void buildMessage(UserIdentification userLogin, TmRequest request, boolean forceServerSearch, String queryId, HashMap<String, String> properties) {
        put(userLogin.getUserId());
        // Stored as the serializer rather than the TmRequest itself; getRequest reverses this.
        put(request.getSerializer());
        put(forceServerSearch);
        put(userLogin.getVectorFromData());
        put(queryId);
        put(properties);
        setSecurityLevel(7);
    }

    private String getUser() {
        return (String) get(0);
    }

    @Override
    public TmRequest getRequest() {
        // Assumes index 1 holds the serializer put there by buildMessage; a plain TmRequest at
        // this index would fail the cast.
        return ((TmRequest.TmRequestSerializer) get(1)).getRequest();
    }

    @Override
    public boolean getForceServerSearch() {
        return (Boolean) get(2);
    }

    @Override
    public UserIdentification getUserIdentification() {
        if ((size() > 3) && (get(3) instanceof Vector)) {
            return UserIdentification.buildObjectFromVector((Vector) get(3));
        }
        // obsolete:
        return new UserIdentification(getUser());
    }

    /**
     * @return the queryId -- the id of the query, or null when absent
     */
    public String getQueryId() {
        // instanceof also rejects null, so a null queryId reads back as null.
        if ((size() > 4) && (get(4) instanceof String)) {
            return (String) get(4);
        }
        return null;
    }

    public HashMap<String, String> getProperties() {
        // Returns null when no map was given or the slot holds another type.
        if ((size() > 5) && (get(5) instanceof HashMap)) {
            return (HashMap<String, String>) get(5);
        }
        return null;
    }
}
