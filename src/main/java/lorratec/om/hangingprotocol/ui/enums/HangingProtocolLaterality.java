/*
 * Pairs the left and right breast sides with translated labels and the one-letter codes L and R,
 * and resolves a code back to its side.
 */
package lorratec.om.hangingprotocol.ui.enums;

import lorratec.util.Language;

public enum HangingProtocolLaterality {
    LEFT(Language.translate("Left"),"L"),
    RIGHT(Language.translate("Right"),"R");
    
    private final String displayName, value;

    private HangingProtocolLaterality(String displayName, String value){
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
    public static HangingProtocolLaterality get(String value){
            // The comparison ignores case, so "l" gives LEFT. Anything other than a single L or R,
            // including null or "Left", returns null.
            for(HangingProtocolLaterality l : values()){
                    if(l.getValue().equalsIgnoreCase(value)){
                            return l;
                    }
            }
            return null;
    }

}
