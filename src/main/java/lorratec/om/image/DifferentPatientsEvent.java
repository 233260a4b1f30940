package lorratec.om.image;

import java.util.List;

import lorratec.db.Patient;
import lorratec.util.event.Event;

/**
 * This class is an {@link Event}. Fired by {@link DifferentPatientsChecker} each time the opened
 * patients list is updated.
 * The checker passes a copy of its current patients list.
 *
 */
public class DifferentPatientsEvent extends Event<List<Patient>> {

  /**
   * Initialize the event with the given patients list
   * @param patientList list carried by the event
   */
  public DifferentPatientsEvent(List<Patient> patientList) {
    // The list is stored as given; DifferentPatientsChecker always passes a fresh copy.
    super(patientList);
  }
}
