/*
 * Holds the string value of a date content item from tag 4235553, read through DSRStringValue, and
 * formats it with the default SimpleDateFormat pattern once util_2 has turned it into a Calendar.
 */
package lorratec.om.structuredReport.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import lorratec.db.util_2;
import lorratec.om.image.dicomHeader;

public class DSRDateTreeNode extends DSRDocumentTreeNode {

    DSRStringValue value=new DSRStringValue();

    public DSRDateTreeNode(int nodeType,String location) {
        super(nodeType,location);
    }

    @Override
    protected boolean readContentItem(dicomHeader header) {
        return value.read(header, 4235553);
    }

    @Override
    public String toString() {return super.toString()+" "+value;}
    public String getValue() {return value.getValue();}

    public String getFormatedValue() {
        String str=value.getValue();
        // Null or empty values are returned unchanged; other values go to util_2 with no retry,
        // and nothing here catches what it throws.
        if (str==null || str.isEmpty())
            return str;
        Calendar cal=util_2.getCalendarFromDicomString(str,0);
        return new SimpleDateFormat().format(cal.getTime());
    }

    @Override
    public String getCategory() {
        return "nodedate";
    }
}
