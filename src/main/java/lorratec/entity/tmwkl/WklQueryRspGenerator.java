/*
 * Answers a worklist C-FIND request. generateIdentifiers first picks the querying modality's
 * configuration from the AE titles carried in the request. writeIdentifiersFromWorklist then gets
 * candidate items from WorklistProvider, filters them by room, modality, station AET, date and
 * command, and matches each against the request keys to build response headers. Matching recurses
 * through sequence keys and ends in per-VR string or date comparison; protocol code sequences are
 * filled afterwards, either per item or once per accession-number group. The config field set by
 * generateIdentifiers is read by most later methods, so generateIdentifiers must run before them.
 */
package lorratec.entity.tmwkl;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.util_2;
import lorratec.entity.tms.CFindRspGenerator;
import lorratec.entity.tms.ServiceClassRspGenerator;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DicomTlvException;
import lorratec.om.image.DicomTlvTags;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomTLV;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;
import lorratec.worklist.WkDb;
import lorratec.worklist.WkObject;
import lorratec.worklist.WorklistDiscretionaryData;
import lorratec.worklist.WorklistProvider;

public class WklQueryRspGenerator extends CFindRspGenerator {

    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_WORKLIST);
    /**
     * Holds the querying modality's configuration; it stays null until generateIdentifiers finds
     * one, and writeIdentifiersFromWorklist, matchTlvSingle, addScheduledProtocolCodeSequence and
     * buildScheduledProtocolCodeItem all dereference it.
     */
    WorklistQueryingModality config = null;

    public WklQueryRspGenerator(String requestFile) {
        super(requestFile);
    }

    @Override()
    protected boolean generateIdentifiers(dicomHeader requestKeys) throws ServiceClassRspGenerator.ServiceClassRspException {
        // No configuration for any candidate AE title means the request gets no answer; the
        // exception is raised before any worklist lookup or result is written.
        config = findConfigFromAET(requestKeys);
        if (config == null) {
            throw new ServiceClassRspGenerator.ServiceClassRspException();
        }
        System_Out_Display.addSaveMsg("WklQueryRspGenerator.generateIdentifiers: aet to check is \"" + config.getAet() + "\"");
        // By the time this returns, every response and the closing "end" marker have already been
        // written; the boolean only reports whether at least one distinct matching header was
        // found.
        return !writeIdentifiersFromWorklist(requestKeys).isEmpty();
    }

    /**
     * Get configuration for connected modality. The scheduled station AET,
     * the scheduled station name and the calling AET (0x80042) are tried in
     * that order; the calling AET is removed from the header.
     *
     * @param dh
     *            Dicom header containing attributes including AEs.
     * @return Worklist queryingModality matching one of the aets, or null if
     *         none matches
     */
    private WorklistQueryingModality findConfigFromAET(dicomHeader dh) {
        // Candidates are added in precedence order, so the first AE title with a configuration
        // wins even if a later one also has one.
        List<String> aetList = new ArrayList<String>();
        dicomTLV spsSeq = dh.findATLV(0x400100);
        if (spsSeq != null && spsSeq.relatedTLV != null && !spsSeq.relatedTLV.isEmpty()) {
            // Only the first item of the sequence is read; any further items are ignored for the
            // lookup.
            Vector item = spsSeq.relatedTLV.get(0);
            dicomTLV aetTlv = dicomHeader.findTLVInVector(0x400001, item);
            if (aetTlv != null && !aetTlv.getString().isEmpty()) {
                aetList.add(aetTlv.getString().trim());
            }
            aetTlv = dicomHeader.findTLVInVector(0x400010, item);
            if (aetTlv != null && !aetTlv.getString().isEmpty()) {
                aetList.add(aetTlv.getString().trim());
            }
        }
        String callerAET = null;
        dicomTLV aetTlv = dh.findATLV(0x80042);
        if (aetTlv != null) {
            // The tag is removed whether or not it has a value, so the later matching loop over
            // requestKeys.getTlvs() never treats it as a key or echoes it in a response.
            dh.removeTLV(aetTlv);
            if (!aetTlv.getString().isEmpty()) {
                String aet = aetTlv.getString().trim();
                aetList.add(aet);
                callerAET = aet;
            }
        }
        // Each candidate is trimmed before lookup, so space-padded AE titles still reach their
        // configuration.
        for (String aet : aetList) {
            WorklistQueryingModality config = tmwkl.getConfig(aet);
            if (config != null) {
                return config;
            }
        }
        // Reached only when every candidate failed; callerAET is null when the request carried no
        // non-empty value for that tag, and the whole request header is logged to help find the
        // mismatch.
        System_Out_Display.addSaveError("WklQueryRspGenerator.generateIdentifiers: no configuration file found for client" + (callerAET != null ? " with aet " + callerAET : "") + " issuing request");
        System_Out_Display.addSaveError("HINT: Maybe this is due to case sensitivity (minuscule / majuscule). If you just upgraded to 4.10, please check aet " + callerAET + " is spelled with exactly the same case in the client configuration (cfg/clients/" + callerAET + ".worklistClient.xml)");
        String[] s = dh.toStrings();
        for (String value : s) {
            LOGGER.info("dicomHeader dump: {}", value);
        }
        return null;
    }

    /**
     * Requires config to be set. Returns the distinct matching headers and, as a side effect,
     * writes each response, or one per accession group when grouping is on, followed by "end".
     */
    public Vector writeIdentifiersFromWorklist(dicomHeader requestKeys) throws ServiceClassRspGenerator.ServiceClassRspException {
        String aet = config.getAet();
        Vector matchingIdentifiers = new Vector();
        // The configured room and modality lists are copied into new Vectors; rooms take
        // precedence only in the log message, since both filters below apply when both lists are
        // non-empty.
        Vector<String> aetRoom = new Vector<String>(config.getRooms());
        Vector aetModality = new Vector(config.getModalities());
        if ((aetRoom != null) && !aetRoom.isEmpty()) {
            System_Out_Display.addSaveMsg("WklQueryRspGenerator.generateIdentifiers: checking room as aet \""
                    + aetRoom + "\"");
        } else if ((aetModality != null) && !aetModality.isEmpty()) {
            System_Out_Display.addSaveMsg("WklQueryRspGenerator.generateIdentifiers: checking modality \""
                    + aetModality + "\"");
        } else {
            System_Out_Display.addSaveMsg("WklQueryRspGenerator.generateIdentifiers: checking aet \"" + aet + "\"");
        }
        String date = null;
        String requestDate = null;
        // ajout de l'option de filtre sur la date du jour
        if (config.isTodayOnly()) {
            // Offset 0 gives today's date string, which is also compared with each item's study
            // date by plain equality further down, so both must use the same format.
            date = util_2.getShortStringFromDateCalendar(Calendar.getInstance(), 0);
            System_Out_Display.addSaveMsg("WklQueryRspGenerator.generateIdentifiers: checking date \"" + date + "\"");
        } else {
            // cas où l'on ne filtre pas sur la date du jour, on utilise la date demandée si elle existe
            dicomTLV startDate = requestKeys.findTLVRecursive(0x400002);
            // The requested date is passed only to the provider; no local date check uses it,
            // although a date key inside the request can still be matched in matchTLVs.
            if (startDate != null && startDate.getValue() != null && startDate.getValue().length > 0) {
                requestDate = startDate.getValueAsString();
            }
        }

        // The provider pre-filters with a WkObject built from the request keys and returns the
        // items grouped by accession number; with todayOnly set, today's date replaces the
        // requested one.
        List<WkDb.WorklistsForAccessionNumber> wklSortedOnAccessionNumber =
                WorklistProvider.getProvider().filterWorklists(
                        WkObject.createWkObjectFromDicomHeader(requestKeys),
                        aet,
                        aetRoom,
                        aetModality,
                        date != null ? date : requestDate);
        boolean groupRsp = config.isGroupByStudy();
        // Groups are visited from last to first, so responses come out in the reverse of the
        // provider's order.
        for (int k = wklSortedOnAccessionNumber.size() - 1; k >= 0; k--) {
            WkDb.WorklistsForAccessionNumber wa = wklSortedOnAccessionNumber.get(k);
            List<WkObject> wklObjects = wa.getWkObjects();

            // Both accumulators are reset for each accession group and are used only when
            // responses are grouped by study.
            Vector groupedMatchingWko = new Vector();
            dicomHeader basicHeaderForGroup = null;

            for (WkObject wklObjectItem : wklObjects) {
                WkObject wklObject = wklObjectItem;
                // skip worklist items that are neither new nor updated
                if (wklObject.getCommand() != WkObject.NEW && wklObject.getCommand() != WkObject.UPDATE) {
                    continue;
                }
                // With a null configured AET, no station, room or modality filtering happens at
                // all.
                if (aet != null) {
                    // check the station AE title
                    List<String> wklRooms = new Vector<String>();
                    if (wklObject.getExamStationAET() != null) {
                        // The item's station field is a ';'-separated list; tokens are trimmed
                        // before comparison, while configured room names are compared as stored.
                        wklRooms = StringUtilities.getTokensList(wklObject.getExamStationAET(), ";", false);
                    }
                    boolean filtered = false;
                    // Example: rooms ["CT1"] and station "MR2; CT1" give tokens "MR2" and " CT1";
                    // the second trims to "CT1", so the item is kept.
                    if (aetRoom != null && !aetRoom.isEmpty()) {//by room
                        filtered = true;
                        boolean found = false;
                        for (String room : aetRoom) {
                            // compare trimmed room names
                            for (String wklRoom : wklRooms) {
                                if (wklRoom.trim().equals(room)) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                break;
                            }
                        }
                        if (!found) {
                            continue;
                        }
                    }
                    if (aetModality != null && !aetModality.isEmpty()) {//by modality
                        filtered = true;
                        // The item's modality is trimmed, then looked up by exact, case-sensitive
                        // equality in the configured list.
                        if (!aetModality.contains(wklObject.getModality().trim())) {
                            continue;
                        }
                    }
                    // When neither rooms nor modalities are configured, the item's station list
                    // must contain the querying AET itself.
                    if (!filtered) {
                        boolean found = false;
                        for (String wklRoom : wklRooms) {
                            if (wklRoom.trim().equals(aet)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            continue;
                        }
                    }
                }
                // check the date
                if (date != null && !wklObject.getDicomStudyDate().equals(date)) {
                    continue;
                }

                // Builds the response for this item from every request key; null means at least
                // one key failed to match and the item is dropped.
                dicomHeader dh = matchTLVs(wklObject, requestKeys.getTlvs(), config.isUpperCase());
                if (dh != null) {
                    // skip responses equivalent to one already written
                    boolean alreadyIn = false;
                    // Compares against all headers collected so far, across every accession group,
                    // using the position-wise isEquivalent; the stored copy is taken before
                    // protocol code sequences are added to dh.
                    for (int j = 0; j < matchingIdentifiers.size(); j++) {
                        if (isEquivalent(dh.getTlvs(),
                                ((dicomHeader) matchingIdentifiers.elementAt(j)).getTlvs())) {
                            alreadyIn = true;
                        }
                    }
                    if (!alreadyIn) {
                        matchingIdentifiers.addElement(dh.clone());
                        // In grouped mode the first matching header of the accession group becomes
                        // its single response, and later items contribute only their protocol
                        // codes.
                        if (groupRsp) {
                            if (basicHeaderForGroup == null) {
                                basicHeaderForGroup = dh;
                            }
                            groupedMatchingWko.addElement(wklObject);
                            continue;
                        }
                        // Ungrouped: this item alone supplies the protocol code sequence and the
                        // 0x321064 code sequence before the response is written at once.
                        addScheduledProtocolCodeSequence(dh, VectorUtilities.newVector(wklObject), false);
                        addCodeSequence(dh.getTlvs(), VectorUtilities.newVector(wklObject), 0x321064);
                        writeResult(dh);
                        continue;
                    }
                }
            }
            // One response per accession group, with protocol codes from every grouped item and
            // the 0x400009 value emptied; the 0x321064 sequence is not filled in this mode.
            if (groupRsp && basicHeaderForGroup != null && !groupedMatchingWko.isEmpty()) {
                addScheduledProtocolCodeSequence(basicHeaderForGroup, groupedMatchingWko, true);
                writeResult(basicHeaderForGroup);
            }
        }

        if (!matchingIdentifiers.isEmpty()) {
            System_Out_Display.addSaveMsg("CFindRspGenerator.writeResults: written " + currentResult + " results");
            // "end" is written on both branches; only the log message depends on whether anything
            // matched.
            writeResult("end");
        } else {
            System_Out_Display.addSaveMsg("CFindRspGenerator.writeResults: no result found");
            writeResult("end");
        }
        return matchingIdentifiers;
    }

    /**
     * Replaces the items of the sequence with the given tag in resultTlvs by one item per WkObject
     * that has a protocol code. The request's first item acts as the template, or the default one
     * when the request sent none. When the tag is absent from the response, nothing changes. The
     * cast requires resultTlvs to be a Vector.
     */
    private void addCodeSequence(List<dicomTLV> resultTlvs, Vector groupedMatchingWko, int tag) throws ServiceClassRspGenerator.ServiceClassRspException {
        dicomTLV keyCodeSeq = dicomHeader.findTLVInVector(tag, (Vector) resultTlvs);
        if (keyCodeSeq != null) {
            if (keyCodeSeq.relatedTLV == null) {
                keyCodeSeq.relatedTLV = new Vector();
            }
            if (keyCodeSeq.relatedTLV.isEmpty()) {
                keyCodeSeq.relatedTLV.add(getDicomWorklistQueryItem(tag));
            }
            // A one-item value sequence is reused: slot 0 is overwritten for each WkObject and
            // matched against the key sequence through the two-TLV matchTLVs overload; the first
            // item of a non-empty result is kept.
            dicomTLV valueCodeSeq = new dicomTLV(tag);
            valueCodeSeq.relatedTLV = (VectorUtilities.newVector((new Vector())));
            Vector itemsValue = new Vector();
            for (int i = 0; i < groupedMatchingWko.size(); i++) {
                WkObject wko = (WkObject) groupedMatchingWko.elementAt(i);
                // Items are built from each WkObject's protocol code whichever tag is being
                // filled, including 0x321064.
                List<dicomTLV> protocolCodeItem = buildScheduledProtocolCodeItem(wko);
                if (protocolCodeItem == null) {
                    continue;
                }
                valueCodeSeq.relatedTLV.set(0, (Vector) protocolCodeItem);
                dicomTLV item = matchTLVs(keyCodeSeq, valueCodeSeq);
                if (item != null && item.relatedTLV != null && !item.relatedTLV.isEmpty()) {
                    itemsValue.addElement(item.relatedTLV.get(0));
                }
            }
            // WkObjects without a protocol code or without a match are dropped; if none remain the
            // response sequence ends up with no items.
            keyCodeSeq.relatedTLV = itemsValue;
        }
    }

    private void addScheduledProtocolCodeSequence(
            dicomHeader basicHeaderForGroup,
            Vector groupedMatchingWko, boolean group) throws ServiceClassRspGenerator.ServiceClassRspException {

        // Works on the first item of the 0x400100 sequence in the response; a header without that
        // sequence is left unchanged.
        dicomTLV spsSeq = basicHeaderForGroup.findATLV(0x400100);
        if (spsSeq != null) {
            if (spsSeq.relatedTLV == null) {
                spsSeq.relatedTLV = new Vector();
            }
            if (spsSeq.relatedTLV.isEmpty()) {
                // The default template includes a 0x400008 entry, so addCodeSequence below finds a
                // sequence to fill even when the request item was empty.
                spsSeq.relatedTLV.add(getDicomWorklistQueryItem(0x400100));
            }
            Vector spsItem = spsSeq.relatedTLV.get(0);
            dicomTLV t = dicomHeader.findTLVInVector(0x400009, spsItem);
            if (t != null && group) {
                // A grouped response stands for several items, so this value is emptied rather
                // than taken from the first one.
                t.setValue(new byte[0]);
            }
            // When configuration says to ignore protocol codes, the 0x400008 sequence keeps
            // whatever matchTLVs produced.
            if (!config.isIgnoreProtocolCodeForModality()) {
                addCodeSequence(spsItem, groupedMatchingWko, 0x400008);
            }
        }
    }

    /**
     * @param wko
     * @param keyTlvs
     * @param toUpperCase
     * @return the matching response header, or null if a key does not match
     */
    private dicomHeader matchTLVs(
            WkObject wko,
            List<dicomTLV> keyTlvs,
            boolean toUpperCase) {
        // Each key accepted by isRequestKey yields one response element, in request order, which
        // matters because isEquivalent compares position by position. Sequence keys recurse per
        // item; any failing key makes the whole result null. Example: keys PatientName "Doe*" and
        // an empty 0x400100 give a wildcard-matched name plus one sequence item built from the
        // default template, each sub-key filled from the WkObject.
        dicomHeader returnHeader = new dicomHeader();
        boolean match = true;
        for (dicomTLV keyTlv : keyTlvs) {
            dicomTLV key = keyTlv;
            if (!isRequestKey(key)) {
                continue;
            }
            dicomTLV matchTLV = null;
            String vr = key.getVRImplicit();
            if (vr != null && "SQ".equals(vr)) {
                matchTLV = new dicomTLV(key.getTag(), null);
                matchTLV.relatedTLV = new Vector();
                Vector<Vector<dicomTLV>> related = key.getRelatedTLV();
                // Every item of the key sequence must match; the response sequence mirrors the key
                // items one to one.
                if (related != null && !related.isEmpty()) {// check if sequences or items in the sequences
                    // have an impact on the match
                    for (Vector<dicomTLV> aRelated : related) {
                        Vector keyItem = aRelated;
                        dicomHeader dh = matchTLVs(wko, keyItem, toUpperCase);
                        if (dh == null) {
                            match = false;
                            break;
                        }
                        matchTLV.relatedTLV.add(dh.getTlvs());
                    }
                    if (!match) {
                        break;
                    }
                } else {
                    // For tags without a default template, getDicomWorklistQueryItem returns null
                    // and the response sequence is added with no items.
                    Vector keyItem = getDicomWorklistQueryItem(key.getTag());
                    if (keyItem != null) {
                        dicomHeader dh = matchTLVs(wko, keyItem, toUpperCase);
                        if (dh == null) {
                            match = false;
                            break;
                        }
                        Vector checkEmpty = new Vector();
                        checkEmpty.addElement(dh.getTlvs());
                        matchTLV.relatedTLV.add(dh.getTlvs());
                    }
                }
            } else {
                // Non-sequence keys go through forced configuration values, discretionary data and
                // then the item's own properties.
                matchTLV = matchTlvSingle(wko, key, toUpperCase);
                if (matchTLV == null) {
                    match = false;
                    break;

                }
            }
            returnHeader.addATLV(matchTLV);
        }
        if (match) {
            return returnHeader;
        }
        return null;
    }

    /**
     * @param wko
     * @param key
     * @param toUpperCase
     * @return the matching TLV, or null if the key does not match
     */
    private dicomTLV matchTlvSingle(WkObject wko, dicomTLV key, boolean toUpperCase) {
        // Precedence: 0x400001 is always answered with the configured AET whatever the key holds,
        // so it never fails; 0x80060 is forced when a force modality is configured; then
        // discretionary data; then the WkObject property.
        dicomTLV matchTLV = new dicomTLV();
        String aet = config.getAet();
        if (key.getTag() == 0x400001 && aet != null) {
            matchTLV.createFromString(0x400001, aet);
            return matchTLV;
        }
        if (key.getTag() == 0x80060 && aet != null) {
            String mod = config.getForceModality();
            if (mod != null && !mod.isEmpty()) {
                matchTLV.createFromString(0x80060, mod);
                return matchTLV;
            }
        }

        for (WorklistDiscretionaryData discretionaryData : wko.getDiscretionaryDataList()) {
            int dataTag;
            try {
                // A destination attribute that cannot be converted to a tag makes this key fail,
                // which rejects the whole worklist item.
                dataTag = DicomTlvTags.stringToTag(discretionaryData.getDestinationDicomAttribute());
            } catch (DicomTlvException e) {
                LOGGER.error("Cannot get DICOM tag definition for DICOM definition {} for discretionary data", discretionaryData.getDestinationDicomAttribute());
                return null;
            }
            if (key.getTag() == dataTag) {
                // The first discretionary entry mapped to this tag wins, and its value goes
                // through the same string or date matching as properties.
                return matchTLVs(key, discretionaryData.getValue());
            }
        }

        String matching = wko.getPropertyValue(key.getTag());

        // Without the configuration flag, the 0x401001 value is treated as missing, so the
        // response echoes the key's own value.
        if (key.getTag() == 0x401001 && !config.isAddRequestedProcedureID()) {
            matching = null;
        }

        if (matching == null || matching.isEmpty()) {
            // Records that at least one key could not be filled from the item; matching still
            // continues with an empty value.
            unsupportedKeys = true;
        } else {
            // Only the item value is uppercased, never the key value.
            if (toUpperCase) {
                matching = matching.toUpperCase();
            }
        }

        matchTLV = matchTLVs(key, matching);
        if (matchTLV == null) {
            return null;
        }
        // An empty result for 0x20000D gets a value built from a fixed prefix and the
        // application's unique number; an empty 0x1021C0 gets the short value 4.
        if (matchTLV.getValue().length == 0 && key.getTag() == 0x20000D) {
            matchTLV.createFromString(
                    0x20000D,
                    "1.3.6.1.4.1.2452.1.1.13000.20030909153240." + thisLorratecApplication.getUniqueNumber());// --> TMS specific
        } else if (key.getTag() == 0x1021C0 && matchTLV.getValue().length == 0) {
            matchTLV.createFromShort(0x1021C0, (short) 0x4);
        }
        return matchTLV;
    }

    /**
     * An empty item value echoes a clone of the key, and an empty key matches any value and
     * returns it; otherwise matching depends on the key's VR. value.getBytes() uses the platform
     * default charset. Example, PN: key "Doe^J*" against "DOE^JOHN" becomes "doe j*" against "doe
     * john" and matches through the wildcard.
     */
    private dicomTLV matchTLVs(dicomTLV key, String value) {
        if (value == null || value.isEmpty()) {
            return (dicomTLV) key.clone();
        }
        dicomTLV result = new dicomTLV(key.getTag(), value.getBytes());
        if (key.getValue().length == 0) {
            return result;
        }
        String vr = key.getVRImplicit();
        // A key whose VR cannot be resolved fails the match once both sides are non-empty.
        if (vr == null) {
            return null;
        }
        switch (vr) {
            case "DA":
            case "TM":
            case "DT":
                {
                    String keyValue = key.getString(); //value = wko value
                    // list, range and single
                    if (keyValue.contains("\\")) {
                        return matchListDateTime(keyValue, value) ? result : null;
                    } else if (keyValue.contains("-")) {
                        return matchRangeDateTime(keyValue, value, vr) ? result : null;
                    } else {
                        return matchSingleDateTime(keyValue, value) ? result : null;
                    }
                }
            case "AE":
            case "CS":
            case "LO":
            case "LT":
            case "OF":
            case "SH":
            case "ST":
            case "UT":
            case "UI":
            case "PN":
            case "AS":
            case "DS":
            case "IS":
                {
                    String keyValue = key.getString();    //value = wko value
                    // For person names the '^' separators become spaces and both sides are
                    // lowercased, so case and component separators are ignored.
                    boolean pn = "PN".equals(vr);
                    if (pn) {
                        keyValue = keyValue.replace('^', ' ');
                        value = value.replace('^', ' ');
                        keyValue = keyValue.toLowerCase();
                        value = value.toLowerCase();
                    }
                    // Wildcards are checked first, so a key holding both '*' and a backslash uses
                    // wildcard matching.
                    if (keyValue.contains("*") || keyValue.contains("?")) {
                        return StringUtilities.matchWildcardString(keyValue, value) ? result : null;
                    } else if (keyValue.contains("\\")) {
                        return matchListString(keyValue, value) ? result : null;
                    } else {
                        return matchSingleString(keyValue, value) ? result : null;
                    }
                }
            default:
                // Any VR not listed above fails a non-empty key, which rejects the item.
                return null;
        }
    }

    /**
     * Builds a new default item of empty-valued keys for a sequence the request sent without
     * items; only 0x400100, 0x400008 and 0x321064 have templates, and any other tag returns null.
     * A fresh Vector is returned each call, so callers can add to or change it.
     */
    private static Vector getDicomWorklistQueryItem(int fatherTag) {
        Vector result = new Vector();
        if (fatherTag == 0x400100) {
            dicomHeader.addATLV(new dicomTLV(0x400001, "".getBytes()), result);
            dicomHeader.addATLV(new dicomTLV(0x400002, "".getBytes()), result);
            dicomHeader.addATLV(new dicomTLV(0x400003, "".getBytes()), result);
            dicomHeader.addATLV(new dicomTLV(0x80060, "".getBytes()), result);
            dicomHeader.addATLV(new dicomTLV(0x400006, "".getBytes()), result);
            dicomHeader.addATLV(new dicomTLV(0x400007, "".getBytes()), result);
            dicomHeader.addATLV(new dicomTLV(0x400010, "".getBytes()), result);
            dicomHeader.addATLV(new dicomTLV(0x400011, "".getBytes()), result);
            dicomHeader.addATLV(new dicomTLV(0x400008, null), result);
            dicomHeader.addATLV(new dicomTLV(0x400012, "".getBytes()), result);
            dicomHeader.addATLV(new dicomTLV(0x400009, "".getBytes()), result);
            dicomHeader.addATLV(new dicomTLV(0x321070, "".getBytes()), result);
            dicomHeader.addATLV(new dicomTLV(0x400020, "".getBytes()), result);

        } else if (fatherTag == 0x400008 || fatherTag == 0x321064) {
            dicomHeader.addATLV(new dicomTLV(0x80100, "".getBytes()), result);
            dicomHeader.addATLV(new dicomTLV(0x80103, "".getBytes()), result);
            dicomHeader.addATLV(new dicomTLV(0x80102, "".getBytes()), result);
            dicomHeader.addATLV(new dicomTLV(0x80104, "".getBytes()), result);

        } else {
            return null;
        }
        return result;

    }

    /**
     * @param item1
     * @param item2
     * @return true if an only if the two items have equivalent TLVs in the
     *         same order
     */
    public static boolean isEquivalent(List<dicomTLV> item1, List<dicomTLV> item2) {
        // Two null lists count as equivalent; otherwise sizes must be equal and elements must
        // match at the same positions, so the same TLVs in another order are not equivalent.
        if (item1 == null && item2 == null) {
            return true;
        }
        if (item1 == null || item2 == null || item1.size() != item2.size()) {
            return false;
        }
        for (int j = 0; j < item1.size(); j++) {
            dicomTLV t1 = item1.get(j);
            dicomTLV t2 = item2.get(j);
            if (!isEquivalent(t1, t2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param resp1
     * @param resp2
     * @return true if both TLVs have the same tag, value and equivalent
     *         sequence items
     */
    public static boolean isEquivalent(dicomTLV resp1, dicomTLV resp2) {
        // Compares group and subgroup, then value bytes, then nested items recursively. A null
        // value differs from an empty array, and a null item list differs from an empty one.
        if (resp1.getGroup() != resp2.getGroup()) {
            return false;
        }
        if (resp1.getSubGroup() != resp2.getSubGroup()) {
            return false;
        }
        byte[] b1 = resp1.getValue();
        byte[] b2 = resp2.getValue();
        if (b1 != null || b2 != null) {
            if (b1 == null || b2 == null || b1.length != b2.length) {
                return false;
            } else {// same length
                for (int i = 0; i < b1.length; i++) {
                    if (b1[i] != b2[i]) {
                        return false;
                    }
                }
            }
        }
        if (resp1.relatedTLV == null && resp2.relatedTLV == null) {
            return true;
        }
        // Sequences must have the same number of items, each equivalent to its counterpart at the
        // same index.
        if (resp1.relatedTLV != null && resp2.relatedTLV != null &&//check sequences
                resp1.relatedTLV.size() == resp2.relatedTLV.size()) {
            for (int i = 0; i < resp1.relatedTLV.size(); i++) {
                Vector item1 = resp1.relatedTLV.get(i);
                Vector item2 = resp2.relatedTLV.get(i);
                if (!isEquivalent(item1, item2)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * @param wko
     * @return the protocol code item, or null if the worklist item has no
     *         protocol code
     */
    private List<dicomTLV> buildScheduledProtocolCodeItem(WkObject wko) {
        // Worklist items without a protocol code yield null, which callers use to leave them out
        // of code sequences.
        String code = wko.getProtocolCode();
        if (code == null || code.isEmpty()) {
            return null;
        }
        dicomHeader dh = new dicomHeader();
        dh.addTextTLV(0x80104, wko.getDescription());
        dh.addTextTLV(0x80100, code.trim());
        String protocolCodeCodingScheme = config.getProtocolCodeCodingScheme();
        // A missing coding scheme is written as an empty string, so the item always carries all
        // three entries.
        if (protocolCodeCodingScheme == null) {
            protocolCodeCodingScheme = "";
        }
        dh.addTextTLV(0x80102, protocolCodeCodingScheme);
        return dh.getTlvs();
    }
}
