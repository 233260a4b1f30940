/*
 * Builds a HAPI PipeParser for HL7 v2 pipe-delimited text whose validation context is
 * NoValidation, so no validation rules are applied.
 */
package lorratec.hl7.hapi;

import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.validation.impl.NoValidation;

public final class LorratecPipeParserFactory {
	
	public static PipeParser getNoValidationPipeParser() {
		PipeParser pipeParser = new PipeParser();
		pipeParser.setValidationContext(new NoValidation());
		return pipeParser;
	}
}
