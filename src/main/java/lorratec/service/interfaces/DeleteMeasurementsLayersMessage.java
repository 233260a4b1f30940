/*
 * Hop-stoppable message that keeps an array of database identifiers in an instance field rather
 * than in the positional data. createClone passes the same array reference to a new instance and
 * copies the stop flag.
 */
package lorratec.service.interfaces;

import lorratec.net.HopStoppableMessage;

public class DeleteMeasurementsLayersMessage extends HopStoppableMessage
{

	private static final long serialVersionUID = 201005031633L;

	private String[] dbIdentifiers;

	public DeleteMeasurementsLayersMessage(String[] dbIdentifiers)
	{
		setDbIdentifiers(dbIdentifiers);
	}

	private void setDbIdentifiers(String[] dbIdentifiers)
	{
		this.dbIdentifiers = dbIdentifiers;
	}

	public String[] getDbIdentifiers()
	{
		return dbIdentifiers;
	}

	@Override
	public DeleteMeasurementsLayersMessage createClone()
	{
		DeleteMeasurementsLayersMessage dmlm = new DeleteMeasurementsLayersMessage(dbIdentifiers);
		// Carries the original's stop state over to the clone.
		dmlm.setMustStop(super.mustStopHopping());
		return dmlm;		
	}

}
