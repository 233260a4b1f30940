package com.lorratec.message;

import com.lorratec.model.MeasureTrackerDataModel;

import lorratec.net.Message;

/**
 * The LoadSpecificMeasureTrackerMessage is the message sent from the Client to the server to retrieve informations
 * related to a specific MeasureTracker instance (and the related elements Ids).
 * 
 */
public class LoadSpecificMeasureTrackerMessage extends Message {

    /** The serial UID of this class. */
    private static final long serialVersionUID = -4920068761571021738L;

    /**
     * Constructor for the LoadSpecificMeasureTrackerMessage: three parameter are specified :
     * <ol>
     * <li> The MeasureTracker which must be used to retrieve the related Elements Ids and informations;
     * <li> The <code>boolean</code> indicating if we are treating TMR content or not;
     * <li> The <code>String</code> indicating the server Name (or <code>null</code> if we are working locally.
     * </ol>
     * 
     * @param mt The MeasureTracker to use to retrieve informations.
     * @param fromTMR a <code>boolean</code> indicating if we are managing TMR content or not.
     * @param serverName the server we would like to use. If it is <code>null</code>, we are using the locally defined
     *        server (.xml file)
     */
    public LoadSpecificMeasureTrackerMessage(final MeasureTrackerDataModel mt, final boolean fromTMR,
            final String serverName) {
        super();
        if (mt == null) {
            throw new IllegalArgumentException("The provided tracker cannot be null !");
        }
        // Slots: 0 tracker, 1 fromTMR, 2 server name, where null means the local server.
        put(mt);
        put(Boolean.valueOf(fromTMR));
        put(serverName);
    }

    /**
     * @return The MeasureTrackerDataModel to use to retrieve informations.
     */
    public MeasureTrackerDataModel getMeasureTrackerDataModel() {
        return (MeasureTrackerDataModel) get(0);

    }

    /**
     * @return The <code>boolean</code> indicating if we are managing TMR content or not.
     */
    public boolean isFromTMR() {
        return ((Boolean) get(1)).booleanValue();
    }

    /**
     * @return the serverName we would like to use, can be <code>null</code> if we are working locally (.xml file)
     */
    public String getServerName() {
        if (size() > 2) {
            return (String) get(2);
        }
        return null;
    }
}
