/*
 * Holds the settings for presenting an imported study and derives the display strings for each
 * field from DICOM headers. Setters store, per field, a list of DicomFieldTranslator and, for
 * description and site, Archivable conditions. The getters pass that list, a header and a fallback
 * tag to convertThisField. It joins the translators' outputs, or reads the raw fallback tag when
 * the list is empty. Getters that take a plain default value first wrap it in a one-tag header
 * from createDummyDH, so the same translators also run on it. Preview, thumbnail and per-slice
 * export choices (mustExportThisSlice) are kept here as well.
 */
package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.ElMM;
import lorratec.db.Person;
import lorratec.db.util_2;
import lorratec.entity.tmaa.Filter;
import lorratec.entity.tmaa.checkcondition.SiteCheckCondition;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.label.Label;
import lorratec.om.label.LabelList;
import lorratec.util.Archivable;
import lorratec.util.couple;

public class PresentationDocumentCtx {
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    String description;
    int dateGroup;
    int dateSGroup;
    int hourGroup;
    int hourSGroup;
    String timeDescription;
    PresentationThumbCtx thumbCtx;
    /**
     * Defaults to no sorting until a filter setting replaces it.
     */
    Filter.SortByLocation sortByLocation = Filter.SortByLocation.DO_NOT_SORT;
    /**
     * Preview defaults, a quality of 45 and a maximum size of 128, apply until the setters
     * override them.
     */
    int previewQuality = 45;
    int previewMaxSize = 128;
    private String previewSelection;
    /**
     * The raw Vectors here must hold DicomFieldTranslator elements, because both convertThisField
     * overloads call returnConvertedValue on each element.
     */
    Vector examIndexDicom;
    private Vector descriptionDicom;
    /**
     * Each couple pairs a Vector of DicomFieldTranslator (first) with an Archivable (second) that
     * decides whether that translator list applies to the current image.
     */
    private Vector<couple> conditionalDescriptionDefinition;
    Vector orderPhysDicom;
    Vector performingPhysDicom;
    Vector roomDicom;
    List<DicomFieldTranslator> siteDicom;
    /**
     * Checked in list order by getSite, and the first condition that matches supplies the
     * translators.
     */
    List<SiteCheckCondition> conditionalSiteDefinition;
    Vector technicianDicom;
    Vector studyRequestNumberDicom;
    Vector modalityDicom;
    Vector examTypeDicom;
    Vector<DicomFieldTranslator> examOrientationDicom;
    Vector patientIdDicom;
    Vector otherPatientIdDicom;
    String forcedIssuer;
    boolean previewAutoContrast = true;
    /**
     * Optional, so isToBeArchived returns an empty marker when it is null.
     */
    Archivable archivable;
    Archivable vipPatientChecker;
    Filter.ConditionalShiftAndSlope conditionalShiftAndSlope;
    Filter.ConditionalLabel conditionalLabel;

    boolean worklistModifiedImages;
    boolean descriptionImageRange;

    boolean createSerieUID;

    boolean deleteWorklist;


    public void setExamIndexDicom(Vector dl) {
        examIndexDicom = dl;
    }

    public void setDescriptionImageRange(boolean b) {
        descriptionImageRange = b;
    }

    /*
    *   Config allows having a different DicomFieldTranslator according to the archivable.
    *   */
    public void setDescriptionDicom(Vector dl, Vector<couple> conditionalDescription) {
        descriptionDicom = dl;
        this.conditionalDescriptionDefinition = conditionalDescription;
    }

    public void setOrderingPhysicianDicom(Vector dl) {
        orderPhysDicom = dl;
    }

    public void setPerformingPhysicianDicom(Vector dl) {
        performingPhysDicom = dl;
    }

    public void setRoomDicom(Vector dl) {
        roomDicom = dl;
    }

    public void setSiteDicom(List<DicomFieldTranslator> dl, List<SiteCheckCondition> conditionalSite) {
        siteDicom = dl;
        this.conditionalSiteDefinition = conditionalSite;
    }

    public void setTechnicianDicom(Vector dl) {
        technicianDicom = dl;
    }

    public void setStudyRequestNumberDicom(Vector dl) {
        studyRequestNumberDicom = dl;
    }

    public void setModalityDicom(Vector dl) {
        modalityDicom = dl;
    }

    public void setExaminationType(Vector dl) {
        examTypeDicom = dl;
    }

    public void setExaminationOrientation(Vector<DicomFieldTranslator> dl) {
        examOrientationDicom = dl;
    }

    public void setArchivableObject(Archivable archiv) {
        archivable = archiv;
    }

    public void setVipPatientChecker(Archivable archiv) {
        vipPatientChecker = archiv;
    }

    /**
     * The image argument passed to the check is always null here, unlike the conditional
     * description and site lookups, which pass the current instance.
     */
    public String isToBeArchived(ElMM study, dicomFile dicomFile) {
        if (archivable == null)
            return "";
        if (archivable.isToBeArchived(study,
                null,
                dicomFile))
            return "[TBARC]";
        else
            return "[NARCH]";
    }

    public void setConditionalShiftAndSlope(Filter.ConditionalShiftAndSlope conditionalShiftAndSlope) {
        this.conditionalShiftAndSlope = conditionalShiftAndSlope;
    }

    /**
     * Returns null when no conditional shift and slope is configured, so callers must treat null
     * as "no override".
     */
    public couple getConditionalShiftAndSlope(ElMM study, dicomImage img) {
        if (conditionalShiftAndSlope == null)
            return null;

        return conditionalShiftAndSlope.getShiftAndSlope(study, img);
    }

    /**
     * Each string from the filter becomes a default public label carrying that name; the result is
     * null, not an empty list, when no conditional label is configured.
     */
    public LabelList getConditionalLabel(ElMM study, dicomImage img) {
        if (conditionalLabel == null)
            return null;

        Collection<String> labels = conditionalLabel.getLabels(study, img);
        LabelList result = new LabelList();
        for (String label1 : labels) {
            Label label = Label.createDefaultPublicLabel();
            label.setName(label1);
            result.add(label);
        }
        return result;
    }

    public void setConditionalLabel(Filter.ConditionalLabel conditionalLabel) {
        this.conditionalLabel = conditionalLabel;
    }

    public void setPatientId(Vector dl) {
        patientIdDicom = dl;
    }

    public void setOtherPatientId(Vector dl) {
        otherPatientIdDicom = dl;
    }

    public void setForcedIssuer(String s) {
        forcedIssuer = s;
    }

    public int getDateGroup() {
        return dateGroup;
    }

    public void setDateGroup(int dateGroup) {
        this.dateGroup = dateGroup;
    }

    public int getDateSGroup() {
        return dateSGroup;
    }

    public void setDateSGroup(int dateSGroup) {
        this.dateSGroup = dateSGroup;
    }

    public int getHourGroup() {
        return hourGroup;
    }

    public void setHourGroup(int hourGroup) {
        this.hourGroup = hourGroup;
    }

    public int getHourSGroup() {
        return hourSGroup;
    }

    public void setHourSGroup(int hourSGroup) {
        this.hourSGroup = hourSGroup;
    }

    public String getTimeDescription() {
        return timeDescription;
    }

    public void setTimeDescription(String timeDescription) {
        this.timeDescription = timeDescription;
    }

    public void setPresentationThumbCtx(PresentationThumbCtx thumbCtx) {
        this.thumbCtx = thumbCtx;
    }

    public PresentationThumbCtx getPresentationThumbCtx() {
        return thumbCtx;
    }

    public void setPreviewQuality(int previewQuality) {
        this.previewQuality = previewQuality;
    }

    public int getPreviewQuality() {
        return previewQuality;
    }

    public void setPreviewMaxSize(int previewMaxSize) {
        this.previewMaxSize = previewMaxSize;
    }

    public int getPreviewMaxSize() {
        return previewMaxSize;
    }

    public void setPreviewSelection(String previewSelection) {
        this.previewSelection = previewSelection;
    }

    public String getPreviewSelection() {
        return previewSelection;
    }

    public void setSortByLocation(Filter.SortByLocation sortByLocation) {
        this.sortByLocation = sortByLocation;
    }

    public Filter.SortByLocation getSortByLocation() {
        return sortByLocation;
    }

    /**
     * The raw Vector is handed to the List-typed static overload unchecked, with 524368 as the
     * packed fallback tag.
     */
    public String getExaminationIndex(dicomHeader dh) {
        String examIndex = PresentationDocumentCtx.convertThisField(examIndexDicom, dh, 524368);

        // With the property on, only the part before the first sub-key separator is kept, e.g.
        // "A123" + separator + "2" gives "A123". A separator at index 0 is left alone, because
        // cutting there would leave an empty index.
        if (thisLorratecApplication.getBooleanProperty("removeAccessionNumberSubPart", false)) {
            String separator = ElMM.StudyIdentifier.getSubKeySeparator();
            if (separator != null && !separator.isEmpty()) {
                int index = examIndex.indexOf(separator);
                if (index > 0) {
                    return examIndex.substring(0, index);
                }
            }
        }

        return examIndex;
    }

    public String getDescription(String defaultValue) {
        // Without translators the caller's default is returned untouched; otherwise the default
        // goes through the translators via a dummy header and the result is trimmed.
        if (descriptionDicom == null || descriptionDicom.isEmpty())
            return defaultValue;
        return PresentationDocumentCtx.convertThisField(descriptionDicom, createDummyDH(descriptionDicom, defaultValue), 528432).trim();
    }

    public String getDescription(dicomHeader dh, int minImageIndex, int maxImageIndex, ElMM study, DicomInstance currentImage, dicomFile dicomFile) {
        String result = null;

        // The conditions are checked only when a study is given. The first couple whose Archivable
        // accepts the study, instance and file wins, and the loop stops there.
        if (conditionalDescriptionDefinition != null && !conditionalDescriptionDefinition.isEmpty() && study != null) {
            for (int i = 0; i < conditionalDescriptionDefinition.size(); i++) {
                couple possibility = conditionalDescriptionDefinition.elementAt(i);
                Vector<DicomFieldTranslator> descriptionDef = (Vector) possibility.getFirst();
                if (((Archivable) possibility.getSecond()).isToBeArchived(study,
                        currentImage,
                        dicomFile)) {
                    result = PresentationDocumentCtx.convertThisField(descriptionDef, dh, 528432);
                    break;
                }
            }
        }

        // Still null means no condition matched or none applied, so the unconditional description
        // translators (or the raw tag) are used.
        if (result == null)
            result = PresentationDocumentCtx.convertThisField(descriptionDicom, dh, 528432);

        // The image range prefix is empty unless descriptionImageRange is set.
        return getImageRange(minImageIndex, maxImageIndex) + result;
    }

    public String getOrderingPhysician(dicomHeader dh) {
        // This is the only getter that uses the instance overload: translator outputs are joined
        // with "," and allowContains is true, and errors are not caught here.
        return convertThisField(orderPhysDicom, dh, 524432, ",", true);
    }

    public String getPerformingPhysician(dicomHeader dh) {
        return PresentationDocumentCtx.convertThisField(performingPhysDicom, dh, 8, 4176);
    }

    public String getPerformingPhysician(String defaultValue) {
        if (performingPhysDicom == null || performingPhysDicom.isEmpty())
            return defaultValue;
        // The packed tag 528464 is (8 << 16) + 4176, the same group and subgroup that the
        // header-based overload reads.
        return PresentationDocumentCtx.convertThisField(performingPhysDicom, createDummyDH(performingPhysDicom, defaultValue), 528464).trim();
    }

    public String getOrderingPhysician(String defaultValue) {
        if (orderPhysDicom == null || orderPhysDicom.isEmpty())
            return defaultValue;
        return PresentationDocumentCtx.convertThisField(orderPhysDicom, createDummyDH(orderPhysDicom, defaultValue), 3280946).trim();
    }

    public String getRoom(dicomHeader dh) {
        return PresentationDocumentCtx.convertThisField(roomDicom, dh, 153, 153);
    }

    public String getSite(dicomHeader dh, ElMM study, DicomInstance currentImage, dicomFile dicomFile) {
        String result = null;

        // A matching site condition returns its translated value straight away, even if it is
        // empty; the property and header fallbacks below apply only when no condition matched.
        if (conditionalSiteDefinition != null && !conditionalSiteDefinition.isEmpty() && study != null) {
            for (SiteCheckCondition possibility : conditionalSiteDefinition) {
                Vector<DicomFieldTranslator> siteCondition = possibility.getValue();
                if (possibility.getArchivable().isToBeArchived(study,
                        currentImage,
                        dicomFile)) {
                    result = PresentationDocumentCtx.convertThisField(siteCondition, dh, 524416);
                    break;
                }
            }
        }

        if (result != null)
            return result;

        String site = PresentationDocumentCtx.convertThisField(siteDicom, dh, 153, 153);

        // Fallback order: configured translators or the raw tag, then the "siteName" application
        // property, then header tag (8, 128).
        if (site == null || site.isEmpty()) {
            site = thisLorratecApplication.getProperties("siteName");
        }

        if (site == null || site.isEmpty()) {
            site = dh.getTLV(8, 128).getString();
        }
        return site;
    }

    public String getSite(String defaultValue) {
        // With no site translators the "siteName" property is preferred over the caller's default,
        // and the default is used only when the property is missing or empty.
        if (siteDicom == null || siteDicom.isEmpty()) {
            String site = thisLorratecApplication.getProperties("siteName");
            if (site != null && !site.isEmpty())
                return site;
            else
                return defaultValue;
        }
        return PresentationDocumentCtx.convertThisField(siteDicom, createDummyDH(siteDicom, defaultValue), DicomTlvTags.computeTag(153, 153)).trim();
    }

    public String getTechnician(dicomHeader dh) {
        return PresentationDocumentCtx.convertThisField(technicianDicom, dh, 8, 4208);
    }

    public String getDicomStudyId(dicomHeader dh) {
        // A null definition forces the raw header value of (32, 16); no translator is configured
        // for this field.
        return PresentationDocumentCtx.convertThisField(null, dh, 32, 16);
    }

    public String getStudyRequestNumber(dicomHeader dh) {
        return PresentationDocumentCtx.convertThisField(studyRequestNumberDicom, dh, 153, 153);
    }

    public String getModality(String defaultValue) {
        if (modalityDicom == null || modalityDicom.isEmpty())
            return defaultValue;
        return PresentationDocumentCtx.convertThisField(modalityDicom, createDummyDH(modalityDicom, defaultValue), 524384).trim();
    }

    public String getModality(dicomHeader dh) {
        return PresentationDocumentCtx.convertThisField(modalityDicom, dh, 524384);
    }

    public String getExaminationType(String defaultValue) {
        if (examTypeDicom == null || examTypeDicom.isEmpty())
            return defaultValue;
        return PresentationDocumentCtx.convertThisField(examTypeDicom, createDummyDH(examTypeDicom, defaultValue), 1572885).trim();
    }

    public String getExaminationType(dicomHeader dh) {
        return PresentationDocumentCtx.convertThisField(examTypeDicom, dh, 1572885);
    }

    public String getExaminationOrientation(dicomHeader dh) {
        // Unlike the other header-based getters, this one trims its result.
        return PresentationDocumentCtx.convertThisField(examOrientationDicom, dh, 1589248).trim();
    }

    public String getExaminationOrientation(String defaultValue) {
        if (examOrientationDicom == null || examOrientationDicom.isEmpty())
            return defaultValue;
        return PresentationDocumentCtx.convertThisField(examOrientationDicom, createDummyDH(examOrientationDicom, defaultValue), 1589248).trim();
    }

    /**
     * Builds a header holding one text element at the first translator's tag, packed as (group <<
     * 16) + sGroup, so that translators meant for real headers can run on a plain default value.
     * For group 8 and subgroup 4176 the tag is 524288 + 4176 = 528464. The pair 153/153 gets an
     * empty text instead of the default. Only the first translator's tag is filled, and any
     * failure is logged and yields an empty header.
     */
    private dicomHeader createDummyDH(List<DicomFieldTranslator> translators, String defaultValue) {
        dicomHeader dh = new dicomHeader();
        if (translators == null || translators.isEmpty())
            return dh;
        try {
            DicomFieldTranslator translator = translators.get(0);
            int group = translator.getGroup();
            int sGroup = translator.getSGroup();
            dh.addTextTLV((group << 16) + sGroup, ((group == 153) && (sGroup == 153)) ? "" : defaultValue);
        } catch (Throwable t) {
            LOGGER.error("Failed to create dummy dicom Header. Translators = " + translators + ", defaultValue = [" + defaultValue + "]", t);
            dh = new dicomHeader();
        }
        return dh;
    }

    public String getPatientId(dicomHeader dh) {
        return PresentationDocumentCtx.convertThisField(patientIdDicom, dh, 1048608);
    }

    public boolean getPatientVipStatus(ElMM study, DicomInstance currentImage, dicomFile dicomFile) {
        if (vipPatientChecker == null)
            return false;
        return vipPatientChecker.isToBeArchived(study,
                currentImage,
                dicomFile);
    }

    public String getOtherPatientId(dicomHeader dh) {
        return PresentationDocumentCtx.convertThisField(otherPatientIdDicom, dh, 1052672);
    }

    public Person.PersonSex getPatientSex(dicomHeader dh) {
        // Read raw, with no configurable translator. An unrecognised value is mapped to the sex
        // whose DICOM equivalent is "O".
        String sex = PresentationDocumentCtx.convertThisField(null, dh, 1048640);
        Person.PersonSex personSex = Person.PersonSex.getSexFromDicomEquivalent(sex);
        if (personSex == null)
            return Person.PersonSex.getSexFromDicomEquivalent("O");
        else
            return personSex;
    }

    public String getManufacturerModel(dicomHeader dh) {
        // The second tag is read only when the first one is null or empty.
        String answer = dh.getTLV(528528).getString();
        if (answer == null || answer.isEmpty()) {
            answer = dh.getTLV(524400).getString();
        }
        return answer;
    }

    public String getSeriesInstanceUID(dicomHeader dh) {
        return dh.getTLV(2097166).getString();
    }

    public String getSeriesDescription(dicomHeader dh) {
        return dh.getTLV(528446).getString();
    }

    public String getStudyInstanceUID(dicomHeader dh) {
        return dh.getTLV(2097165).getString();
    }

    public String getStudyDescription(dicomHeader dh) {
        return dh.getTLV(528432).getString();
    }

    public String getImageType(dicomHeader dh) {
        return dh.getTLV(524296).getString();
    }

    public String getRefImageInstanceUID(dicomHeader dh) {
        String frameOfReferenceUID = dh.getTLV(2097234).getString();
        if (frameOfReferenceUID == null || frameOfReferenceUID.isEmpty()) {
            // When the header has no direct value, each item of the referenced sequence is read in
            // turn. Every item overwrites the previous result, so the value from the last item is
            // returned, even if that is null.
            Vector<Vector<dicomTLV>> referencedReferenceSequences = (Vector<Vector<dicomTLV>>) dicomHeader.getTlvValue(805699600, dh);
            if (referencedReferenceSequences != null) {
                for (Vector<dicomTLV> referencedReferenceSequence : referencedReferenceSequences) {
                    frameOfReferenceUID = (String) dicomHeader.getTlvValue(2097234, referencedReferenceSequence);
                }
            }
        }

        return frameOfReferenceUID;
    }

    public String getSOPClassUID(dicomHeader dh) {
        return dh.getTLV(524310).getString();
    }


    private static String convertThisField(List<DicomFieldTranslator> definition, dicomHeader dh, int group, int sgroup) {
        return convertThisField(definition, dh, group, sgroup, " ");
    }

    public static String convertThisField(List<DicomFieldTranslator> definition, dicomHeader dh, int tag) {
        // Splits the packed tag into group and subgroup with the dicomTLV helpers and joins with a
        // single space.
        return convertThisField(definition, dh, dicomTLV.getTagGroup(tag), dicomTLV.getTagSubGroup(tag), " ");
    }

    public boolean isWorklistModifiedImages() {
        return worklistModifiedImages;
    }

    public void setWorklistModifiedImages(boolean worklistModifiedImages) {
        this.worklistModifiedImages = worklistModifiedImages;
    }

    public static String convertThisField(List<DicomFieldTranslator> definition, dicomHeader dh, int group, int sgroup, String outputSeparator) {
        try {
            // An empty or null definition means "read the raw tag". A null header then gives ""
            // rather than failing.
            if (definition == null || definition.isEmpty()) {
                if (dh == null)
                    return "";
                return dh.getTLV(group, sgroup).getString();
            } else {
                String value = "";
                // The separator goes between translator outputs, never after the last one: three
                // translators giving "a", "b" and "c" with " " produce "a b c".
                for (int i = 0; i < definition.size(); i++) {
                    value += definition.get(i).returnConvertedValue(dh, outputSeparator, false);
                    if (i < (definition.size() - 1))
                        value += outputSeparator;
                }
                return value;
            }
        } catch (Exception e) {
            // Any failure is logged and falls back to the raw tag. If that fails too, for example
            // when the header itself is null, the result is "".
            try {
                LOGGER.error("Failed to convert field. definition = " + definition + ", default group=" + group + ", default sgroup=" + sgroup + " for image of " + dh.toLimitedString(), e);
                return dh.getTLV(group, sgroup).getString();
            } catch (Exception e1) {
                return "";
            }
        }
    }

    // Enable concatenation of multiple DicomTranslator
    public String convertThisField(Vector definition, dicomHeader dh, int tag, String outputSeparator, boolean allowContains) {
        // Unlike the static overload, a null header is not guarded here and exceptions from the
        // translators reach the caller.
        if (definition == null || definition.isEmpty()) {
            return dh.getTLV(tag).getString();
        } else {
            String value = "";
            for (int i = 0; i < definition.size(); i++) {
                value += ((DicomFieldTranslator) definition.elementAt(i)).returnConvertedValue(dh, outputSeparator, allowContains);
                if (i < (definition.size() - 1))
                    value += outputSeparator;
            }
            return value;
        }
    }

    public void setPreviewAutoContrast(boolean b) {
        previewAutoContrast = b;
    }

    public boolean getPreviewAutoContrast() {
        return previewAutoContrast;
    }

    /**
     * Structure-only thumbnails export no slice at all. An unknown or null selection mode also
     * exports nothing.
     */
    public boolean mustExportThisSlice(int indexSlice, int nbSlicesInStudy) {
        if (getPresentationThumbCtx().isStructureOnly()) {
            return false;
        }
        String imageSelection = getPresentationThumbCtx().getImageSelection();

        if ("FIRST".equals(imageSelection)) {
            if (indexSlice == 0) {
                return true;
            }
        } else if ("END".equals(imageSelection)) {
            if (indexSlice == (nbSlicesInStudy - 1)) {
                return true;
            }
        } else if ("MIDDLE".equals(imageSelection)) {
            // Integer division picks the lower middle for even counts: 10 slices select index 5,
            // and 9 slices select index 4.
            if (indexSlice == nbSlicesInStudy / 2) {
                return true;
            }
        } else if ("ALL".equals(imageSelection)) {
            return true;
        } else if ("MAXIMUM".equals(imageSelection)) {
            int max = getPresentationThumbCtx().getMaximumNumberOfImages();
            // The slices are spread evenly: with 10 slices and a maximum of 4 the interval is 2.5,
            // and round(1.25 + i * 2.5 - 0.001) selects indices 1, 4, 6 and 9. The -0.001 makes
            // exact halves round down. When the maximum reaches or exceeds the slice count, the
            // interval is below 1 and every slice is exported.
            float interval = ((float) nbSlicesInStudy) / ((float) max);
            if (interval < 1.0) {
                return true;
            }
            for (int i = 0; i < max; i++) {
                if (indexSlice == Math.round((interval / 2.0) + (i * interval) - 0.001)) {
                    return true;
                }
            }
        }
        return false;
    }

    private String getImageRange(int minImageIndex, int maxImageIndex) {
        if (descriptionImageRange) {
            // The width is floor(log10(max) + 2). A maximum index of 120 gives floor(2.08 + 2) =
            // 4, and this width is applied to both ends of the bracketed range.
            int nbDigits = (int) Math.floor((Math.log(maxImageIndex) / Math.log(10.0) + 2));
            return "[" + util_2.zeroPrepend(minImageIndex, nbDigits) + "-" + util_2.zeroPrepend(maxImageIndex, nbDigits) + "] ";
        } else {
            return "";
        }
    }

    public boolean getCreateSerieUID() {
        return createSerieUID;
    }

    public void setCreateSerieUID(boolean createSerieUID) {
        this.createSerieUID = createSerieUID;
    }

    public boolean isDeleteWorklist() {
        return deleteWorklist;
    }

    public void setDeleteWorklist(boolean deleteWorklist) {
        this.deleteWorklist = deleteWorklist;
    }

    /**
     * -1 is the initial value for both bounds until the setters are called.
     */
    int firstSliceInMultiFrame = -1;
    int lastSliceInMultiFrame = -1;

    public void setFirstSliceInMultiFrame(int firstSliceInMultiFrame) {
        this.firstSliceInMultiFrame = firstSliceInMultiFrame;
    }

    public void setLastSliceInMultiFrame(int lastSliceInMultiFrame) {
        this.lastSliceInMultiFrame = lastSliceInMultiFrame;
    }

    private boolean doseStoreDicomHeader;

    public void setDoseStoreDicomHeader(boolean doseStoreDicomHeader) {
        this.doseStoreDicomHeader = doseStoreDicomHeader;
    }

    public boolean isDoseStoreDicomHeader() {
        return doseStoreDicomHeader;
    }

    /**
     * Unlike the other boolean flags, this one starts as true.
     */
    private boolean overwriteImageStudyIUIDWithWorklist = true;

    public boolean getOverwriteImageStudyIUIDWithWorklist() {
        return overwriteImageStudyIUIDWithWorklist;
    }

    public void setOverwriteImageStudyIUIDWithWorklist(boolean overwriteImageStudyIUIDWithWorklist) {
        this.overwriteImageStudyIUIDWithWorklist = overwriteImageStudyIUIDWithWorklist;
    }

    private boolean allowEnhancedDicomExtract;

    public void setAllowEnhancedDicomExtract(boolean allowEnhancedDicomExtract) {
        this.allowEnhancedDicomExtract = allowEnhancedDicomExtract;
    }

    public String getForcedIssuer() {
        return forcedIssuer;
    }
}
