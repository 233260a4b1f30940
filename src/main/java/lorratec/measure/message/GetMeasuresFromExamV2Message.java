/*
 * Message with the same layout as the JSON variant: study identifier in slot 0, isFromTmr flag in
 * slot 1, read back by position.
 */
package lorratec.measure.message;

import lorratec.db.ElMM;
import lorratec.net.Message;

public class GetMeasuresFromExamV2Message extends Message{
	
	private static final long serialVersionUID = -8355458734176758001L;

	public GetMeasuresFromExamV2Message(ElMM.StudyIdentifier identifier, boolean isFromTmr) {
		put(identifier);
		put(isFromTmr);
	}

	public ElMM.StudyIdentifier getStudyIdentifier() {
		return (ElMM.StudyIdentifier)get(0);
	}

	public boolean isFromTmr() {
		return (Boolean) get(1);
	}

}
