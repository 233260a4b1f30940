package com.lorratec.message;

import com.lorratec.model.MeasureTrackerDataModel;

import java.util.List;

import lorratec.db.Patient;
import lorratec.net.Message;

/**
 * The LoadSumUpMeasureTrackerMessage class contains the message needed to retrieve the SumUp MeasureTrackers
 * for a given Patient.
 * 
 * 
 */
public class LoadSumUpMeasureTrackerMessage extends Message {

    /** The Default serial UID. */
    private static final long serialVersionUID = 947610804429090586L;

    /**
     * Constructor for the LoadSumUpMeasureTrackerMessage message.<BR>
     * Throws an IllegalArgumentException if the <code>Patient</code> argument is null.
     * 
     * @param patient The patient for which we want the MeasureTrackers.
     * @param fromTMR <code>true</code> if we are dealing with TMR content , false otherwise.
     * @param measureTrackerDMs the list which is already initialized client-side and that must be filled in
     *        server-side.
     * @param serverName the name of the server we to connect to to get the MeasureTrackers.
     */
    @SuppressWarnings("unchecked")
    public LoadSumUpMeasureTrackerMessage(final Patient patient, final boolean fromTMR,
            final List<MeasureTrackerDataModel> measureTrackerDMs, final String serverName) {
        super();
        if (patient == null) {
            throw new IllegalArgumentException("The provided Patient cannot be null !");
        }
        // Slots: 0 patient, 1 fromTMR, 2 list to be filled on the server side, 3 server name.
        put(patient);
        put(Boolean.valueOf(fromTMR));
        // The list is stored as given and is not null-checked, so the server may receive null.
        put(measureTrackerDMs);
        put(serverName);
    }

    /**
     * @return The Patient for which we want the MeasureTrackers. Is never <code>null</code>.
     */
    public Patient getPatient() {
        return (Patient) get(0);
    }

    /**
     * @return The <code>boolean</code> indicating if we are dealing with TMR content.
     */
    public boolean isFromTMR() {
        return ((Boolean) get(1)).booleanValue();
    }

    /**
     * @return The list of MeasureTrackerDataModels related to the Patient.
     */
    @SuppressWarnings("unchecked")
    public List<MeasureTrackerDataModel> getMeasureTrackerDataModels() {
        return (List<MeasureTrackerDataModel>) get(2);
    }

    /**
     * @return The server Name we connect to.
     */
    public String getServerName() {
        if (size() > 3) {
            return (String) get(3);
        }
        return null;
    }
}
