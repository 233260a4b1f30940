package com.lorratec.message;

import com.lorratec.model.MeasureTrackerDataModel;

import lorratec.net.Message;

/**
 * The SaveMeasureTrackerMessage is the message used to save in the database
 * the informations related to a MeasureTracker.
 * 
 * 
 */
public class SaveMeasureTrackerMessage extends Message {

    /** The default serial UID of this class. */
    private static final long serialVersionUID = 9033063606491591752L;

    /**
     * Constructor for the SaveMeasureTrackerMessage.
     * 
     * @param measureTrackerDM The MeasureTrackerDataModel instance containing the informations to save.
     * @param fromTMR The <code>boolean</code> indicating if we are dealing with TMR or not.
     * @param userInstanceUID The userInstance ID of the user performing the action.
     */
    public SaveMeasureTrackerMessage(final MeasureTrackerDataModel measureTrackerDM, final boolean fromTMR,
            final String userInstanceUID) {
        super();
        if (measureTrackerDM == null) {
            throw new IllegalArgumentException("The provided MeasureTrackerDataModel cannot be null !");
        }
        // Slots: 0 model, never null; 1 fromTMR; 2 user uid, always put even when null.
        put(measureTrackerDM);
        put(Boolean.valueOf(fromTMR));
        put(userInstanceUID);
    }

    /**
     * @return The MeasureTrackerDataModel instance containing the informations to save.
     */
    public MeasureTrackerDataModel getMeasureTrackerDataModel() {
        return (MeasureTrackerDataModel) get(0);
    }

    /**
     * @return The <code>boolean</code> indicating if we are dealing with TMR content or not.
     */
    public boolean isFromTMR() {
        return ((Boolean) get(1)).booleanValue();
    }

    /**
     * @return The userInstance ID of the user that performs the action.
     */
    public String getUserInstanceUID() {
        // Slot 2 always exists after construction, so this returns the stored uid or null.
        if (size() > 2) {
            return (String) get(2);
        }
        return null;
    }
}
