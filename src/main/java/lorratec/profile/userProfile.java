/*
 * Holds a user's profile (name, login, stored public key, default IS address and admin skill
 * level) and serializes it as a version-tagged sequence of objects. On reading, formats user1.1
 * and user1.2 are accepted and user1.1 gets skill level 0. getFromUserParam builds a profile from
 * a database user row. Unlike the base class, getPublicKey always returns the stored key.
 */
package lorratec.profile;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import lorratec.db.UserParam;
import lorratec.util.System_Out_Display;

public class userProfile extends profile {

    /**
     * Format tag written first by putToObjectStream; user1.2 adds the skill level as a trailing
     * Integer after the user1.1 fields.
     */
    static String version = "user1.2";
    Vector amdbPermission = null;
    String defaultIS = null;

    /**
     * stored since profile format user1.2
     */
    private int skillLevelAdmin = 0;


    /**
     * The base constructor copies the key through the overridden getPublicKey, that is the stored
     * key, so up must have a key set.
     */
    public userProfile(userProfile up) {
        super(up);
        this.defaultIS = up.defaultIS;

        skillLevelAdmin = up.getSkillLevelAdmin();
    }

    public userProfile() {
    }

    public userProfile(String nameP, String loginP, String defaultISP) {
        this.login = loginP;
        this.name = nameP;
        this.defaultIS = defaultISP;
        skillLevelAdmin = 0;
    }

    public userProfile(String nameP, String loginP, String defaultISP, int pSkillLevelAdmin) {
        this.login = loginP;
        this.name = nameP;
        this.defaultIS = defaultISP;
        skillLevelAdmin = pSkillLevelAdmin;
    }

    @Override
    public void dump() {
        System_Out_Display.addMsg("userProfile.dump: userProfile");
        System_Out_Display.addMsg("userProfile.dump: -----------------------");
        System_Out_Display.addMsg("userProfile.dump: Name : " + name);
        System_Out_Display.addMsg("userProfile.dump: Login : " + login);
        System_Out_Display.addMsg("userProfile.dump: DefaultIS : " + defaultIS);
        System_Out_Display.addMsg("userProfile.dump: Skill level Admin : " + skillLevelAdmin);
    }


    /**
     * Bypasses the base class's built-in key, so the stored key is returned whether or not old
     * profiles are forced.
     */
    @Override
    public byte[] getPublicKey() {
        return super.getOldPublicKey();
    }

    public int getSkillLevelAdmin() {
        return skillLevelAdmin;
    }

    public void setSkillLevelAdmin(int pSkill) {
        skillLevelAdmin = pSkill;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String getAddress() {
        return defaultIS;
    }

    public void setAddress(String a) {
        defaultIS = a;
    }

    public Vector getAmdbPermission() {
        return amdbPermission;
    }


    /**
     * Reads fields in the order putToObjectStream writes them: version, name, login, key, one
     * object that is read and discarded, defaultIS, and for user1.2 the skill level. An unknown
     * version tag is logged and gives null.
     */
    public static profile getFromObjectStream(ObjectInputStream ois) {
        userProfile up = new userProfile();
        try {
            // reads the format version tag
            String versionTemp = (String) ois.readObject();
            if (versionTemp.compareTo("user1.1") == 0) {
                up.setName((String) ois.readObject());
                up.setLogin((String) ois.readObject());
                up.setPublicKey((byte[]) ois.readObject());
                ois.readObject();
                up.setAddress((String) ois.readObject());
                up.setSkillLevelAdmin(0);
                return (up);
            } else if (versionTemp.compareTo("user1.2") == 0) {
                up.setName((String) ois.readObject());
                up.setLogin((String) ois.readObject());
                up.setPublicKey((byte[]) ois.readObject());
                ois.readObject();
                up.setAddress((String) ois.readObject());
                up.setSkillLevelAdmin((Integer) ois.readObject());
                return (up);
            } else {
                System_Out_Display.addSaveError("userProfile.getFromObjectStream: Error in eserProfile.getFromObjectStream : profile format not supported : [" + versionTemp + "]");
                return null;
            }
        } // try
        catch (Exception e) {
            System_Out_Display.addSaveError("userProfile.getFromObjectStream: error in userProfile.getFromObjectStream " + e.toString());
        } // try
        return up;
    }


    /**
     * The login is the part of the tmAddress before "@", and the full tmAddress becomes the
     * address. For example, "bob@site" gives login "bob". The tmAddress must contain "@",
     * otherwise substring(0, -1) throws.
     */
    public static profile getFromUserParam(UserParam up) {
        userProfile prof = new userProfile();

        prof.setName(up.getName());
        prof.setLogin(up.getTmAddress().substring(0, up.getTmAddress().indexOf("@")));
        prof.setAddress(up.getTmAddress());
        prof.setPublicKey(up.getPublicKey());
        prof.setSkillLevelAdmin(up.getSkillLevelAdmin());

        return prof;
    } // end of getFromUserParam method


    /**
     * Writes Integer 0 into the slot the reader discards. The skill level is autoboxed, so the
     * reader's Integer cast succeeds.
     */
    @Override
    public void putToObjectStream(ObjectOutputStream oos) {
        try {
            oos.writeObject(version);
            oos.writeObject(name);
            oos.writeObject(login);
            oos.writeObject(publicKey);
            oos.writeObject(0);
            oos.writeObject(defaultIS);
            oos.writeObject(getSkillLevelAdmin());
        } catch (IOException e) {
            System_Out_Display.addSaveError("userProfile.putToObjectStream: error in profile.putToObjectStream " + e.toString());
        }
    }

    /**
     * Shows only the login and address, for example "USER [bob, bob@site]", which is what the base
     * read methods log as the read profile.
     */
    @Override
    public String toString() {
        String s = "USER [";
        s = s + login + ", " + defaultIS + "]";
        return s;
    }
} // end of userProfile class
