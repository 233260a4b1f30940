/*
 * Binds the EventIdentification part of an audit message to XML through JAXB field access. The
 * three child elements are written in propOrder sequence, while the action code, date-time and
 * outcome indicator are carried as attributes. Callers fill it through the setters and add type
 * codes to the list that getEventTypeCode returns.
 */
package com.lorratec.audit.model.atna;

import com.lorratec.audit.util.DateTimeXmlAdapter;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EventIdentificationContents", propOrder = {
        "eventID",
        "eventTypeCode",
        "eventOutcomeDescription"
})
public class EventIdentificationContents {

    @XmlElement(name = "EventID", required = true)
    protected EventID eventID;
    @XmlElement(name = "EventTypeCode")
    protected List<EventTypeCode> eventTypeCode;
    @XmlElement(name = "EventOutcomeDescription")
    protected String eventOutcomeDescription;
    @XmlAttribute(name = "EventActionCode")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String eventActionCode;
    // DateTimeXmlAdapter converts between the ZonedDateTime and the attribute text; required=true
    // only marks the schema, and the setter still accepts null.
    @XmlAttribute(name = "EventDateTime", required = true)
    @XmlJavaTypeAdapter(DateTimeXmlAdapter.class)
    @XmlSchemaType(name = "dateTime")
    protected ZonedDateTime eventDateTime;
    // Kept as a String, so an EventOutcomeEnum has to be turned into its code first, e.g.
    // MINOR_FAILURE.getValue() gives "4".
    @XmlAttribute(name = "EventOutcomeIndicator", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String eventOutcomeIndicator;

    public EventID getEventID() {
        return eventID;
    }

    public void setEventID(EventID value) {
        this.eventID = value;
    }

    // Creates the list on first use and returns the live list, so entries are added with
    // getEventTypeCode().add(...); while it is null or empty no EventTypeCode element is written.
    public List<EventTypeCode> getEventTypeCode() {
        if (eventTypeCode == null) {
            eventTypeCode = new ArrayList<>();
        }
        return this.eventTypeCode;
    }

    public String getEventOutcomeDescription() {
        return eventOutcomeDescription;
    }

    public void setEventOutcomeDescription(String value) {
        this.eventOutcomeDescription = value;
    }

    public String getEventActionCode() {
        return eventActionCode;
    }

    public void setEventActionCode(String value) {
        this.eventActionCode = value;
    }

    public ZonedDateTime getEventDateTime() {
        return eventDateTime;
    }

    public void setEventDateTime(ZonedDateTime value) {
        this.eventDateTime = value;
    }

    public String getEventOutcomeIndicator() {
        return eventOutcomeIndicator;
    }

    public void setEventOutcomeIndicator(String value) {
        this.eventOutcomeIndicator = value;
    }

}
