/*
 * Collects the Referenced DateTime values of a temporal coordinate and renders them as one
 * comma-joined string.
 */
package lorratec.om.structuredReport.model;

import java.util.Vector;

import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomTLV;
import lorratec.om.structuredReport.types.Types;
import lorratec.util.StringUtilities;

/**
 * textual description of dates and times
 *
 */
public class DSRReferencedDatetimeList {
  Vector items = new Vector();

  public DSRReferencedDatetimeList() {
  }

  public boolean read(dicomHeader header) {
    dicomTLV tlv;
    // (0040,A13A) Referenced DateTime
    tlv = header.findATLV(4235578);
    Vector v = Types.getValuesFromVR(tlv);
    // A null result keeps the previous vector, so before any successful read the list stays empty,
    // and read reports true in every case.
    if (v != null) {
      items = v;
    }
    return true;
  }

  public String getValueString() {
    return StringUtilities.concatenateStrings(items, ",");
  }
}
