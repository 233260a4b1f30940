/*
 * Asks for the community send status of one study. Its only payload is the study identifier, read
 * back from slot 0, and no ident is passed to the superclass.
 */
package lorratec.service.interfaces;

import lorratec.db.ElMM;
import lorratec.net.Message;

public class RetrieveStudyCommunitySendStatusMessage extends Message
{
	private static final long	serialVersionUID	= 6809012066715301722L;

	public RetrieveStudyCommunitySendStatusMessage(ElMM.StudyIdentifier studyIdentifier)
	{
		super.put(studyIdentifier);
	} // RetrieveStudyCommunitySendStatusMessage(StudyIdentifier)

	public ElMM.StudyIdentifier getStudyIdentifier()
	{
		return (ElMM.StudyIdentifier)get(0);
	} // getStudyIdentifier()
}
