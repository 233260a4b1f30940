package lorratec.om.image;

import com.lorratec.core.LorratecOid;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.model.core.enums.IdType;

import java.awt.geom.Point2D;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.identifier.Issuer;
import lorratec.db.identifier.IssuerManager;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.db.util_2;
import lorratec.dicom.DicomModalityType;
import lorratec.generic.AnonymousInfo;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.dicomTLV.Endianness;
import lorratec.om.image.enums.Side;
import lorratec.om.image.layer.LayerUtilities;
import lorratec.om.structuredReport.model.DSRCodedEntryValue;
import lorratec.util.Condition;
import lorratec.util.DicomUtilities;
import lorratec.util.FileUtilities;
import lorratec.util.IDicomFileDescriptor;
import lorratec.util.SentinelRandomAccessFile;
import lorratec.util.StringUtilities;
import lorratec.util.VectorUtilities;
import lorratec.util.charset.Charsets;
import lorratec.util.dicom.DicomAnonymizer;
import lorratec.util.dicom.DicomAnonymizerException;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.properties.IProperties;
import lorratec.util.properties.PropertiesException;
import lorratec.worklist.WkObject;

public class dicomHeader implements Serializable, IProperties, IDicomFileDescriptor {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    static final long serialVersionUID = 919834699520150901L;

    /**
     * Creator value that marks this application's own private blocks; getPrivateBlockNumber
     * compares it after trim and ignoring case, and reserveLorratecPrivateBlockNumber writes it
     * into the first free creator slot.
     */
    private static final String LORRATEC_PRIVATE_GROUP_ID = "LORRATEC";

    /**
     * Property holding a semicolon-separated list of tag strings to keep during anonymization,
     * parsed with DicomTlvTags.fullStringToTag in anonymiseOtherPatientInfo.
     */
    private static final String PROP_DICOM_ANONYM_EXCEPTIONS = "dicom.anonym.fieldsToKeep";

    /**
     * Property holding a semicolon-separated list of extra tags the anonymizer must also process,
     * parsed the same way as the keep list.
     */
    private static final String PROP_DICOM_ANONYM_ADDITONAL = "dicom.anonym.additionalFields";

    /**
     * Boolean property, false when unset; while false, anonymiseOtherPatientInfo also strips
     * private blocks whose creator is not this application's.
     */
    private static final String PROP_DICOM_ANONYM_LEAVE_PRIVATE_FIELDS = "dicom.anonym.keepPrivateFields";

    /**
     * Modalities for which a missing pixel spacing may be taken from the imager pixel spacing
     * divided by the magnification factor; see isPixelSpacingCorrectedForThisModality and
     * getMagnificationFactor.
     */
    private static final DicomModalityType[] CORRECT_PIXEL_SPACING_MODALITIES = new DicomModalityType[]{
            DicomModalityType.CR, DicomModalityType.DX, DicomModalityType.XA, DicomModalityType.RF, DicomModalityType.MG
    };

    /**
     * Top-level elements in ascending (group, subgroup) order; findTLVInVector binary-searches
     * this vector, so inserts must go through addATLV rather than plain appends. Sequence items
     * are nested vectors inside each element's relatedTLV.
     */
    private Vector<dicomTLV> tlv = null;

    /**
     * Cache of top-level elements keyed by packed tag; nested elements are never put here.
     * findATLV consults it before the binary search, so code that adds to or removes from tlv must
     * mirror the change here or lookups can return elements that were already removed.
     */
    private Map<Integer, dicomTLV> tlvMap = new HashMap<>();

    /**
     * Only copied by clone; no method shown here reads it otherwise.
     */
    private boolean hidenSequencesSplitted = false;

    /**
     * Static, so shared by every header: each transfer-syntax probe that finds a DICM marker
     * overwrites it. It is the encoding handed to new dicomTLV objects while parsing and the one
     * getTransferSyntaxForGroup returns for group 2.
     */
    private static Endianness startTransferSyntax = Endianness.LITTLE_ENDIAN_EXPLICIT;

    /**
     * Encoding of every group other than 2; set by the probe and then by the transfer syntax
     * element. A new instance copies whatever the static start syntax holds at construction time.
     */
    private Endianness dataSetEndianness = startTransferSyntax;

    /**
     * The three compression flags are set only by fillThisDicomHeader when it meets a matching
     * transfer syntax; fromStream and clone leave them false.
     */
    private boolean jpeg = false;

    private boolean jpeg2000 = false;

    private boolean rle = false;

    /**
     * Set when reading from a stream fails part way; elements read before the failure stay in the
     * header, so callers check isCorrupted before trusting the content.
     */
    private boolean corrupted = false;

    /**
     * Incremented by modified(); starting at -1 means the first change yields 0, and callers
     * compare snapshots of this value to notice edits.
     */
    private long modificationTimestamp = -1;

    /**
     * Filled by addPrimaryIdentifier with the raw patient id and its issuer, and cleared again
     * when that id turns out to be local.
     */
    private PersonIdentifier originalPatientId = null;

    /**
     * SOP class UIDs that isMultiFrameOrigin treats as multi-frame; the exportMultiFrame property,
     * when set, replaces this list entirely.
     */
    private static String[] multiFrameStorage = new String[]{"1.2.840.10008.5.1.4.1.1.20",
            "1.2.840.10008.5.1.4.1.1.3.1",
            "1.2.840.10008.5.1.4.1.1.3",
            "1.2.840.10008.5.1.4.1.1.3.1",
            "1.2.840.10008.5.1.4.1.1.7.1",
            "1.2.840.10008.5.1.4.1.1.7.2",
            "1.2.840.10008.5.1.4.1.1.7.3",
            "1.2.840.10008.5.1.4.1.1.7.4"};

    /**
     * SOP class UIDs accepted as cine only when one of the two cine tags is present and no
     * property override is active.
     */
    private static String[] multiFrameCineStorage = new String[]{
            "1.2.840.10008.5.1.4.1.1.12.1",
            "1.2.840.10008.5.1.4.1.1.12.2"};

    public dicomHeader() {
        this.tlv = new Vector<>();
        this.tlvMap = new HashMap<>();
    }

    /**
     * Uses the caller's vector itself, not a copy, so it must already be sorted; the map is
     * rebuilt from it, and when two elements share a tag the later one wins in the map.
     */
    protected dicomHeader(Vector<dicomTLV> tlvs) {
        this.tlv = tlvs;
        this.tlvMap = new HashMap<>();
        for (dicomTLV dicomTlv : tlvs) {
            tlvMap.put(dicomTlv.getTag(), dicomTlv);
        }
    }

    public boolean isEmpty() {
        return this.tlv.isEmpty();
    }

    /**
     * Writes the header as a single byte[] object: an inner ObjectOutputStream over a byte buffer
     * receives the element count and then each element's own stream form. Wrapping everything in
     * one array is what lets fromStream and extract tell this format from the older one, which
     * began with a bare Integer. Errors are logged and not rethrown, so the caller's stream may
     * then hold nothing for this header.
     */
    public void toStream(ObjectOutputStream oos) {
        dicomTLV t = new dicomTLV();
        addATLV(t);
        ByteArrayOutputStream bos = null;
        ObjectOutputStream oos2 = null;
        try {
            // 1-We write the number of dicomTLV objects
            // 2-We send the the flux dicomTLV->byteStream
            bos = new ByteArrayOutputStream();
            oos2 = new ObjectOutputStream(bos);
            // The count goes first so the reader knows how many elements to read back.
            oos2.writeObject(tlv.size());
            for (int i = 0; i < tlv.size(); i++) {
                t = tlv.elementAt(i);
                t.toStream(oos2);
            }
            oos.writeObject(bos.toByteArray());
        } catch (Exception e) {
            LOGGER.error("Error", e);
        } finally {
            // Cleanup only; failures while flushing or closing are logged and swallowed.
            if (bos != null) {
                try {
                    bos.flush();
                    if (oos2 != null) {
                        oos2.flush();
                        oos2.close();
                    }
                } catch (Exception ee) {
                    LOGGER.error("Failed to close Stream", ee);
                }
            }

            if (oos2 != null) {
                try {
                    oos2.flush();
                } catch (Exception ee) {
                    LOGGER.error("error", ee);
                }
                try {
                    oos2.close();
                } catch (Exception ee) {
                    LOGGER.error("error", ee);
                }
            }

        }
    }

    /**
     * Converts the older serialized form into the current one: it reads an Integer count followed
     * by that many elements straight from ois, adds them to this header, and re-emits the whole
     * header through toStream onto oos. If the first object is not an Integer the input is already
     * in the new form and is copied through unchanged. Elements are appended to whatever this
     * header already holds.
     */
    public void extract(ObjectInputStream ois, ObjectOutputStream oos) {
        int i;
        try {
            int length = 0;
            Object obj = ois.readObject();
            if (!(obj instanceof Integer)) {
                oos.writeObject(obj);
                return;
            } else {
                length = (Integer) obj;
            }
            dicomTLV t = null;
            Exception exc = null;
            for (i = 0; i < length; i++) {
                t = new dicomTLV();
                // A failing element is still added and reading goes on; only the last exception is
                // kept, logged once after the loop, and turns on the corrupted flag.
                try {
                    t.fromStream(ois);
                } catch (IOException ioe) {
                    exc = ioe;
                }
                tlv.addElement(t);
                tlvMap.put(t.getTag(), t);
                modified();
            }
            if (exc != null) {
                LOGGER.error("Error in dicomTLV.fromStream", exc);
                corrupted = true;
            }
            toStream(oos);
        } catch (Exception e) {
            LOGGER.error("Extract error", e);
            corrupted = true;
        }
    }

    /**
     * Rebuilds the header from either serialized form: a leading Integer means the old form with
     * elements directly on ois, a byte[] means the form written by toStream with its own count
     * inside. After reading it expands hidden sequences through a temporary file, derives the data
     * set encoding from the transfer syntax element, pushes it into the non-meta elements,
     * regroups split sequences and trims multi-frame repeating-group data. Any Throwable marks the
     * header corrupted while keeping what was read.
     */
    @SuppressWarnings("resource")
    public void fromStream(ObjectInputStream ois) {
        RandomAccessFile raf = null;
        try {
            int i;
            int length = 0;
            boolean oldStyle = false;
            ObjectInputStream ois2 = null;
            Object obj = null;

            obj = ois.readObject();
            // Any other object type fails the byte[] cast and ends in the outer catch, marking the
            // header corrupted.
            if (obj instanceof Integer) {
                length = (Integer) obj;
                oldStyle = true;
            } else {
                ByteArrayInputStream bis = new ByteArrayInputStream((byte[]) obj);

                ois2 = new ObjectInputStream(bis);
            }
            dicomTLV t = null;
            if (!oldStyle) {
                length = (Integer) ois2.readObject();
            }
            boolean extractSeq = true;
            // Expanding hidden sequences needs a writable temporary file, so on a read-only file
            // system it is skipped and such elements stay unexpanded.
            if (thisLorratecApplication.isReadOnlyFileSystem()) {
                extractSeq = false;
            }
            Exception exc = null;
            for (i = 0; i < length; i++) {
                t = new dicomTLV();

                try {
                    if (oldStyle) {
                        t.fromStream(ois);
                    } else {
                        t.fromStream(ois2);
                    }
                } catch (Exception e) {
                    exc = e;
                }
                if (extractSeq) {
                    if (t.containsHiddenSequence()) {
                        // The scratch file is created only when the first hidden sequence is met
                        // and is then shared by every later one; the anonymous subclass deletes it
                        // on close, which the finally block guarantees.
                        if (raf == null) {
                            String name = "sequenceParser";
                            File f = FileUtilities.getTempFileName(null, name, null);
                            // the temporary file is deleted when closed
                            raf = new SentinelRandomAccessFile(f, "rw") {
                                @Override
                                public void close() throws IOException {
                                    super.close();
                                    f.delete();
                                }
                            };
                        }
                        t.extractSequence(raf);
                    }
                }
                tlv.addElement(t);
                tlvMap.put(t.getTag(), t);
                modified();
            }
            if (exc != null) {
                LOGGER.error("Error in dicomTLV.fromStream", exc);
                corrupted = true;
            }

            // Same UID-to-encoding mapping as fillThisDicomHeader; an unrecognised UID keeps the
            // encoding the header already had, while a missing element means implicit little
            // endian.
            dicomTLV trSyn = findATLV(131088);
            if (trSyn != null) {
                if (trSyn.getString().equals("1.2.840.10008.1.2")) {
                    this.dataSetEndianness = Endianness.LITTLE_ENDIAN_IMPLICIT;
                } else if (trSyn.getString().equals("1.2.840.10008.1.2.1")) {
                    this.dataSetEndianness = Endianness.LITTLE_ENDIAN_EXPLICIT;
                } else if (trSyn.getString().equals("1.2.840.10008.1.2.2")) {
                    this.dataSetEndianness = Endianness.BIG_ENDIAN_EXPLICIT;
                }
            } else {
                this.dataSetEndianness = Endianness.LITTLE_ENDIAN_IMPLICIT;
            }
            // Elements are built before the syntax is known, so the encoding is pushed into them
            // afterwards; group 2 keeps the start syntax.
            setDataSetTlvsEndianness(tlv, this.dataSetEndianness);
            recreateSplittedSequences();
            // Trimming is best effort: a failure is only warned about and does not mark the header
            // corrupted.
            try {
                extractMultiFrameOverlay();
            } catch (Throwable t1) {
                LOGGER.warn("ExtractMultiFrameOverlay: aborting");
            }
        } catch (Throwable e) {
            LOGGER.error("error", e);
            corrupted = true;
        } finally {
            try {
                if (raf != null) {
                    raf.close();
                }
            } catch (IOException e) {
                LOGGER.error("Failed to close raf", e);
            }
        }
    }

    /**
     * For an image taken out of a multi-frame object, cuts the bit-packed data of each repeating
     * group down to the frame this image holds. The position comes from the private frame index,
     * shifted by the group's first-frame value when present, since that value counts from 1. One
     * bit per pixel gives ceil(rows * columns / 8) bytes per frame; for 512 x 512 that is 32768
     * bytes, so with index 3 and first frame 1 the frame starts at byte 98304.
     */
    private void extractMultiFrameOverlay() {
        if (!isMultiFrameOrigin()) {
            return;
        }
        dicomTLV frameNbTlv = getLorratecPrivateTLV(2686976);
        if (frameNbTlv == null) {
            return;
        }
        Integer frameNb = (Integer) frameNbTlv.getValueFromVR();
        List<dicomTLV> repeatingGroupTLVs = getRepeatingGroupTLVs(1610612757);
        for (dicomTLV nbFramesTlv : repeatingGroupTLVs) {
            // Distance of this group from base group 24576; adding it to the other base tags
            // reaches the matching elements of the same repeating group, e.g. group 24578 gives
            // offset 2.
            int groupOffset = nbFramesTlv.getGroup() - 24576;
            dicomTLV firstFrameTlv = getTLVIncrementGroup(1610612817, groupOffset);
            Integer firstFrame = (Integer) firstFrameTlv.getValueFromVR();
            int frame = frameNb;
            if (firstFrame != null) {
                frame = frame - firstFrame + 1; //DICOM frame number starts at 1
            }
            dicomTLV ovDataTlv = getTLVIncrementGroup(1610625024, groupOffset);
            // A negative frame clears this group's data and returns from the whole method, so
            // groups visited after it keep their full data.
            if (frame < 0) {
                ovDataTlv.setValue(null);
                return;
            }
            dicomTLV rowsTlv = getTLVIncrementGroup(1610612752, groupOffset);
            Integer rows = (Integer) rowsTlv.getValueFromVR();
            dicomTLV columnsTlv = getTLVIncrementGroup(1610612753, groupOffset);
            Integer columns = (Integer) columnsTlv.getValueFromVR();
            byte[] pixels = ovDataTlv.getValue();
            int frameSize = (int) Math.ceil((float) rows.intValue() * columns / 8F);
            int offset = frame * frameSize;
            byte[] framePixels = new byte[frameSize];
            System.arraycopy(pixels, offset, framePixels, 0, frameSize);
            ovDataTlv.setValue(framePixels);
        }
    }

    /**
     * Recursive over sequence items so nested elements get the same encoding; group 2 is skipped
     * at each level because the meta header keeps the start syntax.
     */
    private static void setDataSetTlvsEndianness(Vector<dicomTLV> tlv, Endianness newEndianness) {
        for (int i = 0; i < tlv.size(); i++) {
            dicomTLV t = tlv.elementAt(i);
            if (t.getGroup() != 2) {
                t.endianness = newEndianness;
                Vector<Vector<dicomTLV>> rel = t.getRelatedTLV();
                if (rel != null) {
                    for (int j = 0; j < rel.size(); j++) {
                        setDataSetTlvsEndianness(rel.elementAt(j), newEndianness);
                    }
                } // else not a sequence
            }
        }
    }

    /**
     * Never returns null: a missing tag yields a fresh empty dicomTLV that is not part of the
     * header, so callers test its string for emptiness rather than for null, and edits made to
     * that object are lost.
     */
    public dicomTLV getTLV(int tagGroup, int tagSubGroup) {
        dicomTLV temp = findATLV(tagGroup, tagSubGroup);
        if (temp != null) {
            return temp;
        }
        return new dicomTLV();
    }

    /**
     * Follows a path of tags: the first is looked up at top level and each next one inside the
     * first item of the previous sequence. A step is skipped when the current element has no
     * items, so the walk can stop on a non-sequence and return it; the list must not be empty.
     */
    public dicomTLV getTLV(List<DicomGroupSubgroup> tags) {
        dicomTLV e = getTLV(tags.get(0).getGroup(), tags.get(0).getSgroup());
        for (int i = 1; i < tags.size(); i++) {
            if (e != null && e.getRelatedTLV() != null && !e.getRelatedTLV().isEmpty()) {
                // findTLVInVector may return null here; the walk then ends and null is returned.
                e = findTLVInVector(tags.get(i).getGroup(), tags.get(i).getSgroup(), e.getRelatedTLV().get(0));
            }
        }
        return e;
    }

    /**
     * Checks the top-level map first, then searches again, descending into sequence items only
     * when isCurrentInstanceTMRorBigger() or isCurrentInstanceTMD() holds; without that flag
     * nested elements are not found. Like getTLV it returns an empty detached dicomTLV instead of
     * null.
     */
    public dicomTLV getTLVRecursive(int g, int sg) {
        dicomTLV t = tlvMap.get(DicomTlvTags.computeTag(g, sg));
        if (t != null) {
            return t;
        }
        t = getTLVrecursive(g, sg, tlv,
                thisLorratecApplication.isCurrentInstanceTMRorBigger() || thisLorratecApplication.isCurrentInstanceTMD());
        if (t != null) {
            return t;
        }
        return new dicomTLV();
    }

    /**
     * Unlike getTLVRecursive this always descends into nested items and returns null when the tag
     * is absent.
     */
    @SuppressWarnings("unused")
    public dicomTLV findTLVRecursive(int tag) {
        dicomTLV t = tlvMap.get(tag);
        if (t != null) {
            return t;
        }
        return getTLVrecursive(dicomTLV.getTagGroup(tag), dicomTLV.getTagSubGroup(tag), tlv, true);
    }

    /**
     * Binary-searches the given level first, so a match here wins; otherwise it walks the elements
     * in order and searches every item of every sequence depth first, returning the first hit. An
     * exception inside one subtree is logged and the walk continues with the next element.
     */
    private static dicomTLV getTLVrecursive(int g, int sg, Vector<dicomTLV> tlvs, boolean reallyRecurse) {
        int i;
        dicomTLV t = null;
        dicomTLV found = null;
        int k;
        t = findTLVInVector(g, sg, tlvs);
        if (t != null) {
            return t;
        }
        if (tlvs != null && reallyRecurse) {
            for (i = 0; i < tlvs.size(); i++) {
                t = tlvs.elementAt(i);
                try {
                    if ((t.relatedTLV != null) && !t.relatedTLV.isEmpty()) {
                        for (k = 0; k < t.relatedTLV.size(); k++) {
                            found = getTLVrecursive(g, sg, t.relatedTLV.elementAt(k), reallyRecurse);
                            if (found != null) {
                                return found;
                            }
                        }
                    }
                } catch (Throwable e) {
                    LOGGER.error("Failure while parsing TLV", e);
                }
            }
        }
        return null;
    }

    /**
     * Splits the packed tag into group and subgroup; a missing tag gives an empty element, as in
     * the two-argument form.
     */
    public dicomTLV getTLV(int tag) {
        return getTLV(dicomTLV.getTagGroup(tag), dicomTLV.getTagSubGroup(tag));
    }

    public dicomTLV getTLVRecursive(int tag) {
        return getTLVRecursive(dicomTLV.getTagGroup(tag), dicomTLV.getTagSubGroup(tag));
    }

    /**
     * Returns an empty string, not null, when the tag is absent at top level.
     */
    public String getTLVString(int tag) {
        dicomTLV dicomTlv = findATLV(dicomTLV.getTagGroup(tag), dicomTLV.getTagSubGroup(tag));
        if (dicomTlv != null) {
            return dicomTlv.getString();
        } else {
            return "";
        }
    }

    public dicomTLV findATLV(int tag) {
        return findATLV(dicomTLV.getTagGroup(tag), dicomTLV.getTagSubGroup(tag));
    }

    /**
     * Returns null when absent, unlike getTLV. The binary search after a map miss also finds
     * top-level elements that static helpers added to the vector without a map update.
     */
    public dicomTLV findATLV(int g, int sg) {
        if ((tlv == null) || (tlvMap == null)) {
            return null;
        }
        dicomTLV t = tlvMap.get(DicomTlvTags.computeTag(g, sg));
        if (t != null) {
            return t;
        }
        return findTLVInVector(g, sg, tlv);
    }

    /**
     * Follows a path of packed tags through the first item of each sequence; null when the list is
     * empty or any step is missing.
     */
    public dicomTLV findASubTLV(List<Integer> tags) {
        if ((tlv == null) || (tlvMap == null) || tags.isEmpty()) {
            return null;
        }
        return findASubTLVinVector(tags, tlv);
    }

    private static dicomTLV findASubTLVinVector(List<Integer> originalTags, Vector<dicomTLV> data) {
        // Works on a copy so removing the head at each level leaves the caller's list intact; tags
        // [A, B] find A at this level and then B in A's first item.
        List<Integer> tags = new Vector<>(originalTags);
        dicomTLV tlv = findTLVInVector(tags.get(0), data);
        if (tlv != null) {
            if (tags.size() == 1) {
                return tlv;
            } else {
                if (tlv.getRelatedTLV() == null) {
                    return null;
                }
                tags.remove(0);
                return findASubTLVinVector(tags, tlv.relatedTLV.get(0));
            }
        }
        return null;
    }

    /**
     * Collects top-level elements of a repeating group family: for base group G it matches the
     * even groups G, G+2, up to G+30 (sixteen groups) with the same subgroup; odd groups in that
     * range are skipped.
     */
    public Vector<dicomTLV> getRepeatingGroupTLVs(int tag) {
        Vector<dicomTLV> result = new Vector<>();
        if (tlv == null) {
            return result;
        }
        int startGroup = dicomTLV.getTagGroup(tag);
        int endGroup = startGroup + 30;
        int subgroup = dicomTLV.getTagSubGroup(tag);
        for (int i = 0; i < tlv.size(); i++) {
            dicomTLV t = tlv.elementAt(i);
            if ((t.group >= startGroup) && (t.group <= endGroup)
                    && (t.group % 2 == 0)
                    && (t.sgroup == subgroup)) {
                result.addElement(t);
            }
        }
        return result;
    }

    /**
     * Exact group match at top level, in stored order; nested items are not searched.
     */
    public Vector<dicomTLV> getTLVsOfGroup(int group) {
        Vector<dicomTLV> result = new Vector<>();
        if (tlv == null) {
            return result;
        }
        int i;
        for (i = 0; i < tlv.size(); i++) {
            dicomTLV t = tlv.elementAt(i);
            if (t.group == group) {
                result.addElement(t);
            }
        }
        return result;
    }

    /**
     * Orders by group, then subgroup, the same order addATLV keeps; binary search in
     * findTLVInVector gives wrong answers on a vector that breaks this order.
     */
    private static final Comparator<dicomTLV> binarySearchTagComparison = new Comparator<dicomTLV>() {
        @Override
        public int compare(dicomTLV t1, dicomTLV t2) {
            if (t1.getGroup() < t2.getGroup()) {
                return -1;
            }
            if (t1.getGroup() > t2.getGroup()) {
                return 1;
            }
            // group equal
            if (t1.getSubGroup() < t2.getSubGroup()) {
                return -1;
            }
            if (t1.getSubGroup() > t2.getSubGroup()) {
                return 1;
            }
            // group and subgroup equal
            return 0;
        }

    };

    public static dicomTLV findTLVInVector(int tag, Vector<dicomTLV> data) {
        return findTLVInVector(dicomTLV.getTagGroup(tag), dicomTLV.getTagSubGroup(tag), data);
    }

    /**
     * Binary search with a probe element holding only group and subgroup; a negative index from
     * VectorUtilities.binarySearch means absent. The vector must be sorted, otherwise present
     * elements can be missed.
     */
    private static dicomTLV findTLVInVector(int g, int sg, Vector<dicomTLV> data) {
        if (data == null) {
            return null;
        }
        int index = VectorUtilities.binarySearch(data, new dicomTLV(g, sg, null), binarySearchTagComparison);
        if (index < 0) {
            return null;
        }
        return data.elementAt(index);
    }

    /**
     * Linear scan that ignores the group and returns the first element in vector order with that
     * subgroup, or null.
     */
    public static dicomTLV findTLVWithSubgroupInVector(int sgroup, Vector<dicomTLV> data) {
        if (data == null) {
            return null;
        }
        dicomTLV t = null;
        for (int i = 0; i < data.size(); i++) {
            t = data.elementAt(i);
            if (t.getSubGroup() == sgroup) {
                return t;
            }
        }
        // subgroup not found
        return null;
    }

    /**
     * Shifts the group of a base tag, e.g. increment 2 reads the same element in the next
     * repeating group; a missing element comes back empty as in getTLV.
     */
    public dicomTLV getTLVIncrementGroup(int tag, int increment) {
        return getTLV(dicomTLV.getTagGroup(tag) + increment, dicomTLV.getTagSubGroup(tag));
    }

    /**
     * @param raf the DICOM file
     */
    private static Endianness getTransferSyntaxEndianness(RandomAccessFile raf) {
        // Probes the first bytes to choose an encoding without parsing the file. With at least 132
        // bytes and "DICM" at offset 128, the first group number must be even and at most 8; two
        // uppercase letters where a VR would sit mean explicit little endian, otherwise implicit,
        // and the pointer is left just after "DICM". Without the marker it reads from offset 0,
        // switches to big endian when the group reads above 8, and rewinds to 0. Only the marker
        // branch updates the static start syntax.
        try {
            if (raf.length() == 0) {
                return Endianness.UNDEFINED;
            }
            raf.seek(0);
            String preamble = "";
            if (raf.length() >= 132) {
                raf.skipBytes(128);
                byte[] dicmTag = new byte[4];
                for (int i = 0; i < 4; i++) {
                    // The array starts as zeros, so += simply stores each byte read.
                    dicmTag[i] += raf.readByte();
                }
                preamble = new String(dicmTag);
            }
            if ("DICM".equals(preamble)) {
                long beforeGroup = raf.getFilePointer();
                // Tag halves are read as little endian here; an odd or large group means no meta
                // element follows the marker, so the file is rejected.
                int groupValue = new dicomTLV().readTwo(raf, Endianness.LITTLE_ENDIAN_IMPLICIT);
                if (groupValue > 8 || groupValue % 2 != 0) {
                    raf.seek(beforeGroup);
                    return Endianness.UNDEFINED;
                }
                new dicomTLV().readTwo(raf, Endianness.LITTLE_ENDIAN_IMPLICIT);
                //assume first tlv was in 0002 group and transfer syntax is in this group:
                byte[] vr = new byte[2];
                raf.readFully(vr);
                raf.seek(beforeGroup);
                // In explicit encodings the two bytes after the tag hold the VR letters, so two
                // uppercase ASCII letters there identify explicit VR.
                if ((vr[0] >= 'A') && (vr[0] <= 'Z') && (vr[1] >= 'A') && (vr[1] <= 'Z')) {
                    startTransferSyntax = Endianness.LITTLE_ENDIAN_EXPLICIT;
                    return Endianness.LITTLE_ENDIAN_EXPLICIT;
                }
                startTransferSyntax = Endianness.LITTLE_ENDIAN_IMPLICIT;
                return Endianness.LITTLE_ENDIAN_IMPLICIT;
            }
            raf.seek(0);
            Endianness syntax = Endianness.LITTLE_ENDIAN_IMPLICIT;
            int groupValue = new dicomTLV().readTwo(raf, syntax);
            int subgroupValue = new dicomTLV().readTwo(raf, syntax);
            // Example: a big-endian group 8 is stored as bytes 00 08, which read little endian as
            // 2048; that is above 8, so the same bytes are reread as big endian and give 8.
            if (groupValue > 8) {
                // group number is huge = endianness is switched ?
                raf.seek(0);
                syntax = Endianness.BIG_ENDIAN_EXPLICIT;
                groupValue = new dicomTLV().readTwo(raf, syntax);
                subgroupValue = new dicomTLV().readTwo(raf, syntax);
            }
            //group is still huge: we don't deal with this
            if (groupValue > 8) {
                raf.seek(0);
                return Endianness.UNDEFINED;
            }
            //In big endian, assume vr is explicit
            if (syntax == Endianness.BIG_ENDIAN_EXPLICIT) {
                raf.seek(0);
                return syntax;
            }
            byte[] vr = new byte[2];
            raf.readFully(vr);
            // Bytes 4 and 5 of the file hold the VR in explicit encodings, so two uppercase
            // letters there mean explicit little endian.
            if ((vr[0] >= 'A') && (vr[0] <= 'Z') && (vr[1] >= 'A') && (vr[1] <= 'Z')) {
                raf.seek(0);
                return Endianness.LITTLE_ENDIAN_EXPLICIT;
            }
            raf.seek(0);
            return Endianness.LITTLE_ENDIAN_IMPLICIT;
        } catch (Throwable e) {
            // Any error is logged and reported as UNDEFINED, which callers turn into an
            // IOException or a null result.
            LOGGER.error("positionaspecifyTLV seek error " + e.toString());
        }
        return Endianness.UNDEFINED;
    }

    /**
     * @param stream the DICOM file
     * @return position of the pixel data TLV, -1 if there is none
     * @throws IOException
     */
    @SuppressWarnings("resource")
    public long fillThisDicomHeader(RandomAccessFile stream) throws IOException {
        // Parses the file from its probed start into fresh collections, reading element after
        // element until the file pointer reaches the end; that is the only successful exit, and an
        // unreadable or invalid element throws with its hex dump. The returned offset is where the
        // pixel data element starts, or -1 when there is none or nothing follows the probe. The
        // transfer syntax element switches the encoding for the elements after it, and the
        // character set element switches later text to UTF-8. modified() runs in finally, even
        // when parsing fails.
        int currentTag = Integer.MIN_VALUE;
        long lastDicomTagPosition = -1;
        long pixelDataPosition = -1;
        Charset charSet = Charsets.ISO_8859_1;
        try {
            Endianness endianness = getTransferSyntaxEndianness(stream);
            if (endianness == Endianness.UNDEFINED) {
                throw new IOException("Could not determine transfer syntax endianness");
            }
            this.dataSetEndianness = endianness;
            tlv = new Vector<>();
            tlvMap = new HashMap<>();
            long fileLength = stream.length();
            // The probe leaves the pointer after "DICM" or at offset 0; if that is already the end
            // there is nothing to parse.
            if (stream.getFilePointer() == fileLength) {
                return -1;
            }
            dicomTLV t = new dicomTLV(startTransferSyntax);
            // Remembered before each read so the pixel data element can report where its tag
            // begins.
            lastDicomTagPosition = stream.getFilePointer();
            if (t.retrieveTLV(stream, tlv, this.dataSetEndianness, true) && t.isValid()) {
                while (true) {
                    currentTag = t.getTag();
                    if (currentTag == DicomTlvTags.ATTRIBUTE_TAG_PIXEL_DATA) {
                        // this TLV is the picture data; it's useless therefore
                        // it's not added to the tlv Vector
                        pixelDataPosition = lastDicomTagPosition;
                    }

                    // Only elements read after this one get UTF-8, through setEncoding on each new
                    // element; earlier ones keep ISO 8859-1.
                    if (t.getTag() == 0x80005 && "ISO_IR 192".equals(t.getString())) {//utf-8 encoding
                        charSet = Charsets.UTF_8;
                    }
                    // Compressed syntaxes are still read as explicit little endian and only raise
                    // a flag; an unknown UID keeps the encoding already in force.
                    if (currentTag == 131088) {
                        if (t.getString().equals("1.2.840.10008.1.2")) {
                            this.dataSetEndianness = Endianness.LITTLE_ENDIAN_IMPLICIT;
                        } else if (t.getString().equals("1.2.840.10008.1.2.1")) {
                            this.dataSetEndianness = Endianness.LITTLE_ENDIAN_EXPLICIT;
                        } else if (t.getString().equals("1.2.840.10008.1.2.2")) {
                            this.dataSetEndianness = Endianness.BIG_ENDIAN_EXPLICIT;
                        } else if (t.getString().startsWith("1.2.840.10008.1.2.5")) {
                            // RLE encoding is read as little endian explicit
                            this.dataSetEndianness = Endianness.LITTLE_ENDIAN_EXPLICIT;
                            rle = true;
                        } else if (DicomUtilities.isJpegTransferSyntax(t.getString())) {
                            // JPEG encoding is read as little endian explicit
                            this.dataSetEndianness = Endianness.LITTLE_ENDIAN_EXPLICIT;
                            jpeg = true;
                        } else if (DicomUtilities.isJpeg2000TransferSyntax(t.getString())) {
                            // JPEG 2000 encoding is read as little endian explicit
                            this.dataSetEndianness = Endianness.LITTLE_ENDIAN_EXPLICIT;
                            jpeg2000 = true;
                        }
                    }
                    // the TLV is kept in the Vector
                    if (!((t.group == 0) || (currentTag == DicomTlvTags.ATTRIBUTE_TAG_PIXEL_DATA))) {
                        // Group 0 elements and the pixel data are read past but not stored, so the
                        // header never holds pixel bytes.
                        tlv.addElement(t);
                        tlvMap.put(currentTag, t);
                    }
                    // we need the position of the file pointer
                    if (stream.getFilePointer() == fileLength) {
                        // the end of file is reached
                        recreateSplittedSequences();
                        // The end of file must fall exactly on an element boundary to count as
                        // success; split sequences are regrouped just before this return.
                        return pixelDataPosition;
                    }
                    t = new dicomTLV(startTransferSyntax);
                    t.setEncoding(charSet);
                    lastDicomTagPosition = stream.getFilePointer();
                    // A failed or invalid read breaks the loop and reaches the throw below.
                    if (!t.retrieveTLV(stream, tlv, this.dataSetEndianness, true) || !t.isValid()) {
                        break;
                    }
                }
                throw new IOException("Impossible to read TLV " + t.toHex());
            } else {
                throw new IOException("Impossible to read TLV");
            }
        } catch (IOException e) {
            // IOExceptions pass through unchanged; anything else is logged with the tag being
            // processed and wrapped in a new IOException.
            throw e;
        } catch (Throwable t) {
            if(currentTag != Integer.MIN_VALUE) {
                LOGGER.error("Failed to parse dicom header.  Current Tag=" + DicomTlvTags.tagToString(currentTag), t);
            } else {
                LOGGER.error("Failed to parse dicom header.", t);
            }
            throw new IOException(t.toString());
        } finally {
            modified();
        }
    }

    /**
     * Determines the transfer syntax.
     *
     * @param raf   The DICOM file.
     * @return -1 in case of failure, transfer syntax number otherwise
     */
    @SuppressWarnings("unused")
    public static int getTransferSyntax(RandomAccessFile raf) {
        // Same probe as getTransferSyntaxEndianness, returning the encoding's numeric value from
        // getValue, or -1 where that method gives UNDEFINED; it also overwrites the static start
        // syntax in the marker branch and leaves the file pointer in the same places.
        try {
            if (raf.length() == 0) {
                return -1;
            }

            raf.seek(0);
            String preamble = "";
            if (raf.length() >= 132) {
                raf.skipBytes(128);
                byte[] dicmTag = new byte[4];
                for (int i = 0; i < 4; i++) {
                    dicmTag[i] += raf.readByte();
                }
                preamble = new String(dicmTag);
            }
            if ("DICM".equals(preamble)) {
                long beforeGroup = raf.getFilePointer();
                int groupValue = new dicomTLV().readTwo(raf, Endianness.LITTLE_ENDIAN_IMPLICIT);
                if (groupValue > 8 || groupValue % 2 != 0) {
                    raf.seek(beforeGroup);
                    return -1;
                }
                new dicomTLV().readTwo(raf, Endianness.LITTLE_ENDIAN_IMPLICIT);
                //assume first tlv was in 0002 group and transfer syntax is in this group:
                byte[] vr = new byte[2];
                raf.readFully(vr);
                raf.seek(beforeGroup);
                if ((vr[0] >= 'A') && (vr[0] <= 'Z') && (vr[1] >= 'A') && (vr[1] <= 'Z')) {
                    startTransferSyntax = Endianness.LITTLE_ENDIAN_EXPLICIT;
                    return Endianness.LITTLE_ENDIAN_EXPLICIT.getValue();
                }
                startTransferSyntax = Endianness.LITTLE_ENDIAN_IMPLICIT;
                return Endianness.LITTLE_ENDIAN_IMPLICIT.getValue();
            }
            raf.seek(0);
            Endianness syntax = Endianness.LITTLE_ENDIAN_IMPLICIT;
            int groupValue = new dicomTLV().readTwo(raf, syntax);
            int subgroupValue = new dicomTLV().readTwo(raf, syntax);
            if (groupValue > 8) {
                // group number is huge = endianness is switched ?
                raf.seek(0);
                syntax = Endianness.BIG_ENDIAN_EXPLICIT;
                groupValue = new dicomTLV().readTwo(raf, syntax);
                subgroupValue = new dicomTLV().readTwo(raf, syntax);
            }
            //group is still huge: we don't deal with this
            if (groupValue > 8) {
                raf.seek(0);
                return -1;
            }
            //In big endian, assume vr is explicit
            if (syntax == Endianness.BIG_ENDIAN_EXPLICIT) {
                raf.seek(0);
                return syntax.getValue();
            }
            byte[] vr = new byte[2];
            raf.readFully(vr);
            if ((vr[0] >= 'A') && (vr[0] <= 'Z') && (vr[1] >= 'A') && (vr[1] <= 'Z')) {
                raf.seek(0);
                return Endianness.LITTLE_ENDIAN_EXPLICIT.getValue();
            }
            raf.seek(0);
            return Endianness.LITTLE_ENDIAN_IMPLICIT.getValue();
        } catch (Throwable e) {
            LOGGER.error("PositionaspecifyTLV seek error " + e.getMessage(), e);
        }
        return -1;
    }

    /**
     * Scans element by element as fillThisDicomHeader does, but keeps nothing itself and returns
     * the offset where the first element with exactly this tag starts, or -1 once the end is
     * reached. It uses the probed encoding throughout and does not switch on the transfer syntax
     * element; an unreadable element throws.
     */
    public static long findPositionOfTLV(RandomAccessFile stream, int dicomTag) throws IOException {
        long lastDicomTagPosition = -1;
        try {
            Endianness trSyntax = getTransferSyntaxEndianness(stream);
            if (trSyntax == Endianness.UNDEFINED) {
                throw new IOException("No transfer syntax found");
            }
            Vector<dicomTLV> tlv = new Vector<>();
            long fileLength = stream.length();
            if (stream.getFilePointer() == fileLength) {
                return -1;
            }
            dicomTLV t = new dicomTLV(startTransferSyntax);
            lastDicomTagPosition = stream.getFilePointer();
            if (t.retrieveTLV(stream, tlv, trSyntax, true) && t.isValid()) {
                while (true) {
                    int tag = t.getTag();
                    if (tag == dicomTag) {
                        return lastDicomTagPosition;
                    }

                    // we need the position of the file pointer
                    if (stream.getFilePointer() == fileLength) {
                        // the end of file is reached
                        return -1;
                    }
                    t = new dicomTLV(startTransferSyntax);
                    lastDicomTagPosition = stream.getFilePointer();
                    if (!t.retrieveTLV(stream, tlv, trSyntax, true) || !t.isValid()) {
                        break;
                    }
                }
                throw new IOException("Impossible to read TLV");
            } else {
                throw new IOException("Impossible to read TLV");
            }
        } catch (IOException e) {
            throw e;
        } catch (Throwable t) {
            throw new IOException(t.toString());
        }
    }

    /**
     * One dump line per top-level element, each followed by a newline.
     */
    @Override
    public String toString() {
        String res = "";
        int i;
        for (i = 0; i < tlv.size(); i++) {
            res += tlv.elementAt(i).dumpToString();
            res += "\n";
        }
        return res;
    }

    public String[] toStrings() {
        String[] res = new String[tlv.size()];
        int i;
        for (i = 0; i < tlv.size(); i++) {
            res[i] = tlv.elementAt(i).dumpToString();
        }
        return res;
    }

    /**
     * Space-separated summary of five top-level values: the patient name and patient id written by
     * updateDicomHeaderWithWorklist and writePrimaryidentifier, the modality, the study date and
     * the series UID; a missing value leaves an empty field.
     */
    public String toLimitedString() {
        String res = "";
        res += getTLV(1048592).getString() + " ";
        res += getTLV(1048608).getString() + " ";
        res += getTLV(524384).getString() + " ";
        res += getTLV(524320).getString() + " ";
        res += getTLV(2097166).getString();
        return res;
    }

    /**
     * Updates the map, counts a modification and then inserts in sorted position; an element with
     * the same tag is replaced in both collections.
     */
    public boolean addATLV(dicomTLV t) {
        tlvMap.put(t.getTag(), t);
        modified();
        return addATLV(t, tlv);
    }

    /**
     * Fast path: appends when the list is empty or the new tag sorts after the last one.
     * Otherwise inserts before the first larger tag, or replaces an equal tag (the last one too).
     */
    public static boolean addATLV(dicomTLV t, Vector<dicomTLV> tlv) {
        // Example with tags (8,16), (8,32), (16,16): adding (8,24) misses the fast path, passes
        // (8,16) and is inserted before (8,32); adding (16,16) again equals the last tag, so the
        // scan replaces it at index 2. Only the first element with an equal tag is replaced, and
        // true is returned on every path.
        dicomTLV dt = null;
        if (tlv.isEmpty() || !t.amIBeforeThisTag(tlv.lastElement().getTag()) && tlv.lastElement().getTag() != t.getTag()) {
            tlv.addElement(t);
            return true;
        }

        for (int i = 0; i < tlv.size(); i++) {
            dt = tlv.elementAt(i);
            if (dt.group >= t.group) {
                if (dt.group != t.group) {
                    tlv.insertElementAt(t, i);
                    return true;
                }
                if (dt.sgroup == t.sgroup) {
                    tlv.setElementAt(t, i);
                    return true;
                }
                if (dt.sgroup > t.sgroup) {
                    tlv.insertElementAt(t, i);
                    return true;
                }
            }
        }
        tlv.addElement(t);
        return true;
    }

    /**
     * Removes every element with the same tag at top level, plus its map entry; nested copies are
     * untouched.
     */
    public boolean removeTLV(dicomTLV t) {
        tlvMap.remove(t.getTag());
        modified();
        return removeTLVFromVector(t, tlv);
    }

    private static boolean removeTLVFromVector(final dicomTLV t, List<dicomTLV> tlv) {
        VectorUtilities.removeIf(tlv, new Condition<dicomTLV>() {
            @Override
            public boolean test(dicomTLV object) {
                return object.getTag() == t.getTag();
            }

        });
        return true;
    }

    /**
     * Returns true whether or not anything was removed.
     */
    public boolean removeTLV(int tag) {
        removeTLV(dicomTLV.getTagGroup(tag), dicomTLV.getTagSubGroup(tag));
        return true;
    }

    /**
     * Linear scan at top level only; each match removes the map entry and counts a modification.
     */
    void removeTLV(int group, int subgroup) {
        dicomTLV t = null;
        if (tlv != null) {
            for (int i = 0; i < tlv.size(); i++) {
                t = tlv.elementAt(i);
                if ((t.group == group) && (t.sgroup == subgroup)) {
                    tlv.removeElementAt(i);
                    tlvMap.remove(DicomTlvTags.computeTag(group, subgroup));
                    modified();
                }
            }
        }
    }

    public int removeTLVRecursive(int tag) {
        return removeTLVRecursive(dicomTLV.getTagGroup(tag), dicomTLV.getTagSubGroup(tag));
    }

    /**
     * The map entry goes first; the returned count covers the top level and, when
     * isCurrentInstanceTMRorBigger() holds, every nested item.
     */
    int removeTLVRecursive(int g, int sg) {
        Object o = tlvMap.remove(DicomTlvTags.computeTag(g, sg));
        if (o != null) {
            modified();
        }
        return removeTLVrecursive(g, sg, tlv);
    }

    /**
     * The i-- after a removal makes the loop revisit the index now holding the next element.
     * Matching elements are removed without looking inside them; only non-matching elements are
     * searched, and only under the instance flag.
     */
    private int removeTLVrecursive(int g, int sg, Vector<dicomTLV> tlvs) {
        int i;
        int nbTLVremoved = 0;
        dicomTLV t = null;
        int k;
        if (tlvs != null) {
            for (i = 0; i < tlvs.size(); i++) {
                t = tlvs.elementAt(i);
                if ((t.group == g) && (t.sgroup == sg)) {
                    tlvs.removeElementAt(i--);
                    nbTLVremoved++;
                } else if (thisLorratecApplication.isCurrentInstanceTMRorBigger()) {
                    try {
                        if ((t.relatedTLV != null) && !t.relatedTLV.isEmpty()) {
                            for (k = 0; k < t.relatedTLV.size(); k++) {
                                nbTLVremoved += removeTLVrecursive(g, sg, t.relatedTLV.elementAt(k));
                            }
                        }
                    } catch (Throwable e) {
                        LOGGER.error("Failed to remove TLV", e);
                    }
                }
            }
        }
        return nbTLVremoved;
    }

    /**
     * Removes every top-level element whose group lies from repGroup through repGroup+30, odd
     * groups included, unlike getRepeatingGroupTLVs; j-- rechecks the index after each removal.
     */
    public void removeAllRepeatingGroupTLVs(int repGroup) {
        for (int j = 0; j < tlv.size(); j++) {
            dicomTLV t = tlv.elementAt(j);
            int group = t.getGroup();
            if ((group < repGroup) || (group > repGroup + 30)) {
                continue;
            }

            tlv.removeElementAt(j);
            j--;
            modified();
            tlvMap.remove(t.getTag());
        }
    }

    /**
     * Replaces the element rather than editing it: every copy of the tag goes, then a new element
     * built from the 2-byte value is inserted in sorted order.
     */
    public void modifyTLV(int tag, short newValue) {
        removeTLV(tag);
        dicomTLV w = new dicomTLV();
        w.createFromShort(tag, newValue);
        addATLV(w);
    }

    /**
     * Same as the short form, but the new element is built from the text by createFromString and
     * no padding step is applied.
     */
    public void modifyTLV(int tag, String newValue) {
        removeTLV(tag);
        dicomTLV w = new dicomTLV();
        w.createFromString(tag, newValue);
        addATLV(w);
    }

    /**
     * Removes the foreign private blocks.
     */
    public void makeADiet() {
        //remove unreadable private tags
        for (int i = tlv.size() - 1; i >= 0; i--) {
            // Walks backwards so removals only shift elements already visited. Only odd groups are
            // considered, and within them only creator elements, whose subgroup is below 0x100;
            // each such creator's whole block is dropped unless it belongs to this application.
            dicomTLV t = tlv.elementAt(i);
            if ((t.getGroup() % 2) != 1) {
                continue;
            }
            if (t.getSubGroup() >= 0x100) {
                // the TLV is not a private creator
                continue;
            }
            removeNonLorratecPrivateBlockElements(t);
        }
    }

    @Override
    public String getCategory() {
        return "dicomheader";
    }

    /**
     * propertyDescription is a flat list of group/subgroup pairs read from position on. At exactly
     * the end this header itself is the value; a single leftover number cannot form a pair and
     * throws PropertiesException; otherwise the pairs are resolved against the top-level elements.
     */
    @Override
    public Object getPropertyValue(int[] propertyDescription, int position) throws PropertiesException {
        if (position == propertyDescription.length) {
            return this;
        } else if ((position + 1) == propertyDescription.length) {
            throw new PropertiesException(this, propertyDescription);
        }
        return getPropertyValue(propertyDescription, position, getTlvs());
    }

    /**
     * Example {g1, s1, g2, s2}: finds (g1,s1) here; if it is a sequence with items and another
     * pair remains, (g2,s2) is searched in its first item only. The last element found gives the
     * string value, and a path that ends on a sequence returns that element's own value string.
     * Null when a step is missing.
     */
    private static String getPropertyValue(int[] propertyDescription, int position, Vector<dicomTLV> tlvs) {
        dicomTLV t = findTLVInVector(propertyDescription[position++], propertyDescription[position++], tlvs);
        if (t != null) {
            Vector<Vector<dicomTLV>> relatedTLV = t.getRelatedTLV();
            if ((relatedTLV == null) || relatedTLV.isEmpty() || (propertyDescription.length < (position + 2))) {
                return t.getValueAsString();
            }
            Vector<dicomTLV> item = relatedTLV.firstElement();
            return getPropertyValue(propertyDescription, position, item);
        }
        return null;
    }

    /**
     * Deep-copies each top-level element through dicomTLV.clone and rebuilds the map. Only
     * hidenSequencesSplitted is carried over; encoding, compression and corruption flags, the
     * counter and the original patient id get fresh defaults.
     */
    @Override
    public Object clone() {
        dicomHeader newHeader = new dicomHeader();
        newHeader.hidenSequencesSplitted = hidenSequencesSplitted;
        if (tlv != null) {
            newHeader.tlv = new Vector<>(tlv.size());
            newHeader.tlvMap = new HashMap<>();
            for (int i = 0; i < tlv.size(); i++) {
                dicomTLV elt = tlv.elementAt(i);
                dicomTLV clone = (dicomTLV) elt.clone();
                newHeader.tlv.addElement(clone);
                newHeader.tlvMap.put(clone.getTag(), clone);

            }
        }
        return newHeader;
    }

    /**
     * Transfers a dicomTLV
     *
     * @param in  the dicomHeader to get the dicomTLV
     * @param tag int
     */
    public void transferTextTLV(dicomHeader in, int tag) {
        // Unlike transferTLV, a tag missing from the source is not skipped: getTLV returns an
        // empty element whose clone is added anyway. The clone goes through makeItEven before
        // insertion.
        dicomTLV t = in.getTLV(tag);
        dicomTLV t2 = (dicomTLV) t.clone();
        t2.makeItEven();
        addATLV(t2);
    }

    /**
     * Transfers a dicomTLV
     *
     * @param in  the dicomHeader to get the dicomTLV
     * @param tag int
     */
    public void transferTLV(dicomHeader in, int tag) {
        // Copies a clone only when the source holds the tag at top level, replacing any element
        // with that tag here.
        dicomTLV t = in.findATLV(tag);
        if (t != null) {
            dicomTLV t2 = (dicomTLV) t.clone();
            addATLV(t2);
        }
    }

    /**
     * Adds the source's own element objects, not clones, so both headers then share them and an
     * edit made through one header shows in the other.
     */
    public void transferTLVByGroup(dicomHeader in, int group) {
        Vector<dicomTLV> dicomTLVVector = in.getTLVsOfGroup(group);

        for (dicomTLV dicomTlv : dicomTLVVector) {
            addATLV(dicomTlv);
        }
    }

    /**
     * Replaces any element with the same tag; the static helper does the sorted insert, and the
     * map and counter are updated here.
     */
    public void addTextTLV(int tag, String text) {
        dicomTLV t = addTextTLV(tag, text, tlv);
        tlvMap.put(tag, t);
        modified();
    }

    /**
     * Checks the map only, so a tag present just inside a sequence still gets a top-level element.
     */
    public void addTextTLVIfNotPresent(int tag, String text) {
        if (!tlvMap.containsKey(tag)) {
            addTextTLV(tag, text);
        }
    }

    public void writePersonIdentifiers(PersonIdentifiers personIdentifiers) {
        writePrimaryidentifier(personIdentifiers.getPrimaryIdentifier());
        writeOtherIdentifiers(personIdentifiers.getOtherPatientIds());
    }

    /**
     * Writes the id value, the issuer namespace when set, and an issuer sequence when the issuer
     * has an OID, each replacing existing elements with the same tag. Null and internal
     * identifiers write nothing; without a namespace an older namespace element stays in place.
     */
    public void writePrimaryidentifier(PersonIdentifier identifier) {
        if ((identifier == null) || identifier.isInternal()) {
            return;
        }
        dicomTLV pid = dicomHeader.addTextTLV(1048608, identifier.getValue(), tlv);
        tlvMap.put(1048608, pid);
        if (identifier.getIssuerObject().namespace != null) {
            dicomTLV issuerNameSpace = dicomHeader.addTextTLV(1048609, identifier.getIssuerObject().namespace, tlv);
            tlvMap.put(1048609, issuerNameSpace);
        }
        dicomTLV issuerSeq = writeIssuerSeq(identifier);
        if (issuerSeq != null) {
            addATLV(issuerSeq);
        }
        modified();
    }

    /**
     * Builds one sequence with an item per identifier that is neither blank nor internal; each
     * item holds id, namespace when not empty, and issuer sequence, appended in ascending tag
     * order so binary search works inside the item. The finished sequence replaces any existing
     * one. Nothing is written for an empty list or one of only internal ids, while a list whose
     * external ids are all blank gives a sequence with no items.
     */
    public void writeOtherIdentifiers(List<PersonIdentifier> identifiers) {
        if (identifiers.isEmpty()) {
            return;
        }
        if (!identifiers.stream().anyMatch(personIdentifier -> !personIdentifier.isInternal())) {
            return;
        }
        dicomTLV opids = new dicomTLV();
        opids.setTag(1052674);
        Vector<Vector<dicomTLV>> subsequence = new Vector<>();
        opids.relatedTLV = subsequence;
        IssuerManager issuerManager = IssuerManager.getInstance();
        for (PersonIdentifier identifier : identifiers) {
            if (StringUtils.isBlank(identifier.getValue()) || identifier.isInternal()) {
                continue;
            }
            Vector<dicomTLV> opid = new Vector<>();
            Issuer issuer = identifier.getIssuerObject();
            opid.addElement(new dicomTLV(1048608, identifier.getValue().getBytes(StandardCharsets.UTF_8)));
            if (StringUtils.isNotEmpty(issuer.namespace)) {
                opid.addElement(new dicomTLV(1048609, issuer.namespace.getBytes(StandardCharsets.UTF_8)));
            }
            dicomTLV issuerSeq = writeIssuerSeq(identifier);
            if (issuerSeq != null) {
                opid.addElement(issuerSeq);
            }
            // Unless other patient ids are rejected, an identifier whose issuer matches the
            // configured other-id issuer is also written to the single-value tag 1052672, which
            // addOtherIdentifier reads back; with several matches the last one stays.
            if (!issuerManager.isRejectOtherPatientId()) {
                if (Issuer.compare(issuerManager.getOtherPatientIdIssuer(), identifier.getIssuerObject())) {
                    tlvMap.put(1052672, addTextTLV(1052672, identifier.getValue(), tlv));
                    modified();
                }
            }
            opids.relatedTLV.add(opid);
        }
        addATLV(opids);
    }

    /**
     * The item holds the OID and the fixed type "ISO" in ascending tag order; without an OID no
     * sequence is built, and null tells callers to add nothing.
     */
    private dicomTLV writeIssuerSeq(PersonIdentifier personIdentifier) {
        Vector<dicomTLV> tlv = new Vector<>();
        String networkType = "ISO";
        Issuer issuer = personIdentifier.getIssuerObject();
        if (!StringUtils.isEmpty(issuer.oid)) {
            tlv.addElement(new dicomTLV(4194354, issuer.oid.getBytes(StandardCharsets.UTF_8)));
            tlv.addElement(new dicomTLV(4194355, networkType.getBytes(StandardCharsets.UTF_8)));
            return createTlvSequence(1048612, tlv);
        }
        return null;
    }

    /**
     * Works on any vector and touches neither map nor counter, so callers acting on a header
     * update the map themselves, as the instance wrappers do.
     */
    public static dicomTLV addTextTLV(int tag, String text, Vector<dicomTLV> tlv) {
        dicomTLV t = new dicomTLV();
        t.createFromString(tag, text);
        t.makeItEven();
        addATLV(t, tlv);
        return t;
    }

    public void addUidTLV(int tag, String text) {
        dicomTLV t = addUidTLV(tag, text, tlv);
        tlvMap.put(tag, t);
        modified();
    }

    /**
     * Same as addTextTLV except that the value goes through trailWithNull instead of makeItEven.
     */
    public static dicomTLV addUidTLV(int tag, String text, Vector<dicomTLV> tlv) {
        dicomTLV t = new dicomTLV();
        t.createFromString(tag, text);
        t.trailWithNull();
        addATLV(t, tlv);
        return t;
    }

    /**
     * Builds a detached sequence whose single item is the given vector itself; the caller decides
     * where to insert it, and the vector should already be sorted.
     */
    public static dicomTLV createTlvSequence(int tag, Vector<dicomTLV> intoTlv) {
        dicomTLV tlv = new dicomTLV();
        tlv.setTag(tag);
        Vector<Vector<dicomTLV>> subsequence = new Vector<>();
        subsequence.addElement(intoTlv);
        tlv.relatedTLV = subsequence;
        return tlv;
    }

    /**
     * Inserts a sequence with no items, replacing any element with that tag and discarding its
     * items.
     */
    public dicomTLV addSequenceTlv(int tag) {
        dicomTLV t = addSequenceTlv(tag, tlv);
        tlvMap.put(tag, t);
        modified();
        return t;

    }

    /**
     * Checks the map only, so just the top level counts as present.
     */
    public void addSequenceTlvIfNotPresent(int tag) {
        if (!tlvMap.containsKey(tag)) {
            addSequenceTlv(tag);
        }
    }

    public static dicomTLV addSequenceTlv(int tag, Vector<dicomTLV> intoTlv) {
        dicomTLV tlv = new dicomTLV();
        tlv.setTag(tag);
        Vector<Vector<dicomTLV>> subsequence = new Vector<>();
        tlv.relatedTLV = subsequence;
        addATLV(tlv, intoTlv);
        return tlv;
    }

    /**
     * Called twice around the pixel data: with beforePixelData true it drops unexportable elements
     * (changing this header), adjusts each value for its VR, writes the meta header and then the
     * elements that amIBeforeThisTag places before the pixel data tag; with false it writes the
     * remaining elements. Groups below 8 are never written here, the meta group coming from
     * writeMetaHeader. The second pass needs a non-empty header and writes nothing when the last
     * element is placed before the pixel data.
     */
    public void writeToDicomFile(OutputStream fos, int valueRep, int lengthRep, boolean beforePixelData) {
        int i;

        if (!beforePixelData) {// the pixeldata is the last element of the
            // file
            if (tlv.get(tlv.size() - 1).amIBeforeThisTag(DicomTlvTags.ATTRIBUTE_TAG_PIXEL_DATA)) {
                return;
            }
        }

        if (beforePixelData) {
            removeUnexportableTlvs();
            for (i = 0; i < tlv.size(); i++) {
                dicomTLV t = tlv.elementAt(i);
                t.adjustValueForVR(tlv);
            }
            writeMetaHeader(valueRep, fos);
        }
        for (i = 0; i < tlv.size(); i++) {
            dicomTLV t = tlv.elementAt(i);
            if ((t.amIBeforeThisTag(DicomTlvTags.ATTRIBUTE_TAG_PIXEL_DATA) && beforePixelData)
                    || ((!t.amIBeforeThisTag(DicomTlvTags.ATTRIBUTE_TAG_PIXEL_DATA)) && (!beforePixelData))) {
                // Lengths are computed for every element in the pass, including those below group
                // 8 that are then not written.
                t.calculateValueLength(valueRep, lengthRep, this);
                if (t.group >= 8) {
                    t.writeToDicomFile(valueRep, lengthRep, fos, this);
                }
            }
        }
    }

    /**
     * Gathers SOP class, SOP instance and transfer syntax for the meta header; an OT image without
     * SOP class gets a fixed class UID, which is stored in this header too.
     */
    private void writeMetaHeader(int vrRep, OutputStream fos) {
        String sopClass = getTLV(524310).getString();
        String modality = (String) getTlvValue(524384);
        if (sopClass.isEmpty() && ((modality != null) && "OT".equals(modality))) {
            sopClass = "1.2.840.10008.5.1.4.1.1.7";
            this.addUidTLV(524310, sopClass);
        }
        String sopInst = getTLV(524312).getString();
        String transferSyntax = getTLV(131088).getValueAsString();
        writeMetaHeader(vrRep, fos, sopClass, sopInst, transferSyntax);
    }

    /**
     * Builds a separate header for group 2 from version bytes, SOP class, instance, transfer
     * syntax and the implementation UID and version name. vrRep 1 declares the implicit little
     * endian UID; vrRep 0 turns an implicit source syntax into explicit little endian; otherwise
     * the source UID is kept. The output is 128 zero bytes, "DICM", then each meta element in
     * explicit VR.
     */
    void writeMetaHeader(int vrRep, OutputStream fos, String sopClass, String sopInst, String transSyntaxUid) {
        try {
            dicomHeader metaHeader = new dicomHeader();
            dicomTLV t = null;
            int i;
            if (StringUtils.isEmpty(transSyntaxUid)) {
                transSyntaxUid = "1.2.840.10008.1.2.1";
                LOGGER.warn("Transfer syntax was not present for SOP Instance {}. It has been set to {}", sopInst, "1.2.840.10008.1.2.1");
            }

            metaHeader.addTextTLV(131073, "\0\1");
            metaHeader.addUidTLV(131074, sopClass);
            metaHeader.addUidTLV(131075, sopInst);
            if (vrRep == 1) {
                metaHeader.addUidTLV(131088, "1.2.840.10008.1.2");
            } else if (vrRep == 0 && transSyntaxUid.equals("1.2.840.10008.1.2")) {
                metaHeader.addUidTLV(131088, "1.2.840.10008.1.2.1");
            } else {
                metaHeader.addUidTLV(131088, transSyntaxUid);
            }

            metaHeader.addUidTLV(131090, DicomUtilities.getImplementationClassUid());
            metaHeader.addTextTLV(131091, DicomUtilities.getImplementationVersionName());

            // The group length sums, over elements whose non-value length is not 0, that length
            // plus the value length; it is computed before the length element itself is added, so
            // that element is not counted.
            int groupLen = 0;
            for (i = 0; i < metaHeader.tlv.size(); i++) {
                t = metaHeader.tlv.elementAt(i);
                int tmpLen = t.calculateNonValueLength(0, this);
                if (tmpLen == 0) {
                    continue;
                }
                groupLen += tmpLen;
                groupLen += t.calculateValueLength(0, 0, this);
            }

            // group length of the meta header
            t = new dicomTLV(0, dicomTLV.makeA4Byte(groupLen));
            // Built with tag 0 and then moved to group 2, giving the group length element at
            // subgroup 0, which sorted insertion places first.
            t.group = 2;
            t.calculateValueLength(0, 0, this);
            metaHeader.addATLV(t);
            byte[] dcmPreamble = new byte[128];
            Arrays.fill(dcmPreamble, (byte) 0);
            fos.write(dcmPreamble);
            fos.write("DICM".getBytes());
            for (i = 0; i < metaHeader.tlv.size(); i++) {
                metaHeader.tlv.elementAt(i).writeToDicomFileExplicitVR(0, fos, this);
            }
            return;
        } catch (IOException e) {
            // An IO failure is logged and the caller's stream is closed; nothing is thrown.
            LOGGER.error("IO problem", e);
            try {
                fos.close();
            } catch (Exception ee) {
                LOGGER.error("Failed to close stream", ee);
            }
        }
    }

    /**
     * Looks up an element in this application's private block: the tag's subgroup is the offset
     * inside the block, the block number is the creator's slot, and the real subgroup is block *
     * 256 + offset. Example: a creator in slot 0x10 and offset 5 give subgroup 4101 (0x1005).
     */
    public dicomTLV getLorratecPrivateTLV(int tag) {
        return getLorratecPrivateTLV(dicomTLV.getTagGroup(tag), dicomTLV.getTagSubGroup(tag), tlv);
    }

    //tlv parameter injected such that this can be used where the object is not this.
    private static dicomTLV getLorratecPrivateTLV(int group, int sgroup, Vector<dicomTLV> tlv) {
        //check if the private block exists for this group
        int block = getLorratecPrivateBlockNumber(group, tlv);
        // Block 0 means no creator was found, since slots start at 0x10.
        if (block == 0) {
            return null;
        }
        return findTLVInVector(group, block * 256 + sgroup, tlv);
    }

    /**
     * get the TLV for that private tag.
     *
     * @param tag              int
     * @param groupCreatorId   String
     * @param tlvs             Vector
     * @return dicomTLV
     */
    public static dicomTLV getThirdPartyPrivateTLV(int tag, String groupCreatorId, Vector<dicomTLV> tlvs) {
        // Same block arithmetic as the own-block lookup, for any creator string; null when that
        // creator is absent from the group.
        int group = dicomTLV.getTagGroup(tag);
        int subGroup = dicomTLV.getTagSubGroup(tag);
        int block = getPrivateBlockNumber(group, tlvs, groupCreatorId);
        if (block == 0) {
            return null;
        }
        return findTLVInVector(group, block * 256 + subGroup, tlvs);
    }

    /**
     * True only for an odd group holding this application's creator.
     */
    public static boolean isLorratecPrivateGroup(int group, Vector<dicomTLV> tlv) {
        if ((group % 2) == 0) {
            return false;
        }
        int block = getLorratecPrivateBlockNumber(group, tlv);
        if (block == 0) {
            return false;
        }
        return true;
    }

    private static int getLorratecPrivateBlockNumber(int group, Vector<dicomTLV> tlvs) {
        return getPrivateBlockNumber(group, tlvs, LORRATEC_PRIVATE_GROUP_ID);
    }

    /**
     * Tries creator slots 0x10 through 0xFF, each by binary search, and returns the first whose
     * trimmed value equals the id ignoring case; 0 means none, as 0 is never a slot.
     */
    private static int getPrivateBlockNumber(int group, Vector<dicomTLV> tlvs, String groupCreatorId) {
        int sgroup;
        dicomTLV t;
        for (sgroup = 0x10; sgroup <= 0xff; sgroup++) {
            t = findTLVInVector(DicomTlvTags.computeTag(group, sgroup), tlvs);
            if (t != null) {
                if (t.getValueAsString().trim().equalsIgnoreCase(groupCreatorId)) {
                    return sgroup;
                }
            }
        }
        return 0;
    }

    /**
     * Adds a TLV to the own private block of its group.
     *
     * @param t
     * @param tlv
     * @return boolean
     */
    private static boolean addAPrivateTLV(dicomTLV t, Vector<dicomTLV> tlv) {
        // Wraps the single element into a block add; see addAPrivateBlock.
        int group = t.getGroup();
        Vector<dicomTLV> v = new Vector<>();
        v.addElement(t);
        return addAPrivateBlock(group, v, tlv);
    }

    /**
     * Adds TLVs to the own private block of the group, reserving the block if needed.
     *
     * @param group
     * @param toAdd
     * @param tlv
     * @return boolean
     */
    private static boolean addAPrivateBlock(int group, Vector<dicomTLV> toAdd, Vector<dicomTLV> tlv) {
        // Reuses this application's block in the group or reserves a new creator slot, then hands
        // the block number to setPrivateTLVBlock on each element before its sorted insert. When
        // reservation fails the block stays 0. True is returned on every path, and no map is
        // updated since this is static.
        dicomTLV t;
        int i;
        int block = getLorratecPrivateBlockNumber(group, tlv);
        if (block == 0) {
            block = reserveLorratecPrivateBlockNumber(group, tlv);
        }
        for (i = 0; i < toAdd.size(); i++) {
            t = toAdd.elementAt(i);
            t.setPrivateTLVBlock(block);
            addATLV(t, tlv);
        }
        return true;
    }

    /**
     * Adds a TLV to the own private block of its group.
     *
     * @param t
     * @return boolean
     */
    public boolean addAPrivateTLV(dicomTLV t) {
        // The map and counter are not updated for the inserted elements.
        return addAPrivateTLV(t, tlv);
    }

    /**
     * Removes the elements of the own private block of the group.
     *
     * @param group
     * @return the block number, 0 if there is none
     */
    public int removeTMPrivateBlockElements(int group) {
        // The map and counter are not updated for the removed elements.
        return removeTMPrivateBlockElements(group, tlv);
    }

    private static int removeTMPrivateBlockElements(int group, Vector<dicomTLV> tlv) {
        // Walks backwards over the sorted vector and removes the creator and elements whose
        // subgroup lies from block*256 through (block+1)*256; once a lower group is seen it
        // returns. The result is the block number, or 0 when this application has no creator in
        // the group.
        int block = getLorratecPrivateBlockNumber(group, tlv);
        if (block == 0) {
            return 0;
        }
        dicomTLV first = null;
        for (int i = tlv.size() - 1; i >= 0; i--) {
            // removeTLVFromVector drops every element sharing a tag, so the index can run past the
            // shrunken end and is then skipped.
            if (i > (tlv.size() - 1)) {
                continue;
            }
            first = tlv.elementAt(i);
            if (first.getGroup() == group) {
                if ((first.getSubGroup() == block)
                        || ((first.getSubGroup() >= (block * 256)) && (first.getSubGroup() <= ((block + 1) * 256)))) {
                    removeTLVFromVector(first, tlv);
                }
            }
            if (first.getGroup() < group) {
                return block;
            }
        }
        return block;
    }

    /**
     * Removes the creator element and every element in its block (subgroup high byte equals the
     * creator's subgroup), unless the creator value starts with "LORRATEC" or the creator is
     * subgroup 0.
     */
    private void removeNonLorratecPrivateBlockElements(dicomTLV allocator) {
        // Example: a creator at subgroup 0x11 matches itself and every subgroup whose high byte is
        // 0x11, that is 0x1100 to 0x11FF. Passed a block element instead of a creator, only
        // elements with its own tag match, since its high byte never equals its full subgroup.
        // Each removal updates the map and the counter, and the backward walk stops once groups
        // drop below the creator's.
        if (allocator.getValueAsString().startsWith("LORRATEC") || (allocator.getSubGroup() == 0)) {
            return;
        }
        dicomTLV first = null;
        for (int i = tlv.size() - 1; i >= 0; i--) {
            // Skips indices left past the end after removeTLVFromVector drops several elements at
            // once.
            if (i >= (tlv.size())) {
                continue;
            }
            first = tlv.elementAt(i);
            if (first.getGroup() == allocator.getGroup()) {
                if ((first.getSubGroup() == allocator.getSubGroup())
                        || (first.getSubGroup() >> 8 == allocator.getSubGroup())) {
                    removeTLVFromVector(first, tlv);
                    modified();
                    tlvMap.remove(first.getTag());
                }
            }
            if (first.getGroup() < allocator.getGroup()) {
                return;
            }
        }
    }

    /**
     * Return the visible block id in the private group.
     *
     * @param group
     * @param tlv
     * @return
     */
    private static int reserveLorratecPrivateBlockNumber(int group, Vector<dicomTLV> tlv) {
        // Takes the first free slot from 0x10 upward and writes this application's creator there;
        // with 0x10 and 0x11 taken it returns 0x12. When every slot up to 0xFF is taken it logs
        // and returns 0. No map is updated.
        int sgroup = 0x10;
        dicomTLV t = findTLVInVector(group, sgroup, tlv);
        if (t == null) {
            addTextTLV(DicomTlvTags.computeTag(group, sgroup), LORRATEC_PRIVATE_GROUP_ID, tlv);
            return sgroup;
        }
        while (t != null) {
            sgroup++;
            t = findTLVInVector(group, sgroup, tlv);
            if (sgroup > 0xff) {
                LOGGER.error("private group " + group + " is full");
                return 0;
            }
        }
        addTextTLV(DicomTlvTags.computeTag(group, sgroup), LORRATEC_PRIVATE_GROUP_ID, tlv);
        return sgroup;
    }

    int getNumberOfFrames() {
        // Frame count at top level, -1 when absent.
        dicomTLV t = findATLV(2621448);
        if (t == null) {
            return -1;
        }
        return t.getInt();
    }

    /**
     * Computes one frame's position by moving from the first frame's position along the slice
     * normal, trying three sources in turn: a frame increment pointer naming the offset list that
     * createMultiframeHeader writes, a uniform spacing, and per-frame functional groups
     * interpolated between the first and last items. The frame is the private frame index, or
     * instanceNumber when that is unknown. Null for one frame or less, no first position, or when
     * no source applies.
     */
    public float[] getImagePositionMultiFrame(int instanceNumber) {
        dicomTLV t = tlvMap.get(2621448);
        if (t == null) {
            return null;
        }
        int nbFrames = t.getInt();
        if (nbFrames <= 1) {
            return null;
        }
        float[] pos = getImagePositionSingleFrame();
        if ((pos == null) || (pos.length < 3)) {
            return null;
        }
        int index;
        PatientPosition3D firstFramePosition = new PatientPosition3D(pos[0], pos[1], pos[2]);
        PatientPosition3D zImageOrientation;
        // The normal is the cross product of the row and column directions; orientation
        // 1,0,0,0,1,0 gives (0,0,1), the same as the default used without orientation.
        float[] imageOrientation = getImageOrientation();
        if (imageOrientation != null) {
            PatientPosition3D xImageOrientation = new PatientPosition3D(imageOrientation[0], imageOrientation[1], imageOrientation[2]);
            PatientPosition3D yImageOrientation = new PatientPosition3D(imageOrientation[3], imageOrientation[4], imageOrientation[5]);
            zImageOrientation = xImageOrientation.crossProduct(yImageOrientation);
        } else {
            zImageOrientation = new PatientPosition3D(0, 0, 1);
        }
        t = tlvMap.get(2621449);

        if (t != null) {
            byte[] b = t.getValue();
            if ((b != null) && (b.length >= 4)) {
                // The pointer's first four bytes are read as group then subgroup; only a pointer
                // whose first tag is the offset list is used here.
                Endianness endinanness = getTransferSyntaxForGroup(dicomTLV.getTagGroup(t.group));
                int pgroup = dicomTLV.readTwo(b, 0, endinanness);
                int psgroup = dicomTLV.readTwo(b, 2, endinanness);
                if ((pgroup == dicomTLV.getTagGroup(805568524))
                        && (psgroup == dicomTLV.getTagSubGroup(805568524))) {
                    t = findATLV(pgroup, psgroup);
                    if (t != null) {
                        Vector decoded = LayerUtilities.decodeString(t.getString(), 1);
                        // At least one offset per frame is needed; offsets "0\2.5\5" and frame 2
                        // put the frame 5 units along the normal.
                        if ((decoded != null) && (decoded.size() >= nbFrames)) {
                            index = getIndexInMultiFrame();
                            if (index < 0) {
                                index = instanceNumber;
                            }
                            float offset = (Float) decoded.elementAt(index);
                            PatientPosition3D position = firstFramePosition.plus(zImageOrientation.multiply(offset));
                            return new float[]{(float) position.getX(), (float) position.getY(),
                                    (float) position.getZ()};
                        }
                    }
                }
            }
        }
        // Uniform spacing: frame 4 with spacing 1.5 lands 6.0 along the normal.
        t = tlvMap.get(1573000);
        if (t != null) {
            Float tempSpacing = (Float) t.getValueFromVR();
            if (tempSpacing != null) {
                index = getIndexInMultiFrame();
                if (index < 0) {
                    index = instanceNumber;
                }
                PatientPosition3D position = firstFramePosition.plus(zImageOrientation.multiply(index * tempSpacing));
                return new float[]{(float) position.getX(), (float) position.getY(), (float) position.getZ()};
            }
        }

        // Each per-frame item is expected to carry the nested position sequence; the first and
        // last items give the total span that the step divides.
        t = tlvMap.get(1375769136);
        if (t != null) {
            Vector<Vector<dicomTLV>> relatedTLV = t.getRelatedTLV();
            Vector<dicomTLV> firstImage = relatedTLV.get(0);
            Vector<dicomTLV> firstPlanePositionSeq = dicomTLV.findATLVInSequenceItem(2134291, firstImage).getRelatedTLV().get(0);

            Vector<Float> firstImagePosition = LayerUtilities.decodeString(firstPlanePositionSeq.get(0).getValueAsString(), 1);
            Vector<dicomTLV> lastImage = relatedTLV.get(relatedTLV.size() - 1);
            Vector<dicomTLV> lastPlanePositionSeq = dicomTLV.findATLVInSequenceItem(2134291, lastImage).getRelatedTLV().get(0);
            Vector<Float> lastImagePosition = LayerUtilities.decodeString(lastPlanePositionSeq.get(0).getValueAsString(), 1);
            PatientPosition3D offsetPosition = new PatientPosition3D(
                    lastImagePosition.get(0).doubleValue() - firstImagePosition.get(0).doubleValue(),
                    lastImagePosition.get(1).doubleValue() - firstImagePosition.get(1).doubleValue(),
                    lastImagePosition.get(2).doubleValue() - firstImagePosition.get(2).doubleValue());
            index = getIndexInMultiFrame();
            if (index < 0) {
                index = instanceNumber;
            }
            // The step is the total span divided by count - 1, so with 10 items spanning 9 mm
            // each step is 1 mm and frame 9 lands 9 mm from the first; a single item has no step.
            offsetPosition = offsetPosition.divide(Math.max(1, relatedTLV.size() - 1)).multiply(index);
            PatientPosition3D position = firstFramePosition.plus(offsetPosition);
            return new float[]{(float) position.getX(), (float) position.getY(), (float) position.getZ()};
        }

        return null;
    }

    /**
     * True only for the coded values "G-5191" or "F-10480"; false when the coded sequence cannot
     * be read.
     */
    public boolean isPatientGantryRelationshipFeetFirst() {
        DSRCodedEntryValue codedEntryValue = getCodedEntryValue();
        if ((codedEntryValue != null) && (codedEntryValue.getValue() != null)) {
            return "G-5191".equals(codedEntryValue.getValue())
                    || "F-10480".equals(codedEntryValue.getValue());
        } else {
            return false;
        }
    }

    /**
     * Null when readSequence reports nothing readable under the tag.
     */
    private DSRCodedEntryValue getCodedEntryValue() {
        DSRCodedEntryValue codedEntryValue = new DSRCodedEntryValue();
        if (codedEntryValue.readSequence(this, 5506068)) {
            return codedEntryValue;
        } else {
            return null;
        }
    }

    /**
     * Prefers the top-level element and falls back to a recursive search; the backslash-separated
     * string must decode to at least three floats, of which the first three are returned.
     */
    public float[] getImagePositionSingleFrame() {
        dicomTLV pos = getTLV(2097202);
        if (pos.getString().isEmpty()) {
            pos = getTLVRecursive(2097202);
        }
        if (pos.getString().isEmpty()) {
            return null;
        }
        Vector posV = LayerUtilities.decodeString(pos.getString(), 1);
        float frx = (Float) posV.elementAt(0);
        float fry = (Float) posV.elementAt(1);
        float frzbase = (Float) posV.elementAt(2);
        float[] res = {frx, fry, frzbase};
        return res;
    }

    /**
     * Multi-frame computation first; the plain stored position when that gives null.
     */
    public float[] getImagePosition(int instanceNumber) {
        float[] res = getImagePositionMultiFrame(instanceNumber);
        if (res == null) {
            res = getImagePositionSingleFrame();
        }
        return res;
    }

    public String getStudyDateAsString() {
        return (getTLVString(524320));
    }

    /**
     * Prefers the orientation inside the first item of the shared functional groups sequence, then
     * the top-level element, then a recursive search; at least six values are required, otherwise
     * null.
     */
    public float[] getImageOrientation() {
        dicomTLV pos = getTLV(2097207);
        dicomTLV shared = findATLV(1375769129);
        if ((shared != null) && (shared.getRelatedTLV() != null) && !shared.getRelatedTLV().isEmpty()) {
            Vector sequenceItem = shared.getRelatedTLV().get(0);
            dicomTLV planeOr = findTLVInVector(2134294, sequenceItem);
            if ((planeOr != null) && (planeOr.getRelatedTLV() != null) && !planeOr.getRelatedTLV().isEmpty()) {
                Vector sequenceItem1 = planeOr.getRelatedTLV().get(0);
                pos = findTLVInVector(2097207, sequenceItem1);
            }
        }
        if ((pos == null) || pos.getString().isEmpty()) {
            pos = getTLVRecursive(2097207);
        }
        if ((pos != null) && (!pos.getString().isEmpty())) {
            Vector posV = LayerUtilities.decodeString(pos.getString(), 1);
            if (posV.size() >= 6) {
                float[] f = new float[6];
                for (int i = 0; i < f.length; i++) {
                    f[i] = (Float) posV.elementAt(i);
                }
                return f;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Reuses the first image's header when keepOriginalMultiFrameHeader allows, copying the
     * instance UID held in its meta group into the element getSOPInstanceUID reads; otherwise a
     * header is built. Either way this application's private block in the frame-index group is
     * then removed.
     */
    public static dicomHeader getMultiframeHeader(Vector<dicomImage> images) {
        dicomHeader res = null;
        if (keepOriginalMultiFrameHeader(images)) {
            res = (dicomHeader) ((images.elementAt(0)).getDicomHeader()).clone();
            String uid = (String) res.getTlvValue(131075);
            if (uid != null) {
                res.addUidTLV(524312, uid);
            }
        } else {
            res = createMultiframeHeader(images);
        }
        if (res != null) {
            res.removeTMPrivateBlockElements(dicomTLV.getTagGroup(2686976));
        }
        return res;
    }

    /**
     * Clones the first image's header and sets the frame count to the number of images. When no
     * per-frame element can be reordered and a position exists, it writes a pointer to an offset
     * list and the list itself: Z positions 10, 12.5 and 15 give "0.0\2.5\5.0". Any Throwable
     * gives null.
     */
    private static dicomHeader createMultiframeHeader(Vector<dicomImage> images) {
        try {
            dicomImage baseImage = images.elementAt(0);
            dicomHeader res = (dicomHeader) (baseImage.getDicomHeader()).clone();
            res.addTextTLV(2621448, "" + images.size());
            if (res.adaptMultiFrame(images, res)) {
                return res;
            } else {
                if (res.findATLV(2097202) != null) {
                    res.removeTLV(805568524);
                    dicomTLV pointer = new dicomTLV(2621449,
                            getAttributeTag(805568524));

                    res.addATLV(pointer);
                    String offsets = "";
                    float firstPosZ = baseImage.getImagePositionZ();
                    for (int i = 0; i < images.size(); i++) {
                        dicomImage di = images.elementAt(i);
                        float newPosZ = di.getImagePositionZ();
                        float diffPosZ = newPosZ - firstPosZ;
                        offsets += diffPosZ + "\\";
                    }
                    // Drops the trailing backslash left by the loop.
                    offsets = offsets.substring(0, offsets.length() - 1);
                    res.addTextTLV(805568524, offsets);
                }
                return res;
            }
        } catch (Throwable t) {
            LOGGER.error("error", t);
        }
        return null;
    }

    /**
     * Packs a tag into four bytes, group then subgroup, each in makeA2Byte's byte order; used for
     * frame increment pointers.
     */
    private static byte[] getAttributeTag(int tag) {
        byte[] gr = dicomTLV.makeA2Byte(dicomTLV.getTagGroup(tag));
        byte[] sgr = dicomTLV.makeA2Byte(dicomTLV.getTagSubGroup(tag));
        byte[] tagB = new byte[4];
        tagB[0] = gr[0];
        tagB[1] = gr[1];
        tagB[2] = sgr[0];
        tagB[3] = sgr[1];
        return tagB;
    }

    /**
     * Returns the frame index stored in the private tag of a multi frame file.
     *
     * @return the frame index, -1 if unknown
     */
    public int getIndexInMultiFrame() {
        // Only looked up for more than one frame; -1 otherwise or when the private tag is missing.
        if (getNumberOfFrames() > 1) {
            dicomTLV t = getLorratecPrivateTLV(2686976);
            if (t != null) {
                return (Integer) t.getValueFromVR();
            }
        }
        return -1;
    }

    /**
     * Picks for each image its frame index, or its number when unknown, then reorders each listed
     * per-frame element to those frames. Every tag found, plus 1577059 when present and left
     * unchanged, goes into a frame increment pointer of four bytes per tag. False when none is
     * found, and the caller then falls back to the offset list.
     */
    private boolean adaptMultiFrame(Vector<dicomImage> images, dicomHeader res) {
        int[] frames = new int[images.size()];
        for (int i = 0; i < images.size(); i++) {
            dicomImage di = images.elementAt(i);
            int number = di.getDicomHeader().getIndexInMultiFrame();
            if (number >= 0) {
                frames[i] = number;
            } else {
                frames[i] = di.number;
            }
        }
        // the per frame attributes to adapt
        int[] tags = new int[]{5505040,
                5505056, 5505072, 5505104,
                5505120, 5505136, 5505152,
                5505168, 5505280,
                1577061};
        Vector modifiedTags = new Vector<>();
        for (int tag : tags) {
            if (res.adaptMultiFrame(frames, tag)) {
                modifiedTags.addElement(getAttributeTag(tag));
            }
        }
        dicomTLV t = res.findATLV(1577059);
        if (t != null) {
            modifiedTags.addElement(getAttributeTag(1577059));
        }
        if (modifiedTags.isEmpty()) {
            return false;
        }
        byte[] incrementPointer = new byte[4 * modifiedTags.size()];
        for (int i = 0; i < modifiedTags.size(); i++) {
            incrementPointer[4 * i] = ((byte[]) modifiedTags.elementAt(i))[0];
            incrementPointer[4 * i + 1] = ((byte[]) modifiedTags.elementAt(i))[1];
            incrementPointer[4 * i + 2] = ((byte[]) modifiedTags.elementAt(i))[2];
            incrementPointer[4 * i + 3] = ((byte[]) modifiedTags.elementAt(i))[3];
        }
        res.addATLV(new dicomTLV(2621449, incrementPointer));
        return true;
    }

    /**
     * This method fails if the object is not multiframe
     *
     * @param frames
     * @param tag
     * @return
     */
    private boolean adaptMultiFrame(int[] frames, int tag) {
        // Returns true whenever the tag exists, even when its value is not a list and nothing
        // changes. Integer lists are rewritten as two bytes per frame via makeA2Byte, float lists
        // as a backslash-joined string; values [10, 20, 30] with frames [2, 0] give 30 then 10. A
        // frame past the end leaves two zero bytes for integers and is omitted for floats.
        dicomTLV t = findATLV(tag);
        if (t == null) {
            return false;
        }
        Object v = t.getValueFromVR();
        if (v instanceof Vector) {
            Vector values = (Vector) v;
            if (values.firstElement() instanceof Integer) {
                byte[] b = new byte[frames.length * 2];
                for (int i = 0; i < frames.length; i++) {
                    if (frames[i] >= values.size()) {
                        continue;
                    }
                    Integer val = (Integer) values.elementAt(frames[i]);
                    byte[] tagBytes = dicomTLV.makeA2Byte(val);
                    b[2 * i] = tagBytes[0];
                    b[2 * i + 1] = tagBytes[1];
                }
                t.setValue(b);
            } else if (values.firstElement() instanceof Float) {
                String joined = "";
                for (int i = 0; i < frames.length; i++) {
                    if (frames[i] >= values.size()) {
                        continue;
                    }
                    Float val = (Float) values.elementAt(frames[i]);
                    joined += val.toString();
                    if (i < frames.length - 1) {
                        joined += "\\";
                    }
                }
                t.createFromString(tag, joined);
            }
        }
        return true;
    }

    /**
     * True only when the first image has a private frame index, its frame count equals the number
     * of images, and every image carries the same meta instance UID ignoring case. Any exception,
     * such as a missing frame count, gives false.
     */
    private static boolean keepOriginalMultiFrameHeader(Vector<dicomImage> images) {
        try {
            dicomImage di = images.elementAt(0);
            dicomHeader dh = di.getDicomHeader();
            if (dh.getIndexInMultiFrame() < 0) {
                return false;
            }
            int nbFrames = (Integer) dh.getTlvValue(2621448);
            if (nbFrames != images.size()) {
                return false;
            }
            String uid = (String) di.getDicomHeader().getTlvValue(131075);
            for (int i = 1; i < images.size(); i++) {
                dicomImage otherImage = images.elementAt(i);
                String uidTemp = (String) otherImage.getDicomHeader().getTlvValue(131075);
                if (!StringUtils.equalsIgnoreCase(uid, uidTemp)) {
                    return false;
                }
            }
            return true;
        } catch (Throwable t) {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.error("Failed to keepOriginalMultiFrameHeader", t);
            }
            return false;
        }
    }

    /**
     * Null for unknown or retired tags. An ambiguous "SS,US" or "US,SS" VR is settled by the pixel
     * representation that isSigned also reads: non-zero means SS.
     */
    public String getVRImplicit(dicomTLV t) {
        String result = null;
        try {

            DicomTlvTags.DicomTlvDefinition definition = DicomTlvTags.getDefinition(t.group, t.sgroup);
            if (definition == null) {
                return null;
            }
            if (definition.isRetired()) {
                return null;
            }
            result = t.getVRImplicit();
            if (!result.contains("SS,US") && !result.contains("US,SS")) {
                return result;
            }
            short pixelRep = getTLV(2621699).getShort();
            if (pixelRep != 0) {
                return "SS";
            } else {
                return "US";
            }
        } catch (Throwable e) {
            LOGGER.error("(VR is: " + result + ") " + e);
            return null;
        }
    }

    public static Object getTlvValue(int tag, dicomHeader dh) {
        return dh.getTlvValue(tag);
    }

    /**
     * Null when absent at top level; otherwise the value decoded by the element's VR, which
     * callers cast to the type they expect.
     */
    public Object getTlvValue(int tag) {
        dicomTLV t = findATLV(tag);
        if (t == null) {
            return null;
        }
        return t.getValueFromVR();
    }

    public static Object getTlvValue(int tag, Vector<dicomTLV> tlvVector) {
        dicomTLV t = findTLVInVector(tag, tlvVector);
        if (t == null) {
            return null;
        }
        return t.getValueFromVR();
    }

    /**
     * Reads from a file through findATLV, which puts the file pointer back.
     */
    public static Object getTlvValue(int tag, RandomAccessFile raf) {
        dicomTLV t = dicomHeader.findATLV(tag, raf);
        if (t == null) {
            return null;
        }
        return t.getValueFromVR();
    }

    /**
     * Group 2 uses the static start syntax shared by all headers; every other group uses this
     * header's data set encoding.
     */
    public Endianness getTransferSyntaxForGroup(int group) {
        if (group == 2) {
            return startTransferSyntax;
        }
        return this.dataSetEndianness;
    }

    /**
     * Saves the pointer, scans from the file start, reads the found element's value and seeks
     * back, so callers keep their position whether or not the tag is found. IO errors are logged
     * and give null.
     */
    public static dicomTLV findATLV(int g, int s, RandomAccessFile raf) {
        if (raf == null) {
            return null;
        }
        try {
            long fp = raf.getFilePointer();
            dicomTLV t = positionASpecifiedTLV(g, s, raf);
            if (t == null) {
                raf.seek(fp);
                return null; // not found it
            }
            t.readValue(raf, true);
            raf.seek(fp);
            return t;
        } catch (IOException e) {
            LOGGER.error("Failed to find a TLV having group " + g + " and subgroup" + s, e);
        }
        return null;
    }

    public static dicomTLV findATLV(int tag, RandomAccessFile raf) {
        return findATLV(dicomTLV.getTagGroup(tag), dicomTLV.getTagSubGroup(tag), raf);
    }

    /**
     * Scans element headers from the probed start and returns with the pointer at the value of the
     * first element with this group and subgroup. Data set tags are ascending, so it gives up once
     * a non-meta element sorts past the target. The transfer syntax element is read to switch the
     * encoding, undefined-length elements are read through with their nested items dropped, and
     * others are skipped by length. Null at end of file, on failure or on any exception.
     */
    public static dicomTLV positionASpecifiedTLV(int g, int s, RandomAccessFile raf) {
        try {
            Endianness fileEndianness = getTransferSyntaxEndianness(raf);
            if (fileEndianness == Endianness.UNDEFINED) {
                return null;
            }
            Endianness dataSetEndinanness = fileEndianness;
            dicomTLV t = null;
            do {
                t = new dicomTLV(startTransferSyntax);
                if (!t.retrieveTLVWithoutValue(raf, null, dataSetEndinanness)) {
                    return null;
                }
                if (t.getGroup() == g & t.getSubGroup() == s) {
                    return (t);
                }
                if (t.getGroup() != 2) {
                    if (t.getGroup() > g
                            || (t.getGroup() == g && t.getSubGroup() > s)) {
                        return null;
                    }
                }
                if (t.getTag() == 131088) {
                    t.readValue(raf, true);
                    if (t.getString().equals("1.2.840.10008.1.2")) {
                        dataSetEndinanness = Endianness.LITTLE_ENDIAN_IMPLICIT;
                    } else if (t.getString().equals("1.2.840.10008.1.2.1")) {
                        dataSetEndinanness = Endianness.LITTLE_ENDIAN_EXPLICIT;
                    } else if (t.getString().equals("1.2.840.10008.1.2.2")) {
                        dataSetEndinanness = Endianness.BIG_ENDIAN_EXPLICIT;
                    }
                } else if ("SQ".equals(t.type) && t.length == -1) {
                    if (!t.readValue(raf, false)) {
                        return null;
                    }
                    t.relatedTLV = null;
                } else if (t.length == -1) {
                    if (!t.readValue(raf, false)) {
                        return null;
                    }
                    t.relatedTLV = null;
                } else {
                    raf.skipBytes(t.length);
                }
            } while (raf.getFilePointer() < raf.length());
            return null;
        } catch (Exception e) {
            LOGGER.error("Problem ", e);
            return (null);
        }
    }

    /**
     * The map only holds top-level elements, so syncing it with the top-level removals is enough.
     */
    void removeUnexportableTlvs() {
        List<dicomTLV> list = removeUnexportableTlvs(this.tlv);
        for (dicomTLV removed : list) {
            tlvMap.remove(removed.getTag());
        }
        modified();
    }

    /**
     * The backward walk keeps indices valid while removing; sequences are cleaned item by item
     * through recursion, but only this level's removals are returned, which is all the map sync
     * needs.
     */
    private static List<dicomTLV> removeUnexportableTlvs(Vector<dicomTLV> tlv2) {
        List<dicomTLV> list = new ArrayList<>();
        int i;
        for (i = tlv2.size() - 1; i >= 0; i--) {
            dicomTLV t = tlv2.elementAt(i);
            // group lengths and the three listed tags are not exported

            if (t.getSubGroup() != 0x0000 && t.getTag() != 2633728 && t.getTag() != 542113808 && t.getTag() != 556793984) {
                Vector<Vector<dicomTLV>> related = t.relatedTLV;
                if (related == null) {
                    continue;
                }

                for (int j = 0; j < related.size(); j++) {
                    Vector<dicomTLV> item = related.elementAt(j);
                    removeUnexportableTlvs(item);
                }
            } else {
                tlv2.remove(i);
                list.add(t);
            }
        }
        return list;
    }

    /**
     * Stamps the header as a new instance: fixed text plus application name, version and station
     * (only when set), character set ISO_IR 100, creation date and time from now, study and series
     * UIDs (new ones when null, the series derived from the study), an empty UID at 2097169 and a
     * new instance UID from the series and instanceNumber. Dose details are removed last.
     */
    public void addNewInstanceTlvs(String studyUID, String seriesUID, int instanceNumber) {
        addTextTLV(524400, "EXAMPLE IMAGING");
        addTextTLV(528528, thisLorratecApplication.getProperties("globalName").
                toUpperCase());
        addTextTLV(1576992, thisLorratecApplication.getFullJarInfoVersionNumber());
        addTextTLV(524293, "ISO_IR 100");
        addUidTLV(524308, LorratecOid.TM_MEDICAL.toString());
        String station = thisLorratecApplication.getProperties("stationNumber");
        if (!station.isEmpty()) {
            addTextTLV(528400, station);
        }
        Calendar cal = Calendar.getInstance();
        String date = util_2.getDicomStringFromDateCalendar(cal, 0);
        String time = util_2.getDicomStringFromTimeCalendar(cal, 0);
        addTextTLV(524306, date);
        addTextTLV(524307, time);
        if (studyUID == null) {
            studyUID = DicomUtilities.getNewStudyInstanceUID();
        }
        addUidTLV(2097165, studyUID);
        if (seriesUID == null) {
            seriesUID = DicomUtilities.getNewSeriesInstanceUID(studyUID);
        }
        addUidTLV(2097166, seriesUID);
        addUidTLV(2097169, "");
        String instUID = DicomUtilities.getNewObjectInstanceUID(seriesUID, instanceNumber);
        addUidTLV(524312, instUID);
        clearDoseInformation();
    }

    /**
     * Removes the dose and exposure related attributes.
     */
    private void clearDoseInformation() {
        removeTLV(4195075);
        removeTLV(1577310);
        removeTLV(1577233);
        removeTLV(1577989);
        removeTLV(1577289);
        removeTLV(1577987);
        removeTLV(1577314);
        removeTLV(1610531);
        removeTLV(1577730);
        removeTLV(1610565);
        removeTLV(1577232);
        removeTLV(4195078);
        removeTLV(1577310);
        removeTLV(4227842);
        removeTLV(4195075);
        removeTLV(4195072);
        removeTLV(1572960);
        removeTLV(1577298);
        removeTLV(1577299);
        removeTLV(1577297);
        removeTLV(1577296);
    }

    /**
     * Refreshes the pixel description, then writes the slice count to 5505153 unless it is 0 or
     * less, a single MG slice, or JPEG baseline. For a DYNAMIC series the count is divided by the
     * time slice count with integer division, so 60 slices and 3 time slices give 20.
     */
    public void adaptForPixels(dicomImage di, ColorModel colorModel, short nbSlices) {
        adaptImagePixelInfo(di, colorModel);
        if (nbSlices > 0 && !((nbSlices == 1) && ("MG".equals(di.getDicomHeader().getTlvValue(524384)))) &&
                !DicomUtilities.isJPEGBaseline(this.getTransfertSyntax())) {
            short nbSlicesForTag = nbSlices;
            dicomTLV seriesType = getTLV(5509120);
            if ((seriesType != null)
                    && (seriesType.getValueAsString() != null)
                    && seriesType.getValueAsString().startsWith("DYNAMIC")) {
                dicomTLV nbTimeSlices = getTLV(5505281);
                if (nbTimeSlices != null) {
                    int nbTimeSlicesValue = nbTimeSlices.getInt();
                    if (nbTimeSlicesValue > 1) {
                        nbSlicesForTag /= nbTimeSlicesValue;
                    }
                }
            }
            modifyTLV(5505153, nbSlicesForTag);
        }

    }

    /**
     * JPEG baseline leaves everything as is. A 24-bit image with byte pixels and no colour model
     * or an indexed one gets a PALETTE COLOR description, with descriptors and lookup tables added
     * only when a model is given; other 24-bit images get RGB. Any other depth writes depth,
     * computed bits stored and bits stored minus one, e.g. 16, 12, 11, keeping an existing
     * photometric value. Rows, columns and the pixel representation from the raster's sign come
     * last.
     */
    public void adaptImagePixelInfo(dicomImage di, ColorModel colorModel) {
        if (DicomUtilities.isJPEGBaseline(this.getTransfertSyntax())) {
            return;
        }
        switch (di.getDepth()) {
            case 24:
                if ((di.getPixelsByte() != null) && ((colorModel == null) || (colorModel instanceof IndexColorModel))) {
                    modifyTLV(2621442, (short) 1);
                    modifyTLV(2621444, "PALETTE COLOR");
                    modifyTLV(2621696, (short) 8);
                    modifyTLV(2621697, (short) 8);
                    modifyTLV(2621698, (short) 7);
                    modifyTLV(2621702, (short) 0);
                    modifyTLV(2621703, (short) 255);

                    if (colorModel != null) {
                        dicomTLV t = new dicomTLV(2625793, new byte[]{0, 1, 0, 0, 16, 0});
                        t.type = "US,SS";
                        addATLV(t);
                        t = new dicomTLV(2625794, new byte[]{0, 1, 0, 0, 16, 0});
                        t.type = "US,SS";
                        addATLV(t);
                        t = new dicomTLV(2625795, new byte[]{0, 1, 0, 0, 16, 0});
                        t.type = "US,SS";
                        addATLV(t);

                        List<dicomTLV> tlvs = getPaletteColorTlvsFromColorModel(colorModel);
                        for (dicomTLV paletteTlv : tlvs) {
                            addATLV(paletteTlv);
                        }

                    }
                } else {
                    modifyTLV(2621442, (short) 3);
                    modifyTLV(2621444, "RGB");
                    modifyTLV(2621698, (short) 7);
                    modifyTLV(2621696, (short) 8);
                    modifyTLV(2621697, (short) 8);
                    modifyTLV(2621446, (short) 0);

                }
                break;
            default:
                modifyTLV(2621442, (short) 1);
                dicomTLV photo = getTLV(2621444);
                if (photo == null || photo.getValueAsString() == null || photo.getValueAsString().isEmpty()) {
                    modifyTLV(2621444, "MONOCHROME2");
                }
                modifyTLV(2621696, (short) di.getDepth());
                int bitsStored = di.computeBitsStored();
                modifyTLV(2621697, (short) bitsStored);
                modifyTLV(2621698, (short) (bitsStored - 1));
                break;
        }
        modifyTLV(2621456, (short) di.getHeight());
        modifyTLV(2621457, (short) di.getWidth());
        modifyTLV(2621699,
                di.getPixelRaster().isSigned() ? (short) 1 : (short) 0);
    }

    /**
     * Builds red, green and blue lookup tables of 256 entries, each entry two bytes little endian
     * with the component in the low byte: red 200 at index 5 puts 200 at byte 10 and 0 at byte 11.
     * Typed OW; a null or non-indexed model gives an empty list.
     */
    private List<dicomTLV> getPaletteColorTlvsFromColorModel(ColorModel colorModel) {
        Vector<dicomTLV> result = new Vector<>();
        if ((colorModel != null) && (colorModel instanceof IndexColorModel)) {
            // data is US in Byteswapped order

            byte[] red = new byte[512];
            byte[] green = new byte[512];
            byte[] blue = new byte[512];
            IndexColorModel icm = (IndexColorModel) colorModel;
            for (int i = 0; i <= 0xFF; i++) {
                red[2 * i] = (byte) (icm.getRed(i) & 0xFF);
                red[2 * i + 1] = 0;
                green[2 * i] = (byte) (icm.getGreen(i) & 0xFF);
                green[2 * i + 1] = 0;
                blue[2 * i] = (byte) (icm.getBlue(i) & 0xFF);
                blue[2 * i + 1] = 0;
            }
            dicomTLV data = new dicomTLV(2626049, red);
            data.type = "OW";
            result.addElement(data);
            data = new dicomTLV(2626050, green);
            data.type = "OW";
            result.addElement(data);
            data = new dicomTLV(2626051, blue);
            data.type = "OW";
            result.addElement(data);
            return result;
        }
        return result;
    }

    /**
     * Prefers the creation date and time written by addNewInstanceTlvs and falls back to the study
     * date and 524336 when no creation date exists; the time is appended after " at " only when
     * present. Empty string on any failure.
     */
    public String getCreationDateTime() {
        try {
            Calendar date = (Calendar) getTlvValue(524306);
            Calendar time = (Calendar) getTlvValue(524307);
            if (date == null) {
                date = (Calendar) getTlvValue(524320);
                time = (Calendar) getTlvValue(524336);
            }
            String result = "";
            if (date != null) {
                result += util_2.getStringFromDateCalendar(date, 0);
                if (time != null) {
                    result
                            += " at " + util_2.getStringHHMMSSmmmFromTimeCalendar(time, 0, false);
                }
            }
            return result;
        } catch (Throwable t) {
            LOGGER.error("Failed to get create date and time", t);
        }
        return "";
    }

    /**
     * Gathers non-empty top-level group 0x18 elements with the listed subgroups and moves them
     * into the first item of sequence 5505046, creating that sequence when absent. When it has no
     * item, the gathered elements become its item and stay at top level as well; otherwise each is
     * moved only if the item lacks its tag or holds it empty, and is then removed from the top
     * level.
     */
    private void recreateSplittedSequences() {
        // Split sequences are only recreated for NM and PT images (or when the modality is unknown)
        dicomTLV modality = findATLV(524384);
        if (modality != null) {
            String mod = modality.getString().trim();
            if(!"NM".equals(mod) && !"PT".equals(mod) && !"PET".equals(mod)) {
                return;
            }
        }
        Vector<dicomTLV> toHide = new Vector<>();
        int[] sgroups = new int[]{48, 49, 4208, 4209, 4210, 4211, 4212, 4213, 4214, 4215};
        // Walking backwards and inserting at index 0 keeps the gathered list in ascending tag
        // order, as a sequence item needs.
        for (int i = tlv.size() - 1; i >= 0; i--) {
            dicomTLV t = tlv.elementAt(i);
            if (t == null) {
                continue;
            }
            if (t.group != 0x18) {
                continue;
            }
            for (int sgroup : sgroups) {
                if (t.sgroup == sgroup && t.getLength() > 0) {
                    toHide.insertElementAt(t, 0);
                    break;
                }
            }

        }
        if (toHide.isEmpty()) {
            return;
        }
        dicomTLV radioInfo = findATLV(5505046);
        if (radioInfo == null) {
            radioInfo = new dicomTLV(5505046, null);
            addATLV(radioInfo);
        }
        if (radioInfo.relatedTLV == null) {
            radioInfo.relatedTLV = new Vector<>();
        }
        if (radioInfo.relatedTLV.isEmpty()) {
            radioInfo.relatedTLV.addElement(toHide);
        } else {
            Vector<dicomTLV> related = radioInfo.relatedTLV.elementAt(0);
            for (int i = 0; i < toHide.size(); i++) {
                if (isTlvReplaceable(related, toHide.elementAt(i))) {
                    addATLV(toHide.elementAt(i), related);
                    removeTLV(toHide.elementAt(i));
                }
            }
        }
    }

    /**
     * True when the item lacks the tag or holds it with length 0 or less, so a filled value in the
     * sequence is never overwritten.
     */
    private boolean isTlvReplaceable(Iterable<dicomTLV> sequenceItem, dicomTLV candidate) {
        dicomTLV existing = null;
        for (dicomTLV field : sequenceItem) {
            if (field.getTag() == candidate.getTag()) {
                existing = field;
                break;
            }
        }
        if (existing == null) {
            return true;
        }
        return existing.getLength() <= 0;

    }

    /**
     * These flags report only what fillThisDicomHeader found in the transfer syntax.
     */
    public boolean isJpeg() {
        return jpeg;
    }

    public boolean isJpeg2000() {
        return jpeg2000;
    }

    public boolean isRle() {
        return rle;
    }

    /**
     * Opens the file read-only for one lookup; null when it cannot be opened or no syntax is
     * found.
     */
    public static String getDataSetTransferSyntax(File file) {
        String syntax = null;
        try (RandomAccessFile inFile = new SentinelRandomAccessFile(file, "r")) {
            syntax = getDataSetTransferSyntax(inFile);
        } catch (Exception e) {
            LOGGER.error("Impossible to get the transfer syntax for file {}: {}", file, e);
        }
        return syntax;
    }

    /**
     * The stored UID, trimmed, wins; without it the probed encoding is mapped back to the matching
     * uncompressed UID, and UNDEFINED gives null.
     */
    static String getDataSetTransferSyntax(RandomAccessFile raf) {
        dicomTLV syntaxTLV = findATLV(131088, raf);
        if (syntaxTLV != null) {
            return syntaxTLV.getString().trim();
        }
        Endianness endinanness = getTransferSyntaxEndianness(raf);
        switch (endinanness) {
            case LITTLE_ENDIAN_IMPLICIT:
                return "1.2.840.10008.1.2";
            case LITTLE_ENDIAN_EXPLICIT:
                return "1.2.840.10008.1.2.1";
            case BIG_ENDIAN_EXPLICIT:
                return "1.2.840.10008.1.2.2";
        }
        return null;
    }

    public static String getDataSetMediaStorageSOPClassUID(File file) {
        String syntax = null;
        try (RandomAccessFile inFile = new SentinelRandomAccessFile(file, "r")) {
            syntax = getDataSetMediaStorageSOPClassUID(inFile);
        } catch (Exception e) {
            LOGGER.error("Impossible to get the media storage SOP class UID for file {}: {}", file, e);
        }
        return syntax;
    }

    /**
     * Trimmed SOP class from the meta group, null when absent.
     */
    static String getDataSetMediaStorageSOPClassUID(RandomAccessFile raf) {
        dicomTLV syntaxTLV = findATLV(131074, raf);
        if (syntaxTLV != null) {
            return syntaxTLV.getString().trim();
        } else {
            return null;
        }
    }

    /**
     * Trimmed photometric value read straight from the file, null when absent.
     */
    public static String getPhoto(RandomAccessFile raf) {
        dicomTLV syntaxTLV = findATLV(2621444, raf);
        if (syntaxTLV != null) {
            return syntaxTLV.getString().trim();
        } else {
            return null;
        }
    }

    public boolean isCorrupted() {
        return corrupted;
    }

    /**
     * The live vector, not a copy: changes made through it bypass the map and the counter.
     */
    public Vector<dicomTLV> getTlvs() {
        return tlv;
    }

    /**
     * Each element goes through addATLV, so a later element with a repeated tag replaces the
     * earlier one.
     */
    public void addTlvVector(Vector<dicomTLV> from) {
        for (int i = 0; i < from.size(); i++) {
            dicomTLV t = from.elementAt(i);
            addATLV(t);
        }
    }

    /**
     * Looks at 2097250, then 2097248, then the anatomy item inside the shared functional groups;
     * only exactly "R" or "L" map to a side, anything else gives UNKNOWN.
     */
    public Side getLeftRight() {
        String lat = (String) getTlvValue(2097250);
        if (lat == null) {
            lat = (String) getTlvValue(2097248);
        }
        if (lat == null) {
            dicomTLV shared = findATLV(1375769129);
            if ((shared != null) && (shared.getRelatedTLV() != null) && !shared.getRelatedTLV().isEmpty()) {
                Vector sequenceItem = shared.getRelatedTLV().get(0);
                dicomTLV anatomy = findTLVInVector(2134129, sequenceItem);
                if ((anatomy != null) && (anatomy.getRelatedTLV() != null) && !anatomy.getRelatedTLV().isEmpty()) {
                    Vector sequenceItem1 = anatomy.getRelatedTLV().get(0);
                    lat = (String) getTlvValue(2134130, sequenceItem1);
                }
            }
        }
        if (lat != null) {
            if ("R".equals(lat)) {
                return Side.RIGHT;
            }
            if ("L".equals(lat)) {
                return Side.LEFT;
            }
        }
        return Side.UNKNOWN;
    }

    /**
     * A private frame index settles it. Otherwise the trimmed SOP class is matched against the
     * built-in list or, when exportMultiFrame is set, its comma-separated replacement, which also
     * disables the cine check; a cine class needs one of the two cine tags present.
     */
    public boolean isMultiFrameOrigin() {
        if (getIndexInMultiFrame() >= 0) { //If the private frame index tag exists, we use that (cfr. dicomHeader#createMultiframeHeader)
            return true;
        }
        String sopClass = (String) getTlvValue(524310);
        if (sopClass == null) {
            return false;
        }
        sopClass = sopClass.trim();
        String[] storageClasses = multiFrameStorage;
        boolean checkCine = true;
        String multiFrameProperty = thisLorratecApplication.getProperties("exportMultiFrame");
        if ((multiFrameProperty != null) && !multiFrameProperty.isEmpty()) {
            storageClasses = StringUtilities.getTokens(multiFrameProperty, ",", false);
            checkCine = false;
        }
        if (storageClasses != null) {
            for (String value : storageClasses) {
                if (value.equals(sopClass)) {
                    return true;
                }
            }
        }
        if (checkCine) {
            //can be possibly cine
            if (getTlvValue(1577059) != null || getTlvValue(1577061) != null) {
                for (String cineStorage : multiFrameCineStorage) {
                    if (cineStorage.equals(sopClass)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * changeOriginalData also removes the frame count, the frame increment pointer and 5505153;
     * this application's private block in the frame-index group is removed in every case.
     */
    public void removeMultiFrameTags(boolean changeOriginalData) {
        if (changeOriginalData) {
            removeTLV(2621448);
            removeTLV(2621449);
            removeTLV(5505153);
        }
        this.removeTMPrivateBlockElements(dicomTLV.getTagGroup(2686976));

    }

    /**
     * getTLVRecursive never returns null, so false comes only from a null string. The element
     * found is rewritten in place, so nested elements can be edited and the map keeps pointing to
     * the same object.
     */
    public boolean replaceString(int tag, String s) {
        if (s == null) {
            return false;
        }
        dicomTLV t = getTLVRecursive(tag);
        if (t == null) {
            return false;
        } else {
            t.createFromString(tag, s);
            return true;
        }
    }

    /**
     * An absent tag does not give null: the decoded value of the empty placeholder element comes
     * back instead.
     */
    @SuppressWarnings({"unused", "SameReturnValue"})
    public Object getTlvValueRecursive(int tag) {
        dicomTLV t = getTLVRecursive(tag);
        if (t != null) {
            return t.getValueFromVR();
        } else {
            return null;
        }

    }

    /**
     * Anonymizes the patient information, including the patient id.
     */
    public void anonymiseOtherPatientInfo(AnonymousInfo anonymousInfo) {
        anonymiseOtherPatientInfo(anonymousInfo, true);
    }

    /**
     * Call this method if you wish to anonymise a Dicom image.
     */
    public void anonymiseOtherPatientInfo(AnonymousInfo anonymousInfo, boolean anonymizePatientId) {
        // Collects the tags to keep from PROP_DICOM_ANONYM_EXCEPTIONS and adds two more for PT,
        // collects extra tags, and lets DicomAnonymizer edit this header. An unparsable tag string
        // or an anonymizer failure becomes an IllegalStateException. Unless private fields are
        // kept, a backward walk then drops private elements not in the anonymizer's keep list
        // along with the blocks they create.
        DicomAnonymizer dicomAnonymizer = new DicomAnonymizer();
        dicomAnonymizer.setAnonymousInfo(anonymousInfo);
        try {
            dicomAnonymizer.setKeepPrivateFields(thisLorratecApplication.getBooleanProperty(PROP_DICOM_ANONYM_LEAVE_PRIVATE_FIELDS, false));
            String tmp = thisLorratecApplication.getProperties(PROP_DICOM_ANONYM_EXCEPTIONS);
            List<Integer> exceptionsTags = new ArrayList<>();
            if ((tmp != null) && !tmp.isEmpty()) {
                String[] exceptions = tmp.split(";");
                for (String exception : exceptions) {
                    exceptionsTags.add(DicomTlvTags.fullStringToTag(exception));
                }
            }

            //Exceptions
            if (DicomModalityType.PT.getAcronym().equalsIgnoreCase(getModality())) {
                //For PT files, we keep the acquisition time and the patient weight
                exceptionsTags.add(524338);
                exceptionsTags.add(1052720);
            }

            tmp = thisLorratecApplication.getProperties(PROP_DICOM_ANONYM_ADDITONAL);
            List<Integer> extraTags = new ArrayList<>();
            if ((tmp != null) && !tmp.isEmpty()) {
                String[] additions = tmp.split(";");
                for (String addition : additions) {
                    extraTags.add(DicomTlvTags.fullStringToTag(addition));
                }
            }
            dicomAnonymizer.anonymize(this, extraTags, exceptionsTags, anonymizePatientId);
        } catch (DicomTlvException e) {
            LOGGER.error("Could not parse property " + PROP_DICOM_ANONYM_EXCEPTIONS + " and/or "
                    + PROP_DICOM_ANONYM_ADDITONAL, e);
            throw new IllegalStateException("Anonymization properties could not be parsed", e);
        } catch (DicomAnonymizerException e) {
            LOGGER.error("Could not create random patient name", e);
            throw new IllegalStateException("Anonymization failed", e);
        }
        if (!dicomAnonymizer.isKeepPrivateFields()) {
            // Backwards walk because removeNonLorratecPrivateBlockElements deletes whole blocks;
            // the bound check covers several removals at once.
            for (int i = tlv.size() - 1; i >= 0; i--) {
                if (i >= (tlv.size())) {
                    continue;
                }
                dicomTLV currentTlv = tlv.elementAt(i);
                if (currentTlv.isPrivate()) {
                    if (!dicomAnonymizer.getTagsToKeep().contains(currentTlv.getTag())) {
                        // For a creator this drops its whole block unless the creator is this
                        // application's; for a block element only elements with its own tag match,
                        // since its high byte never equals its full subgroup.
                        removeNonLorratecPrivateBlockElements(currentTlv);
                    }
                }
            }
        }
    }

    /**
     * Copies each non-empty worklist value over the current one, identifiers going through
     * writePersonIdentifiers. Anonymization runs last so it also covers the values just written. A
     * null worklist changes nothing.
     */
    public void updateDicomHeaderWithWorklist(WkObject worklist) {
        if (worklist != null) {
            if (worklist.getSeriesDescription() != null && !worklist.getSeriesDescription().isEmpty()) {
                addTextTLV(528446, worklist.getSeriesDescription());
            }
            if (worklist.getPatientName() != null && !worklist.getPatientName().isEmpty()) {
                addTextTLV(1048592, worklist.getPatientName());
            }
            if ((worklist.getPersonIdentifiers() != null) && !worklist.getPersonIdentifiers().getAllIdentifiers().isEmpty()) {
                this.writePersonIdentifiers(worklist.getPersonIdentifiers());
            }
            if (worklist.getPatientBirthdate() != null && !worklist.getPatientBirthdate().isEmpty()) {
                addTextTLV(1048624, worklist.getPatientBirthdate());
            }
            if (worklist.getPatientSex() != null && worklist.getPatientSex().getDicomEquivalent() != null) {
                addTextTLV(1048640, worklist.getPatientSex().getDicomEquivalent());
            }
            if (worklist.getAccessionNumber() != null && !worklist.getAccessionNumber().isEmpty() ) {
        		addTextTLV(524368, worklist.getAccessionNumber());
            }
            if (worklist.getSeriesUID() != null && !worklist.getSeriesUID().isEmpty()) {
                addTextTLV(2097166, worklist.getSeriesUID());
            }
            if (worklist.mustAnonymisePatientInfo()) {
                anonymiseOtherPatientInfo(worklist.getAnonymousInfo());
            }
        }

    }

    /**
     * Non-zero pixel representation means signed; any exception is treated as signed.
     */
    public boolean isSigned() {
        try {
            int pixelRep = getTLV(2621699).getShort();
            boolean unsigned = (pixelRep == 0);
            return !unsigned;
        } catch (Throwable e) {
            LOGGER.error("Problem ", e);
            return true;
        }

    }

    /**
     * Return true if information available allows to determine that the images could be kept unsigned.
     */
    public boolean keepUnsigned() {
        // True for 16 bits stored with US palette images or CR, and for RTDOSE whatever the bits;
        // false otherwise or on an exception such as a value of unexpected type.
        try {
            String mod = (String) getTlvValue(524384);
            Integer stored = (Integer) getTlvValue(2621697);
            String photometric = (String) getTlvValue(2621444);
            if ((stored != null) && (stored == 16)) // we check that the 16 bits are used
            {
                if (((mod != null) && "US".equals(mod)) && ((photometric != null) && photometric.startsWith("PALETTE COLOR"))) {
                    return true;
                }
                if (((mod != null) && "CR".equals(mod))) {
                    return true;
                }
            }
            if (((mod != null) && "RTDOSE".equals(mod))) {
                return true;
            }
            return false;
        } catch (Throwable e) {
            LOGGER.error("Problem", e);
            return false;
        }
    }

    /**
     * Non-mammography images take 2621488 first and, for the corrected modalities, fall back to
     * the imager spacing divided by the magnification; mammography images try the imager spacing
     * first. If still missing, the spacing is looked up in the per-frame item at index image and
     * then in the shared functional groups item.
     */
    public Point2D.Float getPixelSpacing(int image) {
        Point2D.Float pixelSpacing = null;
        if (!isMammoImage()) {
            pixelSpacing = getPixelSpacing(findATLV(2621488));
            if (pixelSpacing == null) {
                if (isPixelSpacingCorrectedForThisModality((String) getTlvValue(524384))) {
                    pixelSpacing = computePixelSpacingFromImagerPixelSpacing();
                    if ((pixelSpacing != null) && LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Using corrected pixel spacing from imager: {} {}", pixelSpacing.getX(), pixelSpacing.getY());
                    }
                }
            }
        } else {
            // for mammography images, the imager pixel spacing is preferred
            pixelSpacing = computePixelSpacingFromImagerPixelSpacing();
            if (pixelSpacing == null) {
                pixelSpacing = getPixelSpacing(findATLV(2621488));
            } else if (LOGGER.isDebugEnabled()) {
                LOGGER.info("Using corrected pixel spacing from imager: {} {}", pixelSpacing.getX(), pixelSpacing.getY());
            }
        }
        if (pixelSpacing == null) {
            dicomTLV tlv = findATLV(1375769136);
            if ((tlv != null) && (tlv.getRelatedTLV() != null) && (tlv.getRelatedTLV().size() > image)) {
                Vector sequenceItem = tlv.getRelatedTLV().get(image);
                tlv = findTLVInVector(2658576, sequenceItem);
                if ((tlv != null) && (tlv.getRelatedTLV() != null) && !tlv.getRelatedTLV().isEmpty()) {
                    Vector sequenceItem1 = tlv.getRelatedTLV().get(0);
                    tlv = findTLVInVector(2621488, sequenceItem1);
                    pixelSpacing = getPixelSpacing(tlv);
                }
            }
        }
        if (pixelSpacing == null) {
            dicomTLV tlv = findATLV(1375769129);
            if ((tlv != null) && (tlv.getRelatedTLV() != null)) {
                Vector sequenceItem = tlv.getRelatedTLV().get(0);
                tlv = findTLVInVector(2658576, sequenceItem);
                if ((tlv != null) && (tlv.getRelatedTLV() != null) && !tlv.getRelatedTLV().isEmpty()) {
                    Vector sequenceItem1 = tlv.getRelatedTLV().get(0);
                    tlv = findTLVInVector(2621488, sequenceItem1);
                    pixelSpacing = getPixelSpacing(tlv);
                }
            }
        }
        return pixelSpacing;
    }

    /**
     * Example: imager spacing 0.2\0.2 and magnification 1.25 give 0.16 in both directions. Null
     * when the imager spacing is absent.
     */
    private Point2D.Float computePixelSpacingFromImagerPixelSpacing() {
        Point2D.Float pixelSpacing;
        pixelSpacing = getPixelSpacing(findATLV(1577316));
        if (pixelSpacing != null) {
            pixelSpacing.x /= getMagnificationFactor();
            pixelSpacing.y /= getMagnificationFactor();
        }
        return pixelSpacing;
    }


    /**
     * Needs exactly two backslash-separated numbers; the first goes to y and the second to x, so
     * "0.3\0.25" gives x 0.25 and y 0.3. Other token counts give null, and a non-numeric token
     * throws NumberFormatException.
     */
    public Point2D.Float getPixelSpacing(dicomTLV t) {
        if (t == null) {
            return null;
        }
        String dim = t.getString();
        StringTokenizer st = new StringTokenizer(dim, "\\");

        if (st.countTokens() != 2) {
            return null;
        }

        // retrieves dimensions data
        float adjacentRowSpacingMm = new Float(st.nextToken()); //this is the row spacing
        float adjacentColumnSpacingMm = new Float(st.nextToken()); //this is the column spacing
        return new Point2D.Float(adjacentColumnSpacingMm, adjacentRowSpacingMm);

    }

    /**
     * True when any modality in CORRECT_PIXEL_SPACING_MODALITIES matches through
     * DicomModalityType.matches.
     */
    public static boolean isPixelSpacingCorrectedForThisModality(String modality) {
        for (DicomModalityType mod : CORRECT_PIXEL_SPACING_MODALITIES) {
            if (mod.matches(modality)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For MG a factor other than 1 is computed only when the first view code item has a view
     * modifier with code value "R-102D6"; the other corrected modalities always compute it, and
     * everything else gets 1.
     */
    private float getMagnificationFactor() {
        if (DicomModalityType.MG.matches((String) getTlvValue(524384))) {
            dicomTLV viewCodeSeq = getTLV(5505568);
            if (viewCodeSeq == null) {
                return 1;
            }
            List viewCodeSeqItems = viewCodeSeq.getRelatedTLV();
            if ((viewCodeSeqItems == null) || viewCodeSeqItems.isEmpty()) {
                return 1;
            }
            dicomTLV viewModifierCodeSeq = findTLVInVector(5505570, (Vector<dicomTLV>) viewCodeSeqItems.get(0));
            if (viewModifierCodeSeq == null) {
                return 1;
            }
            List viewModifierCodeSeqItems = viewModifierCodeSeq.getRelatedTLV();
            if (viewModifierCodeSeqItems != null) {
                for (Object item : viewModifierCodeSeqItems) {
                    dicomTLV codeValue = findTLVInVector(524544, (Vector<dicomTLV>) item);
                    if ((codeValue != null) && "R-102D6".equals(codeValue.getString())) {
                        return computeMagnificationFactorWithoutVerifications();
                    }
                }
            }
        } else if (isPixelSpacingCorrectedForThisModality((String) getTlvValue(524384))) {
            return computeMagnificationFactorWithoutVerifications();
        }
        return 1;
    }

    /**
     * The stored factor wins; otherwise the ratio of 1577232 to 1577233, e.g. 1000 / 800 = 1.25; 1
     * when either is missing.
     */
    private float computeMagnificationFactorWithoutVerifications() {
        Float value = (Float) getTlvValue(1577236);
        if (value != null) {
            return value;
        } else {
            Float dsd = (Float) getTlvValue(1577232);
            Float dsp = (Float) getTlvValue(1577233);
            if ((dsd != null) && (dsp != null)) {
                return dsd / dsp;
            } else {
                return 1;
            }
        }
    }


    /**
     * Only this header's elements are looked up in the other, so extra elements in the other
     * header do not make them unequal; swapping the two can change the answer.
     */
    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof dicomHeader)) {
            return false;
        }
        dicomHeader dh = (dicomHeader)obj;
        return equalsTLV(tlv, dh.tlv);
    }

    /**
     * Skips length elements and groups below 8; every other element must have an equal element
     * with the same tag at the other vector's top level.
     */
    public static boolean equalsTLV(List<dicomTLV> tlv1, Vector<dicomTLV> tlv2) {
        for (dicomTLV t1 : tlv1) {
            //Length tlv is a special type of tlv which depends on its Type, even if Type is not recorded in the tlv
            //Consequently when comparing 2 tlvs it is possible that length matches but not the type. This does not imply that the tlvs are different.
            if (t1.isLengthTlv() || (t1.getGroup() < 8)) {
                continue;
            }
            dicomTLV t2 = findTLVInVector(t1.getTag(), tlv2);
            if ((t2 == null) || !t1.equals(t2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The absolute value of 1573000 when present and non-zero, else of the thickness 1572944 that
     * getThickness also reads; zero counts as missing, and null results when neither applies.
     */
    public Float computeDefaultZSpacing() {
        Float spacingZ = null;

        Float tempSpacing = (Float) getTlvValue(1573000, this);
        if ((tempSpacing != null) && (tempSpacing != 0f)) {
            spacingZ = Math.abs(tempSpacing);
        } else {
            Float tempThickness = (Float) getTlvValue(1572944, this);
            if ((tempThickness != null) && (tempThickness != 0f)) {
                spacingZ = Math.abs(tempThickness);
            }
        }
        return spacingZ;
    }

    /**
     * These getters go through getTLV, so an absent tag yields an empty string or the empty
     * element's value rather than null.
     */
    @Override
    public String getModality() {
        return getTLV(524384).getString();
    }

    @Override
    public int getNumberOfImages() {
        return getTLV(2621448).getInt();
    }

    @Override
    public String getTransfertSyntax() {
        return getTLV(131088).getString();
    }

    public String getMediaStorageSOPClassUID() {
        return getTLV(131074).getValueAsString();
    }

    /**
     * True when the modality is MG, DX, CR or CT and the body part contains "BREAST", "MAMMO",
     * "SEIN" or any value from mammo.bodyPartExamined.customValues (comma-separated), compared
     * case-insensitively.
     */
    public boolean isMammoImage() {
        String modality = (String) getTlvValue(524384);
        String bodyPartExamined = (String) getTlvValue(1572885);
        String customValues = thisLorratecApplication.getProperties().getProperty("mammo.bodyPartExamined.customValues");
        boolean matchBodyPartExaminedCustomValue = false;
        if (customValues != null) {
            List<String> values = StringUtilities.getTokensList(customValues, ",");
            for (String value : values) {
                matchBodyPartExaminedCustomValue = containsIgnoreCase(bodyPartExamined, value);
                if (matchBodyPartExaminedCustomValue) {
                    break;
                }
            }
        }
        if (StringUtils.isNotBlank(modality)) {
            return ("MG".equals(modality) || "DX".equals(modality) || "CR".equals(modality) || "CT".equals(modality) )
                    && (matchBodyPartExaminedCustomValue || (bodyPartExamined != null) && (containsIgnoreCase(bodyPartExamined, "BREAST")
                    || containsIgnoreCase(bodyPartExamined, "MAMMO") || containsIgnoreCase(bodyPartExamined, "SEIN")));
        }
        return false;
    }

    private boolean containsIgnoreCase(String haystack, String needle) {
        if (haystack != null && needle != null) {
            String haystackLC = haystack.toLowerCase();
            String needleLC = needle.toLowerCase();
            return haystackLC.contains(needleLC);
        }
        return false;
    }

    public long getModificationTimestamp() {
        return modificationTimestamp;
    }

    /**
     * Called after most instance edits; static helpers that receive a vector do not call it.
     */
    void modified() {
        modificationTimestamp++;
    }

    /**
     * Non-zero thickness as an absolute value, otherwise null.
     */
    public Float getThickness() {
        Float thickness = null;
        Float tempThickness = (Float) getTlvValue(1572944, this);
        if ((tempThickness != null) && (tempThickness != 0f)) {
            thickness = Math.abs(tempThickness);
        }
        return thickness;
    }

    public String getSOPInstanceUID() {
        return getTLV(524312).getString();
    }

    /**
     * Reads the identifiers as stored, without assigning a local issuer or reclassifying ids as
     * extractPersonIdentifiers does.
     */
    public PersonIdentifiers extractPersonIdentifiersWithoutModification() {
        PersonIdentifiers personIdentifiers = new PersonIdentifiers();
        addPrimaryIdentifierWithoutModification(personIdentifiers);
        addOtherIdentifierWithoutModification(personIdentifiers);
        return personIdentifiers;
    }

    public PersonIdentifiers extractPersonIdentifiers() {
        PersonIdentifiers personIdentifiers = new PersonIdentifiers();
        addPrimaryIdentifier(personIdentifiers);
        addOtherIdentifier(personIdentifiers);
        return personIdentifiers;
    }

    /**
     * Wraps a copy of the list in a temporary header; the elements themselves are shared, and the
     * list must be sorted for lookups to work.
     */
    public static PersonIdentifiers extractPersonIdentifiers(List<dicomTLV> record) {
        dicomHeader dh = new dicomHeader(new Vector<>(record));
        return dh.extractPersonIdentifiers();
    }

    public static PersonIdentifiers extractPersonIdentifiersWithoutModification(List<dicomTLV> record) {
        dicomHeader dh = new dicomHeader(new Vector<>(record));
        return dh.extractPersonIdentifiersWithoutModification();
    }

    /**
     * Each non-empty item of the other ids sequence is classified by fillFromOtherPatientIdItem.
     * The single-value 1052672 is then added with the configured issuer unless that issuer is
     * already present; a differing value there is only logged.
     */
    private void addOtherIdentifier(PersonIdentifiers personIdentifiers) {
        dicomTLV seq = getTLV(1052674);
        if (seq != null) {
            Vector<Vector<dicomTLV>> items = seq.getRelatedTLV();
            if (items != null) {
                for (Vector<dicomTLV> item : items) {
                    if (item.isEmpty()) {
                        continue;
                    }
                    fillFromOtherPatientIdItem(item, personIdentifiers);
                }
            }
        }
        dicomTLV oPid = getTLV(1052672);
        if (oPid != null && !IssuerManager.getInstance().isRejectOtherPatientId() && StringUtils.isNotEmpty(oPid.getValueAsString())) {
            Issuer op = IssuerManager.getInstance().getOtherPatientIdIssuer();
            PersonIdentifier identifier = personIdentifiers.getIdentifierFromIssuer(op);
            if (identifier == null) {
                personIdentifiers.addOtherPatientId(new PersonIdentifier(IdType.SECONDARY, oPid.getValueAsString(), IssuerManager.getInstance().getOtherPatientIdIssuer()));
            } else if (StringUtils.isNotEmpty(identifier.getValue())) {
                if (!identifier.getValue().equals(oPid.getValueAsString())) {
                    LOGGER.error("The old OtherPatientId field (value [{}]) is supposed to represent issuer {} but this is filled in with a different value [{}] in the otherPatientIds sequence", oPid.getValueAsString(), IssuerManager.getInstance().getOtherPatientIdIssuer(), identifier.getValue());
                }
            }
        }
    }

    /**
     * Items are added as found, with no local-id or issuer handling.
     */
    private void addOtherIdentifierWithoutModification(PersonIdentifiers personIdentifiers) {
        dicomTLV seq = getTLV(1052674);
        if (seq != null) {
            Vector<Vector<dicomTLV>> items = seq.getRelatedTLV();
            if (items != null) {
                for (Vector<dicomTLV> item : items) {
                    if (item.isEmpty()) {
                        continue;
                    }
                    personIdentifiers.addOtherPatientIdWithoutModification(getIdFromItem(item));
                }
            }
        }
    }

    /**
     * Returns an identifier typed SECONDARY; without a patient id element in the item its value
     * and issuer stay unset. The issuer OID comes from the first item of the issuer sequence.
     */
    public PersonIdentifier getIdFromItem(Vector<dicomTLV> item) {
        PersonIdentifier personIdentifier = new PersonIdentifier();
        personIdentifier.setType(IdType.SECONDARY);
        dicomTLV patientId = dicomTLV.findATLVInSequenceItem(1048608, item);
        dicomTLV issuerNameSpace = dicomTLV.findATLVInSequenceItem(1048609, item);
        dicomTLV seq = dicomTLV.findATLVInSequenceItem(1048612, item);
        if (patientId != null) {
            personIdentifier.setValue(patientId.getValueAsString());
            if (issuerNameSpace != null) {
                personIdentifier.setIssuer(issuerNameSpace.getValueAsString());
            }
            if (seq != null && seq.getRelatedTLV() != null) {
                Vector<dicomTLV> firstItem = seq.getRelatedTLV().get(0);
                if (firstItem != null) {
                    extractIssuerSequence(firstItem, personIdentifier);
                }
            }
        }
        return personIdentifier;
    }

    /**
     * A local id becomes primary unless a local id with a value already exists, in which case it
     * is dropped after a debug log; other ids are added as other patient ids.
     */
    public void fillFromOtherPatientIdItem(Vector<dicomTLV> item, PersonIdentifiers personIdentifiers) {
        PersonIdentifier personIdentifier = getIdFromItem(item);
        if (personIdentifier.isLocal()) {
            if ((personIdentifiers.getLocalIdentifier() != null) && StringUtils.isNotEmpty(personIdentifiers.getLocalIdentifier().getValue())) {
                LOGGER.debug("Two local identifiers are present in the dicom file: {}", personIdentifiers.getLocalIdentifier().toString());
            } else {
                personIdentifier.setType(IdType.PRIMARY);
                personIdentifiers.setPrimaryIdentifier(personIdentifier);
            }
        } else {
            personIdentifiers.addOtherPatientId(personIdentifier);
        }
    }

    /**
     * Only the OID is taken from the issuer item.
     */
    public void extractIssuerSequence(Vector<dicomTLV> item, PersonIdentifier personIdentifier) {
        dicomTLV issuerOid = dicomTLV.findATLVInSequenceItem(4194354, item);
        if (issuerOid != null) {
            personIdentifier.setIssuerUid(issuerOid.getValueAsString());
        }
    }

    /**
     * Null primary when the id is missing or empty.
     */
    private void addPrimaryIdentifierWithoutModification(PersonIdentifiers personIdentifiers) {
        PersonIdentifier personIdentifier = new PersonIdentifier();
        personIdentifier.setType(IdType.PRIMARY);
        dicomTLV pid = getTLV(1048608);
        if ((pid != null) && StringUtils.isNotEmpty(pid.getValueAsString())) {
            personIdentifier.setValue(pid.getValueAsString());
            dicomTLV issuerNameSpace = getTLV(1048609);
            personIdentifier.setIssuer(issuerNameSpace == null ? null : issuerNameSpace.getValueAsString());
            dicomTLV seq = getTLV(1048612);
            if (seq != null && seq.getRelatedTLV() != null) {
                Vector<dicomTLV> item = seq.getRelatedTLV().get(0);
                extractIssuerSequence(item, personIdentifier);
            }
            personIdentifiers.setPrimaryIdentifierWithoutModification(personIdentifier);
        } else {
            personIdentifiers.setPrimaryIdentifierWithoutModification(null);
        }
    }

    /**
     * Records the raw id as originalPatientId. With neither OID nor namespace the local issuer is
     * assigned and the id becomes primary. With an issuer, an id accepted by
     * dicomFile.isLegalPatientId becomes primary when local, clearing originalPatientId, or is
     * demoted to SECONDARY and added as an other id; a rejected id is not added.
     */
    private void addPrimaryIdentifier(PersonIdentifiers personIdentifiers) {
        PersonIdentifier personIdentifier = new PersonIdentifier();
        personIdentifier.setType(IdType.PRIMARY);
        dicomTLV pid = getTLV(1048608);
        if ((pid != null) && StringUtils.isNotEmpty(pid.getValueAsString())) {
            originalPatientId = new PersonIdentifier();
            originalPatientId.setValue(pid.getValueAsString());
            personIdentifier.setValue(pid.getValueAsString());
            dicomTLV issuerNameSpace = getTLV(1048609);
            personIdentifier.setIssuer(issuerNameSpace == null ? null : issuerNameSpace.getValueAsString());
            dicomTLV seq = getTLV(1048612);
            if (seq != null && seq.getRelatedTLV() != null) {
                Vector<dicomTLV> item = seq.getRelatedTLV().get(0);
                extractIssuerSequence(item, personIdentifier);
            }
            Issuer issuer = personIdentifier.getIssuerObject();
            if (issuer != null) {
                originalPatientId.setIssuer(issuer);
            }

            if (StringUtils.isEmpty(issuer.oid) && StringUtils.isEmpty(issuer.namespace)) {
                personIdentifier.setIssuer(IssuerManager.getInstance().getLocal());
                personIdentifiers.setPrimaryIdentifier(personIdentifier);
                return;
            } else if (dicomFile.isLegalPatientId(personIdentifier.getValue())) {
                if (personIdentifier.isLocal()) {
                    personIdentifiers.setPrimaryIdentifier(personIdentifier);
                    originalPatientId = null;
                } else {
                    personIdentifier.setType(IdType.SECONDARY);
                    personIdentifiers.addOtherPatientId(personIdentifier);
                }
            }

        }
    }

    /**
     * Removes the primary id, its namespace and issuer sequence, the other ids sequence and the
     * single other id, at top level only.
     */
    public void removePersonIdentifiers() {
        removeTLV(1048608);
        removeTLV(1048609);
        removeTLV(1048612);
        removeTLV(1052674);
        removeTLV(1052672);
    }

    /**
     * Set by extractPersonIdentifiers; null when nothing was extracted or the id was local.
     */
    public PersonIdentifier getOriginalPatientId() {
        return originalPatientId;
    }
}
