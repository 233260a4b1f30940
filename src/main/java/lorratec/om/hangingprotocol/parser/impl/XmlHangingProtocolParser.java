/*
 * Reads hanging protocol XML into a JAXB-bound HangingProtocol object through a single shared
 * instance obtained from getInstance. Both parseHangingProtocol overloads check their argument,
 * then call JaxbUtils.unmarshall. On a JAXBException they log the error and return null instead of
 * throwing, so callers must test the result. The key/value parse method is not supported here and
 * always throws UnsupportedOperationException.
 */
package lorratec.om.hangingprotocol.parser.impl;

import com.lorratec.core.xml.JaxbUtils;
import com.lorratec.log.factory.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.Reader;
import java.util.Map;

import javax.xml.bind.JAXBException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.om.hangingprotocol.jaxb.HangingProtocol;
import lorratec.om.hangingprotocol.parser.HangingProtocolParser;

/**
 * Parser for XML hanging protocols creating {@code HangingProtocol} objects.
 */
public final class XmlHangingProtocolParser implements HangingProtocolParser {
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static final HangingProtocolParser INSTANCE = new XmlHangingProtocolParser();

    private XmlHangingProtocolParser() {
        // do nothing
    }

    /**
     * This class implements the singleton design pattern.
     * 
     * @return the uniq instance of this class
     */
    public static HangingProtocolParser getInstance() {
        return INSTANCE;
    }

    @Override
    public Map<String, String> parse(final BufferedReader br) {
        throw new UnsupportedOperationException("Method not implemented");
    }

    @Override
    public HangingProtocol parseHangingProtocol(final Reader reader) {
        // A null reader is rejected with IllegalArgumentException before unmarshalling, whereas a
        // JAXB failure yields null.
        if (reader == null) {
            throw new IllegalArgumentException("reader cannot be null");
        }

        HangingProtocol hangingProtocol = null;

        try {
            hangingProtocol = JaxbUtils.unmarshall(HangingProtocol.class, reader);
        } catch (final JAXBException e) {
            // The exception is logged and swallowed, so hangingProtocol stays null and null is
            // returned.
            LOGGER.error("Not able to unmarshall", e);
        }

        return hangingProtocol;
    }

    @Override
    public HangingProtocol parseHangingProtocol(final String fileName) throws FileNotFoundException {
        // Blank covers null, empty and whitespace-only names, so "   " is rejected here.
        if (StringUtils.isBlank(fileName)) {
            throw new IllegalArgumentException("filename cannot be empty");
        }

        final File hpFile = new File(fileName);
        // The existence check raises FileNotFoundException before JAXB runs; the unmarshall call
        // below is given the name string, not this File.
        if (!hpFile.exists()) {
            throw new FileNotFoundException("File " + fileName + " not found");
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Unmarshalling file " + hpFile.getAbsolutePath() + "...");
        }

        HangingProtocol hangingProtocol = null;

        try {
            hangingProtocol = JaxbUtils.unmarshall(HangingProtocol.class, fileName);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("File " + hpFile.getAbsolutePath() + " successfully unmarshalled");
            }
        } catch (final JAXBException e) {
            LOGGER.error("Not able to unmarshall file " + hpFile.getAbsolutePath(), e);
        }

        return hangingProtocol;

    }

}
