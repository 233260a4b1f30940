/*
 * Reads an HL7 worklist message through a HAPI parser and Terser, answering the same
 * "SEG,field,components" specs as the text-based reader. loadFile parses the whole file without
 * validation and keeps a Terser over the message. getInformation and getNumberOfRepetitions both
 * query that Terser, so loadFile must run first.
 */
package telvetro.worklist;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.util.Terser;

import java.io.BufferedReader;

import lorratec.hl7.hapi.LorratecPipeParserFactory;
import lorratec.util.FileUtilities;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;

public class Hl7HapiWkReader extends Hl7WkReader {

	private Terser terser = null;
	
	@Override
    protected void loadFile(BufferedReader fileContents)
            throws Exception {
        Message message = null;
        terser = null;
        try {
            // Parse errors are logged here instead of being thrown to the caller.
            message = LorratecPipeParserFactory.getNoValidationPipeParser().parse(FileUtilities.getText(fileContents));
		} catch (HL7Exception e) {
			System_Out_Display.addSaveError("Hl7HapiWkReader.readWko: "+e);
		}
		terser = new Terser(message);
    }
	
	@Override
    protected String getInformation(String spec, int repetition) {
        return getComponent(spec, terser, repetition);
		}
	
	private String getComponent(String spec, Terser terser, int repetition) {
		String[] tokens = StringUtilities.getTokens(spec,",",false);
		if (tokens.length<3) System_Out_Display.addSaveError("Hl7HapiWkReader.getComponent: hl7 spec is incomplete: "+spec);
		String group = tokens[0];
		
		// Map OBR -> ORC, PV1 -> PID
	    if (group.equals("OBR")) group="ORC";
	    else if (group.equals("PV1")) group="PID";
		String fieldSpec = "/*"+group+"*("+repetition+")/."+tokens[0]+"-"+tokens[1]+"-";

		// decode spec | (or)
		String[] compOr = StringUtilities.getTokens(tokens[2],"|",false);
		for (int i=0; i<compOr.length; i++) {
			String[] components = StringUtilities.getTokens(compOr[i],"+",false);		
			String result = "";
			for (int j=0 ; j<components.length; j++){
				String segSpec = fieldSpec + components[j];
				String component = "";
				try {
					component = terser.get(segSpec);
				} catch (HL7Exception exception) {
					System_Out_Display.addSaveError("Hl7HapiWkReader.getComponent: component: "+segSpec+" not found in hl7 message");
				}
				if (component != null){
					if (!result.isEmpty() && !component.isEmpty()) result+="^";
					result+=component;
				}
			}
			if (!result.isEmpty())
				return result; 			
		}
		return "";
	}
	
	@Override
    protected int getNumberOfRepetitions() {
		// Counts using the repeater spec's own segment as the group, without the OBR and PV1
		// mapping used above. Counting stops at the first repetition whose value is null. A Terser
		// error also ends it, returning the count reached so far.
		int nb = 0;
		try {
			while(true) {
				String[] tokens = StringUtilities.getTokens(repeater,",",false);
				
				if (tokens.length<3) System_Out_Display.addSaveError("Hl7HapiWkReader.getNumberOfRepetitions: hl7 spec is incomplete: "+repeater);
				
				String fieldSpec = "/*"+tokens[0]+"*("+nb+")/."+tokens[0]+"-"+tokens[1]+"-"+tokens[2];
				if (terser.get(fieldSpec)== null) return nb;
				nb++;
			} 
		} catch (HL7Exception e) {}
		return nb;
	}
}
