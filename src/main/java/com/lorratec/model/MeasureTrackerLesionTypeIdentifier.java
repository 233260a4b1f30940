/*
 * Enumerates the measurement kinds a tracked lesion can be classified under, each with a
 * translated label and a flag for whether it is computable. getLesionTypeIdentifier turns a
 * measure type plus its value model into one constant by testing measure type, value type and unit
 * in a fixed order, falling back to MARKER when nothing matches. Labels are translated once, when
 * the enum is first loaded.
 */
package com.lorratec.model;

import com.lorratec.core.measure.model.MeasureType;
import com.lorratec.core.measure.model.MeasureValueModel;
import com.lorratec.core.measure.model.MeasureValueType;

import lorratec.util.LanguageCommon;

public enum MeasureTrackerLesionTypeIdentifier {
    
    /**
     * ALL is never produced by getLesionTypeIdentifier, which returns only the measurement kinds
     * below or MARKER.
     */
    ALL(LanguageCommon.translate("All"), true),
    
    ANGLE(LanguageCommon.translate("Angle"), true),
    
    DISTANCE_MM(LanguageCommon.translate("Distance"), true),
    
    DISTANCE_PX(LanguageCommon.translate("Distance px"), true),
    
    HEIGHT(LanguageCommon.translate("Height"), true),
    
    HOUNSFIELD(LanguageCommon.translate("Hounsfield"), true),
    
    DOSE_POINTER(LanguageCommon.translate("RT Dose"), true),
    
    ROI_HU_MIN(LanguageCommon.translate("ROI HU min"), true),
    ROI_HU_MAX(LanguageCommon.translate("ROI HU max"), true),
    ROI_HU_MEAN(LanguageCommon.translate("ROI HU mean"), true),
    ROI_HU_STDDEV(LanguageCommon.translate("ROI HU stdDev"), true),
    
    ROI_SUV_MIN(LanguageCommon.translate("ROI SUV min"), true),
    ROI_SUV_MAX(LanguageCommon.translate("ROI SUV max"), true),
    ROI_SUV_MEAN(LanguageCommon.translate("ROI SUV mean"), true),
    ROI_SUV_STDDEV(LanguageCommon.translate("ROI SUV stdDev"), true),
    
    ROI_PX_MIN(LanguageCommon.translate("ROI Pixel min"), true),
    ROI_PX_MAX(LanguageCommon.translate("ROI Pixel max"), true),
    ROI_PX_MEAN(LanguageCommon.translate("ROI Pixel mean"), true),
    ROI_PX_STDDEV(LanguageCommon.translate("ROI Pixel stdDev"), true),
    
    SUV_MAX(LanguageCommon.translate("SUV max"), true),
    SUV_AVG(LanguageCommon.translate("SUV avg"), true),
    SUV_9MAX(LanguageCommon.translate("SUV 9max"), true),
    
    SAX_LONG(LanguageCommon.translate("Long diameter"), true),
    SAX_SHORT(LanguageCommon.translate("Short axis"), true),
    SAX_PRODUCT(LanguageCommon.translate("Short axis product"), true),
    
    VOLUME(LanguageCommon.translate("Volume"), true),
    
    /**
     * MARKER is the only constant that is not computable, and it also covers a missing value model
     * or any type pair the mapping does not recognise.
     */
    MARKER(LanguageCommon.translate("Marker"), false);
    
    
    /**
     * Translated display text, fixed when the enum loads.
     */
    private String label = null;
    private boolean isComputable;
    
    private MeasureTrackerLesionTypeIdentifier(String label, boolean isComputable) {
        
        this.label = label;
        this.isComputable = isComputable;
    }
    
    
    public static MeasureTrackerLesionTypeIdentifier getLesionTypeIdentifier(MeasureType measureType, MeasureValueModel value) {
        
        // A null value model maps straight to MARKER, before its type or unit is read.
        if(value == null) {
            
            return MARKER;
        }
        
        MeasureValueType valueType = value.getType();
        String unit = value.getUnit();
        
        // Plain and Cobb angles share ANGLE, but only for their ANGLE_A1 value; other value types
        // of those measures fall through to MARKER.
        if(measureType == MeasureType.ANGLE && valueType == MeasureValueType.ANGLE_A1) {
            return ANGLE;
        }
        
        if(measureType == MeasureType.COBB_ANGLE && valueType == MeasureValueType.ANGLE_A1) {
            return ANGLE;
        }
        
        // "mm" in any letter case gives DISTANCE_MM, while "px", any other unit or a null unit
        // gives DISTANCE_PX.
        if(measureType == MeasureType.DISTANCE && valueType == MeasureValueType.DISTANCE_D1) {
            
            return "MM".equalsIgnoreCase(unit) ? DISTANCE_MM : DISTANCE_PX;
        }
        
        if(measureType == MeasureType.HEIGHT && valueType == MeasureValueType.HEIGHT) {
            return HEIGHT;
        }
        
        if(measureType == MeasureType.HOUNSFIELD && valueType == MeasureValueType.HOUNSFIELD) {
            
            return HOUNSFIELD;
        }
        
        // The ROI checks look only at value type and unit, never at the measure type. The unit
        // test ignores case, so a ROI_MIN value in "suv" gives ROI_SUV_MIN, while a unit other
        // than HU, SUV or PX, or a null unit, fails every ROI check and ends at MARKER.
        if(valueType == MeasureValueType.ROI_MIN && "HU".equalsIgnoreCase(unit)) {
            return ROI_HU_MIN;
        }
        
        if(valueType == MeasureValueType.ROI_MIN && "SUV".equalsIgnoreCase(unit)) {
            return ROI_SUV_MIN;
        }
        
        if(valueType == MeasureValueType.ROI_MIN && "PX".equalsIgnoreCase(unit)) {
            return ROI_PX_MIN;
        }
        
        if(valueType == MeasureValueType.ROI_MAX && "HU".equalsIgnoreCase(unit)) {
            return ROI_HU_MAX;
        }
        
        if(valueType == MeasureValueType.ROI_MAX && "SUV".equalsIgnoreCase(unit)) {
            return ROI_SUV_MAX;
        }
        
        if(valueType == MeasureValueType.ROI_MAX && "PX".equalsIgnoreCase(unit)) {
            return ROI_PX_MAX;
        }
        
        if(valueType == MeasureValueType.ROI_MEAN && "HU".equalsIgnoreCase(unit)) {
            return ROI_HU_MEAN;
        }
        
        if(valueType == MeasureValueType.ROI_MEAN && "SUV".equalsIgnoreCase(unit)) {
            return ROI_SUV_MEAN;
        }
        
        if(valueType == MeasureValueType.ROI_MEAN && "PX".equalsIgnoreCase(unit)) {
            return ROI_PX_MEAN;
        }

        
        if(valueType == MeasureValueType.ROI_STDDEV && "HU".equalsIgnoreCase(unit)) {
            return ROI_HU_STDDEV;
        }
        
        if(valueType == MeasureValueType.ROI_STDDEV && "SUV".equalsIgnoreCase(unit)) {
            return ROI_SUV_STDDEV;
        }
        
        if(valueType == MeasureValueType.ROI_STDDEV && "PX".equalsIgnoreCase(unit)) {
            return ROI_PX_STDDEV;
        }
        
        // SUV and short-axis results need both the SUV or SHORT_AXIS measure type and the matching
        // value type.
        if(measureType == MeasureType.SUV && valueType == MeasureValueType.SUV_MAX) {
            return SUV_MAX;
        }
        
        if(measureType == MeasureType.SUV && valueType == MeasureValueType.SUV_AVG) {
            return SUV_AVG;
        }
        
        if(measureType == MeasureType.SUV && valueType == MeasureValueType.SUV_9MAX) {
            return SUV_9MAX;
        }
        
        if(measureType == MeasureType.SHORT_AXIS && valueType == MeasureValueType.SAX_LONG) {
            return SAX_LONG;
        }
        
        if(measureType == MeasureType.SHORT_AXIS && valueType == MeasureValueType.SAX_SHORT) {
            return SAX_SHORT;
        }
        
        if(measureType == MeasureType.SHORT_AXIS && valueType == MeasureValueType.SAX_PRODUCT) {
            return SAX_PRODUCT;
        }
        
        // Both volume measure types yield VOLUME, provided the value itself is of type VOLUME.
        if(   (measureType == MeasureType.VOLUME || measureType == MeasureType.VOLUME_MASK)
            && valueType == MeasureValueType.VOLUME) {
            
            return VOLUME;
        }
       
        // If type is utility or not handled
        return MARKER;
    }
    
    
    public String getLabel() {
        
        return this.label;
    }


    /**
     * True for every constant except MARKER.
     */
    public boolean isComputable() {
        
        return isComputable;
    }
}
