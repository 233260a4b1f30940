/*
 * Lists mammography modalities as GenericEnum constants. Each holds a translated label and a
 * lookup value, and can be found by either one.
 */
package lorratec.om.hangingprotocol.ui.enums;

import lorratec.enums.GenericEnum;
import lorratec.util.Language;

public enum MammoModality implements GenericEnum{
    MAMMO(Language.translate("Mammo"), "MG"),
    TOMO(Language.translate("Tomo"), "Tomo"),
    OTHER(Language.translate("Other"), "Other");
    
    private final String displayName, value;

    private MammoModality(String displayName, String value){
            this.displayName = displayName;
            this.value = value;
    }

    public String getDisplayName() {
            return displayName;
    }
    
    @Override
    public String getValue() {
            return value;
    }

    /**
    * @param value
    *                       the 'value' string of the enum
    * 
    *  @return the corresponding enum object or null if none matches
    */
    public static MammoModality get(String value){
            // The match is case-insensitive on the value, so "mg" gives MAMMO. Unknown values and
            // null return null.
            for(MammoModality l : values()){
                    if(l.getValue().equalsIgnoreCase(value)){
                            return l;
                    }
            }
            return null;
    }

    /**
     * Labels are translated once, when the enum constants are created. This lookup therefore
     * matches text in that language only, for example "Mammo" if untranslated, and returns null
     * otherwise.
     */
    public static MammoModality getFromDisplayName(String string) {
        for(MammoModality l : values()){
            if(l.getDisplayName().equalsIgnoreCase(string)){
                    return l;
            }
    }
    return null;
    }

}
