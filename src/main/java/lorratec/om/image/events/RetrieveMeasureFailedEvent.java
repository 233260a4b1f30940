/*
 * Event raised by a MeasureManager that carries a study identifier; both are stored as given,
 * without checks.
 */
package lorratec.om.image.events;

import lorratec.db.ElMM;
import lorratec.measure.tmr.MeasureManager;
import lorratec.util.event.Event;

public class RetrieveMeasureFailedEvent extends Event<MeasureManager>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Not final, yet nothing here changes it after construction.
	 */
	private ElMM.StudyIdentifier studyIdentifier;

	public RetrieveMeasureFailedEvent(MeasureManager source, ElMM.StudyIdentifier studyIdentifier)
	{
		super(source);
		this.studyIdentifier = studyIdentifier;
	}

	public ElMM.StudyIdentifier getStudyIdentifier()
	{
		return studyIdentifier;
	}
}
