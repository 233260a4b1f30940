/*
 * Requests document headers, storing the doc ids at 0, the user id at 1, the server at 2, the user
 * data vector at 3 and the fromTMR flag at 4.
 */
package lorratec.service.interfaces;

import java.util.Vector;

import lorratec.db.UserIdentification;
import lorratec.net.Message;
import lorratec.util.StringVector;

public class GetHeaderMessage extends Message
{
    static final long serialVersionUID = 123456L;

    public GetHeaderMessage(String ident, StringVector docIds, UserIdentification user, String server,
                            boolean fromTMR)
    {
        super(ident);
        put(docIds);
        // user must be non-null; both its id and its data vector are stored.
        put (user.getUserId());
        put (server);
        put (user.getVectorFromData());
        put (fromTMR);
    }

    public StringVector getDocIds()
    {
        return (StringVector) get (0);
    }

    private String getUser()
    {
        return (String) get (1);  // may be null in the new messages
    }

    public String getServer()
    {
        return (String) get (2);
    }

    public UserIdentification getUserIdentification()
    {
        // Prefers rebuilding the full UserIdentification from the vector at index 3; otherwise it
        // builds one from the user id string alone.
        if ((size() > 3) && (get(3) instanceof Vector))
            return UserIdentification.buildObjectFromVector((Vector) get(3));
        // obsolete:
        return new UserIdentification(getUser());
    }

    public boolean getFromTMR()
    {
        // Defaults to false when index 4 is absent.
        if (size()>4)
            return ((Boolean) get (4)).booleanValue();
        return false;
    }
}
