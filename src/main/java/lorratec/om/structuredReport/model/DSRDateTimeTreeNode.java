/*
 * Holds the string value of a date-time content item, read from tag 4235552 through
 * DSRStringValue, and can render it with the default SimpleDateFormat pattern.
 */
package lorratec.om.structuredReport.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import lorratec.db.util_2;
import lorratec.om.image.dicomHeader;
import lorratec.util.properties.IFunctionProperties;

public class DSRDateTimeTreeNode extends DSRDocumentTreeNode implements IFunctionProperties {

    DSRStringValue value=new DSRStringValue();

    public DSRDateTimeTreeNode(int nodeType,String location) {
        super(nodeType,location);
    }

    @Override
    protected boolean readContentItem(dicomHeader header) {
        return value.read(header, 4235552);
    }

    @Override
    public String toString() {return super.toString()+" "+value;}
    public String getValue() {return value.getValue();}

    public String getFormatedValue() {
        String str=value.getValue();
        // Null or empty values are returned as they are, without parsing.
        if (str==null || str.isEmpty())
            return str;
        try {
            Calendar cal=util_2.getCalendarFromDicomDateTime(str);
            return new SimpleDateFormat().format(cal.getTime());
        } catch(IllegalArgumentException e) {
            // retry with everything after the seconds cut off
            int noMillisLength="yyyymmddhhmmss".length();
            // noMillisLength is 14, so an 18-character value that fails to parse is retried with
            // its first 14 characters; a value of 14 characters or fewer rethrows the original
            // exception.
            if (str.length()>noMillisLength) {
                Calendar cal=util_2.getCalendarFromDicomDateTime(str.substring(0, noMillisLength));
                return new SimpleDateFormat().format(cal.getTime());
            }
            throw e;
        }
    }
}
