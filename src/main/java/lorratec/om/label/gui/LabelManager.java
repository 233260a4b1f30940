package lorratec.om.label.gui;

import lorratec.om.label.Label;

/**
 * Interface à implémenter pour être notifié d'évènements de remplissage,
 * suppression, ou modification du gestionnaire de données.
 */

public interface LabelManager
{
    /**
     * Callback contract for label changes; each method receives the label concerned by the event.
     */
    public void labelAdded(Label labelAdded);
    public void labelRemoved(Label labelRemoved);
    public void labelEdited(Label labelModified);
}
