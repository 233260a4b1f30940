package lorratec.db;

import java.io.Serializable;
import java.util.Date;

/**
 * A user account (or a group) of a server: its id in the User table, its name and its login
 * ("tmAddress", of the form user@server), with its reference server, public key, administration
 * skill level and language.
 */
public class UserParam implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String LOGIN_SEPARATOR = "@";

	private int userI;

	private String name;

	private String tmAddress;

	private String referenceTms;

	/**
	 * The array is stored and returned as given, not copied, so a caller's change to it shows
	 * here.
	 */
	private byte[] publicKey;

	/**
	 * A byte, so the level ranges from -128 to 127.
	 */
	private byte skillLevelAdmin;

	private String language;

	/** When a document last reached the user; tells whether a cached search is still valid. */
	private Date lastDocDate;

	/**
	 * The login with its server: a login without "@" gets "@" + server appended; a login that
	 * already names its server, or a null or empty server, leaves it as it is.
	 */
	public static String normalizeUserLoginName(String login, String server) {
		// Examples: ("bob", "srv") gives "bob@srv"; ("bob@a", "srv") gives "bob@a"; ("bob", "")
		// and ("bob", null) give "bob".
		if (login == null || login.contains(LOGIN_SEPARATOR) || server == null || server.isEmpty()) {
			return login;
		}
		return login + LOGIN_SEPARATOR + server;
	}

	/**
	 * The user part of a login: what comes before "@", or the whole login when it has no server.
	 */
	public static String getUserNameOfLogin(String login) {
		if (login == null) {
			return null;
		}
		// The first "@" splits the login, so "a@b@c" has the user "a".
		int separator = login.indexOf(LOGIN_SEPARATOR);
		return separator < 0 ? login : login.substring(0, separator);
	}

	/**
	 * The server part of a login: what comes after "@", or null when the login has no server.
	 */
	public static String getServerNameOfLogin(String login) {
		if (login == null) {
			return null;
		}
		int separator = login.indexOf(LOGIN_SEPARATOR);
		// With the first "@" as split, "a@b@c" has the server "b@c", and "bob@" has the empty
		// server "", not null.
		return separator < 0 ? null : login.substring(separator + 1);
	}

	public int getUserI() {
		return userI;
	}

	public void setUserI(int userI) {
		this.userI = userI;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTmAddress() {
		return tmAddress;
	}

	public void setTmAddress(String tmAddress) {
		this.tmAddress = tmAddress;
	}

	public String getReferenceTms() {
		return referenceTms;
	}

	public void setReferenceTms(String referenceTms) {
		this.referenceTms = referenceTms;
	}

	public byte[] getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(byte[] publicKey) {
		this.publicKey = publicKey;
	}

	public byte getSkillLevelAdmin() {
		return skillLevelAdmin;
	}

	public void setSkillLevelAdmin(byte skillLevelAdmin) {
		this.skillLevelAdmin = skillLevelAdmin;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public Date getLastDocDate() {
		return lastDocDate;
	}

	public void setLastDocDate(Date lastDocDate) {
		this.lastDocDate = lastDocDate;
	}

	@Override
	public String toString() {
		// The name alone, which may be null.
		return name;
	}
}
