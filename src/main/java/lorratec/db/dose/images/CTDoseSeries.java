/*
 * A CT-specific dose series that builds its image doses through a CT image dose factory and reads
 * and writes them as a run of CT image dose records inside the tagged block that DoseSeries
 * manages. DoseSeries writes the record count first and reads it back before calling
 * extraFillFromOIS, so the loop here always knows how many records to read. Because isFull returns
 * false, every non-localizer header given to addImageDose is kept.
 */
package lorratec.db.dose.images;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.util.System_Out_Display;

public class CTDoseSeries extends DoseSeries {
    
    // 		-- SERIAL --
    static final long serialVersionUID = 67217674L;
    static final String SERIAL_TAG_NAME = CTDoseSeries.class.getName();

    /**
     * Supplies the CT factory, so DoseSeries.addImageDose(header) always creates CTImageDose
     * objects for this series.
     */
    public CTDoseSeries() {
        super(new CTImageDoseFactory());
    }

    public String getModalityGroup() {
        return "CT";
    }

    /**
     * Reads exactly doseCount CT records in the order extraWriteToOOS wrote them and appends each
     * to the list. Any failure is logged and rethrown as it was, which leaves the records read so
     * far in the list.
     */
    protected void extraFillFromOIS(ObjectInputStream ois,
                                    String version,
                                    String headerPath,
                                    int streamingMethod,
                                    int doseCount) throws Exception {
        try {
            for (int i = 0; i < doseCount; i++) {
                // Each record starts from a fresh empty instance, because fillFromOIS sets the
                // fields of an existing object. The cast holds because the CT factory only returns
                // CTImageDose.
                CTImageDose ctImageDose = (CTImageDose) new CTImageDoseFactory().createEmptyImageDose();
                ctImageDose.fillFromOIS(ois, version, headerPath, streamingMethod);
                getImageDoseList().add(ctImageDose);
            }
        }
        catch (IOException ioe) {
            System_Out_Display.addSaveError("RXDoseSeries.extraFillFromOIS - IOException occurred: " + ioe.getMessage());
            throw ioe;
        }
        catch (ClassNotFoundException cnfe) {
            System_Out_Display.addSaveError("RXDoseSeries.extraFillFromOIS - ClassNotFoundException occurred: " + cnfe.getMessage());
            throw cnfe;
        }
        catch (Exception e) {
            System_Out_Display.addSaveError("RXDoseSeries.extraFillFromOIS - Exception occurred: " + e.getMessage());
            throw e;
        }

    }

    protected void extraWriteToOOS(ObjectOutputStream oos,
                                   int streamingMethod) throws Exception {
        try {
            // Walks a copy of the list in list order, which is the order extraFillFromOIS
            // restores. A non-CT dose added through addImageDose(ImageDose) would make the cast
            // below throw ClassCastException.
            for (ImageDose imageDose : getImageDoseInformationArray()) {
                CTImageDose ctImageDose = (CTImageDose) imageDose;
                ctImageDose.writeToOOS(oos, streamingMethod);
            }
        }
        catch (Exception e) {
            System_Out_Display.addSaveError("RXDoseSeries.extraWriteOOS - Exception occurred: " + e.getMessage());
            throw e;
        }
    }

    /**
     * A CT series has no size limit.
     */
    protected boolean isFull() {
        return false;
    }
}
