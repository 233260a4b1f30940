package lorratec.om.image;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The formats that can be managed for the thumbnail structure. 
 *
 */

public enum PresentationThumbStructureFormat {
	HL7("HL7"),
	
	XML("XML"),
	
	IAN("IAN"), 
	
	/** Used for the presentation states DICOM objects. */
	HPR("HPR"),
	
	TEMPLATE("TEMPLATE"), 
	
	UNKNOWN ("UNKNOWN"); 
	
	private String value; 
	
    private static final Map<String, PresentationThumbStructureFormat> MAP;
    static {
        // Keys are lower-cased so that lookups through get are case-insensitive; for example
        // "xml", "Xml" and "XML" all map to XML.
        Map<String, PresentationThumbStructureFormat> map = new HashMap<String, PresentationThumbStructureFormat>();
        for (PresentationThumbStructureFormat structFormat : values()) {
            map.put(structFormat.value.toLowerCase(), structFormat);
        }
        // The map is built once when the class loads and cannot be changed afterwards.
        MAP = Collections.unmodifiableMap(map);
    }
    
	PresentationThumbStructureFormat(String valueString) {
		this.value = valueString; 
	}
	
	public String getValue(){
		return value;
	}
	
    /**
     * Returns the presentation format corresponding to the specified literal.
     *
     * @param  literal a string that corresponds to a presentation format. 
     * @return the presentation format corresponding to the specified
     * string, or {@code PresentationThumbStructureFormat.UNKNOWN} if no such literal is found.
     */
    public static PresentationThumbStructureFormat get(String literal) {
    	// A null literal is looked up as a null key, which HashMap accepts and never finds, so the
    	// result falls back to UNKNOWN.
    	String key = (literal == null) ? null : literal.toLowerCase();
    	PresentationThumbStructureFormat result =  MAP.get(key);
        // Any literal without a matching format, including an empty string, maps to UNKNOWN rather
        // than null.
        if(result == null) {
        	result = PresentationThumbStructureFormat.UNKNOWN; 
        }
        return result; 
    }
    
  
}
