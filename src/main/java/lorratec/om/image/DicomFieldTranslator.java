package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.Serializable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.StringUtilities;

/**
 * Maps one DICOM field (or a nested path of group/subgroup pairs) to display text, optionally
 * translated through a key=value file and wrapped with fixed prefix and suffix strings.
 */
public class DicomFieldTranslator

 implements Serializable {
    
    private static final Logger LOGGER = LoggerFactory.getInstance()
        .getDefaultLogger();
    private static final long serialVersionUID = 1110297340079365315L;
    List<DicomGroupSubgroup> groupsSubGroups = null;
    String insertBefore = null;
    String insertAfter = null;
    String convertionFile = null;
    boolean parseField = true;
    String separators = null;

    public DicomFieldTranslator(List<DicomGroupSubgroup> groupsSubGroups,
                                String insertBefore, String insertAfter,
                                String convertionFile, boolean parseField) {
        this( groupsSubGroups, insertBefore, insertAfter, convertionFile,
            parseField, null );
    }
    
    public DicomFieldTranslator(List<DicomGroupSubgroup> groupsSubGroups,
                                String insertBefore, String insertAfter,
                                String convertionFile, boolean parseField,
                                String separators) {
        this.groupsSubGroups = groupsSubGroups;
        this.insertBefore = insertBefore;
        this.insertAfter = insertAfter;
        this.convertionFile = convertionFile;
        this.parseField = parseField;
        this.separators = separators;
        // A null separator set falls back to space and caret, so parsed values split on both.
        if ( this.separators == null )
            this.separators = " ^";
    }

    public Integer getGroup() {
    	// Only the first pair is reported; for a nested path that is the outermost tag, not the
    	// one whose value is read.
    	if (groupsSubGroups!=null && !groupsSubGroups.isEmpty())
    		return groupsSubGroups.get(0).getGroup();
        return null;
    }

    public Integer getSGroup() {
    	if (groupsSubGroups!=null  && !groupsSubGroups.isEmpty())
    		return groupsSubGroups.get(0).getSgroup();
        return null;
    }
    
    public List<DicomGroupSubgroup> getAllGroupsSubGroups(){
    	return groupsSubGroups;
    }

    public String getInsertBefore() {
        return insertBefore;
    }

    public String getInsertedAfter() {
        return insertAfter;
    }

    public String getConvertionFile() {
        return convertionFile;
    }

    public boolean getParseField() {
        return parseField;
    }

    /**
     * If the field is found in the DICOM header it will return
     * a String with it. The returned string is of the following 
     * "insertedBefore"("field")"insertedAfter".
     * If the convertion file of this field isn't set, then it just
     * returned.
     * Otherwise, it will try to convert the value with the
     * convertion file (located in the local base path).
     * The structure of that file is: "number"="name". After 
     * having eventually an appropiate line, the result string
     * will be returned.
     * If no appropiate line was found, it will return the original
     * string found in the DICOM header.
     */
    public String returnConvertedValue(dicomHeader header,
                                       String outputSeparator,boolean allowContains) {
        String insideName = null;
        String specificFoundName = "";
        String insideTemp = "";
        dicomTLV tlv = null;
        // With no tags configured the result is the empty string, never null.
        if ( groupsSubGroups == null ) return specificFoundName;

        // A single pair is searched recursively through nested items; several pairs are resolved
        // as an explicit path by getTLV.
        if(groupsSubGroups.size()==1)
        	tlv = header.getTLVRecursive( groupsSubGroups.get(0).getGroup(), groupsSubGroups.get(0).getSgroup() );
        else
        	tlv = header.getTLV(groupsSubGroups);
        if ( tlv != null ) {
            insideName = tlv.getValueAsString();
            if ( convertionFile != null ) {
                // Each token is translated on its own and wrapped separately, so "A^B" with before
                // "[" and after "]" and output separator "," gives "[A'],[B']".
                if ( parseField ) {
                    StringTokenizer st = new StringTokenizer( insideName,
                        separators );
                    String temp = null;
                    while ( st.hasMoreElements() ) {
                        temp = st.nextToken();
                        // The output separator goes only between tokens, never before the first
                        // one.
                        if ( !insideTemp.isEmpty() ) 
                            insideTemp = insideTemp + outputSeparator; //separator
                        if ( insertBefore != null )
                            insideTemp = insideTemp + insertBefore;
                        insideTemp = insideTemp
                                + postProcessingName( temp, convertionFile,allowContains);
                        if ( insertAfter != null )
                            insideTemp = insideTemp + insertAfter;
                    }
                    // A value made only of separators yields no tokens and so an empty result.
                    specificFoundName = "";
                    specificFoundName = specificFoundName + insideTemp;
                } else {
                    insideName = postProcessingName( insideName,
                        convertionFile,allowContains );
                    if ( insertBefore != null )
                        specificFoundName = specificFoundName + insertBefore;
                    specificFoundName = specificFoundName + insideName;
                    if ( insertAfter != null )
                        specificFoundName = specificFoundName + insertAfter;
                }
            } else {
                // Without a conversion file the raw value is wrapped unchanged, even when
                // parseField is set.
                if ( insertBefore != null )
                    specificFoundName = specificFoundName + insertBefore;
                specificFoundName = specificFoundName + insideName;
                if ( insertAfter != null )
                    specificFoundName = specificFoundName + insertAfter;
            }
        }
        return specificFoundName;
    }

    public static String postProcessingName(String name, String pp) {
        return postProcessingName(name,pp,false);
    }
    
    /**
     * The main postProcess.
     * It will read the convertion file and return the value of the
     * first line whose key matches the name, exactly or by wildcard.
     * Numerical names are normalized by removing their leading zeroes.
     * @param name the value to convert
     * @param pp the convertion file, relative to the local base path
     * @param allowContains not used
     * @return the converted value, or name if nothing matched
     */
    public static String postProcessingName(String name, String pp,boolean allowContains) {
        int i = 0;
        // An empty conversion file name disables translation; a null one would throw here.
        if ( pp.compareTo( "" ) == 0 )
            return name;
        String id  = null;
        if (name==null) return null;
        id=name.trim();
        boolean isNumber=false;
        //now if it is an integer, let's convert it
        isNumber=true;
        // An empty string passes this loop as a number; the parse below then fails and the error
        // is logged.
        for (i = 0; i < id.length(); i++) {
            if ( !Character.isDigit( id.charAt( i ) ) ) {
                isNumber=false;
                break;
            }
        }
        if (isNumber) {
            try {
                //This removes the leading zeros
                id=Integer.valueOf(id).toString();
            } 
            catch (Exception e) {
                //e.g. empty or too large for an int
                LOGGER.error("DicomFieldTranslator.postProcessingName: impossible to convert ["+id+"] to integer",e);
            }
        }
        Vector result = null;
        BufferedReader reader = null;
        try {
            // now load in a vector all the content of the post-processing
            // file (pp) located in the local base path
            result = new Vector();
            // The file is read again on every call; nothing is cached.
            reader = new BufferedReader( new FileReader( thisLorratecApplication
                                                        .getProperties(
                                                                "localBasePath" )
                                                        + File.separator + pp ) );
            // Lines are read while ready() reports data, which stops early if the reader has
            // nothing buffered yet.
            while ( reader.ready() )
                result.addElement( reader.readLine() );
            reader.close();
            // now sequentially search in the vector for an appropiate line
            // the line structure is: key '=' value
            for ( i = 0; i < result.size(); i++ ) {
                StringTokenizer st = new StringTokenizer( (String) result
                    .elementAt( i ), "=" );
                if ( st.hasMoreElements() ) {
                    String val = st.nextToken().trim();
                    // Key zeros are stripped even when the key is not numeric, so "0A" compares as
                    // "A"; an all-zero key becomes empty.
                    while ( (val.length()>0) && (val.charAt(0)=='0') ) {
                        //remove leading zeros (as the id has been normalized)
                        val=val.substring(1);
                    }
                    // The first matching line wins; a line with a key but no "=" value throws from
                    // nextToken, which the catch turns into returning the original name.
                    if ( id.equals( val ) ) 
                        return st.nextToken().trim();
                    //old style pattern matching
                    if (StringUtilities.matchWildcardString( val, id )) {
                        return st.nextToken().trim(); 
                    }
                }
            } // now searching the whole pp file
        } catch ( Exception e ) {
            // unable to load the post-processing file;
            LOGGER.error( "DicomFieldTranslator: impossible to load convertion file ["
                + thisLorratecApplication.getProperties( "localBasePath" )
                + File.separator + pp + "]", e );
            // Any read or lookup failure falls back to the untranslated name.
            return name;
        }
        catch ( Error e ) {
            return name;
        }
        // No matching line also returns the original, untrimmed and with its leading zeros.
        return name;
    }

    @Override
    public String toString() {
        StringBuffer s = new StringBuffer( "DicomFieldTranslator(" );
        s.append("field=").append(groupsSubGroups);
        s.append( ",before=[" ).append( insertBefore );
        s.append( "],after=[" ).append( insertAfter );
        s.append( "],convertionFile=[" ).append( convertionFile );
        s.append( "]" );
        if ( parseField )
            s.append( ", parse" );
        else
            s.append( ", no parsing" );
        s.append( ",separators=[" ).append(separators).append("]" );
        s.append( ")" );
        return s.toString();
    }
}
