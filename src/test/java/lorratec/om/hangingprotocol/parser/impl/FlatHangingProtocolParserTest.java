/*
 * Parses flat protocol text from a reader into a map from key to value. A SORT_CONVERSION block
 * collects its lines until the first empty line.
 */
package lorratec.om.hangingprotocol.parser.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FlatHangingProtocolParserTest {

    @Test
    void sortConversionBlockEndsAtEmptyLine() throws Exception {
        // The two lines after SORT_CONVERSION form the block. The blank line closes it, so
        // NAME=Mammo is read as an ordinary key.
        String protocol = "SORT_CONVERSION\nLCC=1\nRCC=2\n\nNAME=Mammo\n";
        Map<String, String> result = FlatHangingProtocolParser.getInstance()
                .parse(new BufferedReader(new StringReader(protocol)));
        String sep = FlatHangingProtocolParser.SEPARATOR;
        // Each kept line is followed by SEPARATOR, the last one included.
        assertEquals("LCC=1" + sep + "RCC=2" + sep, result.get("SORT_CONVERSION"));
        assertEquals("Mammo", result.get("NAME"));
    }
}
