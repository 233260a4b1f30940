package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.util_2;
import lorratec.entity.tmpTool.ExportFormat;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.export.ImageOutputContainer;
import lorratec.util.DicomUtilities;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.ProgressModel;

/**
 * Classe de sauvegarde d'une série d'image.
 *
 * On sauvegarde tout ou partie de la série d'images originales.
 */
public class DicomStudySaver {
    private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    // Les instances du study.
    private DicomInstance[] instances = null;

    // Enregistrement des instances multi frame par clé series/rows/columns.
    private Hashtable multiFrameInstances = null;

    // La série originale de DICOM.
    private DicomOriginated theStudy = null;

    // Le conteneur de sortie.
    private ImageOutputContainer imageOutputContainer = null;

    // Les fichiers qui sont écrits (on a parfois à les conserver).
    private List filesWritten = new Vector();

    // Les fichiers écrits pour savoir les syntaxes de transfert et mediaStorage
    private List<ExportedFileInfo> filesWrittenToAdd = null;

    // le ProgressModel utilisé pour affichager les avancement du process.
    private ProgressModel progressModel = null;

    // Informe que l'on doit modifier les données du DICOM.
    boolean changeData = false;

    // si positioné a true le seriesInstanceUid est réccupéré dans le ficheir et un nouveau uid est généré à partir de ce uid
    // et écrit dans tous les fichiers
    private boolean generateSeriesInstanceUid = false;

    private ExportFormat exportFormat;


    // Le namer qui prend ou value Filename de l'examen on rajoute _00001.DCM dynamiquement.
    private FileNamer namer = new FileNamer() {
        public File getFileName(DicomInstance di, File baseFile, int instanceNumber) {
            if (imageOutputContainer != null && imageOutputContainer.getFile() != null) {
                return new File(imageOutputContainer.getFile().getParent(), imageOutputContainer.getFile().getName() +
                        "_" + util_2.zeroPrepend(instanceNumber, 5) + ".DCM");
            }
            // A stream destination has no file name, but this namer is only called when
            // destination.getFile() is not null.
            return null;
        }
    };

    private int valueRep = DicomInstanceSaver.VALUE_REP_AUTO_DETECT;
    private int lengthRep = DicomInstanceSaver.DEFAULT_LENGTH_REP;

    protected DicomStudySaver(DicomOriginated ds, java.util.List<? extends DicomInstance> toSave,
                              ImageOutputContainer outputContainer, boolean changeData, List<ExportedFileInfo> filesWritten,
                              ProgressModel progressModel, ExportFormat exportFormat) {
        // Initialisation de l'étude et des images à sauvegarder.
        theStudy = ds;
        instances = new DicomInstance[toSave.size()];

        for (int i = 0; i < toSave.size(); i++) {
            instances[i] = toSave.get(i);
        }

        imageOutputContainer = outputContainer;
        this.changeData = changeData;
        this.progressModel = progressModel;
        filesWrittenToAdd = filesWritten;
        this.exportFormat = exportFormat;
        extractMultiFrame();
    }

    /**
     * Sauvegarde la série d'images originales du DICOM en surchargeant
     * le header de celui ci par cet objet.
     */
    public DicomStudySaver(DicomOriginated ds, java.util.List<? extends DicomInstance> toSave, File file,
                           boolean changeData, List<ExportedFileInfo> filesWritten, ProgressModel progressModel) {
        this(ds, toSave, file, changeData, filesWritten, progressModel, null);
    }

    /**
     * Sauvegarde la série d'images originales du DICOM en surchargeant
     * le header de celui ci par cet objet.
     */
    public DicomStudySaver(DicomOriginated ds, java.util.List<? extends DicomInstance> toSave, File file,
                           boolean changeData, List<ExportedFileInfo> filesWritten, ProgressModel progressModel,
                           ExportFormat exportFormat) {
        this(ds, toSave, new ImageOutputContainer(file), changeData, filesWritten, progressModel, exportFormat);
    }

    /**
     * Sauvegarde la série d'images originales du DICOM en surchargeant
     * le header de celui ci par cet objet.
     */
    public DicomStudySaver(DicomOriginated ds, java.util.List<? extends DicomInstance> toSave, OutputStream outputSocket,
                           boolean changeData, List<ExportedFileInfo> filesWritten, ProgressModel progressModel) {
        this(ds, toSave, new ImageOutputContainer(outputSocket), changeData, filesWritten, progressModel, null);
    }

    /**
     * Multi-frame origin images are grouped by series UID plus rows plus columns and taken out of
     * instances, so save() writes each group as one multi-frame file and the rest one file per
     * instance. The key is a plain concatenation, so "1.2"+"51"+"2" and "1.2"+"5"+"12" map to the
     * same key.
     */
    private void extractMultiFrame() {
        multiFrameInstances = new Hashtable();
        int mfCount = 0;
        for (int i = 0; i < instances.length; i++) {
            if (instances[i] instanceof dicomImage) {
                dicomImage di = (dicomImage) instances[i];
                if (di.isMultiFrameOrigin()) {
                    String seriesUID = (String) di.getDicomHeader().getTlvValue(0x20000E);
                    int rows = ((Integer) di.getDicomHeader().getTlvValue(0x280010)).intValue();
                    int columns = ((Integer) di.getDicomHeader().getTlvValue(0x280011)).intValue();
                    String key = seriesUID + rows + columns;
                    List v = (Vector) multiFrameInstances.get(key);
                    if (v == null) {
                        v = new Vector();
                        multiFrameInstances.put(key, v);
                    }
                    v.add(di);
                    instances[i] = null;
                    mfCount++;
                }
            }
        }
        if (mfCount > 0) {
            int index = 0;
            // Leaves no null slots, so instances.length is the count of single-frame files and the
            // starting number for multi-frame files.
            DicomInstance[] temp = new DicomInstance[instances.length - mfCount];
            for (DicomInstance instance : instances) {
                if (instance != null) {
                    temp[index++] = instance;
                }
            }
            instances = temp;
        }
    }

    /**
     * Ouvre les tranches DICOM sources et rend successivement au destinataire
     * chaque images.
     *
     * @throws Exception
     */
    public boolean save() throws Exception {
        if (progressModel != null) {
            progressModel.setMessage(Language.translate("Exporting in DICOM"));
        }
        try {
            if (!saveNonMultiFrame(imageOutputContainer)) {
                return false;
            }
            if (multiFrameInstances != null) {
                Enumeration mf = multiFrameInstances.elements();
                // Multi-frame files are numbered after the single-frame ones; the order between
                // groups follows Hashtable enumeration and can differ from one run to the next.
                int instanceNumber = instances.length;
                while (mf.hasMoreElements()) {
                    List v = (Vector) mf.nextElement();
                    if (!saveMultiFrame(v, imageOutputContainer, instanceNumber)) {
                        return false;
                    }
                    instanceNumber++;
                }
            }
            return true;
        } finally {
            if (progressModel != null) {
                progressModel.setMessage(Language.translate("Document(s) images correctly exported"));
                progressModel.stop();
            }
        }
    }

    private boolean saveNonMultiFrame(ImageOutputContainer destination) throws Exception {
        String newSeriesIUID = null;

        // On sauve maintenant les fichiers un par un en reprenant les autres TLV.
        for (int i = 0; i < instances.length; i++) {
            // Cas particulier vu que le destinataire est un nom de fichier et que l'on
            // va en créer plein, il faut créer un path nominatif pour chaque fichier.
            if (destination.getFile() != null) {
                // destination is replaced by a file-backed container on every iteration, so the
                // next iteration's base file is the previous output file. With the default namer,
                // suffixes therefore pile up, for example x_00000.DCM_00001.DCM.
                File outFile = namer.getFileName(instances[i], destination.getFile(), i);
                String extension = FileUtilities.getExtension(outFile);
                if (extension != null && !extension.isEmpty()) {
                    extension = "." + extension;
                }
                // getUniqueFileName keeps an existing file from being overwritten.
                destination = new ImageOutputContainer(FileUtilities.getUniqueFileName(new File(outFile.getParent()),
                        FileUtilities.getBaseFileName(outFile), extension));
            }

            if (instances[i] != null) {
                if (progressModel != null) {
                    // The value runs from 0 up to just below 100 as i goes from 0 to length-1.
                    progressModel.setValue((int) (100.0f * ((float) i / instances.length)));
                }

                // A single new series UID, derived from the first instance's 0020000D value, is
                // shared by every single-frame file. The multi-frame path derives its own UID for
                // each group.
                if (newSeriesIUID == null && (generateSeriesInstanceUid ||
                        thisLorratecApplication.getBooleanProperty("dicomGenerateSeriesIUID", false))) {
                    newSeriesIUID = DicomUtilities.getNewSeriesInstanceUID(
                            (String) instances[i].getDicomHeader().getTlvValue(0x20000D));
                }

                // Sauve une image.
                if (!instances[i].getDicomSaver().save(theStudy, destination, i, valueRep, lengthRep, changeData,
                        (short) instances.length, newSeriesIUID, exportFormat)) {
                    return false;
                }

                // Ajoute le path du fichier créé a la liste.
                if (destination.getFile() != null) {
                    filesWritten.add(destination.getFile().getAbsolutePath());
                    if (filesWrittenToAdd != null) {
                        ExportedFileInfo exportFileInfo = new ExportedFileInfo();
                        exportFileInfo.setExportedFilePath(destination.getFile().getAbsolutePath());
                        exportFileInfo.setTransferSyntax(instances[i].getDicomHeader().getTransfertSyntax());
                        exportFileInfo.setMediaStorageSOPClassUID(instances[i].getDicomHeader().getMediaStorageSOPClassUID());
                        filesWrittenToAdd.add(exportFileInfo);
                    }
                }
            }
        }
        return true;
    }

    private boolean saveMultiFrame(List images, ImageOutputContainer destination, int instanceNumber) throws Exception {
        dicomImage firstImage = (dicomImage) images.get(0);

        dicomHeader dh = dicomHeader.getMultiframeHeader((Vector) images);
        boolean isEncodedPixels = firstImage.getPixelRaster() instanceof JpegImagePixelRaster;

        // information sur télémis
        DicomUtilities.putLorratecTrackingInfo(dh);


        // Sortie du flux.
        java.io.OutputStream fos = null;

        try {
            // Cas partciulier vu que le destinataire est un nom de fichier et que l'on
            // va en créer plein, il faut créer un path nominatif pour chaque fichier.
            if (destination.getFile() != null) {
                destination = new ImageOutputContainer(namer.getFileName(firstImage, destination.getFile(), instanceNumber));
            }

            // Si on doit détecter automatiquement le representation.
            if (valueRep == DicomInstanceSaver.VALUE_REP_AUTO_DETECT) {
                // Auto-detection is resolved once, from the first group, and the field is
                // overwritten, so later groups and any later save reuse the detected value.
                valueRep = DicomInstanceSaver.getValueRepresentationForImage(firstImage.getDicomHeader());
            }

            DicomImageSaver saver = (DicomImageSaver) firstImage.getDicomSaver();
            int nbSlices = images.size();

            Integer num = (Integer) dh.getTlvValue(0x540081);
            // A value of 1 in element 00540081 forces the slice count written in the header to 1,
            // whatever the number of frames.
            if (num != null && num.intValue() == 1) {
                nbSlices = 1;
            }

            String newSeriesIUID = null;
            if (generateSeriesInstanceUid || thisLorratecApplication.getBooleanProperty("dicomGenerateSeriesIUID", false)) {
                newSeriesIUID = DicomUtilities.getNewSeriesInstanceUID((String) dh.getTlvValue(0x20000D));
            }

            // traitement des overlay.
            try {
                // Overlay merge failures are logged and ignored, so the export continues without
                // the merged overlay.
                mergeMultiFrameOverlay(dh, images);
            } catch (Throwable e) {
                LOGGER.error("aborting", e);
            }

            // traitement de surcharge anonymat
            if (exportFormat != null && exportFormat.mustBeAnonymized()) {
                dh.anonymiseOtherPatientInfo(exportFormat.getAnonymousInfo());
                saver.setExportFormat(exportFormat);
            }

            fos = saver.saveHeaderTo(theStudy.getElMM().getPatient(), destination, null, 0, valueRep, lengthRep,
                    changeData, (short) nbSlices, dh, true, newSeriesIUID);

            // Ecritrue des informations de pixel.
            fos.write(dicomTLV.makeA2Byte(0x7fe0));
            // Pixel Data is written as a raw tag (7FE0,0010), group then element, before its VR
            // and length; the header pass before it must leave the stream positioned right after
            // the last header element.
            fos.write(dicomTLV.makeA2Byte(0x10));
            int depth = saver.getExportDepth();
            int nbBytes = 0;
            if (isEncodedPixels) {
                fos.write("OB".getBytes());
                fos.write("\0\0".getBytes());
                // Compressed pixels use an undefined length (0xFFFFFFFF), so the fragment sequence
                // that follows has to end with a sequence delimiter, which the last fragment flag
                // controls.
                nbBytes = 0xFFFFFFFF;
            } else if (depth > 1) {
                // The "OW" VR and its two reserved zero bytes are written only when valueRep is 0;
                // for any other value only the tag and the length are written.
                if (valueRep == 0) {
                    fos.write("OW".getBytes());
                    fos.write("\0\0".getBytes());
                }
                // Uncompressed length is bytes per pixel times width times height times frame
                // count, for example 16 bits on 512x512 with 10 frames gives 2*512*512*10 =
                // 5242880. Every frame is assumed to have the size of the first one, which the
                // grouping by rows and columns in extractMultiFrame ensures.
                nbBytes = ((depth / 8) * firstImage.getWidth() *
                        firstImage.getHeight()) * images.size();
            } else {
                if (valueRep == 0) {
                    fos.write("OB".getBytes());
                    fos.write("\0\0".getBytes());
                }
                // For 1 bit images each row is padded to whole bytes, for example width 10 and
                // height 4 with 3 frames gives 4*((10+7)/8)*3 = 24 bytes.
                nbBytes = (firstImage.getHeight() * ((firstImage.getWidth() + 7) / 8)) * images.size();
            }
            DicomImageSaver.writePixelsLength(fos, nbBytes);

            if (isEncodedPixels) {
                // The basic offset table needs each fragment size before any fragment is written,
                // so every encoded frame is read once here and again in the write loop.
                int[] fragmentsSize = new int[images.size()];
                for (int i = 0; i < images.size(); i++) {
                    dicomImage di = (dicomImage) images.get(i);
                    fragmentsSize[i] = ((JpegImagePixelRaster) di.getPixelRaster()).getEncodedPixels().length;
                }
                DicomImageSaver.writeBasicOffsetTable(fos, fragmentsSize);
            }
            for (int i = 0; i < images.size(); i++) {
                // Only the last fragment is flagged, so the sequence is closed exactly once.
                boolean lastFragment = i == images.size() - 1;
                if (progressModel != null) {
                    progressModel.setValue((int) (100.0f * ((float) i / images.size())));
                }
                dicomImage di = (dicomImage) images.get(i);
                if (exportFormat != null && exportFormat.mustBeAnonymized()) {
                    if (exportFormat.getOverlayDictionary() != null) {
                        di.processExportOverlay(exportFormat.getOverlayDictionary());
                    }
                }
                if (isEncodedPixels) {
                    DicomImageSaver.writePixelFragment(fos,
                            ((JpegImagePixelRaster) di.getPixelRaster()).getEncodedPixels(), lastFragment);
                } else {
                    // saver is reassigned to each frame's saver, so the final saveHeaderTo call
                    // uses the last image's saver rather than the first one's.
                    saver = (DicomImageSaver) di.getDicomSaver();
                    saver.writeImagePixels(fos, di, valueRep, true);
                }
            }
            // DICOM values must have an even length, so an odd uncompressed pixel length gets one
            // pad byte. For encoded pixels nbBytes is -1, so the pad is skipped by testing
            // isEncodedPixels first.
            if (!isEncodedPixels && nbBytes % 2 != 0) {
                fos.write(0);
            }

            // Second pass on the same stream with the header flag set to false, so the elements
            // that follow pixel data are written after it. When the stream is a
            // ByteArrayOutputStream, its bytes are sent below.
            fos = saver.saveHeaderTo(theStudy.getElMM().getPatient(), destination, fos, 0, valueRep, lengthRep,
                    changeData, (short) nbSlices, dh, false, newSeriesIUID);

            // Ajoute le path du fichier créé a la liste.
            if (destination.getFile() != null) {
                filesWritten.add(destination.getFile().getAbsolutePath());
                if (filesWrittenToAdd != null) {
                    ExportedFileInfo exportFileInfo = new ExportedFileInfo();
                    exportFileInfo.setExportedFilePath(destination.getFile().getAbsolutePath());
                    exportFileInfo.setTransferSyntax(dh.getTransfertSyntax());
                    exportFileInfo.setMediaStorageSOPClassUID(dh.getMediaStorageSOPClassUID());
                    filesWrittenToAdd.add(exportFileInfo);
                }
            }

            if (fos instanceof ByteArrayOutputStream) {
                fos.flush();
                destination.sendAndClearByteArray(((ByteArrayOutputStream) fos).toByteArray());
            }
        } catch (Throwable e) {
            LOGGER.error("exception in dicom export " + e.getMessage(), e);
            // Any failure, including an Error, makes save() return false; files already written
            // stay in filesWritten.
            return false;
        } finally {
            try {
            // fos stays null if an exception is thrown before saveHeaderTo returns, and the
            // resulting NullPointerException is swallowed along with any close failure.
            fos.close();
            } catch (Exception e) {}
        }


        return true;
    }

    // merge l'overlay multiframe si applicable
    private void mergeMultiFrameOverlay(dicomHeader dh, List images) {

        java.util.List<dicomTLV> repeatingGroupTLVs = dh.getRepeatingGroupTLVs(0x60000015);

        // Each overlay group 60xx that carries a frame count element is processed; groupOffset
        // picks the matching rows, columns and data elements of that same group.
        for (dicomTLV nbFramesTlv : repeatingGroupTLVs) {

            Integer nbFrames = (Integer) nbFramesTlv.getValueFromVR();

            int groupOffset = nbFramesTlv.getGroup() - 0x6000;

            dicomTLV ovRows = dh.getTLVIncrementGroup(0x60000010, groupOffset);
            Integer rows = (Integer) ovRows.getValueFromVR();

            dicomTLV ovColumns = dh.getTLVIncrementGroup(0x60000011, groupOffset);
            Integer columns = (Integer) ovColumns.getValueFromVR();

            dicomTLV ovDataTlv = dh.getTLVIncrementGroup(0x60003000, groupOffset);
            // When the overlay data is too short to hold nbFrames*rows*columns bits, for example 3
            // frames of 512x512 needing 98304 bytes, the per-frame overlays of each image are
            // concatenated in list order.
            if (ovDataTlv.getValue().length < Math.ceil(((float) nbFrames.intValue() * rows.intValue() * columns.intValue()) / 8)) {
                // si la taille de l'overlay est trop petit alors que nbFrames est > 1
                // réccupérer tous les overlay des plans individuels
                List<byte[]> ovDatas = new ArrayList<byte[]>();

                int ovDatasSize = 0;
                for (Object object : images) {
                    dicomImage image = (dicomImage) object;
                    dicomTLV ovData = image.getDicomHeader().getTLVIncrementGroup(0x60003000, groupOffset);

                    if (ovData != null && ovData.getValue() != null) {
                        ovDatas.add(ovData.getValue());
                        ovDatasSize += ovData.getValue().length;
                    }
                }
                ovDataTlv.setValue(new byte[ovDatasSize]);

                int offset = 0;
                for (byte[] data : ovDatas) {
                    System.arraycopy(data, 0, ovDataTlv.getValue(), offset, data.length);
                    offset += data.length;
                }
                // mise à jour de la taille de l'overlay
                dh.modifyTLV(nbFramesTlv.getTag(), "" + ovDatas.size());
            }
        }
    }

    /**
     * Retourne les fichier créés par la dernière sauvegarde de cet outil.
     */
    public java.util.List getWrittenFilePaths() {
        return filesWritten;
    }

    /**
     * Définit le mode d'encodage du header DICOM.
     *
     * @param valueRep  Explicit (OB/OW) ou implicite.
     * @param lengthRep 4 bytes ou 2 bytes.
     */
    public void setDicomFormat(int valueRep, int lengthRep) {
        this.valueRep = valueRep;
        this.lengthRep = lengthRep;
    }

    /**
     * Objet renvoyé par l'interface de nommage des fichiers DICOM créés;
     */
    public static abstract class FileNamer {
        public abstract File getFileName(DicomInstance di, File baseFile, int instanceNumber);
    }

    /**
     * Permet de changer le nommage par défaut des fichiers DICOM en sortie; Le fileNamer par
     * défaut rend par défaut fileBase_0000X.DCM.
     */
    public void setFileNamer(FileNamer namer) {
        // A null namer is ignored and the current one is kept.
        if (namer != null) {
            this.namer = namer;
        }
    }

    public void setGenerateSeriesInstanceUid(boolean generateSeriesInstanceUid) {
        this.generateSeriesInstanceUid = generateSeriesInstanceUid;
    }

}
