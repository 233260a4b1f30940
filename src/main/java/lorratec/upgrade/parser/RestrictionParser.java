/*
 * Turns a restriction XML file into a Restrictions object graph with JAXB, reading it through a
 * namespace-aware SAX reader set not to load external entities or external DTDs. The single public
 * method requires an existing file and builds a fresh JAXB context and parser on every call. It
 * logs and swallows binding and parser errors and returns null in those cases, so callers treat
 * null as an unreadable file.
 */
package lorratec.upgrade.parser;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.slf4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import lorratec.upgrade.parser.jaxb.Restrictions;

/**
 * Parser used to translate a file into a <code>Restrictions</code> object.
 *
 * Singleton.
 */
public final class RestrictionParser {

    private static final Logger UPGRADE_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_UPGRADE);
    private static final RestrictionParser INSTANCE = new RestrictionParser();

    private RestrictionParser() {}

    public static RestrictionParser getInstance() {
        return INSTANCE;
    }

    /**
     * Unmarshalls a upgrade-restriction description file.
     *
     * @param restrictionFile the file to unmarshall
     *
     * @return object representing the file, or null
     */
    public Restrictions unmarshall(final File restrictionFile) {
        // A missing file is treated as a caller error and throws, unlike a parse failure, which
        // yields null.
        if (restrictionFile == null || !restrictionFile.exists()) {
            throw new IllegalArgumentException("The file doesn't exist");
        }

        UPGRADE_LOGGER.info("Unmarshalling file " + restrictionFile.getAbsolutePath() + "...");

        Restrictions restrictions = null;

        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(Restrictions.class);

            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

            // External entities and DTDs are not resolved
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            // setFeature throws ParserConfigurationException or a SAXException subtype when the
            // underlying parser does not support a feature, and that lands in the catches below
            // and yields null.
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            XMLReader xmlReader = parserFactory.newSAXParser().getXMLReader();
            // The file URI serves as the system id, so the reader opens the file itself.
            SAXSource source = new SAXSource(xmlReader, new InputSource(restrictionFile.toURI().toString()));

            // The cast assumes the document root is the restrictions element bound to the class
            // given to the context.
            restrictions = (Restrictions) jaxbUnmarshaller.unmarshal(source);

            UPGRADE_LOGGER.info("File " + restrictionFile.getAbsolutePath() + " successfully unmarshalled");
        } catch (JAXBException e) {
            UPGRADE_LOGGER.error("Not able to unmarshall file " + restrictionFile.getAbsolutePath(), e);
        } catch (ParserConfigurationException | SAXException e) {
            UPGRADE_LOGGER.error("Not able to unmarshall file " + restrictionFile.getAbsolutePath(), e);
        }

        // Null whenever one of the exceptions above was caught.
        return restrictions;
    }
}
