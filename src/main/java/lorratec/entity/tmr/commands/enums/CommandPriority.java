/*
 * Ties each priority constant to an integer code read back through getValue; PRIORITY_UNSET
 * carries -1, below PRIORITY_LOW's 0.
 */
package lorratec.entity.tmr.commands.enums;

public enum CommandPriority 
{
	PRIORITY_UNSET(-1),
	PRIORITY_LOW(0),
	PRIORITY_NORMAL(1);
	
	private int value;
	CommandPriority (int value)
	{
		this.value = value;
	}
	public int getValue ()
	{
		return value;
	}
}
