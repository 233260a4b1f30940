/*
 * Lists the MIP modes, each pairing a translated name with a fixed untranslated value used to
 * store the mode as a property; toString returns the translated name for display.
 */
package lorratec.om.image;

import lorratec.util.Language;

public enum MipMethod
{
	/**
	 * Names are translated once, when the constants are first initialised.
	 */
	MIP_NONE(Language.translate("Disabled"),"Disabled"),
	MIP_MAXIMUM(Language.translate("Maximum"),"Maximum"), 		MIP_MINIMUM(Language.translate("Minimum"),"Minimum"), 		MIP_AVERAGE(Language.translate("Average"),"Average");
	
	private final String nickname;
	private final String propertyValue;
	
	public String toString()
	{
		return nickname;
	}
	
	MipMethod(String nickname,String propertyValue)
	{
		this.nickname = nickname;
		this.propertyValue = propertyValue;
	}
	
	/**
	 * @return String representation of this enum used as a property value
	 */
	public String getPropertyValue()
	{
		return propertyValue;
	}
}
