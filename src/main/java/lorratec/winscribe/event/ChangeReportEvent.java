/*
 * Event that carries a patient id, study id and template name next to its source. These are set
 * once in the constructor and have getters only, so they cannot change afterwards.
 */
package lorratec.winscribe.event;

import lorratec.util.event.Event;

public class ChangeReportEvent extends Event {

  private String template;
  private String patientId;
  private String studyId;

  public ChangeReportEvent(Object source,String patientId,String studyId,String template) {
    super(source);
    this.patientId=patientId;
    this.studyId = studyId;
    this.template = template;
  }
  public String getPatientId() {
    return patientId;
  }

  public String getStudyId() {
    return studyId;
  }

  public String getTemplate() {
    return template;
  }

}
