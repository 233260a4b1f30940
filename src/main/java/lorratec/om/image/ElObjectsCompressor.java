package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.StreamCorruptedException;
import java.util.Calendar;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;

import lorratec.db.Correspondancies;
import lorratec.db.ElObjects;
import lorratec.em.image.CompressionDefinition;
import lorratec.em.image.Icodec;
import lorratec.entity.tmr.DMManager;
import lorratec.generic.IControlable;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.Desplitter;
import lorratec.om.dm;
import lorratec.om.hangingprotocol.param.HangingProtocolParam;
import lorratec.om.image.layer.DicomObjectsInstance;
import lorratec.om.structuredReport.gui.ImageInstanceLoader;
import lorratec.util.SentinelFileInputStream;
import lorratec.util.StorageUtilities;
import lorratec.util.System_Out_Display;

/**
 * Compression et décompression des objets dicom (ElObjects).
 */
public class ElObjectsCompressor implements DicomCompressor {

    /**
     * Logger
     */
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Version actuelle des objets dicom
     */
    final static String CODED_VERSION = "objects.Lorratec.0";
    /**
     * Version de coded. Par défaut, version actuelle des objets dicom.
     */
    private String versionOfCoded = CODED_VERSION;

    transient Desplitter desplitter;

    private transient ElObjects myElObjects;

    private ImageInstanceLoader imageInstanceLoader;

    /**
     * Créer un object ElObjectsCompressor.
     * 
     * @param element
     *            element
     */
    public ElObjectsCompressor(final ElObjects element) {
        myElObjects = element;
    }

    @Override
    public void setVersionOfCoded(final String value) {
        this.versionOfCoded = value;
    }

    @Override
    public String getVersionOfCoded() {
        return versionOfCoded;
    }

    @Override
    public boolean generateCodedVersionFromDicomInstance(
            final ObjectOutputStream finalOos, final RandomAccessFile randomAccessFile,
            final DicomInstance di) throws IOException, ImageNotSuitableForCompressionException {
        ByteArrayOutputStream out = null;
        ObjectOutputStream oos = null;
        try {
            // Compression GZip des données
            out = new ByteArrayOutputStream();
            // Each slice is written as one byte array holding a GZip-compressed object stream of
            // its DICOM header; closing oos first finishes the GZip trailer, so toByteArray must
            // come after the close.
            oos = new ObjectOutputStream(new GZIPOutputStream(out));
            // Ecriture de la slice
            di.getDicomHeader().toStream(oos);
            // Fermeture des buffers
            oos.close();
            oos = null;
            // Ecriture dans le flux de sortie de l'image
            finalOos.writeObject(out.toByteArray());
            return true;
        } catch (final IOException ioe) {
            System_Out_Display.addSaveError(ioe,
                    "elObjects.generateCodedVersionFromDicomInstance: " + ioe.toString()); //$NON-NLS-1$
            // on propage l'erreur
            throw ioe;
        } catch (final Throwable e) {
            System_Out_Display.addSaveError(e,
                    "elObjects.generateCodedVersionFromDicomInstance: " + e.toString()); //$NON-NLS-1$
            return false;
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (final Exception e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (final Exception e) {
                }
            }
        }

    }

    @Override
    public void instantiate(final IControlable control, final boolean waitFinished,
            final boolean stepByStep) throws DicomInstantiationException {
        this.instantiate(control, waitFinished, stepByStep, null, null);
    }

    @Override
    public void instantiate(final IControlable control, final boolean waitFinished,
            final boolean stepByStep, final HangingProtocolParam forcedViewerParams,
            final DMManager.DocumentLoadedCallback documentLoadedCallback) throws DicomInstantiationException {
        instantiate(control, waitFinished, stepByStep, false, forcedViewerParams,
                documentLoadedCallback);
    }

    @Override
    public void instantiate(final IControlable control, final boolean waitFinished,
            final boolean stepByStep, final boolean mammoDicomHeaderComputationOnly,
            final HangingProtocolParam forcedViewerParams,
            final DMManager.DocumentLoadedCallback documentLoadedCallback) throws DicomInstantiationException {
        if (myElObjects.isInstantiated()) {
            return;
        }
        InputStream in = null;
        ObjectInputStream ois = null;
        ObjectInputStream sliceOis = null;

        try {
            try {
                if (myElObjects.getByteArray() != null) {
                    in = new ByteArrayInputStream(myElObjects.getByteArray());
                } else if ((myElObjects.getUrl() != null) && !myElObjects.getUrl().isEmpty()) {
                    in = new SentinelFileInputStream(
                            StorageUtilities.getFileFromUrl(myElObjects.getUrl()));
                } else if ((myElObjects.getBackupURL() != null)
                        && (!myElObjects.getBackupURL().isEmpty())) {
                    // sauvegarde hors ligne
                    in = new SentinelFileInputStream(
                            StorageUtilities.getFileFromUrl(myElObjects.getBackupURL()));
                } else {
                    throw new IOException("No URL");
                }
            } catch (final Exception e) {
                System_Out_Display.addSaveError(e, "dicomStudy.instantiate [" + myElObjects.getId() //$NON-NLS-1$
                        + "] : " + e.toString());//$NON-NLS-1$
                throw new DicomInstantiationException(e,
                        "ElObjectsCompressor.instantiate [" + myElObjects.getId() + "]");//$NON-NLS-1$//$NON-NLS-2$
            }

            // Decodage a proprement parle
            byte[] byteCode = null;
            dicomStudySpy dss = null;
            try {
                // controle de compression
                try {
                    // A plain object stream is tried first; StreamCorruptedException means the
                    // header is not a serialization header, which is taken to mean the whole
                    // source is GZip-wrapped, so the source is reopened from the start and read
                    // through GZIPInputStream.
                    ois = openObjectInputStream(in);
                } catch (final StreamCorruptedException sce) {
                    in = null;
                    // The first stream may already have consumed bytes, so a fresh stream is built
                    // from the same source rather than reusing in. This retry reads only the byte
                    // array or the primary URL, never the backup URL used above.
                    try {
                        if (myElObjects.getByteArray() != null) {
                            in = new ByteArrayInputStream(myElObjects.getByteArray());
                        } else {
                            in = new SentinelFileInputStream(
                                    StorageUtilities.getFileFromUrl(myElObjects.getUrl()));
                        }
                    } catch (final Exception e) {
                        System_Out_Display.addSaveError(e, "dicomStudy.instantiate [" //$NON-NLS-1$
                                + myElObjects.getId() + "] : " + e.toString());//$NON-NLS-1$
                        throw new DicomInstantiationException(e,
                                "dicomStudy.instantiate [" + myElObjects.getId() + "]");//$NON-NLS-1$//$NON-NLS-2$
                    }
                    ois = openObjectInputStream(new GZIPInputStream(in));
                }

                // Decodage de la partie principale
                if (extractMainPart(ois, true) == null) {
                    throw new DicomInstantiationException(null,
                            "dicomStudy.instantiate [" + myElObjects.getId() + "] DecodeMainPart");
                }
                // Marked instantiated before slices are decoded, so a later failure still leaves
                // the element flagged and a second call returns at the top without retrying.
                myElObjects.setInstantiated(true);

                if (CODED_VERSION.equals(versionOfCoded)) {
                    dssParam dssparam = new dssParam(myElObjects);
                    dssparam.setForcedViewerParams(forcedViewerParams);
                    dssparam.setAbortOnError(waitFinished);
                    dssparam.setStepByStep(stepByStep);
                    dss = new dicomStudySpy(dssparam, control);

                    // Boucle de decompression des images
                    for (int i = 0; i < myElObjects.getNbSlices(); i++) {
                        if (control != null) {
                            // Progress runs from 0 up to below 100; with 4 slices the values are
                            // 0, 25, 50 and 75.
                            control.setControlerProgress(
                                    (int) (100.0 * i / myElObjects.getNbSlices()), 1);
                        }
                        // A controller state of 0 or 1 ends decoding; only state 0 is reported
                        // back to the control. control is dereferenced there without a null check,
                        // so state 0 needs a non-null control.
                        if ((dss.getControlersState() == 0)
                                || (dss.getControlersState() == 1)) {
                            dss.forceFinish();
                            if (dss.getControlersState() == 0) {
                                control.setControlerState(0, 2);
                            }
                            throw new DicomInstantiationException(
                                    "dicomStudy.instantiate [" + myElObjects.getId() + "] aborted");
                        }

                        // extraction de l'image suivante

                        byteCode = extractNextObject(ois, versionOfCoded, true);

                        // A null here means either end of stream or a read error; both abort,
                        // because fewer objects than getNbSlices() means the file is truncated or
                        // unreadable.
                        if (byteCode == null) {
                            System_Out_Display.addSaveMsg("dicomStudy byte code is null ..oups");
                            throw new Exception(
                                    "Error in extracting next object from codestream (packet # " + i
                                            + ")");
                        }
                        // Rafraichissement de la version decompressé
                        dss.refresh(byteCode, i);
                    }
                    dss.stopWhenEmpty();
                }
                // cas general : erreur
                else {
                    System_Out_Display
                            .addSaveError("dicomStudy.instantiate: bad version of coded = [ " //$NON-NLS-1$
                                    + versionOfCoded + "]"); //$NON-NLS-1$
                }

            } catch (final Throwable e) {
                // en cas d'erreur : arret et erreur
                System_Out_Display.addSaveError(e, "dicomStudy.instantiate: " + e.toString());
                if (dss != null) {
                    dss.forceFinish();
                }
                byteCode = null;
                throw new DicomInstantiationException(e,
                        "dicomStudy.instantiate [" + myElObjects.getId() + "]");
            }

            // stopWhenEmpty was already called at the end of the loop; a second call happens here
            // on the success path.
            if (dss != null) {
                dss.stopWhenEmpty();
            }
            // fermeture des flux

            try {
                in.close();
            } catch (final Exception e) {
            }
            in = null;

            // Errors raised by the decoding thread are only surfaced when waitFinished is true;
            // otherwise the caller returns before the spy finishes. An interrupt while joining is
            // swallowed.
            if (waitFinished) {
                try {
                    if (dss != null) {
                        dss.join();
                    }
                    // retourne une erreur si le traitement a échoué
                    if (dss != null) {
                        if (dss.getError() != null) {
                            throw new DicomInstantiationException(dss.getError(),
                                    "dicomStudy.instantiate [" + myElObjects.getId() + "]");
                        }
                        if (dss.isOutOfMemory()) {
                            throw new DicomInstantiationException(
                                    "dicomStudy.instantiate [" + myElObjects.getId() + "]");
                        }
                    }
                } catch (final InterruptedException e) {
                }
            }

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (final Exception e) {
                }
            }
            if (ois != null) {
                try {
                    ois.close();
                } catch (final Exception e) {
                }
            }
            if (sliceOis != null) {
                try {
                    sliceOis.close();
                } catch (final Exception e) {
                }
            }
        }

    }

    /**
     * fonction qui lit l'objet suivant dans le stream
     * 
     * @param ois
     *            inputStream sur lequel lire le code
     * @param versionOfCoded
     *            version du codage
     * @param writeLocalCache
     *            non utilisé
     * @return byte[] de l'objet suivant, null en fin de flux ou en cas d'erreur
     */
    private byte[] extractNextObject(final ObjectInputStream ois, final String versionOfCoded,
            final boolean writeLocalCache) {
        if (!CODED_VERSION.equals(versionOfCoded)) {
            return null;
        }
        byte[] temp = null;

        try {
            // The cast fails for anything but a byte array; the input filter already restricts
            // objects to String and byte[], so a String here falls into the generic catch and
            // yields null.
            temp = (byte[]) ois.readObject();
        } catch (final EOFException eof) {
            System_Out_Display.addSaveMsg("dicomStudy.extractNextSlicev5: EOF"); //$NON-NLS-1$
            // End of stream and errors both return null, so callers cannot tell a normal end from
            // a failure.
            return temp;
        } catch (final Exception e) {
            System_Out_Display.addSaveError(e,
                    "dicomStudy.extractNextSlicev5: " + e.toString() + ": element " + myElObjects); //$NON-NLS-1$
            return temp;
        }
        return temp;
    }

    /**
     * Ouvre un flux d'objets limité aux types présents dans la version codée (String et byte[]).
     * 
     * @param in
     *            flux source
     * @return flux d'objets
     * @throws IOException
     *             en cas d'erreur de lecture de l'entête du flux
     */
    private static ObjectInputStream openObjectInputStream(final InputStream in)
            throws IOException {
        // The filter admits only String and byte[] payloads: the stream holds a version string and
        // byte arrays, so any other class in the data is rejected before it is instantiated. Null
        // serialClass checks (array lengths, depth, references) are left UNDECIDED so the default
        // limits still apply.
        final ObjectInputStream ois = new ObjectInputStream(in);
        ois.setObjectInputFilter(info -> {
            final Class<?> c = info.serialClass();
            if (c == null) {
                return ObjectInputFilter.Status.UNDECIDED;
            }
            return (c == String.class || c == byte[].class) ? ObjectInputFilter.Status.ALLOWED
                    : ObjectInputFilter.Status.REJECTED;
        });
        return ois;
    }

    /**
     * fonction qui instancie la slice i en utilisant le resultat precedent
     * 
     * @param input
     *            inputStream ou vector de packet
     * @param originalIndex
     *            index de la slice
     * @param previousRes
     *            slice précédente
     */
    @Override
    public DicomInstance handleThisSlice(final Object input, final int originalIndex,
            final DicomInstance previousRes, final boolean correctAspect) {
        DicomObjectsInstance tempDcs = null;
        ObjectInputStream sliceOis = null;
        Vector packets = null; // Vector de packets
        if (input instanceof ObjectInputStream) {
            sliceOis = (ObjectInputStream) input;
        } else if (input instanceof Vector) {
            packets = (Vector) input;
        } else {
            System_Out_Display.addSaveError("dicomStudy.handleThisSlice: bad input format");
            return null;
        }
        try {
            if (CODED_VERSION.equals(versionOfCoded)) {
                // Only the ObjectInputStream form is decoded; when a Vector is passed sliceOis
                // stays null and the decode fails inside decodeThisSliceNotCompress, giving null.
                tempDcs = decodeThisSliceNotCompress(sliceOis);
            }
            // cas général: erreur
            else {
                System_Out_Display.addSaveError("dicomStudy.handleThisSlice: bad version ["
                        + versionOfCoded + "]");
                tempDcs = null;
            }
        } catch (final Throwable e) {
            System_Out_Display.addSaveError(e, "dicomStudy.handleThisSlice: " + e.toString() + "]"); //$NON-NLS-1$
            tempDcs = null;
            return null;
        }

        // l'image n'est rendue que si une référence existe et n'est pas un document dans l'état 2
        if (myElObjects.getDmRef() != null && (!(myElObjects.getDmRef() instanceof dm)
                || ((dm) myElObjects.getDmRef()).getState() != 2)) {
            if (tempDcs != null) {
                tempDcs.updateDICOMHeader(myElObjects);
                // The header is refreshed from the element before the slice is handed back in
                // state 0.
                tempDcs.setState(0);
                return tempDcs;
            }
            return null;
        }
        return null;
    }

    /**
     * Fonction qui transforme le flux en objet non compressé.
     * 
     * @param ois
     *            ObjectInputStream source.
     * @return dicom object.
     */
    public DicomObjectsInstance decodeThisSliceNotCompress(final ObjectInputStream ois) {
        DicomObjectsInstance tempDicom = null;

        try {
            final dicomHeader dh = new dicomHeader();
            dh.fromStream(ois);
            tempDicom = new DicomObjectsInstance();
            tempDicom.setDicomHeader(dh);
        } catch (final Throwable e) {
            System_Out_Display.addSaveError(e, "dicomStudy.decodeThisSliceNotCompress: " //$NON-NLS-1$
                    + e.toString());
        }
        return tempDicom;
    }

    @Override
    public void instantiate(final IControlable control, final boolean waitFinished)
            throws DicomInstantiationException {
        // The property is compared case-insensitively to "yes"; any other value means false. A
        // missing property throws here if getProperties returns null.
        final boolean stepByStep = thisLorratecApplication.getProperties("stepByStep").toLowerCase()
                .equals("yes");
        this.instantiate(control, waitFinished, stepByStep, null, null);

    }

    @Override
    public boolean isDesplitter() {

        return desplitter != null;
    }

    @Override
    public boolean setDesplitter(final Desplitter oDesplitter) {
        desplitter = oDesplitter;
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
        desplitter = null;
    }

    @Override
    public void closeDesplitter() {
        if (desplitter != null) {
            desplitter.close();
        }
        desplitter = null;
    }

    @Override
    public boolean generateCodedVersion() throws IOException {
        return generateCodedVersion(CompressionDefinition.createCompressionDefinitionLossless());
    }

    @Override
    public boolean generateCodedVersion(final CompressionDefinition compression)
            throws IOException {
        try {
            // A null URL means a new file: the default URL is assigned and the local header
            // directory is created before opening the output.
            if (myElObjects.getUrl() == null) {
                myElObjects.setUrl(myElObjects.getDefaultUrl());
                // on s'assure que le repertoire cible existe
                File test = new File(
                        thisLorratecApplication.getProperties("localHeaderPath") + File.separator
                                + "em");
                if (!test.exists()) {
                    test.mkdirs();
                }
            }

            ObjectOutputStream finalOos = null; // flux de sortie en version
            // codee
            try {
                // ouverture du flux de sortie (coded)
                finalOos = new ObjectOutputStream(
                        new FileOutputStream(StorageUtilities.getFileFromUrl(myElObjects.getUrl())));

                // Écriture de l'id de la version de coded dans l'entête de flux
                finalOos.writeObject(CODED_VERSION);

                // Écriture de l'entête de fichier
                ReadDicomAndCompress.writeCodedVersionHeader(finalOos, myElObjects.getId());

                // QUALITE DE LA COMPRESSION

                // Initialisation de la qualité de compression
                myElObjects.setCompressionType(Correspondancies.getIFromCompressionType("Lossless"));

                // The element is labelled lossless Zip whatever compression definition was passed
                // in; the argument is not read here.
                myElObjects
                        .setCompressionVersion(Correspondancies.getIFromCompressionVersion("Zip 6.0"));

                // Écriture de chaque slice
                for (int i = 0; i < myElObjects.getNbSlices(); i++) {
                    if (LOGGER.isDebugEnabled()) {
                        System_Out_Display.addSaveMsg("ds.generateCodedVersionNotCompressed: slice " //$NON-NLS-1$
                                + (i + 1) + "/" + myElObjects.getNbSlices()); //$NON-NLS-1$
                    }

                    // Écriture de la slice i (compression Zip)
                    if (!generateCodedVersionFromDicomInstance(finalOos, null,
                            myElObjects.getData().elementAt(i))) {
                        throw new Exception(
                                "generateCodedVersionFromDicomImageLossless(...) returned false");
                    }
                }
                // Fermeture du flux de sortie
                finalOos.flush();
                finalOos.close();
                finalOos = null;
                File f = StorageUtilities.getFileFromUrl(myElObjects.getUrl());
                myElObjects.setFinalBlobSize(f.length());
                return true;
            } catch (final IOException ioe) {
                try {
                    finalOos.close();
                } catch (final Exception e) {
                }
                System_Out_Display.addSaveError(ioe,
                        "dicomStudy.generateCodedVersionNotCompressed: " + ioe.toString()); //$NON-NLS-1$
                // on propage l'erreur
                throw ioe;
            } catch (final Throwable e) {
                try {
                    finalOos.close();
                } catch (final Exception e1) {
                }
                System_Out_Display.addSaveError(e,
                        "dicomStudy.generateCodedVersionNotCompressed: " + e.toString()); //$NON-NLS-1$
                return false;
            }
        } catch (IOException ioe) {
            try {
                File f = StorageUtilities.getFileFromUrl(myElObjects.getUrl());
                f.delete();
            } catch (Throwable e) {

            }
            throw ioe;
        }

    }

    @Override
    public byte[] extractMainPart(final ObjectInputStream ois, boolean writeLocalCache) {
        // The local cache is written only when a desplitter is attached; the flag passed by
        // callers is ignored otherwise.
        writeLocalCache = writeLocalCache && isDesplitter();
        ByteArrayOutputStream out = null;
        ObjectOutputStream oos = null;
        try {
            // Initialisation du flux de récupération de la version du fichier
            out = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(out);

            // Récupération de la version dans le flux de lecture
            versionOfCoded = (String) ois.readObject();
            // Écriture de l'id de la version de coded dans l'entête de flux
            oos.writeObject(versionOfCoded);
            // Ajout de la version dans le cache local
            if (writeLocalCache) {
                desplitter.addObject(versionOfCoded);
            }

            // Gestion des différentes versions de coded
            if (!CODED_VERSION.equals(versionOfCoded)) {
                throw new Exception("version of coded element not supported : [" + versionOfCoded //$NON-NLS-1$
                        + "]");
            }
            // Récupération du header dans le flux de lecture
            byte[] ba = (byte[]) ois.readObject();

            // Copie du header dans le flux de récupération de la version du
            // fichier
            oos.writeObject(ba);

            // Ajout du header dans le cache local
            if (writeLocalCache) {
                desplitter.addObject(ba);
            }
            // vérification d'intégrité
            ObjectInputStream headerOis = openObjectInputStream(
                    new GZIPInputStream(new ByteArrayInputStream(ba)));
            final String code = (String) headerOis.readObject();
            if (code.equals(myElObjects.getId()) == false) {
                throw new Exception("Hash code conflict");
            }
            headerOis.close();
            headerOis = null;
            ba = null;

            // mémoire
            try {
                oos.flush();
            } catch (final Exception e) {
            }
            try {
                out.flush();
            } catch (final Exception e) {
            }
            try {
                oos.close();
            } catch (final Exception e) {
            }
            oos = null;
            // envoie du flux récupéré incluant la version du fichier dicom et l'entête du fichier en version compressé
            return out.toByteArray();

        } catch (final Exception e) {
            // Libération de la mémoire en cas d'erreur
            try {
                oos.flush();
            } catch (final Exception e1) {
            }
            try {
                out.flush();
            } catch (final Exception e1) {
            }
            try {
                oos.close();
            } catch (final Exception e1) {
            }
            oos = null;
            out = null;
            // Gestion de l'erreur si la version du fichier n'a pas pu être récupéré
            System_Out_Display
                    .addSaveError(e, "ElObjectCompressor.extractMainPart: " + e.toString()); //$NON-NLS-1$
            return null;
        }
    }

    @Override
    public boolean splitVersion(final Vector data, final Vector slices, File file) {
        // Initialisation variables de lecture
        InputStream in = null;
        ObjectInputStream ois = null;

        boolean res = false;
        byte[] byteCode = null;
        // Index starts at -1 so the main part is recorded under slice -1 and the first image
        // object under slice 0; with 3 objects after the header the indices are -1, 0, 1, 2.
        int sliceIndex = -1;

        try {
            try {
                // Récupération du fichier codé dans le flux de lecture
                if (myElObjects.getByteArray() != null) {
                    in = new ByteArrayInputStream(myElObjects.getByteArray());
                } else {
                    if (file == null) {
                        file = StorageUtilities.getFileFromUrl(myElObjects.getUrl());
                    }
                    in = new SentinelFileInputStream(file);
                }
                // créé array sur stream de lecture
                ois = openObjectInputStream(in);
            }
            // Gestion de l'erreur pointant sur un fichier compressé
            catch (final Exception e) {
                // Any failure while opening, not just a corrupted header, triggers a retry through
                // GZipInputStream; a failure in the retry escapes to the outer catch.
                try {
                    in.close();
                } catch (final Exception e1) {
                }
                if (myElObjects.getByteArray() != null) {
                    in = new ByteArrayInputStream(myElObjects.getByteArray());
                } else {
                    if (file == null) {
                        file = StorageUtilities.getFileFromUrl(myElObjects.getUrl());
                    }
                    in = new SentinelFileInputStream(file);
                }
                ois = openObjectInputStream(new GZIPInputStream(in));
            }
            // Vérifications du fichier codé
            if ((byteCode = extractMainPart(ois, false)) == null) {
                return false;
            }

            // Ajout des données du fichier dans les variables de sortie
            data.addElement(byteCode);
            slices.addElement(sliceIndex);

            // incrémentation du numéro de la slice
            sliceIndex++;

            // récupération des données spécifique à l'Objects
            while (byteCode != null) {
                // Extraction des données spécifiques à l'Objects
                byteCode = extractNextObject(ois, versionOfCoded, false);
                // Ajout des données du fichier dans les variables de sortie
                if (byteCode != null) {
                    data.addElement(byteCode);
                    slices.addElement(sliceIndex);

                    // Incrémentation du numéro de la slice
                    sliceIndex++;
                }
            }

            // Fermeture des entrées
            try {
                ois.close();
            } catch (final Exception e) {
            }
            try {
                in.close();
            } catch (final Exception e) {
            }
        } catch (final Exception e) {
            // Mise à vide et fermeture du flux et des entrées en cas d'erreur
            try {
                ois.close();
            } catch (final Exception e1) {
            }
            try {
                in.close();
            } catch (final Exception e1) {
            }
            ois = null;
            in = null;
            // Gestion de l'erreur
            System_Out_Display.addSaveError(e, "dicomStudy.splitVersion " + e.toString()); //$NON-NLS-1$
            return false;
        }

        // Mise à vide des variables
        ois = null;
        in = null;

        return true;
    }

    @Override
    public boolean changeIdAndSave(final String newHeaderPath) {
        if (myElObjects.getUrl() == null) {
            return false;
        }

        // Initialisation variables de lecture et d'écriture
        FileInputStream in = null;
        ObjectInputStream ois = null;
        ObjectOutputStream oos = null;

        byte[] byteCode = null;
        File file = null;
        try {
            try {
                // Ouverture du flux d'écriture
                oos = new ObjectOutputStream(
                        new FileOutputStream(StorageUtilities.getFileFromUrl(newHeaderPath)));
            }
            // Gestion de l'erreur si le flux d'écriture n'a pu être ouvert
            catch (final Exception e) {
                System_Out_Display.addSaveError(e,
                        "dicomStudy.chagenIdAndSave: impossible to open output file:" //$NON-NLS-1$
                                + e.toString());
                oos = null;
                return false;
            }

            // Ouverture du flux de lecture
            try {
                file = StorageUtilities.getFileFromUrl(myElObjects.getUrl());
                in = new SentinelFileInputStream(file);
                ois = openObjectInputStream(in);
            }
            // Gestion de l'erreur pointant sur un fichier compressé
            catch (final Exception e) {
                try {
                    in.close();
                } catch (final Exception e1) {
                }
                if (file == null) {
                    file = StorageUtilities.getFileFromUrl(myElObjects.getUrl());
                }
                in = new SentinelFileInputStream(file);
                ois = openObjectInputStream(new GZIPInputStream(in));
            }
            // Gestion de l'erreur si la version du fichier n'a pu être récupéré
            if ((byteCode = extractMainPart(ois, false)) == null) {
                oos.close();
                oos = null;
                ois = null;
                return false;
            }

            // Écriture de l'id de la version de coded dans l'entête de flux
            oos.writeObject(CODED_VERSION);

            // Ecriture du header du fichier
            ReadDicomAndCompress.writeCodedVersionHeader(oos, myElObjects.getId());

            // Copie des données du fichier dans le flux de sortie
            while (byteCode != null) {

                // The loop writes the null returned at end of stream as a final object before
                // stopping.
                byteCode = extractNextObject(ois, versionOfCoded, false);

                oos.writeObject(byteCode);
            }

        } catch (final Exception e) {
            System_Out_Display.addSaveError(e, "dicomStudy.changeIdAndSave " + e.toString()); //$NON-NLS-1$
            return false;
        } finally {
            // Fermeture des entrées-sorties
            try {
                ois.close();
            } catch (final Exception e) {
            }
            try {
                in.close();
            } catch (final Exception e) {
            }
            ois = null;
            in = null;
            try {
                oos.flush();
                oos.close();
            } catch (final Exception e) {
            }
            oos = null;
        }

        return true;
    }

    @Override
    public void compress(final CompressionDefinition compression) throws Exception {
        // Clearing the URL forces generateCodedVersion to assign the default URL and create the
        // target directory.
        myElObjects.setUrl(null);
        myElObjects.setCreationDate(Calendar.getInstance());
        generateCodedVersion(compression);
    }

    public void setImageInstanceLoader(final ImageInstanceLoader imageInstanceLoader) {
        this.imageInstanceLoader = imageInstanceLoader;
    }

    public ImageInstanceLoader getImageInstanceLoader() {
        return imageInstanceLoader;
    }

    @Override
    public String getDefaultCodedVersion() {
        return CODED_VERSION;
    }

    /**
     * Non supporté pour les objets dicom.
     */
    @Override
    public void createCodecV7(long[] positionOfImages, long positionOfDicomHeaders,
            byte[] compressedDicomHeaders) {
        throw new UnsupportedOperationException("createCodecV7");

    }

    /**
     * Non supporté pour les objets dicom.
     */
    @Override
    public Icodec getCodec() {
        throw new UnsupportedOperationException("getCodec");
    }

}
