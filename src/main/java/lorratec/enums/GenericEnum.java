package lorratec.enums;

/**
 * Implementations expose a string form instead of the stored value.
 */
public interface GenericEnum 
{
	/**
	 * Returns the value of the enum; must hide the real value internally stored
	 * 
	 * @return String representing the object enum is refered in 
	 */
	public String getValue () ;
}
