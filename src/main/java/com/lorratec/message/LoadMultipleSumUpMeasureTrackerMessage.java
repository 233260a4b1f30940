package com.lorratec.message;

import com.lorratec.model.MeasureTrackerDataModel;

import java.util.List;
import java.util.Map;

import lorratec.db.Patient;
import lorratec.net.Message;

/**
 * The LoadMultipleSumUpMeasureTrackerMessage class is the message used to transmit to the DaoBam the informations
 * needed to retrieve the MeasureTrackers for a whole list of Patients.<BR>
 * <BR>
 * <B>Note that this Message is also used to transmit the <code>Patient</code> along with the corresponding
 * <code>MeasureTrackerDataModel</code> list, which can then be displayed to the user.</B>
 * 
 */
public class LoadMultipleSumUpMeasureTrackerMessage extends Message {

    /** The default serial UID. */
    private static final long serialVersionUID = 3280605415556791774L;

    /**
     * Constructor of the LoadMultipleSumUpMeasureTrackerMessage message.
     * 
     * @param docIds The list of document ids to check.
     * @param fromTMR <code>true</code> if we need to manage TMR content.
     * @param result the initialized Map containing the Patients as keys, with the list of MeasureTracker
     *        (initially empty) as values.
     * @param managementPermission <code>true</code> if the MeasureTrackerManagement action can be executed,
     *        <code>false</code> otherwise.
     * @param lastUsedResult the initialized Map containing the lastly used MeasureTracker per patient for this client
     *        instance
     * @param userInstanceUid the userInstanceUID of the user that requests data.
     */
    @SuppressWarnings("unchecked")
    public LoadMultipleSumUpMeasureTrackerMessage(final List<String> docIds, final boolean fromTMR,
            final Map<Patient, List<MeasureTrackerDataModel>> result, final boolean managementPermission,
            final Map<Patient, MeasureTrackerDataModel> lastUsedResult, final String userInstanceUid) {
        // Slots: 0 doc ids, 1 fromTMR, 2 result map, 3 permission, 4 last used map, 5 user uid, 6
        // remote search flag, which starts as false.
        super();
        if (docIds == null) {
            throw new IllegalArgumentException("The provided list of doc ids to check cannot be null !");
        }
        put(docIds);
        put(Boolean.valueOf(fromTMR));
        put(result);
        put(Boolean.valueOf(managementPermission));
        put(lastUsedResult);
        put(userInstanceUid);
        put(Boolean.valueOf(false)); // whether the request is for a remote search or not
    }

    /**
     * @return The List containing the doc ids to load.
     */
    @SuppressWarnings("unchecked")
    public List<String> getDocIds() {
        return (List<String>) get(0);
    }

    /**
     * @return <code>true</code> if we need to manage TMR content.
     */
    public boolean isFromTMR() {
        return ((Boolean) get(1)).booleanValue();
    }

    /**
     * @return The Map containing the informations that the server needs to send back the results to the client : the
     *         Patients with their MeasureTrackerDataModel lists.
     */
    @SuppressWarnings("unchecked")
    public Map<Patient, List<MeasureTrackerDataModel>> getMeasureTrackerDataModels() {
        return (Map<Patient, List<MeasureTrackerDataModel>>) get(2);
    }

    /**
     * Specifies whether this message is meant for a remote search. The flag is inserted at the 6th (0-based index)
     * position in the list of parameters.
     * 
     * @param remoteSearch <code>true</code> if the request is for a remote search, <code>false</code> otherwise.
     */
    public void isForRemoteSearch(final boolean remoteSearch) {
        // This inserts at 6 rather than replacing, so the original false shifts to 7 while get(6)
        // reads the new value; calling it again adds another slot each time.
        insertAt(Boolean.valueOf(remoteSearch), 6);
    }

    /**
     * @return The boolean indicating if the MeasureTrackerManagement action can be executed, or not. Is
     *         <code>false</code> if it doesn't need to be executed.
     */
    public boolean getManagementPermission() {
        // The constructor always puts seven items, so these size guards only matter for shorter
        // messages.
        if (size() < 4) {
            return false;
        }
        return ((Boolean) get(3)).booleanValue();
    }

    /**
     * @return the lastly used measureTrackers by this client instance (mapped by Patients)
     */
    @SuppressWarnings("unchecked")
    public Map<Patient, MeasureTrackerDataModel> getLastUsedMeasureTrackerDataModels() {
        if (size() < 4) {
            return null;
        }
        return (Map<Patient, MeasureTrackerDataModel>) get(4);
    }

    /**
     * @return the userInstanceUID of the user that request data.
     */
    public String getUserInstanceUid() {
        if (size() >= 5) {
            // Only a String is returned; any other object in slot 5 yields null.
            final Object result = get(5);
            if (result instanceof String) {
                return (String) result;
            }
        }
        return null;
    }

    /**
     * @return <code>true</code> if the request is for a remote search, <code>false</code> otherwise.
     */
    public boolean forRemoteSearch() {
        if (size() >= 6) {
            return ((Boolean) get(6)).booleanValue();
        }
        return false;
    }
}
