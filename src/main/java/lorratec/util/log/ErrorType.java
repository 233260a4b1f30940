package lorratec.util.log;

/**
 * The kinds of the messages of System_Out_Display, from the plain message to the emergencies.
 */
public enum ErrorType {
	/** A plain message, not kept */
	TYPE_MESSAGE,
	/** A message kept in the log */
	TYPE_SAVED_MESSAGE,
	/** A warning */
	TYPE_WARNING,
	/** An error */
	TYPE_ERROR,
	/** An emergency of low priority */
	TYPE_EMERGENCY_LOW_PRIORITY,
	/** An emergency */
	TYPE_EMERGENCY,
	/** An emergency of top priority */
	TYPE_EMERGENCY_TOP_PRIORITY,
	/** The end of an emergency */
	TYPE_EMERGENCY_CLEAR
}
