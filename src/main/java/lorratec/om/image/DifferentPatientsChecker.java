package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.db.Patient;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.IEventProducer;
import lorratec.util.event.WeakEventListener;

/**
 * This class is used to detect if there is different patients opened and to give to the Viewer something
 * to consult about the opened patients list.
 * Registering a {@link IEventListener} in this class, you will be notified if the opened patients list is changed.
 * This class is registered as listener into {@link ViewerManager} event producer. The warning is enabled
 * according to the "warningForSeveralPatientsOpenedViewers" application property.
 * @see thisLorratecApplication
 *
 */
public class DifferentPatientsChecker implements IEventListener {

  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
  
  private static final String PATIENT_WARNING_PROPERTY_NAME = "warningForSeveralPatientsOpenedViewers";
  
  /**
   * Separator used into {@link DifferentPatientsChecker#formatPatientsList()}
   */
  public static final String PATIENT_LIST_SEPARATOR = " :: ";
  
  /**
   * Correspond to the "warningForSeveralPatientsOpenedViewers" application property.
   * True by default.
   */
  private boolean warningActivated = true;
  
  /**
   * True if {@link DifferentPatientsChecker#updateAndCheckPatientList()} detects
   * viewers opened for different patients. Initialize to False.
   */
  private boolean differentPatientsOpened;
  
  /**
   * <p> List of patients who have dicom opened in ViewerFrames
   * </p>
   */
  private List<Patient> patients = new ArrayList<Patient>();
  
  /**
   * <p> EventProducer of this checker. When event is received, it is always a
   * DifferentPatientsEvent
   * </p>
   */
  private IEventProducer eventProducer;
  
  /**
   * Registers a {@link WeakEventListener} of it self into {@link ViewerManager#getEventProducer()}.
   */
  public DifferentPatientsChecker() {
    eventProducer = new DefaultEventProducer();
    // Read once at construction; changing the property later has no effect on this instance.
    warningActivated = thisLorratecApplication.getBooleanProperty(PATIENT_WARNING_PROPERTY_NAME, true);
    
    if (!warningActivated) {
      LOGGER.info("DifferentPatientsWarning: warningForSeveralPatientsOpenedViewers is disabled");
    }
    
    // Registered through a weak wrapper, so the viewer manager does not keep this checker alive by
    // itself.
    ViewerManager.getEventProducer().addEventListener(new WeakEventListener(this));
  }
  
  /**
   * Clear current patient list, reinitialize "warning detected", reload
   * updated patient list from {@link ViewerManager#getCurrentlyOpenedPatients()}
   * and if a warning is detected log it. 
   */
  public void updateAndCheckPatientList() {
    // Clears the old list before it is replaced; when the manager returns a shared list, the list
    // kept by the manager is emptied too.
    patients.clear();
    differentPatientsOpened = false;
    
    // Only more than one patient counts as different patients; zero or one leaves the flag false.
    patients = ViewerManager.getCurrentlyOpenedPatients();
    if (patients.size()>1) {
      differentPatientsOpened = true;
      // The warning is logged even when warningActivated is false; the flag is only reported
      // through isWarningActivated.
      LOGGER.warn("There are viewers opened for different patients: "+formatPatientsList());
    }
    
    // Fired on every update, including when only one patient is open. Listeners get a copy, so
    // later changes here do not reach them.
    eventProducer.fireEvent(new DifferentPatientsEvent(new ArrayList<Patient>(patients)));
  }
  
  /**
   * <p>
   * Returns a formatted list of patients opened: Each one separated by
   * {@link DifferentPatientsChecker#PATIENT_LIST_SEPARATOR}
   * </p>
   * 
   * @return formatted patients list
   */
  public String formatPatientsList() {
    StringBuilder strList = new StringBuilder();
    for (Patient patient : patients) {
      // The separator goes before every name, so two patients A and B give " :: A :: B" with a
      // leading separator.
      strList.append(PATIENT_LIST_SEPARATOR + patient.getFormattedName());
    }
    return strList.toString();
  }

  /**
   * @return true if warningForSeveralPatientsOpenedViewers is activated
   */
  public boolean isWarningActivated() {
    return warningActivated;
  }

  /**
   * @return true if {@link DifferentPatientsChecker#updateAndCheckPatientList()} has detected different
   * patients opened
   */
  public boolean areDifferentPatientsOpened() {
    return differentPatientsOpened;
  }
  
  /**
   * <p>
   * Adds an {@link IEventListener} to an {@link IEventProducer}. When a this
   * checker detects different patients opened, it fires a new Event.
   * </p>
   * 
   * @param listenerToAdd
   */
  public void addListener(IEventListener listenerToAdd) {
    this.eventProducer.addEventListener(listenerToAdd);
  }
  
  /**
   * <p>
   * This method will be called when an event will be catch from the viewers
   * manager. If there is an event of type {@link ViewerManager.NewViewerEvent} or {@link ViewerManager.RemoveViewerEvent}
   * this method will call {@link DifferentPatientsChecker#updateAndCheckPatientList()}.
   * Else it will do nothing.
   * </p>
   * 
   * @param event
   */
  @Override
  public void eventReceived(Event<?> event) {
    // Only viewer add and remove events start a new check; all other events are ignored.
    if (event instanceof ViewerManager.NewViewerEvent || event instanceof ViewerManager.RemoveViewerEvent) {
      updateAndCheckPatientList();
    }
  }
}
