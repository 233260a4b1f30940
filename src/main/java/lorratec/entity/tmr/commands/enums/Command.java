/*
 * Ties each command constant to a fixed integer code read back through getValue; NONE carries -1.
 */
package lorratec.entity.tmr.commands.enums;

public enum Command 
{
	NONE(-1),
	CLOSE(6),
	SEND(7),
	ERASE_IN_MEMORY(8),
	LOAD_THUMBS(13),
	PREVIEW_DOCUMENTS(18);
	
	private int value;
	Command (int value)
	{
		this.value = value;
	}
	public int getValue ()
	{
		return value;
	}
}
