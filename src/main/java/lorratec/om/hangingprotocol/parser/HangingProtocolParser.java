package lorratec.om.hangingprotocol.parser;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import lorratec.om.hangingprotocol.jaxb.HangingProtocol;

/**
 * Interface for hanging protocol {@code BufferedReader}s parser.
 */
public interface HangingProtocolParser {
    /**
     * Parse the content of the given {@code BufferedReader}, and returns all
     * the key/value pairs contained in.
     * 
     * @param br not empty {@code BufferedReader} to parse
     * @return a {@code Map} containing all the key/value pairs.
     * @throws IOException if an I/O error occurs
     */
    Map<String, String> parse(BufferedReader br) throws IOException;

    /**
     * Parse the hanging protocol XML content.
     *
     * @param fileName the absolute file path
     *
     * @return the parsed hanging protocol object
     * @throws FileNotFoundException if no file is found at the given path
     */
    HangingProtocol parseHangingProtocol(final String fileName) throws FileNotFoundException;

    /**
     * Parse the hanging protocol XML content.
     *
     * @param reader the hanging protocol reader
     *
     * @return the parsed hanging protocol object
     */
    HangingProtocol parseHangingProtocol(final Reader reader);
}
