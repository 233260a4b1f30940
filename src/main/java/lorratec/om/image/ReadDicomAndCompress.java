/*
 * Turns one series of DICOM files into a single stored element: a dicomStudy when the first sorted
 * file holds pixel data, otherwise an ElObjects. readDicomAndCompress sorts the files and checks
 * the first file's series UID. It then opens the coded output through openStreamAndWriteFirstInfo
 * and writeCodedVersionHeader, and walks the files and their requested frames, turning each into a
 * DicomInstance whose header is adjusted before it is encoded, exported as an image file or kept
 * in memory. The first instance produced fills the element's patient, physician, study and report
 * fields, with dates chosen by loadPresentationDocumentContext and the getDateTime fallbacks,
 * while thumbnails and the preview icon come from selected instances. Progress goes to a
 * ProgressModel keyed by the calling thread's id, and badFilterAnounced is shared by all calls on
 * one instance.
 */
package lorratec.om.image;

import com.lorratec.core.string.PatternUtils;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLockInterruptionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.EntityGUI;
import lorratec.db.Correspondancies;
import lorratec.db.DocMM;
import lorratec.db.Doctor;
import lorratec.db.El2D;
import lorratec.db.ElMM;
import lorratec.db.ElObjects;
import lorratec.db.Patient;
import lorratec.db.ReportDoctor;
import lorratec.db.basicElHeader;
import lorratec.db.dose.DoseDicomHeader;
import lorratec.db.dose.NullDicomHeaderException;
import lorratec.db.dose.images.DoseSeries;
import lorratec.db.dose.images.SeriesDoseFactory;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.db.util_2;
import lorratec.dicom.PhotometricInterpretation;
import lorratec.em.image.AbstractComplexCodec;
import lorratec.em.image.CompressionDefinition;
import lorratec.entity.tmaa.Filter;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.irm.BasicKeySerieGenerator;
import lorratec.om.image.irm.KeySerieSequencer;
import lorratec.om.image.layer.DicomObjectsInstance;
import lorratec.om.image.mammo.builder.IndexNameBuilder;
import lorratec.om.image.mammo.builder.MammoImageClassifier;
import lorratec.om.pdf.DicomPdfImageGenerator;
import lorratec.util.DefaultProgressModel;
import lorratec.util.DicomUtilities;
import lorratec.util.DiskFullException;
import lorratec.util.ProgressModel;
import lorratec.util.ProgressModelManager;
import lorratec.util.SentinelRandomAccessFile;
import lorratec.util.StorageUtilities;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;
import lorratec.util.couple;
import lorratec.util.enums.DicomSrCompletionFlag;
import lorratec.util.enums.DicomSrVerificationFlag;
import lorratec.util.memo;
import lorratec.worklist.WkObject;
import lorratec.worklist.WorklistProvider;

import telvetro.video2.utils.VideoSizeAndPreview;
import telvetro.video2.utils.VideoUtils;

/**
 * Holds per-instance progress state and a report-once flag; the static helpers need no instance,
 * while readDicomAndCompress reads and replaces the fields below.
 */
public class ReadDicomAndCompress {
    private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Coded-version names written as the first serialized object of an output; when the
     * compressor's coded version equals either one, the header goes through the RandomAccessFile
     * and the codec has to be finished before that file is closed.
     */
    final static String CODEC_VERSION_IMAGE_LORRATEC_7 = "image.Lorratec.7";
    final static String CODEC_VERSION_IMAGE_LORRATEC_6 = "image.Lorratec.6";

    private static final String REPORT_STATUS_DONE_WHEN_SR_RECEIVED = "report.status.doneWhenSrReceived";
    private static final String REPORT_CONCLUSION_FROM_CONTENT_ENABLED = "report.conclusion.fromReportContent.enabled";
    private static final String REPORT_CONCLUSION_FROM_CONTENT_PATTERN = "report.conclusion.fromReportcontent.pattern";

    /**
     * Replaced in the constructor, again at each readDicomAndCompress call by the model registered
     * for the current thread, and by setProgressModel.
     */
    ProgressModel progressModel = new DefaultProgressModel();

    /**
     * Set after the first color-lossy configuration error has been reported, so later files, and
     * later calls on this same instance, skip the report while still refusing those files.
     */
    boolean badFilterAnounced;

    /**
     * Can be null, in which case progress models are created but never registered; it is fetched
     * again at the start of each conversion.
     */
    private ProgressModelManager progressModelManager = thisLorratecApplication.getProgressModelManager();

    /**
     * Attaches the progress model registered for the constructing thread, or creates one and
     * registers it under the thread's name; without a manager the default model from the field
     * initializer stays in place.
     */
    public ReadDicomAndCompress() {

        // The key embeds the thread id, so all instances used on one thread share a single
        // registered model, for example thread 17 uses the key Compression17.
        String compressionProgressId = "Compression"+Long.toString(Thread.currentThread().getId());
        if (progressModelManager!=null){
            if(progressModelManager.getProgressModelMap().get(compressionProgressId) != null){
                progressModel = progressModelManager.getProgressModelMap().get(compressionProgressId).getProgressModel();
            }else{
                progressModel = new DefaultProgressModel();
                progressModelManager.addProgressModel(compressionProgressId, progressModel, "Compression "+Thread.currentThread().getName(), true);
            }
        }
    }

    /**
     * Converts and compresses the whole series with default options: compression on, no image
     * export, every frame of each file (both bounds -1) and the series UID taken from the files
     * themselves.
     */
    public ElMM readDicomAndCompress(DocMM parentDoc, Vector dFile, String ident, CompressionDefinition compression,
            PresentationSliceCtx psc, PresentationDocumentCtx pdc, WkObject wko) throws DiskFullException,
            FileLockInterruptionException, ImageNotSuitableForCompressionException
                    {
                return this.readDicomAndCompress(parentDoc, dFile, ident, compression, psc, pdc, wko, true, null, -1, -1, null);
                    }

    /**
     * Returns null when the first file's Series Instance UID is absent or malformed, or when a
     * frame has a photometric interpretation it cannot handle; otherwise returns the element,
     * flagged compression-ok only when at least one instance was produced and post-processing
     * succeeded. With compress false no coded output is written, and without exportParam the
     * instances are kept in the element's data. DiskFullException and
     * ImageNotSuitableForCompressionException reach the caller, and a failure to read the first
     * header becomes FileLockInterruptionException.
     */
    public ElMM readDicomAndCompress(DocMM parentDoc, List dFile, String ident, CompressionDefinition compression,
            PresentationSliceCtx psc, PresentationDocumentCtx pdc, WkObject wko, boolean compress,
            ImageExportParam exportParam, int firstSliceInMultiFrame, int lastSliceInMultiFrame, String seriesIUID)
                    throws DiskFullException, FileLockInterruptionException, ImageNotSuitableForCompressionException
                    {
        // Fixed to true, so the start time, the pure compression time and the first instance's
        // dimensions are always collected; they only feed the closing log lines.
        final boolean computeSpeed = true;
        long startTime = 0;
        int firstWidth = 0;
        int firstHeight = 0;
        int firstDepth = 0;

        // The property defaults to true, meaning convert to raw, so native JPEG is kept only when
        // it is set to false; the slice context can force conversion but can never force keeping.
        boolean keepNativeJpeg = !thisLorratecApplication.getBooleanProperty("dicom.nativeJpeg.convertToRaw", true);
        if (psc.isForceNativeJpegToRaw() != null && psc.isForceNativeJpegToRaw() == true)
            keepNativeJpeg = false;

        if (computeSpeed)
            startTime = System.currentTimeMillis();
        long totalPureCompressionTime = 0;

        // A memo window is attempted only when compressing; if it cannot be created m stays null,
        // and each later use of m is guarded by a null check.
        memo m = null;
        if (compress) {
            try {
                m = new memo("Read and compress slices", "Read and compress ", "");
            } catch (Throwable tt) {
                LOGGER.warn("Impossible to instanciate memo : "+tt.toString());
            }
        }

        // The lookup is repeated here because the thread calling this method may differ from the
        // one that built the instance, and the model must match the key of the thread doing the
        // work.
        progressModelManager = thisLorratecApplication.getProgressModelManager();

        String compressionProgressId = "Compression"+Long.toString(Thread.currentThread().getId());
        if( progressModelManager != null && progressModelManager.getProgressModelMap() != null && progressModelManager.getProgressModelMap().get(compressionProgressId)!=null){
            progressModel = progressModelManager.getProgressModelMap().get(compressionProgressId).getProgressModel();
        }else{
            progressModel = new DefaultProgressModel();
            if (progressModelManager!=null){
                progressModelManager.addProgressModel(compressionProgressId, progressModel, "Compression thread #"+Thread.currentThread().getId(), true);
            }
        }

        EntityGUI tmaagui = null;
        // The lowest and highest instance numbers start at opposite extremes so the first file
        // sets both; they are later passed to pdc.getDescription.
        int minImageIndex = Integer.MAX_VALUE;
        int maxImageIndex = Integer.MIN_VALUE;

        // Updated before each risky step so the catch blocks can log where a failure happened.
        String positionOfError = "Start";

        int maxBitStored = -1;

        int i = 0;

        // In a graphical session with an EntityGUI frame, messages go through the progress model;
        // otherwise the memo window, when there is one, is shown instead.
        if (thisLorratecApplication.isGraphical()) {
            if (thisLorratecApplication.getReferenceFrame() != null
                    && thisLorratecApplication.getReferenceFrame() instanceof EntityGUI) {
                tmaagui = (EntityGUI) thisLorratecApplication.getReferenceFrame();
                progressModel.setMessage("Sorting images...");
            }else if(m != null){
                m.setFirstPart("Sorting images...");
                m.setSecondPart("");
                m.show();
            }
        }

        List<dicomFile> sortedFile = null;
        // Without a document context, or with DO_NOT_SORT, files are ordered by series,
        // acquisition and instance numbers; otherwise DicomUtilities orders them by location,
        // ascending unless DECREASING asks for the reverse.
        if (pdc == null || pdc.getSortByLocation() == Filter.SortByLocation.DO_NOT_SORT) {
            sortedFile = sortThisDFileVector(dFile);
        } else {
            sortedFile = DicomUtilities.sortDicomImageInformation(dFile);
            if (pdc.getSortByLocation() == Filter.SortByLocation.DECREASING)
                Collections.reverse(sortedFile);
        }
        // A size mismatch is only reported; processing goes on with the sorted list, so files
        // absent from it are not converted.
        if (sortedFile.size() != dFile.size()) {
            String error = "readDicomAndCompress: Error in sorting files: "+dFile.size()+" inputs, "+sortedFile.size()+ " output";
            if(WatchdogManager.getInstance().isEnabled()){
                LOGGER.error(error);
                WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "acquisition_proccess", "sorting-files", error);
            }else{
                System_Out_Display.addEmergency(error);
            }
        }

        ElMM element = null;
        DicomOriginated dcmOr = null;

        dicomStudy ds = null;
        boolean hasImage = true;

        // The first sorted file is the reference for the UID check, content detection and transfer
        // syntax; the input must hold at least one file because get(0) is not guarded.
        dicomFile df = sortedFile.get(0);
        dicomHeader dh = null;
        try {
            dh = df.getDicomFileManager(false).getDicomHeader();
        } catch (Exception e) {
            LOGGER.error("Error getting dicomFileManager for {}: "+e.toString(), df!=null?df.getOriginalFile():"NULL");
            throw new FileLockInterruptionException();
        }

        // Tag (0020,000E) is the Series Instance UID; when it is missing the whole series is
        // dropped with a null result.
        dicomTLV seriesInstanceUID = dh.getTLV(0x20000E);

        if (seriesInstanceUID == null) {
            String error ="seriesInstanceUID with a null value. This is not allowed and the document '"+ ident+"' has not been processed." ;
            if(WatchdogManager.getInstance().isEnabled()){
                LOGGER.error(error);
                WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "acquisition_proccess", "null-seriesInstanceUID-"+ident, error);
            }else{
                System_Out_Display.addEmergency(error);
            }
            return null;
        }

        // The pattern requires digit groups separated by a dot or a backslash, so 1.2.840 passes
        // while 1.2. or 1.2a fail and the series is dropped with null.
        if (!PatternUtils.evaluateRegularExpression(seriesInstanceUID.getValueAsString(), "^[0-9]+([\\\\.][0-9]+)*$")) {
            String error ="seriesInstanceUID with a non-allowed value ("+ seriesInstanceUID.getValueAsString()+"). The document '"+ ident+"' ("+ df.getOriginalFile().getAbsolutePath()+")  has not been processed.";
            if(WatchdogManager.getInstance().isEnabled()){
                LOGGER.error(error);
                WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "acquisition_proccess", "bad-seriesInstanceUID-"+ident, error);
            }else{
                System_Out_Display.addEmergency(error);
            }

            return null;
        }


        // Each content probe below falls back to a default on any error, so one unreadable
        // attribute does not stop the conversion.
        try {
            hasImage = df.getDicomFileManager().hasImage();
        } catch (Throwable t) {
            LOGGER.warn("Failed to setHasImage. Using default: true", t);
        }
        boolean isDicomMPEG = false;
        try {
            isDicomMPEG = DicomUtilities.isVideoHeader(dh);
        } catch (Throwable t) {
            LOGGER.warn("Failed to set isDicomMPEG. Using default: false", t);
        }
        boolean isDicomPdf = DicomUtilities.isPdfHeader(dh);
        boolean isUSVideo = false;
        try {
            isUSVideo = DicomUtilities.isUSVideo(dh);
        } catch (Throwable t) {
            LOGGER.warn("Failed to set isUSMultiFrame. Using default:false", t);
        }

        // For MPEG or ultrasound video, the caller's compression definition is changed in place to
        // type 1 and version 1, whatever was requested.
        if (isDicomMPEG || isUSVideo) {
            compression.setCompressionType(1);
            compression.setCompressionVersion(1);
        }

        // Only the first file's transfer syntax is checked; the result is applied to every file of
        // the series.
        boolean isJpegBaseline = DicomUtilities.isJPEGBaseline(dh.getTransfertSyntax());

        // Pixel data selects a dicomStudy, referenced by element, ds and dcmOr; otherwise an
        // ElObjects is created and ds stays null.
        if (hasImage) {
            element = new dicomStudy();
            ds = (dicomStudy) element;
            dcmOr = ds;
        } else {
            element = new ElObjects();
            dcmOr = (DicomOriginated) element;
            element.setObjectType(false);
        }

        // The compressor comes from the element itself; whether it is a DicomStudyCompressor
        // decides which codec branches are taken below.
        DicomCompressor dcmComp = dcmOr.getCompressor();

        element.setId(ident);

        // The largest rescale slope over all input files, starting from 0, is computed only when
        // slopes are to be unified; each image is later rescaled to this value.
        float maxSlope = 0;
        if (hasImage && psc.getUnifySlopeValue()) {
            for (i = 0; i < dFile.size(); i++)
                maxSlope = Math.max(((dicomFile) dFile.get(i)).getSlope(), maxSlope);
        }
        // First pass over the sorted files: the element size is the largest width and height, the
        // slice count is the sum of frames, and bits stored is the largest value seen.
        if (hasImage) {
            dicomFile dcmFile = null;
            int w = 0;
            int h = 0;
            int n = 0;

            progressModel.setValue(0);
            progressModel.setMinimum(0);
            progressModel.setMaximum(sortedFile.size());

            for (i = 0; i < sortedFile.size(); i++) {

                dcmFile = sortedFile.get(i);

                maxBitStored = Math.max(maxBitStored, dcmFile.getBitsStored());

                w = Math.max(w, dcmFile.getWidth());
                h = Math.max(h, dcmFile.getHeight());
                n += dcmFile.getNumberOfFrames();
                // When the instance number cannot be read, the 1-based position in the sorted list
                // stands in for it in the min and max tracking.
                int ii = i + 1;
                try {
                    ii = dcmFile.getInstanceNumber();
                } catch (Throwable t) {
                    LOGGER.error("Impossible to extract InstanceNumber from image");
                }
                if (ii < minImageIndex)
                    minImageIndex = ii;
                if (ii > maxImageIndex)
                    maxImageIndex = ii;

                progressModel.setValue(i + 1);

            }

            // A valid explicit frame range replaces both the instance-number range and the slice
            // count; for example bounds 10 and 19 give 10 slices numbered 10 to 19, however many
            // files there are.
            if (firstSliceInMultiFrame >= 0 && lastSliceInMultiFrame >= 0
                    && lastSliceInMultiFrame >= firstSliceInMultiFrame) {
                minImageIndex = firstSliceInMultiFrame;
                maxImageIndex = lastSliceInMultiFrame;
                n = maxImageIndex - minImageIndex + 1;
                progressModel.setMaximum(n);
            }

            // Downsampling divides with integer truncation, so a 512 x 512 series with factor 3 is
            // sized 170 x 170; each image is downsampled by the same factor later.
            if (psc.getDownsample() > 1) {
                w = w / psc.getDownsample();
                h = h / psc.getDownsample();
            }
            ds.setXSize((short) w);
            ds.setYSize((short) h);

            // A video is stored as one slice, whatever its frame count.
            if (!isDicomMPEG && !isUSVideo)
                dcmOr.setNbSlices(n);
            else
                dcmOr.setNbSlices(1);

            ds.setBitsStored(maxBitStored);
            // dcmFile still holds the last file of the loop, so the series number comes from the
            // last sorted file.
            ds.setSeriesNumber(dcmFile.getSeriesNumber());


        } else {
            // Non-image elements count one slice per file.
            dcmOr.setNbSlices(sortedFile.size());
        }
        dcmOr.setOriginalNbFiles((short) sortedFile.size());

        // When the files yield more than one series key, [MPHASE] is appended to the status,
        // starting from an empty string when there is none.
        if(isMultiPhaseSerie(sortedFile)){
            String status  = dcmOr.getStatus();
            if (status ==null) status="";

            dcmOr.setStatus(status+"[MPHASE]");

        }
        // atLeastOneGoodImage decides the final success flag; rof and oos are the two outputs
        // opened by openStreamAndWriteFirstInfo and are closed in the finally block if still open.
        boolean atLeastOneGoodImage = false;
        RandomAccessFile rof = null;
        ObjectOutputStream oos = null;

        ByteArrayOutputStream baos = null;

        boolean firstTime = true;
        try {

            // Keeping native JPEG forces the Lossy type and NativeJpegBaseline version, so
            // openStreamAndWriteFirstInfo takes the branch for that version.
            if (isJpegBaseline && keepNativeJpeg) {
                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("Compression type and definition overriden for NativeJpeg");
                compression.setCompressionType(Correspondancies.getIFromCompressionType("Lossy"));
                compression.setCompressionVersion(Correspondancies.getIFromCompressionVersion("NativeJpegBaseline"));
            }

            if (compress) {
                positionOfError = "main header creation";

                if (thisLorratecApplication.isGraphical()) {
                    if (tmaagui != null) {
                        progressModel.setValue(0);
                        progressModel.setMessage("Writing main header...");
                    }else if(m != null){
                        m.setFirstPart("write main header...");
                    }
                }

                // The URL is derived from ident, and the compression type and version are stored
                // as bytes on the element before any output is opened.
                element.setUrl(basicElHeader.getDefaultUrl(ident));
                element.setCompressionType((byte) compression.getCompressionType());
                element.setCompressionVersion((byte) compression.getCompressionVersion());

                if (dcmComp instanceof DicomStudyCompressor) {
                    ((DicomStudyCompressor) dcmComp).setCompressionDefinition(compression);

                    // LLMRzip 1.0 output goes first to a .tmp file, with per-slice octave tables;
                    // post-processing later reorders the subbands into the URL without that
                    // suffix.
                    if (compression.getCompressionType() == Correspondancies.getIFromCompressionType("Lossless")
                            && compression.getCompressionVersion() == Correspondancies
                            .getIFromCompressionVersion("LLMRzip 1.0")) {

                        element.setUrl(element.getUrl() + ".tmp");
                        ((DicomStudyCompressor) dcmComp).MRnbOctaves = new Hashtable<Integer, Integer>();
                        ((DicomStudyCompressor) dcmComp).MRlastOctRetrieved = new Hashtable<Integer, Integer>();
                    }
                }
                // Missing parent directories are created; if that fails the element is returned as
                // not compressed before any output is opened.
                int ind = element.getUrl().lastIndexOf(File.separatorChar);
                if (ind != -1) {
                    File f = new File(element.getUrl().substring(0, ind));
                    if (!f.exists()) {
                        if (!f.mkdirs()) {
                            LOGGER.error("Impossible to create directory [" + f + "] for file [" + element.getUrl() + "]");
                            element.setCompressionOk(false);
                            return element;
                        }
                    }
                }
                positionOfError = "opening ObjectOutputStream";

                Vector result = null;
                result = openStreamAndWriteFirstInfo(compression, dcmComp, element, dcmOr.getNbSlices());

                // Index 0 and index 1 of the returned Vector are the stream and the random-access
                // file; for the Lorratec 6 and 7 versions the stream has already been closed.
                oos = (ObjectOutputStream) result.firstElement();
                rof = (RandomAccessFile) result.elementAt(1);

                if (compression.getCompressionType() == Correspondancies.getIFromCompressionType("Lossless")
                        && compression.getCompressionVersion() == Correspondancies
                        .getIFromCompressionVersion("LLMRzip 1.0")
                        && dcmComp instanceof DicomStudyCompressor) {
                    // Both tables get one entry per slice index, each seeded with -1, before any
                    // slice is encoded.
                    for (i = 0; i < dcmOr.getNbSlices(); i++) {
                        ((DicomStudyCompressor) dcmComp).MRnbOctaves.put(i, -1);
                        ((DicomStudyCompressor) dcmComp).MRlastOctRetrieved.put(i, -1);
                    }
                }
            } else {
                // Without compression no output is opened; only the coded version is set, Lorratec
                // 7 for study compressors and the compressor's default otherwise.
                if (dcmComp instanceof DicomStudyCompressor) {
                    dcmComp.setVersionOfCoded(CODEC_VERSION_IMAGE_LORRATEC_7);
                } else {
                    dcmComp.setVersionOfCoded(dcmComp.getDefaultCodedVersion());
                }

            }

            // sliceIndex counts instances produced across all files and frames and drives
            // progress, slice numbers, labels and thumbnails; the requested frame bounds are saved
            // because the parameters are overwritten for each file.
            int sliceIndex = 0;
            int numberOfImagesCompressed = 0;
            final int requestedFirstSlice = firstSliceInMultiFrame;
            final int requestedLastSlice = lastSliceInMultiFrame;
            element.setDicomUidList(new DicomUidList());
            progressModel.setValue(0);
            progressModel.setMinimum(0);
            progressModel.setMaximum(100);

            DoseSeries doseSeries = null;
            // Dose data is gathered only when both the property, default true, and the document
            // context allow it; pdc is dereferenced from here on.
            boolean doseStoreDicomHeader = thisLorratecApplication.getBooleanProperty("doseStoreDicomHeader", true)
                    && pdc.isDoseStoreDicomHeader();


            for (int sl = 0; sl < sortedFile.size(); sl++) {

                positionOfError = "start of sortedFile loop";

                // Progress is the share of slices done mapped onto the model's range; for example
                // 25 slices done out of 100 on a 0 to 100 range gives 25.
                if (progressModel != null) {
                    int val = (sliceIndex * (progressModel.getMaximum()-progressModel.getMinimum()))
                            / dcmOr.getNbSlices()+progressModel.getMinimum();
                    progressModel.setValue(val);
                    progressModel.setMessage(val + "% files completed ...");
                } else if (thisLorratecApplication.isGraphical() && m != null) {
                    m.setFirstPart((sl * 100 / sortedFile.size()) + "% slice completed ..");
                }

                dicomFile dcmFile = sortedFile.get(sl);

                // Kept native JPEG and ultrasound video are read without conversion to
                // little-endian implicit syntax; every other file is converted when its manager is
                // obtained.
                boolean convertToLittleImplicit = true;
                if ((isJpegBaseline && keepNativeJpeg) || isUSVideo)
                    convertToLittleImplicit = false;
                dicomFileManager dfm = dcmFile.getDicomFileManager(convertToLittleImplicit);

                // Each file's SOP identifiers are added to the element's UID list before the
                // guarded block, so files later skipped on error are still listed.
                element.getDicomUidList().addDicomSopUid(dfm.getDicomHeader());

                if (doseStoreDicomHeader) {
                    try {
                        // The series dose record is built once, from a clone of the first file's
                        // header with the modality replaced by the context's, leaving the file's
                        // own header untouched; each file then adds its own unmodified header as
                        // an image dose.
                        dicomHeader modifiedDicomHeader = (dicomHeader) dfm.getDicomHeader().clone();
                        modifiedDicomHeader.modifyTLV(0x080060, pdc.getModality(dfm.getDicomHeader()));

                        if (doseSeries == null) {
                            doseSeries = SeriesDoseFactory
                                    .createSeriesDoseInformation(new DoseDicomHeader(modifiedDicomHeader));
                        }

                        doseSeries.addImageDose(new DoseDicomHeader(dfm.getDicomHeader()));
                    } catch (NullDicomHeaderException ndhe) {
                        // A null header or an unsupported modality only skips dose data; with an
                        // unsupported modality doseSeries stays null and the factory is tried
                        // again for the next file.
                        if (LOGGER.isDebugEnabled())
                            LOGGER.debug("Could not set dose factory because of null dicom header: " + ndhe.getMessage());
                    } catch (SeriesDoseFactory.UnsupportedModalityTypeException umte) {
                        if (LOGGER.isDebugEnabled())
                            LOGGER.debug("Image dose information skipped, modality is not supported");
                    }
                }

                // The header is passed to the worklist object for each file, and the result is
                // stored on pdc each time, so the last file's result is what remains.
                if (wko != null) {
                    pdc.setWorklistModifiedImages(wko.modifyDicomHeader(dfm.getDicomHeader(),
                            pdc.getOverwriteImageStudyIUIDWithWorklist()));
                }

                RandomAccessFile raf = null;
                try {
                    positionOfError = "start of image creation";

                    // Each file gets its own random-access reader, closed in the finally block of
                    // this iteration whatever happens.
                    raf = dfm.getRafFromFile(dcmFile.getOriginalFile(), convertToLittleImplicit);

                    String thisModality = dfm.getModality();
                    // The first non-empty modality read from a file is kept until the first
                    // instance replaces it with the context's modality.
                    if (dcmOr.getModality() == null || dcmOr.getModality().isEmpty())
                        dcmOr.setModality(thisModality);


                    boolean imageFound = false;
                    if (hasImage)
                        imageFound = dfm.positionToPictureStart(raf) >= 0;


                    // A file that should hold an image but has no pixel data start is skipped with
                    // only a debug message and adds no instance.
                    if (hasImage && !imageFound) {
                        LOGGER.debug("Strange: supposed to have an image but image not found");
                    } else {
                        MultiFrameDicomHeaderBuilder frameHeaders = MultiFrameDicomHeaderBuilder
                                .MultiFrameDicomHeaderBuilderFactory(dfm.getDicomHeader());

                        // These parameters are reset for each file from the requested range; a
                        // negative bound means the first or last frame of the current file.
                        firstSliceInMultiFrame = requestedFirstSlice < 0 ? 0 : requestedFirstSlice;
                        lastSliceInMultiFrame = requestedLastSlice < 0 ? dcmFile.getNumberOfFrames() - 1
                                : requestedLastSlice;

                        // A missing or unknown photometric interpretation is treated as
                        // monochrome.
                        PhotometricInterpretation photometricInterpretation = PhotometricInterpretation.fromString(dfm
                                .getTLV(0x280004).getValueAsString());
                        boolean isMonochromePicture = photometricInterpretation == null
                                || DicomUtilities.isMonochrome(photometricInterpretation);

                        // Positions the reader on the first requested frame; the flag is true for
                        // color images or for files that are not explicit syntax.
                        dfm.skipPixels(raf, !isMonochromePicture || !dfm.isLastDicomFileExplicit(), firstSliceInMultiFrame);
                        boolean magnificationFactorNotificationSent = false;

                        // Videos are handled as a single frame, the first requested one.
                        if (isDicomMPEG || isUSVideo)
                            lastSliceInMultiFrame = firstSliceInMultiFrame;

                        for (int currentSliceIndex = firstSliceInMultiFrame; currentSliceIndex <= lastSliceInMultiFrame; currentSliceIndex++) {
                            positionOfError = "start of image creation for image " + currentSliceIndex + " in file #" + sl
                                    + " ("
                                    + ((dcmFile != null && dcmFile.getNumberOfAssociatedFiles() > 0) ? dcmFile
                                            .getAssociatedFile(0) : "??") + ")";
                            if (progressModel != null) {
                                int progress = (sliceIndex * (progressModel.getMaximum()-progressModel.getMinimum()))
                                        / dcmOr.getNbSlices()+progressModel.getMinimum();
                                progressModel.setValue(progress);
                                progressModel.setMessage(progress + "% files completed ...");
                            }
                            if (thisLorratecApplication.isGraphical() && tmaagui == null && m != null) {
                                m.setSecondPart(" (" + (currentSliceIndex * 100 / dcmFile.getNumberOfFrames())
                                        + "% frame)");
                            }

                            DicomInstance currentInstance = null;

                            if (hasImage) {
                                // A depth that is neither a multiple of 8 nor 1 is only logged,
                                // and processing continues.
                                short depth = (short) dfm.getDepth();

                                if (depth % 8 != 0 && depth != 1)
                                    LOGGER.error("Invalid depth: " + depth);

                                dicomImage currentImage = null;

                                // The header size is added once per file, at its first processed
                                // frame, as the reader position just before the pixels; over
                                // several files these sizes add up on the element.
                                if (isJpegBaseline && keepNativeJpeg) {
                                    if (currentSliceIndex == firstSliceInMultiFrame)
                                        element.incDicomHeaderSize(raf.getFilePointer());
                                    currentImage = dfm.extractDicomJpegImage(raf);
                                } else if (isMonochromePicture) {
                                    if (currentSliceIndex == firstSliceInMultiFrame) {
                                        element.incDicomHeaderSize(raf.getFilePointer());
                                    }
                                    if (isUSVideo) {
                                        currentImage = dfm.extractDicomImageFromUSMultiFrame(raf);
                                    } else {
                                        currentImage = dfm.createDicomImage(raf, !dfm.isLastDicomFileExplicit());
                                    }
                                } else {

                                    // Lossy compression of color JPEG-baseline data that is being
                                    // converted is refused; the error is reported once per
                                    // instance, and the thrown exception is caught by the per-file
                                    // handler, so each such file is skipped.
                                    if (compress
                                            && compression.getCompressionType() == Correspondancies
                                            .getIFromCompressionType("Lossy")
                                            && isJpegBaseline
                                            && !keepNativeJpeg) {
                                        if (!badFilterAnounced) {
                                            String error = "Bad filter configuration : color images are lossy compressed... ";
                                            if(WatchdogManager.getInstance().isEnabled()){
                                                LOGGER.error(error);
                                                WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "acquisition_proccess", "bad-filter-"+ident, error);
                                            }else{
                                                System_Out_Display.addEmergency(error);
                                            }
                                            badFilterAnounced = true;
                                        }
                                        throw new Exception("Lossy compression can not be used for color images");
                                    }

                                    // RGB outside ultrasound video, YBR_FULL and PALETTE_COLOR
                                    // frames are extracted as color images; any other
                                    // interpretation that is not a video ends the whole call with
                                    // null.
                                    if ((photometricInterpretation == PhotometricInterpretation.RGB && !isUSVideo)
                                            || photometricInterpretation == PhotometricInterpretation.YBR_FULL
                                            || photometricInterpretation == PhotometricInterpretation.PALETTE_COLOR) {

                                        if (currentSliceIndex == firstSliceInMultiFrame)
                                            element.incDicomHeaderSize(raf.getFilePointer());
                                        currentImage = dfm.extractDicomImage(raf, photometricInterpretation, false);
                                    } else if (isDicomMPEG) {
                                        currentImage = dfm.extractDicomImageFromVideo(raf);
                                    } else if (isUSVideo) {
                                        currentImage = dfm.extractDicomImageFromUSMultiFrame(raf);
                                    } else {
                                        LOGGER.error("Impossible to deal with photometricInterpretation = ["
                                                + photometricInterpretation + "]");
                                        return null;
                                    }
                                }

                                DicomUtilities.extractEmbeddedOverlays(dfm, currentImage);

                                // Multi-frame files get a per-frame header from the builder; when
                                // there is no builder, or it fails for this frame, the file header
                                // is used.
                                if (frameHeaders == null)
                                    currentImage.dh = dfm.getDicomHeader();
                                else {
                                    try {
                                        currentImage.dh = frameHeaders.getDicomHeaderForFrame(currentSliceIndex);
                                    } catch (Throwable e) {
                                        currentImage.dh = dfm.getDicomHeader();
                                    }
                                }

                                // checkNegativeValue returns the shift it applied to negative
                                // pixel values; here the value is only logged.
                                int pixelsShift = currentImage.checkNegativeValue();
                                if (pixelsShift != 0 && LOGGER.isDebugEnabled())
                                    LOGGER.debug("Shifting image by " + pixelsShift + " for image " + currentSliceIndex
                                            + " in file [" + ((dcmFile != null && dcmFile.getNumberOfAssociatedFiles() > 0) ? dcmFile
                                                    .getAssociatedFile(0) : "??") + "]");

                                // Standardization is skipped only for native JPEG that is being
                                // kept, judged from the first file's transfer syntax.
                                if (!DicomUtilities.isJPEGBaseline(dh.getTransfertSyntax()) || !keepNativeJpeg)
                                    dfm.standardizeImage(currentImage);

                                // Instances are numbered from 0 in processing order; after this
                                // line sliceIndex equals the number of instances made so far.
                                int number = sliceIndex++;
                                currentImage.number = number;
                                currentImage.slicepar.setSliceNumber(number);

                                // A conditional shift and slope from the document context win over
                                // the slice context's fixed values; either way Rescale Intercept
                                // (0028,1052) and Rescale Slope (0028,1053) are replaced, an
                                // existing element being removed only when its length is non-zero.
                                couple shiftAndSlope = pdc.getConditionalShiftAndSlope(ds, currentImage);

                                if (shiftAndSlope != null || psc.isSlopeAndShift()) {
                                    int shift;
                                    float slope;

                                    if (shiftAndSlope != null) {
                                        shift = ((Integer) shiftAndSlope.getFirst()).intValue();
                                        slope = ((Float) shiftAndSlope.getSecond()).floatValue();
                                    } else {
                                        shift = psc.getShift();
                                        slope = psc.getSlope();
                                    }

                                    dicomTLV dTLV = currentImage.dh.getTLV(0x281052);
                                    if (dTLV.getLength() != 0)
                                        currentImage.dh.removeTLV(dTLV);

                                    dTLV = new dicomTLV();
                                    dTLV.createFromString(0x281052, "" + shift);
                                    currentImage.dh.addATLV(dTLV);

                                    dTLV = currentImage.dh.getTLV(0x281053);
                                    if (dTLV.getLength() != 0)
                                        currentImage.dh.removeTLV(dTLV);

                                    dTLV = new dicomTLV();
                                    dTLV.createFromString(0x281053, "" + slope);
                                    currentImage.dh.addATLV(dTLV);
                                }

                                // Rescales the image to the series-wide maximum slope computed
                                // earlier while keeping its current shift.
                                if (psc.getUnifySlopeValue()) {
                                    currentImage.unifySlope(maxSlope, currentImage.getShift());
                                }

                                // Fixed window values from the slice context replace Window Center
                                // (0028,1050) and Window Width (0028,1051).
                                if (psc.isCenterAndWidth()) {
                                    dicomTLV dTLV = currentImage.dh.getTLV(0x281050);
                                    if (dTLV.getLength() != 0)
                                        currentImage.dh.removeTLV(dTLV);

                                    dTLV = currentImage.dh.getTLV(0x281051);
                                    if (dTLV.getLength() != 0)
                                        currentImage.dh.removeTLV(dTLV);

                                    dTLV = new dicomTLV();
                                    dTLV.createFromString(0x281051, "" + psc.getWidthWindow());
                                    currentImage.dh.addATLV(dTLV);

                                    dTLV = new dicomTLV();
                                    dTLV.createFromString(0x281050, "" + psc.getCenterWindow());
                                    currentImage.dh.addATLV(dTLV);

                                }

                                // Tag (0088,0200) is the Icon Image Sequence; it is removed only
                                // when the property is enabled.
                                if (thisLorratecApplication.getBooleanProperty("removeIconImageSeqFromHeader", false))
                                    currentImage.dh.removeTLV(0x880200);

                                if (psc.getConvertTo8Bits())
                                    ImageUtilities.convertTo8Bits(currentImage);


                                // currentSliceIndex is the frame index inside the file, so frames
                                // after frame 0 get a trimmed header; with a requested range
                                // starting above 0 every processed frame is trimmed.
                                if (currentSliceIndex > 0)
                                    currentImage.getDicomHeader().makeADiet();

                                currentImage.fix();
                                // Automatic contrast computes a new window from the lower and
                                // upper bounds and stores it as integer Window Width and Center,
                                // truncating decimals, so 399.8 becomes 399.
                                if (psc.getOptimizeContrast()) {

                                    float slope = currentImage.getSlope();
                                    float shift = currentImage.getShift();

                                    if (LOGGER.isDebugEnabled())
                                        LOGGER.debug("OPTIMIZE_BEGIN:slope/Shift : " + slope + " " + shift);

                                    currentImage.betterContrast(psc.getAutoContrastDown(), psc.getAutoContrastUp(), null);
                                    dicomTLV dTLV = currentImage.dh.getTLV(0x281050);
                                    if (dTLV.getLength() != 0)
                                        currentImage.dh.removeTLV(dTLV);

                                    dTLV = currentImage.dh.getTLV(0x281051);
                                    if (dTLV.getLength() != 0)
                                        currentImage.dh.removeTLV(dTLV);
                                    if (LOGGER.isDebugEnabled())
                                        LOGGER.debug("OPTIMIZE:new value : " + (int) currentImage.getCBWidth() + " "
                                                + (int) currentImage.getCBCenter());
                                    dTLV = new dicomTLV();
                                    dTLV.createFromString(0x281051, "" + (int) currentImage.getCBWidth());
                                    currentImage.dh.addATLV(dTLV);

                                    dTLV = new dicomTLV();
                                    dTLV.createFromString(0x281050, ""
                                            + (int) currentImage.getCBCenter());
                                    currentImage.dh.addATLV(dTLV);

                                }

                                // Downsampling is the last pixel step, after every header and
                                // contrast change.
                                if (psc.getDownsample() > 1) {
                                    currentImage.downsample(psc.getDownsample());
                                }

                                currentInstance = currentImage;
                            } else {
                                // Non-image instances carry only the file header and a number
                                // taken from the same running counter.
                                currentInstance = new DicomObjectsInstance();
                                int number = sliceIndex++;
                                currentInstance.number = number;
                                currentInstance.dh = dfm.getDicomHeader();

                            }

                            positionOfError = "after image creation";

                            // Private tags are stripped from image and non-image instances alike
                            // when the slice context asks for it.
                            if (currentInstance != null && psc.getSupressPrivateTags())
                                currentInstance.getDicomHeader().makeADiet();

                            // A caller-supplied series UID replaces tag (0020,000E) in each
                            // instance header; on the element it is set when the first instance is
                            // handled.
                            if (seriesIUID != null) {
                                if (firstTime)
                                    element.setSeriesInstanceUID(seriesIUID);

                                currentInstance.dh.removeTLV(0x20000E);
                                currentInstance.dh.addUidTLV(0x20000E, "" + seriesIUID);
                            }

                            VideoSizeAndPreview videoSizeAndPreview = null;
                            if (compress) {
                                positionOfError = "before generate coded version";
                                // Video sizes and preview come from the first sorted file, read
                                // directly when the format is compatible and through a temporary
                                // extracted video otherwise; the two private tags are added before
                                // encoding so they are stored with the instance.
                                if (isDicomMPEG) {
                                    if (!DicomUtilities.isDicomVideoNotCompatibleWithXuggle55(dh)) {
                                        videoSizeAndPreview = VideoUtils.getVideoSizesAndPreview(df.getOriginalFile(),
                                                pdc.getPreviewMaxSize(), pdc.getPreviewMaxSize());
                                    } else {
                                        videoSizeAndPreview = getVideoSizeAndPreviewFromSequence(df.getOriginalFile(),
                                                pdc.getPreviewMaxSize());
                                    }

                                    addPrivateTagsForVideo(currentInstance, df.getOriginalFile().length(),
                                            videoSizeAndPreview != null ? videoSizeAndPreview.getDuration() : -1);
                                }

                                long startTimeCompr = System.currentTimeMillis();
                                // A failed encoding stops the frames of the current file only, and
                                // the next file is still processed; only successful encodings
                                // count toward the final slice count.
                                boolean generated = dcmComp.generateCodedVersionFromDicomInstance(oos, rof,
                                        currentInstance);
                                totalPureCompressionTime += (System.currentTimeMillis() - startTimeCompr);

                                if (!generated)
                                    break;

                                atLeastOneGoodImage = true;
                                numberOfImagesCompressed++;
                                positionOfError = "after generate coded version";
                            } else {
                                // Without compression each instance built counts as good.
                                atLeastOneGoodImage = true;
                            }
                            // Each exported frame is written as "jpegfile" followed by a
                            // zero-padded running index counted from the first requested frame
                            // across all files, for example jpegfile0003.jpg for frame 3 of the
                            // first file.
                            if (exportParam != null && currentInstance instanceof dicomImage) {
                                File exportFileRoot = new File(exportParam.getFileName());
                                File exportFile = new File(exportFileRoot.getPath(), "jpegfile"
                                        + util_2.zeroPrepend(sliceIndex - 1 + firstSliceInMultiFrame, 4) + "." + exportParam.getFormat());

                                ImageExportParam exportParamForThisImage = new ImageExportParam();
                                exportParamForThisImage.setFileName(exportFile.getAbsolutePath());
                                exportParamForThisImage.setFormat(exportParam.getFormat());

                                if (LOGGER.isDebugEnabled())
                                    LOGGER.debug("Exporting in JPEG image # " + currentSliceIndex + "/"
                                            + lastSliceInMultiFrame);
                                boolean jpegOk = (ImageWindow.exportADicomImage(false, (dicomImage) currentInstance, exportParamForThisImage, 0, false, true, new ImageWindow()) != null);

                                // An export failure throws IOException, which the per-file handler
                                // logs, skipping the rest of this file.
                                if (!jpegOk)
                                    throw new IOException("Impossible to generate JPG image [" + exportFile
                                            + "] for image #" + currentSliceIndex);
                            }

                            // Element-level metadata is filled once, from the first instance
                            // produced and its file header; the date goes into pdc first because
                            // setAcquisitionDate below parses pdc's time description.
                            if (firstTime) {
                                loadPresentationDocumentContext(dfm.getDicomHeader(), pdc);
                                element.setPhotometricInterpretation(photometricInterpretation);

                                Patient thePatient = new Patient();
                                // Any error here is logged and the partly filled patient is still
                                // attached to the element.
                                try {
                                    thePatient.setName(WorklistProvider.supressAccent(dfm.getDicomHeader().getTLV(0x100010)
                                            .getString()));
                                    thePatient.setSex(pdc.getPatientSex(dfm.getDicomHeader()));
                                    thePatient.setVipStatus(pdc.getPatientVipStatus(element, currentInstance, df));

                                    if (wko != null) {
                                        thePatient.setBirthPlace(wko.getPatientBirthPlace());
                                        // With a worklist entry the identifiers are merged with
                                        // the file's own; the birth place comes only from the
                                        // worklist.
                                        PersonIdentifiers mergedPI = PersonIdentifiers
                                                .mergeWithWkObjectPersonIdentifiers(wko.getPersonIdentifiers(), df.getPersonIdentifiers());
                                        thePatient.setPersonIdentifiers(mergedPI);
                                    } else {
                                        thePatient.setPersonIdentifiers(df.getPersonIdentifiers());
                                    }

                                    thePatient.setBirthDate(util_2.getCalendarFromDicomString(dfm.getDicomHeader()
                                            .getTLV(0x100030)
                                            .getString(), 0));

                                    // Status 1 is set only when the worklist entry names a file.
                                    if (wko != null && wko.getFileName() != null && !wko.getFileName().isEmpty()) {
                                        thePatient.setStatus(1);
                                    }
                                } catch (Exception ee) {
                                    LOGGER.error("Error creating the patient information", ee);
                                }

                                element.setPatient(thePatient);

                                element.setDescription(pdc.getDescription(dfm.getDicomHeader(), minImageIndex,
                                        maxImageIndex, element, currentInstance, dcmFile));

                                Doctor orderingPhysician = new Doctor(pdc.getOrderingPhysician(dfm.getDicomHeader()), "",
                                        Calendar.getInstance());
                                if (wko != null
                                        && StringUtils.isNotBlank(wko.getReferringPhysicianMedicalNumber())) {
                                    orderingPhysician.setMedicalNumber(wko
                                            .getReferringPhysicianMedicalNumber());
                                }
                                element.setOrderingPhysician(orderingPhysician);

                                element.setPerformingPhysician(new Doctor(pdc.getPerformingPhysician(dfm
                                        .getDicomHeader()), "", Calendar.getInstance()));
                                element.setExamType(pdc.getExaminationType(dfm.getDicomHeader()));

                                // A parent folder named ROOM_ plus at least one more character,
                                // matched case-insensitively, gives the room as the rest of the
                                // name, so a folder room_ct2 gives ct2; other folders fall back to
                                // the context.
                                File parentPath = dcmFile.getOriginalFile().getParentFile();
                                String parentDirName = parentPath == null ? null : parentPath.getName();
                                if (parentDirName != null && parentDirName.toUpperCase().startsWith("ROOM_") && parentDirName.length()>5) {
                                    element.setRoom(parentDirName.substring(5));
                                } else {
                                    element.setRoom(pdc.getRoom(dfm.getDicomHeader()));
                                }
                                element.setSite(pdc.getSite(dfm.getDicomHeader(), element, currentInstance, dcmFile));

                                element.setIndexName(IndexNameBuilder.getInstance().build(currentInstance));

                                // The classification is given the element's slice count, or 1 when
                                // there is no DICOM-originated view.
                                element.setMammoClassification(MammoImageClassifier.getInstance().classify(currentInstance,
                                        pdc.getModality(dfm.getDicomHeader()), dcmOr != null ? dcmOr.getNbSlices() : 1));

                                element.setTechnician(pdc.getTechnician(dfm.getDicomHeader()));
                                element.setDicomStudyId(pdc.getDicomStudyId(dfm.getDicomHeader()));
                                element.setRequestNumber(pdc.getStudyRequestNumber(dfm.getDicomHeader()));
                                if (dcmOr.getModality() == null || !dcmOr.getModality().equals(pdc.getModality(dfm.getDicomHeader()))) {
                                    LOGGER.info("Filter has changed the modality [" + dcmOr.getModality() + "] ==> [" + pdc.getModality(dfm.getDicomHeader()) + "] for "+  element.getId() +" ("+ element.getPatient()+ ")");
                                }
                                dcmOr.setModality(pdc.getModality(dfm.getDicomHeader()));

                                // For SR with the status property on and an accepted SOP Class UID
                                // (0008,0016), the report is marked done (status 5) only when
                                // Completion Flag (0040,A491) is COMPLETE and Verification Flag
                                // (0040,A493) is VERIFIED; report details are read in either case.
                                if("SR".equals(dcmOr.getModality()) ){
                                    dicomTLV sopClassUID=dfm.getDicomHeader().findATLV(0x080016 );
                                    if (thisLorratecApplication.getBooleanProperty(REPORT_STATUS_DONE_WHEN_SR_RECEIVED, false) &&
                                            sopClassUID!=null && dicomSrSopAcceptableForReportStatusChange(sopClassUID.getValueAsString())) {

                                        dicomTLV completionFlag = dfm.getDicomHeader().getTLV(0x40A491);
                                        dicomTLV verificationFlag = dfm.getDicomHeader().getTLV(0x40A493);

                                        boolean setReportDone = (completionFlag != null && DicomSrCompletionFlag.COMPLETE.getFieldValue().equalsIgnoreCase(completionFlag.getValueAsString()
                                        ) &&
                                                verificationFlag != null && DicomSrVerificationFlag.VERIFIED.getFieldValue().equalsIgnoreCase(verificationFlag.getValueAsString()));

                                        if (setReportDone) {
                                            element.setReportStatus(5);
                                        }
                                        tryToSetReportsDetails(element, dfm.getDicomHeader());
                                    }
                                }
                                element.setExamOrientation(pdc.getExaminationOrientation(dfm.getDicomHeader()));

                                // The acquisition date is parsed from the time description loaded
                                // above; a parse failure leaves it unset without any log.
                                try {
                                    element.setAcquisitionDate(util_2.getCalendarFromString(pdc.getTimeDescription(), 0));
                                } catch (Exception e) {
                                }

                                element.setManufacturerModelName(pdc.getManufacturerModel(dfm.getDicomHeader()));
                                element.setSeriesInstanceUID(pdc.getSeriesInstanceUID(dfm.getDicomHeader()));
                                element.setSeriesDescription(pdc.getSeriesDescription(dfm.getDicomHeader()));
                                element.setStudyInstanceUID(pdc.getStudyInstanceUID(dfm.getDicomHeader()));
                                // A missing or empty study UID is replaced by a newly generated
                                // one.
                                if (element.getStudyInstanceUID() == null || element.getStudyInstanceUID().isEmpty())
                                    element.setStudyInstanceUID(DicomUtilities.getNewStudyInstanceUID());
                                element.setStudyDescription(pdc.getStudyDescription(dfm.getDicomHeader()));
                                element.setImageType(pdc.getImageType(dfm.getDicomHeader()));
                                element.setRefFrameInstanceUID(pdc.getRefImageInstanceUID(dfm.getDicomHeader()));
                                element.setDicomSOPClassUID(pdc.getSOPClassUID(dfm.getDicomHeader()));

                                element.setExamIndex(DicomUtilities.createNonEmptyExamIndex(element,
                                        pdc.getExaminationIndex(dfm.getDicomHeader())));

                                // Cleared here, so the block runs once per call even when later
                                // files differ.
                                firstTime = false;

                                // The first instance's dimensions are recorded for the speed log
                                // only.
                                if (computeSpeed && hasImage) {
                                    dicomImage currentImage = (dicomImage) currentInstance;
                                    firstWidth = currentImage.getWidth();
                                    firstHeight = currentImage.getHeight();
                                    firstDepth = currentImage.getDepth();
                                }
                            }

                            // Icons: MPEG uses its extracted preview, ultrasound video gets none,
                            // PDF is rendered from the first file's header, and images use the
                            // current instance.
                            if (isDicomMPEG) {

                                if (videoSizeAndPreview != null) {
                                    addThumbnailForVideo(videoSizeAndPreview.getPreviewImage(), ds, pdc);
                                }

                            } else
                                if (isUSVideo) {
                                    // no thumbnail nor preview for ultrasound videos
                                } else
                                    if (isDicomPdf) {

                                        Image image = DicomPdfImageGenerator.getInstance().getImage(dh,
                                                pdc.getPreviewMaxSize());
                                        ((ElObjects) element).setIcon(ImageUtilities.createJPEGByteArrayFromImage(image,
                                                pdc.getPreviewMaxSize(), pdc.getPreviewQuality()));

                                    } else {
                                        if (hasImage) {
                                            dicomImage currentImage = (dicomImage) currentInstance;
                                            dicomImage dicomImageForThumbCreation = currentImage;
                                            // Without compression the instance stays in the
                                            // element's data, so thumbnail changes are made on a
                                            // clone; when compressing it has already been encoded
                                            // and is altered in place.
                                            if (!compress) {
                                                dicomImageForThumbCreation = currentImage.clone();
                                            }
                                            // MONOCHROME1 displays low values as white, so pixels
                                            // are inverted for the thumbnail to look like the
                                            // usual MONOCHROME2 rendering.
                                            if (element.getPhotometricInterpretation() == PhotometricInterpretation.MONOCHROME1){
                                                dicomImageForThumbCreation.invertColorPixels();
                                            }

                                            // Aspect correction and optional contrast apply unless
                                            // the image header still uses JPEG baseline syntax.
                                            if (!DicomUtilities.isJPEGBaseline(dicomImageForThumbCreation
                                                    .getDicomHeader().getTransfertSyntax())) {
                                                dicomImageForThumbCreation.correctAspect(-1.0f);
                                                if (pdc.getPreviewAutoContrast()) {
                                                    dicomImageForThumbCreation.betterContrast(10, 10, null);
                                                }
                                            }
                                            // Thumbnails are made only when compressing, for the
                                            // slices pdc selects by 0-based index.
                                            if (compress && pdc.getPresentationThumbCtx() != null
                                                    && pdc.mustExportThisSlice(sliceIndex - 1, dcmOr.getNbSlices())) {
                                                pdc.getPresentationThumbCtx().getThumbManager()
                                                .createThumbForDicomImage(dicomImageForThumbCreation, (dicomStudy) element);
                                            }
                                            // The preview icon comes from frame 0 of the first
                                            // file (FIRST), the middle frame of the middle file
                                            // (MIDDLE) or the last frame of the last file (END);
                                            // for example MIDDLE with five single-frame files
                                            // picks the third file, and with one nine-frame file
                                            // picks frame 4.
                                            if (pdc.getPreviewSelection() != null && dcmComp instanceof DicomStudyCompressor) {
                                                if ( (("FIRST".equals(pdc.getPreviewSelection()) && (sl == 0) && (currentSliceIndex == 0)) ||
                                                        ("MIDDLE".equals(pdc.getPreviewSelection()) && (sl == sortedFile.size() / 2) && (currentSliceIndex
                                                        - firstSliceInMultiFrame == ((lastSliceInMultiFrame - firstSliceInMultiFrame + 1) / 2))) || ("END"
                                                        .equals(pdc.getPreviewSelection()) && (sl == sortedFile.size() - 1) && (currentSliceIndex == lastSliceInMultiFrame)))) {
                                                    ds.setIcon(((DicomStudyCompressor) dcmComp).createPreviewForDicomImage(
                                                            dicomImageForThumbCreation, pdc.getPreviewMaxSize(), pdc.getPreviewQuality()));
                                                }
                                            }
                                            dicomImageForThumbCreation = null;
                                        }

                                    }

                            boolean firstAdded = false;
                            // Without compression or export each instance is kept in the element's
                            // data and linked to the study; otherwise only the first instance is
                            // added, just below.
                            if (!compress && exportParam == null) {
                                dcmOr.getData().add(currentInstance);
                                if (hasImage)
                                    ((dicomImage) currentInstance).setDicomStudy(ds);
                                firstAdded = true;
                            }

                            // Labels are computed from the first instance only.
                            if (sliceIndex == 1) {
                                element.setLabels(pdc.getConditionalLabel(ds, currentInstance instanceof dicomImage ? (dicomImage) currentInstance
                                        : null));
                            }

                            // The first instance is kept even when compressing; the archiving
                            // decision is made once, and its outcome is logged with the element id
                            // and parent document.
                            if (sliceIndex == 1) {
                                if (!firstAdded)
                                    dcmOr.getData().add(currentInstance);
                                if (compress) {
                                    element.setArchivingStatus(pdc.isToBeArchived(element, dcmFile));
                                }
                                if ((element.getArchivingStatus() != null) && element.getArchivingStatus().equals("[TBARC]")) {
                                    LOGGER.info(util_2.getStringFromCalendar(Calendar.getInstance(), 1) + "?ARCHIVED?"
                                            + element.getId() + "?" + parentDoc);
                                } else {
                                    LOGGER.info(util_2.getStringFromCalendar(Calendar.getInstance(), 1) + "?NO?"
                                            + element.getId() + "?" + parentDoc);
                                }
                                // When the archivability test was uncertain, a second log line
                                // reports whether negative tests were found.
                                if (compress && pdc.archivable != null && pdc.archivable.lastTestWasUncertain) {
                                    if (pdc.archivable.containsNegativeTests()) {
                                        LOGGER.info(util_2.getStringFromCalendar(Calendar.getInstance(), 1) + ":ARCHIVED:"
                                                + dcmOr.getModality() + ":" + element.getId());
                                    } else {
                                        LOGGER.info(util_2.getStringFromCalendar(Calendar.getInstance(), 1) + ":NOT ARCHIVED:"
                                                + dcmOr.getModality() + ":" + element.getId());
                                    }
                                }
                            }

                            // A garbage collection is requested every 300 instances.
                            if (sliceIndex % 300 == 0)
                                System.gc();

                        }
                    }

                } catch (ImageNotSuitableForCompressionException ins) {
                    // Rethrown so it passes the generic handler below and reaches the caller
                    // through the outer handler.
                    throw ins;
                } catch (Exception e) {

                    // A full disk is detected only by this message text inside an IOException, and
                    // it ends the whole call with DiskFullException.
                    if (e instanceof java.io.IOException) {
                        String msg = ((IOException) e).toString();
                        if (msg.contains("There is not enough space on the disk")) {
                            LOGGER.error("Not enough space on disk", e);
                            throw new DiskFullException();
                        }
                    }

                    // Any other error skips the rest of this file; the next file is still
                    // processed.
                    LOGGER.error("Position = [" + positionOfError + "]", e);
                    continue;
                } finally {
                    try {
                        if (raf != null)
                            raf.close();
                    } catch (Exception ee) {
                        LOGGER.error("Failed to close file", ee);
                    }
                }
            }

            if (compress) {
                // The slice count becomes the number of instances actually encoded.
                dcmOr.setNbSlices(numberOfImagesCompressed);

                progressModel.setValue(99);
                progressModel.setMessage("Concluding compression");
            }


            // Dose data, possibly null, is attached only to El2D elements.
            if (element instanceof El2D) {
                ((El2D) element).setDoseSeries(doseSeries);
            }


            // Post-processing runs only when something was encoded; the stream is closed first so
            // all its data is on disk before any reordering.
            if (compress && atLeastOneGoodImage) {
                positionOfError = "compressed version postprocessing";

                if (oos != null) {
                    try {
                        oos.close();
                    } catch (Exception e) {
                    }
                    oos = null;
                }
                if (element.getCompressionType() == Correspondancies.getIFromCompressionType("Lossless")
                        && element.getCompressionVersion() == Correspondancies
                        .getIFromCompressionVersion("LLMRzip 1.0")
                        && dcmComp instanceof DicomStudyCompressor) {


                    // Strips the 4-character .tmp suffix added when the output was opened, so
                    // abc.tmp becomes abc.
                    String newUrl = element.getUrl().substring(0, element.getUrl().length() - 4);
                    long startSwitchTime = System.currentTimeMillis();
                    // On failure the timing is logged and the element is returned as not
                    // compressed; on success the URL points to the reordered file.
                    if (!((DicomStudyCompressor) dcmComp).switchMRSubbandsOrder(element.getUrl(), newUrl, true)) {
                        totalPureCompressionTime += (System.currentTimeMillis() - startSwitchTime);
                        if (computeSpeed)
                            LOGGER.info("[" + Thread.currentThread().getName()
                                    + "] dicomStudy.readDicomAndCompress: image patient [" + element.getPatient()
                                    + "], seriesIUID: " + dcmOr.getSeriesInstanceUID() + ", studyIUID: "
                                    + dcmOr.getStudyInstanceUID() + ", " + dcmOr.getModality() + ": "
                                    + dcmOr.getNbSlices() + " x " + firstWidth + " x " + firstHeight + " x "
                                    + firstDepth + " bpp: compression " + element.getCompressionTypeDescription()
                                    + "-" + element.getCompressionVersion() + ": time = "
                                    + (System.currentTimeMillis() - startTime) + " msec (pure compression = "
                                    + totalPureCompressionTime + " msec) , size=" + element.getFinalBlobSize());

                        if (thisLorratecApplication.isGraphical() && m != null) {
                            m.dispose();
                        }

                        element.setCompressionOk(false);
                        return element;
                    }
                    element.setUrl(newUrl);
                }

                if ((dcmComp.getVersionOfCoded().equals(CODEC_VERSION_IMAGE_LORRATEC_6) || dcmComp
                        .getVersionOfCoded().equals(CODEC_VERSION_IMAGE_LORRATEC_7))
                        && dcmComp instanceof DicomStudyCompressor) {
                    // Lorratec 6 and 7 codecs write through rof and must be finished before the
                    // file is closed.
                    if (!((AbstractComplexCodec) dcmComp.getCodec()).finishCompression())
                        throw new Exception("Impossible to finish the document compression");
                    rof.close();
                    rof = null;
                }

                // The final size is the length of the stored file; a failure to read it is logged
                // without failing the element.
                positionOfError = "setFinalBlobSize";
                try {
                    File f = StorageUtilities.getFileFromUrl(element.getUrl());
                    element.setFinalBlobSize(f.length());
                    f = null;
                } catch (Exception eee) {
                    LOGGER.error("Failed to set final blob size, coudld not read file <" + element.getUrl() + ">", eee);
                }

            }

            if (compress) {
                progressModel.setValue(0);
                progressModel.setMessage("");
            }
            // The creation date is set only when the body finished without an escaping error.
            element.setCreationDate(Calendar.getInstance());

        } catch (Throwable f) {
            // Any escaping error first removes a pending .tmp output; then DiskFullException and
            // ImageNotSuitableForCompressionException are rethrown and everything else returns the
            // element as not compressed.
            try {
                if (element.getUrl() != null && element.getUrl().endsWith(".tmp")) {
                    File ftmp = StorageUtilities.getFileFromUrl(element.getUrl());
                    ftmp.delete();
                }
            } catch (Exception ee) {
                LOGGER.warn("Failed to delete temporary file", ee);
            }

            LOGGER.error("Acquisition failed at position [" + positionOfError + "]", f);
            if (thisLorratecApplication.isGraphical() && m != null) {
                m.dispose();
            }

            if (f instanceof DiskFullException) {
                throw (DiskFullException) f;
            } else if (f instanceof ImageNotSuitableForCompressionException) {
                throw (ImageNotSuitableForCompressionException) f;
            } else {
                element.setCompressionOk(false);
                return element;
            }

        } finally {
            // Outputs not already closed and nulled are closed here, including after an early
            // return.
            if (rof != null) {
                try {
                    rof.close();
                    rof = null;
                } catch (Exception ee) {
                    LOGGER.error("Failed to close file", ee);
                }
            }
            if (oos != null) {
                try {
                    oos.close();
                } catch (Exception ee) {
                    LOGGER.error("Failed to close stream", ee);
                }
                oos = null;
            }
        }

        if (thisLorratecApplication.isGraphical() && m != null) {
            m.dispose();
        }

        // With no instance produced or encoded, the element is returned as failed.
        if (!atLeastOneGoodImage) {
            LOGGER.error("Error for each image of the element ==> global error");
            element.setCompressionOk(false);
            return element;
        }

        if (computeSpeed)
            LOGGER.info("[" + Thread.currentThread().getName() + "] dicomStudy.readDicomAndCompress: image patient ["
                    + element.getPatient() + "], seriesIUID: " + dcmOr.getSeriesInstanceUID() + ", studyIUID: "
                    + dcmOr.getStudyInstanceUID() + ", " + dcmOr.getModality() + ": " + dcmOr.getNbSlices() + " x "
                    + firstWidth + " x " + firstHeight + " x " + firstDepth + " bpp: compression "
                    + element.getCompressionTypeDescription() + "-" + element.getCompressionVersion() + ": time = "
                    + (System.currentTimeMillis() - startTime) + " msec (pure compression = "
                    + totalPureCompressionTime + " msec), size=" + element.getFinalBlobSize());

        // Reached only when at least one instance was produced and no step failed or returned
        // early.
        element.setCompressionOk(true);
        return element;

    }

    /**
     * Extracts the video stream to a temporary file when needed, reads its sizes and preview, and
     * deletes the file; a failed delete is retried once by a daemon timer after 5 seconds, then
     * left to deleteOnExit. Returns null when nothing was extracted.
     */
    private VideoSizeAndPreview getVideoSizeAndPreviewFromSequence(File dicomFile, int maxPreviewSize) {
        VideoSizeAndPreview videoSizeAndPreview = null;
        File tempVideoFile = null;

        try {
            tempVideoFile = DicomUtilities.extractVideoFileIfNeeded(dicomFile);
            if (tempVideoFile != null) {
                videoSizeAndPreview = VideoUtils.getVideoSizesAndPreview(tempVideoFile, maxPreviewSize, maxPreviewSize);
            }
        } finally {
            if (tempVideoFile != null && !tempVideoFile.delete()) {
                final File finalTempVideoFile = tempVideoFile;
                new Timer(true).schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (!finalTempVideoFile.delete()) {
                            finalTempVideoFile.deleteOnExit();
                            if (LOGGER.isDebugEnabled()) LOGGER.debug("Temporary file [{}] impossible to delete after 5 seconds ==> deleteOnExit", finalTempVideoFile);
                        } else {
                            if (LOGGER.isDebugEnabled()) LOGGER.debug("Temporary file [{}] deleted successfully after 5 seconds", finalTempVideoFile);
                        }
                    }
                }, 5*1000);
            }
        }
        return videoSizeAndPreview;
    }

    /**
     * Fills the report comment, date and doctor from an SR header; each part has its own try block
     * so one failure does not stop the others, and the conclusion is read only when the feature
     * property is on and patterns are configured.
     */
    private void tryToSetReportsDetails(ElMM element, dicomHeader dh ) {

        if (thisLorratecApplication.getBooleanProperty(REPORT_CONCLUSION_FROM_CONTENT_ENABLED, false)
                && !thisLorratecApplication.getProperties(REPORT_CONCLUSION_FROM_CONTENT_PATTERN).isEmpty()) {
            try {
                // Value Type (0040,A040) and Text Value (0040,A160) are looked up inside Content
                // Sequence (0040,A730); only a TEXT item with non-empty text is parsed.
                dicomTLV valueType = dh.findASubTLV(Arrays.asList(new Integer[]{0x40A730, 0x40A040}));
                dicomTLV textValue = dh.findASubTLV(Arrays.asList(new Integer[]{0x40A730, 0x40A160}));
                if (valueType != null && "TEXT".equals(valueType.getValueAsString()) && textValue != null
                        && textValue.getLength() > 0) {
                    String[] lines = StringUtilities.extractLinesFromString(textValue.getValueAsString());
                    // Patterns and lines are both lowercased, so letters match regardless of case;
                    // each pattern is compiled as a regular expression, and an invalid one ends
                    // the parsing through the catch below.
                    List<String> patterns = thisLorratecApplication.getListProperty(REPORT_CONCLUSION_FROM_CONTENT_PATTERN, ",");
                    for (int i = 0; i < patterns.size(); i++) {
                        patterns.set(i, patterns.get(i).toLowerCase());
                    }

                    // the conclusion starts on the line following the first line matching one of the patterns
                    int conclusionStartLine = -1;
                    for (int lineIndex = 0; lineIndex < lines.length && conclusionStartLine < 0; lineIndex++) {
                        String line = lines[lineIndex].toLowerCase();
                        for (String pattern : patterns) {
                            Matcher matcher = Pattern.compile(pattern).matcher(line);
                            if (matcher.find()) {
                                conclusionStartLine = lineIndex + 1;
                                break;
                            }
                        }
                    }

                    // the conclusion ends at the first empty line
                    String conclusion = "";
                    if (conclusionStartLine >= 0 && conclusionStartLine < lines.length) {
                        for (int i = conclusionStartLine; i < lines.length && !lines[i].isEmpty(); i++) {
                            conclusion = conclusion + lines[i] + "\n\r";
                        }
                    }
                    // A non-empty line adds at least three characters, so this check only rejects
                    // an empty conclusion; the two characters cut are the trailing separator.
                    if (conclusion.length() > 2) {
                        element.setReportComment(conclusion.substring(0, conclusion.length() - 2));
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Impossible to get the report conclusion details from this Dicom SR: " + e);
            }
        }

        try {
            // The report date is the most precise date-time DicomUtilities finds in the header; a
            // null result leaves the date unchanged.
            Calendar reportDateTime = DicomUtilities.getMostPreciseDateTime(dh);
            if(reportDateTime!=null) {
                element.setReportDate(reportDateTime);
            }

        }catch(Exception e){
            LOGGER.error("Impossible to get the report date details from this Dicom SR: " + e);
        }
        try {
            // Performing Physician's Name (0008,1050) sets both the report doctor and the
            // performing physician; without it the report doctor is ?? and the performing
            // physician set earlier is kept.
            dicomTLV perfPhys = dh.findATLV(0x081050);
            if (perfPhys != null) {
                element.setReportDoctor(new ReportDoctor(perfPhys.getValueAsString()));
                element.setPerformingPhysician(new Doctor(perfPhys.getValueAsString(), null, null));
            } else {
                element.setReportDoctor(new ReportDoctor("??"));
            }
        }catch(Exception e){
            LOGGER.error("Impossible to get the report doctor details from this Dicom SR: " + e);
        }
    }

    /**
     * Opens the output for the coded version and writes its leading objects. The returned Vector
     * always holds two elements: index 0 is the ObjectOutputStream and index 1 is the
     * RandomAccessFile, and either can be null. For the Lorratec 6 and 7 versions the stream is
     * already closed on return and the header bytes have been written to the file.
     */
    public static Vector openStreamAndWriteFirstInfo(CompressionDefinition compression, DicomCompressor dcmComp,
            basicElHeader element, int nbSlices) throws LorratecDBException, IOException {
        RandomAccessFile rof = null;
        ObjectOutputStream oos = null;
        ByteArrayOutputStream baos = null;

        // JPEG 2000 uses Lorratec 6 through a random-access file.
        if (compression.getCompressionVersion() == Correspondancies.getIFromCompressionVersion("JPEG 2000")) {

            dcmComp.setVersionOfCoded(CODEC_VERSION_IMAGE_LORRATEC_6);
            rof = new SentinelRandomAccessFile(StorageUtilities.getFileFromUrl(element.getUrl()), "rw");

        } else if (compression.getCompressionVersion() != Correspondancies.getIFromCompressionVersion("JPEG")
                && compression.getCompressionVersion() != Correspondancies.getIFromCompressionVersion("Zip 6.0")
                && compression.getCompressionVersion() != Correspondancies
                .getIFromCompressionVersion("NativeJpegBaseline")) {
            // For versions other than JPEG, Zip 6.0 and NativeJpegBaseline, None uses Lorratec 7
            // through the file, and any other version uses the compressor's default coded version
            // on a stream opened on the file.
            if (compression.getCompressionVersion() == Correspondancies.getIFromCompressionVersion("None")) {
                dcmComp.setVersionOfCoded(CODEC_VERSION_IMAGE_LORRATEC_7);
                rof = new SentinelRandomAccessFile(StorageUtilities.getFileFromUrl(element.getUrl()), "rw");
            } else {
                dcmComp.setVersionOfCoded(dcmComp.getDefaultCodedVersion());

                oos = new ObjectOutputStream(new FileOutputStream(StorageUtilities.getFileFromUrl(element.getUrl())));
            }
        } else {
            // JPEG, Zip 6.0 and NativeJpegBaseline use Lorratec 7 only with a study compressor;
            // other compressors write their default version on a stream.
            if (dcmComp instanceof DicomStudyCompressor) {
                dcmComp.setVersionOfCoded(CODEC_VERSION_IMAGE_LORRATEC_7);
                rof = new SentinelRandomAccessFile(StorageUtilities.getFileFromUrl(element.getUrl()), "rw");
            } else {
                dcmComp.setVersionOfCoded(dcmComp.getDefaultCodedVersion());
                oos = new ObjectOutputStream(new FileOutputStream(StorageUtilities.getFileFromUrl(element.getUrl())));
            }
        }

        // For Lorratec 6 and 7 the header is built in memory and copied into the random-access
        // file, because the codec writes the rest through the file. In every other branch oos was
        // opened on the file directly.
        if (dcmComp.getVersionOfCoded().equals(CODEC_VERSION_IMAGE_LORRATEC_6)
                || dcmComp.getVersionOfCoded().equals(CODEC_VERSION_IMAGE_LORRATEC_7)) {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(dcmComp.getVersionOfCoded());
        } else {
            oos.writeObject(dcmComp.getVersionOfCoded());
        }

        // The gzipped element id follows the version string in every format.
        writeCodedVersionHeader(oos, element.getId());

        // Lorratec 6 writes only the slice count; Lorratec 7 also writes the compression type and
        // version, so readers of each format must expect these exact objects in this order.
        if (dcmComp.getVersionOfCoded().equals(CODEC_VERSION_IMAGE_LORRATEC_6)) {
            oos.writeObject(new Integer(nbSlices));
            oos.flush();
            oos.close();
            rof.write(baos.toByteArray());
        } else if (dcmComp.getVersionOfCoded().equals(CODEC_VERSION_IMAGE_LORRATEC_7)) {
            oos.writeObject(new Integer(nbSlices));
            oos.writeObject(compression.getCompressionType());
            oos.writeObject(compression.getCompressionVersion());
            oos.flush();
            oos.close();
            rof.write(baos.toByteArray());
        }
        Vector result = new Vector();
        result.addElement(oos);
        result.addElement(rof);
        return result;
    }

    /**
     * Insertion sort by series number, then acquisition number, then instance number, into a new
     * Vector; a file equal on all three goes after the equal one, keeping input order among
     * equals. Null or empty input gives an empty Vector, and any error returns the input list
     * unchanged. For example series 2, 1, 2 with instances 5, 1, 3 and equal acquisitions give the
     * order second, third, first.
     */
    public static List sortThisDFileVector(List files) {
        Vector res = new Vector();

        if (files == null || files.isEmpty())
            return res;

        int pos = 0;
        boolean exit = false;
        dicomFile df = null;
        dicomFile ndf = null;

        res.addElement(files.get(0));
        try {
            for (int i = 1; i < files.size(); i++) {
                pos = 0;
                exit = false;
                df = (dicomFile) files.get(i);
                while (!exit) {
                    ndf = (dicomFile) res.elementAt(pos);
                    if (df.getSeriesNumber() > ndf.getSeriesNumber()) {
                        pos++;
                    } else if (df.getSeriesNumber() == ndf.getSeriesNumber()) {
                        if (df.getAcquisitionNumber() > ndf.getAcquisitionNumber()) {
                            pos++;
                        } else if (df.getAcquisitionNumber() == ndf.getAcquisitionNumber()) {

                            if (df.getInstanceNumber() > ndf.getInstanceNumber()) {
                                pos++;
                            } else {
                                if (df.getInstanceNumber() == ndf.getInstanceNumber()) {
                                    pos++;
                                }
                                res.insertElementAt(df, pos);
                                exit = true;
                            }

                        } else {
                            res.insertElementAt(df, pos);
                            exit = true;
                        }
                    } else {
                        res.insertElementAt(df, pos);
                        exit = true;
                    }

                    // Reaching the end of the result means the file sorts after everything placed
                    // so far, so it is appended.
                    if (!exit && pos == res.size()) {
                        res.addElement(df);
                        exit = true;
                    }
                }
            }
            return res;
        } catch (Exception ef) {
            LOGGER.error("ds.sortThisDFileVector "+ef.toString());
            return files;
        }
    }

    /**
     * Serializes the id through a GZIP stream into memory and writes the compressed bytes as one
     * byte[] object; closing headerOos first finishes the GZIP trailer so the array is complete,
     * and readers must read a byte[], gunzip it and deserialize a String.
     */
    public static void writeCodedVersionHeader(ObjectOutputStream oos, String elementId) throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream headerOos = new ObjectOutputStream(new GZIPOutputStream(baos));
        headerOos.writeObject(elementId);
        headerOos.flush();
        headerOos.close();
        baos.flush();
        oos.writeObject(baos.toByteArray());
        baos.close();
        baos = null;
        headerOos = null;
    }

    /**
     * Builds each tag from the context's group and element numbers, so group 0x0008 and element
     * 0x0022 give 0x00080022, and stores the date-time found as pdc's time description.
     */
    public static void loadPresentationDocumentContext(dicomHeader dh, PresentationDocumentCtx pdc) {
        String dateTime = getDateTime(dh, (pdc.getDateGroup() << 16) + pdc.getDateSGroup(), (pdc.getHourGroup() << 16)
                + pdc.getHourSGroup());
        pdc.setTimeDescription(dateTime);
    }

    /**
     * Fallback date tags, in order Series, Acquisition, Content and Study Date, paired by index
     * with hourTags.
     */
    private static final int[] dateTags = {
        0x080021,
        0x080022,
        0x080023,
        0x080020
    };

    /**
     * Matching time tags: Series, Acquisition, Content and Study Time.
     */
    private static final int[] hourTags = {
        0x080031,
        0x080032,
        0x080033,
        0x080030
    };

    /**
     * Tries the configured tags first, where a missing time becomes 00:00:00; when the date is
     * unusable it walks the fallback pairs and takes the first with both date and time, else the
     * first fallback date at midnight, else a fixed placeholder, which is also returned on any
     * error.
     */
    public static String getDateTime(dicomHeader dh, int dateTag, int timeTag) {

        String dateTime;
        try {
            dateTime = getDateTimeForTag(dh, dateTag, timeTag, true);
            List<String> halfDateTime = new ArrayList<String>();
            for (int i = 0; dateTime == null && i < dateTags.length; i++) {
                String dateFromTag = getDateFromTag(dh, dateTags[i]);
                if (dateFromTag != null) {
                    String timeFromTag = getTimeFromTag(dh, hourTags[i]);
                    if (timeFromTag != null) {
                        dateTime = dateFromTag+" "+timeFromTag;
                        halfDateTime = new ArrayList<String>();
                        break;
                    }
                    halfDateTime.add(dateFromTag);
                }
            }
            // Example: with the configured date missing, a Series Date without Series Time is held
            // here, then a full Acquisition Date and Time clears this list and wins; if no pair
            // had a time, the held Series Date is used at midnight.
            if (!halfDateTime.isEmpty()) {
                dateTime = halfDateTime.get(0)+" 00:00:00";
            }
            if (dateTime == null) {
                LOGGER.error("No date and time found. Using 1000-01-01 00:00:00.");
                dateTime = "1000-01-01 00:00:00";
            }
        } catch (Throwable t) {
            LOGGER.error("Could not get date time.  Using 1000-01-01 00:00:00.", t);
            dateTime = "1000-01-01 00:00:00";
        }

        return dateTime;
    }

    /**
     * Returns date and time joined by a space, or null when the date tag is not positive, absent
     * or its date is not 10 characters; a missing or non-8-character time also gives null unless
     * forceHour, which substitutes 00:00:00.
     */
    private static String getDateTimeForTag(dicomHeader dh, int dateTag, int timeTag, boolean forceHour) {

        String date, time;

        if (dateTag <= 0) {
            return null;
        }
        dicomTLV dateTlv = dh.findATLV(dateTag);
        if (dateTlv == null) {
            return null;
        }
        date = dateTlv.toDate();
        if (date.length() != 10) {
            return null;
        }
        time = null;
        if (timeTag <= 0) {
            if (!forceHour) {
                return null;
            }
            time = "00:00:00";
        }

        if (time == null) {
            dicomTLV timeTlv = dh.findATLV(timeTag);
            if (timeTlv != null) {
                time = timeTlv.toHour();
            }
            if (time == null || time.length() != 8) {
                if (!forceHour) {
                    return null;
                }
                time = "00:00:00";
            }
        }

        return date+" "+time;
    }

    /**
     * Applies the same date checks as getDateTimeForTag and returns the date alone, or null.
     */
    private static String getDateFromTag(dicomHeader dh, int dateTag) {
        String date;
        if (dateTag <= 0) {
            return null;
        }
        dicomTLV dateTlv = dh.findATLV(dateTag);
        if (dateTlv == null) {
            return null;
        }
        date = dateTlv.toDate();
        if (date.length() != 10) {
            return null;
        }
        return date;
    }

    /**
     * Returns the 8-character time of the tag, or null when the tag is not positive, absent or of
     * another length.
     */
    private static String getTimeFromTag(dicomHeader dh, int timeTag) {
        String time;
        if (timeTag <= 0) {
            return null;
        }
        dicomTLV timeTlv = dh.findATLV(timeTag);
        if (timeTlv == null) {
            return null;
        }
        time = timeTlv.toHour();
        if (time.length() != 8) {
            return null;
        }
        return time;
    }

    /**
     * A null model is ignored and the current one is kept.
     */
    public void setProgressModel(ProgressModel progressModel) {
        if (progressModel != null)
            this.progressModel = progressModel;
    }

    /**
     * True only for an exact match with one of the four listed SOP Class UIDs; null gives false.
     */
    public static boolean dicomSrSopAcceptableForReportStatusChange(String sop){
        return (sop !=null && ((sop.equals("1.2.840.10008.5.1.4.1.1.88.11") ||
                sop.equals("1.2.840.10008.5.1.4.1.1.88.33") ||
                sop.equals("1.2.840.10008.5.1.4.1.1.104.1") ||
                sop.equals("1.2.840.10008.5.1.4.1.1.77.1.4"))));
    }

    /**
     * The icon is a JPEG of the preview image, sized and compressed with the context's preview
     * settings.
     */
    private void addThumbnailForVideo(Image image, dicomStudy ds, PresentationDocumentCtx pdc) {
        ds.setIcon(ImageUtilities.createJPEGByteArrayFromImage(image, pdc.getPreviewMaxSize(), pdc.getPreviewQuality()));
    }

    /**
     * Adds two private elements holding the video file length in bytes and the duration, both as
     * decimal strings; the duration is -1 when no preview data was found.
     */
    private void addPrivateTagsForVideo(DicomInstance di, long fileLength, long videoDuration) {

        dicomTLV sizeTLV = new dicomTLV();
        sizeTLV.createFromString(0x310000, Long.toString(fileLength));
        dicomTLV durationTLV = new dicomTLV();
        durationTLV.createFromString(0x310001, Long.toString(videoDuration));

        di.getDicomHeader().addAPrivateTLV(sizeTLV);
        di.getDicomHeader().addAPrivateTLV(durationTLV);
    }

    /**
     * Builds a series key from each file's header and reports multi-phase when more than one
     * distinct key appears, distinctness following KeySerieSequencer equality; an empty list gives
     * false, and each call reads the header of every file.
     */
    public boolean isMultiPhaseSerie(List<dicomFile> sortedFile) {
        Set<KeySerieSequencer> keys = new HashSet<KeySerieSequencer>();
        BasicKeySerieGenerator generator = new BasicKeySerieGenerator();

        for (dicomFile df : sortedFile) {
            dicomHeader dh = df.getDicomFileManager(false).getDicomHeader();
            keys.add(generator.generateKey(dh));

        }
        return keys.size() > 1;
    }
}
