package lorratec.db;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.Vector;

import org.apache.commons.lang3.builder.HashCodeBuilder;

import lorratec.generic.userPreferences.UserInstance;
import lorratec.util.FileUtilities;

/**
 * User identification object.
 * Contains 1 or 2 pieces of information: the user id and possibly the user instance login.
 * User identification makes a link to user privileges which are stored in user instance objects.
 * Admin user identification is a case where user name and user instance login are both null but the object is not null... 
 */
public class UserIdentification implements Serializable {
	private static final long serialVersionUID = 123456L;
	private static final String serialTagName = UserIdentification.class.getName();

	private String userId;
	private String userInstanceLogin;
	private boolean isAdmin;
	private Boolean isUserAllowedToSeeAllImages = null;
	
	public UserIdentification(String userId, String userInstanceLogin) {
		super();
		this.userId = userId;
		this.userInstanceLogin = userInstanceLogin;
		this.isAdmin = false;
	}

	public UserIdentification(String userId) {
		super();
		this.userId = userId;
		this.userInstanceLogin = null;
		this.isAdmin = false;
	}

	/**
	 * isAdmin keeps its default of false.
	 */
	public UserIdentification(UserInstance user) {
		super();
		this.userId = user.getGroupLogin();
		this.userInstanceLogin = user.getLogin();
	}

	/**
	 * Rebuilds from the layout of getVectorFromData: id, instance login, admin flag. Elements of
	 * the wrong type are read as null or skipped; a null or empty vector gives null.
	 */
	public static UserIdentification buildObjectFromVector(Vector serializedObject) {
		if (serializedObject != null && ! serializedObject.isEmpty()) {
			String id=null;
			String instanceLogin=null;
			if (! serializedObject.isEmpty() && serializedObject.elementAt(0) instanceof String) {
				id = (String)serializedObject.elementAt(0);
			}
			if (serializedObject.size() > 1 && serializedObject.elementAt(1) instanceof String) {
				instanceLogin = (String)serializedObject.elementAt(1);
			}
			UserIdentification ui = new UserIdentification(id, instanceLogin);
			if (serializedObject.size() > 2 && serializedObject.elementAt(2) instanceof Boolean)
				ui.setIsAdmin((Boolean)serializedObject.elementAt(2));
			return ui;
		}
		return null;
	}

	public Vector getVectorFromData() {
		Vector result = new Vector();
		result.addElement(userId);
		result.addElement(userInstanceLogin);
		// The admin flag goes third so buildObjectFromVector can read it back.
		result.addElement(new Boolean(isAdmin));
		
		return result;
	}

	/**
	 * Gets the user identification object for the admin 
	 * @param isAdmin
	 */
	private UserIdentification(boolean isAdmin) {
		super();
		this.isAdmin = isAdmin;
	}

	public static UserIdentification getAdminUserIdentification() {
		return new UserIdentification(true);
	}

	public String getUserId() {
		return userId;
	}
	
	
	private void setUserId(String userId) {
		this.userId = userId;
	}
	
	public String getUserInstanceLogin() {
		return userInstanceLogin;
	}
	
	
	public boolean isAdmin() {
		return isAdmin;
	}
	
	public void setIsAdmin(boolean administratorPrivileges) {
		this.isAdmin = administratorPrivileges;
	}
	
	/**
	 * Creates a new user identification object that is normalized according to the application instance reference you are working with 
	 * @param tmsAddress application instance reference address (i.e. "203.0.113.10:3030")
	 * @return userIdentification
	 */
	public UserIdentification getNormalized(String tmsAddress) { 
		UserIdentification ui = new UserIdentification(
				UserParam.normalizeUserLoginName(userId, tmsAddress),
				this.userInstanceLogin
				);
		// The admin flag is copied because the two-string constructor always clears it.
		ui.setIsAdmin(this.isAdmin);
		return ui; 
	}

	/**
	 * Internal use : normalizes the current user identification object according to the application instance reference you are working with 
	 * @param tmsAddress application instance reference address (i.e. "203.0.113.10:3030")
	 */
	void normalize(String tmsAddress) { 
		this.setUserId(UserParam.normalizeUserLoginName(userId, tmsAddress));
	}

	
	public String toString() {
		return "#<UserIdentification \"" + getUserId() + "\"" + (getUserInstanceLogin()!=null ? " - \"" + getUserInstanceLogin() + "\"" : "") + ">";
	}
	
	/**
	 * Called for display purpose 
	 * @return User instance login if it exists else the user name of the user id login
	 */
	public String getDisplayedUserIdentification() {
		if (getUserInstanceLogin()!=null) return getUserInstanceLogin();
		return UserParam.getUserNameOfLogin(getUserId());
	}

	/**
	 * Sets whether the user may see all images
	 * @param isAllowed
	 */
	public void setUserIsAllowedToSeeAllImages(boolean isAllowed) { this.isUserAllowedToSeeAllImages = isAllowed; }
	/**
	 * Whether the user may see all images
	 * @return true if allowed, null if not set
	 */
	public Boolean isUserAllowedToSeeAllImages() { return this.isUserAllowedToSeeAllImages; }
	
	
	/**
	 * isUserAllowedToSeeAllImages is kept out of both hashCode and equals, so two users differing
	 * only in it are equal.
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 37)
			.append(this.isAdmin)
			.append(this.userId)
			.append(this.userInstanceLogin)
			.toHashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj==null) return false;
		if ( ! (obj instanceof UserIdentification) ) return false;
		
		UserIdentification userIdentification = (UserIdentification)obj;
		if ( this.isAdmin != userIdentification.isAdmin ) return false;
		if ( (this.userId == null && userIdentification.getUserId() != null) 
				|| (this.userId != null && ! this.userId.equals(userIdentification.getUserId())) ) 
			return false;
		if ( (this.userInstanceLogin == null && userIdentification.getUserInstanceLogin() != null) 
				|| (this.userInstanceLogin != null && ! this.userInstanceLogin.equals(userIdentification.getUserInstanceLogin())) ) 
			return false;
		return true;
	}

	//write object method
	private void writeObject(ObjectOutputStream oos) throws Exception{
		// The field order here must match readObject: userId, instance login, admin flag, all
		// between the tags.
		oos.writeObject(new TMSerialiser.TAG("s"+serialTagName));
		oos.writeObject(this.userId);
		oos.writeObject(this.userInstanceLogin);
		oos.writeObject(this.isAdmin);
		oos.writeObject(new TMSerialiser.TAG("e"+serialTagName));
	}

	//read object method
	private void readObject(ObjectInputStream ois) throws Exception{
		try {
			TMSerialiser.seek(ois, "s"+serialTagName);
			String serialTag = "e"+serialTagName;
			this.userId = (String)TMSerialiser.getNextObject(ois, serialTag);
			this.userInstanceLogin = (String)TMSerialiser.getNextObject(ois, serialTag);
			this.isAdmin = (Boolean)TMSerialiser.getNextObject(ois, serialTag);
			// Skips ahead to the end tag; reaching it raises EndTAGException, which is the normal
			// way out.
			TMSerialiser.seek(ois, serialTag);
		} catch (final EOFException eof) {
			throw new ClassNotFoundException("TAG ["+serialTagName+"] not found in input stream");
		} catch (final OptionalDataException od) {
			throw new ClassNotFoundException("TAG ["+serialTagName+"] not found in input stream");
		} catch (final TMSerialiser.EndTAGException et) {
			//expected
		} 
	}
	
	/**
	 * Reads the content of a file and checks if the file contains user identification data
	 * @param refFile
	 * @return the user identification read from the file
	 * @throws IOException
	 */
	public static UserIdentification readFromFile( final BufferedReader refFile ) throws IOException {
		String _userId = refFile.readLine();
		// Files without the header line are read as a single bare user id line.
		if ("#<UserIdentification>".equals(_userId)) {
			_userId = refFile.readLine();
			String userInstanceId = refFile.readLine();
			if ("null".equals(userInstanceId)) userInstanceId = null;
			String userisAdmin = refFile.readLine();
			// An admin record drops the id and instance login lines it has just read.
			if ("admin".equals(userisAdmin))
				return new UserIdentification(true);
			return new UserIdentification(_userId, userInstanceId);
		} else {
			return new UserIdentification(_userId);
		}
	}

	/**
	 * Writes current object data to a file
	 * @param f
	 * @throws IOException
	 */
	public void writeToFile( final DataOutputStream f ) throws IOException {
		f.writeBytes("#<UserIdentification>"+FileUtilities.lineSeparator);
		f.writeBytes(getUserId()+FileUtilities.lineSeparator);
		// A null login is written as the text "null" and readFromFile reads it back as null.
		f.writeBytes(getUserInstanceLogin()+FileUtilities.lineSeparator);
		f.writeBytes((this.isAdmin ? "admin" : "notadmin") + FileUtilities.lineSeparator);
	}
	
}
