/*
 * Serializable identity keyed by a login and compared without regard to case. The static factories
 * build the list for the current session: the user's login plus a group login when one is set, an
 * entry named after the application for profiles other than entityProfile, or null. Serialization
 * writes the login between a start tag and an end tag built from the class name, and readObject
 * seeks those tags to recover it.
 */
package lorratec.om.label;

import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.List;
import java.util.Vector;

import lorratec.db.TMSerialiser;
import lorratec.db.UserIdentification;
import lorratec.db.UserParam;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.profile.entityProfile;
import lorratec.util.VectorUtilities;

public class LabelUser implements Serializable {
	/*========================================================================================================================
	 * Static members
	 */
	 // Streaming attributes
	static final long serialVersionUID = 123456;
	/**
	 * The fully qualified class name, prefixed with s or e to form the start and end tags in the
	 * stream.
	 */
	static final String serialTagName = LabelUser.class.getName();

	/*========================================================================================================================
	 * Private members
	 */
	private String login;

	/*========================================================================================================================
	 * Constructors
	 */
	public LabelUser() {
	}
	
	public LabelUser(String login) {
		super();
		this.login = login;
	}

    public LabelUser(UserIdentification userIdentification) {
        // The instance login wins when present; otherwise the login is looked up from the user id.
        if(userIdentification.getUserInstanceLogin()!=null){
            login=userIdentification.getUserInstanceLogin();
        }else {
            login=UserParam.getUserNameOfLogin(userIdentification.getUserId());
        }
    }

	/*========================================================================================================================
	 * Getters/Setters
	 */
	/**
	 * Gets login
	 *
	 * @return value of login
	 */
	public String getLogin() {
		return login;
	}

	/*========================================================================================================================
	 * Static methods
	 */
	public static List<LabelUser> createFromSession() {
		if (thisLorratecApplication.getCurrentUserInstance() != null) {
			return createFromUserInstance(thisLorratecApplication.getCurrentUserInstance());
		} else if (!(thisLorratecApplication.getProfile() instanceof entityProfile)) {
			// Without a user instance, profiles other than entityProfile get a single entry named
			// after the application.
			return VectorUtilities.newVector(new LabelUser(thisLorratecApplication.getName()));
		} else {
			// An entityProfile session without a user instance yields null, so callers must handle
			// a missing list.
			return null;
		}
	}
	
	public static List<LabelUser> createFromUserInstance(UserInstance userInstance) {
		if(userInstance!=null){
			LabelUser user = new LabelUser(userInstance.getLogin());
			LabelUser group = null;
			// A null or empty group login adds no group entry, so the result holds one or two
			// entries, with the user first.
			if (userInstance.getGroupLogin() != null && !userInstance.getGroupLogin().isEmpty()) {
				group = new LabelUser(userInstance.getGroupLogin());
			}
			Vector<LabelUser> result=new Vector<LabelUser>();
			result.add(user);
			if(group!=null){
				result.add(group);
			}
			return result;
		} else {
			return null;
		}
	}

	/*========================================================================================================================
	 * Override Object
	 */
public boolean equals(Object o) {
	if (this == o)
		return true;
	if (o == null || getClass() != o.getClass())
		return false;

	LabelUser labelUser = (LabelUser) o;

	// Logins match ignoring case, and two null logins are equal.
	if (login != null ? !login.equalsIgnoreCase(labelUser.login) : labelUser.login != null)
		return false;

	return true;
}

	public int hashCode() {
		if (login == null) {
			return 0;
		}
		// Case-insensitive hash, consistent with equals
		int hash = 0;
		for (int i = 0; i < login.length(); i++) {
			// Upper-casing and then lower-casing each character mirrors equalsIgnoreCase, so Bob
			// and BOB both hash to 97717.
			hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(login.charAt(i)));
		}
		return hash;
	}

	/*========================================================================================================================
	 * Serializing methods
	 */

	private void writeObject(ObjectOutputStream oos) throws Exception {
		oos.writeObject(new TMSerialiser.TAG("s"+ serialTagName));
		oos.writeObject(login);
		oos.writeObject(new TMSerialiser.TAG("e" + serialTagName));
	}

	private void readObject(ObjectInputStream ois) throws Exception {
		try {
			TMSerialiser.seek(ois, "s" + serialTagName);
			String serialTag = "e" + serialTagName;
			login = (String) TMSerialiser.getNextObject(ois, serialTag);
			TMSerialiser.seek(ois, serialTag);
		} catch (EOFException | OptionalDataException eof) {
			// A stream that ends before the tags are found surfaces as ClassNotFoundException
			// naming the tag.
			throw new ClassNotFoundException("TAG [" + serialTagName + "] not found in input stream");
		} catch (TMSerialiser.EndTAGException e) {
			; // End TAG is found, nothing to do here
		}
	}

	/**
	 * streamingMethod is not used; this writes the same tagged form as default serialization.
	 */
	public void writeToOOS(ObjectOutputStream oos, int streamingMethod) throws Exception {
		writeObject(oos);
	}

	public void fillFromOIS(ObjectInputStream ois, String version,
							String headerPath, int streamingMethod) throws Exception {
		// version, headerPath and streamingMethod are not used; the tagged form is always read.
		readObject(ois);
	}
	
	public String toString(){
		return "LabelUser:"+login;
	}
}
