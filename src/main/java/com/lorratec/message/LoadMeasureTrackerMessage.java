package com.lorratec.message;

import com.lorratec.model.MeasureTrackerDataModel;

import lorratec.db.Patient;
import lorratec.net.Message;

/**
 * The LoadMeasureTrackerMessage class contains the informations that the client needs to transmit
 * to the DaoBam to load into memory the MeasureTrackers related to a Patient.
 * 
 */
public class LoadMeasureTrackerMessage extends Message {

    /** The serial UID. */
    private static final long serialVersionUID = 8038838248741083271L;

    /**
     * Constructor for the LoadMeasureTrackerMessage.<BR>
     * Throws an IllegalArgumentException if the Patient argument is null
     * 
     * @param patient The patient for which we want the MeasureTracker.
     * @param fromTMR <code>true</code> if we need to manage TMR content.
     * @param mtDM The MeasureTrackerDataModel instance initialized in the client with the parameters defined by
     *        the user.
     * @param serverName The server name.
     * @param userInstanceUID the userInstanceUID of the user for whom we load the measure Tracker (can be
     *        <code>null</code>).
     */
    @SuppressWarnings("unchecked")
    public LoadMeasureTrackerMessage(final Patient patient, final boolean fromTMR,
            final MeasureTrackerDataModel mtDM, final String serverName, final String userInstanceUID) {
        super();
        if (patient == null) {
            throw new IllegalArgumentException("The provided Patient cannot be null !");
        }
        // The order of the puts fixes the indexes the getters read, 0 to 4.
        put(patient);
        put(Boolean.valueOf(fromTMR));
        put(mtDM);
        put(serverName);
        // Slot 4 is added only when a uid is given, so the size then tells getUserInstanceUID
        // whether one is present.
        if (userInstanceUID != null) {
            put(userInstanceUID);
        }
    }

    /**
     * @return The Patient for which we want the MeasureTrackers. Is never <code>null</code>.
     */
    public Patient getPatient() {
        return (Patient) get(0);
    }

    /**
     * @return <code>true</code> if we need to manage TMR content.
     */
    public boolean isFromTMR() {
        return ((Boolean) get(1)).booleanValue();
    }

    /**
     * @return The MeasureTrackerDataModel instance initialized in the client with the parameters defined by the
     *         user.
     */
    public MeasureTrackerDataModel getMeasureTrackerDataModel() {
        return (MeasureTrackerDataModel) get(2);
    }

    /**
     * @return The String containing the server name.
     */
    public String getServerName() {
        // The server name is always put, possibly null, so the size check only matters for shorter
        // messages.
        if (size() > 3) {
            return (String) get(3);
        }
        return null;
    }

    /**
     * @return The userInstanceUID of the user for whom we load the measure Trackers.
     */
    public String getUserInstanceUID() {
        if (size() > 4) {
            return (String) get(4);
        }
        return null;
    }
}
