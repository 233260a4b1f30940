/*
 * Queues link commands for the elements of a DocMM whose modality is in a configurable list, using
 * identifiers read from each element's DICOM header. link(DocMM, DMManager) walks the elements and
 * asks getInfos for LinkInfo records. It then hands one LinkElementsCommand per record to the
 * DMManager at normal priority, so the linking runs wherever that manager processes its commands,
 * not here. The list of linked modalities is static state, loaded from the properties on first use
 * and reused afterwards. Both link methods return at once unless the linkPermission property is
 * true.
 */
package lorratec.entity.tmaa;

import java.util.Iterator;
import java.util.Vector;

import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.commands.LinkElementsCommand;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DicomInstance;
import lorratec.om.image.DicomOriginated;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomTLV;
import lorratec.om.image.layer.StudyLayer;
import lorratec.om.structuredReport.KeyObjectNotes;
import lorratec.util.StringUtilities;

/**
 * This class is used to link new ElMM to existing ElMM. As a first step, the main interest is to be able to
 * link DOSES to structs.
 */
public final class ElementsLinker {

//
// PRIVATE constructor, no instance allowed
//
    private ElementsLinker() {
    } //ElementsLinker()

    /**
     * @param doc The DocMM which ElMM have to be analyzed to find if links have to be established
     */
    static public void link(DocMM doc, DMManager dmm) {
        // A missing linkPermission property counts as false, so linking is off by default.
        if ( !thisLorratecApplication.getBooleanProperty( "linkPermission", false ))
            return;

        Vector elements = doc.getElementsVector();
        ElMM element;
        Vector linkInfos;
        LinkInfo linkInfo;

        // Elements for which getInfos returns null are skipped without a command. This happens
        // when an element is not DicomOriginated, its modality is not linked, or it has no header.
        for (int i = 0; i < elements.size(); i++) {
            element = (ElMM)elements.elementAt(i);
            linkInfos = getInfos(element);
            if (linkInfos != null) {
                for (int j = 0; j < linkInfos.size(); j++) {
                    linkInfo = (LinkInfo)linkInfos.elementAt(j);
                    // Null entries are skipped. The records built in getInfos are never null, so
                    // each one gives exactly one command.
                    if (linkInfo != null)
                        dmm.setCommand(new LinkElementsCommand(element.getId(),
                                linkInfo.patientName,
                                linkInfo.patientId,
                                linkInfo.studyIUID,
                                linkInfo.seriesIUID,
                                linkInfo.refFrameIUID,
                                false),
                                CommandPriority.PRIORITY_NORMAL);
                }
            }
        }
    } //link()

    /**
     * Links two known elements by their ids, with no header inspection and no modality check; only
     * the linkPermission gate applies.
     */
    static public void link(ElMM from, ElMM to, String patientName, String patientId, DMManager dmm) {
        if ( !thisLorratecApplication.getBooleanProperty( "linkPermission", false ))
            return;

        dmm.setCommand(new LinkElementsCommand(from.getId(), to.getId(), patientName, patientId, false),
                       CommandPriority.PRIORITY_NORMAL);
    }

    /**
     * Returns null to mean "nothing to link". The header comes from the first entry of getData(),
     * cast to DicomInstance.
     */
    static private Vector getInfos(ElMM element) {
        if (!(element instanceof DicomOriginated))
            return null;

        DicomOriginated dcmOr = (DicomOriginated)element;
        if (!isLinkedModality(dcmOr.getModality()))
            return null;

        DicomInstance di = (DicomInstance)dcmOr.getData().get(0);
        dicomHeader dh = di.getDicomHeader();
        if (dh == null)
            return null;

        return getInfos(dh);
    }

    /**
     * Builds the list of LinkInfo for one header. A KO header yields one record per referenced
     * series, and any other header yields exactly one record.
     */
    static private Vector getInfos(dicomHeader dh) {
        if (dh == null)
            return null;

        Vector result = new Vector();

        String patientName = null;
        String patientId = null;
        String studyIUID = null;
        String seriesIUID = null;
        String refFrameIUID = null;

        patientName = (String)dh.getTlvValue(1048592);
        patientId = (String)dh.getTlvValue(1048608);

        String modality = dh.getTLVString(524384);
        // Every KO record shares the referenced study UID and leaves refFrameIUID null. A KO with
        // no referenced series produces an empty list, so no command is queued.
        if ("KO".equals(modality)) {
            KeyObjectNotes keyObjectNotes = new KeyObjectNotes();
            keyObjectNotes.loadPartiallyFromHeader(dh);
            studyIUID = keyObjectNotes.getReferencedStudyIUID();
            Vector seriesUids = keyObjectNotes.getReferencedSeriesUids();
            for (int i = 0; i < seriesUids.size(); i++)
                result.addElement(new LinkInfo(patientName, patientId, studyIUID, (String)seriesUids.elementAt(i), null));
        } else {

            // Walks nested sequences from frame to study to series. Each loop overwrites a single
            // variable, so only the last item seen at each level survives. For example, frames
            // referencing A then B leave refFrameIUID as B.
            dicomTLV framesTLV = dh.findATLV(0x30060010);
            if (framesTLV != null) {
                Vector frames = framesTLV.getRelatedTLV();
                for (Iterator iterFrame = frames.iterator(); iterFrame.hasNext();) {
                    Vector frame = (Vector)iterFrame.next();
                    refFrameIUID = (String)dicomHeader.getTlvValue(0x00200052, frame);

                    dicomTLV studiesTLV = dicomHeader.findTLVInVector(0x30060012, frame);
                    if (studiesTLV != null) {
                        Vector studies = studiesTLV.getRelatedTLV();
                        for (Iterator iterStudy = studies.iterator(); iterStudy.hasNext();) {
                            Vector study = (Vector)iterStudy.next();
                            studyIUID = (String)dicomHeader.getTlvValue(0x00081155, study);

                            // The series sequence is looked up inside the current study item.
                            // Study items without one keep whatever seriesIUID an earlier study
                            // left.
                            dicomTLV seriesTLV = dicomTLV.findATLVInSequenceItem(0x30060014, study);
                            if (seriesTLV != null) {
                                Vector series = seriesTLV.getRelatedTLV();
                                for (Iterator iterSeries = series.iterator(); iterSeries.hasNext();) {
                                    Vector seriesVector = (Vector)iterSeries.next();
                                    seriesIUID = (String)dicomHeader.getTlvValue(0x0020000E, seriesVector);
                                } //for
                            } //if
                        } //for
                    } //if
                } //for
            } else {
                // Without the frame sequence, the series UID comes from this other sequence
                // instead; again the last item wins.
                dicomTLV seriesTLV = dh.findATLV(0x00081115);
                if (seriesTLV != null) {
                    Vector series = seriesTLV.getRelatedTLV();
                    for (Iterator iterSeries = series.iterator(); iterSeries.hasNext();) {
                        Vector seriesVector = (Vector)iterSeries.next();
                        seriesIUID = (String)dicomHeader.getTlvValue(0x0020000E, seriesVector);
                    } //for
                } //if
            } //if

            // The three fallbacks fill any value that the sequences left null from the header's
            // top-level values. patientName and patientId have no fallback and may stay null.
            if (studyIUID == null)
                studyIUID = (String)dh.getTlvValue(0x0020000D);

            if (seriesIUID == null)
                seriesIUID = (String)dh.getTlvValue(0x0020000E);

            if (refFrameIUID == null)
                refFrameIUID = (String)dh.getTlvValue(0x00200052);

            LinkInfo info = new LinkInfo(patientName, patientId, studyIUID, seriesIUID, refFrameIUID);
            result.addElement(info);
        }

        return result;
    } //getInfos()

    /**
     * Plain holder for the five values passed to LinkElementsCommand, in constructor order.
     */
    private static class LinkInfo {
        String patientName;
        String patientId;
        String studyIUID;
        String seriesIUID;
        String refFrameIUID;

        protected LinkInfo(String patientName, String patientId, String studyIUID, String seriesIUID, String refFrameIUID) {
            this.patientName = patientName;
            this.patientId = patientId;
            this.studyIUID = studyIUID;
            this.seriesIUID = seriesIUID;
            this.refFrameIUID = refFrameIUID;
        } //LinkInfo()

    } //class LinkInfo

    /**
     * Matching is exact and case-sensitive after trimming the incoming modality only. A null
     * modality never matches, and an empty configured list matches nothing.
     */
    public static boolean isLinkedModality(String modality) {
        if (LINKED_MODALITIES == null)
            initLinkedModalities();
        //now the linked modalities are correctly initialized
        for (int i = 0; i < LINKED_MODALITIES.length; i++) {
            // The configured tokens are compared as they are, so a configured entry containing
            // spaces will not match.
            if ((modality != null) && (modality.trim().equals(LINKED_MODALITIES[i])))
                return true;
        }
        return false;
    }

    private static void initLinkedModalities() {
        // An empty linkedModalities property selects the built-in defaults. Otherwise the
        // comma-separated tokens replace the defaults entirely rather than adding to them.
        String prop = thisLorratecApplication.getProperties(PROPERTY_MODALITIES);
        if (prop.isEmpty()) //empty value of property
            LINKED_MODALITIES = LINKED_MODALITIES_DEFAULT;
        else
            LINKED_MODALITIES = StringUtilities.getTokens(prop, ",", false);
    }

    /**
     * Returns the shared static array itself, so changes a caller makes to it affect later
     * isLinkedModality checks.
     */
    public static String[] getLinkedModalities() {
        if (LINKED_MODALITIES == null)
            initLinkedModalities();
        //now the linked modalities are correctly initialized
        return LINKED_MODALITIES;
    }

    private static final String PROPERTY_MODALITIES = "linkedModalities";
    /**
     * Stays null until the first call to isLinkedModality or getLinkedModalities, then keeps its
     * value for the rest of the process.
     */
    private static String[] LINKED_MODALITIES = null;

//
// PRIVATE default values
//
    private static final String[] LINKED_MODALITIES_DEFAULT = new String[]{StudyLayer.LayerType.RTSTRUCT.getModality(),
                                                                          StudyLayer.LayerType.TMSTRUCT.getModality(),
                                                                          StudyLayer.LayerType.RTDOSE.getModality(),
                                                                          StudyLayer.LayerType.RTPLAN.getModality(),
                                                                          "PR", //modality Presentation state
                                                                          "KO"};


} //Class ElementsLinker
