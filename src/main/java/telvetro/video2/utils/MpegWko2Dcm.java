/*
 * Packs an input file into a DICOM file as encapsulated pixel data, with patient and study fields
 * taken from a worklist object. convert copies worklist values into an Attributes set and parses
 * the input's leading marker segments up to the SOS marker to fill image geometry. It then adds
 * defaults for missing pixel attributes and UIDs, writes the dataset, and writes one fragment made
 * of the parsed header bytes followed by the rest of the input. buffer and jpgHeaderLen are
 * instance state shared by convert, readHeader and growBuffer, which is why convert2dcm builds a
 * fresh instance per call. Failures are logged rather than thrown.
 */
package telvetro.video2.utils;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.util.UIDUtils;
import org.slf4j.Logger;

import lorratec.util.SentinelFileInputStream;
import lorratec.worklist.WkObject;

/**
 * Converts MPEG to DICOM
 */
public class MpegWko2Dcm {


    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_VIDEO);

    /**
     * Marker byte values are compared with single bytes read from the stream. SOF is matched
     * against the high nibble of a marker, so it covers the whole 0xC0 to 0xCF range except DHT
     * and DAC.
     */
    private static int FF = 0xff;
    private static int SOF = 0xc0;
    private static int DHT = 0xc4;
    private static int DAC = 0xcc;
    private static int SOI = 0xd8;
    private static int SOS = 0xda;
    private static int APP = 0xe0;

    private String charset = "ISO_IR 100";
    private String transferSyntax = "1.2.840.10008.1.2.4.100";
    /**
     * Holds the header bytes copied by readHeader in its first jpgHeaderLen bytes. After those are
     * written, convert reuses it as the copy buffer for the rest of the input.
     */
    private byte[] buffer = new byte[8192];
    private int jpgHeaderLen;
    /**
     * Stays false here. When true, readHeader runs whatever the attributes hold, and APPn segments
     * are left out of the copied header.
     */
    private boolean noAPPn = false;

    public MpegWko2Dcm() {

    }

    /**
     * Does nothing if either argument is null. Each string is copied only when non-null and
     * non-empty, and only the first referring physician is used. The last tag is always set to a
     * fixed string.
     */
    private void wko2Attrs(WkObject pWkObject, Attributes pAttrs) {

        if ((pWkObject == null) || (pAttrs == null)) {
            return;
        }
        // Patient group.

        if ((pWkObject.getPatientBirthdate() != null) && !pWkObject.getPatientBirthdate().isEmpty()) {
            pAttrs.setString(0x00100030, VR.DA, pWkObject.getPatientBirthdate());
        }

        if ((pWkObject.getPatientName() != null) && !pWkObject.getPatientName().isEmpty()) {
            pAttrs.setString(0x00100010, VR.PN, pWkObject.getPatientName());
        }

        if ((pWkObject.getPatientId() != null) && !pWkObject.getPatientId().isEmpty()) {
            pAttrs.setString(0x00100020, VR.LO, pWkObject.getPatientId());
        }

        if (pWkObject.getPatientSex() != null) {
            pAttrs.setString(0x00100040, VR.CS, pWkObject.getPatientSex().getDicomEquivalent());
        }
        // Study group.

        if ((pWkObject.getDicomStudyDate() != null) && !pWkObject.getDicomStudyDate().isEmpty()) {
            pAttrs.setString(0x00080020, VR.DA, pWkObject.getDicomStudyDate());
        }

        if ((pWkObject.getDicomStudyTime() != null) && !pWkObject.getDicomStudyTime().isEmpty()) {
            pAttrs.setString(0x00080030, VR.TM, pWkObject.getDicomStudyTime());
        }

        if ((pWkObject.getStudyUID() != null) && !pWkObject.getStudyUID().isEmpty()) {
            pAttrs.setString(0x0020000D, VR.UI, pWkObject.getStudyUID());
        }

        if ((pWkObject.getReferringPhysicians() != null) && !pWkObject.getReferringPhysicians().isEmpty()
                && (pWkObject.getReferringPhysicians().get(0) != null) && !pWkObject.getReferringPhysicians().get(0).isEmpty()) {
            pAttrs.setString(0x00080090, VR.PN, pWkObject.getReferringPhysicians().get(0));
        }

        if ((pWkObject.getAccessionNumber() != null) && !pWkObject.getAccessionNumber().isEmpty()) {
            pAttrs.setString(0x00080050, VR.SH, pWkObject.getAccessionNumber());
        }
        // Series group.

        if ((pWkObject.getModality() != null) && !pWkObject.getModality().isEmpty()) {
            pAttrs.setString(0x00080060, VR.CS, pWkObject.getModality());
        }

        if ((pWkObject.getDescription() != null) && !pWkObject.getDescription().isEmpty()) {
            pAttrs.setString(0x00081030, VR.LO, pWkObject.getDescription());
        }

        pAttrs.setString(0x00080070, VR.LO, "Example Imaging S.A.");
    }

    private void convert(File dicomJpeg, File dicomOut, WkObject pWkObject) throws IOException {
        // Reset so that a header length from an earlier call on this instance cannot leak into
        // this file's fragment.
        jpgHeaderLen = 0;
        try (DataInputStream jpgInput = new DataInputStream(new BufferedInputStream(new SentinelFileInputStream(dicomJpeg)));) {
            Attributes attrs = new Attributes();
            wko2Attrs(pWkObject, attrs);

            attrs.setString(Tag.SpecificCharacterSet, VR.CS, charset);
            // wko2Attrs sets none of the four tags checked, so on a fresh Attributes set
            // readHeader always runs. It leaves the stream positioned just after the SOS marker.
            if (noAPPn || missingRowsColumnsSamplesPMI(attrs)) {
                readHeader(attrs, jpgInput);
            }
            ensureUS(attrs, Tag.BitsAllocated, 8);
            ensureUS(attrs, Tag.BitsStored, attrs.getInt(Tag.BitsAllocated, (buffer[jpgHeaderLen] & 0xff) > 8 ? 16 : 8));
            ensureUS(attrs, Tag.HighBit, attrs.getInt(Tag.BitsStored, buffer[jpgHeaderLen] & 0xff) - 1);
            ensureUS(attrs, Tag.PixelRepresentation, 0);
            // The study UID from the worklist is kept when present. Series and SOP instance UIDs
            // are not set by wko2Attrs and are always newly generated.
            ensureUID(attrs, Tag.StudyInstanceUID);
            ensureUID(attrs, Tag.SeriesInstanceUID);
            ensureUID(attrs, Tag.SOPInstanceUID);
            Date now = new Date();
            attrs.setDate(Tag.InstanceCreationDate, VR.DA, now);
            attrs.setDate(Tag.InstanceCreationTime, VR.TM, now);
            Attributes fmi = attrs.createFileMetaInformation(transferSyntax);
            try (DicomOutputStream dos = new DicomOutputStream(dicomOut)) {
                dos.writeDataset(fmi, attrs);
                // Undefined length pixel data: an empty offset table item, then one fragment with
                // the parsed header bytes from buffer followed by the remaining stream, padded to even length.
                dos.writeHeader(Tag.PixelData, VR.OB, -1);
                dos.writeHeader(Tag.Item, null, 0);
                // The whole file length is used because readHeader consumed exactly the bytes it
                // copied into buffer, so the header plus the remaining stream add up to the file
                // size.
                long itemLen = dicomJpeg.length();
                // Item lengths must be even, so the length is rounded up. A 10001-byte input gives
                // 10002 and one zero pad byte is written below, while 10000 stays 10000.
                dos.writeHeader(Tag.Item, null, (int) ((itemLen + 1) & ~1L));
                dos.write(buffer, 0, jpgHeaderLen);
                int len;
                // Reusing buffer here is fine because its header bytes were already written above.
                while ((len = jpgInput.read(buffer)) > 0) {
                    dos.write(buffer, 0, len);
                }
                if ((itemLen & 1) != 0) {
                    dos.write(0);
                }
                // Ends the undefined-length pixel data element opened with length -1.
                dos.writeHeader(Tag.SequenceDelimitationItem, null, 0);
            }
        }
    }

    /**
     * True if any one of the four image description values is absent.
     */
    private boolean missingRowsColumnsSamplesPMI(Attributes attrs) {
        return !attrs.containsValue(Tag.Rows)
                || !attrs.containsValue(Tag.Columns)
                || !attrs.containsValue(Tag.SamplesPerPixel)
                || !attrs.containsValue(Tag.PhotometricInterpretation);
    }

    /**
     * Requires the input to start with FF D8 FF and throws otherwise. Each segment is copied into
     * buffer as marker, two length bytes and payload until the SOS marker is read. That marker is
     * the last thing copied, and its length and payload remain in the stream for convert to copy.
     * Throws if no SOF segment was met before SOS.
     */
    private void readHeader(Attributes attrs, DataInputStream jpgInput) throws IOException {
        if (jpgInput.read() != FF || jpgInput.read() != SOI || jpgInput.read() != FF) {
            throw new IOException("JPEG stream does not start with FF D8 FF");
        }
        int marker = jpgInput.read();
        boolean seenSOF = false;
        buffer[0] = (byte) FF;
        buffer[1] = (byte) SOI;
        buffer[2] = (byte) FF;
        buffer[3] = (byte) marker;
        jpgHeaderLen = 4;
        while (marker != SOS) {
            int segmLen = jpgInput.readUnsignedShort();
            // The segment takes segmLen bytes including its length field, and the next FF plus
            // marker need two more.
            if (buffer.length < jpgHeaderLen + segmLen + 2) {
                growBuffer(jpgHeaderLen + segmLen + 2);
            }
            buffer[jpgHeaderLen++] = (byte) (segmLen >>> 8);
            buffer[jpgHeaderLen++] = (byte) segmLen;
            // readFully throws EOFException if the input ends inside a segment.
            jpgInput.readFully(buffer, jpgHeaderLen, segmLen - 2);
            if ((marker & 0xf0) == SOF && marker != DHT && marker != DAC) {
                seenSOF = true;
                // The SOF payload holds a precision byte, then rows and columns as big-endian
                // 16-bit values, then the component count. Example: precision 8, 480 rows, 640
                // columns and 3 components give BitsAllocated 8, BitsStored 8, HighBit 7 and
                // YBR_FULL_422. A precision of 12 gives BitsAllocated 16.
                int p = buffer[jpgHeaderLen] & 0xff;
                int y = ((buffer[jpgHeaderLen + 1] & 0xff) << 8) | (buffer[jpgHeaderLen + 2] & 0xff);
                int x = ((buffer[jpgHeaderLen + 3] & 0xff) << 8) | (buffer[jpgHeaderLen + 4] & 0xff);
                int nf = buffer[jpgHeaderLen + 5] & 0xff;
                attrs.setInt(Tag.SamplesPerPixel, VR.US, nf);
                if (nf == 3) {
                    attrs.setString(Tag.PhotometricInterpretation, VR.CS, "YBR_FULL_422");
                    attrs.setInt(Tag.PlanarConfiguration, VR.US, 0);
                } else {
                    attrs.setString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
                }
                attrs.setInt(Tag.Rows, VR.US, y);
                attrs.setInt(Tag.Columns, VR.US, x);
                attrs.setInt(Tag.BitsAllocated, VR.US, (p > 8) ? 16 : 8);
                attrs.setInt(Tag.BitsStored, VR.US, p);
                attrs.setInt(Tag.HighBit, VR.US, p - 1);
                attrs.setInt(Tag.PixelRepresentation, VR.US, 0);
            }
            if (noAPPn & (marker & 0xf0) == APP) {
                // Rewinds over the FF, marker and length bytes already written, dropping this APPn
                // segment. Its payload is overwritten by what follows.
                jpgHeaderLen -= 4;
            } else {
                jpgHeaderLen += segmLen - 2;
            }
            // Every segment must be followed directly by FF, otherwise parsing ends with this
            // exception.
            if (jpgInput.read() != FF) {
                throw new IOException("Missing SOS segment in JPEG stream");
            }
            marker = jpgInput.read();
            buffer[jpgHeaderLen++] = (byte) FF;
            buffer[jpgHeaderLen++] = (byte) marker;
        }
        if (!seenSOF) {
            throw new IOException("Missing SOF segment in JPEG stream");
        }
    }

    /**
     * Doubles the size until it reaches minSize, for example 8192 to 16384 to 32768 for a minimum
     * of 20000. It keeps only the first jpgHeaderLen bytes, which are all that matter at this
     * point.
     */
    private void growBuffer(int minSize) {
        int newSize = buffer.length << 1;
        for (; newSize < minSize; newSize <<= 1);
        byte[] tmp = new byte[newSize];
        System.arraycopy(buffer, 0, tmp, 0, jpgHeaderLen);
        buffer = tmp;
    }

    /**
     * Fills the tag only when it has no value, so values from the worklist or readHeader win.
     */
    private void ensureUID(Attributes attrs, int tag) {
        if (!attrs.containsValue(tag)) {
            attrs.setString(tag, VR.UI, UIDUtils.createUID());
        }
    }

    private void ensureUS(Attributes attrs, int tag, int val) {
        if (!attrs.containsValue(tag)) {
            attrs.setInt(tag, VR.US, val);
        }
    }

    /**
     * Converts given MPEG file to DICOM
     *
     * @param pVideoFile File containing the MPEG video
     * @param pDicomFile Output DICOM file
     * @param pWkObject Data to be stored into DICOM
     */
    public static void convert2dcm(File pVideoFile, File pDicomFile, WkObject pWkObject) {

        // A new instance per call keeps buffer and jpgHeaderLen from being shared between
        // conversions.
        final MpegWko2Dcm vMpegWko2Dcm = new MpegWko2Dcm();
        try {
            vMpegWko2Dcm.convert(pVideoFile, pDicomFile, pWkObject);
        } catch (Exception e) {
            // Every exception, including one from an input that does not start with FF D8 FF, is
            // logged and swallowed, so the caller gets no signal. A failure after the output
            // stream is opened can leave pDicomFile partly written.
            LOGGER.error("MPEG to DICOM conversion error", e);
        }
    }

}
