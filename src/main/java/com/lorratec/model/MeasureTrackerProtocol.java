/*
 * Defines the measure tracker protocols, FREE being the only one, its value matching its name.
 */
package com.lorratec.model;

public enum MeasureTrackerProtocol {

    FREE("FREE");
    
    private String value;
    
    private MeasureTrackerProtocol(String value) {
        
        this.value = value;
    }
    

    public String getValue() {
        
        return value;
    }
}
