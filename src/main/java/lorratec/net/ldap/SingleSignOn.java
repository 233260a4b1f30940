package lorratec.net.ldap;

import java.io.File;

public final class SingleSignOn
{

	/**
	 * Runs once when the class loads, so the JAAS login config is set before any SSO login.
	 */
	static
	{
		// At initialization time, we set the login configuration file for the SSO
		File file = new File("cfg/single.sign.on.cfg");
		// Absolute path keeps the config reachable even if the working directory changes
		// afterwards.
		System.setProperty("java.security.auth.login.config", file.getAbsolutePath());
	}


	public static String getUserName()
	{
		return System.getProperty("user.name");
	}

}
