/*
 * Converts ZonedDateTime values to and from ISO-8601 offset strings for JAXB binding.
 */
package com.lorratec.audit.util;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class DateTimeXmlAdapter extends XmlAdapter<String, ZonedDateTime> {
    @Override
    public String marshal(ZonedDateTime dateTime) throws Exception {
        // Writes only the offset, not a region zone ID, so unmarshal returns a fixed-offset zone.
        return dateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    @Override
    public ZonedDateTime unmarshal(String dateTime) throws Exception {
        return ZonedDateTime.parse(dateTime, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }
}
