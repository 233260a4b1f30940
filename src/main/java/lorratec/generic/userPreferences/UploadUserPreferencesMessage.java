/*
 * Carries a user login, that user's preferences and a site in a network message, stored at
 * positions 0, 1 and 2 in that order, which the getters read back by index.
 */
package lorratec.generic.userPreferences;

import lorratec.net.Message;

public class UploadUserPreferencesMessage extends Message {
    static final long serialVersionUID = 123456L;

    public UploadUserPreferencesMessage(String ident, String user, UserPreferences userPreferences, String site)
    {
        super(ident);
        put(user);
        put(userPreferences);
        put(site);
        setSecurityLevel(7);
    }

    public UserPreferences getUserpreferences()
    {
        return(UserPreferences) get(1);
    }

    public String getUserLogin()
    {
        return(String)get(0);
    }

    public String getSite()
    {
        return (String)get(2);
    }
}
