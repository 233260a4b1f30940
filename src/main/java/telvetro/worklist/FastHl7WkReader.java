/*
 * Reads an HL7 worklist message as plain text lines and answers field lookups by position. A spec
 * has the form "SEG,field,subfields", where subfields lists alternatives separated by "|", each
 * alternative being a "+"-joined list of 1-based subfield numbers. loadFile must run first to fill
 * the line list. Each lookup rescans the lines for the requested repetition of the segment, then
 * splits it on "|" and "^".
 */
package telvetro.worklist;

import java.io.BufferedReader;
import java.util.Vector;

import lorratec.util.StringTokenizerHE;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;

public class FastHl7WkReader extends Hl7WkReader {

	private Vector<String> lines = null;
	
	@Override
    protected void loadFile(BufferedReader fileContents)
            throws Exception {
        String line;

        // A new list is made on each load, so a reader reused for another file drops the old
        // lines.
        lines = new Vector<String>();
        while ((line = fileContents.readLine()) != null)
			lines.addElement(line);
    }
	
	@Override
    protected String getInformation(String spec, int repetition) {
		String[] tokens = StringUtilities.getTokens(spec,",",false);
		String result = getComponent(tokens, repetition);
        return (result == null) ? "" : result;
    }
	
	/**
	 * Alternatives are tried in order, and within one alternative every subfield found is joined
	 * with "^". The first alternative with a non-empty result wins. The last alternative is
	 * returned even when empty, and null comes back only when the last alternative finds no
	 * subfield. Example: "PID,5,1+2|3", when PID field 5 is "DOE^JOHN", gives "DOE^JOHN".
	 */
	protected String getComponent(String[] spec, int offset) {
		if (spec.length<3) System_Out_Display.addSaveError("FastHl7WkReader.getComponent: hl7 spec is incomplete: "+repeater);

		// decode spec | (or)
		String[] subFieldOr = StringUtilities.getTokens(spec[2],"|",false);
		for (int i=0; i<subFieldOr.length; i++) {
			String[] subFieldAnd = StringUtilities.getTokens(subFieldOr[i],"+",false);		
			String result = null;
			for (int j=0 ; j<subFieldAnd.length; j++){
				String cand = getComponentSimple(new String[] {spec[0],spec[1],subFieldAnd[j]},offset);
				if (cand != null) {
					if (result==null) result = "";
					if (!result.isEmpty()) result+="^";
					result+=cand;
				}
			}
			if ((result != null) && (!result.isEmpty() || i==subFieldOr.length-1))
				return result; 			
		}
		return null;
	}
	
	protected String getComponentSimple(String[] spec, int offset) {
        Segment seg = getSegment(spec[0], offset);
		if (seg != null) {
			Field f = seg.getField(Integer.parseInt(spec[1]));
			if (f != null) return f.getSubField(Integer.parseInt(spec[2]));
		}
		return null;

	}

	@Override
    protected int getNumberOfRepetitions() {
		// Counts repetitions by probing offsets 0, 1, 2 and so on with the repeater spec until
		// getComponent returns null. The count is therefore the first offset whose segment or
		// subfields are missing.
		String[] tokens = StringUtilities.getTokens(repeater,",",false);

		if (tokens.length<3) System_Out_Display.addSaveError("FastHl7WkReader.getNumberOfRepetitions: hl7 spec is incomplete: "+repeater);

		int nb = 0;
		while (getComponent(tokens, nb)!= null) {
			nb++;
		}
		return nb;
	}
		
	/**
	 * Matches by prefix, so any line that starts with the code counts. Offset 0 is the first
	 * matching line.
	 */
	private Segment getSegment(String code, int offset) {
		int pos = 0;
		for (int i=0; i<lines.size();i++) {
			String line = lines.elementAt(i);
			if (line.startsWith(code)) {
				if (pos==offset) return new Segment(line);  		
				pos++;
			}				
		}
		return null;
	}
   
   
    private class Segment {
		String segment = null;

		Segment(String seg) {segment = seg;}

		/**
		 * Token 0 is the segment code itself, so field f is the token at index f. Returns null
		 * when the line has fewer than f+1 tokens.
		 */
		Field getField(int f) {
			StringTokenizerHE st = new StringTokenizerHE(segment,"|");
			int i = 0;
			String field = null;
			while (st.hasMoreElements() && i<=f) {
				field = st.nextToken();
                i++;
			}
			if (i==f+1) return new Field(field);
			else return null; 
		}
   }

	private class Field {
		String field = null;
		
		Field(String f) {field = f;}

		/**
		 * Example: "DOE^JOHN" with f 2 reads tokens up to index 1 and returns "JOHN". With f 3,
		 * the tokens run out with i at 2, and the result is null.
		 */
		String getSubField(int f) {
			f--; // subfields start at 1
			StringTokenizerHE st = new StringTokenizerHE(field,"^");
			int i = 0;
			String subfield = null;
			while (st.hasMoreElements() && i<=f) {
				subfield = st.nextToken();
                i++;
			}
			if (i==f+1) return subfield;
			else return null;
		}
	}
}
