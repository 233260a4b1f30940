/*
 * Decides whether a client address may upgrade to a target version. It reads a fixed XML file from
 * the configured local path through RestrictionParser and walks that file's per-version entries.
 * An entry whose target equals the requested major.minor is checked first for refused addresses,
 * where a match denies. Failing that, it is checked for authorized addresses, where only a match
 * allows. A missing or unparsable file denies, while a file without versions, or without an entry
 * for the target, allows. The class keeps no state, but the has* helpers strip empty strings from
 * the parsed address lists in place before the matching loops read them.
 */
package lorratec.upgrade.interpreter;

import com.lorratec.core.Version;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.File;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.net.IpHostName;
import lorratec.upgrade.parser.RestrictionParser;
import lorratec.upgrade.parser.jaxb.Restrictions;
import lorratec.util.matcher.WildcardMatcher;

/**
 * Interprete the restrictions to license system upgrades.
 *
 * Singleton.
 */
public final class RestrictionInterpreter {

    private static final Logger UPGRADE_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_UPGRADE);
    private static final RestrictionInterpreter INSTANCE = new RestrictionInterpreter();

    private RestrictionInterpreter() {}

    public static RestrictionInterpreter getInstance() {
        return INSTANCE;
    }

    /**
     * Indicates whether the client is authorized to upgrade his system or not.
     *
     * @param address the address of the client
     * @param target the version the client wants to upgrade to
     * @return true or false
     */
    public boolean isAuthorizedToUpgrade(final IpHostName address, final Version target) {
        // Both arguments are required, since the address supplies the host address and host name
        // to match and the target supplies the major.minor key.
        if (address == null || target == null) {
            throw new IllegalArgumentException("The arguments cannot be null");
        }

        UPGRADE_LOGGER.info("Getting restrictions...");

        // The file name is fixed and only the directory comes from the localCfgPath property; with
        // a null parent, java.io.File resolves the name alone against the working directory.
        File restrictionFile = new File(
                thisLorratecApplication.getProperties("localCfgPath"),
                "restrictedUpgradeClients.upgrade.xml");

        if (restrictionFile == null || !restrictionFile.exists()) {
            UPGRADE_LOGGER.warn("Not able to access restriction file " + restrictionFile.getAbsolutePath());
            UPGRADE_LOGGER.info(address + " is not authorized to upgrade");
            return false;
        }

        // The existence check above matters because unmarshall throws IllegalArgumentException for
        // a missing file, whereas parse failures come back as null.
        Restrictions restrictions = RestrictionParser.getInstance().unmarshall(restrictionFile);

        if (restrictions == null) {
            UPGRADE_LOGGER.warn("Not able to get restrictions");
            UPGRADE_LOGGER.info(address + " is not authorized to upgrade");
            return false;
        }

        UPGRADE_LOGGER.info("Restrictions acquired");

        // Only major and minor form the key, so for example major 2 and minor 3 give 2.3, which
        // must equal a version element's target attribute exactly.
        String targetVersion = target.getMajor() + "." + target.getMinor();

        UPGRADE_LOGGER.info("Target version = " + targetVersion);

        if (restrictions.getVersions() == null) {
            UPGRADE_LOGGER.info("No restriction found for this version");
            UPGRADE_LOGGER.info(address + " is authorized to upgrade");
            return true;
        }

        // getVersion creates an empty list rather than returning null; null entries and entries
        // with another target are skipped, so a target listed nowhere falls through to the final
        // allow.
        for (Restrictions.Versions.Version version : restrictions.getVersions().getVersion()) {
            if (version == null || !version.getTarget().equals(targetVersion)) {
                continue;
            }

            // Having a restriction with a version means that all addresses are allowed to upgrade except version.refused.addresses ones

            if (hasRefused(restrictions, targetVersion)) {
                UPGRADE_LOGGER.info("Refused restriction(s) found");

                // Reached only when hasRefused found a non-empty refused list for this target, and
                // that call already removed null and empty strings from it, so each pattern read
                // below has content.
                Restrictions.Versions.Version.Refused refused = version.getRefused();
                Restrictions.Versions.Version.Refused.Addresses addresses = refused.getAddresses();

                if (addresses != null) {
                    for (String restrictedAddress : addresses.getAddress()) {
                        // Each pattern is tried against the numeric host address and then the host
                        // name, and a match on either denies at once without looking at later
                        // entries.
                        if (WildcardMatcher.matches(address.getHostAddress(), restrictedAddress)) {
                            UPGRADE_LOGGER.info("Refused restriction match found : " + address.getHostAddress());
                            UPGRADE_LOGGER.info(address + " is not authorized to upgrade");
                            return false;
                        } else if (WildcardMatcher.matches(address.getHostName(), restrictedAddress)) {
                            UPGRADE_LOGGER.info("Refused restriction match found : " + address.getHostName());
                            UPGRADE_LOGGER.info(address + " is not authorized to upgrade");
                            return false;
                        }
                    }
                }

                UPGRADE_LOGGER.info("No refused restriction match found");
                UPGRADE_LOGGER.info(address + " is authorized to upgrade");

                // A client that is not refused moves on to any later entry with the same target,
                // and if none decides, the method allows at the final return.
                continue;
            }

            UPGRADE_LOGGER.info("No refused restriction found");

            // Means that no addresses are accepted except version.authorized.addresses ones

            if (hasAuthorized(restrictions, targetVersion)) {
                UPGRADE_LOGGER.info("Authorized restriction(s) found");

                Restrictions.Versions.Version.Authorized authorized = version.getAuthorized();
                Restrictions.Versions.Version.Authorized.Addresses addresses = authorized.getAddresses();

                if (addresses != null) {
                    for (String restrictedAddress : addresses.getAddress()) {
                        if (WildcardMatcher.matches(address.getHostAddress(), restrictedAddress)) {
                            UPGRADE_LOGGER.info("Authorized restriction match found : " + address.getHostAddress());
                            UPGRADE_LOGGER.info(address + " is authorized to upgrade");
                            return true;
                        } else if (WildcardMatcher.matches(address.getHostName(), restrictedAddress)) {
                            UPGRADE_LOGGER.info("Authorized restriction match found : " + address.getHostName());
                            UPGRADE_LOGGER.info(address + " is authorized to upgrade");
                            return true;
                        }
                    }
                }

                UPGRADE_LOGGER.info("No authorized restriction match found");
                UPGRADE_LOGGER.info(address + " is not authorized to upgrade");

                return false;
            } else {
                // Also reached when refused holds only empty addresses and authorized is absent,
                // so a version whose refused list is empty denies every client, as version 2.2
                // does in the Restrictions example.
                UPGRADE_LOGGER.info("No authorized restriction found");
                UPGRADE_LOGGER.info(address + " is not authorized to upgrade");

                return false;
            }
        }

        // Reached when no entry has the target, or when every matching entry had a refused list
        // that the client did not match.
        UPGRADE_LOGGER.info("No restriction found for this version");
        UPGRADE_LOGGER.info(address + " is authorized to upgrade");

        return true;
    }

    /**
     * Checks if the restrictions contain authorization(s) for the given target version.
     *
     * @param restrictions the restrictions
     * @param targetVersion the target version
     *
     * @return true or false
     */
    private boolean hasAuthorized(final Restrictions restrictions, final String targetVersion) {
        // Returns false at the first entry with a matching target that lacks authorized or a
        // non-empty address list, and true otherwise, including when no entry matches;
        // isAuthorizedToUpgrade calls it only for a target it has already found.
        if (restrictions.getVersions() != null) {
            for (Restrictions.Versions.Version version : restrictions.getVersions().getVersion()) {
                if (version != null && version.getTarget().equals(targetVersion)) {

                    Restrictions.Versions.Version.Authorized authorized = version.getAuthorized();
                    if (authorized == null) {
                        return false;
                    }

                    if (authorized.getAddresses() != null) {
                        // The list is filtered in place before the emptiness test, so for example
                        // ["", "client.example"] becomes ["client.example"] and passes, while [""]
                        // becomes empty and fails; the matching loop later reads the filtered
                        // list.
                        removeEmptyEntries(authorized.getAddresses().getAddress());
                    }

                    if (authorized.getAddresses() == null || authorized.getAddresses().getAddress() == null
                            || authorized.getAddresses().getAddress().isEmpty()) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Checks if the restrictions contain refused restriction(s) for the given target version.
     *
     * @param restrictions the restrictions
     * @param targetVersion the target version
     *
     * @return true or false
     */
    private boolean hasRefused(final Restrictions restrictions, final String targetVersion) {
        // Works the same way as hasAuthorized but on the refused element, so when two entries
        // share a target, both must carry a non-empty refused list for this to return true.
        if (restrictions.getVersions() != null) {
            for (Restrictions.Versions.Version version : restrictions.getVersions().getVersion()) {
                if (version != null && version.getTarget().equals(targetVersion)) {

                    Restrictions.Versions.Version.Refused refused = version.getRefused();
                    if (refused == null) {
                        return false;
                    }

                    if (refused.getAddresses() != null) {
                        removeEmptyEntries(refused.getAddresses().getAddress());
                    }

                    if (refused.getAddresses() == null || refused.getAddresses().getAddress() == null
                            || refused.getAddresses().getAddress().isEmpty()) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Removes the list items with empty content.
     *
     * @param listToFilter the list to filter
     */
    private void removeEmptyEntries(final List<String> listToFilter) {
        // CollectionUtils.filter keeps the elements for which evaluate returns true and removes
        // the rest from the given list itself, which changes the caller's JAXB object.
        CollectionUtils.filter(listToFilter, new Predicate<String>() {
            @Override
            public boolean evaluate(final String o) {
                // Only null and the empty string are removed, so whitespace-only entries stay and
                // reach the matcher.
                return (o != null) && !o.equals("");
            }
        });
    }
}
