package lorratec.service.interfaces;

import lorratec.net.Message;

/**
 * This message is a string containing the patientId
 * and a string containing the studyId
 */
public class GetWinscribeReportMessage extends Message
{

  private static final long serialVersionUID = 6809012066715301722L;

  /**
   * Constructor
   * @param sessionIdentifier Session id
   * @param patientId Patient id
   * @param studyId Study id
   */
  public GetWinscribeReportMessage(String sessionIdentifier, String patientId, String studyId)
  {
    // Slots are patient id at 0 and study id at 1; the getters depend on this order.
    super(sessionIdentifier);
    put(patientId);
    put(studyId);
  }

  /** Accessor */
  public String getPatientId()
  {
    return (String) get(0);
  }
  
  /** Accessor */
  public String getStudyId()
  {
    return (String) get(1);
  }
}
