package com.lorratec.message;

import com.lorratec.model.MeasureEvolution;

import lorratec.net.Message;

/**
 * The SaveMeasureEvolutionMessage class contains the informations that the client needs to transmit
 * to the DaoBam to save the MeasureEvolution and have it persisted in the DataBase.
 * 
 * 
 */
public class SaveMeasureEvolutionMessage extends Message {

    /** The serial UID. */
    private static final long serialVersionUID = 713643627778501351L;

    /**
     * Constructor for the SaveMeasureEvolutionMessage.
     * 
     * @param toSave The MeasureEvolution instance to save in the dataBase.
     * @param fromTmr <code>true</code> if the tab concerns TMR content.
     */
    public SaveMeasureEvolutionMessage(final MeasureEvolution toSave, final boolean fromTmr) {
        super();
        if (toSave == null) {
            throw new IllegalArgumentException("The provided measure measureEvolution cannot be null");
        }
        // Slot 0 is the evolution, never null; slot 1 is the TMR flag.
        put(toSave);
        put(Boolean.valueOf(fromTmr));
    }

    /**
     * @return The MeasureEvolution which has to be persisted in the database.
     */
    public MeasureEvolution getEvolution() {
        return (MeasureEvolution) get(0);
    }

    /**
     * @return <code>true</code> if the tab concerns TMR content.
     */
    public boolean isFromTmr() {
        return ((Boolean) get(1)).booleanValue();
    }
}
