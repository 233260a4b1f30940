/*
 * Maps mammography view codes to incidence constants, each holding a translated label and a short
 * code. get recognises a code at the end of a longer string, so a code that carries a prefix still
 * resolves.
 */
package lorratec.om.hangingprotocol.ui.enums;

import org.apache.commons.lang3.StringUtils;

import lorratec.util.Language;

public enum HangingProtocolIncidence {
    CRANIAL_CAUDAL(Language.translate("Cranial-caudal"),"CC"),
    CAUDAL_CRANIAL(Language.translate("Caudal-cranial"), "FB"),
    MEDIO_LATERAL(Language.translate("Medio-lateral"), "ML"),
    LATERO_MEDIAL(Language.translate("Latero-medial"), "LM"),
    MEDIO_LATERAL_OBLIQUE(Language.translate("Medio-lateral oblique"), "MLO"),
    LATERO_MEDIAL_OBLIQUE(Language.translate("Latero-medial oblique"), "LMO");
    
    private final String displayName;
    private final String value;

    private HangingProtocolIncidence(String displayName, String value){
            this.displayName = displayName;
            this.value = value;
    }

    public String getDisplayName() {
            return displayName;
    }
    
    public String getValue() {
            return value;
    }

    /**
    * @param value
    *                       the 'value' string of the enum
    * 
    *  @return the corresponding enum object or null if none matches
    */
    public static HangingProtocolIncidence get(String value){
        // A null, empty or whitespace-only value returns null without scanning the constants.
        if(StringUtils.isNotBlank(value)) {
            for(HangingProtocolIncidence l : values()){
                // This is a suffix test, not an equality test, checked in declaration order with
                // the first match winning. For example, "RCC" ends with "CC" and gives
                // CRANIAL_CAUDAL, and "LMLO" ends with "MLO" and gives MEDIO_LATERAL_OBLIQUE.
                if(StringUtils.endsWithIgnoreCase(value, l.getValue())){
                        return l;
                }
            }
        }
        return null;
    }

}
