/*
 * Holds one coded entry (code value, scheme designator, optional scheme version and meaning) taken
 * from the first item of a sequence. Nodes call readSequence with the tag of the sequence they
 * want, and readItem pulls the four strings, logging each missing required one before failing.
 * isEmpty and toString then report on what was read.
 */
package lorratec.om.structuredReport.model;

import java.util.Vector;

import lorratec.om.image.DicomTlvTags;
import lorratec.om.image.dicomHeader;
import lorratec.om.structuredReport.types.Types;
import lorratec.util.System_Out_Display;
import lorratec.util.properties.IFunctionProperties;

public class DSRCodedEntryValue implements IFunctionProperties {

    private String codeValue;
    private String codingSchemeDesignator;
    private String codingSchemeVersion;
    private String codingMeaning;

    public DSRCodedEntryValue() {
    }

    // read the unspecified Sequence "Concept name code sequence",
    // "Concept Code sequence" or "Verifying observer sequence"
    public boolean readSequence(dicomHeader header,int tagKey) {
        Vector items=Types.getSequenceFromDataset(header, tagKey);
        // A missing or empty sequence is not an error: the method returns true with all fields
        // still null, so isEmpty then reports true.
        if (items!=null && !items.isEmpty()) {
            // first element is what we want to read...
            dicomHeader itemHeader=(dicomHeader)items.firstElement();
            if (itemHeader==null)
                return false;
            if (!readItem(itemHeader))
                return false;
        }
        return true;
    }

    private boolean readItem(dicomHeader header) {
        // Fields are set in order and not cleared on failure, so a missing designator leaves the
        // code value already filled in.
        codeValue=Types.getStringValueFromDataSet(header,524544);
        if (codeValue==null) {
            System_Out_Display.addSaveError("DSRTypes: no tag found in node:"+DicomTlvTags.getName(524544));
            return false;
        }
        codingSchemeDesignator=Types.getStringValueFromDataSet(header,524546);
        if (codingSchemeDesignator==null) {
            System_Out_Display.addSaveError("DSRTypes: no tag found in node:"+DicomTlvTags.getName(524546));
            return false;
        }
        // The version is the only one of the four strings allowed to be absent.
        codingSchemeVersion=Types.getStringValueFromDataSet(header,524547);
        codingMeaning=Types.getStringValueFromDataSet(header,524548);
        if (codingMeaning==null) {
            System_Out_Display.addSaveError("DSRTypes: no tag found in node:"+DicomTlvTags.getName(524548));
            return false;
        }
        return true;
    }

    public boolean isEmpty() {return codeValue==null || codeValue.isEmpty();}

    @Override
    public String toString() {
        // For example value V, scheme S, no version and meaning M gives "(V,S) M"; a non-empty
        // version inserts " ver: " and the version before the meaning.
        return "("+codeValue+","+codingSchemeDesignator+")"+
                (codingSchemeVersion!=null&&!codingSchemeVersion.isEmpty()?" ver: "+codingSchemeVersion:"")+
                " "+codingMeaning;
    }

    public String getValue()           {return codeValue;}
    public String getMeaning()         {return codingMeaning;}
    public String getSchemeDesignator(){return codingSchemeDesignator;}
    public String getSchemeVersion()   {return codingSchemeVersion;}
    @Override
    public String getCategory() {return "CodedEntry";}
}
