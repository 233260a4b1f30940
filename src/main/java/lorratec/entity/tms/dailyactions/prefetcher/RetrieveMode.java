/*
 * Maps the three retrieval granularities to lower-case text and parses text back without regard to
 * case, returning null for null, empty or unrecognised input.
 */
package lorratec.entity.tms.dailyactions.prefetcher;

public enum RetrieveMode {
    SERIES("series"),
    STUDY("study"),
    PATIENT("patient");
    
    private String text;
    
    RetrieveMode(String text){
        this.text = text;
    }
    
    public String getText(){
        return text;
    }
    
    /**
     * For example "Study" yields STUDY, while "studies" matches no branch and returns null, so
     * callers must handle null.
     */
    public static RetrieveMode getModeFromString(String text){
        if(text == null || text.isEmpty()){
            return null;
        }
        
        RetrieveMode mode = null; 
        
        if("series".equalsIgnoreCase(text)){
            mode = RetrieveMode.SERIES;
        }
        else if("study".equalsIgnoreCase(text)){
            mode = RetrieveMode.STUDY;
        }
        else if("patient".equalsIgnoreCase(text)){
            mode = RetrieveMode.PATIENT;
        }
        
        return mode;
    }
}
