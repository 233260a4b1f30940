/*
 * Resolves a profile from a login: a login with exactly two dots maps to an entity profile, any
 * other to a user profile; null yields null.
 */
package lorratec.profiler;

import lorratec.profile.profile;
import lorratec.util.StringUtilities;

public class ProfileServerImpl {

    public ProfileServerImpl () {}

    public profile lookupProfileByLoginAndKey(final String login, final byte[] key)
            throws ProfilerException {
        if (login == null) return null;
        else return StringUtilities.countOccurenciesOf(".", login) != 2 ? profile
                .findUserProfile(login) : profile.findEntityProfile(login);
    }
}
