/*
 * Collects the items of one sequence from a header into ItemStruct records, one per item, keeping
 * each coding scheme's designator, registry, UID, external ID, name, version and responsible
 * organisation as strings. read is the only method that fills the list, and getNumberOfItems
 * reports how many records were collected.
 */
package lorratec.om.structuredReport.model;

import java.util.Vector;

import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomTLV;

// items of the Coding Scheme Identification Sequence (0008,0110)
public class DSRCodingSchemeIdentificationList {
    public static class ItemStruct {
        /**
         * Fixed at construction; the remaining fields are assigned by read after the record is
         * already in the list.
         */
        private final String CodingSchemeDesignator;                 // (dicom:0x0008,0x0102) 1, 1, mandatory
        private String CodingSchemeRegistry;                         // (dicom:0x0008,0x0112) 1, 1, mandatory
        private String CodingSchemeUID;                              // (dicom:0x0008,0x010C) 1, 1, mandatory
        private String CodingSchemeExternalID;                       // (dicom:0x0008,0x0114) 3, 1, optional
        private String CodingSchemeName;                             // (dicom:0x0008,0x0115) 3, 1, optional
        private String CodingSchemeVersion;                          // (dicom:0x0008,0x0103) 1C, 1, optional
        private String ResponsibleOrganization;                      // (dicom:0x0010,0x2299)  3, 1, optional
        public ItemStruct(String CodingSchemeDesignator) {
            this.CodingSchemeDesignator=CodingSchemeDesignator;
        }
    }

    private Vector itemList=new Vector();

    public DSRCodingSchemeIdentificationList() {itemList=new Vector();}

    public int getNumberOfItems() {return itemList.size();}

    /**
     * Returns false only when the sequence tag is absent; a sequence with no item list still
     * succeeds with nothing added.
     */
    public boolean read(dicomHeader header) {
        dicomTLV sequence=header.getTLV(524560);
        if (sequence==null)
            return false;
        Vector items=sequence.getItems();
        if (items==null)
            return true;
        // Records are appended to the existing list, so a second call adds to what an earlier call
        // collected.
        for (int i=0;i<items.size();i++) {
            dicomHeader dicomItem=(dicomHeader)items.elementAt(i);
            // Values are stored exactly as getTLVString returns them, with no check that the
            // required ones are present.
            String codingSchemeDesignator=dicomItem.getTLVString(524546);
            ItemStruct item=new ItemStruct(codingSchemeDesignator);
            itemList.addElement(item);
            item.CodingSchemeRegistry=dicomItem.getTLVString(524562);
            item.CodingSchemeUID=dicomItem.getTLVString(524556);
            item.CodingSchemeExternalID=dicomItem.getTLVString(524564);
            item.CodingSchemeName=dicomItem.getTLVString(524565);
            item.CodingSchemeVersion=dicomItem.getTLVString(524547);
            item.ResponsibleOrganization=dicomItem.getTLVString(1057433);
        }
        return true;
    }

}
