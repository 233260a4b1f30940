/*
 * Reads, splits, decodes and writes the coded form of a dicomStudy. That form is a Java object
 * stream: a version string (image.Lorratec.1 to 7 or image.Lorratec.MRLL1), a main part, then one
 * serialized object per slice or per resolution packet. extractMainPart parses the head and sets
 * versionOfCoded. extractNextObject, handleThisSlice, getNumberOfResolutions and instantiate all
 * dispatch on that field, so the head must be read first on each stream. instantiate either
 * fetches the document through momo (JPEG 2000 and version 7) or feeds extracted packets to a
 * dicomStudySpy, joining it when asked to wait. The generateCodedVersion paths write the version 5
 * head followed by raw slices, an MR lossless wavelet pyramid per slice, or codec output; compress
 * then reorders MR files with switchMRSubbandsOrder. The codec field and the two MR octave maps
 * are state shared across these calls.
 */
package lorratec.om.image;

import static lorratec.db.Correspondancies.getIFromCompressionType;
import static lorratec.db.Correspondancies.getIFromCompressionVersion;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Image;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.db.basicElHeader;
import lorratec.dicom.PhotometricInterpretation;
import lorratec.em.image.CodecJPEG2000;
import lorratec.em.image.CodecV7;
import lorratec.em.image.CodecV7Data;
import lorratec.em.image.CompressionDefinition;
import lorratec.em.image.Icodec;
import lorratec.em.image.J2KIndexFile;
import lorratec.em.image.J2KRequest;
import lorratec.em.image.codecJPEG12;
import lorratec.em.image.codecJPEG8;
import lorratec.em.image.codecMR;
import lorratec.entity.tmr.DMManager;
import lorratec.generic.IControlable;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.Desplitter;
import lorratec.momo.DicomHeaderCorruptedException;
import lorratec.momo.RetrieveAndDisplayParameters;
import lorratec.momo.momo;
import lorratec.om.Viewer;
import lorratec.om.dm;
import lorratec.om.hangingprotocol.param.HangingProtocolParam;
import lorratec.om.image.mammo.factory.DicomImageFactory;
import lorratec.util.DicomUtilities;
import lorratec.util.Language;
import lorratec.util.SentinelFileInputStream;
import lorratec.util.StorageUtilities;
import lorratec.util.LorratecDBException;
import lorratec.util.memo;

/**
 * <p>
 * This class contains all the code related to the codedVersion of {@link dicomStudy} in order to split DicomStudy's methods
 * </p>
 */
public class DicomStudyCompressor implements DicomCompressor {

    /**
     * General-purpose logger; many failure paths here log through it and then return null or false
     * instead of throwing, so callers must check return values.
     */
    private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    /**
     * Separate decompression category, used only for the MR reconstruction and subband-creation
     * messages and for the version 7 slice trace.
     */
    private final static Logger LOGGER_DECOMP = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DECOMPRESSION);

    private static final long serialVersionUID = -9059609566484628727L;

    /**
     * Version strings written as the first object of a coded stream; extractMainPart switches on
     * them, and every generateCodedVersion path in this class writes version 5.
     */
    private static final String CODEC_VERSION_IMAGE_LORRATEC_5 = "image.Lorratec.5", CODEC_VERSION_IMAGE_LORRATEC_6 = "image.Lorratec.6";
    /**
     * A version 7 stream carries compression type and version in its main part and is decoded
     * through CodecV7 or momo rather than through the slice decoders below.
     */
    public static final String CODEC_VERSION_IMAGE_LORRATEC_7 = "image.Lorratec.7";

    /**
     * Set by extractMainPart from the stream head, and also by setVersionOfCoded and
     * changeIdAndSave. Null means no head has been read yet; getVersionOfCoded resolves that
     * lazily from the file.
     */
    private String versionOfCoded;
    /**
     * Single codec shared by encode and decode paths. Encoders create it on the first slice and
     * reuse it for later slices, createCodecV7 and createJPEG2000Codec install one for decoding,
     * and cleanCodec releases and nulls it. Any method that swaps it affects the others.
     */
    private transient Icodec codec;

    /**
     * Compression definition handed to CodecV7.Cinit and read back through getCompressionDef for
     * the JPEG 2000 layer settings; set by setCompressionDefinition.
     */
    private CompressionDefinition quality;
    /**
     * Study being coded or decoded; set once by the constructor and cleared only by finish(),
     * after which methods that dereference it fail.
     */
    private transient dicomStudy myDicomStudy;
    /**
     * When present, extractMainPart and copyCodedVector mirror each main-part object into it, as
     * well as into the byte array they build; isDesplitter reports whether one is attached.
     */
    private transient Desplitter desplitter;

    /**
     * Keyed by slice index: the number of detail octaves in that slice's MR lossless pyramid. -1
     * means the slice's icon has not been seen yet. Filled by the MR encoders and by readers when
     * they parse an icon packet.
     */
    public transient Map<Integer, Integer> MRnbOctaves;
    /**
     * Keyed by slice index: the octave of the last MR packet consumed for that slice. It is -1
     * before the icon, 0 right after it, then rises by one per detail packet up to the count in
     * MRnbOctaves. A slice is complete when both maps hold the same value.
     */
    public transient Map<Integer, Integer> MRlastOctRetrieved;
    /**
     * Title remembered by getStatusDisplayer and prefixed to each step text that
     * updateStatusDisplay sends to viewers.
     */
    private String statusDisplayerTitle;
    /**
     * Cache for getNumberOfResolutions. Only values of 0 or more count as cached, so a -1 result
     * is computed again on the next call.
     */
    private int numberOfResolutions = -1;

    /**
     * Downscale factor chosen from the first slice that handleThisSlice processes with
     * correctAspect. Null means not chosen yet; -1 means no resizing.
     */
    private Float resizeFactor;
    /**
     * Null until the first slice reaches updateImageSOPInstanceUIDIfNecessary; the decision made
     * then holds for the rest of the decoding.
     */
    private Boolean allInstanceUIDsMustBeRegenerated;
    /**
     * Set together with the flag above when a duplicate UID is found among slices already decoded,
     * so that those earlier slices also get new UIDs in the same call.
     */
    private boolean previousInstanceUIDMustBeRegenerated;

    /**
     * Constructs a DicomStudyCompressor relative to the dicomStudy
     *
     * @param ds dicomStudy
     */
    public DicomStudyCompressor(dicomStudy ds) {
        // Precondition
        if (ds == null) {
            // Methods here dereference myDicomStudy without further checks, so a null study is
            // rejected up front.
            throw new IllegalArgumentException("DicomStudyCompressor: ds is null!");
        }
        myDicomStudy = ds;
    }

    /**
     * <p>
     * Switch the order of MRLL subbands in order to get icon at beginning of image
     * </p>
     *
     * @param oldUrl old url of element .emp
     * @param newUrl new url of element .emp
     * @param deleteOriginal true if we delete original .emp file once the switch succeeded
     * @return true if all is good ...
     */
    public boolean switchMRSubbandsOrder(String oldUrl, String newUrl, boolean deleteOriginal) {
        // Rewrites an MR lossless file so packets are interleaved across slices. For two slices
        // with two octaves each, I0 D0.1 D0.2 I1 D1.1 D1.2 becomes I0 I1 D0.1 D1.1 D0.2 D1.2. It
        // needs MRnbOctaves holding each slice's octave count and MRlastOctRetrieved at -1 for
        // every slice, as generateCodedVersionMR_LL leaves them. The source is read in repeated
        // passes, each writing the next pending packet of every slice.
        ObjectInputStream origOis = null;
        ObjectOutputStream oos = null;
        boolean returnedValue = true;
        try {
            origOis = new ObjectInputStream(new SentinelFileInputStream(StorageUtilities.getFileFromUrl(oldUrl)));
            oos = new ObjectOutputStream(new FileOutputStream(StorageUtilities.getFileFromUrl(newUrl)));

            byte[] byteCode = null;
            int nbOctaves = -1;
            boolean finished = false;
            int MRcurrentSlice = -1;

            Integer tempSR;
            // The version string and the main-part object are copied unchanged, so the output
            // keeps the source head and extractMainPart accepts it as before.
            String version = (String) origOis.readObject();
            oos.writeObject(version);
            oos.writeObject(origOis.readObject());
            while (!finished) {
                // After the first packet, move to the next slice that still has packets to write,
                // wrapping around to slice 0 at the end of a pass.
                if (MRcurrentSlice != -1) {
                    boolean done = false;
                    while (!done) {
                        MRcurrentSlice++;
                        // End of a pass. If every slice has written all of its packets the rewrite
                        // is done. Otherwise the source is reopened and read from the start,
                        // because the next octave of slice 0 lies behind packets already consumed.
                        if (MRcurrentSlice == myDicomStudy.getNbSlices()) {
                            boolean allSlicesRead = true;
                            for (int i = 0; i < myDicomStudy.getNbSlices() && allSlicesRead; i++) {
                                if (MRnbOctaves.get(i).intValue() != MRlastOctRetrieved.get(i).intValue()) {
                                    allSlicesRead = false;
                                }
                            }
                            if (allSlicesRead) {
                                finished = true;
                                break;
                            } else {
                                MRcurrentSlice = 0;
                                // and begin one more time ...
                                try {
                                    origOis.close();
                                } catch (Exception e) {
                                }
                                // Reopening means the version and main part have to be read past
                                // again before slice packets can be skipped.
                                origOis = new ObjectInputStream(new SentinelFileInputStream(oldUrl));

                                version = (String) origOis.readObject();
                                origOis.readObject(); // extract Main part
                            }
                        }
                        tempSR = MRcurrentSlice;
                        // Skip what this slice has already written: its icon plus lastOct detail
                        // packets, which is lastOct + 1 objects. For example, after only the icon
                        // (lastOct 0) one object is skipped.
                        nbOctaves = MRlastOctRetrieved.get(tempSR);
                        if (nbOctaves != -1) {
                            for (int i = 0; i < nbOctaves + 1; i++) {
                                origOis.readObject();
                            }
                            // A slice whose packets are all written is skipped whole, and the
                            // search moves on to the next slice.
                            if (MRnbOctaves.get(tempSR).intValue() != MRlastOctRetrieved.get(tempSR).intValue()) {
                                done = true;
                            }
                        } else {
                            // A slice still at -1 has written nothing, so its icon is the next
                            // object on the source and the slice is chosen directly.
                            done = true;
                        }
                    }
                } else {
                    MRcurrentSlice = 0;
                }
                if (finished) {
                    // we have finished everything
                    break;
                }

                // Read the packet for this slice's next octave (its icon on the first pass),
                // record it as written and copy it to the output.
                byteCode = (byte[]) origOis.readObject();
                // The skip count below is nbOctaves - lastOct. For example, with 2 octaves and the
                // icon just written, 2 objects are skipped so the source reaches the next slice's
                // packets.
                MRlastOctRetrieved.put(MRcurrentSlice, 1 + MRlastOctRetrieved.get(MRcurrentSlice));
                oos.writeObject(byteCode);
                // skip the subbands of this slice that are not written yet
                for (int i = 0; i < MRnbOctaves.get(MRcurrentSlice) - MRlastOctRetrieved.get(MRcurrentSlice); i++) {
                    origOis.readObject();
                }
            }
        } catch (Exception e) {
            // Any read or cast failure, including reaching end of file early, makes the result
            // false, and the finally block then deletes the partial output.
            LOGGER.error("Failed to switch the order of the subbands: " + e.toString(), e);
            returnedValue = false;
        } finally {
            try {
                origOis.close();
            } catch (Exception e) {
            }
            try {
                oos.flush();
            } catch (Exception e) {
            }
            try {
                oos.close();
            } catch (Exception e) {
            }
            // A failed rewrite removes the new file and keeps the original. The original is
            // deleted only after success, and only when deleteOriginal is set.
            if (returnedValue == false) {
                try {
                    File f = new File(newUrl);
                    f.delete();
                } catch (Exception e) {
                }
            }
            if (deleteOriginal && returnedValue) {
                try {
                    File f = new File(oldUrl);
                    f.delete();
                } catch (Exception e) {
                    LOGGER.error("Failed to switch the order of the subbands. Unable to delete the emp file.", e);
                    returnedValue = false;
                }
            }
        }
        return returnedValue;
    }

    /**
     * Reads the head of a coded stream and returns it re-serialized as one byte array: the version
     * string plus the main-part objects in order. It sets versionOfCoded, so it must run before
     * extractNextObject or handleThisSlice on the same stream. For versions 5, 6 and 7 the main
     * part starts with a gzipped block whose first object must equal the study id. A mismatch, an
     * unknown version or any read failure logs and returns null.
     */
    @Override
    public byte[] extractMainPart(ObjectInputStream ois, boolean writeLocalCache) {
        // Local caching also needs an attached desplitter; without one the flag is turned off
        // instead of writing to a null desplitter.
        writeLocalCache = writeLocalCache && isDesplitter();
        ByteArrayOutputStream out = null;
        ObjectOutputStream oos = null;
        try {
            out = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(out);
            // Stored in the field rather than a local, because splitVersion, instantiate and the
            // slice decoders dispatch on it afterwards.
            versionOfCoded = (String) ois.readObject();
            if (writeLocalCache) {
                desplitter.addObject(versionOfCoded);
            }
            oos.writeObject(versionOfCoded);
            switch (versionOfCoded) {
                case CODEC_VERSION_IMAGE_LORRATEC_5: {
                    byte[] ba = (byte[]) ois.readObject(); // we retrieve global data
                    oos.writeObject(ba);
                    if (writeLocalCache) {
                        desplitter.addObject(ba);
                    }
                    // The global block is itself a gzipped object stream. Only its first object,
                    // the id, is read here, to check that this coded data belongs to this study;
                    // the block is still copied whole.
                    ObjectInputStream headerOis = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(ba)));
                    String code = (String) headerOis.readObject();

                    // check if it is the good header
                    if (!code.equals(myDicomStudy.getId())) {
                        throw new Exception("Hash code conflict");
                    }
                    headerOis.close();
                    headerOis = null;
                    ba = null;
                    break;
                } // end case image.Lorratec.5
                // Versions 1 to 4 and MRLL1 have no id check. Their head is an identifier, a
                // counted list of strings, then width, height and slice count, all copied in that
                // order.
                case "image.Lorratec.MRLL1":
                case "image.Lorratec.4":
                case "image.Lorratec.3":
                case "image.Lorratec.2":
                case "image.Lorratec.1": {
                    String identifier = (String) ois.readObject();
                    oos.writeObject(identifier);
                    if (writeLocalCache) {
                        desplitter.addObject(identifier);
                    }
                    // We extract the coded vector
                    copyCodedVector(ois, oos, writeLocalCache);
                    int width = (Integer) ois.readObject();
                    oos.writeObject(width);
                    if (writeLocalCache) {
                        desplitter.addObject(width);
                    }
                    int height = (Integer) ois.readObject();
                    oos.writeObject(height);
                    if (writeLocalCache) {
                        desplitter.addObject(height);
                    }
                    // The slice count is copied but not stored on the study here; only versions 6
                    // and 7 update the study's count from the head.
                    int numberOfSlice = (Integer) ois.readObject();
                    oos.writeObject(numberOfSlice);
                    if (writeLocalCache) {
                        desplitter.addObject(numberOfSlice);
                    }
                    break;
                }// end case image.Lorratec.1 to 4 and MRLL
                case CODEC_VERSION_IMAGE_LORRATEC_6:
                case CODEC_VERSION_IMAGE_LORRATEC_7: {
                    byte[] ba = (byte[]) ois.readObject(); // we retrieve global data
                    oos.writeObject(ba);
                    if (writeLocalCache) {
                        desplitter.addObject(ba);
                    }
                    ObjectInputStream headerOis = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(ba)));
                    String code = (String) headerOis.readObject();
                    if (code.compareTo(myDicomStudy.getId()) != 0) {
                        throw new Exception("Hash code conflict");
                    }
                    headerOis.close();
                    headerOis = null;
                    ba = null;
                    Integer numberOfSlice = (Integer) ois.readObject(); // We extract the number of slices
                    // From here on the study's slice count comes from the stream, which
                    // instantiate and getNumberOfResolutions then rely on.
                    myDicomStudy.setNbSlices(numberOfSlice);
                    oos.writeObject(numberOfSlice);
                    if (writeLocalCache) {
                        desplitter.addObject(numberOfSlice);
                    }
                    if (versionOfCoded.equals(CODEC_VERSION_IMAGE_LORRATEC_7)) {
                        // Version 7 adds the compression type and version as Integers. The study
                        // stores them as bytes, so they are narrowed with byteValue().
                        Integer compressionType = (Integer) ois.readObject(); // we extract the compression type
                        Integer compressionVersion = (Integer) ois.readObject(); // we extract the compression version
                        myDicomStudy.setCompressionType(compressionType.byteValue());
                        myDicomStudy.setCompressionVersion(compressionVersion.byteValue());
                        oos.writeObject(compressionType);
                        oos.writeObject(compressionVersion);
                        if (writeLocalCache) {
                            desplitter.addObject(compressionType);
                            desplitter.addObject(compressionVersion);
                        }
                    }
                    break;
                }// end case image.Lorratec.6 and 7
                default:
                    throw new Exception("version of coded element not supported : [" + versionOfCoded + "]");
            }

            // Flushing and closing the object stream before toByteArray pushes any buffered block
            // data into the byte array.
            try {
                oos.flush();
            } catch (Exception e) {
            }
            try {
                out.flush();
            } catch (Exception e) {
            }
            try {
                oos.close();
            } catch (Exception e) {
            }
            oos = null;

            return out.toByteArray();
        } catch (Throwable e) {
            try {
                oos.flush();
            } catch (Exception e1) {
            }
            try {
                out.flush();
            } catch (Exception e1) {
            }
            try {
                oos.close();
            } catch (Exception e1) {
            }
            oos = null;
            out = null;
            LOGGER.error("Failed to extract main part: " + e.toString(), e);
        }
        return null;
    }

    /**
     * Repacks one version 1 slice object by object: depth, a dicomHeader unless depth is 24, then,
     * for a positive depth, the slice parameter and the raw pixel byte array. With toCompressed
     * the copy is gzipped, which is how instantiate hands slices to its spy; splitVersion keeps it
     * plain. Any failure, end of stream included, returns null.
     */
    private byte[] extractNextSliceNotCompressed(ObjectInputStream ois, boolean toCompressed) {
        byte[] tempByte = null;
        dicomHeader dh = null;
        int lDepth = 0;
        ByteArrayOutputStream out = null;
        GZIPOutputStream zos = null;
        ObjectOutputStream oos = null;
        try {
            if (toCompressed) {
                out = new ByteArrayOutputStream();
                zos = new GZIPOutputStream(out);
                oos = new ObjectOutputStream(zos);
            } else {
                out = new ByteArrayOutputStream();
                oos = new ObjectOutputStream(out);
            }
            lDepth = (Integer) ois.readObject(); // read slice depth
            oos.writeObject(lDepth);
            // Depth 24 slices carry no dicomHeader in this layout.
            if (lDepth != 24) {
                dh = new dicomHeader();
                dh.extract(ois, oos);
            }
            // A depth of 0 or below leaves the copy with just the depth and the header.
            if (lDepth > 0) {
                oos.writeObject(ois.readObject()); // read slice parameter
                tempByte = (byte[]) ois.readObject(); // read slice itself
                oos.writeObject(tempByte);
            }
            if (toCompressed) {
                zos.flush();
            }
            out.flush();
            return out.toByteArray();
        } catch (Exception e) {
            LOGGER.error("Failed to extract next uncompressed slice: " + e.toString(), e);
        } finally {
            try {
                oos.close();
            } catch (Exception e) {
            }
            try {
                if (zos != null) {
                    zos.close();
                }
            } catch (Exception e) {
            }
            try {
                out.close();
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Version 2 counterpart of the method above: depth, a dicomHeader unless depth is 24, then
     * always slice parameter, width, height and the compressed data. The data is copied as-is
     * without decoding; decodeThisSliceCompress reads these fields back in this order.
     */
    private byte[] extractNextSliceCompressed(ObjectInputStream ois, boolean toCompressed) {
        dicomHeader dh = null;
        int lDepth = 0;
        ByteArrayOutputStream out = null;
        GZIPOutputStream zos = null;
        ObjectOutputStream oos = null;
        try {
            if (toCompressed) {
                out = new ByteArrayOutputStream();
                zos = new GZIPOutputStream(out);
                oos = new ObjectOutputStream(zos);
            } else {
                out = new ByteArrayOutputStream();
                oos = new ObjectOutputStream(out);
            }
            lDepth = (Integer) ois.readObject(); // read slice depth
            oos.writeObject(lDepth);
            // As in version 1, only non-colour slices carry their own dicomHeader.
            if (lDepth != 24) {
                dh = new dicomHeader();
                dh.extract(ois, oos);
            }
            oos.writeObject(ois.readObject()); // read slice parameter
            oos.writeObject(ois.readObject()); // read slice width
            oos.writeObject(ois.readObject()); // read slice height
            oos.writeObject(ois.readObject()); // read compressed slice

            out.flush();
            if (toCompressed) {
                zos.flush();
            }
            return out.toByteArray();
        } catch (Exception e) {
            LOGGER.error("Failed to extract next compressed slice: " + e.toString(), e);
        } finally {
            try {
                oos.close();
            } catch (Exception e) {
            }
            try {
                if (zos != null) {
                    zos.close();
                }
            } catch (Exception e) {
            }
            try {
                out.close();
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Splits the coded version (several bytes[])
     *
     * @param data vector that will contain all the bytes[]
     * @param slices vector that will contain all the index (in im index) for reference
     * @return boolean indicating if the operation executed correctly
     */
    @Override
    public boolean splitVersion(Vector data, Vector slices, File file) {
        // Splits the whole coded stream into separate byte arrays. Element 0 is the main part with
        // index -1, then one entry per extracted object with indexes 0, 1, 2 and so on. The source
        // is the study's in-memory byte array if set, else the given file, else the study URL.
        InputStream in = null;
        ObjectInputStream ois = null;
        byte[] byteCode = null;
        int sliceIndex = -1;
        try {
            // An ObjectInputStream reads the stream header in its constructor, so a gzipped source
            // fails here and is reopened from the start through GZIPInputStream.
            try {
                if (myDicomStudy.getByteArray() != null) {
                    in = new ByteArrayInputStream(myDicomStudy.getByteArray());
                } else {
                    if (file == null) {
                        file = StorageUtilities.getFileFromUrl(myDicomStudy.getUrl());
                    }
                    in = new SentinelFileInputStream(file);
                }
                ois = new ObjectInputStream(in);
            } catch (Exception e) {
                try {
                    in.close();
                } catch (Exception e1) {
                }
                if (myDicomStudy.getByteArray() != null) {
                    in = new ByteArrayInputStream(myDicomStudy.getByteArray());
                } else {
                    if (file == null) {
                        file = StorageUtilities.getFileFromUrl(myDicomStudy.getUrl());
                    }
                    in = new SentinelFileInputStream(file);
                }
                ois = new ObjectInputStream(new GZIPInputStream(in));
            }
            if ((byteCode = extractMainPart(ois, false)) == null) {
                return false;
            }
            data.addElement(byteCode);
            // Post-increment: the main part is recorded with -1 and the first slice object with 0.
            slices.addElement(sliceIndex++);
            // Stops at the first null. The extractors return null both at end of stream and on a
            // read error, so an unreadable tail ends the list and the method still returns true.
            while (byteCode != null) {
                byteCode = extractNextObject(ois, versionOfCoded, false);
                if (byteCode != null) {
                    data.addElement(byteCode);
                    slices.addElement(sliceIndex++);
                }
            }
        } catch (Exception e) {
            LOGGER.error("dicomStudy.splitVersion " + e.toString(), e);
            return false;
        } finally {
            try {
                ois.close();
            } catch (Exception e) {
            }
            try {
                in.close();
            } catch (Exception e) {
            }
            ois = null;
            in = null;
        }
        return true;
    }

    /**
     * Splits an interleaved MR lossless stream, in the order switchMRSubbandsOrder writes, into
     * packets. Each packet is tagged with its slice and octave in the parallel slice and octave
     * vectors, and the main part is tagged -1/-1. Slices are visited round robin, passing over
     * complete ones, so each packet goes to the slice whose turn it is. Icon packets are opened to
     * read their slice index and octave count into MRnbOctaves.
     */
    public boolean splitVersionMR(Vector data, Vector slice, Vector octave, File file) {
        InputStream origIn = null;
        ObjectInputStream origOis = null;
        ObjectInputStream ois = null;
        byte[] byteCode = null;
        int sliceIndex = -1;
        int nbOctaves = -1;
        boolean finished = false;
        int MRcurrentSlice = -1;
        try {
            try {
                if (myDicomStudy.getByteArray() != null) {
                    origIn = new ByteArrayInputStream(myDicomStudy.getByteArray());
                } else {
                    if (file == null) {
                        file = StorageUtilities.getFileFromUrl(myDicomStudy.getUrl());
                    }
                    origIn = new SentinelFileInputStream(file);
                }
                origOis = new ObjectInputStream(origIn);
            } catch (Exception e) {
                try {
                    origIn.close();
                } catch (Exception e1) {
                }
                if (myDicomStudy.getByteArray() != null) {
                    origIn = new ByteArrayInputStream(myDicomStudy.getByteArray());
                } else {
                    if (file == null) {
                        file = StorageUtilities.getFileFromUrl(myDicomStudy.getUrl());
                    }
                    origIn = new SentinelFileInputStream(file);
                }
                origOis = new ObjectInputStream(new GZIPInputStream(origIn));
            }

            // Reading the head sets versionOfCoded, which extractNextObject below uses for every
            // packet.
            byteCode = extractMainPart(origOis, false);
            if (byteCode == null) {
                return false;
            }
            data.addElement(byteCode);
            slice.addElement(-1);
            octave.addElement(-1);

            while (!finished) {
                // The maps are created on first use with every slice at -1; an earlier call may
                // already have filled them.
                if (MRnbOctaves == null) {
                    MRnbOctaves = new HashMap<>(myDicomStudy.getNbSlices());
                    MRlastOctRetrieved = new HashMap<>(myDicomStudy.getNbSlices());
                    for (int i = 0; i < myDicomStudy.getNbSlices(); i++) {
                        MRnbOctaves.put(i, -1);
                        MRlastOctRetrieved.put(i, -1);
                    }
                }
                try {
                    if (MRcurrentSlice != -1) {
                        boolean done = false;
                        while (!done) {
                            MRcurrentSlice++;
                            // A full round over the slices has been made: stop if every slice is
                            // complete, otherwise start another round at slice 0.
                            if (MRcurrentSlice == MRnbOctaves.size()) {
                                boolean allSlicesRead = true;
                                for (int i = 0; i < MRnbOctaves.size() && allSlicesRead; i++) {
                                    if (MRnbOctaves.get(i).intValue() != MRlastOctRetrieved.get(i).intValue()) {
                                        allSlicesRead = false;
                                    }
                                }
                                if (allSlicesRead) {
                                    finished = true;
                                    break;
                                } else {
                                    MRcurrentSlice = 0;
                                }
                            }
                            Integer tempSR = MRcurrentSlice;
                            nbOctaves = MRlastOctRetrieved.get(tempSR);
                            if (nbOctaves != -1) {
                                // A started slice is chosen only while it still has octaves left;
                                // a complete one is passed over.
                                done = (MRnbOctaves.get(tempSR).intValue() != MRlastOctRetrieved.get(tempSR).intValue());
                            } else {
                                done = true;
                            }
                        }
                    } else {
                        MRcurrentSlice = 0;
                    }
                    if (!finished) {
                        byteCode = extractNextObject(origOis, versionOfCoded, false);
                    } else {
                        break; // end loop
                    }
                    // The first packet of a slice is its icon: a gzipped object stream starting
                    // with the magic 0xAA00, followed by the slice index and octave count, which
                    // are recorded here before the packet is stored.
                    if (MRlastOctRetrieved.get(MRcurrentSlice) == -1) {
                        ois = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(byteCode)));
                        int i = ois.readInt();
                        if (i != 0xAA00) {
                            throw new Exception("Bad magic number : " + i);
                        }
                        sliceIndex = ois.readInt();
                        nbOctaves = ois.readInt();
                        MRnbOctaves.put(sliceIndex, nbOctaves);
                        MRlastOctRetrieved.put(sliceIndex, 0);
                        try {
                            ois.close();
                        } catch (Exception e) {
                        }
                        ois = null;
                        data.addElement(byteCode);
                        slice.addElement(MRcurrentSlice);
                        octave.addElement(0);
                    } else {
                        // A detail packet only advances the slice's counter; the new value is the
                        // octave recorded, 1 for the first detail band.
                        MRlastOctRetrieved.put(MRcurrentSlice, 1 + MRlastOctRetrieved.get(MRcurrentSlice));
                        data.addElement(byteCode);
                        slice.addElement(MRcurrentSlice);
                        octave.addElement(MRlastOctRetrieved.get(MRcurrentSlice));
                    }
                } catch (Exception e) {
                    // A failure on one packet is logged and the loop goes on with the next one.
                    LOGGER.error("dicomStudy.splitVersionMR: " + e.toString(), e);
                }
                // A null packet means end of stream and ends the split, even if some slices are
                // incomplete; the result is still true.
                if (byteCode == null) {
                    finished = true;
                    break; // end loop
                }
                finished = false; // continue
            }
        } catch (Throwable e) {
            LOGGER.error("dicomStudy.splitVersionMR: " + e.toString(), e);
            return false;
        } finally {
            try {
                origOis.close();
            } catch (Exception e) {
            }
            try {
                origIn.close();
            } catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * Instantiates the compressed version.
     *
     * @param waitFinished boolean indicating if we want to return from the method after treatment complete
     * @param control a IControlable interface notified of the progress of the operation
     */
    @Override
    public void instantiate(IControlable control, boolean waitFinished) throws DicomInstantiationException {
        // Only the property value yes, in any letter case, turns on step-by-step mode.
        final boolean stepByStep = "yes".equals(thisLorratecApplication.getProperties("stepByStep").toLowerCase());
        instantiate(control, waitFinished, stepByStep, null, null);
    }

    @Override
    public void instantiate(IControlable control, boolean waitFinished, final boolean stepByStep) throws DicomInstantiationException {
        instantiate(control, waitFinished, stepByStep, null, null);
    }

    @Override
    public void instantiate(IControlable control, boolean waitFinished, final boolean stepByStep, HangingProtocolParam forcedViewerParams, final DMManager.DocumentLoadedCallback documentLoadedCallback) throws DicomInstantiationException {
    	// mammoDicomHeaderComputationOnly defaults to false for this overload.
    	instantiate(control, waitFinished, stepByStep, false, forcedViewerParams, documentLoadedCallback);
    }
    
    /**
     * Decodes the study into memory. It returns at once if the study is already instantiated, and
     * fetches JPEG 2000 studies whole through momo. Otherwise it opens the coded bytes, parses the
     * main part (mirroring it to the desplitter), marks the study instantiated, and decodes by
     * versionOfCoded: momo again for version 7, a dicomStudySpyMRLL fed packet by packet for MR
     * lossless, a dicomStudySpy fed slice by slice for versions 1 to 4 and other version 5
     * streams. With waitFinished the call joins the spy and rethrows its error.
     */
    @Override
    public void instantiate(IControlable control, boolean waitFinished, final boolean stepByStep, final boolean mammoDicomHeaderComputationOnly, HangingProtocolParam forcedViewerParams, final DMManager.DocumentLoadedCallback documentLoadedCallback) throws DicomInstantiationException {
    	final momo decompressor;
        // A second call does not reopen or re-read the coded data.
        if (myDicomStudy.isInstantiated()) {// already instantiated
            return;
        }
        try {
            if (myDicomStudy.isJPEG2000encoded()) {// decompression is delegated to momo
                // Only the first dicomStudy element of the fetched document is used; its slice
                // list and slice count are taken over by this study.
                momo m = new momo(false);
                RetrieveAndDisplayParameters params = new RetrieveAndDisplayParameters(false, true, false, true, null, forcedViewerParams, stepByStep, thisLorratecApplication.getUserIdentification());
                dm decompressedDoc = m.retrieveDM(myDicomStudy.getDmRef(), params, control);
                Iterator iterator = decompressedDoc.getElementsVector().iterator();
                while (iterator.hasNext()) {
                    basicElHeader decompressedDS = (basicElHeader) iterator.next();
                    if (decompressedDS instanceof dicomStudy) {
                        myDicomStudy.data = ((dicomStudy) decompressedDS).getData();
                        myDicomStudy.setNbSlices(((dicomStudy) decompressedDS).getNbSlices());
                        myDicomStudy.setInstantiated(true);
                        break;
                    }
                }
                // in all cases, we return from here
                return;
            }
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is wrapped without logging; other throwables are logged, then
            // wrapped.
            throw new DicomInstantiationException(e, "dicomStudyCompressor.instantiate");
        } catch (Throwable e) {
            LOGGER.error("Cannot instiate coded version for study = [" + myDicomStudy.getId() + "]", e);
            throw new DicomInstantiationException(e, "Instantiation");
        }
        InputStream in = null;
        try {
            // Source preference: in-memory byte array, then URL, then backup URL. With none of
            // them the call fails with a No URL IOException wrapped in
            // DicomInstantiationException.
            if (myDicomStudy.getByteArray() != null) {
                in = new ByteArrayInputStream(myDicomStudy.getByteArray());
            } else if (myDicomStudy.getUrl() != null && !myDicomStudy.getUrl().isEmpty()) {
                in = new SentinelFileInputStream(StorageUtilities.getFileFromUrl(myDicomStudy.getUrl()));
            } else if (myDicomStudy.getBackupURL() != null && !myDicomStudy.getBackupURL().isEmpty()) {
                in = new SentinelFileInputStream(StorageUtilities.getFileFromUrl(myDicomStudy.getBackupURL()));
            } else {
                throw new IOException("No URL");
            }
        } catch (Exception e) {
            LOGGER.error("Cannot instiate coded version for study = [" + myDicomStudy.getId() + "]", e);
            try {
                in.close();
            } catch (Exception e1) {
            }
            in = null;
            throw new DicomInstantiationException(e, "dicomStudy.instantiate [" + myDicomStudy.getId() + "]");
        }
        ObjectInputStream ois = null, sliceOis = null;
        byte[] byteCode = null;
        dicomStudySpy dss = null;
        try {
            try {
                // A StreamCorruptedException from the constructor means the bytes are not a plain
                // object stream, so they are reopened from the start and read as gzip.
                ois = new ObjectInputStream(in);
            } catch (StreamCorruptedException sce) {// try gzip
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception e) {
                }
                in = null;
                try {
                    if (myDicomStudy.getByteArray() != null) {
                        in = new ByteArrayInputStream(myDicomStudy.getByteArray());
                    } else {
                        in = new SentinelFileInputStream(StorageUtilities.getFileFromUrl(myDicomStudy.getUrl()));
                    }
                } catch (Exception e) {
                    LOGGER.error("Cannot instiate coded version for study = [" + myDicomStudy.getId() + "]", e);
                    try {
                        in.close();
                    } catch (Exception e1) {
                    }
                    in = null;
                    throw new DicomInstantiationException(e, "dicomStudy.instantiate [" + myDicomStudy.getId() + "]");
                }
                ois = new ObjectInputStream(new GZIPInputStream(in));
            }
            // Passing true mirrors the main part into the desplitter when one is attached.
            if (extractMainPart(ois, true) == null) {
                try {
                    ois.close();
                } catch (Exception e) {
                }
                try {
                    in.close();
                } catch (Exception e) {
                }
                ois = null;
                in = null;
                throw new DicomInstantiationException(null, "dicomStudyCompressor.instantiate [" + myDicomStudy.getId() + "] DecodeMainPart");
            }
            // The study is marked instantiated as soon as the main part is read; slice decoding
            // follows below.
            myDicomStudy.setInstantiated(true);
            // then decode slices
            int progressBarSumOct = 0, nbSlices = myDicomStudy.getNbSlices(), progressBarOctIdx = 0, currentSlice = -1, currentOctave = -1, i = 0, j = 0, nbOctaves = 0, numE = 0,
                    numberOfEm = 1, sliceIndex = 0;
            if (versionOfCoded == null) {
                versionOfCoded = CODEC_VERSION_IMAGE_LORRATEC_5;
            }
            // Version 7 is not decoded from this stream. The document is retrieved through the
            // browser's momo instance when one exists without a connection error, else through a
            // new momo, and the method returns from that branch.
            if (versionOfCoded.equals(CODEC_VERSION_IMAGE_LORRATEC_7)) {
                try {
                    decompressor = DMManager.getBrowserDMManager() != null ? DMManager.getBrowserDMManager().getMomo() : null;
                    momo m = decompressor != null && !decompressor.isConnectionError() ? decompressor : new momo(false);
                    RetrieveAndDisplayParameters params = new RetrieveAndDisplayParameters(false, true, false, true, null, forcedViewerParams, stepByStep, thisLorratecApplication.getUserIdentification());
                    dm decompressedDoc = m.retrieveDM(myDicomStudy.getDmRef(), params, control, documentLoadedCallback, mammoDicomHeaderComputationOnly);
                    Iterator iterator = decompressedDoc.getElementsVector().iterator();
                    while (iterator.hasNext()) {
                        basicElHeader decompressedDS = (basicElHeader) iterator.next();
                        if (decompressedDS instanceof dicomStudy) {
                            myDicomStudy.data = ((dicomStudy) decompressedDS).getData();
                            myDicomStudy.setNbSlices(((dicomStudy) decompressedDS).getNbSlices());
                            myDicomStudy.setInstantiated(true);
                            break;
                        }
                    }
                    // in all cases, we return from here
                    return;
                } catch (OutOfMemoryError e) {
                    throw new DicomInstantiationException(e, "dicomStudyCompressor.instantiate");
                } catch (Exception e) {
                    LOGGER.error("Cannot instiate coded version for study = [" + myDicomStudy.getId() + "]", e);
                    throw new DicomInstantiationException(e, "Instantiation");
                }
            } else if ("image.Lorratec.MRLL1".equals(versionOfCoded)
                    // or compression LLMRzip 1.0 in version 5
                    || (CODEC_VERSION_IMAGE_LORRATEC_5.equals(versionOfCoded) && myDicomStudy.getCompressionType() == getIFromCompressionType("Lossless")
                            && myDicomStudy.getCompressionVersion() == getIFromCompressionVersion("LLMRzip 1.0"))) {
                // MR lossless covers MRLL1 and version 5 marked Lossless with LLMRzip 1.0.
                // Placeholder pictures are set up first, then an MR spy is created to receive
                // packets as they are read.
                myDicomStudy.fillBlankPicture();
                dssParam dssparam = new dssParam(myDicomStudy);
                dssparam.setForcedViewerParams(forcedViewerParams);
                dssparam.setStartStudySpy(true);
                dssparam.setAbortOnError(waitFinished);
                dssparam.setStepByStep(stepByStep);
                dssparam.setDocumentLoadedCallback(documentLoadedCallback);
                dssparam.setStepByStep(stepByStep);
                // The spy gets its settings from dssparam: abort on error follows waitFinished,
                // and the study spy start flag is set.
                dss = new dicomStudySpyMRLL(dssparam, control);

                // The maps start at -1 for every slice unless an earlier call left them filled.
                if (MRnbOctaves == null) {
                    MRnbOctaves = new HashMap<>(nbSlices);
                    MRlastOctRetrieved = new HashMap<>(nbSlices);
                    for (i = 0; i < nbSlices; i++) {
                        MRnbOctaves.put(i, -1);
                        MRlastOctRetrieved.put(i, -1);
                    }
                }
                boolean finished = false;
                // Walks slices round robin as splitVersionMR does. Each turn reads one packet for
                // currentSlice (its icon if the slice is unseen, else its next octave) and passes
                // it to the spy with the slice and octave numbers.
                while (!finished) {
                    currentSlice++;
                    if (currentSlice == MRnbOctaves.size()) {
                        // When only headers are wanted, the loop ends after one round over the
                        // slices instead of wrapping back to slice 0.
                        if (mammoDicomHeaderComputationOnly) {
                            break;
                        } else {
                            currentSlice = 0;
                            // and begin one more time ...
                        }
                    }
                    Integer nbOct = MRnbOctaves.get(currentSlice), lastOct = MRlastOctRetrieved.get(currentSlice);
                    // A slice index missing from either map restarts the walk at slice 0.
                    if (nbOct == null || lastOct == null) {
                        currentSlice = 0;
                    }
                    // Completion test: the current slice must be fully read, then each of the
                    // other slices is visited in wrap-around order, and any whose two map values
                    // differ keeps the loop going.
                    if (nbOct != null && lastOct != null && nbOct.intValue() != -1 && nbOct.intValue() == lastOct.intValue()) {
                        // We have finished only if all the slices for which we know the number of octaves have been fully read
                        finished = true;
                        for (int nbSlicesTested = 1; nbSlicesTested < MRnbOctaves.size(); nbSlicesTested++) {
                            currentSlice++;
                            if (currentSlice == MRnbOctaves.size()) {
                                currentSlice = 0;
                            }
                            Integer nbOctI = MRnbOctaves.get(currentSlice), lastOctI = MRlastOctRetrieved.get(currentSlice);
                            if (nbOctI != null && lastOctI != null && (nbOctI.intValue() != lastOctI.intValue())) {
                                finished = false;
                                break;
                            }
                        }
                    }
                    if (finished) {// We have finished everything
                        break;
                    }
                    // otherwise, continue
                    byteCode = extractNextObject(ois, versionOfCoded, false);
                    if (byteCode == null) {// Problem when retrieving next object
                        // At end of data the image may still be shown. With nbOctaves 4, stopping
                        // at lastOct 3 finishes normally, while lastOct 2 (not above 4 / 2) fails.
                        // nbOctaves here is the count from the last icon parsed.
                        if (lastOct.intValue() <= nbOctaves / 2) {// and not enough information to display lower resolution
                            throw new Exception("Error in extracting next object from codestream (" + myDicomStudy.getId() + ")");
                        } else {// dicom can be displayed
                            finished = true;
                        }
                    }
                    // computation of progress bar
                    if (progressBarSumOct > 0) {
                        // numE is 0 and numberOfEm is 1 in this method, so this is 100 × packets
                        // read / packets expected; for example, 3 of 12 gives 25. The expected
                        // total grows as each icon reveals its slice's packet count.
                        j = (int) (100f * (numE + ((float) progressBarOctIdx / (float) progressBarSumOct)) / numberOfEm);
                    } else {
                        j = 100 * numE / numberOfEm;
                    }
                    if (control != null) {
                        control.setControlerProgress(j, 1);
                    }
                    // A spy controller state of 0 or 1 ends decoding: all streams are closed and a
                    // DicomInstantiationException is thrown.
                    if (dss != null && (dss.getControlersState() == 0 || dss.getControlersState() == 1)) {
                        dss.forceFinish();
                        try {
                            ois.close();
                        } catch (Exception e) {
                        }
                        try {
                            in.close();
                        } catch (Exception e) {
                        }
                        try {
                            if (sliceOis != null) {
                                sliceOis.close();
                            }
                        } catch (Exception e) {
                        }
                        ois = null;
                        in = null;
                        sliceOis = null;
                        throw new DicomInstantiationException("dicomStudy.instantiate [" + myDicomStudy.getId() + "] aborted");
                    }
                    Integer MRLastOctRetrievedInt = MRlastOctRetrieved.get(currentSlice);
                    // First packet for a slice: its icon header gives the stored slice index and
                    // octave count. It adds nbOctaves + 1 (icon plus details) to the progress
                    // total and is passed to the spy as octave 0.
                    if (MRLastOctRetrievedInt != null && MRLastOctRetrievedInt.intValue() == -1) {
                        sliceOis = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(byteCode)));
                        i = sliceOis.readInt();
                        if (i != 0xAA00) {
                            throw new Exception("Bad magic number : " + currentSlice);
                        }
                        sliceIndex = sliceOis.readInt();
                        nbOctaves = sliceOis.readInt();
                        MRnbOctaves.put(sliceIndex, nbOctaves);
                        MRlastOctRetrieved.put(sliceIndex, 0);
                        sliceOis.close();
                        sliceOis = null;
                        progressBarSumOct += nbOctaves + 1;
                        currentOctave = 0;
                    } else {
                        // Detail packet: currentOctave takes the counter value before the
                        // increment, so it is 0 for the first detail packet and 1 for the second.
                        MRlastOctRetrieved.put(currentSlice, 1 + MRLastOctRetrievedInt.intValue());
                        currentOctave = MRLastOctRetrievedInt;
                    }
                    progressBarOctIdx++;
                    if (byteCode == null) {
                        finished = true;
                        break; // end loop
                    }
                    if (dss != null) {
                        ((dicomStudySpyMRLL) dss).refresh(byteCode, currentSlice, currentOctave);
                    }
                }
                // Resets channel 2 of the controller: progress -1 and an empty info line.
                if (control != null) {
                    control.setControlerProgress(-1, 2);
                    control.setControlerInfoLine("", 2);
                }
                if (dss != null) {
                    dss.stopWhenEmpty();
                }
            } else if ("image.Lorratec.4".equals(versionOfCoded) || "image.Lorratec.3".equals(versionOfCoded) || "image.Lorratec.2".equals(versionOfCoded)
                    || "image.Lorratec.1".equals(versionOfCoded)
                    || (CODEC_VERSION_IMAGE_LORRATEC_5.equals(versionOfCoded)
                            && (myDicomStudy.getCompressionType() != getIFromCompressionType("Lossless") || myDicomStudy.getCompressionVersion() != getIFromCompressionVersion("LLMRzip 1.0")))) {
                dssParam dssparam = new dssParam(myDicomStudy);
                dssparam.setForcedViewerParams(forcedViewerParams);
                dssparam.setAbortOnError(waitFinished);
                dssparam.setStepByStep(stepByStep);
                dssparam.setDocumentLoadedCallback(documentLoadedCallback);
                dss = new dicomStudySpy(dssparam, control);
                // Non-MR layout: exactly nbSlices objects follow the main part, one per slice.
                // Versions 1 and 2 are repacked and gzipped by extractNextObject (toCompressed is
                // true); each object goes to the spy with its slice index.
                for (int slice = 0; slice < nbSlices; slice++) {
                    if (control != null) {
                        // Progress is slice / nbSlices; for example, slice 5 of 20 shows 25.
                        control.setControlerProgress((int) (100.0 * slice / nbSlices), 1);
                    }
                    // Stops on controller state 0 or 1, or when the spy reports running out of
                    // memory; only state 0 is forwarded to the controller's channel 2.
                    if (dss.getControlersState() == 0 || dss.getControlersState() == 1 || dss.isOutOfMemory()) {
                        dss.forceFinish();
                        try {
                            ois.close();
                        } catch (Exception e) {
                        }
                        try {
                            in.close();
                        } catch (Exception e) {
                        }
                        try {
                            if (sliceOis != null) {
                                sliceOis.close();
                            }
                        } catch (Exception e) {
                        }
                        ois = null;
                        in = null;
                        sliceOis = null;
                        if (dss.getControlersState() == 0) {
                            control.setControlerState(0, 2);
                        }
                        throw new DicomInstantiationException("dicomStudyCompressor.instantiate [" + myDicomStudy.getId() + "] aborted");
                    }
                    byteCode = extractNextObject(ois, versionOfCoded, true);
                    // Unlike the MR path, a missing slice fails the whole instantiation.
                    if (byteCode == null) {
                        LOGGER.error("Cannot instiate coded version for study.  byte code is null (element [" + myDicomStudy.getId() + "]");
                        throw new Exception("Error in extracting next object from codestream (packet # " + slice + ")");
                    }
                    dss.refresh(byteCode, slice);
                }
                dss.stopWhenEmpty();
            } else {
                // Versions not listed above, image.Lorratec.6 included, end here.
                throw new DicomInstantiationException("dicomStudy.instantiate: bad version of coded = [ " + versionOfCoded + "]");
            }
        } catch (Throwable e) {
            LOGGER.error("Cannot instiate coded version for study = [" + myDicomStudy.getId() + "]", e);
            // The spy is forced to finish on any failure except out-of-memory. OutOfMemoryError
            // and DicomInstantiationException are rethrown unchanged; anything else is wrapped.
            if (dss != null && !(e instanceof OutOfMemoryError)) {
                dss.forceFinish();
            }
            try {
                ois.close();
            } catch (Exception e1) {
            }
            try {
                sliceOis.close();
            } catch (Exception e1) {
            }
            ois = null;
            sliceOis = null;
            byteCode = null;
            if (e instanceof OutOfMemoryError) {
                throw (OutOfMemoryError) e;
            } else if (e instanceof DicomInstantiationException) {
                throw (DicomInstantiationException) e;
            }
            throw new DicomInstantiationException(e, "dicomStudy.instantiate [" + myDicomStudy.getId() + "]");
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
            in = null;
        }
        // Reached only when no exception left the block above; the branches may already have
        // called stopWhenEmpty.
        if (dss != null) {
            dss.stopWhenEmpty();
        }

        // if waitFinished == true -> wait for dss to finish
        if (waitFinished) {
            // Waiting makes the spy's outcome this call's outcome: a stored error or an
            // out-of-memory flag becomes a DicomInstantiationException. An interrupt while joining
            // returns normally.
            try {
                if (dss != null) {
                    dss.join();
                }
                if (dss != null) {
                    if (dss.getError() != null) {
                        throw new DicomInstantiationException(dss.getError(), "dicomStudy.instantiate [" + myDicomStudy.getId() + "]");
                    }
                    else if (dss.isOutOfMemory()) {
                        throw new DicomInstantiationException("dicomStudy.instantiate [" + myDicomStudy.getId() + "]");
                    }
                }
            } catch (InterruptedException ie) {
                // interruption is ignored
            }
        }
    }

    /**
     * <p>
     * Get the number of resolutions of the image. this method does not decode the image ...
     * </p>
     *
     * @return the resolutions number
     */
    public int getNumberOfResolutions() {
        // Counts resolutions without decoding. With joined documents it sums the counts of every
        // dicomStudy they contain (other element types are skipped through the
        // ClassCastException), and any negative count makes the result -1. Otherwise versions 1 to
        // 4 and non-MR version 5 give one per slice, and MR lossless gives the sum over slices of
        // octaves + 1 (3 slices of 2 octaves give 9). JPEG 2000 in version 6 sums per-slice counts
        // from the codec, version 7 gives the slice count, and anything else gives -1.
        int i = 0;
        dicomImage di = null;
        // With no version read and no joined documents nothing is known yet, so 0.
        if (versionOfCoded == null && (myDicomStudy == null || myDicomStudy.getJoinedDocuments() == null || myDicomStudy.getJoinedDocuments().isEmpty())) {
            return 0;
        }
        if (numberOfResolutions >= 0) {
            return numberOfResolutions;
        }
        try {
            if (myDicomStudy.joinedDocuments != null && !myDicomStudy.joinedDocuments.isEmpty()) {
                numberOfResolutions = 0;
                for (int j = 0; j < myDicomStudy.joinedDocuments.size(); j++) {
                    dm dm1 = (dm) myDicomStudy.joinedDocuments.get(j);
                    Vector elements = dm1.getElementsVector();
                    for (int k = 0; k < elements.size(); k++) {
                        try {
                            dicomStudy ds = (dicomStudy) elements.elementAt(k);
                            // Each joined study's compressor is asked recursively and caches its
                            // own count.
                            int numberOfResolutionsDS = ((DicomStudyCompressor) ds.getCompressor()).getNumberOfResolutions();
                            if (numberOfResolutionsDS < 0) {
                                numberOfResolutions = -1;
                                return -1;
                            }
                            numberOfResolutions += numberOfResolutionsDS;
                        } catch (ClassCastException e) {
                        }
                    }
                }
                return numberOfResolutions;
            } else {
                if (versionOfCoded.compareTo("image.Lorratec.1") == 0 || versionOfCoded.compareTo("image.Lorratec.2") == 0 || versionOfCoded.compareTo("image.Lorratec.3") == 0
                        || versionOfCoded.compareTo("image.Lorratec.4") == 0

                        || (versionOfCoded.compareTo(CODEC_VERSION_IMAGE_LORRATEC_5) == 0 && (myDicomStudy.getCompressionType() != getIFromCompressionType("Lossless")
                                || myDicomStudy.getCompressionVersion() != getIFromCompressionVersion("LLMRzip 1.0")))) {
                    numberOfResolutions = myDicomStudy.getNbSlices();
                    return numberOfResolutions;
                } else if (versionOfCoded.compareTo("image.Lorratec.MRLL1") == 0 || (versionOfCoded.compareTo(CODEC_VERSION_IMAGE_LORRATEC_5) == 0
                        && myDicomStudy.getCompressionType() == getIFromCompressionType("Lossless")
                                && myDicomStudy.getCompressionVersion() == getIFromCompressionVersion("LLMRzip 1.0"))) {
                    int nb = 0, numberOfResolutionsDI;
                    // MR counts come from decoded images. While any slice is missing, or reports 0
                    // or -1 resolutions, the answer is -1 and nothing is cached.
                    if (myDicomStudy != null && myDicomStudy.data != null && myDicomStudy.data.size() == myDicomStudy.getNbSlices()) {

                        for (i = 0; i < myDicomStudy.getNbSlices(); i++) {
                            if ((di = myDicomStudy.data.get(i)) != null) {
                                numberOfResolutionsDI = di.getNumberOfResolutions();
                                if ((numberOfResolutionsDI == -1) || (numberOfResolutionsDI == 0)) {
                                    return -1;
                                } else {
                                    nb += numberOfResolutionsDI + 1;
                                }
                            } else {
                                return -1;
                            }
                        }
                    } else {
                        return -1;
                    }
                    numberOfResolutions = nb;
                    return nb;
                } else if (versionOfCoded.equals(CODEC_VERSION_IMAGE_LORRATEC_6) && myDicomStudy.getCompressionVersion() == getIFromCompressionVersion("JPEG 2000")) {
                    int nb = 0;
                    // Without a codec the JPEG 2000 count is unknown; 1 is returned and not
                    // cached.
                    if (codec == null) {
                        return 1;
                    }
                    for (i = 0; i < myDicomStudy.getNbSlices(); i++) {
                        nb += ((CodecJPEG2000) codec).getNumberOfResolutions(i);
                    }
                    numberOfResolutions = nb;
                    return nb;
                } else if (versionOfCoded.equals(CODEC_VERSION_IMAGE_LORRATEC_7)) {
                    // number of resolution is the number of slices ... considering 1 slice is an unidimensional resolution
                    numberOfResolutions = myDicomStudy.getNbSlices();
                    // One resolution per slice, cached like the other successful results.
                    return numberOfResolutions;
                }
                return -1;
            }
        } catch (Exception e) {
            LOGGER.error("Failed to get number of resolutions:" + e.toString(), e);
            return -1;
        }
    }

    /**
     * Reads one whole slice packet as a byte array. End of stream gives null quietly; any other
     * failure is logged and also gives null, which callers treat as the end.
     */
    private byte[] extractNextSlicev3_4(ObjectInputStream ois) {
        byte[] temp = null;
        try {
            temp = (byte[]) ois.readObject(); // read slice
        } catch (EOFException eof) {
        } catch (Exception e) {
            LOGGER.error("Failed to extract next slice: " + e.toString(), e);
        }
        return temp;
    }

    /**
     * Same read as extractNextSlicev3_4; only the log message differs, since it names the study.
     */
    private byte[] extractNextObjectv5(ObjectInputStream ois) {
        byte[] temp = null;
        try {
            temp = (byte[]) ois.readObject(); // read slice
        } catch (EOFException eof) {
        } catch (Exception e) {
            LOGGER.error("Failed to extract next slice: " + e.toString() + ": element " + myDicomStudy, e);
        }
        return temp;
    }

    /**
     * Dispatches on the version string. Versions 3, 4, 5 and MRLL1 store each slice as a single
     * byte array. Versions 1 and 2 store a slice as several objects that are repacked into one
     * array, gzipped when toCompressed is set. Other versions, 6 and 7 included, return null,
     * which callers read as end of stream.
     */
    byte[] extractNextObject(ObjectInputStream ois, String version, boolean toCompressed) {
        if (version.equals(CODEC_VERSION_IMAGE_LORRATEC_5)) {
            return extractNextObjectv5(ois);
        } else if ("image.Lorratec.MRLL1".equals(version)) {
            return extractNextSlicev3_4(ois);
        } else if ("image.Lorratec.4".equals(version)) {
            return extractNextSlicev3_4(ois);
        } else if ("image.Lorratec.3".equals(version)) {
            return extractNextSlicev3_4(ois);
        } else if ("image.Lorratec.2".equals(version)) {
            return extractNextSliceCompressed(ois, toCompressed);
        } else if ("image.Lorratec.1".equals(version)) {
            return extractNextSliceNotCompressed(ois, toCompressed);
        }
        return null;
    }

    /**
     * Handles a slice in the coded version of a dicom element
     *
     * @param input the slice data (byte[], ObjectInputStream or Vector of J2K packets)
     * @param originalIndex index of the slice
     * @param previousRes the previous resolution of the slice, if any
     * @param correctAspect true to correct the aspect of the image
     * @return the slice depending only on the codedVersion
     */
    @Override
    public DicomInstance handleThisSlice(Object input, int originalIndex, DicomInstance previousRes, boolean correctAspect) {
        // Decodes one slice or resolution, then fits it to the study. The input type follows the
        // version: a byte array for version 7, a Vector of JPEG 2000 packets for version 6, and an
        // ObjectInputStream over the slice bytes otherwise. Null means a decode failure, an
        // unsupported version, or a document that is gone or in state 2; OutOfMemoryError is
        // rethrown.
        dicomImage newDicomImage = null;
        ObjectInputStream sliceObjectInputStream = null;
        Vector j2kPackets = null;
        
        // Byte arrays are passed on as they are to the version 7 decoder.
        if (input instanceof byte[]) {
        	// ok
        }
        else if (input instanceof ObjectInputStream) {
            sliceObjectInputStream = (ObjectInputStream) input;
        }else if (input instanceof Vector) {
        	j2kPackets = (Vector) input;
        }else {
        	LOGGER.error("Bad input format - Input: " + input);
        	return null;
        }

        try {
            if (versionOfCoded.equals(CODEC_VERSION_IMAGE_LORRATEC_7) && input instanceof byte[]) {
                newDicomImage = decodeThisSliceV7(originalIndex, (byte[]) input);
            } else if (versionOfCoded.equals(CODEC_VERSION_IMAGE_LORRATEC_6)) {
            	newDicomImage = decodeThisJ2KSlice(originalIndex, (dicomImage) previousRes, j2kPackets); 
            } else if (versionOfCoded.equals(CODEC_VERSION_IMAGE_LORRATEC_5)) {
                // Version 5 picks its decoder from the study's compression settings: LLMRzip
                // lossless uses the resolution decoder, other lossless uses the raw decoder, and
                // lossy uses the compressed decoder. Any other type leaves the result null.
                if (myDicomStudy.getCompressionType() == getIFromCompressionType("Lossless")) {
                    if (myDicomStudy.getCompressionVersion() == getIFromCompressionVersion("LLMRzip 1.0")) {
                        newDicomImage = handleThisResolution(sliceObjectInputStream, (dicomImage) previousRes);
                    } else {
                        newDicomImage = decodeThisSliceNotCompress(sliceObjectInputStream);
                    }
                } else if (myDicomStudy.getCompressionType() == getIFromCompressionType("Lossy")) {
                    newDicomImage = decodeThisSliceCompress(sliceObjectInputStream);
                }
            } else if ("image.Lorratec.MRLL1".equals(versionOfCoded)) {
                newDicomImage = handleThisResolution(sliceObjectInputStream, (dicomImage) previousRes);
            } else if ("image.Lorratec.4".equals(versionOfCoded)) {
                newDicomImage = decodeThisSliceCompress(sliceObjectInputStream);
            } else if ("image.Lorratec.3".equals(versionOfCoded)) {
                newDicomImage = decodeThisSliceNotCompress(sliceObjectInputStream);
            } else if ("image.Lorratec.2".equals(versionOfCoded)) {
                newDicomImage = decodeThisSliceCompress(sliceObjectInputStream);
            } else if ("image.Lorratec.1".equals(versionOfCoded)) {
                newDicomImage = decodeThisSliceNotCompress(sliceObjectInputStream);
            } else {
                LOGGER.error("Bad version [" + versionOfCoded + "]");
                newDicomImage = null;
            }
        } catch (OutOfMemoryError e) {
            LOGGER.error("Memory error while generating dicomImage", e);
            throw e;
        } catch (Throwable e) {
            LOGGER.error("Error while generating dicomImage", e);
            newDicomImage = null;
            sliceObjectInputStream = null;
            j2kPackets = null;
            return null;
        }
        // state 2: document canceled
        if (myDicomStudy.getDmRef() == null || ((dm) myDicomStudy.getDmRef()).getState() == 2) {
            // Checked after decoding, so a slice decoded for a missing or state 2 document is
            // dropped.
            return null;
        }
        if (newDicomImage != null) {
            if (correctAspect) {
                try {
                    // The resize decision is made on the first slice and applied to every later
                    // one. Example: target 512 with a 2048 x 1536 image gives min(0.25, 0.333) =
                    // 0.25, so the study size becomes 512 x 384 and the original size is recorded
                    // as 2048 x 1536. A target of 0, or one at least as wide as the image, keeps
                    // -1.
                    if (resizeFactor == null) {
                        resizeFactor = -1f;
                        int targetSize = myDicomStudy.getTargetSize(), width = newDicomImage.getWidth(), height = newDicomImage.getHeight();
                        if (targetSize > 0 && targetSize < width) {
                            float factor = Math.min((float) targetSize / width, (float) targetSize / height);
                            if (factor < 1) {
                                resizeFactor = factor;
                                // Change DicomStudy's importants properties (X, Y size ...)
                                myDicomStudy.setOriginalXSize((short) width);
                                myDicomStudy.setoriginalYSize((short) height);
                                myDicomStudy.setXSize((short) (width * factor));
                                myDicomStudy.setYSize((short) (height * factor));
                            }
                        }
                    }
                    // Runs for every slice with the shared factor, -1 included; a failure here is
                    // logged and the unresized image is kept.
                    newDicomImage.correctAspect(resizeFactor);
                } catch (Throwable t) {
                    LOGGER.error("Problem when trying to stretch image. Stretching abandoned.: " + t, t);
                }
            }
            // The header is refreshed from the study first. The UID step and the sign flag below
            // then read that refreshed header.
            newDicomImage.updateDICOMHeader(myDicomStudy);
            updateImageSOPInstanceUIDIfNecessary(newDicomImage, myDicomStudy, originalIndex);
            newDicomImage.setPhotometricInterpretation(myDicomStudy);
            newDicomImage.getPixelRaster().setSigned(newDicomImage.getDicomHeader().isSigned());
            if (newDicomImage.isRescaled()) {
                myDicomStudy.setIsRescaled(true);
            }
            // State 3 is kept; any other state is reset to 0 once the slice is ready.
            if (newDicomImage.getState() != 3) {
                newDicomImage.setState(0);
            }
            return newDicomImage;
        } else {
            return null;
        }
    }

    /**
     * Gives slices fresh SOP Instance UIDs when the source UIDs are missing or repeated by an
     * earlier slice. New UIDs are built from the series UID and the slice index, so they differ
     * from slice to slice.
     */
    private void updateImageSOPInstanceUIDIfNecessary(dicomImage dicomImageToUpdate, dicomStudy correspondingDicomStudy, int sliceIndexInStudy) {
        // If we do not know if all InstanceUIDs must be regenerated
        if (allInstanceUIDsMustBeRegenerated == null) {
            // We check if all InstanceUIDs must be regenerated
            checkIfAllInstanceUIDsMustBeRegenerated(dicomImageToUpdate, correspondingDicomStudy, sliceIndexInStudy);
        }
        // If all InstanceUIDs must be regenerated
        if (allInstanceUIDsMustBeRegenerated.booleanValue()) {
            // If the previous InstanceUID must be regenerated
            if (previousInstanceUIDMustBeRegenerated) {
                // We regenerate the InstanceUIDs for the previous slices
                regenerateInstanceUIDsForPreviousSlices(correspondingDicomStudy, sliceIndexInStudy);
            }
            // We regenerate the InstanceUID for the given slice
            String newInstanceUID = DicomUtilities.getNewObjectInstanceUID(getSeriesUID(correspondingDicomStudy), sliceIndexInStudy);
            dicomImageToUpdate.getDicomHeader().addUidTLV(0x00080018, newInstanceUID); // SOP Instance UID
        }
    }

    /**
     * <p>
     * Return the SeriesUID, If it does not exist create it.
     * </p>
     *
     * @param dicomStudyToInvestigate the dicom study corresponding to the the searched uid
     * @return The SeriesUID.
     */
    private static String getSeriesUID(dicomStudy dicomStudyToInvestigate) {
        // Falls back to a new series UID derived from the study UID; this method only returns the
        // value and does not set it on the study.
        String result = dicomStudyToInvestigate.getSeriesInstanceUID();
        if (result == null) {
            result = DicomUtilities.getNewSeriesInstanceUID(getStudyUID(dicomStudyToInvestigate));
        }
        return result;
    }

    /**
     * <p>
     * Return the StudyUID, If it does not exist create it.
     * </p>
     *
     * @param dicomStudyToInvestigate the dicom study corresponding to the the searched uid
     * @return The StudyUID
     */
    private static String getStudyUID(dicomStudy dicomStudyToInvestigate) {
        // Same fallback pattern for the study UID, used when a series UID has to be generated.
        String result = dicomStudyToInvestigate.getStudyInstanceUID();
        if (result == null) {
            result = DicomUtilities.getNewStudyInstanceUID();
        }
        return result;
    }

    /**
     * Rewrites the UIDs of slices 0 to sliceIndexInStudy - 1, which must already be in the study's
     * data list, then clears the flag so this runs only once.
     */
    private void regenerateInstanceUIDsForPreviousSlices(dicomStudy dicomStudyToUpdate, int sliceIndexInStudy) {
        for (int index = 0; index < sliceIndexInStudy; index++) {
            dicomImage currentDicomImageToUpdate = dicomStudyToUpdate.getData().get(index);
            String newInstanceUID = DicomUtilities.getNewObjectInstanceUID(getSeriesUID(dicomStudyToUpdate), index);
            currentDicomImageToUpdate.getDicomHeader().addUidTLV(0x00080018, newInstanceUID); // SOP Instance UID
        }
        previousInstanceUIDMustBeRegenerated = false;
    }

    /**
     * Decides once whether all UIDs are regenerated. The answer is yes when this slice has no UID,
     * and also yes, with earlier slices included, when its UID equals that of any slice with a
     * lower index in the study's data. For slice index 0 there is nothing to compare, so a present
     * UID keeps the originals.
     */
    private void checkIfAllInstanceUIDsMustBeRegenerated(dicomImage dicomImageToUpdate, dicomStudy correspondingDicomStudy, int sliceIndexInStudy) {
        String instanceUID = dicomImageToUpdate.getUID();
        allInstanceUIDsMustBeRegenerated = false;
        // If InstanceUID exists
        if (instanceUID != null) {
            // For all previous slices
            for (int index = 0; index < sliceIndexInStudy; index++) {
                dicomImage currentDicomImageToCheck = correspondingDicomStudy.getData().get(index);
                String currentInstanceUIDToCheck = currentDicomImageToCheck.getUID();
                // If InstanceUIDs always the same
                if (instanceUID.equals(currentInstanceUIDToCheck)) {
                    allInstanceUIDsMustBeRegenerated = true;
                    previousInstanceUIDMustBeRegenerated = true;
                    break;
                }
            }
        } else {
            allInstanceUIDsMustBeRegenerated = true;
        }
    }

    /**
     * Rebuilds one MR lossless resolution. A packet starting with 0xAA00 is a slice icon holding
     * header, slice parameter, depth, size and low-pass pixels, which become a new image at
     * resolution 0. Any other leading value is 0xAA00 plus an octave index and carries three
     * detail planes. Combined with the low-pass copy kept in previousRes.lastResolution, they give
     * an image twice as wide and high. Each image keeps a pixel copy in lastResolution only while
     * finer octaves remain.
     */
    dicomImage handleThisResolution(ObjectInputStream sliceOis, dicomImage previousRes) {
        dicomImage di, newDi;
        int bitDepth = 0, numberOfOctaves = 0, octaveIndex = 0, subbandH = 0, subbandW = 0, tmp1, tmp2, tmp2impair;
        int magic = 0;
        try {
            magic = sliceOis.readInt();
        } catch (Exception e) {
            LOGGER.error("Failed to read magic byte: " + e.toString(), e);
            return null;
        }
        if (magic == 0xAA00) { // We have a real icon
            dicomHeader dh = null;
            sliceParam sp = null;
            try {
                // Icon layout as the MR encoder writes it: slice index (read into octaveIndex,
                // then overwritten), octave count, octave index 0, then header, slice parameter,
                // depth, height, width and pixels.
                octaveIndex = sliceOis.readInt();
                numberOfOctaves = sliceOis.readInt();
                octaveIndex = sliceOis.readInt();
                dh = new dicomHeader();
                dh.fromStream(sliceOis);
                sp = (sliceParam) sliceOis.readObject();
                bitDepth = sliceOis.readInt();
                subbandH = sliceOis.readInt();
                subbandW = sliceOis.readInt();
            } catch (Throwable e) {
                LOGGER.error("Failed to read icon: " + e.toString(), e);
                return null;
            }
            di = DicomImageFactory.getInstance().getDicomImage(subbandW, subbandH, bitDepth);
            di.dh = dh;
            di.setNumberOfResolutions(numberOfOctaves);
            di.setCurrentResolution(0);
            di.slicepar = sp;
            // Only 8- and 16-bit icons are decoded; the image object has already been created when
            // this check runs.
            if ((bitDepth != 8) && (bitDepth != 16)) {
                LOGGER.error("Bad bit depth : " + bitDepth);
                return null;
            }
            try {
                di.getPixelRaster().initArrayOfPixels(sliceOis.readObject());
            } catch (Exception e) {
                LOGGER.error("Could not initialize pixels array " + e.toString(), e);
                return null;
            }
            PixelRaster pi;
            // With no octaves the icon is already the full image, so no copy is kept for
            // refinement.
            if (numberOfOctaves > 0) {
                pi = di.getPixelRaster().cloneMe();
                di.lastResolution = pi.getArrayOfPixels();
            }
            di.fix();
            di.precomputeAnatomicalData();
            return di;
        }// We have a real icon
        else {// We have to match with the previous octave

            try {
                // Detail packet: octave index = leading value - 0xAA00, from 1 for the coarsest
                // detail up to numberOfOctaves for full size. The next int is the slice index and
                // is not used; then come the new height and width.
                octaveIndex = magic - 0xAA00;
                magic = sliceOis.readInt();
                numberOfOctaves = sliceOis.readInt();
                subbandH = sliceOis.readInt();
                subbandW = sliceOis.readInt();
            } catch (Exception e) {
                LOGGER.error("Faild to read subband: " + e.toString(), e);
                return null;
            }
            // 8-bit reconstruction, the inverse of the encoder's 2 x 2 step. The low-pass copy is
            // taken from previousRes and released there.
            if (previousRes.getDepth() == 8) {
                byte po[] = (byte[]) previousRes.lastResolution, newImg[];
                previousRes.lastResolution = null;
                short subband[] = null;

                try {
                    subband = (short[]) sliceOis.readObject(); // subband wavelet transform
                } catch (Exception e) {
                    LOGGER.error("Faild to read subband: " + e.toString(), e);
                    return null;
                }
                newDi = previousRes.createNewDicomImageResolutionFromCurrent(myDicomStudy, subbandW, subbandH);
                newDi.setNumberOfResolutions(numberOfOctaves);
                newDi.setCurrentResolution(octaveIndex);
                // subband holds three planes, each the size of the low-pass image: from 0 the
                // half-sum of the two row differences, from offsetHL the difference of the two row
                // averages, from offsetHH the difference of the row differences. diWidthEven and
                // diHeightEven count the complete 2 x 2 blocks of the new size.
                int diWidthEven = subbandW >> 1, diHeightEven = subbandH >> 1, width = previousRes.getWidth(), height = previousRes.getHeight(), offsetHL = width * height, offsetHH = 2
                        * offsetHL, x, y;
                tmp1 = 0;
                tmp2 = 0;
                tmp2impair = 0;
                newImg = newDi.getPixelsByte();
                // Worked block: low-pass 5 with planes 3, 5, 2 gives tmp1 = 5 + 3 = 8, tmp2 = 3 +
                // 1 = 4 and tmp2impair = 2. The rebuilt pixels are 10, 6 on the top row and 4, 2
                // below, exactly the block the encoder started from.
                for (y = 0; y < diHeightEven; y++) { // Completly interpolated region
                    for (x = 0; x < diWidthEven; x++) {
                        int yw = y * width;
                        tmp1 = (short) (po[yw + x] + ((subband[offsetHL + yw + x] + 1) >> 1));
                        tmp2 = (short) (subband[yw + x] + ((subband[offsetHH + yw + x] + 1) >> 1));
                        tmp2impair = (short) (tmp2 - subband[offsetHH + yw + x]);
                        int yw2 = 2 * y * subbandW;
                        newImg[yw2 + x + x] = (byte) (tmp1 + ((tmp2 + 1) >> 1));
                        newImg[yw2 + x + x + 1] = (byte) (newImg[yw2 + x + x] - tmp2);
                        yw2 = (y + y + 1) * subbandW;
                        newImg[yw2 + x + x] = (byte) (tmp1 - subband[offsetHL + yw + x] + ((tmp2impair + 1) >> 1));
                        newImg[yw2 + x + x + 1] = (byte) (newImg[yw2 + x + x] - tmp2impair);
                    }
                }
                // Odd new width: the last column came from vertical pairs only, and the encoder
                // zeroed the other two planes there, so one pixel is rebuilt per row of each pair.
                if (width != diWidthEven) {
                    for (y = 0; y < diHeightEven; y++) {
                        int yw = y * width;
                        tmp1 = (short) (po[yw + diWidthEven] + ((subband[offsetHL + yw + diWidthEven] + 1) >> 1));
                        tmp2 = (short) (subband[yw + diWidthEven] + ((subband[offsetHH + yw + diWidthEven] + 1) >> 1));
                        newImg[2 * y * subbandW + diWidthEven * 2] = (byte) (tmp1 + ((tmp2 + 1) >> 1));
                        newImg[(2 * y + 1) * subbandW + diWidthEven * 2] = (byte) (tmp1 - subband[offsetHL + yw + diWidthEven] + ((tmp2 - subband[offsetHH + yw + diWidthEven] + 1) >> 1));
                    }
                }
                // Odd new height: the last row came from horizontal pairs only. With an odd width
                // too, its last pixel is the low-pass value plus a rounded zero term.
                if (height != diHeightEven) {// incomplete line to read
                    int yw = diHeightEven * width, yw2 = 2 * diHeightEven * subbandW;
                    for (x = 0; x < diWidthEven; x++) {
                        tmp1 = (short) (po[yw + x] + ((subband[offsetHL + yw + x] + 1) >> 1));
                        tmp2 = (short) (subband[yw + x] + ((subband[offsetHH + yw + x] + 1) >> 1));
                        newImg[yw2 + x + x] = (byte) (tmp1 + ((tmp2 + 1) >> 1));
                        newImg[yw2 + x + x + 1] = (byte) (newImg[yw2 + x + x] - tmp2);
                    }
                    if (width != diWidthEven) {
                        tmp1 = (short) (po[yw + diWidthEven] + ((subband[offsetHL + yw + diWidthEven] + 1) >> 1));
                        tmp2 = (short) (subband[yw + diWidthEven] + ((subband[offsetHH + yw + diWidthEven] + 1) >> 1));
                        newImg[yw2 + diWidthEven * 2] = (byte) (tmp1 + ((tmp2 + 1) >> 1));
                    }
                }
                // A copy is kept for the next octave unless this was the last one, where
                // octaveIndex equals numberOfOctaves.
                if (numberOfOctaves > octaveIndex) {
                    newDi.lastResolution = new byte[newDi.getPixelRaster().getNumberOfPixels()];
                    System.arraycopy(newDi.getPixelsByte(), 0, newDi.lastResolution, 0, newDi.getPixelRaster().getNumberOfPixels());
                } else {
                    newDi.lastResolution = null;
                }
                previousRes = null;
                newImg = null;
                previousRes = newDi;
            } else if (previousRes.getDepth() == 16) {
                // 16-bit detail planes come as short[] or, when the encoder found pixel values
                // above 32767, as int[]; each type has its own helper below.
                short prevOctave[] = (short[]) previousRes.lastResolution, subbandS[] = null, newImg[];
                int subbandI[] = null;
                try {
                    Object object = sliceOis.readObject();
                    if (object instanceof short[]) {
                        subbandS = (short[]) object;
                    } else if (object instanceof int[]) {
                        subbandI = (int[]) object;
                    } else {
                        throw new ClassCastException("Retrieved object must be int[] or short[]");
                    }
                } catch (Exception e) {
                    LOGGER.error("Faild to read subband: " + e.toString(), e);
                    return null;
                }
                newDi = previousRes.createNewDicomImageResolutionFromCurrent(myDicomStudy, subbandW, subbandH);
                newDi.setNumberOfResolutions(numberOfOctaves);
                newDi.setCurrentResolution(octaveIndex);
                newImg = newDi.getPixelsShort();
                // Both helpers write into newImg, the new image's own pixel array, so no copy back
                // is needed.
                if (subbandS != null) {
                    handleThisResolution_computeNewImg_short(previousRes, subbandH, subbandW, prevOctave, subbandS, newImg);
                }// we stay in short
                else {// we pass from short to int which is more accurate
                    handleThisResolution_computeNewImg_int(previousRes, subbandH, subbandW, prevOctave, subbandI, newImg);
                }

                if (numberOfOctaves > octaveIndex) {
                    newDi.lastResolution = new short[newDi.getPixelRaster().getNumberOfPixels()];
                    System.arraycopy(newImg, 0, newDi.lastResolution, 0, newImg.length);
                } else {
                    newDi.lastResolution = null;
                }
                previousRes = newDi;
            } else {
                LOGGER.error("Bad bit depth : " + bitDepth + " (not a problem if running MammoIndexNameBuilderDailyAction)");
                return null;
            }
            di = previousRes;
        }
        return di;
    }

    /**
     * Same inverse step as the 8-bit case with 16-bit output; intermediate values are truncated to
     * short, matching the encoder's short planes.
     */
    private void handleThisResolution_computeNewImg_short(dicomImage previousRes, int subbandH, int subbandW, short[] po, short[] subbandS, short[] newImg) {
        LOGGER_DECOMP.info("HandleResolution <16bpp {} x {}", subbandW, subbandH);
        int diWidthEven = subbandW >> 1, diHeightEven = subbandH >> 1, width = previousRes.getWidth(), height = previousRes.getHeight(), offsetHL = width * height, offsetHH = 2 * offsetHL, x, y, tmp1,
                tmp2, tmp2impair;
        for (y = 0; y < diHeightEven; y++) { // Completly interpolated region
            for (x = 0; x < diWidthEven; x++) {
                int yw = y * width;
                tmp1 = (short) (po[yw + x] + ((subbandS[offsetHL + yw + x] + 1) >> 1));
                tmp2 = (short) (subbandS[yw + x] + ((subbandS[offsetHH + yw + x] + 1) >> 1));
                tmp2impair = (short) (tmp2 - subbandS[offsetHH + yw + x]);
                int yw2 = 2 * y * subbandW;
                newImg[yw2 + x + x] = (short) (tmp1 + ((tmp2 + 1) >> 1));
                newImg[yw2 + x + x + 1] = (short) (newImg[yw2 + x + x] - tmp2);
                yw2 = (y + y + 1) * subbandW;
                newImg[yw2 + x + x] = (short) (tmp1 - subbandS[offsetHL + yw + x] + ((tmp2impair + 1) >> 1));
                newImg[yw2 + x + x + 1] = (short) (newImg[yw2 + x + x] - tmp2impair);
            }
        }
        if (width != diWidthEven) {
            for (y = 0; y < diHeightEven; y++) {
                int yw = y * width;
                tmp1 = (short) (po[yw + diWidthEven] + ((subbandS[offsetHL + yw + diWidthEven] + 1) >> 1));
                tmp2 = (short) (subbandS[yw + diWidthEven] + ((subbandS[offsetHH + yw + diWidthEven] + 1) >> 1));
                newImg[2 * y * subbandW + diWidthEven * 2] = (short) (tmp1 + ((tmp2 + 1) >> 1));
                newImg[(2 * y + 1) * subbandW + diWidthEven * 2] = (short) (tmp1 - subbandS[offsetHL + yw + diWidthEven] + ((tmp2 - subbandS[offsetHH + yw + diWidthEven] + 1) >> 1));
            }
        }
        if (height != diHeightEven) {// incomplete line to read
            int yw = diHeightEven * width, yw2 = 2 * diHeightEven * subbandW;
            for (x = 0; x < diWidthEven; x++) {
                tmp1 = (short) (po[yw + x] + ((subbandS[offsetHL + yw + x] + 1) >> 1));
                tmp2 = (short) (subbandS[yw + x] + ((subbandS[offsetHH + yw + x] + 1) >> 1));
                newImg[yw2 + x + x] = (short) (tmp1 + ((tmp2 + 1) >> 1));
                newImg[yw2 + x + x + 1] = (short) (newImg[yw2 + x + x] - tmp2);
            }
            if (width != diWidthEven) {
                tmp1 = (short) (po[yw + diWidthEven] + ((subbandS[offsetHL + yw + diWidthEven] + 1) >> 1));
                tmp2 = (short) (subbandS[yw + diWidthEven] + ((subbandS[offsetHH + yw + diWidthEven] + 1) >> 1));
                newImg[yw2 + diWidthEven * 2] = (short) (tmp1 + ((tmp2 + 1) >> 1));
            }
        }
    }

    /**
     * int variant: detail arithmetic runs in int and only the final pixels are cast to short, so
     * differences outside the short range, such as 65535 - 0, stay whole until the end.
     */
    private void handleThisResolution_computeNewImg_int(dicomImage previousRes, int subbandH, int subbandW, short[] po, int[] subbandI, short[] newImg) {
        LOGGER_DECOMP.info("HandleResolution 16bpp {} x {}", subbandW, subbandH);
        int diWidthEven = subbandW >> 1, diHeightEven = subbandH >> 1, width = previousRes.getWidth(), height = previousRes.getHeight(), offsetHL = width * height, offsetHH = 2 * offsetHL, x, y, tmp1,
                tmp2, tmp2impair;
        for (y = 0; y < diHeightEven; y++) { // Completly interpolated region
            for (x = 0; x < diWidthEven; x++) {
                int yw = y * width;
                tmp1 = po[yw + x] + ((subbandI[offsetHL + yw + x] + 1) >> 1);
                tmp2 = subbandI[yw + x] + ((subbandI[offsetHH + yw + x] + 1) >> 1);
                tmp2impair = tmp2 - subbandI[offsetHH + yw + x];
                int yw2 = 2 * y * subbandW;
                newImg[yw2 + x + x] = (short) (tmp1 + ((tmp2 + 1) >> 1));
                newImg[yw2 + x + x + 1] = (short) (newImg[yw2 + x + x] - tmp2);
                yw2 = (y + y + 1) * subbandW;
                newImg[yw2 + x + x] = (short) (tmp1 - subbandI[offsetHL + yw + x] + ((tmp2impair + 1) >> 1));
                newImg[yw2 + x + x + 1] = (short) (newImg[yw2 + x + x] - tmp2impair);
            }
        }
        if (width != diWidthEven) {
            for (y = 0; y < diHeightEven; y++) {
                int yw = y * width;
                tmp1 = po[yw + diWidthEven] + ((subbandI[offsetHL + yw + diWidthEven] + 1) >> 1);
                tmp2 = subbandI[yw + diWidthEven] + ((subbandI[offsetHH + yw + diWidthEven] + 1) >> 1);
                newImg[2 * y * subbandW + diWidthEven * 2] = (short) (tmp1 + ((tmp2 + 1) >> 1));
                newImg[(2 * y + 1) * subbandW + diWidthEven * 2] = (short) (tmp1 - subbandI[offsetHL + yw + diWidthEven] + ((tmp2 - subbandI[offsetHH + yw + diWidthEven] + 1) >> 1));
            }
        }
        if (height != diHeightEven) {// incomplete line to read
            int yw = diHeightEven * width, yw2 = 2 * diHeightEven * subbandW;
            for (x = 0; x < diWidthEven; x++) {
                tmp1 = po[yw + x] + ((subbandI[offsetHL + yw + x] + 1) >> 1);
                tmp2 = subbandI[yw + x] + ((subbandI[offsetHH + yw + x] + 1) >> 1);
                newImg[yw2 + x + x] = (short) (tmp1 + ((tmp2 + 1) >> 1));
                newImg[yw2 + x + x + 1] = (short) (newImg[yw2 + x + x] - tmp2);
            }
            if (width != diWidthEven) {
                tmp1 = po[yw + diWidthEven] + ((subbandI[offsetHL + yw + diWidthEven] + 1) >> 1);
                tmp2 = subbandI[yw + diWidthEven] + ((subbandI[offsetHH + yw + diWidthEven] + 1) >> 1);
                newImg[yw2 + diWidthEven * 2] = (short) (tmp1 + ((tmp2 + 1) >> 1));
            }
        }
    }

    /**
     * Decodes a version 2, 4 or lossy version 5 slice. Depth 24 takes colour paths that end in
     * ImageUtilities or raw 24-bit pixels. Other depths read header, slice parameter, width and
     * height, choose a codec from the study's compression version (codecMR for MRlossy, codecJPEG8
     * or codecJPEG12 for JPEG by depth), and decompress the trailing byte array into the image.
     * The finally block calls cleanCodec, so the shared codec field is null afterwards.
     */
    dicomImage decodeThisSliceCompress(ObjectInputStream ois) {
        int lDepth = 0, height = 0, width = 0;
        sliceParam sp = null;
        dicomFileManager dfm = null;
        byte[] buffer = null;
        dicomImage di = null;
        dicomHeader dh = null;
        boolean res = false;
        ByteArrayInputStream bis = null;
        try {
            lDepth = ((Integer) ois.readObject()).intValue(); // read slice depth
            // Color image
            if (lDepth == 24) {
                // The object after the depth decides the colour layout.
                Object oo = ois.readObject();
                String val = null;
                if (oo instanceof String) {
                    val = ((String) oo).trim();
                }
                // Palette mode
                if ((oo instanceof sliceParam) || ("DICOM_COULEUR".equals(val))) {
                    // A sliceParam right after the depth marks the palette layout: width, height,
                    // then an encoded image buffer. The DICOM_COULEUR tag instead puts a
                    // dicomHeader before the slice parameter and has no width or height.
                    if ("DICOM_COULEUR".equals(val)) {
                        dh = new dicomHeader();
                        dh.fromStream(ois);
                        oo = ois.readObject();
                    }
                    try {
                        sp = (sliceParam) oo;
                    } catch (Exception e) {
                        LOGGER.error("dicomStudy.decodeThisSliceCompress(1): " + e.toString(), e);
                        sp = new sliceParam();
                        sp.setSliceNumber(0);
                    }
                    if (!("DICOM_COULEUR".equals(val))) {
                        width = ((Integer) ois.readObject()).intValue();
                        height = ((Integer) ois.readObject()).intValue();
                    }
                    buffer = (byte[]) ois.readObject();
                    di = ImageUtilities.extractDicomImage(buffer);

                    if (di != null) {
                        di.fix();
                        di.precomputeAnatomicalData();
                    }
                    return di;
                } else {
                    // Any other object: header, slice parameter and raw 24-bit pixels go straight
                    // into the raster. The colour model puts red in the low byte, green in the
                    // next and blue in the third.
                    dh = new dicomHeader();
                    dh.fromStream(ois);
                    sp = (sliceParam) ois.readObject();
                    dfm = new dicomFileManager(dh);
                    width = dfm.getWidth();
                    height = dfm.getHeight();
                    di = DicomImageFactory.getInstance().getDicomImage(width, height, lDepth);
                    di.getPixelRaster().initArrayOfPixels(ois.readObject());
                    di.setColorModel(new DirectColorModel(24, 0x000000ff, 0x0000ff00, 0x00ff0000));
                    di.dh = dh;
                    di.fix();
                    di.precomputeAnatomicalData();
                    return di;
                }
            } else {
                dh = new dicomHeader();
                dh.fromStream(ois);
            }
            try {
                sp = (sliceParam) ois.readObject();
            } catch (Exception e) {
                LOGGER.error("dicomStudy.decodeThisSliceCompress (3): " + e.toString(), e);
                sp = new sliceParam();
                sp.setSliceNumber(0);
            }
            width = ((Integer) ois.readObject()).intValue();
            height = ((Integer) ois.readObject()).intValue();
            dfm = new dicomFileManager(dh);
            di = DicomImageFactory.getInstance().getDicomImage(width, height, lDepth);
            di.dh = dh;
            di.slicepar = sp;
            // The codec depends only on the study's compression version. If it matches neither
            // MRlossy nor JPEG the field is left as it was, and a null codec returns null after
            // the buffer is read.
            if (myDicomStudy.getCompressionVersion() == getIFromCompressionVersion("MRlossy 1.0")) {
                codec = new codecMR(width, height, 0);
            } else if (myDicomStudy.getCompressionVersion() == getIFromCompressionVersion("JPEG")) {
                if (lDepth == 8) {
                    codec = new codecJPEG8(width, height);
                } else if (lDepth == 16) {
                    codec = new codecJPEG12(width, height);

                    // 12-bit JPEG slices carry one more Integer, a right shift for the codec; if
                    // it cannot be read the shift stays 0.
                    int rightShift = 0;
                    try {
                        rightShift = ((Integer) ois.readObject()).intValue();
                    } catch (Exception e) {
                        LOGGER.error("Right Shift error", e);
                    }
                    ((codecJPEG12) codec).setRightShift(rightShift);

                }
            }
            buffer = (byte[]) ois.readObject();
            if (codec == null) {
                return null;
            }
            codec.setCodeStream(buffer);
            // Decompression is synchronized on the buffer array; the fill step below is
            // synchronized on the codec.
            synchronized (buffer) {
                res = codec.decompressImage();
            }
            if (res == false && myDicomStudy.getCompressionVersion() == getIFromCompressionVersion("MRlossy 1.0")) {// MR decompression failed: retry with a new MR codec
                codec = new codecMR(width, height, 0);
                codec.setCodeStream(buffer);
                synchronized (buffer) {
                    res = codec.decompressImage();
                }
            }
            if (res) {
                if (codec != null) {
                	synchronized (codec) {
                        codec.fillWithDecompressedImage(di.getPixelRaster().getArrayOfPixels());
                    }
                }
            } else {
                // A failed decompression returns null rather than an image with blank pixels.
                di = null;
            }
            if (di != null) {
                di.fix();
                di.precomputeAnatomicalData();
            }
            return di;
        } catch (OutOfMemoryError e) {
            LOGGER.error("Memory error when decoding slice (thread [" + Thread.currentThread() + "])", e);
            throw e;
        } catch (Throwable e) {
            LOGGER.error("Failed to decode slice (thread [" + Thread.currentThread() + "])", e);
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (Exception e) {
            }
            bis = null;
            cleanCodec();
        }
        return null;
    }

    /**
     * Version 7 slices are decoded by the CodecV7 that createCodecV7 installs, which also receives
     * the study's compression type and version. The packet's first byte is checked; a wrong codec
     * or a wrong first byte throws IllegalArgumentException and nothing is decoded.
     */
    dicomImage decodeThisSliceV7(int imageIndex, byte[] packet) throws IllegalArgumentException {
        if (LOGGER_DECOMP.isDebugEnabled()) {
            LOGGER_DECOMP.debug("decodeThisSliceV7({})", imageIndex);
        }
        if (!(codec instanceof CodecV7)) {
            throw new IllegalArgumentException("Current codec [" + codec + " / " + codec.getClass() + "] should be a CodecV7");
        }
        // 34: start of image marker
        if (packet == null || packet.length < 1 || packet[0] != 34) {
            throw new IllegalArgumentException(
                    "Current packet (image index " + imageIndex + ") does not start with the appropriate MARKER_START_OF_IMAGE");
        }
        return ((CodecV7) codec).decodeThisSliceV7(imageIndex, packet, myDicomStudy.getCompressionType(), myDicomStudy.getCompressionVersion());
    }

    /**
     * Dismisses the current compression codec.
     */
    void cleanCodec() {
        // Calls clean() and drops the reference; a failure in clean() is logged and the field is
        // still nulled.
        if (codec != null) {
            try {
                codec.clean();
            } catch (Throwable t) {
                LOGGER.error("Failed to clean the codec", t);
            }
            codec = null;
        }
    }

    /**
     * Decodes one JPEG 2000 resolution from a packet vector laid out as: an Integer octave step, a
     * J2KRequest, header packets when needed, then code packets from offset on. The first call for
     * a slice (no usable previousRes) decodes the header into a new image. Later calls reuse or
     * enlarge previousRes and add the octave step to its current resolution. Needs a CodecJPEG2000
     * with index files, as createJPEG2000Codec sets up.
     */
    dicomImage decodeThisJ2KSlice(int originalIndex, dicomImage previousRes, Vector packets) {
    	
        int lDepth = 0, nbOctaves = 0, offset = 0;
        dicomHeader dh = null;
        sliceParam sp = null;
        Vector colourInfo = null;
        String colourType = null;
        int width = 0, height = 0;
        dicomFileManager dfm = null;
        boolean res = false;
        dicomImage newDi = null;
        J2KRequest request = null;
        J2KIndexFile indexFile = null;
        
        try {
            // Without a codec or index files no image can be located, so the result is null.
            if (codec == null || ((CodecJPEG2000)codec).indexFiles == null) {
                return null;
            }
            nbOctaves = ((Integer)packets.elementAt(offset++)).intValue();
            request = (J2KRequest)packets.elementAt(offset++);
            
            // state 2: canceled
            if (previousRes != null && previousRes.getState() != 2) {
                indexFile = ((CodecJPEG2000)codec).indexFiles[originalIndex];
                width = indexFile.getImageWidth();
                height = indexFile.getImageHeight();
                if (request.res != -1) {
                    // Size at requested resolution r of R is ceil(size / 2^(R - r)). Example:
                    // width 2000 with R 5 and r 3 gives 500, and height 1001 gives ceil(250.25) =
                    // 251. res -1 means full size.
                    width = (int)Math.ceil((double)width / (1 << (indexFile.getNbResolutions()-request.res)));
                    height = (int)Math.ceil((double)height / (1 << (indexFile.getNbResolutions()-request.res)));
                    ((CodecJPEG2000)codec).DsetResolutions(indexFile.getNbResolutions(),request.res);
                } else {
                    ((CodecJPEG2000)codec).DsetResolutions(indexFile.getNbResolutions(), indexFile.getNbResolutions());
                }
                
                // Same size: the existing image object is reused and its pixels are overwritten by
                // the new decode.
                if (previousRes.getWidth() == width && previousRes.getHeight() == height) {
                    newDi = previousRes;
                } else {
                    newDi = previousRes.createNewDicomImageResolutionFromCurrent(myDicomStudy, width, height);
                }
                dfm = new dicomFileManager(newDi.dh);
                lDepth = newDi.getDepth();
                // The image carries the previous resolution level plus this packet's octave step.
                newDi.setCurrentResolution(previousRes.getCurrentResolution() + nbOctaves);
                
    		} else {
    			indexFile = ((CodecJPEG2000)codec).indexFiles[originalIndex];
                width = indexFile.getImageWidth();
                height = indexFile.getImageHeight();
                if (request.res != -1) {
                    width = (int)Math.ceil((double)width / (1 << (indexFile.getNbResolutions()-request.res)));
                    height = (int)Math.ceil((double)height / (1 << (indexFile.getNbResolutions()-request.res)));
                    ((CodecJPEG2000)codec).DsetResolutions(indexFile.getNbResolutions(),request.res);
                } else {
                    ((CodecJPEG2000)codec).DsetResolutions(indexFile.getNbResolutions(), indexFile.getNbResolutions());
                }
            	Vector result = new Vector();
                // decodeImageHeader fills result and returns how many packets it consumed, which
                // moves offset past the header. result holds the dicomHeader and the sliceParam;
                // colour images add a Vector whose first element names the colour type, and that
                // forces depth 24.
                offset += (((CodecJPEG2000) codec).decodeImageHeader(result, originalIndex, packets, offset));
                // now we have to extract the dicomHeader contained
                if(result == null){
                	return null;
                }
                dh = (dicomHeader) result.elementAt(0);
                sp = (sliceParam) result.elementAt(1);
                dfm = new dicomFileManager(dh);
                lDepth = dfm.getDepth();
                if ( result.size() > 2 ){
                    colourInfo = (Vector) result.elementAt( 2 );
                    colourType = (String) colourInfo.elementAt( 0 );
                    lDepth = 24;
                }
                newDi = DicomImageFactory.getInstance().getDicomImage(width, height, lDepth);
                newDi.setDicomHeader(dh);
                newDi.slicepar = sp;
                newDi.setNumberOfResolutions(((CodecJPEG2000)codec).getNumberOfResolutions(originalIndex));
                newDi.setCurrentResolution(nbOctaves);
                if (colourType!= null) {
                    if ("DICOM_COULEUR".equals(colourType)) {
                        newDi.setColorModel(new java.awt.image.DirectColorModel(24, 0x000000ff, 0x0000ff00, 0x00ff0000));
                    }
                }
            }
            // The codec is shared, so stream, target size, depth and sign are set and the decode
            // is run under one lock, and the code stream is cleared before the lock is released.
            synchronized (codec) {
                codec.setCodeStream(((CodecJPEG2000)codec).DcreateVirtualCodestream(request, packets, offset));
                ((CodecJPEG2000)codec).DsetTargetSize(width, height);
                if (LOGGER.isDebugEnabled()) LOGGER.debug("DSC.decodeThisJ2KSlice: target W = " + width + ", H=" + height);

                ((CodecJPEG2000)codec).DsetTargetDepth(lDepth);
                ((CodecJPEG2000)codec).DsetTargetSign(dfm.getPixelRepresentation());

                res = codec.decompressImage();

                if (res) {
                    codec.fillWithDecompressedImage(newDi.getPixelRaster().getArrayOfPixels());
                } else {
                    newDi = null;
                }
                codec.setCodeStream(null);
            }
            if (newDi != null) {
                newDi.fix();
                newDi.precomputeAnatomicalData();
            }
            return newDi;
        }
        catch (OutOfMemoryError e) {
            LOGGER.error("Memory error when decoding J2K slice (thread=[" + Thread.currentThread() + "]): " + e, e);
            throw e;
        } catch (Throwable e) {
            // A failure other than out-of-memory drops the codec, so later J2K decodes return null
            // until a new codec is installed.
            cleanCodec();
            LOGGER.error("Failed to decode J2K slice (thread=[" + Thread.currentThread() + "]): " + e, e);
        }
        return null;
    }

    /**
     * Decodes a version 1, 3 or lossless version 5 slice as
     * generateCodedVersionFromDicomImageLossless writes it: depth first, then either a colour
     * layout (depth 24) or dicomHeader, slice parameter and the raw pixel array. Errors are
     * logged, and the method returns whatever di holds at that point (null if it was not yet
     * created).
     */
    dicomImage decodeThisSliceNotCompress(ObjectInputStream ois) {
    	
        int lDepth = 0, width = 0, height = 0;
        sliceParam sp = null;
        dicomFileManager dfm = null;
        byte[] buffer = null;
        dicomImage di = null;
        dicomHeader dh = null;
        
        try {
            lDepth = ((Integer) ois.readObject()).intValue(); // read slice depth

            // Palette mode or RGB mode
            if (lDepth == 24) {
                Object oo = ois.readObject();
                // No palette
                if (oo instanceof sliceParam) // read slice parameter
                {
                    // A sliceParam here means the untagged layout: width and height are skipped
                    // and the slice is an encoded image buffer.
                    ois.readObject(); // read slice width
                    ois.readObject(); // read slice height
                    buffer = (byte[]) ois.readObject(); // read slice
                    di = ImageUtilities.extractDicomImage(buffer);
                    if (di != null) {
                        di.fix();
                        di.precomputeAnatomicalData();
                    }
                } else {
                    // Colour tag written by the lossless encoder: DICOM_COULEUR for
                    // 32-bit-per-pixel rasters, COLOR_PALETTE for indexed ones. COLOR_COMPRESSED
                    // carries an encoded image buffer.
                    String type = (String) oo;
                    switch (type) {
                        case "DICOM_COULEUR":
                        	
                            dh = new dicomHeader();
                            dh.fromStream(ois);
                            ois.readObject(); // read slice parameter
                            dfm = new dicomFileManager(dh);
                            width = dfm.getWidth(); // read width
                            height = dfm.getHeight(); // read height
                            Object pix = ois.readObject(); // read slice
                            // int[] pixels are packed RGB used with the red-low direct colour
                            // model; any other array is loaded into a raster flagged as colour.
                            if (pix instanceof int[]) {
                                di = DicomImageFactory.getInstance().getDicomImage(width, height, 24);
                                di.setColorModel(new DirectColorModel(24, 0x000000ff, 0x0000ff00, 0x00ff0000));
                                 
                            } else { // new
                                di = DicomImageFactory.getInstance().getDicomImage(width, height);
                                di.getPixelRaster().setColor(true);
                                
                            }
                            
                            di.getPixelRaster().initArrayOfPixels(pix);
                            
                            di.dh = dh;
                            di.fix();
                            di.precomputeAnatomicalData();
                            break;
                        case "COLOR_PALETTE":
                            // The writer stores red, green, blue. The second array, held in the
                            // variable named blue, lands in IndexColorModel's green position, so
                            // the channels match.
                            byte[] red = (byte[]) ois.readObject();
                            byte[] blue = (byte[]) ois.readObject();
                            byte[] green = (byte[]) ois.readObject();
                            IndexColorModel icm = new IndexColorModel(8, 256, red, blue, green);
                            dh = new dicomHeader();
                            dh.fromStream(ois);
                            ois.readObject(); // read slice parameter
                            dfm = new dicomFileManager(dh);
                            width = dfm.getWidth(); // read width
                            height = dfm.getHeight(); // read height
                            di = DicomImageFactory.getInstance().getDicomImage(width, height);
                            di.getPixelRaster().setColor(true);
                            di.getPixelRaster().initArrayOfPixels(ois.readObject()); // read slice
                            di.setColorModel(icm);
                            di.dh = dh;
                            di.fix();
                            di.precomputeAnatomicalData();
                            break;
                        case "COLOR_COMPRESSED":
                            dh = new dicomHeader();
                            dh.fromStream(ois);
                            ois.readObject(); // read slice parameter
                            buffer = (byte[]) ois.readObject();
                            di = ImageUtilities.extractDicomImage(buffer);
                            if (di != null) {
                                di.fix();
                                di.precomputeAnatomicalData();
                            }
                            break;
                        default:
                            // An unknown tag leaves di null.
                            break;
                    }
                }
            }

            else {
                dh = new dicomHeader();
                dh.fromStream(ois);
                dfm = new dicomFileManager(dh);
                width = dfm.getWidth(); // read width
                height = dfm.getHeight(); // read height
                di = DicomImageFactory.getInstance().getDicomImage(width, height, lDepth);
                di.dh = dh;
                // Depth 0 or below: the image is returned with its header and no pixels.
                if (lDepth > 0) {
                    try {
                        sp = (sliceParam) ois.readObject();
                    } catch (Exception e) {
                        LOGGER.error("Failed to  decode Slice NotCompress: " + e.toString(), e);
                        sp = new sliceParam();
                        sp.setSliceNumber(0);
                    }
                    di.slicepar = sp;

                    Object test = ois.readObject(); // reads slice

                    // 16-bit pixels come either as bytes in big-endian pairs (0x01 0x2C gives 300)
                    // or as a short array.
                    if (lDepth == 16) {
                        if (test instanceof byte[]) {
                            // Half-size fallback: when the header size needs more data than is
                            // present, both dimensions are halved. Example: 512 x 512 at 16 bits
                            // needs 524288 bytes, so a 131072-byte buffer gives 256 x 256.
                            buffer = (byte[]) test;
                            // For compatibility between multiresLL and nonmultiresLL
                            if ((width * height * lDepth / 8) > buffer.length) {
                                width /= 2;
                                height /= 2;
                                di.setPixelRaster(PixelRaster.createImagePixels(width, height, lDepth));
                            }
                            short[] tempShort = di.getPixelsShort();
                            for (int j = 0; j < (width * height); j++) {
                                short temp1 = (short) (buffer[2 * j] & 0x00FF);
                                short temp2 = (short) (buffer[2 * j + 1] & 0x00FF);
                                tempShort[j] = (short) ((temp1 << 8) + temp2);
                            }
                        } else {
                            short[] temp = (short[]) test;
                            // For compatibility between multiresLL and nonmultiresLL
                            if ((width * height) > temp.length) {
                                width /= 2;
                                height /= 2;
                                di.setPixelRaster(PixelRaster.createImagePixels(width, height, lDepth));
                            }

                            di.getPixelRaster().initArrayOfPixels(temp);
                        }
                    } else if (lDepth > 16) {
                        // Depths above 16 accept only int[]; any other array leaves the image
                        // without pixels. RTDOSE images are cut down to 16 bits after loading.
                        if (test instanceof int[]) {
                            int[] temp = (int[]) test;
                            // For compatibility between multiresLL and nonmultiresLL
                            if ((width * height) > temp.length) {
                                width /= 2;
                                height /= 2;
                                di.setPixelRaster(PixelRaster.createImagePixels(width, height, lDepth));
                            }
                            di.getPixelRaster().initArrayOfPixels(temp);

                            // Verify if override of lDepth
                            Object mod = dh.getTlvValue(0x00080060); // Modality
                            if (mod != null && "RTDOSE".equals(mod)) {
                                di.setPixelRaster((di.getPixelRaster()).modifyDepth(16));
                            }
                        }
                    } else {
                        // 8 bits, and any other depth below 16, take a byte array.
                        byte[] temp = (byte[]) test;
                        // For compatibility between multiresLL and nonmultiresLL
                        if ((width * height) > temp.length) {
                            width /= 2;
                            height /= 2;
                            di.setPixelRaster(PixelRaster.createImagePixels(width, height, lDepth));
                        }
                        di.getPixelRaster().initArrayOfPixels(temp);
                    }
                    di.fix();
                    di.precomputeAnatomicalData();
                }
            }
        } catch (OutOfMemoryError error) {
            LOGGER.error("Memory error when decoding uncompressed slice", error);
            throw error;
        } catch (Throwable e) {
            LOGGER.error("Failed to decode uncompressed slice.", e);
        }
        return di;
    }

    /**
     * Generates a lossless coded version for a dicomStudy
     *
     * @return boolean notifying of the operation success
     */

    @Override
	public boolean generateCodedVersion() throws IOException {
        // No definition given: the lossless definition is used.
        return generateCodedVersion(CompressionDefinition.createCompressionDefinitionLossless());
    }

    @Override
	public boolean generateCodedVersion(CompressionDefinition compression) throws IOException {
        if (myDicomStudy == null) {
            LOGGER.error("Failed to generate CodedVersion. dicomStudy is null");
            return false;
        }
        try {
            // Lossless with LLMRzip 1.0 builds the MR pyramid file. Other lossless versions, and
            // lossy NativeJpegBaseline, store slices uncompressed. Every other definition goes
            // through the codec path.
            if (compression.getCompressionType() == getIFromCompressionType("Lossless")) {
                if (compression.getCompressionVersion() == getIFromCompressionVersion("LLMRzip 1.0")) {
                    return generateCodedVersionMR_LL();
                } else {
                    return generateCodedVersionNotCompressed((byte) compression.getCompressionType(), (byte) compression.getCompressionVersion());
                }
            } else if (compression.getCompressionType() == getIFromCompressionType("Lossy")
                    && compression.getCompressionVersion() == getIFromCompressionVersion("NativeJpegBaseline")) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("NativeJpegBaseline, code but do not compress");
                }
                return generateCodedVersionNotCompressed((byte) compression.getCompressionType(), (byte) compression.getCompressionVersion());
            } else {
                return generateCodedVersionCompressed(compression);
            }
        } catch (Throwable ioe) {
            // the partially generated file is removed
            try {
                // Any failure removes the file at the study URL. IOExceptions then pass through
                // unchanged, and other throwables become an IOException carrying their text.
                File f = StorageUtilities.getFileFromUrl(myDicomStudy.getUrl());
                f.delete();
            } catch (Throwable e) {
            }
            if (ioe instanceof IOException) {
                throw (IOException) ioe;
            }
            throw new IOException(ioe.toString());
        }
    }

    /**
     * Writes the version 5 layout with one gzipped byte array per slice. It needs slice data or
     * the study's byte array; with both absent it returns false before creating any file.
     */
    private boolean generateCodedVersionNotCompressed(final byte compressionType, final byte compressionVersion) throws IOException {
        if (myDicomStudy.data.isEmpty() && myDicomStudy.getByteArray() == null) {
            LOGGER.error("[{}]: no data: impossible to create", myDicomStudy.getId());
            return false;
        }

        // no URL yet: use the default one
        if (myDicomStudy.getUrl() == null) {
            // With no URL the study's default one is used, and the local em folder under
            // localHeaderPath is created if missing.
            myDicomStudy.setUrl(myDicomStudy.getDefaultUrl());
            File test = new File(thisLorratecApplication.getProperties("localHeaderPath") + File.separator + "em");
            if (!test.exists()) {
                test.mkdirs();
            }
        }

        ObjectOutputStream finalOos = null;
        Object statusDisplayer = getStatusDisplayer(Language.translate("Generation of a non compressed version of the element"));
        long fileLength;
        File file = StorageUtilities.getFileFromUrl(myDicomStudy.getUrl());
        boolean succeeded = false;
        try {
            finalOos = new ObjectOutputStream(new FileOutputStream(file));

            // File layout: version string, id header (checked later by the version 5 case of
            // extractMainPart), then one array for each of the nbSlices slices.
            finalOos.writeObject(CODEC_VERSION_IMAGE_LORRATEC_5);

            ReadDicomAndCompress.writeCodedVersionHeader(finalOos, myDicomStudy.getId());
            // Recorded on the study now, since handleThisSlice later chooses its decoder from
            // these values.
            myDicomStudy.setCompressionType(compressionType);
            myDicomStudy.setCompressionVersion(compressionVersion);
            for (int i = 0; i < myDicomStudy.getNbSlices(); i++) {
                // Progress example: slice index 3 of 10 shows 30 with the text 4 / 10.
                updateStatusDisplay(statusDisplayer, " " + (i + 1) + " / " + (myDicomStudy.getNbSlices()), i * 100 / myDicomStudy.getNbSlices());
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("ds.generateCodedVersionNotCompressed: slice " + (i + 1) + "/" + myDicomStudy.getNbSlices());
                }
                if (!generateCodedVersionFromDicomImageLossless(finalOos, myDicomStudy.data.get(i))) {
                    throw new Exception("generateCodedVersionFromDicomImageLossless(...) returned false");
                }

                // try to generate the preview
                try {
                    // The preview comes from the middle slice, index nbSlices / 2 (2 for 5
                    // slices), and only when the study has no icon yet; a preview failure does not
                    // stop coding.
                    if (i == myDicomStudy.getNbSlices() / 2 && myDicomStudy.getIcon() == null) {
                        myDicomStudy.setIcon(createPreviewForDicomImage(myDicomStudy.data.get(i), 128, 50));
                    }
                } catch (Exception ee) {
                    LOGGER.error("Impossible to generate the preview: " + ee.toString(), ee);
                }
            }
            succeeded = true;
            return true;
        } catch (IOException ioe) {
            LOGGER.error("Failed to generate coded version.  I/O Error: " + ioe.toString(), ioe);
            throw ioe;
        } catch (Throwable e) {
            LOGGER.error("Failed to generate coded version: " + e.toString(), e);
            return false;
        } finally {
            try {
                if (finalOos != null) {
                    finalOos.close();
                    finalOos.flush();
                }
            } catch (Exception e) {
            }
            // Only a completed file records its size; a failed one is deleted below.
            if (succeeded) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } // the file length is read only after the stream has been closed
                fileLength = file.length();
                file.toString();
                myDicomStudy.setFinalBlobSize(fileLength);
            }
            finishStatusDisplayer(statusDisplayer);
            if (!succeeded) {// file has not been generated -> delete it
                file.delete();
            }
        }
    }

    /**
     * Writes the version 5 MR lossless file: version string, id header, then each slice's icon and
     * detail packets, one slice after another. It resets both MR maps to -1, and the per-slice
     * encoder stores each octave count, which switchMRSubbandsOrder needs afterwards.
     */
    private boolean generateCodedVersionMR_LL() throws IOException {

        // no URL yet: use the default one
        if (myDicomStudy.getUrl() == null) {
            myDicomStudy.setUrl(myDicomStudy.getDefaultUrl());
            File test = new File(thisLorratecApplication.getProperties("localHeaderPath") + File.separator + "em");
            if (!test.exists()) {
                test.mkdirs();
            }
        }

        dicomImage di = null;
        ObjectOutputStream finalOos = null;
        Object statusDisplayer = getStatusDisplayer(Language.translate("Generation of a multi-resolution version of the element"));
        try {
            finalOos = new ObjectOutputStream(new FileOutputStream(StorageUtilities.getFileFromUrl(myDicomStudy.getUrl())));
            finalOos.writeObject(CODEC_VERSION_IMAGE_LORRATEC_5);
            ReadDicomAndCompress.writeCodedVersionHeader(finalOos, myDicomStudy.getId());
            myDicomStudy.setCompressionType(getIFromCompressionType("Lossless"));
            myDicomStudy.setCompressionVersion(getIFromCompressionVersion("LLMRzip 1.0"));
            // Fresh maps each run, so counts from an earlier study or run never leak into this
            // file's reordering.
            MRnbOctaves = new HashMap<>();
            MRlastOctRetrieved = new HashMap<>();
            for (int i = 0; i < myDicomStudy.getNbSlices(); i++) {
                MRnbOctaves.put(i, -1);
                MRlastOctRetrieved.put(i, -1);
            }
            for (int i = 0; i < myDicomStudy.getNbSlices(); i++) {
                updateStatusDisplay(statusDisplayer, " " + (i + 1) + " / " + (myDicomStudy.getNbSlices()), i * 100 / myDicomStudy.getNbSlices());
                di = myDicomStudy.data.get(i);
                // Only 8- and 16-bit slices can be MR coded; a 24-bit or other depth closes the
                // stream and returns false.
                switch (di.getDepth()) {
                    case 8:
                    case 16:
                        generateCodedVersionFromDicomImageLosslessMR(finalOos, di);
                        // MR LL: previews ...
                        {
                            try {
                                // Unlike the uncompressed path, the middle slice's preview
                                // replaces any existing icon.
                                if (i == myDicomStudy.getNbSlices() / 2) {
                                    myDicomStudy.setIcon(createPreviewForDicomImage(di, 128, 50));
                                }
                            } catch (Exception ee) {
                                LOGGER.error("MR_LL: impossible to generate the preview: " + ee.toString(), ee);
                            }
                        }
                        di = null;
                        break;
                    case 24:
                        try {
                            finalOos.close();
                        } catch (Exception e) {
                        }
                        finalOos = null;
                        LOGGER.error("Impossible to LL MR compress 24 bits/pixel images");
                        return false;
                    default:
                        try {
                            finalOos.close();
                        } catch (Exception e) {
                        }
                        finalOos = null;
                        LOGGER.error("Bad bit depth : " + di.getDepth());
                        return false;
                }
            }
            finalOos.flush();
            finalOos.close();
            finalOos = null;
            finishStatusDisplayer(statusDisplayer);
            File f = StorageUtilities.getFileFromUrl(myDicomStudy.getUrl());
            // The final blob size is read after the stream has been flushed and closed.
            myDicomStudy.setFinalBlobSize(f.length());
        } catch (IOException ioe) {
            try {
                finalOos.close();
            } catch (Exception e) {
            }
            finalOos = null;
            di = null;
            finishStatusDisplayer(statusDisplayer);
            LOGGER.error("Failed to generate Coded Version MR_LL. I/O error: " + ioe.toString(), ioe);
            throw ioe;
        } catch (Exception e) {
            try {
                finalOos.close();
            } catch (Exception e1) {
            }
            finalOos = null;
            di = null;
            finishStatusDisplayer(statusDisplayer);
            LOGGER.error("Failed to generate Coded Version MR_LL: " + e.toString(), e);
            return false;
        }
        return true;

    }

    /**
     * Lossy path: stores the definition in quality and writes the version 5 head. It then passes
     * each slice, with no RandomAccessFile, to the CodecV7 encoder through
     * generateCodedVersionFromDicomImageLossy. A refused slice raises an exception, which returns
     * false and deletes the file.
     */
    private boolean generateCodedVersionCompressed(CompressionDefinition compression) throws IOException {
        // no URL yet: use the default one
        if (myDicomStudy.getUrl() == null) {
            myDicomStudy.setUrl(myDicomStudy.getDefaultUrl());
            File test = new File(thisLorratecApplication.getProperties("localHeaderPath") + File.separator + "em");
            if (!test.exists()) {
                test.mkdirs();
            }
        }

        ObjectOutputStream finalOos = null;
        Object statusDisplayer = getStatusDisplayer(Language.translate("Generation of a compressed version of the element"));
        int i = 0;
        File file = StorageUtilities.getFileFromUrl(myDicomStudy.getUrl());
        boolean succeeded = false;
        try {
            // Must precede the first slice, because the codec created for it is initialised with
            // quality.
            this.setCompressionDefinition(compression);
            finalOos = new ObjectOutputStream(new FileOutputStream(file));
            finalOos.writeObject(CODEC_VERSION_IMAGE_LORRATEC_5);
            ReadDicomAndCompress.writeCodedVersionHeader(finalOos, myDicomStudy.getId());
            myDicomStudy.setCompressionType((byte) (getCompressionDef().getCompressionType()));
            myDicomStudy.setCompressionVersion((byte) (getCompressionDef().getCompressionVersion()));
            for (i = 0; i < myDicomStudy.getNbSlices(); i++) {
                updateStatusDisplay(statusDisplayer, " " + (i + 1) + " / " + (myDicomStudy.getNbSlices()), i * 100 / myDicomStudy.getNbSlices());
                // The CodecV7 is created on this first call and reused for the remaining slices.
                if (!generateCodedVersionFromDicomImageLossy(finalOos, null, myDicomStudy.data.get(i))) {
                    throw new Exception("generateCodedVersionFromDicomImageLossy(...) returned false");
                }
                // try to generate the preview
                {
                    try {
                        if (i == myDicomStudy.getNbSlices() / 2) {
                            myDicomStudy.setIcon(createPreviewForDicomImage(myDicomStudy.data.get(i), 128, 50));
                        }
                    } catch (Exception ee) {
                        LOGGER.error("Impossible to generate the preview: " + ee.toString(), ee);
                    }
                }
            }

            myDicomStudy.setFinalBlobSize(file.length());
            succeeded = true;
        } catch (IOException ioe) {
            LOGGER.error("I/O error in opening ObjectOutputStream " + ioe.toString(), ioe);
            throw ioe;
        } catch (Throwable e) {
            LOGGER.error("Error in opening ObjectOutputStream " + e.toString(), e);
            return false;
        } finally {
            try {
                if (finalOos != null) {
                    finalOos.close();
                }
            } catch (Exception e) {
            }
            finishStatusDisplayer(statusDisplayer);
            if (!succeeded) {
                // remove file so that it is not kept after a failed generation ...
                file.delete();
            }
        }
        return true;
    }

    /**
     * Rewrites the coded version with the current <code>ID</code>
     *
     * @param newHeaderPath the new indexPath
     *
     * @return true if the operation succeeded
     */
    @Override
    public boolean changeIdAndSave(String newHeaderPath) {
        // Copies the coded file at the study URL to newHeaderPath with a version 5 head carrying
        // the study's current id. The source's main part must still pass extractMainPart's checks.
        // Every later object is then copied with the version 5 reader, one byte array per read,
        // including the final null, which stops readers of the new file as end of stream would.
        if (myDicomStudy.getUrl() == null) {
            return false;
        }
        // We retrieve the main part of the codedVersion
        FileInputStream in = null;
        ObjectInputStream ois = null;
        ObjectOutputStream oos = null;
        byte[] byteCode = null;
        File file = null;
        try {
            try {
                // The output is opened first; if that fails nothing is read.
                oos = new ObjectOutputStream(new FileOutputStream(StorageUtilities.getFileFromUrl(newHeaderPath)));
            } catch (Exception e) {
                LOGGER.error("Impossible to open output file:" + e.toString(), e);
                oos = null;
                return false;
            }

            try // try uncompressed mode
            {
                file = StorageUtilities.getFileFromUrl(myDicomStudy.getUrl());
                in = new SentinelFileInputStream(file);
                ois = new ObjectInputStream(in);
            } catch (Exception e) // try gzip mode
            {
                try {
                    in.close();
                } catch (Exception e1) {
                }

                if (file == null) {
                    file = StorageUtilities.getFileFromUrl(myDicomStudy.getUrl());
                }
                in = new SentinelFileInputStream(file);
                ois = new ObjectInputStream(new GZIPInputStream(in));
            }

            // On a bad head the output is closed and left as written so far.
            if ((byteCode = extractMainPart(ois, false)) == null) {
                oos.close();
                oos = null;
                ois = null;
                return false;
            }

            // From here on objects are read with version 5 rules, whatever the source version was.
            this.versionOfCoded = CODEC_VERSION_IMAGE_LORRATEC_5;
            oos.writeObject(CODEC_VERSION_IMAGE_LORRATEC_5);
            ReadDicomAndCompress.writeCodedVersionHeader(oos, myDicomStudy.getId());
            while (byteCode != null) {
                byteCode = extractNextObject(ois, versionOfCoded, false);
                // The null that ends the loop is written too.
                oos.writeObject(byteCode);
            }
        } catch (Exception e) {
            LOGGER.error("dicomStudy.changeIdAndSave " + e.toString(), e);
            return false;
        } finally {
            try {
                ois.close();
            } catch (Exception e) {
            }
            try {
                in.close();
            } catch (Exception e) {
            }
            ois = null;
            in = null;
            try {
                oos.flush();
                oos.close();
            } catch (Exception e) {
            }
            oos = null;
        }
        return true;
    }

    @Override
    public boolean setDesplitter(Desplitter d) {
        // Any desplitter, null included, is accepted; the result is always true.
        desplitter = d;
        return true;
    }

    @Override
    public Desplitter getDesplitter() {
        return desplitter;
    }

    @Override
    public void cancelDesplitter() {
        if (desplitter != null) {
            desplitter.cancel();
        }
        // Both cancel and close drop the reference, after which isDesplitter is false and
        // main-part caching stops.
        desplitter = null;
    }

    @Override
    public void closeDesplitter() {
        if (desplitter != null) {
            desplitter.close();
        }
        desplitter = null;
    }

    /**
     * <p>
     * Indicates if a Desplitter has been associated to the compressor
     * </p>
     *
     * @return true if a Desplitter has been associated
     */
    @Override
    public boolean isDesplitter() {
        return (desplitter != null);
    }

    /**
     * <p>
     * create a new JPEG2000 codec used to decode images
     * </p>
     *
     * @param positionOfImages
     * @param positionOfIndexFiles
     * @param zippedIndexes
     */
    public void createJPEG2000Codec(long[] positionOfImages, long[] positionOfIndexFiles, byte[] zippedIndexes) {
        // Replaces any current codec with a JPEG 2000 decoder built from image positions,
        // index-file positions and zipped indexes. The field is assigned before Dinit, so after a
        // logged failure it still holds the new codec, and decodeThisJ2KSlice then checks it for
        // index files.
        try {
            // create the codec
            this.codec = new CodecJPEG2000();
            ((CodecJPEG2000) this.codec).Dinit(positionOfImages, positionOfIndexFiles, zippedIndexes);
            ((CodecJPEG2000) this.codec).setDefaultParameters();
        } catch (Throwable t) {
            LOGGER.error("Impossible to load the JPEG2000 Codec", t);
        }
    }

    /**
     * <p>
     * create a new V7 codec used to decode images
     * </p>
     *
     * @param positionOfImages
     * @param positionOfDicomHeaders
     * @param compressedDicomHeaders
     * @throws DicomHeaderCorruptedException
     */
    @Override
    public void createCodecV7(long[] positionOfImages, long positionOfDicomHeaders, byte[] compressedDicomHeaders) throws DicomHeaderCorruptedException {
        // Installs the CodecV7 that decodeThisSliceV7 and getDicomHeader use, initialised with
        // image positions, compressed headers and the study id. Header corruption is passed to the
        // caller; other failures are only logged.
        try {
            codec = new CodecV7();
            ((CodecV7) codec).Dinit(positionOfImages, positionOfDicomHeaders, compressedDicomHeaders, myDicomStudy != null ? myDicomStudy.getId() : "null?");
        } catch (DicomHeaderCorruptedException e) {
            // left to the caller
            throw e;
        } catch (Throwable t) {
            LOGGER.error("dicomStudy.createCodecV7: impossible to load the V7 Codec", t);
        }
    }

    /**
     * <p>
     * get the instance of Icodec
     * </p>
     *
     * @return the instance of codec (maybe null) in accordance with the compression version
     */
    @Override
    public Icodec getCodec() {
        return codec;
    }

    /**
     * <p>
     * {@link #codec} setter
     * </p>
     *
     * @param pCodec setter parameter
     */
    public void setCodec(Icodec pCodec) {
        codec = pCodec;
    }

    /**
     * <p>
     * compress the given dicomImage according to the compression type and version of the study.
     * </p>
     *
     * @param oos the output stream
     * @param rof the output file used by the codecs
     * @param di the DicomImage for which generate the CodedVersion
     */
    private boolean generateCodedVersionFromDicomImage(ObjectOutputStream oos, RandomAccessFile rof, dicomImage di) throws IOException, ImageNotSuitableForCompressionException {
        // Routes one slice to an encoder from the study's compression type and version. Lossless
        // Zip 6.0 goes to the raw writer, or to CodecV7 when a RandomAccessFile is given; LLMRzip
        // 1.0 goes to the MR writer; JPEG 2000 goes to CodecJPEG2000. Lossy MRlossy and JPEG go to
        // CodecV7, and NativeJpegBaseline and None/None to the CodecV7 lossless route. Unmatched
        // combinations log and return false.
        try {
            int compType = myDicomStudy.getCompressionType();
            if (compType == getIFromCompressionType("Lossless")) {
                if (myDicomStudy.getCompressionVersion() == getIFromCompressionVersion("Zip 6.0")) {
                    if (rof == null) {
                        return generateCodedVersionFromDicomImageLossless(oos, di);
                    } else {
                        return generateCodedVersionFromDicomImageLossless(oos, rof, di);
                    }
                } else if (myDicomStudy.getCompressionVersion() == getIFromCompressionVersion("LLMRzip 1.0")) {
                    return generateCodedVersionFromDicomImageLosslessMR(oos, di);
                } else if (myDicomStudy.getCompressionVersion() == getIFromCompressionVersion("JPEG 2000")) {
                    return generateJ2KCodedVersionFromDicomImage(rof, di);
                } else {
                    LOGGER.error("Failed to generate Coded Version : compressionVersion [{}] not valid with compression type [{}]", myDicomStudy.getCompressionVersion(), compType);
                }
            } else if (compType == getIFromCompressionType("Lossy")) {
                if (myDicomStudy.getCompressionVersion() == getIFromCompressionVersion("MRlossy 1.0")) {
                    return generateCodedVersionFromDicomImageLossy(oos, rof, di);
                } else if (myDicomStudy.getCompressionVersion() == getIFromCompressionVersion("JPEG")) {
                    // JPEG 12 bpp is not used for real 16 bpp images or too small images
                    if (di.getMax() > Short.MAX_VALUE) {
                        // JPEG is refused when the pixel maximum is above 32767 (for example
                        // 40000) and when either side is under 20 pixels (for example 19 x 500).
                        throw new ImageNotSuitableForCompressionException("JPEG 12 bpp is not appropriate for compressing real 16 bpp images (" + di + ")");
                    } else if (di.getWidth() >= 20 && di.getHeight() >= 20) {
                        return generateCodedVersionFromDicomImageLossy(oos, rof, di);
                    } else {
                        throw new ImageNotSuitableForCompressionException("JPEG 12 bpp is not appropriate for compressing too small images (" + di + ")");
                    }
                } else if (myDicomStudy.getCompressionVersion() == getIFromCompressionVersion("JPEG 2000")) {
                    return generateJ2KCodedVersionFromDicomImage(rof, di);
                } else if (myDicomStudy.getCompressionVersion() == getIFromCompressionVersion("NativeJpegBaseline")) {
                    // we code but do not compress
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("NativeJpegBaseline, code but do not compress");
                    }
                    return generateCodedVersionFromDicomImageLossless(oos, rof, di);
                } else {
                    LOGGER.error("Failed to generate Coded Version : compressionVersion [{}] not valid with compression type [{}]", myDicomStudy.getCompressionVersion(), compType);
                }
            } else if ((compType == getIFromCompressionType("None") && myDicomStudy.getCompressionVersion() == getIFromCompressionVersion("None"))
                    || myDicomStudy.getCompressionVersion() == getIFromCompressionVersion("NativeJpegBaseline")) {
                // An image without a study is linked to this one before coding.
                if (di.getDicomStudy() == null) {
                    di.setDicomStudy(myDicomStudy);
                }
                // we code but do not compress
                return generateCodedVersionFromDicomImageLossless(oos, rof, di);
            } else {
                LOGGER.error("Invalid compressionType [{}]", compType);
            }
        } catch (LorratecDBException tdbe) {
            LOGGER.error("Failed to generate Coded Version: " + tdbe.toString(), tdbe);
        }
        return false;
    }

    /**
     * Serializes one slice into a gzipped object stream and writes the result as a single byte
     * array on finalOos. The order is: depth, an optional colour tag and palette, the dicomHeader,
     * then, for a positive depth, the slice parameter and the raw pixel array.
     * decodeThisSliceNotCompress reads the same order back.
     */
    private boolean generateCodedVersionFromDicomImageLossless(ObjectOutputStream finalOos, dicomImage di) throws IOException {
        ByteArrayOutputStream out = null;
        ObjectOutputStream oos = null;
        try {
            out = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(new GZIPOutputStream(out));
            oos.writeObject(di.getDepth());
            // write new width and height if changed
            dicomFileManager dfm = new dicomFileManager(di.dh);
            // When the image size differs from its header, the header is corrected and marked with
            // modality SC and the comment Incomplete image.
            if (dfm.getWidth() != di.getWidth() || dfm.getHeight() != di.getHeight()) {
                dfm.setWidth(di.getWidth());
                dfm.setHeight(di.getHeight());
                dfm.setModality("SC");
                dfm.setImageComment("Incomplete image");
            }
            // 24-bit images: a 32-bit-per-pixel raster is tagged DICOM_COULEUR. Otherwise the
            // colour model is taken as an IndexColorModel, and its red, green and blue tables
            // follow the COLOR_PALETTE tag.
            if (di.getDepth() == 24) {
                // No palette : RGB mode
                if (di.getPixelRaster().getBitsPerPixel() == 32) {
                    oos.writeObject("DICOM_COULEUR");
                } // From Palette
                else {
                    oos.writeObject("COLOR_PALETTE");
                    IndexColorModel icm = (IndexColorModel) di.getColorModel();
                    byte[] red = new byte[icm.getMapSize()];
                    byte[] green = new byte[icm.getMapSize()];
                    byte[] blue = new byte[icm.getMapSize()];
                    icm.getReds(red);
                    icm.getGreens(green);
                    icm.getBlues(blue);
                    oos.writeObject(red);
                    oos.writeObject(green);
                    oos.writeObject(blue);
                    blue = null;
                    green = null;
                    red = null;
                }
            }
            di.dh.toStream(oos);
            if (di.getDepth() > 0) {
                oos.writeObject(di.slicepar);
                // Marshall array of bytes or shorts (i.e. non-zipped encoded image)
                oos.writeObject(di.getPixelRaster().getArrayOfPixels());
            }
            // The inner stream is closed before toByteArray so the gzip trailer is written into
            // out.
            oos.flush();
            oos.close();
            finalOos.writeObject(out.toByteArray());
            out.close();
            oos = null;
            out = null;
        } catch (IOException ioe) {
            try {
                oos.close();
                out.close();
            } catch (Exception e) {
            }
            oos = null;
            out = null;
            LOGGER.error("Failed to generate Coded Version from  image lossless. I/O error: " + ioe.toString(), ioe);
            throw ioe;
        } catch (Throwable e) {
            try {
                oos.close();
                out.close();
            } catch (Exception e1) {
            }
            oos = null;
            out = null;
            LOGGER.error("Failed to generate Coded Version from  image lossless: " + e.toString(), e);
            return false;
        }
        return true;
    }

    /**
     * CodecV7 lossless route used with a RandomAccessFile. The codec is created on the first
     * slice, sized for all slices (or 1 for a video header) with the output file and quality, and
     * reused afterwards. compressAndStoreImage's result is returned.
     */
    private boolean generateCodedVersionFromDicomImageLossless(ObjectOutputStream oosM, RandomAccessFile rof, dicomImage di) throws IOException {
        try {
            if (codec == null) {
                codec = new CodecV7();
                if (!((CodecV7) codec).Cinit(DicomUtilities.isVideoHeader(di.dh) ? 1 : (int) myDicomStudy.getNbSlices(), rof, quality)) {
                    throw new IOException("Impossible to initialise Codec V7 compressor");
                }
            }
            // A codec left over from another route, such as JPEG 2000, is rejected instead of
            // reused.
            if (!(codec instanceof CodecV7)) {
                throw new Exception("Invalid codec class [" + codec.getClass() + "]");
            }
            boolean isDicomVideo = DicomUtilities.isVideoHeader(di.getDicomHeader());
            // Video slices are wrapped as DicomImageVideoData with a default photometric
            // interpretation when none is set; other slices are wrapped as DicomImageData.
            if (isDicomVideo) {
                // Video in Lossless
                CodecV7Data content = new DicomImageVideoData(di);
                if (content.getBasicElHeader().getPhotometricInterpretation() == null) {
                    content.getBasicElHeader().setPhotometricInterpretation(PhotometricInterpretation.DICOM_MPEG_PHOTOMETRIC_INTERPRETATION);
                }
                if (!((CodecV7) codec).setCodecData(content)) {
                    throw new Exception(codec.getErrorMessage());
                }
            } else if (!((CodecV7) codec).setCodecData(new DicomImageData(di))) {
                throw new Exception(codec.getErrorMessage());
            }
            if (((CodecV7) codec).compressAndStoreImage()) {
                return true;
            } else {
                return false;
            }
        } catch (IOException ioe) {
            LOGGER.error("Failed to generate Coded Version from  image lossy. I/O error: " + ioe.toString(), ioe);
            throw ioe;
        } catch (Throwable e) {
            LOGGER.error("Failed to generate Coded Version from  image lossy." + e.toString(), e);
            return false;
        }
    }

    /**
     * Builds one slice's MR lossless packets: numberOfOctaves levels of an integer 2 x 2
     * transform, each giving a gzipped detail packet, then a final icon packet with the header and
     * the low-pass pixels. Packets are inserted at the front of the list, so they leave in the
     * order icon, coarsest detail, ..., full-size detail, and each carries its slice number and
     * the octave count.
     */
    private boolean generateCodedVersionFromDicomImageLosslessMR(ObjectOutputStream finalOos, dicomImage di) throws IOException {
        ByteArrayOutputStream out = null;
        ObjectOutputStream oos = null;
        int height = 0, width = 0;
        dicomFileManager dfm = new dicomFileManager(di.getDicomHeader());

        // More than 15 stored bits is coded with the plain lossless layout unless
        // compression.allowMultires16bpp is set. In that case the study's compression version
        // becomes Zip 6.0 and MRnbOctaves keeps -1 for this slice.
        if (dfm.getBitsStored() > 15 // multires coding is not used with bits stored > 15
                && !thisLorratecApplication.getBooleanProperty("compression.allowMultires16bpp", false)) {
            // too big depth, the Zip compression will be used
            LOGGER.error("Image [{}] has a depth > 15. Impossible to compress in multires. Will use Lossless compression instead", di);
            try {
                myDicomStudy.setCompressionVersion(getIFromCompressionVersion("Zip 6.0"));
            } catch (Throwable e) {
            }
            return generateCodedVersionFromDicomImageLossless(finalOos, di);
        }

        List<Object> subbands = new ArrayList<>();
        // Octaves = log2(shorter side / 100), truncated toward zero. Example: 800 x 600 gives
        // log2(8) = 3 and log2(6) = 2.58, so 2. Any side under 200 gives 0 or less and no detail
        // packets.
        int numberOfOctaves = (int) Math.min(Math.log(di.getWidth() / 100.0) / Math.log(2), Math.log(di.getHeight() / 100.0) / Math.log(2));
        height = dfm.getHeight();
        width = dfm.getWidth();
        if (di.getDepth() == 16) {
            // the header size may be twice the real image size
            if ((width * height) > di.getPixelRaster().getNumberOfPixels()) {
                // The header size needs more pixels than the raster holds, so both sides are
                // halved, the same rule as the decoder's half-size fallback.
                width /= 2;
                height /= 2;
            }
            if (!createSubbands(subbands, di, numberOfOctaves, width, height)) {
                return false;
            }
            MRnbOctaves.put(di.getNumber(), numberOfOctaves);
        } else if (di.getDepth() == 8) {
            // po starts as the full image and is replaced by each level's low-pass output.
            byte[] po = di.getPixelsByte(), nextLL = null;
            short[] hiResS = null;
            int offsetHL = 0, offsetHH = 0, h2even, w2even, h2odd, w2odd, x, y;
            short aa, bb, cc, dd;
            if ((width * height) > di.getPixelRaster().getNumberOfPixels()) {
                width /= 2;
                height /= 2;
            }
            for (int i = 0; i < numberOfOctaves; i++) { // for each octave ...
                w2even = width >> 1; // power of two
                w2odd = (width + 1) >> 1; // if width odd
                h2even = height >> 1;
                h2odd = (height + 1) >> 1;
                nextLL = new byte[w2odd * h2odd];
                hiResS = new short[w2odd * h2odd * 3];
                offsetHL = w2odd * h2odd;
                offsetHH = 2 * offsetHL;
                for (y = 0; y < h2even; y++) {
                    for (x = 0; x < w2even; x++) {
                        // For each 2 x 2 block a b / c d, aa and bb are the row averages and cc
                        // and dd the row differences. The low-pass value is (aa + bb) >> 1, and
                        // the three planes get (cc + dd) >> 1, aa - bb and cc - dd. Example: 10 6
                        // / 4 2 gives aa 8, bb 3, cc 4, dd 2, low-pass 5 and planes 3, 5, 2.
                        aa = (short) (((po[2 * x + 2 * y * width] & 0xFF) + (po[2 * x + 1 + 2 * y * width] & 0xFF)) >> 1);
                        bb = (short) (((po[2 * x + (2 * y + 1) * width] & 0xFF) + (po[2 * x + 1 + (2 * y + 1) * width] & 0xFF)) >> 1);
                        cc = (short) ((po[2 * x + 2 * y * width] & 0xFF) - (po[2 * x + 1 + 2 * y * width] & 0xFF));
                        dd = (short) ((po[2 * x + (2 * y + 1) * width] & 0xFF) - (po[2 * x + 1 + (2 * y + 1) * width] & 0xFF));
                        nextLL[x + y * w2odd] = (byte) ((aa + bb) >> 1);
                        hiResS[x + y * w2odd] = (short) ((cc + dd) >> 1);
                        hiResS[offsetHL + x + y * w2odd] = (short) (aa - bb);
                        hiResS[offsetHH + x + y * w2odd] = (short) (cc - dd);
                    }
                }
                // Odd width: the last column is a vertical pair only, so only the difference of
                // the two pixels is stored, in the middle plane.
                if (w2even != w2odd) { // possible interpolation of last column
                    for (y = 0; y < h2even; y++) {
                        aa = (short) (po[2 * w2even + 2 * y * width] & 0xFF);
                        bb = (short) (po[2 * w2even + (2 * y + 1) * width] & 0xFF);
                        nextLL[w2even + y * w2odd] = (byte) ((aa + bb) >> 1);
                        hiResS[w2even + y * w2odd] = 0;
                        hiResS[offsetHL + w2even + y * w2odd] = (short) (aa - bb);
                        hiResS[offsetHH + w2even + y * w2odd] = 0;
                    }
                }
                // Odd height: the last row is a horizontal pair only; when the width is odd too,
                // its corner pixel passes through unchanged.
                if (h2even != h2odd) { // possible interpolation of lastLine interpolation
                    for (x = 0; x < w2even; x++) {
                        nextLL[x + h2even * w2odd] = (byte) (((po[2 * x + 2 * h2even * width] & 0xFF) + (po[2 * x + 1 + 2 * h2even * width] & 0xFF)) >> 1);
                        hiResS[x + h2even * w2odd] = (short) ((po[2 * x + 2 * h2even * width] & 0xFF) - (po[2 * x + 1 + 2 * h2even * width] & 0xFF));
                        hiResS[offsetHL + x + h2even * w2odd] = 0;
                        hiResS[offsetHH + x + h2even * w2odd] = 0;
                    }
                    if (w2even != w2odd) { // last pixel of last column
                        nextLL[w2even + h2even * w2odd] = (byte) (po[2 * w2even + 2 * h2even * width] & 0xFF);
                        hiResS[w2even + h2even * w2odd] = 0;
                        hiResS[offsetHL + w2even + h2even * w2odd] = 0;
                        hiResS[offsetHH + w2even + h2even * w2odd] = 0;
                    }
                }
                try {
                    oos = null;
                    out = null;
                    out = new ByteArrayOutputStream();
                    oos = new ObjectOutputStream(new GZIPOutputStream(out));
                    // Detail packet head: 0xAA00 plus (numberOfOctaves - i), so the full-size
                    // level, made first, gets the highest value. Then come the slice number,
                    // octave count, and the height and width of the level before halving.
                    oos.writeInt(0xAA00 + numberOfOctaves - i);
                    oos.writeInt(di.getNumber());
                    oos.writeInt(numberOfOctaves);
                    oos.writeInt(height);
                    oos.writeInt(width);
                    oos.writeObject(hiResS); // The part which is different between octaves
                    oos.close();
                    out.flush();
                    // Front insertion reverses the order of creation, so the full-size detail,
                    // made first, ends up last.
                    subbands.add(0, out.toByteArray());
                    out.close();
                    po = nextLL;
                    height = h2odd;
                    width = w2odd;
                } catch (Throwable e) {
                    try {
                        oos.close();
                    } catch (Exception e1) {
                    }
                    try {
                        out.close();
                    } catch (Exception e1) {
                    }
                    try {
                        subbands.clear();
                    } catch (Exception e1) {
                    }
                    LOGGER.error("Failed to generate Coded Version from LosslessMR: " + e.toString(), e);
                    return false;
                }
            }
            MRnbOctaves.put(di.getNumber(), numberOfOctaves);
            // the last octave -> only lowpass signal
            oos = null;
            out = null;
            try {
                out = new ByteArrayOutputStream();
                oos = new ObjectOutputStream(new GZIPOutputStream(out));
                oos.writeInt(0xAA00); // write magic number
                oos.writeInt(di.getNumber()); // write slice index
                oos.writeInt(numberOfOctaves); // write number of octaves
                oos.writeInt(0); // write octave index (0 for icon)
                di.dh.toStream(oos); // write dicomheader
                oos.writeObject(di.slicepar);
                oos.writeInt(di.getDepth());
                oos
                    .writeInt(
                        height);
                oos
                    .writeInt(
                        width);

                // With no octaves the icon carries the original pixels.
                if (numberOfOctaves > 0) {
                    oos.writeObject(nextLL);
                } else {
                    oos.writeObject(po);
                }
                oos.close();
                out.flush();
                subbands.add(0, out.toByteArray());
                out.close();
            } catch (Throwable e) {
                try {
                    oos.close();
                } catch (Exception e1) {
                }
                try {
                    out.close();
                } catch (Exception e1) {
                }
                try {
                    subbands.clear();
                } catch (Exception e1) {
                }
                LOGGER.error("Faled to generate Coded Version from LosslessMR: " + e.toString(), e);
                return false;
            }
        }
        try {
            // The packets go out in list order, each as one object, so a reader sees the icon
            // first.
            for (int i = 0; i < subbands.size(); i++) {
                finalOos.writeObject((byte[]) subbands.get(i));
            }
            subbands.clear();
            return true;
        } catch (IOException ioe) {
            try {
                subbands.clear();
            } catch (Exception e) {
            }
            LOGGER.error("Failed to generate Coded Version from LosslessMR. I/O error: " + ioe.toString(), ioe);
            throw ioe;
        } catch (Throwable e) {
            try {
                subbands.clear();
            } catch (Exception e1) {
            }
            LOGGER.error("Failed to generate Coded Version from LosslessMR: " + e.toString(), e);
            return false;
        }
    }

    /**
     * 16-bit version of the MR transform, adding packets to subbands in the same format and order
     * as the 8-bit code. Pixels are masked to unsigned values: 12 stored bits unsigned give the
     * mask 4095, while signed rasters use 65535, which reads the short's bits as 0 to 65535. When
     * the image maximum exceeds 32767 the planes are int[], since a difference such as 65535 - 0
     * does not fit in a short; otherwise they are short[].
     */
    private boolean createSubbands(List<Object> subbands, dicomImage di, int numberOfOctaves, int width, int height) {
        short po[] = di.getPixelsShort(), nextLL[] = null, hiResS[] = null;
        int maxBits = 15, h2even, w2even, h2odd, w2odd, x, y, hiResI[] = null, offsetHL = 0, offsetHH = 0;
        long conv = 65535;
        // unsigned pixels: mask to the stored bits
        if (!di.getPixelRaster().isSigned()) {
            // The stored-bit count from the header sets the mask; for example 12 bits give 2^12 -
            // 1 = 4095.
            int nbBits = (Integer) di.getDicomHeader().getTlvValue(0x00280101); // Bits Stored
            conv = (int) (Math.pow(2, nbBits) - 1);

        }
        // The plane type is chosen once per slice and applies to every level.
        if (di.getMax() > Short.MAX_VALUE) {
            maxBits = 16;
            LOGGER_DECOMP.info("Max of image = {} > {} ==> using real 16bpp version of multiresolution for image {}", di.getMax(), Short.MAX_VALUE, di);
        }
        for (int i = 0; i < numberOfOctaves; i++) {
            w2even = width >> 1; // power of two
            w2odd = (width + 1) >> 1; // if width odd
            h2even = height >> 1;
            h2odd = (height + 1) >> 1;
            nextLL = new short[w2odd * h2odd];
            // Planes are allocated at the rounded-up half size, three planes in a single array.
            if (maxBits == 16) {
                hiResI = new int[w2odd * h2odd * 3];
            } else {
                hiResS = new short[w2odd * h2odd * 3];
            }
            offsetHL = w2odd * h2odd;
            offsetHH = 2 * offsetHL;
            // complete dicom
            for (y = 0; y < h2even; y++) {
                for (x = 0; x < w2even; x++) {
                    long aa1 = ((po[2 * x + 2 * y * width] & conv) + (po[2 * x + 1 + 2 * y * width] & conv)) >> 1;
                    long bb1 = ((po[2 * x + (2 * y + 1) * width] & conv) + (po[2 * x + 1 + (2 * y + 1) * width] & conv)) >> 1;
                    long cc1 = (po[2 * x + 2 * y * width] & conv) - (po[2 * x + 1 + 2 * y * width] & conv);
                    long dd1 = (po[2 * x + (2 * y + 1) * width] & conv) - (po[2 * x + 1 + (2 * y + 1) * width] & conv);
                    nextLL[x + y * w2odd] = (short) ((int) (aa1 + bb1) >> 1);
                    if (maxBits == 16) {
                        hiResI[x + y * w2odd] = (int) ((cc1 + dd1) >> 1);
                        hiResI[offsetHL + x + y * w2odd] = (int) (aa1 - bb1);
                        hiResI[offsetHH + x + y * w2odd] = (int) (cc1 - dd1);
                    } else {
                        hiResS[x + y * w2odd] = (short) ((int) (cc1 + dd1) >> 1);
                        hiResS[offsetHL + x + y * w2odd] = (short) (int) (aa1 - bb1);
                        hiResS[offsetHH + x + y * w2odd] = (short) (int) (cc1 - dd1);
                    }
                }
            }
            // interpolation of last column
            if (w2even != w2odd) {
                for (y = 0; y < h2even; y++) {
                    long aa1 = po[2 * w2even + 2 * y * width] & conv;
                    long bb1 = po[2 * w2even + (2 * y + 1) * width] & conv;
                    nextLL[w2even + y * w2odd] = (short) ((int) (aa1 + bb1) >> 1);
                    if (maxBits == 16) {
                        hiResI[w2even + y * w2odd] = 0;
                        hiResI[offsetHL + w2even + y * w2odd] = (int) (aa1 - bb1);
                        hiResI[offsetHH + w2even + y * w2odd] = 0;
                    } else {
                        hiResS[w2even + y * w2odd] = 0;
                        hiResS[offsetHL + w2even + y * w2odd] = (short) (int) (aa1 - bb1);
                        hiResS[offsetHH + w2even + y * w2odd] = 0;
                    }
                }
            }
            // interpolation of lastLine
            if (h2even != h2odd) {
                for (x = 0; x < w2even; x++) {
                    nextLL[x + h2even * w2odd] = (short) ((int) ((po[2 * x + 2 * h2even * width] & conv) + (po[2 * x + 1 + 2 * h2even * width] & conv)) >> 1);
                    if (maxBits == 16) {
                        hiResI[x + h2even * w2odd] = (int) ((po[2 * x + 2 * h2even * width] & conv) - (po[2 * x + 1 + 2 * h2even * width] & conv));
                        hiResI[offsetHL + x + h2even * w2odd] = 0;
                        hiResI[offsetHH + x + h2even * w2odd] = 0;
                    } else {
                        hiResS[x + h2even * w2odd] = (short) (int) ((po[2 * x + 2 * h2even * width] & conv) - (po[2 * x + 1 + 2 * h2even * width] & conv));
                        hiResS[offsetHL + x + h2even * w2odd] = 0;
                        hiResS[offsetHH + x + h2even * w2odd] = 0;
                    }
                }
                // last pixel of last column
                if (w2even != w2odd) {
                    nextLL[w2even + h2even * w2odd] = (short) (int) (po[2 * w2even + 2 * h2even * width] & conv);
                    if (maxBits == 16) {
                        hiResI[w2even + h2even * w2odd] = 0;
                        hiResI[offsetHL + w2even + h2even * w2odd] = 0;
                        hiResI[offsetHH + w2even + h2even * w2odd] = 0;
                    } else {
                        hiResS[w2even + h2even * w2odd] = 0;
                        hiResS[offsetHL + w2even + h2even * w2odd] = 0;
                        hiResS[offsetHH + w2even + h2even * w2odd] = 0;
                    }
                }
            }
            // write out
            try (ByteArrayOutputStream out = new ByteArrayOutputStream();
                    ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(out));) {
                // Same packet head as the 8-bit encoder, so handleThisResolution reads both.
                oos.writeInt(0xAA00 + numberOfOctaves - i);
                oos.writeInt(di.getNumber());
                oos.writeInt(numberOfOctaves);
                oos.writeInt(height);
                oos.writeInt(width);
                if (maxBits == 16) {
                    oos.writeObject(hiResI);
                } else {
                    oos.writeObject(hiResS);
                }
                oos.close();
                out.flush();
                subbands.add(0, out.toByteArray());
                po = nextLL;
                height = h2odd;
                width = w2odd;
            } catch (Exception ioe) {
                LOGGER.error("Impossible to write the subband for slice index " + di.getNumber() + "(" + width + " x " + height + ")", ioe);
                subbands.clear();
                return false;
            }
        } // for each octave ...
        // the last octave -> only lowpass signal
        try (ByteArrayOutputStream out = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(out));) {
            oos.writeInt(0xAA00); // write magic number
            oos.writeInt(di.getNumber()); // write slice index
            oos.writeInt(numberOfOctaves); // write number of octaves
            oos.writeInt(0); // write octave index (0 for icon)
            di.dh.toStream(oos); // write dicomheader
            oos.writeObject(di.slicepar);
            oos.writeInt(di.getDepth());
            oos.writeInt(height);
            oos.writeInt(width);
            if (numberOfOctaves > 0) {
                oos.writeObject(nextLL);
            } else {
                oos.writeObject(po);
            }
            oos.close();
            out.flush();
            subbands.add(0, out.toByteArray());
        } catch (Exception ioe) {
            LOGGER.error("Impossible to write the lower subband (\"icon\") for slice index " + di.getNumber() + "(" + width + " x " + height + ")", ioe);
            subbands.clear();
            return false;
        }
        return true;
    }

    /**
     * Lossy CodecV7 encoding of one slice. The codec is created on first use (slice count, output
     * file and quality) and must be a CodecV7; the image is passed through setOriginalImage and
     * stored with compressAndStoreImage.
     */
    private boolean generateCodedVersionFromDicomImageLossy(ObjectOutputStream oosM, RandomAccessFile rof, dicomImage di) throws IOException {
        try {
            if (codec == null) {
                codec = new CodecV7();
                if (!((CodecV7) codec).Cinit(DicomUtilities.isVideoHeader(di.dh) ? 1 : (int) myDicomStudy.getNbSlices(), rof, quality)) {
                    throw new IOException("Impossible to initialise Codec V7 compressor");
                }
            }
            if (!(codec instanceof CodecV7)) {
                throw new Exception("Invalid codec class [" + codec.getClass() + "]");
            }
            if (!codec.setOriginalImage(di)) {
                throw new Exception(codec.getErrorMessage());
            }
            if (((CodecV7) codec).compressAndStoreImage()) {
                return true;
            } else {
                return false;
            }
        } catch (IOException ioe) {
            LOGGER.error("Failed to generate Coded Version from Lossy. I/O error: " + ioe.toString(), ioe);
            throw ioe;
        } catch (Throwable e) {
            LOGGER.error("Failed to generate Coded Version from Lossy:" + e.toString(), e);
        }
        return false;
    }

    /**
     * JPEG 2000 encoding of one slice. The codec is created on first use for all slices, reset to
     * default parameters on each call, and given quality layers (PSNRs and ratios) when a
     * definition is set. The pixel array goes in with its stored bit count for unsigned images, 0
     * for signed.
     */
    private boolean generateJ2KCodedVersionFromDicomImage(RandomAccessFile rof, dicomImage di) throws IOException {
        try {
            if (codec == null) {
                codec = new CodecJPEG2000();
                if (!((CodecJPEG2000) codec).Cinit(myDicomStudy.getNbSlices(), rof)) {
                    throw new IOException("Impossible to initialise JPEG2000 compressor");
                }
            }
            if (!(codec instanceof CodecJPEG2000)) {
                throw new Exception("Invalid codec class [" + codec.getClass() + "]");
            }
            ((CodecJPEG2000) codec).setDefaultParameters();
            if (getCompressionDef() != null) {
                if (!((CodecJPEG2000) codec).CsetLayers(getCompressionDef().getCompressionPSNRs(), getCompressionDef().getCompressionRatios())) {
                    throw new Exception(codec.getErrorMessage());
                }
            }
            // 0 is passed for signed images; unsigned ones pass their Bits Stored value.
            int imageRealDepth = 0;
            if (!di.getPixelRaster().isSigned()) {
                imageRealDepth = (Integer) di.getDicomHeader().getTlvValue(0x00280101); // Bits Stored
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(
                        "dicomStudy.generateJ2KCodedVersionFromDicomImage : " + di.getWidth() + " x " + di.getHeight() + " x " + di.getDepth()
                                + (imageRealDepth > 0 ? " (bits stored = " + imageRealDepth + ")" : "") + " bytes = "
                                + di.getPixelsByte() + " - shorts = " + di.getPixelsShort());
            }
            if (!((CodecJPEG2000) codec).setOriginalImage(imageRealDepth, di.getWidth(), di.getHeight(), di.getPixelRaster().getArrayOfPixels())) {
                throw new Exception(codec.getErrorMessage());
            }
            if (((CodecJPEG2000) codec).compressAndStoreImage(di)) {
                return true;
            } else {
                return false;
            }
        } catch (IOException ioe) {
            LOGGER.error("Failed to generate J2K Coded Version. I/O error: " + ioe.toString(), ioe);
            throw ioe;
        } catch (Throwable e) {
            LOGGER.error("Failed to generate J2K Coded Version: " + e.toString(), e);
            return false;
        }
    }

    /**
     * <p>
     * copy the vector of type String contained in the ObjectInputStream to the ObjectOutputStream
     * </p>
     * <p>
     * This coded vector will be copied on <code>oos</code>
     * </p>
     *
     * @param ois ObjectInputStream
     * @param oos ObjectOutputStream
     *
     * @return a Vector containing all the important String in the coded vector
     */
    List copyCodedVector(ObjectInputStream ois, ObjectOutputStream oos, boolean writeLocalCache) {
        // Reads a count and then that many strings, copying each to oos (if given) and to the
        // desplitter when caching. They are returned as a list, or null if any read fails.
        // Example: a count of 2 followed by two strings copies three objects.
        int number = 0;
        String value = null;
        Vector tempVector = new Vector();
        try {
            number = ((Integer) ois.readObject()).intValue();
            if (oos != null) {
                oos.writeObject(number);
            }
            if (writeLocalCache) {
                desplitter.addObject(number);
            }
            for (int i = 0; i < number; i++) {
                value = (String) ois.readObject();
                if (oos != null) {
                    oos.writeObject(value);
                }
                if (writeLocalCache) {
                    desplitter.addObject(value);
                }
                tempVector.addElement(value);
            }
            return tempVector;
        } catch (Exception e) {
            LOGGER.error("Failed to copy Coded Vector: " + e.toString(), e);
        }
        return null;
    }

    public void setCompressionDefinition(CompressionDefinition compression) {
        quality = compression;
    }

    CompressionDefinition getCompressionDef() {
        return quality;
    }

    /**
     * <p>
     * Creates a preview bytearray for one slice
     * </p>
     *
     * @param di the dicomImage concerned by the preview
     * @return the preview
     */
    public byte[] createPreviewForDicomImage(dicomImage di, int maxSize, int pQuality) {
        // Builds a preview image of at most maxSize from the slice and encodes it as JPEG at
        // pQuality; null when the slice gives no preview. Callers here pass 128 and 50.
        Image myImage = null;
        myImage = di.createPreview(maxSize);
        if (myImage == null) {
            return null;
        } else {
            return ImageUtilities.createJPEGByteArrayFromImage(myImage, maxSize, pQuality);
        }
    }

    public void finish() {
        // Tears down per-study state: cancels the desplitter, clears both MR maps, detaches the
        // study and releases the codec. cancel runs first, so the later closeDesplitter finds no
        // desplitter and does nothing.
        if (desplitter != null) {
            desplitter.cancel();
            desplitter = null;
        }
        if (MRnbOctaves != null) {
            MRnbOctaves.clear();
            MRnbOctaves = null;
        }
        if (MRlastOctRetrieved != null) {
            MRlastOctRetrieved.clear();
            MRlastOctRetrieved = null;
        }
        myDicomStudy = null;
        closeDesplitter();
        cleanCodec();
    }

    /**
     * Interface entry point: the instance is cast to dicomImage and routed through
     * generateCodedVersionFromDicomImage.
     */
    @Override
    public boolean generateCodedVersionFromDicomInstance(ObjectOutputStream oos, RandomAccessFile raf, DicomInstance currentInstance) throws IOException, ImageNotSuitableForCompressionException {
        return generateCodedVersionFromDicomImage(oos, raf, (dicomImage) currentInstance);
    }

    /**
     * <p>
     * Obtains the status displayer
     * </p>
     */
    Object getStatusDisplayer(String title) {
        // Returns the progress target for long coding jobs. In a graphical session this is the
        // Vector of ImageWindow viewers showing this study (each set to the title on channel 2),
        // or a newly shown memo window if there are none. It is null in a non-graphical session,
        // and updateStatusDisplay and finishStatusDisplayer accept all three forms.
        statusDisplayerTitle = title;
        int i = 0;
        Viewer theViewer = null;
        memo m = null;
        Vector viewers = new Vector();
        if (thisLorratecApplication.isGraphical()) {
            List<Viewer> viewerList = ViewerManager.getViewerList();
            for (i = 0; i < viewerList.size(); i++) { // first extract only what we are interesting in
                theViewer = viewerList.get(i);
                if (theViewer instanceof ImageWindow && ((ImageWindow) theViewer).getDicomStudy() == myDicomStudy) {
                    // well this is one the good viewers
                    viewers.addElement(theViewer);
                }
                theViewer = null;
            }
            if (!viewers.isEmpty()) { // if some viewers displaying this element -> we notify them all
                for (i = 0; i < viewers.size(); i++) {
                    ((Viewer) viewers.elementAt(i)).setInfoLine(title, 2);
                    ((Viewer) viewers.elementAt(i)).setProgressState(0, 2);
                }
                return (viewers);
            } else {
                m = new memo(title);
                m.show();
                return (m);
            }
        }
        return null;
    }

    /**
     * <p>
     * Update the status displayed to the user
     * </p>
     */
    void updateStatusDisplay(Object statusDisplayer, String infoText, int value) {
        if (statusDisplayer == null) {
            return;
        }
        // Viewers get the title plus the step text, and the percentage, on channel 2; a memo only
        // gets the step text.
        if (statusDisplayer instanceof Vector) {
            Viewer theViewer = null;
            for (int i = 0; i < ((Vector) statusDisplayer).size(); i++) {
                theViewer = (Viewer) ((Vector) statusDisplayer).elementAt(i);
                if (infoText != null) {
                    theViewer.setInfoLine(statusDisplayerTitle + " " + infoText, 2);
                }
                theViewer.setProgressState(value, 2);
            }
            theViewer = null;
        } else if (statusDisplayer instanceof memo) {
            ((memo) statusDisplayer).name(infoText, "");
        }
    }

    /**
     * <p>
     * Finish the status displayed to the user
     * </p>
     */
    void finishStatusDisplayer(Object statusDisplayer) {
        // Clears the viewers' lines and progress, or disposes of the memo window.
        if (statusDisplayer == null) {
            return;
        }
        if (statusDisplayer instanceof Vector) {
            Viewer theViewer = null;
            for (int i = 0; i < ((Vector) statusDisplayer).size(); i++) {
                theViewer = (Viewer) ((Vector) statusDisplayer).elementAt(i);
                theViewer.setInfoLine("", 2);
                theViewer.setProgressState(0, 2);
            }
            theViewer = null;
        } else if (statusDisplayer instanceof memo) {
            ((memo) statusDisplayer).dispose();
        }
        statusDisplayer = null;
    }

    @Override
    public String getVersionOfCoded() {
        // Fills versionOfCoded lazily by opening the URL (or backup URL) and parsing the main
        // part. As a side effect, extractMainPart may set the study's slice count and compression
        // settings. Any open or parse failure logs at info level and returns null, and a later
        // call tries again.
        if (versionOfCoded == null) {
            if (myDicomStudy != null && (myDicomStudy.getUrl() != null || myDicomStudy.getBackupURL() != null)) {
                InputStream in = null;
                ObjectInputStream ois = null;
                try {
                    if (myDicomStudy.getUrl() != null && !myDicomStudy.getUrl().isEmpty()) {
                        in = new SentinelFileInputStream(StorageUtilities.getFileFromUrl(myDicomStudy.getUrl()));
                    } else if (myDicomStudy.getBackupURL() != null && !myDicomStudy.getBackupURL().isEmpty()) {
                        in = new SentinelFileInputStream(StorageUtilities.getFileFromUrl(myDicomStudy.getBackupURL()));
                    }
                    try {
                        ois = new ObjectInputStream(in);
                    } catch (StreamCorruptedException sce) {// try gzip
                        in = null;
                        try {
                            in = new SentinelFileInputStream(StorageUtilities.getFileFromUrl(myDicomStudy.getUrl()));
                        } catch (Exception e) {
                            LOGGER.info("Impossible to open the file [{}]: {}", myDicomStudy.getUrl(), e.getMessage());
                            return null;
                        }
                        ois = new ObjectInputStream(new GZIPInputStream(in));
                    }
                    extractMainPart(ois, false);
                } catch (Throwable e) {
                    LOGGER.info("DicomStudyCompressor.getVersionOfCoded: impossible to open the file [{}]: {}", (myDicomStudy.getUrl() != null ? myDicomStudy.getUrl() : myDicomStudy.getBackupURL()),
                            e.getMessage());
                    return null;
                } finally {
                    try {
                        if (ois != null) {
                            ois.close();
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (Exception e) {
                    }
                    ois = null;
                    in = null;
                }
            }
        }
        return versionOfCoded;
    }

    /**
     * Returns the field without any file access; it may be null.
     */
    public String getInMemoryVersionOfCoded() {
        return versionOfCoded;
 
    }

    @Override
    public void setVersionOfCoded(String version) {
        versionOfCoded = version;
    }

    /**
     * Delegates compression to the CODED version of DICOM elements (dicomStudy, dicomSECDocument ...)
     *
     * @param compression the compression definition
     */
    @Override
    public void compress(CompressionDefinition compression) throws Exception {
        // Clearing the URL makes generation write to the study's default URL.
        myDicomStudy.setUrl(null);

        myDicomStudy.setCreationDate(Calendar.getInstance());

        // RTDOSE must be lossless
        if ("RTDOSE".equals(myDicomStudy.getModality())) {
            // RTDOSE forces the Lossless type; the compression version is left as given.
            compression.setCompressionType(getIFromCompressionType("Lossless"));
        }
        // Generate the coded version of the element
        setCompressionDefinition(compression);
        generateCodedVersion(compression);

        // specific for MR compression
        if (compression.getCompressionType() == getIFromCompressionType("Lossless") && compression.getCompressionVersion() == getIFromCompressionVersion("LLMRzip 1.0")) {
            // We will switch the order of the subbands
            String origUrl;
            // MR lossless only: the generated file, with slices one after another, is renamed to
            // .tmp and rewritten under the original name in interleaved order by
            // switchMRSubbandsOrder, which deletes the .tmp on success. This relies on the MR maps
            // as generateCodedVersionMR_LL left them.
            origUrl = myDicomStudy.getUrl();
            File f = new File(origUrl);
            if (!f.exists()) {
                return;
            }
            // We rename the original file in order to switch the order of the subbands
            f.renameTo(new File(origUrl + ".tmp"));
            switchMRSubbandsOrder(origUrl + ".tmp", origUrl, true);
        }
    }

    /**
     * <p>
     * To obtain a dicomHeader of a slice depending on compressed version of the HEADER regardeless on the instantiation of the element
     * </p>
     *
     * @param num the number of the slice
     * @return the dicomHeader for the num-th slice
     * @throws IllegalArgumentException if codec is not the correct codec (i.e. CodecV7)
     */
    public dicomHeader getDicomHeader(int num) throws IllegalArgumentException {
        // The number of slice is only managed in the V7
        if (versionOfCoded != null && !CODEC_VERSION_IMAGE_LORRATEC_7.equals(versionOfCoded)) {
            // Any known version other than 7 returns null; a null version is still tried, since
            // the head may not have been read yet.
            return null;
        }

        long durationOfWaiting = 0;
        boolean stop = false;
        while (!stop) {
            // Headers come from the CodecV7 that createCodecV7 installs; any other codec type
            // throws.
            if (codec != null) {
                if (!(codec instanceof CodecV7)) {
                    throw new IllegalArgumentException("Current codec [" + codec + " / " + codec.getClass() + "] should be a CodecV7");
                }
                return ((CodecV7) codec).getDicomHeaderForSlice(num);
            }
            try {
                Thread.sleep(200);
                durationOfWaiting += 200;
            } catch (InterruptedException e) {
                LOGGER.debug(e.getMessage(), e);
            }
            if (durationOfWaiting >= TimeUnit.MILLISECONDS.toSeconds(durationOfWaiting)) {
                stop = true;
            }
        }
        
        return null;
    }

    @Override
    public String getDefaultCodedVersion() {
        // Version 5 is what every generateCodedVersion path in this class writes.
        return CODEC_VERSION_IMAGE_LORRATEC_5;
    }
}
