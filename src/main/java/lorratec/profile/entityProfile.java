/*
 * Describes one entity by type, name, login and an "ip:port" address, and converts it to and from
 * a versioned object stream and a string property map. findProfile resolves a name through a
 * shared static cache, then the DNS client (not on the TM server), then the database or disk, a
 * personal disk store and a ".profile" file. Profiles fetched from the DNS are also written back
 * to disk by updateProfileOnDisk. The static tmAddress helpers split dot-separated addresses such
 * as "e.h.c" into their parts.
 */
package lorratec.profile;

import com.lorratec.core.EntityType;
import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

import org.slf4j.Logger;

import lorratec.db.EntityParam;
import lorratec.generic.thisLorratecApplication;

// This profile contains information on entities


public class entityProfile extends profile {

    /**
     * Written first by putToObjectStream; getFromObjectStream switches on this tag to choose the
     * field layout.
     */
    static String version = "entity1.2";

    /**
     * Keyed by the name passed to findProfile; entries are added there and never removed in this
     * class.
     */
    static Hashtable<String, entityProfile> cachedEntityProfiles = new Hashtable<String, entityProfile>();

    String address = "defaultAddress";
    /**
     * -1 means unset, in which case getType derives the type from the login.
     */
    int entityType = -1;

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    public entityProfile() {
        super();
    }

    public entityProfile(String nameP, String loginP, String addressP, int entityTypeP) {

        this.name = nameP;
        this.login = loginP;
        this.address = addressP;
        this.entityType = entityTypeP;
    }

    @Override
    public void dump() {
        LOGGER.info("entityProfile   v.{}", version);
        LOGGER.info("Type : {}", EntityType.fromId(getType()).getName());
        LOGGER.info("Name : {}", name);
        LOGGER.info("Login : {}", login);
        LOGGER.info("Address : {}", address);
        if (publicKey != null) {
            LOGGER.info("keyLength :  {}", publicKey.length);
        } else {
            LOGGER.info("No Key stored");
        }
    }

    public String getVersion() {
        return version;
    }

    /**
     * With no stored type, takes the login's first dot-separated token and tries ever shorter
     * prefixes as EntityType names, so "abc12.h.c" tries "abc12", "abc1", "abc", "ab", "a"; the
     * first match wins, each miss logs a warning, and TMS is used when none match.
     */
    public int getType() {
        if (entityType != -1) {
            return entityType;
        }

        String nameOfType;
        StringTokenizer st = new StringTokenizer(getLogin(), ".");
        nameOfType = st.nextToken();

        for (int i = nameOfType.length(); i > 0; i--) {
            try {
                return EntityType.fromName(nameOfType.substring(0, i)).getId();
            } catch (IllegalArgumentException e) {
                LOGGER.warn("Invalid entity name '{}' considering TMS", nameOfType.substring(0, i), e);
            }
        }
        // TMS by default
        return EntityType.TMS.getId();
    }

    /**
     * Returns -1 when no profile is found or it is not an entityProfile.
     */
    public static int getType(String tmAddress) {
        profile p = profile.findEntityProfile(tmAddress);
        if (p != null && p instanceof entityProfile) {
            entityProfile ep = (entityProfile) p;
            if ("entity1.1".equals(ep.getVersion())) {
                return -1;
            }

            return ep.getType();
        }
        return -1;
    }

    /**
     * EntityType.fromId throws for an unknown code; the stored type is then left unchanged and
     * false is returned.
     */
    public boolean setType(int type) {
        try {
            EntityType.fromId(type);
        } catch (IllegalArgumentException iae) {
            LOGGER.warn("Entity type with code {} doesn't exist", type);
            return false;
        }

        entityType = type;
        return true;
    }

    /**
     * Fields are read in the same order putToObjectStream writes them; the "entity1.1" layout has
     * no type, so its type stays -1 and is later derived from the login. An unknown tag returns
     * null, while an exception during reading returns the partly filled profile.
     */
    public static profile getFromObjectStream(ObjectInputStream ois) {
        entityProfile ep = new entityProfile();
        try {
            String versionTemp = (String) ois.readObject();

            switch (versionTemp) {
                case "entity1.2":
                    ep.setType((Integer) ois.readObject());
                    ep.setName((String) ois.readObject());
                    ep.setLogin((String) ois.readObject());
                    ep.setAddress((String) ois.readObject());
                    ep.setPublicKey((byte[]) ois.readObject());
                    return ep;

                case "entity1.1":
                    ep.setName((String) ois.readObject());
                    ep.setLogin((String) ois.readObject());
                    ep.setAddress((String) ois.readObject());
                    ep.setPublicKey((byte[]) ois.readObject());
                    return ep;

                default:
                    LOGGER.error("profile format not supported : [{}]", versionTemp);
                    break;
            }
        } catch (Throwable e) {
            LOGGER.error("Cannot deserialize profile", e);
            return ep;
        }

        return null;
    }

    /**
     * Extract a ip address or hostname and port from a login-address
     *
     * @param loginAddress Login address
     * @return ip or hostname with port
     */
    public static String getServerAddressFromLoginAddress(String loginAddress) {
        // A null or blank input gives "" rather than null.
        if (loginAddress == null || loginAddress.trim().isEmpty()) {
            return "";
        }

        String result;

        //Take what follows the @
        if (loginAddress.contains("@") && loginAddress.length() != 1) {
            //If the login-address contains @, we take the part after the first @
            int index = loginAddress.indexOf("@");
            // Only the first '@' counts: "user@host:1234" gives "host:1234" and "a@b@c" gives
            // "b@c"; a lone "@" is returned as is.
            result = loginAddress.substring(index + 1);
        } else {
            result = loginAddress;
        }

        //Return the result as is
        return result;
    }

    public static profile getFromEntityParam(EntityParam ep) {
        entityProfile prof = new entityProfile();
        prof.setType(ep.getEntityTypeCode());
        prof.setName(ep.getName());
        prof.setLogin(ep.getTmAddress());
        // Stored as "ip:port" so that getIp and getPort can split it back.
        prof.setAddress(ep.getIp() + ":" + ep.getPort());
        prof.setPublicKey(ep.getPublicKey());
        return prof;
    }

    @Override
    public void putToObjectStream(ObjectOutputStream oos) {
        // Order must match the "entity1.2" branch of getFromObjectStream; the int type is written
        // as a boxed Integer, which that branch casts back. IO errors are only logged, so the
        // stream may be left half written.
        try {
            oos.writeObject(version);
            oos.writeObject(entityType);
            oos.writeObject(name);
            oos.writeObject(login);
            oos.writeObject(address);
            oos.writeObject(publicKey);
        } catch (IOException e) {
            LOGGER.error("Could not serialize profile", e);
        }
    }

    /**
     * Keys match those read by getProfileFromProperties; the public key is not included, so a
     * profile rebuilt from this map has none.
     */
    public Map<String, String> putToProperties() {
        HashMap<String, String> result = new HashMap<String, String>();

        result.put("type", "" + this.entityType);
        result.put("name", this.name);
        result.put("login", this.login);
        result.put("tmaddress", this.address);

        return result;
    }

    /**
     * Returns null for a null or empty map. A "type" value that is not a number makes
     * Integer.decode throw to the caller; an unknown type code is refused by setType and leaves
     * the type at -1.
     */
    public static entityProfile getProfileFromProperties(Map<String, String> properties) {
        if (properties == null || properties.isEmpty()) {
            return null;
        }

        entityProfile profile = new entityProfile();

        for (String variable : properties.keySet()) {
            if ("type".equals(variable)) {
                profile.setType(Integer.decode(properties.get(variable)));
            } else if ("name".equals(variable)) {
                profile.setName(properties.get(variable));
            } else if ("login".equals(variable)) {
                profile.setLogin(properties.get(variable));
            } else if ("tmaddress".equals(variable)) {
                profile.setAddress(properties.get(variable));
            } else {
                LOGGER.warn("Property [{}] is unknown", variable);
            }
        }

        return profile;
    }

    @Override
    public String getAddress() {
        return address;
    }

    // Set IP address and port of an entity
    public void setAddress(String add) {
        address = add;
    }

    public String getIp() {
        // Exactly two ':'-separated tokens are expected: "host:53" gives "host", while "host" or
        // an address with more colons gives the string "ERROR".
        StringTokenizer s = new StringTokenizer(address, ":");

        if (s.countTokens() == 2) {
            return s.nextToken();
        } else {
            LOGGER.error("Cannot get ip/hostname from: {}", address);
            return "ERROR";
        }
    }

    /**
     * Same split as getIp; a malformed address gives 0, and a non-numeric second token throws
     * NumberFormatException.
     */
    public int getPort() {
        StringTokenizer s = new StringTokenizer(address, ":");

        if (s.countTokens() == 2) {
            s.nextToken();
            return Integer.valueOf(s.nextToken());
        } else {
            LOGGER.error("Cannot get port from {}", address);
            return 0;
        }
    }

    @Override
    public String toString() {
        String s = "ENTITY ";
        s += EntityType.fromId(getType()).getName() + " [" + login + ", " + address + "]";
        return s;
    }

    /**
     * For "e.h.c.x" this returns "h", the text between the first and second dots; fewer than two
     * dots gives null.
     */
    public static String getHospitalNameFromTmAddress(String tmAddress) {
        if (tmAddress == null) {
            return null;
        }

        // extract the hospital name from the tmAddress
        int i = tmAddress.indexOf(".");
        if (i == -1) {
            LOGGER.error("EntityProfile.getHospitalNameFromTmAddress({}): invalid tmAddress: must contain at least one '.'", tmAddress);
            return null;
        }

        int j = tmAddress.indexOf(".", i + 1);
        if (j == -1) {
            LOGGER.error("EntityProfile.getHospitalNameFromTmAddress({}): invalid tmAddress: must contain 2 '.'", tmAddress);
            return null;
        }

        return tmAddress.substring(i + 1, j);
    }

    /**
     * For "e.h.c.x" this returns "h.c.x", everything after the first dot, but still requires a
     * second dot.
     */
    public static String getDomainFromTmAddress(String tmAddress) {
        if (tmAddress == null) {
            return null;
        }

        // extract the domain from the tmAddress
        int i = tmAddress.indexOf(".");
        if (i == -1) {
            LOGGER.error("EntityProfile.getDomainFromTmAddress({}): invalid tmAddress: must contain at least one '.'", tmAddress);
            return null;
        }

        int j = tmAddress.indexOf(".", i + 1);
        if (j == -1) {
            LOGGER.error("EntityProfile.getDomainFromTmAddress({}): invalid tmAddress: must contain 2 '.'", tmAddress);
            return null;
        }

        return tmAddress.substring(i + 1, tmAddress.length());
    }

    /**
     * For "e.h.c.x" this returns "c.x", everything after the second dot.
     */
    public static String getCountryFromTmAddress(String tmAddress) {
        if (tmAddress == null) {
            return null;
        }

        // extract the country from the tmAddress
        int i = tmAddress.indexOf(".");
        if (i == -1) {
            LOGGER.error("EntityProfile.getCountryFromTmAddress({}): invalid tmAddress: must contain at least one '.'", tmAddress);
            return null;
        }

        int j = tmAddress.indexOf(".", i + 1);
        if (j == -1) {
            LOGGER.error("EntityProfile.getCountryFromTmAddress({}): invalid tmAddress: must contain 2 '.'", tmAddress);
            return null;
        }

        return tmAddress.substring(j + 1, tmAddress.length());
    }

    /**
     * For "e.h.c.x" this returns "e"; only one dot is required here.
     */
    public static String getEntityNameFromTmAddress(String tmAddress) {
        if (tmAddress == null) {
            return null;
        }

        // extract the entity name from the tmAddress
        int i = tmAddress.indexOf(".");
        if (i == -1) {
            LOGGER.error("EntityProfile.getEntityNameFromTmAddress({}): invalid tmAddress: must contain at least one '.'", tmAddress);
            return null;
        }

        return tmAddress.substring(0, i);
    }

    /**
     * Synchronized along with the static cache, so concurrent callers asking for the same name
     * make only one DNS query.
     */
    public static synchronized entityProfile findProfile(String name) {
        entityProfile temp = null;

        temp = cachedEntityProfiles.get(name);

        if (temp != null) {
            return temp;
        }

        //Look up the profile through the DNS client
        //Important, do not query the DNS if this is the TMServer.
        if (!thisLorratecApplication.isCurrentInstanceTMServer()) {
            // The DNS client's getProfile returns null when no DNS server can be reached, and the
            // local sources below are then tried.
            temp = LorratecDnsClient.getInstance().getProfile(name);
        }

        if (temp != null) {
            //Found, store it into the cache and update the profile on disk
            cachedEntityProfiles.put(name, temp);
            // Keeps the disk copy current so that later lookups by the local sources still find
            // the profile.
            temp.updateProfileOnDisk();

            return temp;
        }

        // Local sources in order: database with fallback to disk, then the personal disk store,
        // then a ".profile" file named from convertName.
        temp = (entityProfile) profile.readFromDBWithFallbackToDisk(name);
        if (temp == null) {
            temp = (entityProfile) profile.readFromPersonnalDisk(name);
        }
        if (temp == null) {
            temp = (entityProfile) profile.readFromSpecificFile(new File(convertName(name) + ".profile").getAbsolutePath());
        }

        // Only hits are cached, so a name that is not found repeats the whole lookup chain on
        // every call.
        if (temp != null) {
            cachedEntityProfiles.put(name, temp);
        }

        return temp;
    }

    /**
     * A new profile is saved whole; for an existing one only address, login and name are copied
     * onto the stored copy, which keeps its stored type and key. Save errors are logged, not
     * thrown.
     */
    public void updateProfileOnDisk() {
        entityProfile temp = null;

        if (profile.doesProfileExistOnDisk(this.getLogin())) {
            temp = (entityProfile) profile.readFromDBWithFallbackToDisk(this.getLogin());
        }

        if (temp == null) {
            //Profile not found, saving it
            try {
                LOGGER.info("entityProfile.upgradeProfileOnDisk: saving new profile [" + this + "] on disk");
                this.saveToDisk();
            } catch (Exception e) {
                LOGGER.error("Impossible to save profile [" + this.getAddress() + "]", e);
            }
        } else {
            //Simply updating address, login, and name
            temp.setAddress(this.getAddress());
            temp.setLogin(this.getLogin());
            temp.setName(this.getName());

            try {
                temp.saveToDisk();
            } catch (Exception e) {
                LOGGER.error("Impossible to update profile [" + this.getAddress() + "]", e);
            }
        }
    }

    public static void preloadProfiles(String profiles) {
        if (profiles == null || profiles.isEmpty()) {
            return;
        }

        // Takes a comma-separated list of tmAddresses; StringTokenizer already skips empty tokens,
        // and each findProfile call fills the cache ahead of use.
        StringTokenizer st = new StringTokenizer(profiles, ",");

        while (st.hasMoreTokens()) {
            String tmAddress = st.nextToken();
            if (tmAddress == null || tmAddress.isEmpty()) {
                continue;
            }

            findProfile(tmAddress);
        }
    }

    /**
     * A null profile, a negative type or an unknown type code all give false.
     */
    public static boolean isEntityAClient(entityProfile profile) {
        if (profile == null || profile.getType() < 0) {
            return false;
        }

        try {
            EntityType entityType = EntityType.fromId(profile.getType());

            // These entity types count as clients; any other type is treated as a server unless
            // the login check below matches.
            if (EntityType.CAPTURE == entityType || EntityType.TMAAC == entityType || EntityType.TMRGP == entityType ||
                    EntityType.TMRHE == entityType || EntityType.TMRL == entityType || EntityType.TMPC == entityType ||
                    EntityType.LEGACY_TMR == entityType) {

                return true;
            }

            // A login containing "tmrhe" in any case also counts as a client, whatever its stored
            // type.
            if (profile.getLogin() != null && profile.getLogin().toLowerCase().contains("tmrhe")) {
                return true;
            }

            //OTHERWISE, This is a server entity
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
