/*
 * Carries a user's local properties to the server for one site. The constructor turns each
 * non-null map value into a UserProperty owned by USER. It then puts the user, that new list and
 * the site into slots 0, 1 and 2, which the getters read back.
 */
package lorratec.service.interfaces;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lorratec.db.UserIdentification;
import lorratec.generic.LorratecProperty;
import lorratec.generic.userPreferences.UserProperty;
import lorratec.net.Message;

/**
 * Message for saving user preferences on server
 */
public class SaveUserPropertiesOnServerMessage extends Message
{
	static final long	serialVersionUID	= 123456L;

	public SaveUserPropertiesOnServerMessage(UserIdentification ui, Map<String, LorratecProperty> localUserProperties, String site)
	{
		List<UserProperty> properties2save = new ArrayList<UserProperty>();
		// Map keys are dropped and null values are skipped, so a map of three entries with one
		// null value yields a list of two. A null map throws NullPointerException.
		for(LorratecProperty prop : localUserProperties.values())
		{
			if (prop != null)
				properties2save.add(new UserProperty(prop, UserProperty.UserPropertyOwner.USER,""));	
		} // for(localUserProperties)
		put(ui);
		put(properties2save);
		put(site);
	}

	@SuppressWarnings("unchecked")
	public List<UserProperty> getProperties()
	{
		return (List<UserProperty>)get(1);
	}

	public UserIdentification getUserIdentification()
	{
		return (UserIdentification)get(0);
	}

	public String getSite() {
		return (String)get(2);
	}

}
