/*
 * Lists the states a query server can report, each paired with a fixed integer code from 0 to 5
 * returned by getValue.
 */
package lorratec.enums;

/**
 * Allowable Query server startus
 *
 */
public enum QueryServerStatus 
{

	STATUS_NOT_RUNNING(0) ,

	STATUS_QUERYING_DOCIDS(1) ,

	STATUS_QUERYING_HEADERS(2) ,

	STATUS_QUERY_PARTIALLY_ARRIVED(3) ,

	STATUS_QUERY_SUCCEEDED(4) ,

	STATUS_QUERY_ERROR(5) ;
	
	private int value ;
	
	private QueryServerStatus( int value )
	{
		this.value = value ;
	}
	
	public int getValue () { return value ; }
}
