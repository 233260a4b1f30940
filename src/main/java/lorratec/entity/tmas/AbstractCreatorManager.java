/*
 * Shared base for creator managers: fixed answers for the extension lifecycle, copying worklist or
 * patient demographics onto every element of a list of documents, creating an empty document
 * stamped with the current login, and building video and image previews.
 * modifyDocumentsWithWorklist first settles one WkObject, from the imported patient or the given
 * worklist, then walks each document's elements and pushes its values onto them. The two preview
 * helpers are independent: tryToExtractPreviewFromVideo returns sizes and a preview or null, and
 * scalePreview shrinks an icon to fit limits. The only instance state is the index set through
 * setIndex.
 */
package lorratec.entity.tmas;

import java.awt.Image;
import java.util.Calendar;
import java.util.Map;
import java.util.Vector;

import javax.swing.ImageIcon;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.El2D;
import lorratec.db.ElBundle;
import lorratec.db.ElMM;
import lorratec.db.Patient;
import lorratec.db.util_2;
import lorratec.entity.tmas.interfaces.CreatorManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.dm;
import lorratec.om.image.DicomOriginated;
import lorratec.worklist.WkObject;
import lorratec.worklist.WkObjectExtended;

import telvetro.video2.utils.VideoSizeAndPreview;
import telvetro.video2.utils.VideoUtils;

public abstract class AbstractCreatorManager implements CreatorManager, lorratec.extension.Extension {

    /**
     * Single logger shared by all instances; createTheDocument and tryToExtractPreviewFromVideo
     * report their caught exceptions through it.
     */
    private final static Logger LOGGER = com.lorratec.log.factory.LoggerFactory.getInstance().getDefaultLogger();
    /**
     * Stays null until setIndex is called; getIndex returns it unchanged.
     */
    protected String index = null;

    /**
     * Final, so no subclass can change it; the result is always false.
     */
    @Override
    public final boolean finish() {
        return false;
    }

    public final String getIndex() {
        return this.index;
    }

    /**
     * The arguments are ignored and the result is always false; being final, subclasses cannot add
     * start-up work here.
     */
    @Override
    public final boolean init(String[] args) {
        return false;
    }

    /**
     * The arguments are ignored and loading always reports success.
     */
    @Override
    public final boolean loadExtension(Map<String, String> args) {
        return true;
    }

    /**
     * Stores the value with no check, null included, and always returns true.
     */
    @Override
    public final boolean setIndex(String iindex) {
        this.index = iindex;
        return true;
    }

    /**
     * Same as the four-argument form with droppedInTmrhe false; that flag only reaches
     * DicomOriginated elements.
     */
    public void modifyDocumentsWithWorklist(Vector documents, WkObject worklist, Patient importedPatient) {
        modifyDocumentsWithWorklist(documents, worklist, importedPatient, false);
    }

    /**
     * Returns without changes when there are no documents, or when both worklist and patient are
     * null. A patient with a non-empty name takes priority: its values are written onto
     * worklist.cloneThis() or a new WkObject. Otherwise the caller's worklist is used directly, so
     * setOverwriteDicomValues(true) below is applied to the caller's object.
     */
    public void modifyDocumentsWithWorklist(Vector documents, WkObject worklist, Patient importedPatient, boolean droppedInTmrhe) {
        int i;
        int j;
        if ((documents == null) || (documents.isEmpty())) {
            return;
        }
        if ((worklist == null) && (importedPatient == null)) {
            return;
        }
        WkObject myWorklist = null;
        // we begin by setting up the name of patient accordingly to the chosen one
        if ((importedPatient != null) && (importedPatient.getName() != null) && (!importedPatient.getName().isEmpty())) {
            if (worklist != null) {
                myWorklist = worklist.cloneThis();
            } else {
                myWorklist = new WkObject();
            }

            // The patient's name, primary identifier, birth date, sex and birth place replace
            // those of the worklist object; the birth date goes through
            // util_2.getShortStringFromDateCalendar with 0.
            myWorklist.setPatientName(importedPatient.getName());
            myWorklist.setPatientId(importedPatient.getPrimaryIdentifierValue());
            myWorklist.setPatientBirthdate(util_2.getShortStringFromDateCalendar(importedPatient.getBirthDate(), 0));
            myWorklist.setPatientSex(importedPatient.getSex());
            myWorklist.setPatientBirthPlace(importedPatient.getBirthPlace());
        } else {
            myWorklist = worklist;
        }
        // Reached as null only when the patient has no usable name and no worklist was passed.
        if (myWorklist == null) {
            return;
        }
        // we force the overwrite of the DICOM values
        myWorklist.setOverwriteDicomValues(true);
        // for each documents
        for (i = 0; i < documents.size(); i++) {
            // we get the document
            dm ref = (dm) documents.elementAt(i);
            // Every element is cast to ElMM unconditionally, so each vector may hold only ElMM
            // instances.
            Vector internalElement = ref.getElementsVector();
            // and all of its elements
            for (j = 0; j < internalElement.size(); j++) {
                ((ElMM) internalElement.elementAt(j)).setExamIndex(myWorklist.getAccessionNumber());
                ((ElMM) internalElement.elementAt(j)).setPatient(myWorklist.getpatient());

                // operation 1 = Acquisition + image time + month +day to Study date
                // preparation of time
                String time;
                // The element's own time of day, kept as the fallback when the worklist carries a
                // date but no time.
                time = util_2.getDicomStringFromTimeCalendar(((ElMM) internalElement.elementAt(j)).getAcquisitionDate(), 0);
                // this mean that we change Acquistion date, so we need to take care of the time.
                if (myWorklist.getStudyDateAndTime() != null) {
                    // Only the worklist's study date with a time replaces the acquisition date;
                    // when it is null the element keeps its original acquisition date.
                    String worklistTime = util_2.getDicomStringFromTimeCalendar(myWorklist.getStudyDateAndTime(), 0);

                    // A worklist time of "000000" counts as missing, like null or empty. For
                    // example, worklist date D at 000000 and an element acquired at 143000 give an
                    // acquisition of D followed by 143000.
                    if ((worklistTime == null) || (worklistTime.isEmpty()) || ("000000".equals(worklistTime))) {
                        worklistTime = time;
                    }
                    // we update
                    ((ElMM) internalElement.elementAt(j)).setAcquisitionDate(util_2.getCalendarFromDicomDateTime(
                            util_2.getDicomStringFromDateCalendar(myWorklist.getStudyDateAndTime(), 0) + worklistTime));
                }

                // operation 3 = Exam index
                ((ElMM) internalElement.elementAt(j)).setExamIndex(myWorklist.getAccessionNumber());

                // operation 6 = Series Description
                ((ElMM) internalElement.elementAt(j)).setSeriesDescription(myWorklist.getSeriesDescription());

                // operation 7 = Image Description
                if ((myWorklist.getDescription() != null) && (!myWorklist.getDescription().isEmpty())) {
                    ((ElMM) internalElement.elementAt(j)).setDescription(myWorklist.getDescription());
                }
                // operation 8 = Study Id
                if (StringUtils.isNotBlank(myWorklist.getStudyUID())) {
                    ((ElMM) internalElement.elementAt(j)).setStudyInstanceUID(myWorklist.getStudyUID());
                }
                // operation 9 = exam orientation
                ((ElMM) internalElement.elementAt(j)).setExamOrientation(myWorklist.getExamOrientation());
                // operation 10 = technician
                if (worklist instanceof WkObjectExtended) {
                    // Technician and manufacturer model come from the caller's worklist, not from
                    // myWorklist, so they are applied only when that argument is a
                    // WkObjectExtended; a null worklist skips them.
                    WkObjectExtended worklistExtended = (WkObjectExtended) worklist;
                    ((ElMM) internalElement.elementAt(j)).setTechnician(worklistExtended.getTechnician());
                    // operation 11 = manufacturer model
                    ((ElMM) internalElement.elementAt(j)).setManufacturerModelName(worklistExtended.getManufacturerModel());
                }
                // we need to do that just for the 2DElements not for other images.
                if (internalElement.elementAt(j) instanceof El2D) {
                    // operation 1 = exam type
                    ((El2D) internalElement.elementAt(j)).setExamType(myWorklist.getExamType());
                    // operation 2 = modality
                    ((El2D) internalElement.elementAt(j)).setModality(myWorklist.getModality());
                } else if (internalElement.elementAt(j) instanceof ElBundle) {
                    ((ElBundle) internalElement.elementAt(j)).setModality(myWorklist.getModality());
                    ((ElBundle) internalElement.elementAt(j)).setExamType(myWorklist.getExamType());
                }
                // Done after every other setter, so updateDemographicsParameters receives the
                // fully prepared worklist and the droppedInTmrhe flag last.
                if (internalElement.elementAt(j) instanceof DicomOriginated) {
                    DicomOriginated ds = (DicomOriginated) internalElement.elementAt(j);
                    ds.updateDemographicsParameters(myWorklist, droppedInTmrhe);
                }
            }
        }
    }

    /**
     * The id is the login, a dot and an application-wide unique number; login "op" with number 42
     * gives "op.42". An exception while setting the creator or date is logged and yields null; the
     * id line is outside the try, so failures there propagate.
     */
    public final dm createTheDocument() {
        dm ref = new dm();
        long number = thisLorratecApplication.getUniqueNumber();
        ref.setId(thisLorratecApplication.getApplicationProfile().getLogin() + "." + number);
        try {
            ref.setCreator(thisLorratecApplication.getApplicationProfile().getLogin());
            ref.setLastModifDate(Calendar.getInstance());
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return null;
        }
        return ref;
    }

    /**
     * This method will get preview if the RoughInfo is associated to a video.
     *
     * @param ri
     * @return the video sizes and preview, or null if it could not be extracted
     */
    protected VideoSizeAndPreview tryToExtractPreviewFromVideo(RoughInfo ri) {
        // Any exception from VideoUtils is logged and turned into null, so null covers both a file
        // that is not a video and a failed extraction.
        try {
            return VideoUtils.getVideoSizesAndPreview(ri.getFile());
        } catch (Exception e) {
            LOGGER.error("Couldn't get video preview, probably not a video file :" + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Scales the icon down to fit the given maximum sizes (-1 means no restriction).
     *
     * @param icon
     * @param maxXPreviewSize
     * @param maxYPreviewSize
     * @return the scaled image
     */
    protected java.awt.Image scalePreview(ImageIcon icon, int maxXPreviewSize, int maxYPreviewSize) {
        // Each factor is capped at 1.0, so the image is never enlarged, and the smaller factor is
        // used for both axes to keep the aspect ratio. Example: an 800x600 icon with limits 200
        // and -1 gives factors 0.25 and 1.0, so the result is 200x150.
        float scaleFactorWidth = 1.0f;
        int width = icon.getIconWidth();
        int height = icon.getIconHeight();

        if (maxXPreviewSize != -1) {
            scaleFactorWidth = Math.min(1.0f, (float) maxXPreviewSize / width);
        }

        float scaleFactorHeight = 1.0f;
        if (maxYPreviewSize != -1) {
            scaleFactorHeight = Math.min(1.0f, (float) maxYPreviewSize / height);
        }
        float scaleFactor = Math.min(scaleFactorHeight, scaleFactorWidth);

        // Sizes are truncated to int; a limit of 0, or a factor small enough to truncate a side to
        // 0, makes getScaledInstance throw IllegalArgumentException.
        return icon.getImage().getScaledInstance((int) (width * scaleFactor), (int) (height * scaleFactor), java.awt.Image.SCALE_DEFAULT);
    }
}
