package lorratec.om.hangingprotocol.sequence.jaxb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HANGING_PROTOCOL_SEQUENCE root element. Fields are bound directly, so
 * renaming a field changes nothing in the XML, but propOrder must list the field names and sets
 * the order in which children are written.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "",
         propOrder = {"name", "description", "preconfiguredPresetsDir",
                     "hangingprotocol"})
@XmlRootElement(name = "HANGING_PROTOCOL_SEQUENCE")
public class HangingProtocolSequence
{

    // Marked required in the schema, but unmarshalling does not reject a document without it; the
    // field then stays null.
    @XmlElement(name = "NAME", required = true)
    protected String name;
    @XmlElement(name = "DESCRIPTION", required = true)
    protected String description;
    @XmlElement(name = "PRECONFIGURED_PRESETS_DIR", required = true)
    protected String preconfiguredPresetsDir;
    // Stays null until getHangingProtocol() is first called or the unmarshaller fills it. Read it
    // through the getter to avoid a null.
    @XmlElement(name = "HANGING_PROTOCOL")
    protected List<HangingProtocolSequence.HangingProtocol> hangingprotocol;

    /**
     * Gets the value of the name property.
     * 
     * @return possible object is {@link String }
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setName(String value)
    {
        this.name = value;
    }

    /**
     * Gets the value of the description property.
     * 
     * @return possible object is {@link String }
     */
    public String getDescription()
    {
        return this.description;
    }

    /**
     * Sets the value of the description property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setDescription(String value)
    {
        this.description = value;
    }

    /**
     * Gets the value of the preconfiguredPresetsDir property.
     * 
     * @return possible object is {@link String }
     */
    public String getPreconfiguredPresetsDir()
    {
        return this.preconfiguredPresetsDir;
    }

    /**
     * Sets the value of the preconfiguredPresetsDir property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setPreconfiguredPresetsDir(String value)
    {
        this.preconfiguredPresetsDir = value;
    }

    /**
     * Gets the value of the hangingprotocol property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the hangingprotocol property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getHangingProtocol().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link HangingProtocolSequence.HangingProtocol }
     */
    public List<HangingProtocolSequence.HangingProtocol> getHangingProtocol()
    {
        // Lazy creation means callers never get null, and an untouched sequence writes no
        // HANGING_PROTOCOL elements.
        if (this.hangingprotocol == null)
        {
            this.hangingprotocol = new ArrayList<HangingProtocolSequence.HangingProtocol>();
        }
        return this.hangingprotocol;
    }

    // One HANGING_PROTOCOL entry in the sequence. Its NAME refers to a preset, and its optional
    // CUSTOM_PROPERTIES change that preset's copy.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"name", "customProperties"})
    public static class HangingProtocol
    {

        @XmlElement(name = "NAME", required = true)
        protected String name;
        @XmlElement(name = "CUSTOM_PROPERTIES")
        protected HangingProtocolSequence.HangingProtocol.CustomProperties customProperties;

        /**
         * Gets the value of the name property.
         * 
         * @return possible object is {@link String }
         */
        public String getName()
        {
            return this.name;
        }

        /**
         * Sets the value of the name property.
         * 
         * @param value allowed object is {@link String }
         */
        public void setName(String value)
        {
            this.name = value;
        }

        /**
         * Gets the value of the customProperties property.
         * 
         * @return possible object is
         * {@link HangingProtocolSequence.HangingProtocol.CustomProperties }
         */
        public HangingProtocolSequence.HangingProtocol.CustomProperties getCustomProperties()
        {
            return this.customProperties;
        }

        /**
         * Sets the value of the customProperties property.
         * 
         * @param value allowed object is
         * {@link HangingProtocolSequence.HangingProtocol.CustomProperties }
         */
        public void setCustomProperties(
                                        HangingProtocolSequence.HangingProtocol.CustomProperties value)
        {
            this.customProperties = value;
        }

        // Mixed content: the text between elements is kept as String items, next to
        // JAXBElement<String> items for each DISPLAY or HANGING_PROTOCOL child.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"content"})
        public static class CustomProperties
        {

            // Both refs need a matching @XmlElementDecl scoped to this class in ObjectFactory.
            // Without it, the child elements are not bound as JAXBElement items.
            @XmlElementRefs({
                @XmlElementRef(name = "DISPLAY",
                               type = JAXBElement.class,
                               required = false),
                @XmlElementRef(name = "HANGING_PROTOCOL",
                               type = JAXBElement.class,
                               required = false)})
            @XmlMixed
            protected List<Serializable> content;

            /**
             * Gets the value of the content property.
             * 
             * <p>
             * This accessor method returns a reference to the live list, not a
             * snapshot. Therefore any modification you make to the returned
             * list will be present inside the JAXB object. This is why there is
             * not a <CODE>set</CODE> method for the content property.
             * 
             * <p>
             * For example, to add a new item, do as follows:
             * 
             * <pre>
             * getContent().add(newItem);
             * </pre>
             * 
             * 
             * <p>
             * Objects of the following type(s) are allowed in the list
             * {@link JAXBElement }{@code <}{@link String }{@code >} {@link String }
             * 
             */
            public List<Serializable> getContent()
            {
                // Lazy creation as in getHangingProtocol(), so the list returned is never null.
                if (this.content == null)
                {
                    this.content = new ArrayList<Serializable>();
                }
                return this.content;
            }

        }

    }

}
