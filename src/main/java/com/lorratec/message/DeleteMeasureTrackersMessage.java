package com.lorratec.message;

import com.lorratec.model.MeasureTrackerDataModel;

import java.util.List;

import lorratec.net.Message;

/**
 * The DeleteMeasureTrackersMessage class contains the informations that the client needs to transmit
 * to the DaoBam to delete several MeasureTracker instances.<BR>
 * 5 elements are stored in this Message :
 * <ol>
 * <li> The list of MeasureTracker instances to delete;
 * <li> A boolean to indicate if we want to also delete the Annotations which were related to the
 * MeasureTracker (true = we delete the Measures);
 * <li> A boolean to indicate if we are dealing with TMR content (true = we manage TMR content);
 * <li> A boolean indicating if the MeasureTrackers have effectively been deleted;
 * <li> The list of Elements which measures have been deleted.
 * </ol>
 * 
 * <br>
 * <br>
 * The list of MeasureTracker to delete can be <b>empty</b>.
 * 
 * 
 */
public class DeleteMeasureTrackersMessage extends Message {

    /** The Default serial UID. */
    private static final long serialVersionUID = -4109803641461000672L;

    /**
     * Constructor from the trackers to delete. Throws an
     * IllegalArgumentException if the list of trackers is null.
     * 
     * @param trackers The trackers to delete.
     * @param deleteMeasures if the related Annotations has to be deleted.
     * @param fromTMR if we are handling TMR content or not.
     */
    public DeleteMeasureTrackersMessage(final List<MeasureTrackerDataModel> trackers,
            final boolean deleteMeasures, final boolean fromTMR) {
        // The defaults are isOk false and no element ids, but slots 3 and 4 are still filled, so
        // every getter index stays valid.
        this(trackers, deleteMeasures, fromTMR, false, null);
    }

    /**
     * Constructor from the trackers to delete. <br>
     * Throws an IllegalArgumentException if the list of trackers is <code>null</code>.
     * 
     * @param trackers The trackers to delete. The list has to be non null, but could contain <b>no</b> MeasureTracker
     * at all.
     * @param deleteMeasures if the related Annotations has to be deleted.
     * @param fromTMR if we are handling TMR content or not.
     * @param isOk A <code>boolean</code> indicating if the MeasureTracker have effectively been deleted.
     * @param elIdsToUpdate The list of Elements which measures have been deleted.
     */
    @SuppressWarnings("unchecked")
    public DeleteMeasureTrackersMessage(final List<MeasureTrackerDataModel> trackers,
            final boolean deleteMeasures, final boolean fromTMR, final boolean isOk,
            final List<String> elIdsToUpdate) {

        // Only the tracker list is checked; elIdsToUpdate may be null and is stored as is.
        if (trackers == null) {
            throw new IllegalArgumentException("The provided list of MeasureTracker to delete cannot be null !");
        }
        // The order of the puts fixes the indexes the getters read, 0 to 4; changing one side
        // without the other breaks the readers.
        put(trackers);
        put(Boolean.valueOf(deleteMeasures));
        put(Boolean.valueOf(fromTMR));
        put(Boolean.valueOf(isOk));
        put(elIdsToUpdate);
    }

    /**
     * @return the trackers to delete, is never null but can be <b>empty</b>.
     */
    @SuppressWarnings("unchecked")
    public List<MeasureTrackerDataModel> getTrackersToDelete() {
        return (List<MeasureTrackerDataModel>) get(0);
    }

    /**
     * @return the boolean indicating if we have to delete the related Annotations of to the MeasureTrackers.
     */
    public boolean deleteMeasures() {
        // A missing slot 1 would throw on get(1), and a null in it would throw on unboxing, but
        // the constructors always fill it.
        return ((Boolean) get(1)).booleanValue();
    }

    /**
     * @return if we are handling TMR content or not.
     */
    public boolean isFromTMR() {
        return ((Boolean) get(2)).booleanValue();
    }

    /**
     * @return A <code>boolean</code> indicating if the MeasureTrackers have effectively been deleted.
     */
    public boolean isCorrectlyDeleted() {
        return ((Boolean) get(3)).booleanValue();
    }

    /**
     * @return The list of Elements which measures have been deleted.
     */
    @SuppressWarnings("unchecked")
    public List<String> getElIdsToUpdate() {
        return (List<String>) get(4);
    }

}
