package lorratec.om.hangingprotocol.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>Java class for anonymous complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType>
 *   &lt;simpleContent>
 *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *       &lt;attribute name="field" />
 *       &lt;attribute name="not" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *     &lt;/extension>
 *   &lt;/simpleContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "value"
})
@XmlRootElement(name = "check")
public class Check {

    // The element's text content becomes value. Neither value nor field is checked for null or
    // empty here.
    @XmlValue
    protected String value;
    @XmlAttribute(name = "field")
    protected String field;
    // This is a primitive, so an absent not attribute reads as false, which matches the schema
    // default. A Check cannot tell an omitted attribute from not="false".
    @XmlAttribute(name = "not")
    protected boolean not;

    /**
     * The value field
     *
     * @return String
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     *
     * @param value allowed object is String
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Gets the value of the field property.
     *
     * @return possible object is String
     */
    public String getField() {
        return field;
    }

    /**
     * Sets the value of the field property.
     *
     * @param value allowed object is String
     */
    public void setField(String value) {
        this.field = value;
    }

    /**
     * Gets the value of the not property.
     */
    public boolean isNot() {
        // AbstractOperation uses this flag to sort checks into getNotIf and getRealCheck.
        return not;
    }

    /**
     * Sets the value of the not property.
     * @param value allowed object is boolean
     */
    public void setNot(boolean value) {
        this.not = value;
    }
}
