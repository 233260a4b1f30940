/*
 * Registry that JAXB picks up through @XmlRegistry to build the Restrictions root and each of its
 * nested types while unmarshalling; each method returns a new empty instance.
 */
package lorratec.upgrade.parser.jaxb;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public Restrictions createRestrictions() {
        return new Restrictions();
    }

    public Restrictions.Versions createRestrictionsVersions() {
        return new Restrictions.Versions();
    }

    public Restrictions.Versions.Version createRestrictionsVersionsVersion() {
        return new Restrictions.Versions.Version();
    }

    public Restrictions.Versions.Version.Refused createRestrictionsVersionsVersionRefused() {
        return new Restrictions.Versions.Version.Refused();
    }

    public Restrictions.Versions.Version.Authorized createRestrictionsVersionsVersionAuthorized() {
        return new Restrictions.Versions.Version.Authorized();
    }

    /**
     * Refused and Authorized each declare a distinct Addresses class, so each needs its own
     * factory method.
     */
    public Restrictions.Versions.Version.Refused.Addresses createRestrictionsVersionsVersionRefusedAddresses() {
        return new Restrictions.Versions.Version.Refused.Addresses();
    }

    public Restrictions.Versions.Version.Authorized.Addresses createRestrictionsVersionsVersionAuthorizedAddresses() {
        return new Restrictions.Versions.Version.Authorized.Addresses();
    }
}
