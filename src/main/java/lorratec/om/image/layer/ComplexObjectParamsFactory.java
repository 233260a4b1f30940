/*
 * Turns a ComplexObjectParamsType into a new, empty parameters object of the matching subclass,
 * and the enum converts between its constants and their stored names. The class holds no state and
 * cannot be instantiated, so it is used only through its static members.
 */
package lorratec.om.image.layer;

/**
 * the factory of the {@link ComplexObjectParams}
 *
 *
 */
public final class ComplexObjectParamsFactory {

    /**
     * The {@code ComplexObjectParamsType} defines the
     * {@link ComplexObjectParams} types
     */
    public enum ComplexObjectParamsType {

        POINT("POINT"),
        LINE("LINE"),
        GONIOMETRYV1("GONIOMETRYV1"),
        GONIOMETRYV2("GONIOMETRYV2"),
        ANGLE("ANGLE"),
        ANGLE_BETWEEN_LINES("ANGLE_BETWEEN_LINES"),
        CALIBRATION("CALIBRATION"),
        CALIBRATION_CIRCLE("CALIBRATION_CIRCLE"),
        CIRCLE_WITHOUT_ERASER("CIRCLE_WITHOUT_ERASER"),
        CIRCLE("CIRCLE"),
        CIRCLE_ROI("CIRCLE_ROI"),
        COBB_ANGLE("COBB_ANGLE"),
        COBB_ANGLE_BETWEEN_SLICES("COBB_ANGLE_BETWEEN_SLICES"),
        CONTINUOUS("CONTINUOUS"),
        PERPENDICULAR_LINE("PERPENDICULAR_LINE"),
        VOLUME("VOLUME"),
        INPUT("INPUT");
        
        /**
         * For every constant the stored name is spelled exactly like the constant, so getTypeName
         * gives the same text as name().
         */
        private final String typeName;

        private ComplexObjectParamsType(String name) {
            typeName = name;
        }

        public String getTypeName() {
            return typeName;
        }

        /**
         * Get ComplexObjectParamsType from a String
         *
         * @param name
         * @return requested ComplexObjectParamsType
         */
        
        public static ComplexObjectParamsType getType(String name) {
            // valueOf needs an exact, case-sensitive constant name: "LINE" gives LINE, while
            // "line" throws IllegalArgumentException and null throws NullPointerException.
            return valueOf(name);
        }
    }  
      
    // private constructor which prevents instances creation
    private ComplexObjectParamsFactory() {
    }

    /**
     * Create {@link ComplexObjectParams} depending of the type of complex
     * object
     *
     * @param type the type de compelx object
     *
     * @return empty  {@link ComplexObjectParams}
     */
    public static ComplexObjectParams generateEmptyComplexObjectParams(ComplexObjectParamsType type) {
        // Switching on a null type throws NullPointerException before any case is tried.
        switch (type) {
            case POINT:
                return new ComplexObjectPointParams();
            // LINE yields ComplexObjectLineParams, whose fillFromOIS also rebuilds the line object
            // itself.
            case LINE:
                return new ComplexObjectLineParams();
            case GONIOMETRYV1:
                return new ComplexObjectGoniometryParamsV1();
            case GONIOMETRYV2:
                return new ComplexObjectGoniometryParamsV2();
            case ANGLE:
                return new ComplexObjectAngleParams();
            case ANGLE_BETWEEN_LINES:
                return new ComplexObjectAngleBetweenLinesParams();
            case CALIBRATION:
                return new ComplexObjectCalibrationParams();
            case CALIBRATION_CIRCLE:
                return new ComplexObjectCalibrationCircleParams();
            case CIRCLE_WITHOUT_ERASER:
                return new ComplexObjectCircleWithoutEraserParams();
            case CIRCLE:
                return new ComplexObjectCircleParams();
            case CIRCLE_ROI:
                return new ComplexObjectCircleROIParams();
            case COBB_ANGLE:
                return new ComplexObjectCobbAngleParams();
            case COBB_ANGLE_BETWEEN_SLICES:
                return new ComplexObjectCobbAngleBetweenSlicesParams();
            case CONTINUOUS:
                return new ComplexObjectContinuousParams();
            case VOLUME:
                return new ComplexObjectVolumeWithMaskParams();
        }
        // Reached for any type without a case, which in this enum means PERPENDICULAR_LINE and
        // INPUT, so callers must expect null for those.
        return null;
    }    
    
}
