package lorratec.om.hangingprotocol.parser.factory;

import lorratec.om.hangingprotocol.parser.HangingProtocolParser;
import lorratec.om.hangingprotocol.parser.impl.FlatHangingProtocolParser;
import lorratec.om.hangingprotocol.parser.impl.XmlHangingProtocolParser;

/**
 * Factory to get the XML or old fashion hanging protocol parser.
 */
@SuppressWarnings("PMD.UseUtilityClass")
public final class HangingProtocolParserFactory {
    /**
     * Built eagerly at class load, so getInstance needs no locking.
     */
    private static final HangingProtocolParserFactory INSTANCE = new HangingProtocolParserFactory();

    private HangingProtocolParserFactory() {
        // do nothing
    }

    /**
     * This class is a singleton
     *
     * @return the unique instance of this class
     */
    public static HangingProtocolParserFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Get a parser according to the type of configuration (XML or not)
     *
     * @param xmlConfiguration flag indicating whether the configuration file is XML or not
     *
     * @return the parser to use
     */
    public HangingProtocolParser getHangingProtocolParser(final boolean xmlConfiguration) {
        // The flag alone picks the format: true gives the XML parser, false the flat key/value
        // parser, whose parseHangingProtocol methods throw UnsupportedOperationException.
        if (xmlConfiguration) {
            return XmlHangingProtocolParser.getInstance();
        }
        return FlatHangingProtocolParser.getInstance();
    }
}
