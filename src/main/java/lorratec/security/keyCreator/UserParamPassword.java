package lorratec.security.keyCreator;

import lorratec.db.UserParam;

/**
 * Used across the KeyCreator utility.
 * Bundles the user details with the login and the password of the user, which KeyCreator needs to encrypt the private key.
 */
public class UserParamPassword
{
	private String login = null;
	private String password = null;
	private UserParam userParam  = null;
	
	public UserParamPassword(String login, String pwd, UserParam param)
	{
		this.login = login;
		this.password = pwd;
		userParam = param;
	}
	
	public String getLogin()
	{
		return login;
	}

	public String getPassword()
	{
		return password;
	}

	public UserParam getUserParam()
	{
		return userParam;
	}
}
