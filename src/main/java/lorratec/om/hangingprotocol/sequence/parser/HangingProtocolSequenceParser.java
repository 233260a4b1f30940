package lorratec.om.hangingprotocol.sequence.parser;

import java.io.IOException;
import java.io.Reader;

import lorratec.om.hangingprotocol.sequence.HangingProtocolSequenceData;
import lorratec.util.XmlUtilities;

/**
 * Fills a HangingProtocolSequenceData from an XML reader. Implementations differ in how they
 * report errors and handle missing presets.
 */
public interface HangingProtocolSequenceParser
{

    /**
     * Decodes the hpsd document and fills the hp sequence accordingly.
     * 
     * @param hpsd pointer to object to fill
     * @param hangingProtocolSequenceData reader providing the document to parse
     * @exception IOException thrown if the document is not well formatted
     */
    void parse(HangingProtocolSequenceData hpsd,
               Reader hangingProtocolSequenceData) throws IOException,
                                                  XmlUtilities.XMLParsingException;

}
