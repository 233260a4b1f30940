package lorratec.awt.seriesupdate.listeners;

import java.util.List;

import lorratec.patientModifications.SeriesUpdateObject;

/**
 * Listener dealing with the "save" event in the GUI.
 */
public interface SeriesUpdateGuiListener {
    /**
     * Triggered when the user clicks to save changes.
     *
     * @param seriesUpdateObjects all series to save the updates.
     */
    void savePerformed(final List<SeriesUpdateObject> seriesUpdateObjects);
}
