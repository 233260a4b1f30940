/*
 * Gives JAXB a registry of factory methods for the hanging protocol sequence binding. It has plain
 * constructors for the sequence, each listed hanging protocol and its custom properties. It also
 * has two element declarations that wrap the text of DISPLAY and HANGING_PROTOCOL children of
 * CUSTOM_PROPERTIES as JAXBElement<String>. The shared QName constants keep those wrapped elements
 * named exactly as they appear in the document, which is how a reader of the CustomProperties
 * content list tells the two kinds apart.
 */
package lorratec.om.hangingprotocol.sequence.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory
{

    /**
     * Empty namespace, matching the unqualified element names used throughout the sequence
     * document; it has the same local name as the top-level HANGING_PROTOCOL entries, and the two
     * are told apart by the scope given in the declaration below.
     */
    private static final QName _HangingProtocolSequenceHANGINGPROTOCOLCustomPropertiesHangingProtocol_QNAME = new QName("",
                                                                                                                        "HANGING_PROTOCOL");
    private static final QName _HangingProtocolSequenceHANGINGPROTOCOLCustomPropertiesDisplay_QNAME = new QName("",
                                                                                                                    "DISPLAY");

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package:
     * lorratec.om.hangingprotocol.sequence.jaxb
     * 
     */
    public ObjectFactory()
    {
    }

    /**
     * Create an instance of {@link HangingProtocolSequence }
     * 
     */
    public HangingProtocolSequence createHangingProtocolSequence()
    {
        return new HangingProtocolSequence();
    }

    /**
     * Create an instance of {@link HangingProtocolSequence.HangingProtocol }
     * 
     */
    public HangingProtocolSequence.HangingProtocol createHangingProtocolSequenceHANGINGPROTOCOL()
    {
        return new HangingProtocolSequence.HangingProtocol();
    }

    /**
     * Create an instance of
     * {@link HangingProtocolSequence.HangingProtocol.CustomProperties }
     * 
     */
    public HangingProtocolSequence.HangingProtocol.CustomProperties createHangingProtocolSequenceHANGINGPROTOCOLCustomProperties()
    {
        return new HangingProtocolSequence.HangingProtocol.CustomProperties();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }
     * {@code >}
     * 
     */
    @XmlElementDecl(namespace = "",
                    name = "HANGING_PROTOCOL",
                    scope = HangingProtocolSequence.HangingProtocol.CustomProperties.class)
    public JAXBElement<String> createHangingProtocolSequenceHANGINGPROTOCOLCustomPropertiesHangingProtocol(
                                                                                                           String value)
    {
        // The scope argument limits this declaration to content inside CustomProperties, so a
        // HANGING_PROTOCOL child there becomes a string element rather than a nested
        // HangingProtocol object.
        return new JAXBElement<String>(_HangingProtocolSequenceHANGINGPROTOCOLCustomPropertiesHangingProtocol_QNAME,
                String.class,
                HangingProtocolSequence.HangingProtocol.CustomProperties.class,
                value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }
     * {@code >}
     * 
     */
    @XmlElementDecl(namespace = "",
                    name = "DISPLAY",
                    scope = HangingProtocolSequence.HangingProtocol.CustomProperties.class)
    public JAXBElement<String> createHangingProtocolSequenceHANGINGPROTOCOLCustomPropertiesDisplay(
                                                                                                   String value)
    {
        // Built the same way as the HANGING_PROTOCOL element above; only the QName differs, and
        // that name is what a reader of the content list checks.
        return new JAXBElement<String>(_HangingProtocolSequenceHANGINGPROTOCOLCustomPropertiesDisplay_QNAME,
                String.class,
                HangingProtocolSequence.HangingProtocol.CustomProperties.class,
                value);
    }

}
