/*
 * Reads optional graphic data from a header into a list of column/row float pairs that callers
 * walk through getItems.
 */
package lorratec.om.structuredReport.model;

import java.util.Enumeration;
import java.util.Vector;

import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomTLV;

public class DSRGraphicDataList {

    public static class DSRGraphicDataListItem {
        float column;
        float row;
        protected DSRGraphicDataListItem(float column,float row) {
            this.column=column;
            this.row=row;
        }
        public float getColumn(){return column;}
        public float getRow()   {return row;}
    }

    Vector items=new Vector();

    public DSRGraphicDataList() {
    }

    /**
     * Always returns true; a missing tag or a value that is not a Vector leaves the list
     * unchanged, and points from repeated calls accumulate.
     */
    public boolean read(dicomHeader header) {
        // optional
        dicomTLV tlv=header.findATLV(7340066);
        if (tlv!=null) {
            Object value=tlv.getValueFromVR();
            if (value instanceof Vector) {
                Vector elements=(Vector)value;
                // Values are taken two at a time as column then row, and a pair is kept only when
                // both are Float, so [1.0, 2.0, 3.0] yields one point (1.0, 2.0) and drops the odd
                // trailing value.
                for (int i=0;i<elements.size();i+=2) {
                    Object element=elements.elementAt(i);
                    if (element instanceof Float) {
                        float column=(Float)element;
                        if (i+1<elements.size()) {
                            Object element2=elements.elementAt(i+1);
                            if (element2 instanceof Float) {
                                float row=(Float)element2;
                                items.addElement(new DSRGraphicDataListItem(column, row));
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

   public Enumeration getItems() {return items.elements();}
}
