/*
 * Presents one UserProperty as an IStringProperties whose five names map to its id, name, value,
 * comment and site.
 */
package lorratec.generic.userPreferences;

import java.util.Vector;

import lorratec.util.properties.IStringProperties;
import lorratec.util.properties.PropertiesException;

public class UserPropertyPropertiesAdapter implements IStringProperties {

	private UserProperty property;
	
	public UserPropertyPropertiesAdapter(UserProperty property) {
		this.property = property;
	}

	@Override
	public Vector<String> getAvailablePropertyNames() {
		Vector<String> result = new Vector<String>();
		result.add("id");
		result.add("name");
		result.add("value");
		result.add("comment");
		result.add("site");
		return result;
	}

	@Override
	public Object getPropertyValue(String prop) throws PropertiesException {
		// An unknown name falls through to an empty string instead of throwing
		// PropertiesException.
		switch (prop) {
		case "id": 		return property.getId();	
		case "name": 	return property.getName();	
		case "value": 	return property.getValue();	
		case "comment": return property.getComment();
		case "site": 	return property.getSite();	
		default: 
		}
		return "";
	}

	@Override
	public String getCategory() {
		// The category is the fixed string "preset" for every wrapped property.
		return "preset";
	}

}
