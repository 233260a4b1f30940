package lorratec.entity.tmp;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Vector;

import lorratec.db.Doctor;
import lorratec.db.Patient;
import lorratec.db.TmRequest;

/**
 * Remote interface the TMPC client uses to query and change the server's queues, media, patients
 * and referring physicians.
 */
public interface TMPCInterface extends Remote {

    /**
     * @return the vector of queues, one queue being a Vector ('table') [1xn] of string queueName, tmLayoutName_
     */
    Vector getQueueDescription() throws RemoteException;

    /**
     * @return the vector of queue state, one state being a Vector ('table') [1xn] of string queueName, filterName, elLabelId, elementUid_Taken, ...
     */
    Vector getQueueState() throws RemoteException;

    /**
     * @return a Vector of TMPFilter
     */
    Vector getFiltersVector() throws RemoteException;

    /**
     * basically returns a vector with layoutNames
     */
    Vector getLayoutLightsVector() throws RemoteException;

    /**
     * @return A Vector describing the referring physicians
     */
    Vector getReferringPhysiciansVector() throws RemoteException;

    /**
     * @return a Hashtable with thoes keys:<UL>
     * <LI>	PUBLISHING_LANGUAGES_LABELS -> Vector of strings each one reprensenting a language
     * <LI>	ANONYMIZATION_POSSIBILITES_VIEW -> Vector of Vector (grids) of String [s1.j=""/"n/a"]
     * <LI> SCHEDULED_MAI -> Vector of scheduled MAI : ie. Vector of triple [mail.mailAddress, mail.mailId, mail.submissionTime]
     * <LI> PATIENT_ID -> Vector of patients' IDs (infos: their patientNames)
     * <LI> PATIENT_NAME -> Vector of patients' IDs (infos: their patientIds)
     * </UL>
     */
    Hashtable getAdditionalReferringInformation() throws RemoteException;

    /**
     * @see TmRequest.REQUEST_TYPE_UNKNOWN_REFERRINGS
     * @return a Vector of UnknownReferring objects (immutable)
     */
    Vector getUnknownReferrings() throws RemoteException;

    /**
     * @see TmRequest.REQUEST_TYPE_GET_PUBLISHING_LANGUAGES
     * @return a Vector of String, for the publishing languages
     */
    Vector getPublishingLanguages() throws RemoteException;

    /**
     * Get the infos about every property
     * @return an array of string ([3][number_of_cfg_parameters]) containing in each dimension: the family, the parameter name and subKeyer (ie. tMComputer)
     */
    String[][] getProperties() throws RemoteException;

    /**
     * Ask for a new TM status (data, queues and state)
     * @param sessionId
     * @param request
     * @param queueStates
     * @return a coded TMPCRefreshMessage
     */
    TMPCRefreshMessage refresh (String sessionId, TmRequest request, Vector queueStates) throws RemoteException;

    /**
     * Refreshes the current queues' states
     * @return a new answer (refreshed) to the getQueueState
     */
    TMPCRefreshMessage refreshQueues(String sessionId, int maxNumberOfMedia, Vector queueStates) throws RemoteException;

    /**
     * @param sessionId
     * @param elementIDs
     * @return the actual definition of each element in the queue
     */
    Vector getElements(String sessionId, Vector elementIDs) throws RemoteException;

    /**
     * Selects the media to print from the two given values.
     */
    void printMedia (int mostSignificantBuf, int lastFileNumberOfMedia) throws RemoteException;

    /**
     * sends the new media and returns the media generated
     *
     * @param mediaInCreation the description of the media to create
     */
    Vector<Integer> newMedia(MediaInCreationInfo mediaInCreation) throws RemoteException;

    /**
     *
     * @param deletedMediaTablePosition the position in the media table of the media to which the elements have to be removed
     * @param elementsToDelete is a vector of vector of String: s1.j==elId
     */
    void removeElementsFromMedia (int deletedMediaTablePosition, Vector elementsToDelete) throws RemoteException;

    /**
     *
     * @param addedMediaTablePosition the position in the media table of the media to which the elements have to be added
     * @param elementsToAdd the elements to add
     */
    void addElementsIntoMedia(int addedMediaTablePosition, Vector elementsToAdd) throws RemoteException;

    /**
     * Media, patients and referring physicians are given by their position in the tables the
     * client last received, so a refresh between reading a table and calling here can make a
     * position point to another row.
     */
    void setReferringPhysicianForMedia (int mediaTablePosition, int newReferringTablePosition) throws RemoteException;

    void setNumberOfCopiesForMedia (int mediaTablePosition, int newNumberOfCopies) throws RemoteException;

    void deletePatient (int patientTablePosition) throws RemoteException;

    void deleteMedia (int mediaTablePosition) throws RemoteException;

    void suspendMedia (int mediaTablePosition) throws RemoteException;

    /**
     * @param mergingPatientPosition the patient to be merged with
     * @param mergedPatientPosition the patient disappearing
     * @param newPatient_tcs != null : the new patient data,
     *                       == null : no other change
     */
    void mergePatients(int mergingPatientPosition, int mergedPatientPosition, Patient newPatient_tcs) throws RemoteException;

    /**
     * @param selectedMediaTablePosition
     * @param queueTablePosition
     */
    void moveToTopOfQueue(int selectedMediaTablePosition, int queueTablePosition) throws RemoteException;

    /**
     * allows the TMPC to modify a unknownReferring
     * @see TmRequest.REQUEST_TYPE_UPDATE_UNKNOWN_REFERRING;
     */
    void updateUnknownReferring(UnknownReferring unknownReferring) throws RemoteException;
    
    /**
     * Returns an Object, so callers must cast the result to the expected type.
     */
    Object updateReferring(Doctor aDoctorStruct, Vector aNewValues) throws RemoteException;

}
