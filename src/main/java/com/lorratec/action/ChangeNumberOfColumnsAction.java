package com.lorratec.action;

import com.lorratec.client.MeasureTrackerClient;

import lorratec.awt.actions.ToggleAction;
import lorratec.util.LanguageCommon;

/**
 * Toggle action selecting the number of columns of the measure tracker.
 */
public class ChangeNumberOfColumnsAction extends ToggleAction {
    
    /**
     * Suffixed with the column count, e.g. "ChangeNumber4", to keep ids distinct within the group.
     */
    public static final String ID_PREFIX = "ChangeNumber";
    
    private int nbOfColumns;

    /**
     * Constructor
     * 
     * @param nbColumns the number of columns
     */
    public ChangeNumberOfColumnsAction(int nbColumns) {
        super(ID_PREFIX + nbColumns, nbColumns+" "+LanguageCommon.translate("columns"));
        nbOfColumns = nbColumns;
    }

    /*
     * (non-Javadoc)
     * 
     * @see lorratec.awt.actions.ToggleAction#getValue()
     */
    @Override
    public boolean getValue() {
        return (MeasureTrackerClient.getInstance().getNumberOfColumns() == nbOfColumns) ? true : false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see lorratec.awt.actions.ToggleAction#setValue(boolean)
     */
    @Override
    public void setValue(boolean newValue) {
        // Deselecting does nothing; only the entry being chosen sets the count.
        if (newValue) {
            MeasureTrackerClient.getInstance().setNumberOfColumns(nbOfColumns);
        }
    }

}
