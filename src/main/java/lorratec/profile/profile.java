/*
 * Loads and saves signing profiles (name, login and public key) from the server user-instance
 * table, from entity or user rows in the database, and from serialized files under a local profile
 * directory or the private-key path. Every file read goes through readFromSpecificFile and
 * readFromObjectInputStream. These read an int type tag and pass the rest of the stream to
 * entityProfile or userProfile. Saving mirrors this: saveToOutputStream writes the tag and the
 * subclass writes its body through putToObjectStream. The find methods take the entity path when a
 * name has two or more dots, and otherwise try the database and then local files, using
 * convertName to turn an address into a relative file path.
 */
package lorratec.profile;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.StringTokenizer;

import org.slf4j.Logger;

import lorratec.db.DBmaintenance;
import lorratec.db.EntityList;
import lorratec.db.EntityParam;
import lorratec.db.NoDBconnectionException;
import lorratec.db.UserParam;
import lorratec.db.Users;
import lorratec.entity.tms.remoteService.userManagement.UnknownUserException;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.ServerUserInstancesManager;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.net.ConnectionInfo;
import lorratec.net.Message;
import lorratec.service.ServiceInfo;
import lorratec.util.SafeFileOutputStream;
import lorratec.util.SentinelFileInputStream;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;

public abstract class profile implements Serializable {
    private static final Logger PROFILE_KEYS_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_PROFILE_KEYS);

    /**
     * Type tags written as the first int of each serialized profile; on reading, any value other
     * than ENTITY_PROFILE is treated as a user profile.
     */
    final static int ENTITY_PROFILE = 0;
    final static int USER_PROFILE = 1;

    String name = null;
    String login = null;
    byte[] publicKey = null;

    /**
     * Read once, when the class loads, from the localProfilePath property; the name-based disk
     * reads and writes resolve their files under this directory.
     */
    static String localDir = thisLorratecApplication.getProperties("localProfilePath") + File.separator;

    /**
     * Copies the key returned by up.getPublicKey() rather than up's stored field, so what gets
     * copied depends on the runtime class of up and on the forced-old setting; that call must
     * return a non-null array.
     */
    profile(profile up) {
        this.name = up.getName();
        this.login = up.getLogin();
        byte[] temp = up.getPublicKey();
        this.publicKey = new byte[temp.length];
        System.arraycopy(temp, 0, publicKey, 0, temp.length);
    }

    public profile() {
    }

    public void dump() {
        System_Out_Display.addSaveMsg("profile.dump: Profile");
        System_Out_Display.addSaveMsg("profile.dump: -----------------------");
        System_Out_Display.addSaveMsg("profile.dump: Name : " + name);
        System_Out_Display.addSaveMsg("profile.dump: Login : " + login+"\n");
    }

    /**
     * Static, so subclasses hide this method rather than override it; readFromObjectInputStream
     * therefore names each subclass explicitly to pick its reader.
     */
    public static profile getFromObjectStream(ObjectInputStream ois) {
        return null;
    }

    public String getName() {
        return name;
    }

    public String getLogin() {
        return login;
    }

    public void setName(String n) {
        name = n;
    }

    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * Unless the application forces old profiles, the stored key is ignored and a fixed built-in
     * key is returned, as a new array on each call; userProfile overrides this so that it always
     * returns the stored key.
     */
    public byte[] getPublicKey() {
        if (thisLorratecApplication.isForceOldProfles()) {
            return getOldPublicKey();
        }

        System_Out_Display.addSaveMsg("profile ("+login+"): using new hardcoded version of the public key");

        byte[] temp = new byte[]{
                (byte) 0x00 /* PUBLIC_KEY_PLACEHOLDER */
        };
        return temp;
    }

    /**
     * Returns a copy of the stored key so callers cannot change the profile's array, or null when
     * no key is set.
     */
    public byte[] getOldPublicKey() {
        if (publicKey == null)
            return publicKey;
        byte[] temp = new byte[publicKey.length];
        System.arraycopy(publicKey, 0, temp, 0, publicKey.length);
        return temp;
    }

    public void setLogin(String l) {
        login = l;
    }

    /**
     * Looks only under the private-key directory; for example "bob@site" resolves to
     * <privateKeyPath>/bob.profile.
     */
    public static profile readFromPersonnalDisk(String name) {
        return readFromSpecificFile(thisLorratecApplication.getPrivateKeyPath() + File.separator + convertName(name) + ".profile");
    } // end of readFromPersonnalDisk method

    /**
     * Database first through readFromDB, which handles both entities and users, then the file
     * under localDir; null when neither has the profile.
     */
    public static profile readFromDisk(String name) {
        profile prof;

        PROFILE_KEYS_LOGGER.info("profile.read(" + name + "): trying from DB");
        prof = readFromDB(name);
        if (prof == null) {
            PROFILE_KEYS_LOGGER.info("profile.read(" + name + "): not found in DB ==> trying from file [" + localDir + File.separator + convertName(name) + ".profile]");
            prof = readFromSpecificFile(localDir + File.separator + convertName(name) + ".profile");
        }
        PROFILE_KEYS_LOGGER.info("profile.read(" + name + "): read profile = " + prof);
        return prof;
    } // end of readFromDisk method

    /**
     * Same order as readFromDisk, but the database step resolves only entities and runs only on a
     * TM server instance, so other instances go straight to the file.
     */
    public static profile readFromDBWithFallbackToDisk(String name) {
        profile prof;

        PROFILE_KEYS_LOGGER.info("profile.read(" + name + "): trying from DB");
        prof = readEntityProfileFromDB(name);
        if (prof == null) {
            PROFILE_KEYS_LOGGER.info("profile.read(" + name + "): not found in DB ==> trying from file [" + localDir + File.separator + convertName(name) + ".profile]");
            prof = readFromSpecificFile(localDir + File.separator + convertName(name) + ".profile");
        }
        PROFILE_KEYS_LOGGER.info("profile.read(" + name + "): read profile = " + prof);
        return prof;
    } // end of readFromDBWithFallbackToDisk method

    /**
     * Checks only the file under localDir; the database is not consulted.
     */
    public static boolean doesProfileExistOnDisk(String name) {
        return new File(localDir + File.separator + convertName(name) + ".profile").exists();
    }

    /**
     * Same order as readFromDisk, with the database step restricted to user rows.
     */
    public static profile readUserProfileFromDisk(String name) {
        profile prof;

        PROFILE_KEYS_LOGGER.info("profile.read(" + name + "): trying from DB");
        prof = readUserProfileFromDB(name);
        if (prof == null) {
            PROFILE_KEYS_LOGGER.info("profile.read(" + name + "): not found in DB ==> trying from file [" + localDir + File.separator + convertName(name) + ".profile]");
            prof = readFromSpecificFile(localDir + File.separator + convertName(name) + ".profile");
        }
        PROFILE_KEYS_LOGGER.info("profile.read(" + name + "): read profile = " + prof);


        return prof;
    } // end of readUserProfileFromDisk method

    /**
     * name is a full file path. A missing file is logged as a plain message. Any other failure,
     * including an unreadable format, is logged as an error. Both cases return null, so callers
     * cannot tell absence from corruption. The stream is closed in finally and close errors are
     * ignored.
     */
    public static profile readFromSpecificFile(String name) {
        FileInputStream in = null;
        try {
            PROFILE_KEYS_LOGGER.info("profile.readFromSpecificFile : disk profile [" + name + "] loaded");
            in = new SentinelFileInputStream(name);
            return readFromObjectInputStream(in);
        } catch (FileNotFoundException fnfe) {
            System_Out_Display.addSaveMsg("profile.readFromSpecificFile: disk profile [" + name + "] doesn't exist");
            return null;
        } catch (Exception e) {
            System_Out_Display.addSaveError(e, "profile.readFromSpecificFile: " + e.toString());
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Wraps in into an ObjectInputStream, reads the int tag and delegates to the matching subclass
     * reader; closing ois also closes in. IOExceptions from the stream header or the tag propagate
     * to the caller.
     */
    public static profile readFromObjectInputStream(InputStream in) throws IOException {
        ObjectInputStream ois = null;
        profile up = null;
        try {
            ois = new ObjectInputStream(in);
            int type = ois.readInt();
            if (type == ENTITY_PROFILE) {
                up = entityProfile.getFromObjectStream(ois);
            } else {
                up = userProfile.getFromObjectStream(ois);
            }
        } finally {
            try {
                ois.close();
            } catch (Exception e) {
            }
        }
        return up;
    }

    /**
     * Returns null when there is no database or no SQL handle. The lookup then tries the
     * user-instance table, logging any error from it and falling through. After that it uses the
     * entity table for addresses without "@" and the user table otherwise.
     */
    public static profile readFromDB(String tmAddress) {
        if (DBmaintenance.getInstance() == null) {
            return null;
        }

        if (DBmaintenance.getInstance().getLorratecSQL() == null) {
            return null;
        }

        String address = tmAddress;
        // A bare name is qualified with the local lorratecName. For example, "bob" becomes
        // "bob@site", while "a.b" and "bob@x" stay as they are. After qualification, only dotted
        // names reach the entity branch.
        if ((tmAddress.contains(".") == false) && (tmAddress.contains("@") == false)) {
            address = tmAddress + "@" + thisLorratecApplication.getProperties("lorratecName");
        }


        profile prof = null;

        try {

            ServerUserInstancesManager mgr = ServerUserInstancesManager.getInstance();

            if (mgr.isInitialized() == true) {
                PROFILE_KEYS_LOGGER.info("profile trying to load from user instance table in DB [" + address + "]");
                // The instance table is queried with the unqualified tmAddress, not with the
                // qualified address used in the later branches.
                UserInstance user = mgr.getUserInstanceFromLogin(tmAddress);
                if (user != null) {
                    prof = mgr.getProfile(user);
                    if (prof != null) {
                        PROFILE_KEYS_LOGGER.info("profile found in user instance table [" + user.getId() + "]");
                        return prof;
                    }
                }
            }
        } catch (SQLException | UnknownUserException | NoDBconnectionException e) {
            System_Out_Display.addSaveError(e);
        }


        if (address.contains("@") == false) {
            PROFILE_KEYS_LOGGER.info("profile.readFromDB: [" + address + "] is entity");
            EntityParam ep = null;
            try {
                ep = EntityList.getEntityParams(address);
            } catch (LorratecDBException tdbe) {
                System_Out_Display.addSaveError(tdbe, "profile.readFromDB: " + tdbe.toString());
                return null;
            } catch (NoDBconnectionException ndbce) {
                System_Out_Display.addSaveError(ndbce, "profile.readFromDB: " + ndbce.toString());
                return null;
            }
            if (ep == null)
                return null;
            prof = entityProfile.getFromEntityParam(ep);
        } else {
            PROFILE_KEYS_LOGGER.info("profile.readFromDB: [" + address + "] is user");
            UserParam up = null;
            try {
                up = Users.getUserParams(address);
            } catch (LorratecDBException tdbe) {
                System_Out_Display.addSaveError(tdbe, "profile.readFromDB: " + tdbe.toString());
                return null;
            } catch (NoDBconnectionException ndbce) {
                System_Out_Display.addSaveError(ndbce, "profile.readFromDB: " + ndbce.toString());
                return null;
            }
            if (up == null)
                return null;
            prof = userProfile.getFromUserParam(up);
        }

        return prof;

    } // end of readFromDB method

    /**
     * Unlike readFromDB, there is no address qualification and no database-handle check. An
     * address containing "@" can only be resolved through the user-instance table; otherwise it
     * falls through to null.
     */
    public static profile readEntityProfileFromDB(String tmAddress) {
        if (!thisLorratecApplication.isCurrentInstanceTMServer()) {
            // only a TM server instance queries the database
            return null;
        }

        String address = tmAddress;
        profile prof = null;

        try {

            ServerUserInstancesManager mgr = ServerUserInstancesManager.getInstance();

            if (mgr.isInitialized() == true) {
                PROFILE_KEYS_LOGGER.info("profile trying to load from user instance table in DB [" + address + "]");
                UserInstance user = mgr.getUserInstanceFromLogin(tmAddress);
                if (user != null) {
                    prof = mgr.getProfile(user);
                    if (prof != null) {
                        PROFILE_KEYS_LOGGER.info("profile found in user instance table [" + user.getId() + "]");
                        return prof;
                    }
                }
            }
        } catch (SQLException | UnknownUserException | NoDBconnectionException e) {
            System_Out_Display.addSaveError(e);
        }


        if (address.contains("@") == false) {
            PROFILE_KEYS_LOGGER.info("profile.readFromDB: [" + address + "] is entity");
            EntityParam ep = null;
            try {
                ep = EntityList.getEntityParams(address);
            } catch (LorratecDBException tdbe) {
                // Here a database error on the entity lookup is logged as a warning rather than an
                // error.
                System_Out_Display.addSaveWarning("profile.readFromDB: Unable to get the profile from DB :"+tdbe.getMessage());
                return null;
            } catch (NoDBconnectionException ndbce) {
                System_Out_Display.addSaveError(ndbce, "profile.readFromDB: " + ndbce.toString());
                return null;
            }
            if (ep == null)
                return null;
            prof = entityProfile.getFromEntityParam(ep);
            return prof;
        }

        return null;

    } // end of readEntityProfileFromDB method

    /**
     * Any address without "@", dotted or not, is qualified and looked up as a user. For example,
     * "a.b" becomes "a.b@site".
     */
    public static profile readUserProfileFromDB(String tmAddress) {
        if (DBmaintenance.getInstance() == null) {
            return null;
        }

        if (DBmaintenance.getInstance().getLorratecSQL() == null) {
            return null;
        }

        String address = tmAddress;
        if ((tmAddress.contains("@")) == false) {
            address = tmAddress + "@" + thisLorratecApplication.getProperties("lorratecName");
        }
        profile prof = null;

        try {

            ServerUserInstancesManager mgr = ServerUserInstancesManager.getInstance();

            if (mgr.isInitialized() == true) {
                PROFILE_KEYS_LOGGER.info("profile trying to load from user instance table in DB [" + address + "]");
                UserInstance user = mgr.getUserInstanceFromLogin(tmAddress);
                if (user != null) {
                    prof = mgr.getProfile(user);
                    if (prof != null) {
                        PROFILE_KEYS_LOGGER.info("profile found in user instance table [" + user.getId() + "]");
                        return prof;
                    }
                }
            }
        } catch (SQLException | UnknownUserException | NoDBconnectionException e) {
            System_Out_Display.addSaveError(e);
        }


        PROFILE_KEYS_LOGGER.info("profile.readFromDB: [" + address + "] is user");
        UserParam up = null;
        try {
            up = Users.getUserParams(address);
        } catch (LorratecDBException tdbe) {
            System_Out_Display.addSaveError(tdbe, "profile.readFromDB: " + tdbe.toString());
            return null;
        } catch (NoDBconnectionException ndbce) {
            System_Out_Display.addSaveError(ndbce, "profile.readFromDB: " + ndbce.toString());
            return null;
        }
        // a user row without a public key (a recipient stored as basic info) is no profile: the one on disk is read
        if (up == null || up.getPublicKey() == null)
            return null;
        prof = userProfile.getFromUserParam(up);
        return prof;

    } // end of readUserProfileFromDB method

    /**
     * Saves under the login, so the file name is derived from the login, not the display name.
     */
    public void saveToDisk() throws Exception {
        saveToDisk(login);
    }

    public void saveToDisk(String name) throws Exception {
        // The file name comes from convertName, so "bob@site" is saved as localDir +
        // "bob.profile", the same file readFromDisk later looks for.
        saveToPrecisePath(this.localDir + convertName(name) + ".profile");
    }

    /**
     * name is a full path. Missing parent directories are created first, and failure to create
     * them throws before any file is opened. saveToOutputStream catches its own write errors, so
     * only failures in opening the file reach the catch block here and are rethrown.
     */
    public void saveToPrecisePath(String name) throws Exception {
        PROFILE_KEYS_LOGGER.info("profile.saveToPrecisePath: (" + name + ")");
        SafeFileOutputStream out = null;

        // we create the dirs for this if they dont exist
        File f = new File(name);
        String d = f.getParent();
        f = new File(d);
        if (!f.exists()) {
            if (!f.mkdirs())
                throw new Exception("profile:saveToPrecisePath: impossible to create" + name);
        }

        PROFILE_KEYS_LOGGER.info("profile:saveToPrecisePath: saving " + name);
        try {
            out = new SafeFileOutputStream(name);
            saveToOutputStream(out);
        } catch (Exception e) {
            System_Out_Display.addSaveError("profile:saveToDisk: impossible to save this profile (open phase) " + e.toString());
            throw e;
        } // try
        finally {
            try {
                out.close();
            } catch (Exception e) {
            }
        }
    } // end saveToPrecisePath

    /**
     * Writes the type tag and then the subclass body, in the layout readFromObjectInputStream
     * expects. It is final so subclasses cannot change the tag. Write errors are only logged, not
     * thrown, so a caller can receive a partial stream without noticing. Closing oos also closes
     * out.
     */
    public final void saveToOutputStream(OutputStream out) {
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(out);
            if (this instanceof entityProfile) {
                oos.writeInt(ENTITY_PROFILE);
            } else {
                oos.writeInt(USER_PROFILE);
            }
            this.putToObjectStream(oos);
        } catch (Exception e) {
            System_Out_Display.addSaveError("profile:.saveToDisk: impossible to save this profile (write phase) " + e.toString());
        } // try
        finally {
            try {
                oos.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Subclasses write their fields in the same order their getFromObjectStream reads them back.
     */
    public abstract void putToObjectStream(ObjectOutputStream oos);

    public boolean addToMessage(Message msg) {
        return false;
    }

    public ConnectionInfo getLastConnection() {
        return new ConnectionInfo();
    }

    public ServiceInfo[] getAccessibleServices() {
        ServiceInfo[] servs = new ServiceInfo[1];

        servs[0] = new ServiceInfo("Profiler", "ProfileServer", "Profile service", "Allows to lookup profiles");
        return servs;
    }

    /**
     * Two or more dots, as in "a.b.c", selects the entity lookup. Otherwise readFromDisk is tried,
     * then the private-key directory, then the converted name relative to the working directory,
     * stopping at the first non-null result.
     */
    public static profile findProfile(String name) {
        profile temp = null;
        if (name == null)
            return null;

        // we first account for the class type
        if ((StringUtilities.countOccurenciesOf(".", name)) >= 2) {
            // two or more dots ==> it is a entity
            return entityProfile.findProfile(name);
        } else {
            // we have a user profile
            temp = profile.readFromDisk(name);
            if (temp == null)
                temp = profile.readFromPersonnalDisk(name);
            if (temp == null)
                temp = readFromSpecificFile(new File(convertName(name) + ".profile").getAbsolutePath());

            return temp;
        }
    }

    /**
     * Same search as findProfile, but the database step is limited to user rows through
     * readUserProfileFromDisk.
     */
    public static profile findUserProfile(String name) {
        profile temp = null;
        if (name == null)
            return null;

        // we first account for the class type
        if ((StringUtilities.countOccurenciesOf(".", name)) >= 2) {
            // two or more dots ==> it is a entity
            return entityProfile.findProfile(name);
        } else {
            // we have a user profile
            temp = profile.readUserProfileFromDisk(name);
            if (temp == null)
                temp = profile.readFromPersonnalDisk(name);
            if (temp == null)
                temp = readFromSpecificFile(new File(convertName(name) + ".profile").getAbsolutePath());

            return temp;
        }
    }

    /**
     * Same search, but the database step is limited to entities and runs only on a TM server,
     * through readFromDBWithFallbackToDisk.
     */
    public static profile findEntityProfile(String name) {
        profile temp = null;
        if (name == null) {
            return null;
        }

        // we first account for the class type
        if ((StringUtilities.countOccurenciesOf(".", name)) >= 2) {
            // two or more dots ==> it is a entity
            return entityProfile.findProfile(name);
        } else {
            // DB first, then the local files
            temp = profile.readFromDBWithFallbackToDisk(name);
            if (temp == null)
                temp = profile.readFromPersonnalDisk(name);
            if (temp == null)
                temp = readFromSpecificFile(new File(convertName(name) + ".profile").getAbsolutePath());

            return temp;
        }
    }

    public String getAddress() {
        return null;
    }

    /**
     * Produces the same bytes that saveToPrecisePath writes to a file, tag included.
     */
    public byte[] getBytes() throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        this.saveToOutputStream(byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Drops everything from the first "@", then reverses the dotted parts into a relative path.
     * For example, "bob.lab.site@x" gives "bob.lab.site", then tokens bob, lab and site, and the
     * result is "site/lab/bob" with the platform separator. null gives null. A string with no
     * tokens, such as "", is returned unchanged.
     */
    public static String convertName(String n) {
        if (n == null)
            return null;
        String n2 = null;
        if (n.contains("@")) {
            n2 = n.substring(0, n.indexOf("@"));
        } else
            n2 = n;

        // dotted parts are reversed into a directory path
        StringTokenizer st = new StringTokenizer(n2, ".");
        String result = "";
        if (st.hasMoreTokens()) {
            result = st.nextToken();
            while (st.hasMoreTokens())
                result = st.nextToken() + File.separator + result;
        } else {
            result = n2;
        }
        return result;
    }

    /**
     * Returns the first dot-separated part, for example "bob" from "bob.lab". StringTokenizer
     * throws NoSuchElementException when n has no tokens, such as an empty string.
     */
    public static String getNickName(String n) {
        // we get the nick name
        StringTokenizer s = new StringTokenizer(n, ".");
        return s.nextToken();

    } // end of getNickName method



    /**
     * Requires exactly the same runtime class, so an entity profile and a user profile are never
     * equal. Keys are compared through the stored field element by element, not through
     * getPublicKey.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !obj.getClass().equals(this.getClass()))
            return false;
        profile p = (profile) obj;
        if (!getName().equals(p.getName()))
            return false;
        if (!getLogin().equals(p.getLogin()))
            return false;
        if (publicKey.length != p.publicKey.length)
            return false;

        for (int i = 0; i < publicKey.length; i++) {
            if (publicKey[i] != p.publicKey[i])
                return false;
        }

        return true;
    }


    /**
     * Matches equals: Arrays.hashCode depends only on the elements, so profiles that compare equal
     * hash alike.
     */
    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (login != null ? login.hashCode() : 0);
        result = 31 * result + (publicKey != null ? Arrays.hashCode(publicKey) : 0);
        return result;
    }
} // end of profile class
