package lorratec.entity.tms;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.basicElHeader;
import lorratec.enums.PacsLoggerSubCategory;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DicomInstance;
import lorratec.om.image.DicomOriginated;
import lorratec.om.image.DicomUidList;
import lorratec.om.image.dicomFileManager;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomTLV;

public class CFindRspGenerator extends QueryRetrieveRspGenerator {


    protected boolean unsupportedKeys = false;
    protected boolean unsupportedKeysWarned = false;

    private static final Logger LOGGER_DICOM_QR = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DICOM_QR, PacsLoggerSubCategory.PACS_DICOM_QR);

    /**
     * The request file named here is read again by generateResponse on every call.
     */
    public CFindRspGenerator(String fileFromSCU)
    {
        super(fileFromSCU);
    }

    public boolean generateResponse() throws ServiceClassRspGenerator.ServiceClassRspException {
        dicomFileManager dfm = new dicomFileManager(requestFile);
        dicomHeader requestKeys = dfm.getDicomHeader();
        // An empty request still ends with "end", so the caller's read of the result stream is
        // closed off; no identifier is written.
        if (requestKeys.isEmpty())
        {
            LOGGER_DICOM_QR.error("Request is Empty");
            //FIXME: Do we need to send an error
            writeResult("end");
            return true;
        }
        generateIdentifiers(requestKeys);
        return true;
    }

    /**
     * Runs the parent search, then at study level (1) keeps one document per study instance UID
     * and drops documents whose first element is not DicomOriginated.
     */
    public List<DocMM> performTMRequest(dicomHeader requestKeys) throws ServiceClassRspGenerator.ServiceClassRspException {
        List<DocMM> result = super.performTMRequest(requestKeys);
        try
        {
            int level = getQRLevel(requestKeys);
            if (level == 1) {
                List<String> studyUIDs = new ArrayList<String>();
                // Walks backwards so result.remove(i) does not shift indexes not yet visited; the
                // last document of each study in the list is the one kept.
                for (int i = result.size() - 1; i >= 0; i--) {
                    DocMM doc = result.get(i);
                    basicElHeader element = doc.getFirstElement();
                    if (element instanceof DicomOriginated) {
                        DicomOriginated study = (DicomOriginated) element;
                        //FIXME: are we sure we get the same UID for all the instances in the same study?
                        String studyInstanceUID = study.getStudyInstanceUID();
                        if (studyUIDs.contains(studyInstanceUID)) {
                            result.remove(i);
                        } else {
                            studyUIDs.add(studyInstanceUID);
                        }
                    } else {
                        result.remove(i);
                    }
                }
            }
        }
        catch (ServiceClassRspGenerator.ServiceClassRspException ex)
        {
            // A level read error is only logged, and the unfiltered parent result is returned.
            LOGGER_DICOM_QR.error("",ex);
        }
        return result;
    }

    protected boolean generateIdentifiers(dicomHeader requestKeys) throws ServiceClassRspGenerator.ServiceClassRspException
    {
        int qrLevel = getQRLevel(requestKeys);
        // When cFindDownload is set, each matched element is replaced by its downloaded study
        // before headers are built, so instance headers can come from real data.
        boolean download = thisLorratecApplication.getBooleanProperty("cFindDownload", false);
        Enumeration levelDBHeaders = getDBMatchingElems(requestKeys);
        Vector dicomHeaders = new Vector(); // contains all the dh qualified at qr level
        while(levelDBHeaders.hasMoreElements())
        {
            this.checkAborted();
            ElMM elem = (ElMM) levelDBHeaders.nextElement();
            if (download)
            {
                elem = downloadStudy(elem, null);
            }
            // collect the headers of the element at the requested level
            dicomHeaders.addAll(getDicomHeadersForLevel(elem, qrLevel));
            // Each element is released once its headers are collected; the headers in dicomHeaders
            // may still point into it, as the method below warns.
            elem.finish();
        }

        // Match all the dicomHeaders that correspond to the request keys and put keys in a hashtable
        Hashtable matchingHeaders = matchHeadersToRequestKeys(dicomHeaders,requestKeys, qrLevel);
        // build level listing headers
        boolean found = finaliseHeadersFromMatch(requestKeys, matchingHeaders, qrLevel); // Calculates global series counting

        // Both branches end the stream with "end"; only the returned flag differs.
        if (found)
        {
            LOGGER_DICOM_QR.info("Written " + currentResult +  " results");
            writeResult("end");
        }
        else
        {
            LOGGER_DICOM_QR.info("No result found");
            writeResult("end");
        }

        return found;
    }

    /**
     * @return a Vector of splitted dicomHeaders (depending on qrLevel 1 or n any will be split)
     * Beware changes you make on a dh on returned vector will impact source(ds).
     */
    private Vector getDicomHeadersForLevel(ElMM ds, int qrLevel) throws ServiceClassRspGenerator.ServiceClassRspException
    {
        Vector headers = new Vector();
        // TODO: add the handling of up to date GENERIC series
        if(!(ds instanceof DicomOriginated))
            return headers;

        // A non-positive count from the parent falls back to the element's own slice count.
        int nbInst = getNbSlices(ds);
        if(nbInst<=0) nbInst = ((DicomOriginated)ds).getNbSlices();


        // Levels 1 (study) and 2 (series) give one header per element; level 3 gives one header
        // per instance. Any other level gives an empty vector.
        switch (qrLevel)
        {
            case 1:
            case 2:
            {
                // if the ds is instantiated its headers hold the info we need,
                // otherwise an artificial header is created from the dbElm.
                dicomHeader dh = null;
                // An instantiated element's first instance header is changed in place, so the
                // added count shows in the element's own data.
                if (ds.isInstantiated())
                {
                    // just the first one is enough since it's a study_level or a series_level question
                    DicomInstance di = (DicomInstance) ((DicomOriginated) ds).getData().get(0);
                    dh = di.getDicomHeader();
                }
                else
                {
                    dh = createDicomFromDBHeader(ds);
                }
                // Number of Series Related Instances (0020,1209)
                dh.addTextTLV(2101769, "" + nbInst);
                headers.addElement(dh);
                break;
            }
            case 3:
            {
                if (ds.isInstantiated()) {
                    for (int j = 0; j < ((DicomOriginated) ds).getData().size(); j++) {
                        DicomInstance di = (DicomInstance) ((DicomOriginated) ds).getData().get(j);
                        dicomHeader dh = di.getDicomHeader();
                        // Number of instances in the series
                        dh.addTextTLV(2101769, "" + nbInst);
                        headers.addElement(dh);
                    }
                } else {
                    dicomHeader dh = createDicomFromDBHeader(ds);
                    // Series Instance UID (0020,000E)
                    String seriesIUID = dh.getTLVString(2097166);
                    // build one header per instance from the uid list, cloning the series header

                    DicomUidList dicomUidList = ds.getDicomUidList();
                    List<DicomUidList.DicomSopUid> uids = null;
                    if (dicomUidList != null && dicomUidList.getUids()!=null && !dicomUidList.getUids().isEmpty())
                    {
                        // TODO: we could also add here the creation of the series from BO for up to date GENERIC Series
                        dh.addTextTLV(2101769, "" + nbInst);
                        uids = dicomUidList.getUids();
                        // With a uid list of 3 entries and nbInst 5, instances 0 to 2 take their
                        // stored UID, number and SOP class, and instances 3 and 4 take seriesIUID
                        // + ".3" and ".4" with numbers 4 and 5.
                        for(int i=0;i<nbInst;i++)
                        {
                            // Each instance gets its own clone so the UID and number set below do
                            // not overwrite the shared series header.
                            dicomHeader dhInst = (dicomHeader) dh.clone();
                            String uid = seriesIUID+"."+i;
                            int number = i+1;
                            if(uids!=null && uids.size()>i)
                            {
                                DicomUidList.DicomSopUid dicomSopUid = uids.get(i);
                                uid = dicomSopUid.getSopInstanceUid();
                                number = dicomSopUid.getInstanceNumber();
                                // SOP Class UID (0008,0016)
                                dhInst.addUidTLV(524310, dicomSopUid.getSopClassUid());
                            }
                            // SOP Instance UID (0008,0018) and Instance Number (0020,0013)
                            dhInst.addUidTLV(524312, uid);
                            dhInst.addTextTLV(2097171, ""+number);
                            headers.addElement(dhInst);
                        }
                    }
                    else
                    {
                        // we need to duplicate the isContainer header for every nbInst
                        dh.addTextTLV(2101769, "" + nbInst);
                        // we clone dh and fake some info !!
                        for(int i=0;i<nbInst;i++)
                        {
                            dicomHeader dhInst = (dicomHeader) dh.clone();
                            dhInst.addUidTLV(524312, seriesIUID+"."+i);
                            dhInst.addTextTLV(2097171, ""+(i+1));
                            headers.addElement(dhInst);
                        }
                    }
                }
            }
        }
        return headers;
    }


    /**
     * Adds the requested count keys to the matched headers and writes them
     * as results at the query level.
     */
    private boolean finaliseHeadersFromMatch(dicomHeader requestKeys, Hashtable studies, int qrLevel) throws ServiceClassRspGenerator.ServiceClassRspException
    {
        dicomHeader dhTo;
        boolean found = false;

        // Check the keys that the user wants to get back
        // Modalities in Study (0008,0061)
        boolean addModalitiesInStudy = requestKeys.findATLV(524385) != null;
        // Number of Study Related Series (0020,1206)
        boolean addSeriesInStudy = requestKeys.findATLV(2101766) != null;
        // Number of Study Related Instances (0020,1208)
        boolean addInstancesInStudy = requestKeys.findATLV(2101768) != null;
        // Number of Series Related Instances (0020,1209)
        boolean addInstancesInSeries = requestKeys.findATLV(2101769) != null;


        // For each study
        Enumeration resKeys = studies.keys();
        while (resKeys.hasMoreElements())
        {
            this.checkAborted();
            String studyUID = (String) resKeys.nextElement();
            Hashtable studyHash = (Hashtable) studies.get(studyUID);
            Enumeration study = studyHash.elements();
            // For each series Hashtable
            while (study.hasMoreElements())
            {
                this.checkAborted();
                Hashtable seriesHash = (Hashtable) study.nextElement();
                int instancesInSeries = -1;
                Enumeration series = seriesHash.elements();
                // copy the number of instances in series to the response header
                while (series.hasMoreElements())
                {
                    this.checkAborted();
                    dicomHeader dhFrom[] = (dicomHeader[]) series.nextElement();

                    dicomHeader dh = dhFrom[0];
                    // Reads the series count set by getDicomHeadersForLevel; if the series holds
                    // no entries, instancesInSeries stays -1 and is never written.
                    instancesInSeries = (Integer)dh.getTlvValue(2101769);
                    if(addInstancesInSeries)
                    {
                        dhTo = dhFrom[1];
                        dhTo.addTextTLV(2101769, "" + instancesInSeries);
                    }

                }
            }
            // count modalities, series and instances of the study from the database

            String modalities = "";
            int seriesInStudy = 0;
            int instancesInStudy = 0;

            // The database is queried again at series level only when the request asks for a
            // study-wide key, as these counts are not held in the matched headers.
            if ((addModalitiesInStudy  || addSeriesInStudy || addInstancesInStudy))
            {
                seriesInStudy = 0;
                instancesInStudy = 0;
                // we build again the qualifying header
                Set<String> series = new HashSet<String>();
                dicomHeader dh = new dicomHeader();
                // Study Instance UID (0020,000D) and Query/Retrieve Level (0008,0052)
                dh.addTextTLV(2097165, studyUID);
                dh.addTextTLV(524370, "SERIES");
                // make the query on the DataBase
                Enumeration enumeration = getDBMatchingElems(dh, false);
                while (enumeration.hasMoreElements())
                {
                    this.checkAborted();
                    ElMM elem = (ElMM) enumeration.nextElement();
                    if (!(elem instanceof DicomOriginated))
                    {
                        elem.finish();
                        continue;
                    }
                    String modality = ((DicomOriginated) elem).getModality();
                    // Adds a modality only if it is not already in the backslash-separated list,
                    // whether alone, first, last or in the middle; for example "CT" then "MR" then
                    // "CT" gives "CT\MR".
                    if (!(modalities.equals(modality) || modalities.startsWith(modality + "\\") || modalities.endsWith("\\" + modality) || modalities.contains("\\" + modality + "\\")))
                    {
                        if (!modalities.isEmpty()) modalities += "\\";
                        modalities += modality;
                    }
                    series.add(elem.getSeriesInstanceUID());
                    // Math.abs keeps a negative slice count from lowering the study total.
                    instancesInStudy += Math.abs(getNbSlices(elem));
                    elem.finish();
                }
                seriesInStudy = series.size();
            }
            // we loop on the record that we still have in the hash table
            // and we modify some info and send them back into the response.
            study = studyHash.elements();
            // Reset so each study's level-1 response uses the last response header of that study,
            // not one left from an earlier study.
            dhTo = null;
            while (study.hasMoreElements())
            {
                this.checkAborted();
                Hashtable seriesHash = (Hashtable) study.nextElement();
                Enumeration series = seriesHash.elements();
                while (series.hasMoreElements())
                {
                    this.checkAborted();
                    dicomHeader dhFrom[] = (dicomHeader[]) series.nextElement();
                    dhTo = dhFrom[1];
                    // Add study level counts and modalities
                    if (addInstancesInStudy)
                    {
                        dhTo.addTextTLV(2101768, "" + instancesInStudy);
                    }
                    if (addSeriesInStudy)
                    {
                        dhTo.addTextTLV(2101766, "" + seriesInStudy);
                    }
                    if (addModalitiesInStudy)
                    {
                        dhTo.addTextTLV(524385, modalities);
                    }
                    // We put this Header in the Response
                    if (qrLevel == 3)
                    {
                        fillResponse(requestKeys, dhTo);
                        writeResult(dhTo);
                        found = true;
                    }
                }
                // At series level one response is written per series table, using the last header
                // seen in it.
                if (qrLevel == 2)
                {
                    fillResponse(requestKeys, dhTo);
                    writeResult(dhTo);
                    found = true;
                }
            }
            // At study level only one response per study is written; dhTo stays null if the study
            // held no series entries.
            if (qrLevel == 1)
            {
                fillResponse(requestKeys, dhTo);
                writeResult(dhTo);
                found = true;
            }
        }
        return found;
    }

    private void fillResponse(dicomHeader requestKeys, dicomHeader dhTo)
    {
        // Query/Retrieve Level (0008,0052)
        dicomTLV qrLevelTLV = requestKeys.findATLV(524370);
        // The request's level element is copied as it is into every response.
        dhTo.addATLV(qrLevelTLV);
        //availability status (OnLine default), Instance Availability (0008,0056)
        dicomTLV availabilityTLV = new dicomTLV();
        availabilityTLV.createFromString(524374, "ONLINE");
        dhTo.addATLV(availabilityTLV);
    }

    @Override
    protected void writeResult(dicomHeader dh) throws ServiceClassRspGenerator.ServiceClassRspException
    {
        // The warning status is written once, before the first result, and only when unsupported
        // keys were flagged.
        if (unsupportedKeys)
        {
            if (!unsupportedKeysWarned)
            {
                writeResult("warn");
                unsupportedKeysWarned = true;
            }
        }
        super.writeResult(dh);
    }



}
