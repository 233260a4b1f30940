package lorratec.entity.tms.dailyactions.common;

/**
 * SendingStatus is an enumeration to store the different status code
 * that a sending operation can get.
 * The message is an optional message for the log history.
 * 
 */
public enum SendingStatus
{
	/**
	 * The numeric codes are stored in the Prefetcher table's status column and matched by queries,
	 * so changing them breaks comparisons with existing rows.
	 */
	STATUS_OK	(0),
	STATUS_KO	(1);
	
	private int 	statusCode;
	/**
	 * Enum constants are shared instances, so a message set here is seen by every user of the
	 * constant until it is overwritten.
	 */
	private String  message;
	
	/**
	 * Constructor
	 * 
	 * @param code
	 * 			the status code
	 */
	SendingStatus(int code)
	{
		this.statusCode = code;
	}

	/**
	 * getCode 
	 * 
	 * It provide all code associated for this enumeration
	 * 
	 * @return
	 *       the status code
	 */
	public int getCode() 
	{
		return statusCode;
	}
	
	/**
	 * Return the message related to this status
	 * 
	 * @return
	 * 			the message related to this status
	 */
	public String getMessage()
	{
		return message;
	}
	
	/**
	 * Set a message to the status
	 * 
	 * @param msg
	 * 			the message
	 */
	public void setMessage(String msg)
	{
		this.message = msg;
	}
}
