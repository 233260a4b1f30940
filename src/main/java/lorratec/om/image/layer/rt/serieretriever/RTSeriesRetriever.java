/*
 * Gathers the DICOM-RT documents (RTPLAN, RTDOSE, RTSTRUCT) of an exam and ties them to the
 * volumic CT or MR series they belong to, by following UID references read from decompressed DICOM
 * headers. Each instance entry point (from a plan, a struct or a base series) first fetches every
 * document of the exam from the server into examDocs. It then splits them by modality into
 * per-type candidate lists, with optional frame-of-reference filtering, decompresses only the
 * headers still needed into dicomInstanceMap, and finally matches documents by UID. The instance
 * keeps those lists, the map and two progress flags between calls. Static helpers build linked
 * copies of a series document carrying its RT documents, produce an RtDicomInfo tree of who
 * references whom, and check the links of layers already open in a viewer.
 */
package lorratec.om.image.layer.rt.serieretriever;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.db.El2D;
import lorratec.db.ElMM;
import lorratec.db.ElObjects;
import lorratec.db.IModality;
import lorratec.db.LinkedElement;
import lorratec.db.LinkedElementId;
import lorratec.db.basicElHeader;
import lorratec.dicom.DicomModalityType;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.DMManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.Message;
import lorratec.om.decompression.DicomHeaderDecompressionListener;
import lorratec.om.image.DecompressionControlable;
import lorratec.om.image.DicomInstance;
import lorratec.om.image.DicomInstantiationException;
import lorratec.om.image.DicomOriginated;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomStudySpy;
import lorratec.om.image.dicomTLV;
import lorratec.om.image.layer.StudyLayer;
import lorratec.service.interfaces.GetDocMMForOneExamMessage;
import lorratec.util.Language;

public final class RTSeriesRetriever {


    /**
     * Minimum slice count for a CT or MR document to count as volumic in isRtVolumicSeries: a
     * series with 9 slices is dropped from the base-series candidates, one with 10 is kept.
     */
    private final static short CT_MINIMUM_IMAGES = 10;

    private static final Logger LOGGER = LoggerFactory
            .getInstance()
            .getLogger(LoggerCategory.TM_RT);

    /**
     * Property key read by checkForMultipleOpening and by linkRtDocuments(List, BorneGUI), with
     * default true. When true and several RT sets point at the same series, each linked copy is
     * marked with setForceReload(true) so that every set can be opened; when false only a warning
     * is logged and the extra sets are not added.
     */
    public static final String ALLOW_MULTIPLE_OPENING_PROPERTY = "rt.allowMultipleOpening";

    public static final String USE_ONLY_DICOM_REFERENCES_PROPERTY = "rt.useOnlyDicomReferences";

    /**
     * Read once per instance from the application property, with default true. While true,
     * getAllDocumentsAndPrefilter never picks a document just because it is the only candidate of
     * its type, so every role is resolved from the UID references held in the headers.
     */
    boolean alwaysUseDicomReference =
     		    thisLorratecApplication
    			.getBooleanProperty(USE_ONLY_DICOM_REFERENCES_PROPERTY, true);

    /**
     * When true, getAllDocumentsAndPrefilter reuses examDocs instead of sending another request to
     * the server.
     */
    private boolean documentLookpuDone = false;
    /**
     * Once true, decompressDocuments(List) returns at once, so the first list decompressed on this
     * instance is the only one; every later lookup on the same instance sees that same
     * dicomInstanceMap.
     */
    private boolean documentDecompressionDone = false;

    /**
     * Parsed DICOM instance per document, filled by the decompression listener. A document with no
     * entry here was not decompressed, and each find method then either skips it or gives up with
     * an error log.
     */
    private Map<DocMM, DicomInstance> dicomInstanceMap = new HashMap<>();

    /**
     * Candidate lists per role. Null means not built yet: getAllDocumentsAndPrefilter fills plan,
     * dose and series lists only when they are null, so an entry point that presets a list (for
     * instance with just the selected document) keeps it, and resetDocumentSelection sets all four
     * back to null.
     */
    private List<DocMM> planDocuments;
    private List<DocMM> doseDocuments;
    private List<DocMM> structDocuments;
    private List<DocMM> seriesDocuments;

    /**
     * Every document of the exam as returned by the server; it starts empty and is replaced by the
     * server answer in getAllDocumentsAndPrefilter.
     */
    private List<DocMM> examDocs = new ArrayList<>();
    private BorneGUI borneGUI;



    /**
     * The given GUI receives the info line and progress bar updates while headers are
     * decompressed.
     */
    public RTSeriesRetriever(BorneGUI borneGUI) {
        this.borneGUI = borneGUI;
    }

    /**
     * Try to retrieve the RT series (RTPLAN, RTDOSE, RTSTRUCT and base series such as CT or MR) corresponding to the RTPLAN given as a parameter.
     * <p>
     * If the given document is not an RTPLAN, it is returned as it is.
     * If a correct set of documents is found, they are returned. Otherwise an exception is thrown.
     * <p>
     * This method accesses the server.
     */
    public List<DocMM> retrieveRTSeriesFromRtPlan(DocMM rtPlanDocMM) throws RtSeriesException {


        // The plan is always the first entry of the result, so each early return below still hands
        // the caller its own document back.
        List<DocMM> result = new ArrayList<>();

        result.add(rtPlanDocMM);

        basicElHeader elMM = rtPlanDocMM.getFirstElement();

        // A first element without a modality cannot be classified, so the document is returned
        // alone, exactly as for a non-plan modality below.
        if (elMM == null || !(elMM instanceof IModality)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("retrieveRTSeriesFromRtPlan: Selected document has no modality (should be RTPLAN): " + elMM);
            }
            return result;
        }

        String modality = ((IModality) elMM).getModality();
        if (!DicomModalityType.RTPLAN.matches(modality)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("retrieveRTSeriesFromRtPlan: Selected document does match modality (should be RTPLAN): " + (modality != null ? "'" + modality + "'" : "<none>"));
            }
            return result;
        }


        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("retrieveRTSeriesFromRtPlan: Selected document matches modality (RTPLAN)");
        }

        // The set gathers the four roles; storing the plan first lets isAllDocFound and
        // filterDocumentForDecompression see that the plan role is already filled.
        RtSeriesSet rtSet = new RtSeriesSet();

        rtSet.setPlanDoc(rtPlanDocMM);

        // Presetting planDocuments with this plan alone keeps getAllDocumentsAndPrefilter, which
        // only fills a null list, from replacing it with every plan of the exam.
        planDocuments = new ArrayList<>();
        planDocuments.add(rtPlanDocMM);


        //check for Frame of reference if present in RTPLAN we shall filter series to get the correct series after

        String frameOfReference = ((ElMM) rtPlanDocMM.getFirstElement()).getRefFrameInstanceUID();
        // An empty frame-of-reference UID is treated as absent, so the dose and series candidates
        // are not filtered by frame; a non-empty one keeps only candidates carrying the same UID.
        if (frameOfReference != null && frameOfReference.isEmpty()) {
            frameOfReference = null;
        } else if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Found a frame of reference in RTPLAN: {}", frameOfReference);
        }

        if (frameOfReference == null && LOGGER.isDebugEnabled()) {
            LOGGER.debug("RTPLAN does not contain a frame of reference");
        }


        // False only when the exam lookup produced no documents (including a failed server call);
        // the result then holds just the plan.
        if (!getAllDocumentsAndPrefilter(((ElMM) rtPlanDocMM.getFirstElement()).getExamIndex(), frameOfReference, rtSet, null)) {
            return result;
        }

        //first check which document need to be decompressed

        if (!rtSet.isAllDocFound()) {

            // Only documents whose role is still open are decompressed. The plan is added
            // explicitly because its header is needed for every forward reference, even when the
            // filter dropped RTPLAN documents because plan, dose and struct were all set.
            List<DocMM> documentToDecompress = filterDocumentForDecompression(examDocs, rtSet);
            documentToDecompress.add(rtPlanDocMM);

            // Decompression is skipped entirely when all roles are already known; the find calls
            // below are then skipped too, since each role reports itself as set.
            decompressDocuments(documentToDecompress);

        }



        // Order matters: dose and struct are found from the plan's header, and the base series is
        // found from the struct's header, so the struct must be resolved before the series lookup
        // runs.
        if(!rtSet.isDoseDocSet()){
            rtSet.setDoseDoc(findRtDoseFromRtPlan(rtSet.getPlanDoc(),doseDocuments,dicomInstanceMap));
        }


        if(!rtSet.isStructDocSet()){
            rtSet.setStructDoc(findRtStructFromRtPlan(rtSet.getPlanDoc(),structDocuments));
        }

        // When no struct was found, its lookup in dicomInstanceMap finds no instance,
        // findRtSeriesFromRtStruct logs an error and the series lookup returns null.
        if(!rtSet.isBaseSeriesDocSet()){
            rtSet.setBaseSeriesDoc(findRtSeriesFromRtStruct(rtSet.getStructDoc(), seriesDocuments));
        }

        // The result order is plan, then dose and struct when found, then the base series;
        // linkRtDocuments later re-orders plans first anyway.
        if (rtSet.isDoseDocSet()) {
            result.add(rtSet.getDoseDoc());
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("No RTDose has been found for this study : {}", ((ElMM) rtPlanDocMM.getFirstElement()).getExamIndex());
            }
        }

        if (rtSet.isStructDocSet()) {
            result.add(rtSet.getStructDoc());
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("No RTStruct has been found for this study : {}", ((ElMM) rtPlanDocMM.getFirstElement()).getExamIndex());

            }
        }

        // A missing base series always ends in RtSeriesException, even when dose and struct were
        // both found.
        if (rtSet.isBaseSeriesDocSet()) {
            result.add(rtSet.getBaseSeriesDoc());
        } else {
            LOGGER.error("No CT/MR Series has been found for this study : {}", ((ElMM) rtPlanDocMM.getFirstElement()).getExamIndex());

            throw new RtSeriesException("Could not find corresponding CT/MR series in study");
        }

        // With a base series found, a plan that links to neither a dose nor a struct still fails;
        // a plan with only one of the two is accepted.
        if (!rtSet.isStructDocSet() && !rtSet.isDoseDocSet()) {
            LOGGER.error("No RTDOSE Series nor RTSTRUCT series has been found for this study : {}", ((ElMM) rtPlanDocMM.getFirstElement()).getExamIndex());

            throw new RtSeriesException("Could not find corresponding RTDOSE or RTSTRUCT series in study");
        }

        return result;
    }

    /**
     * Loads the exam's documents once and sorts them into the per-role candidate lists, merging
     * any preselected RT documents and keeping only dose and series candidates with the given
     * frame of reference. When a role has exactly one candidate and alwaysUseDicomReference is
     * false, that candidate is written straight into rtSet. Returns false only when the exam
     * yields no documents, which every caller treats as nothing to link.
     */
    private boolean getAllDocumentsAndPrefilter(String examIndex, String frameOfReference, RtSeriesSet rtSet, List<DocMM> preselectedRtDocs) {


        // Search for all docs of the same study

        if (!documentLookpuDone) {

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("retrieveRTSeries: Retreiving documents from server, exam index: {}",examIndex);
            }

            // The server answer is a list whose first entry is the document list. Any exception is
            // logged and leaves examDocs as it was, which on a fresh instance is the empty list,
            // so the method then returns false.
            Message message = new GetDocMMForOneExamMessage(examIndex);

            try {
                examDocs = (List<DocMM>) DMManager
                        .getBrowserDMManager()
                        .getOpenMomo()
                        .getInterface()
                        .execute(message)
                        .get(0);
            } catch (Exception e) {
                LOGGER.warn("retrieveRTSeries: exception while retrieving documents of the same study", e);
            }

            if (examDocs == null || examDocs.isEmpty()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("retrieveRTSeries: No series found for the given study.");
                }
                return false;
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("retrieveRTSeries: Number of series found: {}", examDocs.size());
                documentLookpuDone=true;
            }
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("retrieveRTSeries: Documents already retreived from server, exam index: {}", examIndex);
            }
        }

        // Built only while null; retrieveRTSeriesFromRtStruct presets an empty list, so dose
        // candidates stay empty on that path.
        if (doseDocuments == null) {

            doseDocuments = getDocMMs(examDocs, DicomModalityType.RTDOSE);

            // Preselected doses are added only when their id is not already among the exam's
            // doses, so a document passed in both ways appears once.
            if (preselectedRtDocs != null) {

                List<DocMM> preselectedDoseDocs = getDocMMs(preselectedRtDocs, DicomModalityType.RTDOSE);

                mergeDocumentList(doseDocuments, preselectedDoseDocs);

            }

            // filter RTDOSE with the right frame of reference (if the frame of reference is know)

            if (frameOfReference != null) {
                // Keeps only doses whose referenced frame UID equals the given one and maps each
                // kept element back to its document through getDmRef. Example: three doses of
                // which one carries the matching UID leave one candidate, and the log reports 2
                // dropped. Merged preselected doses pass through this filter as well.
                List<DocMM> tempList = doseDocuments
                        .stream()
                        .map(DocMM::getFirstElement)
                        .map(ElMM.class::cast)
                        .filter(element -> frameOfReference.equals(element.getRefFrameInstanceUID()))
                        .map(basicElHeader::getDmRef)
                        .collect(Collectors.toList());
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Nb RTDOSE dropped having a different frame of reference UID: {}", doseDocuments.size() - tempList.size());
                }
                doseDocuments = tempList;
            }


            // The single-candidate shortcut; with the default property value true this branch is
            // never taken and the dose is found later from header references.
            if (doseDocuments.size() == 1 && !alwaysUseDicomReference) {
                rtSet.setDoseDoc(doseDocuments.get(0));
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Only one RTDose has been found in the study, choose it by default {}", rtSet.getDoseDoc());

                }

            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Found 0 or more than one RTDOSE, selection will be done later: ", doseDocuments.size());

                }
            }
        }

        // Plans are not filtered by frame of reference; on the plan entry point this list was
        // preset and so is not rebuilt here.
        if (planDocuments == null) {

            planDocuments = getDocMMs(examDocs, DicomModalityType.RTPLAN);

            if (preselectedRtDocs != null) {

                List<DocMM> preselectedPlanDocs = getDocMMs(preselectedRtDocs, DicomModalityType.RTPLAN);

                mergeDocumentList(planDocuments, preselectedPlanDocs);

            }

            // Same single-candidate shortcut as for doses, applied to plans.
            if (planDocuments.size() == 1 && !alwaysUseDicomReference) {
                rtSet.setPlanDoc(planDocuments.get(0));
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Only one RTPLAN has been found in the study, choose it by default {}", rtSet.getPlanDoc());

                }

            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Found 0 or more than one RTPLAN, selection will be done later: ", planDocuments.size());

                }
            }

        }

        // Unlike the other lists, the struct list is rebuilt from examDocs on every call without a
        // null check, so a list preset by an entry point is replaced by all structs of the exam.
        structDocuments = getDocMMs(examDocs, DicomModalityType.RTSTRUCT);

        if (preselectedRtDocs != null) {

            List<DocMM> preselectedStructDocs = getDocMMs(preselectedRtDocs, DicomModalityType.RTSTRUCT);

            mergeDocumentList(structDocuments, preselectedStructDocs);

        }

        // Same single-candidate shortcut, applied to structs; structs are not filtered by frame of
        // reference.
        if (structDocuments.size() == 1 && !alwaysUseDicomReference) {
            rtSet.setStructDoc(structDocuments.get(0));
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Only one RTStruct has been found in the study, choose it by default {}", rtSet.getStructDoc());

            }
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Found 0 or more than one RTSTRUCT, selection will be done later: ", structDocuments.size());

            }
        }


        // CT and MR documents together form the base-series candidates; preselected RT documents
        // are not merged here because they are not series.
        if (seriesDocuments == null) {

            seriesDocuments = getDocMMs(examDocs, DicomModalityType.CT);
            seriesDocuments.addAll(getDocMMs(examDocs, DicomModalityType.MR));

            // Drops series with fewer than CT_MINIMUM_IMAGES slices before the frame filter, so a
            // short scout series never becomes a candidate.
            seriesDocuments = filterVolumicSeries(seriesDocuments);

            // filter series with the right frame of reference (if the frame of reference is know)

            if (frameOfReference != null) {
                // Same frame filter as for doses: only series whose referenced frame UID equals
                // the given one are kept.
                List<DocMM> tempList = seriesDocuments
                        .stream()
                        .map(DocMM::getFirstElement)
                        .map(ElMM.class::cast)
                        .filter(element -> frameOfReference.equals(element.getRefFrameInstanceUID()))
                        .map(basicElHeader::getDmRef)
                        .collect(Collectors.toList());
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Nb series dropped having a different frame of reference UID: {}", seriesDocuments.size() - tempList.size());
                }
                seriesDocuments = tempList;
            }


            // With one remaining series and the property off, it is taken as the base series
            // without reading any header.
            if (seriesDocuments.size() == 1 && !alwaysUseDicomReference) {
                rtSet.setBaseSeriesDoc(seriesDocuments.get(0));
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Only one CT/MR series has been found in the study, choose it by default {}", rtSet.getBaseSeriesDoc());
                }
            } else {

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Found 0 or more than one CT/MR series, selection will be done later: ", seriesDocuments.size());
                }

            }

        }
        return true;
    }

    /**
     * Appends each document of the second list whose id is not yet present in the first, comparing
     * by getId. Example: first list ids A and B, second list B and C, gives A, B, C. The first
     * list is modified in place.
     */
    private void mergeDocumentList(List<DocMM> documentList1, List<DocMM> documentList2) {

        for (DocMM doc : documentList2) {
            String id = doc.getId();
            if (documentList1.stream().noneMatch(elt -> elt.getId().equals(id))) {
                documentList1.add(doc);
            }
        }

    }

    /**
     * Returns a new list with only the volumic series; the input list is left as it was.
     */
    private List<DocMM> filterVolumicSeries(List<DocMM> seriesDocuments) {
        List<DocMM> filteredList = new ArrayList<>();

        for (DocMM doc : seriesDocuments) {

            if (isRtVolumicSeries(doc)) {
                filteredList.add(doc);
            } else if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Not a volumic series, removing (minimum nb images is {}): {}", CT_MINIMUM_IMAGES, doc.getFirstElement());
            }
        }
        return filteredList;
    }

    /**
     * True only when the first element is an El2D with at least CT_MINIMUM_IMAGES slices and a CT
     * or MR modality; any other element type gives false.
     */
    public static boolean isRtVolumicSeries(DocMM doc) {

        boolean volumic = false;

        basicElHeader elt = doc.getFirstElement();

        if (elt instanceof El2D) {
            volumic = ((El2D)elt).getNbSlices() >= CT_MINIMUM_IMAGES
                    && (DicomModalityType.CT.matches(((El2D)elt).getModality()) ||
                    DicomModalityType.MR.matches(((El2D) elt).getModality())) ;
        }

        return volumic;
    }


    /**
     * Follows the struct header's reference to a series UID and returns the first candidate whose
     * series UID equals it, or null. The struct must have been decompressed into dicomInstanceMap.
     * The El2D cast on candidates holds because they passed isRtVolumicSeries in the prefilter.
     */
    private DocMM findRtSeriesFromRtStruct(DocMM rtStructDocMM, List<DocMM> seriesDocuments) {
        DocMM seriesDocMM=null;

        DicomInstance rtStruct = dicomInstanceMap.get(rtStructDocMM);

        if(rtStruct == null){
            LOGGER.error("DICOM instance cannot be found for the RTSTRUCT (was not decompressed): {}",rtStructDocMM);
            return null;
        }

        String seriesUID = getRefSeriesUID(rtStruct);



        // An empty or missing reference returns null, which on the plan and struct entry points
        // leads to RtSeriesException.
        if(seriesUID == null || seriesUID.isEmpty()){
            LOGGER.warn("RTSTRUCT does not contain a reference to the series");
            return seriesDocMM;
        }

        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("Found series instance UID: {}", seriesUID);
        }

        for (DocMM seriesDoc : seriesDocuments) {
            String suid = ((El2D) seriesDoc.getFirstElement()).getSeriesInstanceUID();

            if (seriesUID.equals(suid)) {
                seriesDocMM = seriesDoc;
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Found series document: {}", seriesDocMM.getFirstElement());
                }
                break;
            } else if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Series instance UID does not match: {} (should be {})",suid,seriesUID);
            }
        }
        return seriesDocMM;
    }

    /**
     * Walks three nested sequences of the header, taking the first item at each level, then reads
     * the UID from the innermost item. Any missing level logs a warning and yields null; because
     * only first items are read, a struct that references several series gives the first one.
     */
    private static String getRefSeriesUID(DicomInstance rtStruct) {
        String seriesUID=null;
        //  (3006,0010) / 3006,0012 / 3006,0014 / 0020,000E

        Vector<?> referencedFrameOfReferences = (Vector<?>) dicomHeader.getTlvValue(805699600, rtStruct.getDicomHeader());

        if(referencedFrameOfReferences == null){
            LOGGER.warn("Cannot find Referenced Frame of Reference sequence in RTSTRUCT");
        } else {

            // The outer value is a vector of items; item 0 is itself a vector of TLV entries,
            // which is why it is passed as the header for the next lookup.
            Vector<?> rtReferenceStudySequences = (Vector<?>) dicomHeader.getTlvValue(805699602, (Vector) referencedFrameOfReferences.get(0));

            if(rtReferenceStudySequences == null){
                LOGGER.warn("Cannot find Referenced Study sequence in RTSTRUCT");
            } else {

                Vector<?> rtReferenceSeriesSequences = (Vector<?>) dicomHeader.getTlvValue(805699604, (Vector) rtReferenceStudySequences.get(0));

                if(rtReferenceSeriesSequences == null){
                    LOGGER.warn("Cannot find Referenced Series sequence in RTSTRUCT");
                } else {

                    seriesUID = (String) dicomHeader.getTlvValue(2097166, (Vector) rtReferenceSeriesSequences.get(0));
                }
            }
        }
        return seriesUID;
    }

    /**
     * Reads the plan header's struct reference through getRefInstanceUID and compares it with the
     * UID each candidate struct carries under tag 524312; the first match wins. Candidates missing
     * from dicomInstanceMap are skipped with an error log, and a missing plan instance returns
     * null at once.
     */
    private DocMM findRtStructFromRtPlan(DocMM rtPlanDocMM, List<DocMM> structDocuments) {

        DocMM structDocMM=null;

        DicomInstance rtPlan = dicomInstanceMap.get(rtPlanDocMM);

        if(rtPlan == null){
            LOGGER.error("DICOM instance cannot be found for the RTPLAN (was not decompressed): {}",rtPlanDocMM);
            return null;
        }

        String rtStructUID = getRefInstanceUID(rtPlan, 806092896);


        if(rtStructUID == null || rtStructUID.isEmpty()){
            LOGGER.warn("RTPLAN does not contain a reference to the RTSTRUCT");
            return structDocMM;
        }

        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("Found RTSTRUCT Instance UID: {}", rtStructUID);
        }

        for (DocMM rtStructDoc : structDocuments) {
            DicomInstance rtStruct = dicomInstanceMap.get(rtStructDoc);

            if(rtStruct == null){
                LOGGER.error("DICOM instance cannot be found for the RTSTRUCT (was not decompressed): {}",rtStructDoc.getFirstElement());
                continue;
            }

            String SOPIUID = (String) dicomHeader.getTlvValue(524312, rtStruct.getDicomHeader());

            if(rtStructUID.equals(SOPIUID)){
                structDocMM=rtStructDoc;
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Found RTSRUCT document: {}",structDocMM.getFirstElement());
                }
                break;
            } else if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("RTSTRUCT document does not match: {} (should be {})",SOPIUID,rtStructUID);

            }
        }
        return structDocMM;
    }

    /**
     * Matches in two passes. Forward: the plan's dose reference is compared with each dose's own
     * UID. Backward: each dose's plan reference is compared with the plan's own UID. A backward
     * match replaces the forward one; if the backward pass finds nothing, the forward result,
     * possibly null, is returned. Example: plan refers to dose D1 while dose D2 refers back to the
     * plan, so D2 is returned.
     */
    private static DocMM findRtDoseFromRtPlan(DocMM rtPlanDocMM, List<DocMM> doseDocuments, Map<DocMM, DicomInstance> dicomInstanceMap) {

        DocMM doseDocMM=null;

        DicomInstance rtPlan = dicomInstanceMap.get(rtPlanDocMM);

        if(rtPlan == null){
            LOGGER.error("DICOM instance cannot be found for the RTPLAN (was not decompressed): {}",rtPlanDocMM.getFirstElement());
            return null;
        }

        String rtDoseUID = getRefInstanceUID(rtPlan, 806092928);

        // A missing forward reference is only logged at debug level, since the backward pass below
        // can still find the dose.
        if(rtDoseUID == null || rtDoseUID.isEmpty()){
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("RTPLAN does not contain a reference to the RTDOSE");
            }
        } else {

            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("Found RTDOSE Instance UID: {}", rtDoseUID);
            }

            for (DocMM rtDoseDoc : doseDocuments) {
                DicomInstance rtDose = dicomInstanceMap.get(rtDoseDoc);

                if(rtDose == null){
                    LOGGER.error("DICOM instance cannot be found for the RTDOSE (was not decompressed): {}",rtDoseDoc);
                    continue;
                }

                String SOPIUID = (String) dicomHeader.getTlvValue(524312, rtDose.getDicomHeader());

                if(rtDoseUID.equals(SOPIUID)){
                    doseDocMM=rtDoseDoc;
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Found RTDOSE document: {}",doseDocMM.getFirstElement());
                    }
                    break;
                } else if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("RTDOSE document does not match: {} (should be {})",SOPIUID,rtDoseUID);
                }
            }
        }


        // The plan's own UID, compared in the backward pass with the plan reference of each
        // decompressed dose.
        String SOPIUID = (String) dicomHeader.getTlvValue(524312, rtPlan.getDicomHeader());

        for (DocMM rtDoseDoc : doseDocuments) {
            DicomInstance rtDose = dicomInstanceMap.get(rtDoseDoc);

            if(rtDose == null){
                LOGGER.error("DICOM instance cannot be found for the RTDOSE (was not decompressed): {}",rtDoseDoc.getFirstElement());
                continue;
            }

            String rtPlanUID = getRefInstanceUID(rtDose, 806092802);

            // Doses without a plan reference are skipped with a warning rather than ending the
            // search.
            if(rtPlanUID == null || rtPlanUID.isEmpty()){
                LOGGER.warn("Could not find RTPLAN sequence (300C,0002) in RTDOSE: {}",rtDoseDoc.getFirstElement());
                continue;
            }

            if(!SOPIUID.equals(rtPlanUID)){
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug("RTDOSE document does not match: {} (should be {})", rtPlanUID, SOPIUID);
                }
                continue;
            }

            doseDocMM = rtDoseDoc;
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("Found RTDOSE document: {}", doseDocMM.getFirstElement());
            }
            break;

        }


        return doseDocMM;

    }

    /**
     * Selects the exam documents whose headers must be decompressed, given the roles already
     * known. Documents with no modality are never kept, and neither are documents other than
     * RTDOSE, RTSTRUCT or RTPLAN, since a CT or MR series is matched through its element's series
     * UID and needs no header here. Returns a new list the caller may extend.
     */
    private List<DocMM> filterDocumentForDecompression(List<DocMM> examDocs, RtSeriesSet rtSet) {

        List<DocMM> filteredList = new ArrayList<>();

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Filtering document list for decompression, nb input documents: {}",examDocs.size());
        }

        for (DocMM doc : examDocs) {
            basicElHeader elt = doc.getFirstElement();
            if (elt instanceof IModality) {
                String currentMod = ((IModality) elt).getModality();
                // An RTDOSE is kept unless dose and plan are both set; an RTSTRUCT unless struct,
                // plan and base series are all set, since the struct header is what leads to the
                // series; an RTPLAN unless plan, dose and struct are all set. Example: with only
                // the plan set, every dose, struct and plan of the exam is kept.
                if ((rtSet.isDoseDocSet() && rtSet.isPlanDocSet()) ||
                        !DicomModalityType.RTDOSE.matches(currentMod)) {
                    if ((rtSet.isStructDocSet() && rtSet.isPlanDocSet()  && rtSet.isBaseSeriesDocSet()) ||
                            !DicomModalityType.RTSTRUCT.matches(currentMod)) {
                        if ((rtSet.isPlanDocSet() && rtSet.isDoseDocSet() &&  rtSet.isStructDocSet()) ||
                                !DicomModalityType.RTPLAN.matches(currentMod)) {

                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("Removing document from list ({}): {}",currentMod,elt);
                            }

                        } else {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("RTPLAN and/or RTSTRUCT and/or RTDOSE not yet found adding: {}",elt);
                            }
                            filteredList.add(doc);
                        }
                    } else {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("RTSTRUCT and/or RTPLAN and/or Base series not yet found adding: {}",elt);
                        }
                        filteredList.add(doc);
                    }

                } else {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("RTDOSE and/or RTPLAN not yet found adding: {}",elt);
                    }
                    filteredList.add(doc);
                }
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Filtered list, nb  documents: {}",filteredList.size());
        }

        return filteredList;
    }

    /**
     * Reads the sequence stored under the given tag and returns the UID read with tag 528725 from
     * its first item only; the loop returns on its first pass, so later items are ignored. Gives
     * null when the sequence is absent or empty.
     */
    private static String getRefInstanceUID(DicomInstance dicomInstance, int dicomTlvTags) {
        Vector<Vector<dicomTLV>> referencedDoses = (Vector<Vector<dicomTLV>>) dicomHeader.getTlvValue(dicomTlvTags, dicomInstance.getDicomHeader());
        if (referencedDoses != null) {
            for (Vector<dicomTLV> referencedDose : referencedDoses) {
                return (String) dicomHeader.getTlvValue(528725, referencedDose);
            }
        }
        return null;
    }

    /**
     * Returns, in a new mutable list, the documents whose first element's modality matches the
     * given type; a null type instead selects documents whose modality is null. Documents whose
     * first element has no modality are never returned. Callers rely on the list being new, since
     * they add to it and filter it.
     */
    private List<DocMM> getDocMMs(List<DocMM> docMMS, DicomModalityType modality) {
        List<DocMM> result = new ArrayList<>();

        for (DocMM doc : docMMS) {

            if (doc.getFirstElement() instanceof IModality) {
                String currentMod = ((IModality) doc.getFirstElement()).getModality();

                if (modality == null) {
                    if (currentMod == null) {
                        result.add(doc);
                    }

                } else if (modality.matches(currentMod)) {
                    result.add(doc);
                }
            }
        }
        return result;
    }



    /**
     * Retrieves and decompresses the DICOM headers of the given documents (only once per retriever).
     * <p>
     * This method accesses the server.
     */
    private void decompressDocuments(List<DocMM> docList) {

        // Decompression runs once per instance: a later call with a different list is ignored and
        // the map from the first call stays in place.
        if (documentDecompressionDone){
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("DICOM file headers already retrieved and decompressed");
            }
            return;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Retrieving and decompressing DICOM file headers, nb documents: {}",docList.size());
        }

        // The map built here replaces the field, which the find methods then read by document.
        dicomInstanceMap = decompressDocuments(docList, borneGUI);

        documentDecompressionDone = true;
    }

    /**
     * For each document, posts a progress update, downloads it when it has no URL, and runs a
     * header-only instantiation whose listener stores the resulting instance under that document.
     * Progress uses integer division: three documents give 33, 66 and 100. A document whose
     * instantiation throws gets no map entry, which later lookups report as not decompressed.
     */
    private static Map<DocMM, DicomInstance> decompressDocuments(List<DocMM> docList, BorneGUI borneGUI) {
        Map<DocMM, DicomInstance> dicomInstanceMap;
        dicomInstanceMap = new HashMap<>();

        borneGUI.setInfoLine(Language.translate("Retrieving RT document info..."), 1);
        borneGUI.setProgressState(0, 1);

        int i = 1;
        for (DocMM doc : docList) {
            int progress = i * 100 / docList.size();
            // The bar update is posted to the Swing event thread with invokeLater, while the info
            // line above is set directly.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    borneGUI.setProgressState(progress, 1);
                }
            });
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Decompressing doc: {}", doc);
            }


            // Documents without a URL are first downloaded through the browser manager, using the
            // application's reference frame rather than the borneGUI argument.
            if (doc.getUrl() == null) {
                DMManager
                        .getBrowserDMManager()
                        .downloadOnly(doc, (BorneGUI) thisLorratecApplication.getReferenceFrame(), null);
            }

            ElMM currentElMM = (ElMM) doc.getFirstElement();

            currentElMM.setInstantiated(false);

            // The listener keeps the instance delivered to refreshAction under the current
            // document; the sliceIndex and count arguments are not used.
            try {
                ((DicomOriginated) currentElMM).getCompressor().instantiate(new DecompressionControlable(new DicomHeaderDecompressionListener() {
                    @Override
                    protected void refreshAction(DicomInstance instance, int sliceIndex, int nbRes, dicomStudySpy dicomStudySpy) {
                        // Keep the decompressed DICOM instance of this document
                        dicomInstanceMap.put(doc, instance);
                    }

                }), true);
            } catch (DicomInstantiationException e) {
                LOGGER.error("Impossible to get the dicom header of the serie {}", doc);
            }
            i++;
        }

        // Info line and bar are cleared once the loop ends, whether or not every document
        // succeeded.
        borneGUI.setInfoLine("", 1);
        borneGUI.setProgressState(0, 1);
        return dicomInstanceMap;
    }

    /**
     * Checked exception raised when an entry point cannot find the required base series or
     * dose/struct, or when only RT documents without anything openable were selected.
     */
    public static class RtSeriesException extends Exception {

        private static final long serialVersionUID = 1L;

        public RtSeriesException(String message, Throwable cause) {
            super(message, cause);
        }

        public RtSeriesException(String message) {
            super(message);
        }
    }

	/**
	 * True when the list holds at most one RTSTRUCT and at most one RTPLAN, or when the list is
	 * null; doses are not counted. Example: struct, plan and two doses give true, while two plans
	 * give false.
	 */
	public static boolean canBeConsideredAsOneSet(List<DocMM> rtDocs) {
		
		boolean oneSet = true;
		
		if (rtDocs != null) {
			long nbRtStruct = rtDocs.stream()
							 		.filter(element -> DicomModalityType.RTSTRUCT
								 					   .matches(element
						                  					   .getModalityOfFirstElement()))
							 		.count();
			
			long nbRtPlan = rtDocs.stream()
							 	  .filter(element -> DicomModalityType.RTPLAN
							 			  			 .matches(element
											 					.getModalityOfFirstElement()))
							 	  .count();
			oneSet = nbRtStruct <=1 && nbRtPlan <= 1; 
		}
		
		return oneSet;
	}

    /**
     * Try to retrieve the RT series sets (RTSTRUCT, RTPLAN, RTDOSE) corresponding to the CT/MR series given as a parameter.
     * <p>
     * If the given document is not a CT/MR series, an empty list is returned.
     * Otherwise one set is returned per RTSTRUCT found for the series (at least one set).
     * <p>
     * This method accesses the server.
     */
    public List<RtSeriesSet> retrieveRTSeriesFromCt(DocMM baseSeriesDoc, List<DocMM> rtDocs) {

        // Empty result means the document is not a CT or MR series, or the exam lookup produced
        // nothing.
        List<RtSeriesSet> result = new ArrayList<>();

        basicElHeader elMM = baseSeriesDoc.getFirstElement();

        if (elMM == null || !(elMM instanceof IModality)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("retrieveRTSeries: Selected document has no modality (should be RTPLAN): " + elMM);
            }
            return result;
        }

        String modality = ((IModality) elMM).getModality();
        if (!DicomModalityType.CT.matches(modality) &&
                !DicomModalityType.MR.matches(modality)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("retrieveRTSeriesFromCt: Selected document does match modality (should be CT/MR): " + (modality != null ? "'" + modality + "'" : "<none>"));
            }
            return result;
        }


        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("retrieveRTSeriesFromCt: Selected document matches modality (CT/MR)");
        }

        // Clears the candidate lists so they are rebuilt for this series; linkRtDocuments reuses
        // one retriever across series. examDocs, dicomInstanceMap and the flags are not cleared.
        resetDocumentSelection();

        RtSeriesSet baseRtSet = new RtSeriesSet();
        baseRtSet.setBaseSeriesDoc(baseSeriesDoc);
        // Presetting seriesDocuments with this series alone keeps the prefilter from replacing it
        // with the exam's other series.
        seriesDocuments = new ArrayList<>();
        seriesDocuments.add(baseSeriesDoc);

        //check for Frame of reference if present in the base series we shall filter RT documents to get the correct ones after

        String frameOfReference = ((ElMM) baseSeriesDoc.getFirstElement()).getRefFrameInstanceUID();
        // An empty frame UID counts as absent, so RT candidates are not filtered by frame.
        if (frameOfReference != null && frameOfReference.isEmpty()) {
            frameOfReference = null;
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Base series does not contain a frame of reference");
            }
        } else if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Found a frame of reference in base series: {}", frameOfReference);
        }


        // The caller's RT documents are passed as preselected and merged into the dose, plan and
        // struct candidate lists.
        if (!getAllDocumentsAndPrefilter(((ElMM) baseSeriesDoc.getFirstElement()).getExamIndex(), frameOfReference, baseRtSet, rtDocs)) {
            return result;
        }

        //first check which document need to be decompressed

        if (!baseRtSet.isAllDocFound()) {

            // Unlike the plan entry point, the base series is not added to the list, since it is
            // matched by its element's series UID and not through its header.
            List<DocMM> documentToDecompress = filterDocumentForDecompression(examDocs, baseRtSet);

            decompressDocuments(documentToDecompress);

        }

        result = retrieveRTSeriesFromCt(baseRtSet,doseDocuments,planDocuments,structDocuments,dicomInstanceMap);

        return result;
    }

	/**
	 * Finds every struct that references the base series. The first one fills baseRtSet and each
	 * further one gets its own copy of the original set, so one set exists per struct. Each set
	 * then gets its plan from its struct and its dose from its plan. Example: structs S1 and S2
	 * give two sets, each resolved separately. The result always holds at least baseRtSet.
	 */
	private static List<RtSeriesSet> retrieveRTSeriesFromCt(RtSeriesSet baseRtSet, List<DocMM> doseDocuments,
															List<DocMM> planDocuments, List<DocMM> structDocuments, 
															Map<DocMM, DicomInstance> dicomInstanceMap) {
			
		List<RtSeriesSet> result = new ArrayList<>();
		
		result.add(baseRtSet);

	    // Copy taken before any struct is set, so extra sets inherit only roles known up front
	    // (such as a preselected plan or dose) and not the first struct.
	    RtSeriesSet originalRtSet = new RtSeriesSet(baseRtSet);
			    
        if (!baseRtSet.isStructDocSet()) {
            List<DocMM> selectedRtStructDocuments = findRtStructFromBaseSeries(baseRtSet.getBaseSeriesDoc(), structDocuments, dicomInstanceMap);

            if (!selectedRtStructDocuments.isEmpty()) {

            	baseRtSet.setStructDoc(selectedRtStructDocuments.get(0));

            	if (selectedRtStructDocuments.size() > 1) {
            		if (LOGGER.isDebugEnabled()) {
            			LOGGER.debug("Found multiple RTSTRUCT for the given base series => multiple RTSeriesSet will be generated");
            		}

            		// Starts at 1 because item 0 already went into baseRtSet.
            		for (int i=1; i < selectedRtStructDocuments.size(); i++) {
            			RtSeriesSet rtSet = new RtSeriesSet(originalRtSet);
        				result.add(rtSet);
        				rtSet.setStructDoc(selectedRtStructDocuments.get(i));
            		}
            	}
            }
        }

        int rtSetNr=0;

        for (RtSeriesSet rtSet : result) {
        	
            rtSetNr++;
            	
        	if (LOGGER.isDebugEnabled()) {
        		LOGGER.debug("++ Start finding RTPLAN and RTDOSE for RT set " + rtSetNr);
        	}
        	
        	// A plan is only searched for from a known struct; a set with no struct keeps whatever
        	// plan it had and gets no plan otherwise.
        	if (!rtSet.isPlanDocSet() && rtSet.isStructDocSet()) {
        		rtSet.setPlanDoc(findRtPlanFromRtStruct(rtSet.getStructDoc(),planDocuments,dicomInstanceMap));
        	}

        	// The dose is searched for only once a plan is known, using both forward and backward
        	// references.
        	if (! rtSet.isDoseDocSet() && rtSet.isPlanDocSet()) {
        		rtSet.setDoseDoc(findRtDoseFromRtPlan(rtSet.getPlanDoc(),doseDocuments,dicomInstanceMap));
        	}
		}

        return result;
    }

    /**
     * Classifies the given documents, decompresses the headers of every RT document and volumic
     * series, then builds an RtDicomInfo tree: each series with its structs, their plans and
     * doses; then leftover structs, plans and doses as root entries flagged noParent; finally
     * every other document as a plain entry. The remaining lists keep a document placed under a
     * parent from also being added as a root.
     */
    public static RtDicomInfo analyzeRtFiles(List<DocMM> documentsToAnalyze, BorneGUI borneGUI) {

        RtDicomInfo dicomInfo = new RtDicomInfo();

        List<DocMM> rtDocs = new ArrayList<>();

        for (DocMM doc : documentsToAnalyze) {
            basicElHeader firstElement = doc.getFirstElement();
            if (firstElement instanceof DicomOriginated) {
                DicomOriginated<?> dor = (DicomOriginated) firstElement;
                StudyLayer.LayerType lt = StudyLayer.getTypeFromModality(dor.getModality());
                if (lt != null && (lt.isRT() || StudyLayer.LayerType.KEY_IMAGE_NOTE == lt)) {
                    rtDocs.add(doc);
                }
            }

        }

        List<DocMM> doseDocuments = new ArrayList<>();
        List<DocMM> planDocuments = new ArrayList<>();
        List<DocMM> seriesDocuments = new ArrayList<>();
        List<DocMM> structDocuments = new ArrayList<>();
        List<DocMM> otherDocuments = new ArrayList<>();

        // A CT or MR below CT_MINIMUM_IMAGES slices goes to otherDocuments, and so does any
        // document without a modality.
        for (DocMM doc : documentsToAnalyze) {

            if (doc.getFirstElement() instanceof IModality){
                String currentMod = ((IModality) doc.getFirstElement()).getModality();

                if (DicomModalityType.RTDOSE.matches(currentMod)) {
                    doseDocuments.add(doc);
                } else if (DicomModalityType.RTSTRUCT.matches(currentMod)) {
                    structDocuments.add(doc);
                } else if (DicomModalityType.RTPLAN.matches(currentMod)) {
                    planDocuments.add(doc);
                } else if (DicomModalityType.CT.matches(currentMod) || DicomModalityType.MR.matches(currentMod)) {
                    if (isRtVolumicSeries(doc)) {
                        seriesDocuments.add(doc);
                    } else {
                        otherDocuments.add(doc);
                    }
                } else {
                    otherDocuments.add(doc);
                }
            } else {
                otherDocuments.add(doc);
            }
        }

        List<DocMM> documentToDecompress = new ArrayList<>();

        documentToDecompress.addAll(doseDocuments);
        documentToDecompress.addAll(structDocuments);
        documentToDecompress.addAll(planDocuments);
        documentToDecompress.addAll(seriesDocuments);

        // Uses the static decompression directly, so the once-per-instance guard does not apply
        // and all listed headers are read.
        Map<DocMM, DicomInstance> dicomInstanceMap = decompressDocuments(documentToDecompress, borneGUI);


        // Copies used for bookkeeping only; matching still searches the full lists, so a plan
        // already placed under one struct can be found again from another.
        List<DocMM> remainingDoseDocuments = new ArrayList<>(doseDocuments);
        List<DocMM> remainingPlanDocuments = new ArrayList<>(planDocuments);
        List<DocMM> remainingStructDocuments = new ArrayList<>(structDocuments);

        // Computed once from all documents and passed to every info object.
        boolean multipleStudyIds = checkMultipleStudyIds(documentsToAnalyze);

        for (DocMM doc : seriesDocuments) {
            RtSeriesSet rtSet = new RtSeriesSet();
            rtSet.setBaseSeriesDoc(doc);


            List<RtSeriesSet> rtSeriesSetList = retrieveRTSeriesFromCt(rtSet, doseDocuments, planDocuments, structDocuments, dicomInstanceMap);

            RtDicomInfo.BaseSeriesDocInfo baseDocInfo = null;

            for (RtSeriesSet set : rtSeriesSetList){
                DocMM baseSeriesDoc = set.getBaseSeriesDoc();
                // One series entry is created from the first set only; noChild is true when that
                // first set has no struct.
                if (baseDocInfo == null) {
                    baseDocInfo = createBaseDocInfo(baseSeriesDoc, dicomInstanceMap.get(baseSeriesDoc),!set.isStructDocSet(), multipleStudyIds) ;
                    dicomInfo.add(baseDocInfo);
                }

                if (set.isStructDocSet()) {
                    DocMM structDoc = set.getStructDoc();
                    remainingStructDocuments.remove(structDoc);

                    // noChild is true when the struct has no plan in this set; noParent is false
                    // because the struct hangs under a series.
                    RtDicomInfo.RtStructDocInfo structDocInfo= createStructDocInfo(structDoc, dicomInstanceMap.get(structDoc), false,!set.isPlanDocSet(), multipleStudyIds);
                    baseDocInfo.addRtStruct(structDocInfo);


                    if (set.isPlanDocSet()) {
                        DocMM planDoc = set.getPlanDoc();
                        remainingPlanDocuments.remove(planDoc);

                        RtDicomInfo.RtPlanDocInfo planDocInfo = createPlanDocInfo(planDoc, dicomInstanceMap.get(planDoc),false,!set.isDoseDocSet(), multipleStudyIds);
                        structDocInfo.addRtPlan(planDocInfo);

                        if (set.isDoseDocSet()) {
                            DocMM doseDoc = set.getDoseDoc();
                            remainingDoseDocuments.remove(doseDoc);

                            RtDicomInfo.RtDoseDocInfo doseDocInfo = createDoseDocInfo(doseDoc, dicomInstanceMap.get(doseDoc), false , multipleStudyIds);
                            planDocInfo.addRtDose(doseDocInfo);
                        }
                    }
                }
            }
        }

        // Structs not linked to any series become root entries with noParent true, still resolved
        // down to plan and dose.
        for (DocMM structDoc : remainingStructDocuments) {

            DocMM planDoc = findRtPlanFromRtStruct(structDoc, planDocuments, dicomInstanceMap);

            RtDicomInfo.RtStructDocInfo structDocInfo = createStructDocInfo(structDoc,dicomInstanceMap.get(structDoc),true, planDoc == null, multipleStudyIds);

            if (planDoc != null) {
                remainingPlanDocuments.remove(planDoc);

                DocMM doseDoc = findRtDoseFromRtPlan(planDoc, doseDocuments, dicomInstanceMap);

                RtDicomInfo.RtPlanDocInfo planDocInfo = createPlanDocInfo(planDoc, dicomInstanceMap.get(planDoc), false,doseDoc == null, multipleStudyIds);
                structDocInfo.addRtPlan(planDocInfo);

                if (doseDoc != null) {
                    remainingDoseDocuments.remove(doseDoc);

                    RtDicomInfo.RtDoseDocInfo doseDocInfo = createDoseDocInfo(doseDoc,dicomInstanceMap.get(doseDoc), false, multipleStudyIds);
                    planDocInfo.addRtDose(doseDocInfo);
                }
            }

            dicomInfo.add(structDocInfo);
        }


        // Plans not reached from any struct become root entries; their doses are still looked up.
        for (DocMM planDoc : remainingPlanDocuments) {
            DocMM doseDoc = findRtDoseFromRtPlan(planDoc, doseDocuments, dicomInstanceMap);

            RtDicomInfo.RtPlanDocInfo planDocInfo = createPlanDocInfo(planDoc, dicomInstanceMap.get(planDoc), true, doseDoc == null, multipleStudyIds);
            dicomInfo.add(planDocInfo);

            if (doseDoc != null) {
                remainingDoseDocuments.remove(doseDoc);

                RtDicomInfo.RtDoseDocInfo doseDocInfo = createDoseDocInfo(doseDoc,dicomInstanceMap.get(doseDoc), false, multipleStudyIds);
                planDocInfo.addRtDose(doseDocInfo);
            }
        }


        // Doses reached from no plan become root entries with noParent true.
        for (DocMM doseDoc: remainingDoseDocuments) {
            RtDicomInfo.RtDoseDocInfo doseDocInfo = createDoseDocInfo(doseDoc,dicomInstanceMap.get(doseDoc), true, multipleStudyIds);
            dicomInfo.add(doseDocInfo);
        }


        // Non-RT DICOM documents get a series-style entry with slice count and modality; anything
        // else gets a generic entry holding only the modality.
        for (DocMM doc : otherDocuments) {
            RtDicomInfo.RtDocInfo rtDocInfo;

            if (doc.getFirstElement() instanceof DicomOriginated) {

                RtDicomInfo.BaseSeriesDocInfo docInfo = new RtDicomInfo.BaseSeriesDocInfo(doc);

                docInfo.setNbImages(((DicomOriginated<?>) doc.getFirstElement()).getNbSlices());
                docInfo.setModality(((DicomOriginated) doc.getFirstElement()).getModality());

                rtDocInfo = docInfo;
            } else {
                rtDocInfo = createGenericDocInfo(doc);
            }

            dicomInfo.add(rtDocInfo);
        }


        return dicomInfo;
    }


    /**
     * Collects the exam index of each document whose first element is an ElMM and returns true
     * when more than one distinct value is seen, logging a warning. Example: indexes E1, E1, E2
     * give two distinct values and true. A null index counts as a value of its own.
     */
    public static boolean checkMultipleStudyIds(List<DocMM> documentsToAnalyze) {

        Set<String> studyIdList = new LinkedHashSet<>();

        for (DocMM doc: documentsToAnalyze) {
            if (doc.getFirstElement() instanceof ElMM) {
                studyIdList.add(((ElMM) doc.getFirstElement()).getExamIndex());
            }
        }

        boolean multipleStudyIds = studyIdList.size() > 1;

        if (multipleStudyIds) {

            LOGGER.warn("Found multiple study IDs (this may prevent linking RT documents correctly): "+ studyIdList);

        }

        return multipleStudyIds;
    }

    /**
     * The own UID and the struct and plan references come from the header and are all null when no
     * instance is given; frame UID and study id come from the element. noParent is passed along
     * with the plan reference.
     */
    private static RtDicomInfo.RtDoseDocInfo createDoseDocInfo(DocMM doseDoc, DicomInstance dicomInstance, boolean noParent, boolean multipleStudyIds) {

        RtDicomInfo.RtDoseDocInfo doseDocInfo = new RtDicomInfo.RtDoseDocInfo(doseDoc);

        String SOPIUID = dicomInstance != null ? (String) dicomHeader.getTlvValue(524312, dicomInstance.getDicomHeader()) : null;

        doseDocInfo.setSopInstanceUid(SOPIUID);
        doseDocInfo.setFrameOfReferenceUid(((ElMM) doseDoc.getFirstElement()).getRefFrameInstanceUID());

        doseDocInfo.setStructInstanceUid(dicomInstance != null ? getRefInstanceUID(dicomInstance, 806092896) : null);
        doseDocInfo.setPlanInstanceUid(dicomInstance != null ? getRefInstanceUID(dicomInstance, 806092802) : null,noParent);
        doseDocInfo.setStudyId(((ElMM) doseDoc.getFirstElement()).getExamIndex(), multipleStudyIds);

        return doseDocInfo;
    }

    /**
     * noChild travels with the plan's own UID and noParent with its struct reference; the dose
     * reference is read from the plan header too.
     */
    private static RtDicomInfo.RtPlanDocInfo createPlanDocInfo(DocMM planDoc, DicomInstance dicomInstance, boolean noParent, boolean noChild, boolean multipleStudyIds) {

        RtDicomInfo.RtPlanDocInfo plantDocInfo = new RtDicomInfo.RtPlanDocInfo(planDoc);

        String SOPIUID = dicomInstance != null ? (String) dicomHeader.getTlvValue(524312, dicomInstance.getDicomHeader()) : null;

        plantDocInfo.setSopInstanceUid(SOPIUID, noChild);
        plantDocInfo.setFrameOfReferenceUid(((ElMM) planDoc.getFirstElement()).getRefFrameInstanceUID());

        plantDocInfo.setStructInstanceUid(dicomInstance != null ? getRefInstanceUID(dicomInstance, 806092896) : null,noParent);
        plantDocInfo.setDoseInstanceUid(dicomInstance != null ? getRefInstanceUID(dicomInstance, 806092928) : null);
        plantDocInfo.setStudyId(((ElMM) planDoc.getFirstElement()).getExamIndex(),multipleStudyIds);

        return plantDocInfo;
    }

    /**
     * Used for documents whose first element is not DICOM-originated, so only the modality is
     * filled.
     */
    private static RtDicomInfo.RtDocInfo createGenericDocInfo(DocMM doc) {
        RtDicomInfo.RtDocInfo rtDocInfo = new RtDicomInfo.RtDocInfo(doc);

        rtDocInfo.setModality(doc.getModalityOfFirstElement());

        return rtDocInfo;
    }

    /**
     * Backward search only: returns the first plan whose struct reference equals the struct's own
     * UID, read under tag 524312. Plans missing from dicomInstanceMap or lacking a struct
     * reference are skipped; a struct missing from the map returns null at once.
     */
    private static DocMM findRtPlanFromRtStruct(DocMM structDoc, List<DocMM> planDocuments, Map<DocMM, DicomInstance> dicomInstanceMap) {

        DocMM planDocMM=null;

        DicomInstance rtStruct = dicomInstanceMap.get(structDoc);


        if(rtStruct == null){
            LOGGER.error("DICOM instance cannot be found for the RTSTRUCT (was not decompressed): {}",structDoc.getFirstElement());
            return null;
        }

        String SOPIUID = (String) dicomHeader.getTlvValue(524312, rtStruct.getDicomHeader());

        for (DocMM rtPlanDoc : planDocuments) {
            DicomInstance rtPlan = dicomInstanceMap.get(rtPlanDoc);

            if(rtPlan == null){
                LOGGER.error("DICOM instance cannot be found for the RTPLAN (was not decompressed): {}",rtPlanDoc.getFirstElement());
                continue;
            }

            String rtStructUID = getRefInstanceUID(rtPlan, 806092896);

            if(rtStructUID == null || rtStructUID.isEmpty()){
                LOGGER.warn("Could not find RTSTRUCT sequence (300C,0060) in RTPLAN: {}",rtPlanDoc.getFirstElement());
                continue;
            }

            if(!SOPIUID.equals(rtStructUID)){
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug("RTPLAN document does not match: {} (should be {})", rtStructUID, SOPIUID);
                }
                continue;
            }

            planDocMM = rtPlanDoc;
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("Found RTPLAN document: {}", planDocMM.getFirstElement());
            }
            break;

        }


        return planDocMM;
    }

    /**
     * Returns every struct whose referenced series UID equals the base series UID, in candidate
     * order; the continue after a match keeps scanning, so several structs can reference one
     * series. Structs that were not decompressed or hold no reference are skipped.
     */
    private static List<DocMM> findRtStructFromBaseSeries(DocMM baseSeriesDocMM, List<DocMM> rtStructDocuments, Map<DocMM, DicomInstance> dicomInstanceMap) {

        List<DocMM> structDocList = new ArrayList<>();

        String suid = ((El2D) baseSeriesDocMM.getFirstElement()).getSeriesInstanceUID();

        for (DocMM rtStructDoc : rtStructDocuments) {
            DicomInstance rtStruct = dicomInstanceMap.get(rtStructDoc);

            if(rtStruct == null){
                LOGGER.error("DICOM instance cannot be found for the RTSTRUCT (was not decompressed): {}",rtStructDoc.getFirstElement());
                continue;
            }

            String seriesUID = getRefSeriesUID(rtStruct);

            if(seriesUID == null || seriesUID.isEmpty()){
                LOGGER.warn("RTSTRUCT does not contain a reference to the series");
                continue;
            }

            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("Found series instance UID: {}", seriesUID);
            }

            if (suid.equals(seriesUID)) {
                structDocList.add(rtStructDoc);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Found RTSTRUCT document: {}", rtStructDoc.getFirstElement());
                }
                continue;
            } else if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("RTSTRUCT document does not match: {} (should be {})",seriesUID,suid);
            }
        }
        return structDocList;
    }

    /**
     * Null lists make the next getAllDocumentsAndPrefilter rebuild plan, dose and series
     * candidates from examDocs.
     */
    private void resetDocumentSelection() {
        this.planDocuments = null;
        this.doseDocuments = null;
        this.structDocuments = null;
        this.seriesDocuments = null;
    }


    /**
     * Try to retrieve the base series (such as CT or MR) corresponding to the RTSTRUCT given as a parameter.
     * <p>
     * If the given document is not an RTSTRUCT, it is returned as it is.
     * If the base series is found, both documents are returned. Otherwise an exception is thrown.
     * <p>
     * This method accesses the server.
     */
    public List<DocMM> retrieveRTSeriesFromRtStruct(DocMM rtStructDocMM) throws RtSeriesException {


        // The struct is always first in the result, so early returns hand the input back alone.
        List<DocMM> result = new ArrayList<>();

        result.add(rtStructDocMM);

        basicElHeader elMM = rtStructDocMM.getFirstElement();

        if (elMM == null || !(elMM instanceof IModality)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("retrieveRTSeriesFromRtStruct: Selected document has no modality (should be RTSTRUCT): " + elMM);
            }
            return result;
        }

        String modality = ((IModality) elMM).getModality();
        if (!DicomModalityType.RTSTRUCT.matches(modality)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("retrieveRTSeriesFromRtStruct: Selected document does match modality (should be RTSTRUCT): " + (modality != null ? "'" + modality + "'" : "<none>"));
            }
            return result;
        }


        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("retrieveRTSeriesFromRtStruct: Selected document matches modality (RTSTRUCT)");
        }

        RtSeriesSet rtSet = new RtSeriesSet();

        rtSet.setStructDoc(rtStructDocMM);

        // This preset is replaced anyway, since getAllDocumentsAndPrefilter rebuilds the struct
        // list on every call.
        structDocuments = new ArrayList<>();
        structDocuments.add(rtStructDocMM);

        // Empty preset plan and dose lists are non-null, so the prefilter leaves them empty and no
        // plan or dose is searched on this path.
        planDocuments = new ArrayList<>();
        doseDocuments = new ArrayList<>();

        // A null frame of reference disables frame filtering of the series candidates.
        if (!getAllDocumentsAndPrefilter(((ElMM) rtStructDocMM.getFirstElement()).getExamIndex(), null, rtSet, null)) {
            return result;
        }

        //first check which document need to be decompressed

        if (!rtSet.isBaseSeriesDocSet()) {

            // Only the struct's header is needed, since the series is matched by its element's
            // series UID.
            List<DocMM> documentToDecompress = new ArrayList<>();

            documentToDecompress.add(rtStructDocMM);

            decompressDocuments(documentToDecompress);

        }


        if(!rtSet.isBaseSeriesDocSet()){
            rtSet.setBaseSeriesDoc(findRtSeriesFromRtStruct(rtSet.getStructDoc(), seriesDocuments));
        }

        if (rtSet.isBaseSeriesDocSet()) {
            result.add(rtSet.getBaseSeriesDoc());
        } else {
            LOGGER.error("No CT/MR Series has been found for this study : {}", ((ElMM) rtStructDocMM.getFirstElement()).getExamIndex());

            throw new RtSeriesException("Could not find corresponding CT/MR series in study");
        }

        return result;
    }


	/**
	 * Builds a copy of mainDoc whose first element, cast to El2D, gets one uninitialised link per
	 * RT document. Plans are linked first and all other RT documents after them, so the link order
	 * is plans first whatever the input order. Example: input dose, plan, struct gives links plan,
	 * dose, struct.
	 */
	public static DocMM linkRtDocuments(DocMM mainDoc, List<DocMM> rtDocList) {

    	DocMM newDoc = new DocMM();

    	newDoc.copyFrom(mainDoc);

        for (DocMM rtDoc : rtDocList) {

        	if (DicomModalityType.RTPLAN.matches(rtDoc.getModalityOfFirstElement())) {

        		LinkedElementId linkId = new LinkedElementId(rtDoc.getFirstElement().getId(), rtDoc.getId());
        		((El2D)newDoc.getFirstElement()).getLinkedElements().addUninitialisedElement(linkId);
        	}
        }


        for (DocMM rtDoc : rtDocList) {

            if (!DicomModalityType.RTPLAN.matches(rtDoc.getModalityOfFirstElement())){

                LinkedElementId linkId = new LinkedElementId(rtDoc.getFirstElement().getId(), rtDoc.getId());
                ((El2D)newDoc.getFirstElement()).getLinkedElements().addUninitialisedElement(linkId);
            }
        }

		return newDoc;
	}

    /**
     * Three cases. A single document is expanded as a plan, or failing that as a struct, then
     * linked. A list made only of plans is expanded plan by plan and checked for series opened
     * twice. Any other mix is linked as given, with link lookups done per series.
     */
    public static List<DocMM> extractAndLinkRTDocs(List<DocMM> docmms, BorneGUI borneGUI) throws RtSeriesException {


        //clone the input doc to not alter the model

        docmms = docmms.stream().map(doc -> new DocMM(doc)).collect(Collectors.toList());

        if(docmms.size()==1) {

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Only one document, start by doing RT document link lookup...");
            }

            RTSeriesRetriever rtSeriesRetriever = new RTSeriesRetriever(borneGUI);

            docmms = rtSeriesRetriever.retrieveRTSeriesFromRtPlan(docmms.get(0));

            // A one-entry result means retrieveRTSeriesFromRtPlan returned the input unchanged,
            // because it is not a plan or its exam had no documents; it is then tried as a struct.
            if (docmms.size() == 1) {
                docmms = rtSeriesRetriever.retrieveRTSeriesFromRtStruct(docmms.get(0));
            }

            return linkRtDocuments(docmms, borneGUI);

        } else if (docmms.stream().map(DocMM::getFirstElement).allMatch(
                elt -> elt instanceof IModality && DicomModalityType.RTPLAN.matches(((IModality) elt).getModality()))) {


            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Only RTPLANs, start by doing RT document link lookup...");
            }

            List<DocMM> processedDocMMList = new ArrayList<>();

            for (DocMM rtPlanDoc : docmms) {

                // A fresh retriever per plan, because the candidate lists and decompression flag
                // of an instance belong to a single lookup.
                RTSeriesRetriever rtSeriesRetriever = new RTSeriesRetriever(borneGUI);

                List<DocMM> rtSet = rtSeriesRetriever.retrieveRTSeriesFromRtPlan(rtPlanDoc);

                processedDocMMList.addAll(linkRtDocuments(rtSet, borneGUI));
            }


            docmms = processedDocMMList;

            // Duplicate ids arise when several plans lead to the same series document.
            checkForMultipleOpening(docmms);

            return processedDocMMList;

        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Multiple documents of various types, link lookup will come later...");
            }

            return linkRtDocuments(docmms, borneGUI);
        }
    }

    /**
     * Finds ids that occur more than once in the list. Example: ids A, B, A give A, and when
     * multiple opening is allowed both A documents are marked to force a reload; otherwise a
     * warning is logged and the list is left as it is.
     */
    private static void checkForMultipleOpening(List<DocMM> docmms) {

        boolean allowMultipleOpening = thisLorratecApplication
                .getBooleanProperty(ALLOW_MULTIPLE_OPENING_PROPERTY,true);

        Set<String> multipleOpeningDocIds = new LinkedHashSet<>();

        for (DocMM doc : docmms) {

            String id = doc.getId();

            if (docmms.stream().filter(d -> id.equals(d.getId())).count() > 1) {

                multipleOpeningDocIds.add(id);

            }
        }

        if (allowMultipleOpening && !multipleOpeningDocIds.isEmpty()) {
            docmms.stream().filter(d -> multipleOpeningDocIds.contains(d.getId())).forEach(d -> d.setForceReload(true));
            LOGGER.info("Mutliple RT document sets (RTDOSE, RTPLAN, RTSTRUCT) point to the same CT/MR, allowing multiple document opening for the following doc IDs: " + Arrays.toString(multipleOpeningDocIds.toArray(new String[0])));
        } else if(!multipleOpeningDocIds.isEmpty()) {
            LOGGER.warn("Mutliple RT document sets (RTDOSE, RTPLAN, RTSTRUCT) point to the same CT/MR, " +
                    "this is currently not supported, only one will be opened. Doc ID list: " + Arrays.toString(multipleOpeningDocIds.toArray(new String[0])));
        }

    }


    /**
     * Links the RT documents of the given list to the volumic CT/MR series of the same list.
     */
    private static List<DocMM> linkRtDocuments(List<DocMM> docmms, BorneGUI borneGUI) throws RtSeriesException {
        boolean allowMultipleOpening = thisLorratecApplication
                                        .getBooleanProperty(ALLOW_MULTIPLE_OPENING_PROPERTY,true);

        try {


            // RT and key image note documents are collected by layer type; all other documents
            // count as candidate series.
            List<DocMM> rtDocs = new Vector<>();

            for (DocMM doc : docmms) {
                basicElHeader firstElement = doc.getFirstElement();
                if (firstElement instanceof DicomOriginated) {
                    DicomOriginated<?> dor = (DicomOriginated) firstElement;
                    StudyLayer.LayerType lt = StudyLayer.getTypeFromModality(dor.getModality());
                    if (lt != null && (lt.isRT() || StudyLayer.LayerType.KEY_IMAGE_NOTE == lt)) {
                        rtDocs.add(doc);
                    }
                }

            }

            // With no RT document there is nothing to link and the input is returned as is.
            if (rtDocs.isEmpty()) {
                return docmms;
            }

            if (rtDocs.size() == docmms.size()) {

                boolean docCanBeOpened = false;

                // Only RT documents: the list is still openable if one of them is an RT or key
                // image note layer other than RTDOSE, RTSTRUCT or RTPLAN; otherwise
                // RtSeriesException is raised.
                for (DocMM doc: rtDocs){
                    String modality = doc.getModalityOfFirstElement();
                    if (!DicomModalityType.RTDOSE.matches(modality) && !DicomModalityType.RTSTRUCT.matches(modality) && !DicomModalityType.RTPLAN.matches(modality)) {
                        docCanBeOpened=true;
                        break;
                    }
                }

                if (docCanBeOpened) {
                    return docmms;
                } else {
                    LOGGER.warn("Could not find any document to open (only RTSTRUCT, RTDOSE, RTPLAN)");
                    throw new RtSeriesException("Could not find any document to open (only RTSTRUCT, RTDOSE, RTPLAN)");
                }

            }


            checkMultipleStudyIds(docmms);

            List<DocMM> newDocs = new ArrayList<>();

            List<DocMM> seriesDocs = new ArrayList<>();

            // Membership uses the list's contains, so a document is a series candidate only when
            // no equal document is among the RT documents.
            for (DocMM doc : docmms) {
                if (!rtDocs.contains(doc)) {
                    seriesDocs.add(doc);
                }
            }


    		// When the RT documents hold at most one struct and one plan and exactly one non-RT
    		// document is present, they are linked directly without any server lookup.
    		boolean linkLookUpDone;

    		// if there is only one set, just use this set (i.e. no need for a new link loook up)
    		if (canBeConsideredAsOneSet(rtDocs) && seriesDocs.size() == 1) {
    				
    			if (LOGGER.isDebugEnabled()) {
    				LOGGER.debug("User as manually selected the RT documents or there is no ambiguity, consider RT document link lookup done");
    			}
    			
    			linkLookUpDone = true;
    			
    		} else {
    			
    			if (LOGGER.isDebugEnabled()) {
    				LOGGER.debug("Multiple documents selected, RT document link lookup will have to be done for each CT/MR");
    			}
    			
    			linkLookUpDone = false;
    		}
                

	        // One retriever is shared by every series in the loop; retrieveRTSeriesFromCt resets
	        // its candidate lists for each series.
	        RTSeriesRetriever rtSeriesRetriever = new RTSeriesRetriever(borneGUI);
	        for (DocMM doc: seriesDocs) {
	            // Non-volumic series and other non-RT documents are passed through without links.
	            if (isRtVolumicSeries(doc)) {
	
	                if (linkLookUpDone) {
	                    // No more RT document link lookup to do so directly link the found RT documents to the CT/MR selected
	                    DocMM newDoc = linkRtDocuments(doc, rtDocs);
	                    
	                    newDocs.add(newDoc);
	                    
	                } else {

	                	List<RtSeriesSet> rtSeriesCtList = rtSeriesRetriever.retrieveRTSeriesFromCt(doc, rtDocs);
	                	
	                	// No set means the series was not CT or MR or its exam lookup gave
	                	// nothing, so it is added without links.
	                	if (rtSeriesCtList.size() == 0) {

	                		newDocs.add(doc);

	                	} else {
		                	
	                		// The first set is always linked; getRtDocList supplies the RT
	                		// documents of that set.
	                		DocMM newDoc = linkRtDocuments(doc, rtSeriesCtList.get(0).getRtDocList());
	                		
							newDocs.add(newDoc);

		                	// Check if there is an ambiguity
							if (rtSeriesCtList.size() > 1) {
								// Here it can be possible to ask the user to select which set it wants
								
		                		if (allowMultipleOpening) {

		                			LOGGER.info("Mutliple RT document sets (RTDOSE, RTPLAN, RTSTRUCT) point to the same CT/MR, allowing multiple document opening for the following doc ID: " + newDoc.getId());

									// With multiple opening allowed, the first copy and each extra
									// copy are marked to force a reload, so every set opens as its
									// own document.
									newDoc.setForceReload(true);

			                		for (int i=1; i < rtSeriesCtList.size(); i++) {
			                			DocMM docCopy = linkRtDocuments(doc, rtSeriesCtList.get(i).getRtDocList());
			                			docCopy.setForceReload(true);
			                			newDocs.add(docCopy);						
			                		}
			
								} else {
			                		LOGGER.warn("Mutliple RT document sets (RTDOSE, RTPLAN, RTSTRUCT) point to the same CT/MR, " +
											"this is currently not supported, only one will be opened. Doc ID: " + newDoc.getId());
								}
							}
	                	}

	                }
	
	            } else {
	    			newDocs.add(doc);
	            }
	        }

	    	return newDocs;
		
        } catch (RtSeriesException e) {
            // RtSeriesException reaches the caller, while any other throwable is logged and the
            // unlinked input list is returned below.
            throw e;
        } catch (Throwable e) {
            LOGGER.error(e.getMessage(),e);
        }

        return docmms;

    }

    /**
     * Expects a decompressed header for the series. A missing map entry leaves the SOP
     * instance UID unset.
     */
    private static RtDicomInfo.BaseSeriesDocInfo createBaseDocInfo(DocMM baseSeriesDoc, DicomInstance dicomInstance, boolean noChild, boolean multipleStudyIds) {
        RtDicomInfo.BaseSeriesDocInfo baseDocInfo = new RtDicomInfo.BaseSeriesDocInfo(baseSeriesDoc);

        baseDocInfo.setNbImages(((El2D) baseSeriesDoc.getFirstElement()).getNbSlices());
        baseDocInfo.setModality(baseSeriesDoc.getModalityOfFirstElement());
        // noChild travels with the series UID so the entry records that no struct links to it.
        baseDocInfo.setSeriesInstanceUid(((El2D) baseSeriesDoc.getFirstElement()).getSeriesInstanceUID(), noChild);
        baseDocInfo.setFrameOfReferenceUid(((ElMM) baseSeriesDoc.getFirstElement()).getRefFrameInstanceUID());
        if (dicomInstance != null) {
            baseDocInfo.setSopInstanceUid((String) dicomHeader.getTlvValue(524312, dicomInstance.getDicomHeader()));
        }
        baseDocInfo.setStudyId(((El2D) baseSeriesDoc.getFirstElement()).getExamIndex(), multipleStudyIds);

        return baseDocInfo;
    }

    private static RtDicomInfo.RtStructDocInfo createStructDocInfo(DocMM structDoc, DicomInstance dicomInstance, boolean noParent, boolean noChild, boolean multipleStudyIds) {

        RtDicomInfo.RtStructDocInfo structDocInfo = new RtDicomInfo.RtStructDocInfo(structDoc);

        // The struct's own UID carries noChild and its referenced series UID carries noParent;
        // both are null without a decompressed instance.
        String SOPIUID = dicomInstance != null ? (String) dicomHeader.getTlvValue(524312, dicomInstance.getDicomHeader()) : null;

        structDocInfo.setSopInstanceUid(SOPIUID, noChild);

        String seriesUID = dicomInstance != null ? getRefSeriesUID(dicomInstance) : null;
        structDocInfo.setRefSeriesUid(seriesUID, noParent);

        structDocInfo.setFrameOfReferenceUid(((ElMM) structDoc.getFirstElement()).getRefFrameInstanceUID());
        structDocInfo.setStudyId(((ElMM) structDoc.getFirstElement()).getExamIndex(), multipleStudyIds);

        return structDocInfo;
    }

    /**
     * Checks whether the RT layers opened in the image viewer reference each other consistently
     * (base series, RTSTRUCT, RTPLAN and RTDOSE).
     */
    public static boolean areRtDocumentLinksOk(ImageSliceViewer imageSliceViewer) {

        // Four passes over the viewer's layers, each using UIDs collected by earlier passes:
        // struct's series reference against the viewer's series, plan's struct reference against
        // the struct UID, dose's plan reference against the plan UID, and dose's struct reference
        // against the struct UID. When several layers share a type, the last one's UID is kept for
        // later passes.
        boolean ok = true;

        dicomStudy dicomStudy = imageSliceViewer.getDicomStudy();

        String rtStructInstanceUid = null;

        LinkedElement[] layerElements = imageSliceViewer.getStudyLayers().getInitialisedElements();

        for (LinkedElement layerElement : layerElements) {
            if (layerElement.getElement() instanceof ElObjects &&
                    DicomModalityType.RTSTRUCT.matches(((ElObjects) layerElement.getElement()).getModality())) {
                ElObjects structObjects = (ElObjects) layerElement.getElement();

                // Only the first DICOM instance of the struct layer's data is checked.
                DicomInstance dicomInstance = structObjects.getData().firstElement();

                String seriesUid=getRefSeriesUID(dicomInstance);

                rtStructInstanceUid = dicomInstance.getDicomHeader().getSOPInstanceUID();

                // A struct without a series reference is accepted; only a differing reference sets
                // the result to false.
                if (seriesUid != null && !seriesUid.equals(dicomStudy.getSeriesInstanceUID())) {
                    ok=false;
                    if(LOGGER.isTraceEnabled()){LOGGER.trace("CT/MR series instance UID ({}) does not match the one referenced in RTSTRUCT ({})",dicomStudy.getSeriesInstanceUID(),seriesUid);}
                } else if(LOGGER.isTraceEnabled()) {LOGGER.trace("CT/MR series instance UID matches the one referenced in RTSTRUCT ({})",seriesUid);}

            }
        }

        String rtPlanInstanceUid=null;

        for (LinkedElement layerElement : layerElements) {
            if (layerElement.getElement() instanceof ElObjects &&
                    DicomModalityType.RTPLAN.matches(((ElObjects) layerElement.getElement()).getModality())) {
                ElObjects planObjects = (ElObjects) layerElement.getElement();

                DicomInstance dicomInstance = planObjects.getData().firstElement();

                rtPlanInstanceUid = dicomInstance.dh.getSOPInstanceUID();

                String rtPlanStructUID = getRefInstanceUID(dicomInstance, 806092896);
                // With no struct layer, rtStructInstanceUid stays null and this check passes for
                // any plan.
                if(rtStructInstanceUid != null && !rtStructInstanceUid.equals(rtPlanStructUID)){

                    if(LOGGER.isTraceEnabled()){LOGGER.trace("RTSTRUCT SOP instance UID ({}) does not match the one referenced in RTPLAN ({})",rtStructInstanceUid,rtPlanStructUID);}
                    ok=false;
                } else if(LOGGER.isTraceEnabled()) {LOGGER.trace("RTSTRUCT SOP instance UID matches the one referenced in RTPLAN ({})",rtPlanStructUID);}


            }
        }


        for (LinkedElement layerElement : layerElements) {
            if (layerElement.getElement() instanceof dicomStudy && DicomModalityType.RTDOSE.matches(((dicomStudy) layerElement.getElement()).getModality())) {
                dicomStudy study = (dicomStudy) layerElement.getElement();

                // The dose check reads the first image of the dose study.
                DicomInstance dicomInstance = study.getDicomImage(0);

                String rtDosePlantUID = getRefInstanceUID(dicomInstance, 806092802);
                // A dose lacking a plan reference fails here when a plan layer exists, because the
                // plan UID never equals null.
                if(rtPlanInstanceUid != null && !rtPlanInstanceUid.equals(rtDosePlantUID)){
                    if(LOGGER.isTraceEnabled()){LOGGER.trace("RTPLAN SOP instance UID ({}) does not match the one referenced in RTDOSE ({})",rtPlanInstanceUid,rtDosePlantUID);}
                    ok=false;
                } else if(LOGGER.isTraceEnabled()) {LOGGER.trace("RTPLAN SOP instance UID matches the one referenced in RTDOSE ({})",rtPlanInstanceUid);}


            }
        }

        for (LinkedElement layerElement : layerElements) {
            if (layerElement.getElement() instanceof dicomStudy && DicomModalityType.RTDOSE.matches(((dicomStudy) layerElement.getElement()).getModality())) {
                dicomStudy study = (dicomStudy) layerElement.getElement();

                DicomInstance dicomInstance = study.getDicomImage(0);

                String rtDoseStructUID = getRefInstanceUID(dicomInstance, 806092896);
                // Unlike the plan check, a dose with no struct reference is accepted; only a
                // differing reference fails. Example: struct UID S, dose referencing S2, gives
                // false.
                if(rtStructInstanceUid != null && rtDoseStructUID != null && !rtStructInstanceUid.equals(rtDoseStructUID)){
                    if(LOGGER.isTraceEnabled()){LOGGER.trace("RTSTRUCT SOP instance UID ({}) does not match the one referenced in RTDOSE ({})",rtStructInstanceUid,rtDoseStructUID);}
                    ok=false;
                } else if(LOGGER.isTraceEnabled()) {LOGGER.trace("RTSTRUCT SOP instance UID matches the one referenced in RTDOSE ({})",rtStructInstanceUid);}


            }
        }

        return ok;
    }
}
