/*
 * MPR export kinds, each with the lowercase text used to select it from an application property.
 */
package lorratec.om.image.export;

import lorratec.generic.thisLorratecApplication;

public enum MprExportType
{
	PARALLEL("parallel"),
	RADIAL("radial"),
	CURVED("curved");

	private final String propertyValue;

	MprExportType(String propertyValue)
	{
		this.propertyValue = propertyValue;
	}

	public String getPropertyValue()
	{
		return propertyValue;
	}
	public static MprExportType readFromProperty(String typeProperty)
	{
		// Matching ignores case and surrounding spaces, and any unknown value falls back to
		// PARALLEL. For example, " Radial " gives RADIAL.
		String properties = thisLorratecApplication.getProperties(typeProperty).trim();
		for (MprExportType type : values())
		{
			if (properties.equalsIgnoreCase(type.getPropertyValue()))
			{
				return type;
			}
		}
		return PARALLEL;
	}
}
