/*
 * Contract of a label selector: callers set, read, force or clear the selected and preselected
 * label lists, and receive selection-change callbacks either for a whole list or for one label
 * toggled.
 */
package lorratec.om.label.gui;

import lorratec.om.label.Label;
import lorratec.om.label.LabelList;

/**
 * interface à implémenter lors de la création d'un sélecteur de labels.
 */
public interface LabelSelector
{
    void selectLabels(LabelList labelsToSelect);
    void selectLabels(LabelList labelsToSelect,boolean forcedSelection);
    void preselectLabels(LabelList labelsToPreselect);
    LabelList getPreselectedLabels();
    void forceSelectedLabels(boolean force);
    LabelList getSelectedLabels();
    void clearSelection();

    void labelSelectionChanged(LabelList selectedLabels);
    void labelSelectionChanged(Label labelSelected,boolean selected);
}
