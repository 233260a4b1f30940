/*
 * Abstract base for a series of per-image dose records that share one factory and one ordered
 * list. Headers come in through addImageDose, which skips localizer images and lets a subclass's
 * isFull cap the series. The list is serialized as a tagged block: the record count, then the
 * records that the subclass writes. On reading, the count is passed to the subclass so it can read
 * the same number back. Errors are logged and rethrown, except an end-tag exception while reading,
 * which is only logged.
 */
package lorratec.db.dose.images;

import com.lorratec.log.factory.LoggerFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.slf4j.Logger;

import lorratec.db.TMSerialiser;
import lorratec.db.dose.DoseDicomHeader;
import lorratec.util.System_Out_Display;

public abstract class DoseSeries extends TMSerialiser {
    
    /**
     * Used only to check the debug level before the full-series message.
     */
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    // 		-- SERIAL --    
    static final long serialVersionUID = 67217672L;
    static final String SERIAL_TAG_NAME = DoseSeries.class.getName();

    /**
     * Set once by the constructor. It decides which ImageDose subclass addImageDose(header)
     * creates.
     */
    private ImageDoseFactory imageDoseFactory;
    private ArrayList<ImageDose> imageDoseList;

    protected DoseSeries(ImageDoseFactory imageDoseFactory) {
        setImageDoseFactory(imageDoseFactory);
        setImageDoseList(new ArrayList<ImageDose>());
    }

    /**
     * The isFull check comes before the image type check. A null image type is accepted. A type
     * containing LOCALIZER, such as "DERIVED\LOCALIZER", is skipped and only noted, with no
     * exception.
     */
    public void addImageDose(DoseDicomHeader header) throws Exception {
        if (!isFull()) {
            String imageType = header.getImageType();
            if (imageType == null || (!imageType.contains("LOCALIZER"))) {
                try {
                    getImageDoseList().add(getImageDoseFactory().createImageDose(header));
                }
                catch (Exception e) {
                    System_Out_Display.addSaveError("DoseSeries.addImageDose, exception occurred: " + e.getMessage());
                    throw e;
                }
            }
            else {
                System_Out_Display.addSaveMsg("DoseSeries.addImageDose - Image skipped. Type was: " + imageType);
            }
        }
        else {
            // Skipping because the series is full is reported only when debug logging is on, so an
            // ordinary capped series stays quiet.
            if (LOGGER.isDebugEnabled()) System_Out_Display.addSaveMsg("DoseSeries.addImageDose - Image skipped. Series is full.");
        }
    }

    public void addImageDose(ImageDose imageDose) {
        // Adds directly, without the isFull check or the localizer filter.
        getImageDoseList().add(imageDose);
    }

    public abstract String getModalityGroup();

    private void setImageDoseFactory(ImageDoseFactory imageDoseFactory) {
        this.imageDoseFactory = imageDoseFactory;
    }

    public ImageDoseFactory getImageDoseFactory() {
        return imageDoseFactory;
    }

    private void setImageDoseList(ArrayList<ImageDose> imageDoseList) {
        this.imageDoseList = imageDoseList;
    }

    protected ArrayList<ImageDose> getImageDoseList() {
        return imageDoseList;
    }

    public ImageDose[] getImageDoseInformationArray() {
        // Returns a new array, so a caller cannot change the list through it. The ImageDose
        // elements themselves are shared, not copied.
        return getImageDoseList().toArray(new ImageDose[0]).clone();
    }

    public boolean isEmpty() {
        return getImageDoseList().isEmpty();
    }

    protected abstract boolean isFull();

    /**
     * Final, so subclasses change only the record part. The steps run in this order: find the
     * start tag, read the count, let the subclass read that many records, then skip to the end
     * tag.
     */
    public final void fillFromOIS(ObjectInputStream ois,
                                  String version,
                                  String headerPath,
                                  int streamingMethod) throws IOException, ClassNotFoundException, Exception {
        try {

            seek(ois, "s" + SERIAL_TAG_NAME);
            String endTag = "e" + SERIAL_TAG_NAME;

            // The Integer is unboxed when passed on. A null count raises NullPointerException,
            // which the generic catch logs and rethrows.
            Integer doseCount = (Integer) getNextObject(ois, endTag);
            extraFillFromOIS(ois, version, headerPath, streamingMethod, doseCount);

            // Puts the stream after this block even if the subclass read less than the whole
            // block.
            seek(ois, endTag);

        }
        catch (IOException ioe) {
            System_Out_Display.addSaveError("DoseSeries.fillFromOIS - IOException occurred: " + ioe.getMessage());
            throw ioe;
        }
        catch (ClassNotFoundException cnfe) {
            System_Out_Display.addSaveError("DoseSeries.fillFromOIS - ClassNotFoundException occurred: " + cnfe.getMessage());
            throw cnfe;
        }
        catch (EndTAGException ete) {
            // This case is not rethrown. The series keeps the records read before the end tag was
            // met.
            System_Out_Display.addSaveMsg("DoseSeries.fillFromOIS - End tag reached! " + ete.getMessage());
        }
        catch (Exception e) {
            System_Out_Display.addSaveError("DoseSeries.fillFromOIS - Exception occurred: " + e.getMessage());
            throw e;
        }
    }

    protected abstract void extraFillFromOIS(ObjectInputStream ois,
                                             String version,
                                             String headerPath,
                                             int streamingMethod,
                                             int doseCount) throws Exception;

    /**
     * The count written here is the list size, and extraWriteToOOS must write that many records.
     * If the two differ, fillFromOIS reads the wrong number.
     */
    public final void writeToOOS(ObjectOutputStream oos,
                                 int streamingMethod) throws IOException, Exception {
        try {
            oos.writeObject(new TAG("s" + SERIAL_TAG_NAME));
            // Autoboxed to Integer, to match the Integer cast in fillFromOIS.
            oos.writeObject(getImageDoseList().size());
            extraWriteToOOS(oos, streamingMethod);
            oos.writeObject(new TAG("e" + SERIAL_TAG_NAME));
        }
        catch (IOException ioe) {
            System_Out_Display.addSaveError("DoseSeries.writeToOOS - exception occurred:" + ioe.getMessage());
            throw ioe;
        }
        catch (Exception e) {
            System_Out_Display.addSaveError("DoseSeries.writeToOOS - Exception occurred: " + e.getMessage());
            throw e;
        }
    }

    protected abstract void extraWriteToOOS(ObjectOutputStream oos,
                                            int streamingMethod) throws Exception;

}
