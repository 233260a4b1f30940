package lorratec.entity.tms;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.db.El2D;
import lorratec.db.ElBundle;
import lorratec.db.ElMM;
import lorratec.db.IModality;
import lorratec.db.NoDBconnectionException;
import lorratec.db.LorratecSQL;
import lorratec.db.basicElHeader;
import lorratec.enums.PacsLoggerSubCategory;
import lorratec.generic.IControlable;
import lorratec.generic.IDecompressionListener;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.decompression.DicomHeaderDecompressionListener;
import lorratec.om.dm;
import lorratec.om.image.DecompressionControlable;
import lorratec.om.image.DicomInstance;
import lorratec.om.image.DicomOriginated;
import lorratec.om.image.DicomUidList;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomStudySpy;
import lorratec.om.image.dicomTLV;
import lorratec.service.InvalidDicomResultCondition;
import lorratec.util.SafeFileOutputStream;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDBException;
import lorratec.util.VectorUtilities;

public abstract class QueryRetrieveRspGenerator extends ServiceClassRspGenerator {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    
    private static final Logger LOGGER_DICOM_QR = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DICOM_QR, PacsLoggerSubCategory.PACS_DICOM_QR);
    
    // result file extensions
    protected static final String RESULT_EMPTY="end";
    protected static final String RESULT_WARN="warn";
    protected static final String RESULT_END="end";
    protected static final String RESULT_ERROR="error";
    protected static final String RESULT_START="start"; 
    
    // Query/Retrieve levels
    public static final int QRLEVEL_STUDY = 1;
    public static final int QRLEVEL_SERIES = 2;
    public static final int QRLEVEL_IMAGE = 3;

    /**
     * Result position.
     */
    protected int currentResult = 0;

    private static LorratecSQL mLorratecSQL = null;
    
    
    /**
     * Constructor with the file to store the result in.
     * 
     * @param requestFile
     * the file name where to store the results
     */
    public QueryRetrieveRspGenerator(String requestFile) {
        super(requestFile);
    }

    /**
     * Returns an enumeration of all the ElMM candidates matching the given request
     * keys, one per series.
     * 
     * @param requestKeys
     * @return
     * @throws ServiceClassRspException
     */
    public Enumeration getDBMatchingElems(dicomHeader requestKeys) throws ServiceClassRspException {
        return getDBMatchingElems(requestKeys, true);
    }

    /**
     * Returns an enumeration of all the ElMM candidates matching the given request
     * keys.
     * 
     * @param requestKeys
     * @param narrow
     * keep only one element per series
     * @return
     * @throws ServiceClassRspException
     */
    public Enumeration getDBMatchingElems(dicomHeader requestKeys, boolean narrow) throws ServiceClassRspException {
        // interrogate the TMS
        List<DocMM> allDocs = performTMRequest(requestKeys);

        // narrow down the elements
        return narrowElements(allDocs, narrow);
    }

    
    
    public static LorratecSQL getLorratecSQL(){
        // This is a lazy singleton with no synchronization. Concurrent first calls may each create
        // an instance.
        if (mLorratecSQL == null) {
            mLorratecSQL = LorratecSQL.initNewLorratecSQL(null);
        }
        return mLorratecSQL;
    }
    
    
    /**
     * Returns the Query/Retrieve level of the given header.
     * 
     * @param dh
     * @return
     * @throws ServiceClassRspException
     */
    public int getQRLevel(dicomHeader dh) throws ServiceClassRspException {
        // (0008,0052) Query/Retrieve Level
        String qrLevel = dh.findATLV(524370).getString().trim();
        switch (qrLevel) {
            case "STUDY":
                return QRLEVEL_STUDY;
            case "SERIES":
                return QRLEVEL_SERIES;
            case "IMAGE":
                return QRLEVEL_IMAGE;
            default:
                LOGGER.info("unhandled Query/Retrieve Level: " + qrLevel);
                throw new ServiceClassRspException("Unhandled QR Level: " + qrLevel);
        }
    }

    /**
     * Takes a list of DocMM objects and returns their elements, or only one
     * element per series.
     * 
     * @param results
     * @param onePerSeries
     * @return
     */
    private Enumeration narrowElements(List<DocMM> results, boolean onePerSeries) {
        Hashtable hash = new Hashtable();
        Vector elems = new Vector();

        // Invalid DICOM results are removed from the caller's list in place before narrowing.
        VectorUtilities.removeIf(results, new InvalidDicomResultCondition());

        for (int i = 0; i < results.size(); i++) {
            DocMM doc = results.get(i);
            Vector elements = doc.getElementsVector();

            for (int j = 0; j < elements.size(); j++) {
                ElMM elem = (ElMM) elements.elementAt(j);
                if (onePerSeries) {
                    String key = elem.getSeriesInstanceUID();
                    // The first element seen for each series wins. Order follows the DB result
                    // order, while Hashtable enumeration order is unspecified.
                    if (!hash.containsKey(key)) {
                        hash.put(key, elem);
                    }
                } else {
                    elems.addElement(elem);
                }
            }
        }

        if (onePerSeries) {
            return hash.elements();
        }
        return elems.elements();
    }

    /**
     * Counts the composite objects of the given elements for the level of the
     * request.
     * 
     * @param levelElem
     * @param requestKeys
     * @return
     * @throws ServiceClassRspException
     */
    protected int countCompositeObjectsForLevel(Vector levelElem, dicomHeader requestKeys) throws ServiceClassRspException {

        int qrLevel = getQRLevel(requestKeys);
        int nb = 0;
        for (int i = 0; i < levelElem.size(); i++) {
            ElMM ds = (ElMM)levelElem.elementAt(i);
            List<String> list = null;
            // Only IMAGE-level requests restrict counting to the SOP Instance UIDs sent, which are
            // backslash separated.
            if (qrLevel == QRLEVEL_IMAGE){
                // if the request was to count some slices in the data set, store them in the list
                // calculate the nb slice to return
                // (0008,0018) SOP Instance UID
                String instUIDs = (String) requestKeys.getTlvValue(524312);
                if (instUIDs != null) {
                    // from "UIDinst1\UIDinst2\UIDinst5..." to separated instance UID
                    list = StringUtilities.getTokensList(instUIDs.trim(), "\\");
                }
            }
            int nbForThisElement = countCompositeObjectsForLevel((DicomOriginated) ds, qrLevel, list);
            LOGGER_DICOM_QR.info("Q/R: element "+ds.getId()+": number of files = "+nbForThisElement);
            nb+=nbForThisElement;
        }

        return nb;
    }

    int countCompositeObjectsForLevel(DicomOriginated ds, int qrLevel, List<String> instUIDs) throws ServiceClassRspException {
        int nb = 0;

        // at study or series level, count all the original slices of the element
        if (qrLevel == QRLEVEL_SERIES || qrLevel == QRLEVEL_STUDY) {
            nb = getOriginalNbSlicesForDocAndDecompressIfNeeded(ds.getElMM());
        } else if (qrLevel == QRLEVEL_IMAGE) {
            nb = getNbSlices(ds.getElMM(), instUIDs);

            // With zero matches the study is instantiated and the request UIDs are counted in the
            // opened data. instUIDs must not be null here.
            if (nb == 0) {
                LOGGER.warn("No corresponding entries found in table DicomInstance for element ==> instantiating study: " + ds);

                // no UID entries in the database: instantiate the study and count its slices
                ElMM elem = (ElMM) ds;
                try {
                    downloadStudy(elem, null);

                    // recount the number of opened slices
                    List data = ds.getData();
                    int count = 0;

                    for (int j = 0; j < data.size(); j++) {
                        DicomInstance di = (DicomInstance) data.get(j);
                        String instUID = di.getUID();

                        if (instUIDs.contains(instUID)) {
                            count++;
                        }
                    }

                    nb = count;
                } finally {
                    // close the document but keep its reference
                    DocMM doc = elem.getDmRef();
                    elem.finish();
                    elem.setDmRef(doc);
                }
            }
        }

        return nb;
    }

    /**
     * Return the most precise description of the number of slices available
     * 
     * @param elMM
     * @return
     * @throws ServiceClassRspException
     */
    public static int getOriginalNbSlicesForDocAndDecompressIfNeeded(ElMM elMM)
            throws ServiceClassRspException {
        
        int nbSlices = getNbSlices(elMM);
        // A count below -1 means no UID list and no stored original file count, with more than one
        // slice. Only modalities in the configured list are decompressed to check for multiframe.
        if (nbSlices < -1 && thisLorratecApplication.getProperties("dicom.multiframe.modalitiesProbablyMultiframe", "").contains(((IModality)elMM).getModality())) {
            ElMM copyOfElement = (ElMM)basicElHeader.copy(elMM);
            if (copyOfElement == null) {
                return -1;
            }
            
            // The copy shares the document reference, so the original element is never
            // instantiated or finished here.
            copyOfElement.setDmRef(elMM.getDmRef());
            
            // instantiate the data set, and check if the value has changed
            final List<Boolean> result = new ArrayList<>();
            dm myDm = null;
            try {
                
                DocMM doc = copyOfElement.getDmRef();
                myDm = new dm(doc);
                copyOfElement.setDmRef(myDm);
                // With no local URL and a backup of the form "SERVER:...", the element is fetched
                // from that server and replaces the copy.
                if ((copyOfElement.getUrl() == null || copyOfElement.getUrl().isEmpty()) && copyOfElement.getBackupURL() != null && copyOfElement.getBackupURL().startsWith("SERVER:")) {
                    myDm = new dm(GetDocOnRemoteServerUtil.getElementFromRemoteServer(myDm.getId(), basicElHeader.getServerFromBackupUrl(copyOfElement.getBackupURL()), momoWallet, LOGGER));
                    if (myDm.getFirstElement() != null && (myDm.getFirstElement() instanceof ElMM))
                        copyOfElement = (ElMM) myDm.getFirstElement();
                }
                
                
                if( copyOfElement != null) {
                    LOGGER_DICOM_QR.info("("+elMM.getId()+"): suspecting multiframe: decompressing the document to be sure.");
                    ((DicomOriginated)copyOfElement).getCompressor().instantiate(new DecompressionControlable(new DicomHeaderDecompressionListener() {
                        @Override
                        protected void refreshAction(DicomInstance instance, int sliceIndex, int nbRes, dicomStudySpy dicomStudySpy) {
                            LOGGER.info("Query Retrieve Rsp Generator: refreshing slice " + sliceIndex);
                            result.add(instance.getDicomHeader().isMultiFrameOrigin());
                        }
                    }), true);                   
                }
            } catch (Exception t) {
                LOGGER.error("getOriginalNbSlicesForDocAndDecompressIfNeeded: ", t);
                throw new ServiceClassRspException();
            } finally {
                // The copy is always finished, and a cached temporary document is deleted, even
                // when decompression fails.
                copyOfElement.finish();
                if (myDm != null && myDm.isInCache()) {
                    myDm.deleteDocument();
                }
            }
            
            if (!result.isEmpty()) {
                // calculate if the series is a multi-frame or not
                if(result.get(0)) {
                    nbSlices = 1;
                    // mLorratecSQL is used directly here, so it depends on getLorratecSQL having
                    // already run, as getNbSlices does earlier.
                    mLorratecSQL.updateOriginalNbFiles(copyOfElement.getId(), 1);
                } else {
                    mLorratecSQL.updateOriginalNbFiles(copyOfElement.getId(), elMM instanceof DicomOriginated ? (int) ((DicomOriginated) elMM).getNbSlices() : 0);
                }
            }
        }
        // With a zero count or no UID list, the count falls back to the element's own slice count.
        // If that is not 1, a failed multiframe check is treated as not multiframe.
        if (nbSlices==0 || elMM.getDicomUidList()== null) {
            LOGGER.warn("No corresponding entries found in table DicomInstance for element " + elMM);
            nbSlices = elMM instanceof DicomOriginated? (int) ((DicomOriginated)elMM).getNbSlices():0;
            if ( nbSlices!=1 ) {
                try {
                    if ( isMultiFrame(elMM) ){
                        nbSlices=1;
                    }
                } catch (ServiceClassRspException e) {
                    LOGGER.warn("impossible to check if series is a multi frame, consider it is not)",e);
                }
            }
        }
        // abs undoes the negative marker from getNbSlices, so -12 becomes 12.
        return Math.abs(nbSlices);
    }

    
    private static boolean isMultiFrame(ElMM ds) throws ServiceClassRspException {
        
        ElMM elem = (ElMM)basicElHeader.copy(ds);
        if (elem == null) {
            throw new ServiceClassRspException("Impossible to get the document to retrieve");
        }
        elem.setDmRef(ds.getDmRef());
        return isMultiFrame_sub(elem);
    }

    private static boolean isMultiFrame_sub(ElMM copyOfElement) throws ServiceClassRspException {
        final List<Boolean> result = new ArrayList<>();
        
        try {
            downloadStudy(copyOfElement, new DecompressionControlable(new IDecompressionListener() {
                @Override
                public boolean setState(int value, int keyWord) {
                    return true;
                }
                @Override
                public boolean setProgressState(int value, int keyWord) {
                    return true;
                }
                @Override
                public boolean setInfoLine(String line, int keyWord) {
                    return true;
                }
                @Override
                public void setCursor(int cursor) {}

                @Override
                public int getState(int keyWord) {
                    return 2;
                }

                @Override
                public boolean refresh(DicomInstance instance, int sliceIndex, int nbRes, dicomStudySpy dicomStudySpy) {
                    result.add(instance.getDicomHeader().isMultiFrameOrigin());
                    // Returning false from refresh after the first slice lets the header be read
                    // without going through every slice.
                    return false;
                }
            }));
        } finally {
            copyOfElement.finish();
        }
        
        if (result.isEmpty()) {
            throw new ServiceClassRspException("Impossible to check if the series is a multi frame.");
        }
        return result.get(0);
    }

    
    public static ElMM downloadStudy(ElMM element, IControlable control) throws ServiceClassRspException {
        // Elements already instantiated are returned unchanged, with no download.
        if (element.isInstantiated()) {
            return element;
        }
        try {
            // force to instantiate the element
            DocMM doc = element.getDmRef();
            dm myDm = new dm(doc);
            element.setDmRef(myDm);

            // Get the remote element when there is no URL and the backup is on a server
            if ((element.getUrl() == null || element.getUrl().isEmpty()) && element.getBackupURL() != null && element.getBackupURL().startsWith("SERVER:")) {
                myDm = new dm(GetDocOnRemoteServerUtil.getElementFromRemoteServer(myDm.getId(),
                        basicElHeader.getServerFromBackupUrl(element.getBackupURL()), momoWallet, LOGGER));
                if (myDm.getFirstElement() != null && (myDm.getFirstElement() instanceof ElMM)) {
                    element = (ElMM) myDm.getFirstElement();
                }

            }
            if (element != null) {
                // Elements held by this application, or with no container, are decompressed
                // locally. Otherwise the document is fetched from the container TMS and its URL is
                // copied over before decompressing.
                if (element.getContainerTms() == null || element.getContainerTms().equalsIgnoreCase(thisLorratecApplication.getApplicationProfileLogin())) {
                    ((DicomOriginated) element).getCompressor().instantiate(control, true);
                } else {
                    // the document is downloaded from a remote server
                    DocMM tempTms = GetDocOnRemoteServerUtil.getElementFromRemoteServer(myDm.getId(),
                            element.getContainerTms(), momoWallet, LOGGER);
                    myDm = (tempTms == null ? null : new dm(tempTms));
                    if (myDm == null) {
                        throw new ServiceClassRspException("DICOM Retrieve: document (" + element.getId() + ") impossible to download from " + element.getContainerTms());
                    }

                    // set the URL of the local tempElement to be the url of the remote element
                    element.setUrl(myDm.getFirstElement().getUrl());
                    ((DicomOriginated) element).getCompressor().instantiate(control, true);
                }
            }
            return element;
        } catch (Throwable t) {
            LOGGER.error("CFindResponder.downloadStudy: ", t);
            throw new ServiceClassRspException();
        }
    }

    


    /**
     * Match each of the given headers to the request keys.
     * 
     * Attributes of type SQ are filled with the subset of items from the header
     * that actually match the key values.
     * 
     * @param headers
     *            source dicomHeaders to match
     * @param requestKeys
     *            header holding the request keys
     * @param qrLevel
     *            Query/Retrieve level of the request
     * @return the matches by study UID, then series UID, then composite object
     *         UID; each match is a pair of DICOM headers: the first one being the
     *         matched header, the second one the matching TLVs
     * @throws ServiceClassRspException
     */
    public Hashtable matchHeadersToRequestKeys(Vector headers, dicomHeader requestKeys, int qrLevel) throws ServiceClassRspException {
        Hashtable studies = new Hashtable();
        for (int i = 0; i < headers.size(); i++) {
            checkAborted();
            dicomHeader dhFrom = (dicomHeader) headers.elementAt(i);
            dicomHeader dhTo = matchTLVs(dhFrom.getTlvs(), requestKeys.getTlvs());
            if (dhTo == null) {
                continue;
            }
            // (0020,000D) Study Instance UID
            String studyUID = (String) dhFrom.getTlvValue(2097165);
            // (0020,000E) Series Instance UID
            String seriesUID = (String) dhFrom.getTlvValue(2097166);
            // (0008,0018) SOP Instance UID
            String cobjectUID = (String) dhFrom.getTlvValue(524312);

            // Headers without study or series UIDs are dropped. Headers without a SOP Instance UID
            // are dropped only at IMAGE level.
            if (studyUID == null || seriesUID == null || (cobjectUID == null && qrLevel == QRLEVEL_IMAGE)) {
                continue;
            }
            // Above IMAGE level the placeholder "1" is used as the object key. A later header with
            // the same series then overwrites the earlier one, leaving one entry per series.
            if (cobjectUID == null) {
                cobjectUID = "1";
            }
            if (!studies.containsKey(studyUID)) {
                Hashtable studyHash = new Hashtable();
                studies.put(studyUID, studyHash);
            }
            Hashtable studyHash = (Hashtable) studies.get(studyUID);
            if (!studyHash.containsKey(seriesUID)) {
                Hashtable seriesHash = new Hashtable();
                studyHash.put(seriesUID, seriesHash);
            }
            Hashtable seriesHash = (Hashtable) studyHash.get(seriesUID);

            // The pair is stored as the stored header first, then the matched TLVs only.
            dicomHeader[] matchDhPair = { dhFrom, dhTo };
            seriesHash.put(cobjectUID, matchDhPair);
        }
        return studies;
    }

    public static boolean isRequestKey(dicomTLV tlv) {
        // Groups below 0008 (command and file-meta groups) are never request keys.
        if (tlv.getGroup() < 8) {
            return false;
        }

        int tag = tlv.getTag();

        // (0008,0052) QR level irrelevant in this context
        if (tag == 524370) {
            return false;
        }

        // (0008,0005) character set irrelevant
        if (tag == 524293) {
            return false;
        }

        // (0008,0061) Modalities in Study
        if (tag == 524385) {
            return false;
        }

        // (0008,0054) Retrieve AE Title
        if (tag == 524372) {
            return false;
        }

        // TLVs of type Length are irrelevant in this context
        if (tlv.isLengthTlv()) {
            return false;
        }

        // private tags irrelevant in this context
        if (tlv.isPrivate()) {
            return false;
        }

        return true;
    }

    /**
     * Matches a vector of header TLVs (returns a header with only the ones that
     * match the keys).
     * 
     * @param matchingTlvs
     * @param keyTlvs
     * @return
     */
    private dicomHeader matchTLVs(List<dicomTLV> matchingTlvs, List<dicomTLV> keyTlvs) {
        dicomHeader returnHeader = new dicomHeader();
        boolean match = true;
        // This is an AND over request keys: the first failing key rejects the whole header. The
        // returned header holds only the matched TLVs, in key order.
        for (Iterator iter = keyTlvs.iterator(); iter.hasNext();) {
            dicomTLV key = (dicomTLV) iter.next();
            if (!isRequestKey(key)) {
                continue;
            }
            // the matching TLV can be null for sequences
            dicomTLV matching = dicomHeader.findTLVInVector(key.getTag(), (Vector) matchingTlvs);

            dicomTLV matchTLV = matchTLVs(key, matching);

            if (matchTLV == null) {
                match = false;
                break;
            }

            returnHeader.addATLV(matchTLV);
        }

        return match ? returnHeader : null;
    }

    public dicomTLV matchTLVs(dicomTLV key, dicomTLV value) {
        Vector<Vector<dicomTLV>> related = key.getRelatedTLV();
        // A key with no value and no sequence items is a return key. It always matches, and
        // returns the stored TLV, or a copy of the key when the header lacks the attribute.
        if ((key.getValue() == null || key.getValue().length == 0) && (related == null || related.isEmpty())) {
            // value to be collected
            if (value != null)
                return value;
            return (dicomTLV) key.clone();
        } else if (key.getTag()==1048640 && key.getValue().length > 0) {
            // (0010,0040) Patient's Sex with a value: returned as is
            return (dicomTLV) key.clone();
        }

        String vr = key.getVRImplicit();

        // Outside of sequences, a missing stored attribute or an unknown VR fails the match. Only
        // SQ may go on with a null value.
        if (vr == null || (value == null && !"SQ".equals(vr)))
            return null;

        // for String values
        String keyValue, valueS;
        boolean pn;

        switch (vr) {
        // Date/time attributes with a VR of Date, Time, or Date Time shall use the formats defined in these VRs
        case "DA":
        case "TM":
        case "DT":
            keyValue = key.getString();
            if (keyValue.contains("\\")) {
                return matchListDateTime(keyValue, value.getString()) ? value : null;
            } else if (keyValue.contains("-")) {
                return matchRangeDateTime(keyValue, value.getString(), vr) ? value : null;
            } else {
                return matchSingleDateTime(keyValue, value.getString()) ? value : null;
            }

        // attributes of type "list" : assuming values are separated by "\"
        case "AE":
        case "CS":
        case "LO":
        case "LT":
        case "OF":
        case "SH":
        case "ST":
        case "UT":
        case "UI":
        case "PN": // PNs must be treated independently
        case "AS":
        case "DS":
        case "IS":
            keyValue = key.getString();
            valueS = value.getString();
            pn = "PN".equals(vr);

            // Person names are compared case-insensitively, with the component separator "^" read
            // as a space. This holds for wildcard, list and single matching.
            if (pn) {
                // all the occurrences of ^ must be turned into spaces
                keyValue = keyValue.replace('^', ' ');
                valueS = valueS.replace('^', ' ');
                keyValue = keyValue.toLowerCase();
                valueS = valueS.toLowerCase();
            }

            // Wildcards take precedence over a backslash list. A key holding both "*" and "\\"
            // goes whole to the wildcard matcher.
            if (keyValue.contains("*") || keyValue.contains("?")) {
                // wildcard matching
                return StringUtilities.matchWildcardString(keyValue, valueS) ? value : null;
            } else {
                if (keyValue.contains("\\")) {
                    return matchListString(keyValue, valueS) ? value : null;
                } else {
                    return matchSingleString(keyValue, valueS) ? value : null;
                }
            }
        case "SQ":
            // we get two lists of dicomHeaders and compare them
            // but value can be null if it is expected that the element is not present in
            // the result
            if (value == null || value.getRelatedTLV() == null) {
                if (isQueryKeysSequence(key.getRelatedTLV()))
                    return (dicomTLV) key.clone();
                else
                    return null;
            }

            Vector<Vector<dicomTLV>> valueItems = value.getRelatedTLV();

            if (valueItems.isEmpty()) {
                // no items: transmit the value as is
                return value;
            }

            // the first key item is matched against every value item
            Vector<Vector<dicomTLV>> keyItems = key.getRelatedTLV();
            // Only the first key item is used. Each stored item that matches it is kept, and the
            // sequence fails if none match.
            Vector keyItem = (keyItems.get(0));

            dicomTLV returnSeq = new dicomTLV(key.getTag(), null);
            returnSeq.relatedTLV = new Vector<Vector<dicomTLV>>();
            for (Vector<dicomTLV> valueItemEntry : valueItems) {
                Vector valueItem = valueItemEntry;
                dicomHeader returnHeader = matchTLVs(valueItem, keyItem);
                if (returnHeader != null) {
                    returnSeq.getRelatedTLV().add(returnHeader.getTlvs());
                }
            }
            if (!returnSeq.getRelatedTLV().isEmpty())
                return returnSeq;
        }
        return null;
    }

    public static boolean isQueryKeysSequence(Vector<Vector<dicomTLV>> related) {
        if (related == null || related.isEmpty()) {
            return true;
        } else {
            // deep check for only having empty values

            boolean isKey = true;
            for (Iterator iterator = related.iterator(); iterator.hasNext();) {
                Vector item = (Vector) iterator.next();
                for (int i = 0; i < item.size(); i++) {
                    dicomTLV t = (dicomTLV) item.elementAt(i);
                    String vr = t.getVRImplicit();
                    if ("SQ".equals(vr)) {
                        // Nested sequences must also be pure return keys. A single non-empty
                        // request key anywhere makes the whole sequence a matching key.
                        isKey = isKey && isQueryKeysSequence(t.getRelatedTLV());
                    } else if (isRequestKey(t)) {
                        // if value is empty, then it is a return key
                        if (t.getValue().length != 0) {
                            isKey = false;
                        }
                    }
                }
            }
            return isKey;

        }
    }

    public static boolean matchSingleString(String key, String value) {
        // this function is called only when asterisk or question marks not found
        return key.equals(value);
    }

    public static boolean matchSingleDateTime(String key, String value) {
        key = convertDateTimeBackwards(key);
        value = convertDateTimeBackwards(value);

        // Single dates match on a shared prefix in either direction. "2020" matches "20200315",
        // and "20200315" matches "2020".
        if (!(key.startsWith(value) || value.startsWith(key))) {
            return false;
        }

        return true;
    }

    public static boolean matchListString(String key, String value) {
        for (String aKeyList : StringUtilities.getTokens(key, "\\", false)) {
            if (matchSingleString(aKeyList, value)) {
                return true;
            }
        }
        return false;
    }

    public static boolean matchListDateTime(String key, String value) {
        for (String aKeyList : StringUtilities.getTokens(key, "\\", false)) {
            if (matchSingleDateTime(aKeyList, value)) {
                return true;
            }
        }
        return false;
    }

    public static boolean matchRangeDateTime(String key, String value, String vr) {
        // Tokens are kept together with their "-" delimiters. "A-B" gives three tokens, so
        // keyList[2] is the upper bound. "-B" and "A-" give two tokens, an open-ended range on one
        // side. Any other shape matches nothing.
        String keyList[] = StringUtilities.getTokens(key, "-", true);
        if (keyList.length == 3) {
            String from, to;
            from = keyList[0];
            to = keyList[2];
            return (compareDateTimes(value, from) >= 0 && compareDateTimes(value, to) <= 0);
        } else if (keyList.length == 2) {
            if ("-".equals(keyList[0])) {
                return compareDateTimes(value, keyList[1]) <= 0;
            } else if ("-".equals(keyList[1])) {
                return compareDateTimes(value, keyList[0]) >= 0;
            }
        }

        return false;
    }

    /**
     * Compare 2 date time strings.
     * <p>
     * It requires that both Strings are in the format: yyyyMMddHHmmss.SSS
     * 
     * @param date1
     * @param date2
     * @return a negative value if date1 is before date2
     */
    private static int compareDateTimes(String date1, String date2) {
        // Dates and times are compared as plain strings, so both sides must share one format,
        // yyyyMMddHHmmss.SSS. The part before the point is right-padded with zeros to a common
        // length, so "2020" against "20200101" compares as "20200000" against "20200101".
        int maxLength = Math.max(date1.length(), date2.length());
        int indexOfPoint = maxLength;

        int point1 = date1.indexOf(".");
        int point2 = date2.indexOf(".");

        // The later of the two points sets the split for both strings. A value with no point is
        // therefore cut at the other value's point position, or padded up to it.
        int point = Math.max(point1, point2);

        if (point >= 0) {
            indexOfPoint = point;
        }

        String beforePoint1 = "";
        if (date1.length() >= indexOfPoint) {
            beforePoint1 = date1.substring(0, indexOfPoint);
        } else {
            beforePoint1 = date1;
            while (beforePoint1.length() < indexOfPoint) {
                beforePoint1 = beforePoint1 + "0";
            }
        }
        String beforePoint2 = "";
        if (date2.length() >= indexOfPoint) {
            beforePoint2 = date2.substring(0, indexOfPoint);
        } else {
            beforePoint2 = date2;
            while (beforePoint2.length() < indexOfPoint) {
                beforePoint2 = beforePoint2 + "0";
            }
        }

        int compareBeforeMillis = beforePoint1.compareTo(beforePoint2);
        // compare the part AFTER the point when the part before is the same and only if
        // one of the values has a point, otherwise stop there
        if (compareBeforeMillis == 0 && point >= 0) {

            String afterPoint1 = "";
            if (date1.length() > indexOfPoint) {
                afterPoint1 = date1.substring(indexOfPoint + 1, date1.length());
            }
            String afterPoint2 = "";
            if (date2.length() > indexOfPoint) {
                afterPoint2 = date2.substring(indexOfPoint + 1, date2.length());
            }

            int maxLengthAfterPoint = Math.max(afterPoint1.length(), afterPoint2.length());
            // Fractions are left-padded, not right-padded, before comparing. So "5" against "50"
            // compares as "05" against "50".
            while (afterPoint1.length() < maxLengthAfterPoint) {
                afterPoint1 = "0" + afterPoint1;
            }
            while (afterPoint2.length() < maxLengthAfterPoint) {
                afterPoint2 = "0" + afterPoint2;
            }

            return afterPoint1.compareTo(afterPoint2);
        } else {
            return compareBeforeMillis;
        }
    }

    /**
     * Writes the dicomHeader to the next result file.
     * 
     * @param dh
     * @throws ServiceClassRspException
     */
    protected void writeResult(dicomHeader dh) throws ServiceClassRspException {
        writeResult(dh, requestFile);
    }

    /**
     * Writes the dicomHeader to the next result file.
     * 
     * @param dh
     * @param requestFile
     * @return the written file, or null when there is no request file
     * @throws ServiceClassRspException
     */
    protected String writeResult(dicomHeader dh, String requestFile) throws ServiceClassRspException {
        if (requestFile == null || requestFile.isEmpty()) {
            return null;
        }
        SafeFileOutputStream fos = null;
        // Each result goes to requestFile.N, where N is currentResult. N only advances after a
        // successful write, so a failed write reuses its number.
        String file = requestFile + "." + currentResult;
        try {
            
            fos = new SafeFileOutputStream(file);
            // Add the ISO_IR 100 specific character set (0008,0005) to the dicom header
            dh.addTextTLV(524293, "ISO_IR 100");

            if (LOGGER_DICOM_QR.isDebugEnabled()) {
                LOGGER_DICOM_QR.info("--------------------RESULT " + currentResult + "--------------------------------------------------------");
                String s[] = dh.toStrings();
                for (String value : s) {
                    LOGGER_DICOM_QR.debug("dicomHeader dump: {}", value);
                }
                LOGGER_DICOM_QR.info("----------------------------------------------------------------------------");
            }

            dh.writeToDicomFile(fos, 1, 0, true);
            currentResult++;
            return file;
        } catch (Throwable e) {
            LOGGER.error("" + e);
            throw new ServiceClassRspException();
        } finally {
            // The file is closed and backed up even when the write fails.
            try {
                if (fos != null) {
                    fos.close();
                    ServiceClassResponder.backupFile(file);
                }
            } catch (IOException e) {
                LOGGER.error("" + e);
            }
        }
    }

    /**
     * Writes an empty result file with the given extension.
     * 
     * @param extension
     * @throws ServiceClassRspException
     */
    protected void writeResult(String extension) throws ServiceClassRspException {
        writeResult(requestFile, extension);
    }

    
    
    protected static int getNbSlices(ElMM elem) throws ServiceClassRspException {
        loadDicomUIDList(elem);
        DicomUidList dicomUidList = elem.getDicomUidList();
        if (dicomUidList != null)  {
            List<DicomUidList.DicomSopUid> uids = dicomUidList.getUids();
            if (uids != null && !uids.isEmpty()) {
                return uids.size();
            }
        }
        if (elem instanceof El2D) {
            if (((El2D)elem).getOriginalNbFiles() > 0) {
                return ((El2D)elem).getOriginalNbFiles();
            } else {
                // The slice count is returned negated to mark it as an estimate. The caller tests
                // for values below -1.
                return -((El2D) elem).getNbSlices();
            }
        } else if (elem instanceof ElBundle) {
            return 0;
        } else {
            return 0;
        }
    }

    /**
     * Get the number of DICOM Sop Instance UIDs that are present in this element.
     * 
     * @param elem
     * @param uids
     * @return
     * @throws ServiceClassRspException
     */
    protected int getNbSlices(ElMM elem, List<String> uids) throws ServiceClassRspException {
        loadDicomUIDList(elem);
        DicomUidList dicomUidList = elem.getDicomUidList();
        
        if (dicomUidList != null)  {
            List<DicomUidList.DicomSopUid> uidsList = dicomUidList.getUids();
            
            if (uidsList != null) {
               
                int nb = 0;
                for (DicomUidList.DicomSopUid uid : uidsList) {
                    String sopInstanceUid = uid.getSopInstanceUid();
                    
                    // Only stored UIDs found in the request list are counted. A null uids list
                    // throws NullPointerException.
                    if (uids.contains(sopInstanceUid)) {
                        nb++;
                    }
                }

                
                return nb;
            }
        }
        return 0;
    }

    private static void loadDicomUIDList(ElMM elem) throws ServiceClassRspException {
        // The DB is only queried when the cached UID list is missing or empty. A DB failure
        // becomes a ServiceClassRspException.
        if (elem.getDicomUidList() == null || elem.getDicomUidList().getUids() == null || elem.getDicomUidList().getUids().isEmpty()) {
            LorratecSQL sql = getLorratecSQL();
            try {
                DicomUidList dicomUidList = sql.getDicomUidList(elem.getI());
                elem.setDicomUidList(dicomUidList);
            } catch (LorratecDBException | NoDBconnectionException e) {
                LOGGER.error("Problem with DB", e);
                throw new ServiceClassRspException();
            }
        }
    }

    /**
     * Writes an empty result file with the given extension.
     * 
     * @param requestFile
     * @param extension
     * @throws ServiceClassRspException
     */
    protected static void writeResult(String requestFile, String extension) throws ServiceClassRspException {
        writeResult(requestFile, extension, null);
    }

    /**
     * A null or empty requestFile silently writes nothing. The optional text is written with the
     * platform default charset, followed by a newline.
     */
    protected static void writeResult(String requestFile, String extension, String toWrite) throws ServiceClassRspException {
        if (requestFile == null || requestFile.isEmpty()) {
            return;
        }
        String file = requestFile + "." + extension;
        try {
            SafeFileOutputStream fos = new SafeFileOutputStream(file);
            if (fos != null) {
                if (toWrite != null) {
                    fos.write(toWrite.getBytes());
                    fos.write("\n".getBytes());
                }
                fos.close();
                ServiceClassResponder.backupFile(file);
            }
        } catch (Throwable e) {
            LOGGER.error("" + e);
            throw new ServiceClassRspException();
        }
    }
    
}
