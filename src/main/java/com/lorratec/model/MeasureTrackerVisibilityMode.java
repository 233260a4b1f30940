/*
 * Lists the measure tracker visibility modes, each with a translated label, and resolves a mode
 * either from an application property or from a name. Both lookups fall back to PUBLIC, with a
 * warning, when the text matches no constant.
 */
package com.lorratec.model;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;

public enum MeasureTrackerVisibilityMode  {
    
    PUBLIC(Language.translate("Public")), 
    PRIVATE(Language.translate("Private")), 
    ASK(Language.translate("ask"));

    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE_TRACKER);
    
    /**
     * Key read from the application properties by getMeasureTrackerVisibilityUserProperty.
     */
    public static final String MODE_PROPERTY_NAME = "measureFollowUp.visibility.mode";

    private String label;

    private MeasureTrackerVisibilityMode(String label) {

        this.label = label;
    }

    public String getLabel() {

        return this.label;
    }

    public static MeasureTrackerVisibilityMode getMeasureTrackerVisibilityUserProperty() {

        MeasureTrackerVisibilityMode mode = PUBLIC;

        // Upper-casing lets "private" match PRIVATE; valueOf throws for anything that is not
        // exactly a constant name, and the catch then keeps PUBLIC.
        String modeAsString = thisLorratecApplication.getProperties(MODE_PROPERTY_NAME).toUpperCase();

        try {

            MeasureTrackerVisibilityMode modeParsed = MeasureTrackerVisibilityMode.valueOf(modeAsString);

            if (modeParsed != null) {

                mode = modeParsed;
            }
        }
        catch (Exception e) {

            if(LOGGER.isWarnEnabled()) {

                LOGGER.warn("'" + modeAsString + "' is not a MeasureTrackerVisibilityMode, (maybe connected to a preMFUv3 server) setting it to " + mode);
            }
        }

        return mode;
    }

    public static MeasureTrackerVisibilityMode getFromName (String name) {

    	// Matches constant names, not translated labels, ignoring case; a null or unknown name
    	// matches nothing and returns PUBLIC.
    	for (MeasureTrackerVisibilityMode type : MeasureTrackerVisibilityMode.values()) {

    		if (type.name().equalsIgnoreCase(name)) {

    			return type;
    		}
    	}
    	
    	if(LOGGER.isWarnEnabled()) {
    	    
    	    LOGGER.warn("Unknown MeasureTrackerVisibilityMode '" + name + "' setting to default privacy mode '" + PUBLIC + "'");
    	}
    	
    	return PUBLIC;
    }
}
