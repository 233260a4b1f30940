/*
 * An event that carries a user name. The constructor is private, so events are built only through
 * createHasLoginPwd, which sets the source and stores the given name.
 */
package lorratec.net;

import lorratec.util.event.Event;

public class LoginEvent extends Event
{
	public String getUsername()
	{
		return username;
	}

	//====================================================================================
	// Methods

	public static Event createHasLoginPwd(Object source, String username)
	{
		LoginEvent event = new LoginEvent(source);
		event.username = username;
		return(event);
	}

	//====================================================================================
	// Members
	
	private String username = null;

	//====================================================================================
	// Constructor(s)
	
	private LoginEvent(Object source) 
	{
		super(source);
	}

}
