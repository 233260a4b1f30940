/*
 * Extends Message with a flag that marks it as no longer to be relayed. Both constructors clear
 * the flag, stopHopping sets it, and mustStopHopping reads it back through the private getter.
 */
package lorratec.net;

public abstract class HopStoppableMessage 
extends Message
{
	private static final long serialVersionUID = 201005031211L;

	private boolean mustStop;

	public HopStoppableMessage(String sessionId)
	{
		super(sessionId);
		setMustStop(false);
	}		
	
	public HopStoppableMessage()
	{
		setMustStop(false);
	}

	public abstract HopStoppableMessage createClone();
		
	/** 
	 * Marque le message pour qu'il ne soit plus relayé.
	 * */
	public void stopHopping()
	{
		setMustStop(true);			
	}
	
	/** Voir HopStoppableMessage#stopHopping */
	public boolean mustStopHopping()
	{
		return isMustStop();
	}
	
	protected void setMustStop(boolean mustStop)
	{
		this.mustStop = mustStop;
	}

	private boolean isMustStop()
	{
		return mustStop;
	}
}
