package lorratec.service;

import java.io.Serializable;

import lorratec.profile.entityProfile;

/**
 * A server that searches can be sent to: the name shown to the user and the login by which the
 * server is reached. Two infos are equal when their logins are.
 */
public class RemoteSearchServerInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;

	private final String login;

	public RemoteSearchServerInfo(String name, String login) {
		this.name = name;
		this.login = login;
	}

	/**
	 * Builds the info of a server from its entity profile; without a profile the server is shown
	 * under its login.
	 */
	public static RemoteSearchServerInfo createFromProfile(String lorratecName) {
		entityProfile profile = entityProfile.findProfile(lorratecName);
		// Without a profile, or a name in it, the lorratec name is shown.
		String name = (profile != null && profile.getName() != null) ? profile.getName() : lorratecName;
		return new RemoteSearchServerInfo(name, lorratecName);
	}

	public String getName() {
		return name;
	}

	public String getLogin() {
		return login;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof RemoteSearchServerInfo)) {
			return false;
		}
		String otherLogin = ((RemoteSearchServerInfo) obj).login;
		// The name is ignored, so infos with the same login but different names count as the same
		// server in a set.
		return login == null ? otherLogin == null : login.equals(otherLogin);
	}

	@Override
	public int hashCode() {
		// Matches equals: a null login hashes to 0.
		return login == null ? 0 : login.hashCode();
	}

	@Override
	public String toString() {
		return name + " (" + login + ")";
	}
}
