/*
 * Represents one image series whose slices are held in the public data list. The series is filled
 * by reading DICOM or colour image files, by adding slices one at a time, or by creating
 * placeholder images. The loaders keep each image's number and slice number equal to its list
 * index and NbSlices equal to the list size, then computeHW derives the series width and height
 * from the loaded images. Derived geometry (bounds, gap between slices, MPR image sets) is cached:
 * the MPR cache is checked against the current list on each lookup. Around this the class opens
 * viewers, manages slice selection, exports, prints image grids, anonymises, edits demographics,
 * and releases everything in finish.
 */
package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.print.Printable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.ChangeDemographicsDialog;
import lorratec.awt.CreatePatientModificationsGUI;
import lorratec.awt.Viewer2DComparator;
import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.db.El2D;
import lorratec.db.ElBundle;
import lorratec.db.ElMM;
import lorratec.db.LinkedElementList;
import lorratec.db.Patient;
import lorratec.db.Person;
import lorratec.db.basicElHeader;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.db.util_2;
import lorratec.entity.tmpTool.DicomStudyPrintFormat;
import lorratec.entity.tmpTool.ExportFormat;
import lorratec.entity.tmpTool.IAnonymisable;
import lorratec.entity.tmpTool.IExportableToFile;
import lorratec.entity.tmpTool.IPrintable;
import lorratec.entity.tmpTool.PublisherException;
import lorratec.generic.AnonymousInfo;
import lorratec.generic.Capabilities;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ViewerURL;
import lorratec.om.DicomImageLoader;
import lorratec.om.Viewer;
import lorratec.om.hangingprotocol.param.HangingProtocolParam;
import lorratec.om.hangingprotocol.sequence.HangingProtocolSequenceService;
import lorratec.om.hangingprotocol.ui.enums.MammoModality;
import lorratec.om.image.export.ImageOutputContainer;
import lorratec.om.image.irm.KeySerieGenerator;
import lorratec.om.image.irm.KeySerieGeneratorFactory;
import lorratec.om.image.irm.KeySerieSequencer;
import lorratec.om.image.layer.StudyLayer;
import lorratec.om.image.layer.StudyLayerList;
import lorratec.om.image.suv.SUVParameters;
import lorratec.util.ArrayUtilities;
import lorratec.util.DicomUtilities;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.Operation;
import lorratec.util.ProgressModel;
import lorratec.util.StorageUtilities;
import lorratec.util.Unit;
import lorratec.util.VectorUtilities;
import lorratec.util.geometry.PatientAxes;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.Rectangle3D;
import lorratec.util.geometry.VoxelPosition3D;
import lorratec.util.memo;
import lorratec.util.properties.PropertiesException;
import lorratec.util.properties.PropertiesObjects;
import lorratec.util.properties.VectorPropertiesAdapter;
import lorratec.util.thisLorratecApplicationCommon;
import lorratec.worklist.WkObject;
import lorratec.worklist.WorklistProvider;

import telvetro.entity.tmas.coloredImage.ColoredImageRoughInfo;
import telvetro.om.image.dynamic.DynamicImageSequenceManager;
import telvetro.video2.utils.VideoToVideo;

/**
 * Fields marked transient are skipped by Java serialization and hold their default values on a
 * deserialised instance, so myCompressor and imageParamNorms are then null.
 */
@SuppressWarnings("serial")
public class dicomStudy extends El2D implements InstantiatedEl, IExportableToFile, IPrintable, DicomOriginated<dicomImage> {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private static final Logger PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_CORE);

    static final long serialVersionUID = -7377637434430312359L;

    /**
     * isVolumicStudy requires at least this many slices, in addition to a modality that
     * DicomUtilities accepts as potentially volumic.
     */
    public static final int MINIMUM_SLICES_4VOLUMIC = 8;
    public static final String INCOMPLETE_IMAGE = "Incomplete image";
    /**
     * Package-private flag set and read through setIsRescaled and isRescaled; being transient, it
     * is false again after deserialisation.
     */
    private transient boolean hasBeenRescaled;

    boolean isRescaled() {
        return hasBeenRescaled;
    }

    void setIsRescaled(boolean rescaled) {
        hasBeenRescaled = rescaled;
    }

    /**
     * Static counter shared by every series, advanced and returned by getIncrement;
     * convertColorTo8Bits_display uses it as a viewer instance id.
     */
    private static int increment;
    /**
     * Slices in display order. The loaders, addThisSliceToStudy and renumberImages keep its size
     * equal to NbSlices, and after those calls each image's number and slice number match its
     * index. Several methods replace the list instance instead of changing it, and the MPR cache
     * detects that by identity.
     */
    public List<dicomImage> data = new Vector<>();

    // A mettre en transient
    private Vector<Viewer> windowInstance = new Vector<>();
    /**
     * Si non null, l'ImageSerie correspond à un ensemble de DocMM
     * (et non à un unique).
     */
    List<DocMM> joinedDocuments;
    /**
     * Registered dicomStudySpy objects. They are added and removed under this series' lock, and
     * dicomStudySpiesStopped polls the list until it is empty.
     */
    private Vector listOfDSS = new Vector();
    /**
     * Built with a back reference to this series. copyFrom passes the source series' coded version
     * into it, and startOfExport calls instantiate on it to load the images.
     */
    private transient DicomStudyCompressor myCompressor = new DicomStudyCompressor(this);
    /**
     * @see ImageParamNorms
     */
    private transient ImageParamNorms imageParamNorms = new ImageParamNorms();
    /**
     * Non-null only between startPerfectView and stopPerfectView; finish calls stopPerfectView.
     */
    private PerfectView perfectView;
    /**
     * Created on first use by getSUVParam, and consulted only when originalStudy is null.
     */
    private SUVParameters mySUVParam;
    //this attribut can take any value, so when a studySelected is dropped, we
    //can see if it has as originalStudy a dicomStudy, then it means that
    //it is an DicomStudy within a studySelected
    private dicomStudy originalStudy;
    /**
     * Starts at -1. It is only stored and read here; copyFrom and clone carry it over to the new
     * series.
     */
    private int targetSize = -1;
    /**
     * Cleared by clearInstantiateVersion; otherwise only set and read through its accessors.
     */
    private DynamicImageSequenceManager dynamicSequenceManager;

    /*
    * Parameters computed and cached for optimization
     */
    private Rectangle3D<VoxelPosition3D> bounds;
    /**
     * Boxed so that null means not yet computed; getGapBetweenSlices fills it on demand. A null
     * computation result is not kept, so it is recomputed on each call until a value is found.
     */
    private transient Float gapBetweenSlices;
    /**
     * Plain flag, only stored and returned by its accessors.
     */
    private boolean calibrated;

    /**
     * Add the dicomWindow instance for this image series.
     * Used to inform dicomWindow that slice can be displayed.
     *
     * @param dw
     */
    public void addWindowInstance(Viewer dw) {
        // The list is recreated if it is null, so adding a viewer never fails on a missing list.
        if (windowInstance == null) {
            windowInstance = new Vector<>();
        }
        // There is no duplicate check: adding the same viewer twice keeps two entries, and
        // removeElement in removeWindowInstance drops only the first.
        windowInstance.addElement(dw);
    }

    /**
     * Remove a dicomWindow instance relative to this image series.
     * The DicomWindow instance is deleted by ImageSeries.finish() (destroy).
     *
     * @param dw
     */
    void removeWindowInstance(Viewer dw) {
        // Null-safe, so removing a viewer when there is no list does nothing.
        if (windowInstance != null) {
            windowInstance.removeElement(dw);
        }
    }

    /**
     * Returns the live list, not a copy. Callers that change it change this series' viewer
     * registrations.
     */
    public Vector<Viewer> getInstance() {
        return windowInstance;
    }

    /**
     * Create a new ImageSeries
     */
    public dicomStudy() {
        // Every new series starts with a TMSTRUCT layer in its StudyLayerList.
        getStudyLayers().createLayer(StudyLayer.LayerType.TMSTRUCT);
    }

    /**
     * Copy all parameters values of ImageSeries "bel" into this instance
     */
    @Override
    public void copyFrom(basicElHeader bel) {
        // The superclass copies the common header fields first. The rest runs only when the source
        // is a dicomStudy.
        super.copyFrom(bel);
        if (bel instanceof dicomStudy) {
            dicomStudy ds = (dicomStudy) bel;
            // clone calls copyFrom on a series whose constructor has already called createLayer
            // for this same layer type.
            getStudyLayers().createLayer(StudyLayer.LayerType.TMSTRUCT);
            if (ds instanceof dicomStudy) {
                dicomStudy study = ds;
                setTargetSize(study.getTargetSize());

                // The joined list is copied here and again inside setJoinedDocuments, so the two
                // series never share one list instance.
                if (study.getJoinedDocuments() != null) {
                    setJoinedDocuments(new ArrayList<DocMM>(study.getJoinedDocuments()));
                }
                // Only the coded version is carried over, and only when both compressors exist and
                // the source's is a DicomStudyCompressor. myCompressor is null on a deserialised
                // instance because it is transient.
                if (myCompressor != null && ds.getCompressor() != null && ds.getCompressor() instanceof DicomStudyCompressor) {
                    myCompressor.setVersionOfCoded(((DicomStudyCompressor) ds.getCompressor()).getInMemoryVersionOfCoded());
                }
            }
        }
    }

    /**
     * Load all DICOM dicomImage
     *
     * @param fns             - file names
     * @param info            - Boolean: display or not message Progression
     * @param loaderInterface
     * @param sortFiles       - sort the files from their DICOM information before loading
     * @return
     */
    public boolean readDicomFiles(String[] fns, boolean info, DicomImageLoader loaderInterface, boolean sortFiles) {
        dicomImage[] di;
        dicomFileManager dfi = null;
        memo m = null;
        try {
            if (info) {
                m = new memo("Reading all Dicom files"); //$NON-NLS-1$
                m.show();
            }
            // Sizes are reset to zero so that the per-file maxima below start fresh.
            this.setXSize(0);
            this.setYSize(0);
            int sliceCounter = 0;

            // fichiers deja lus lors du tri, reutilises ensuite
            Map<String, dicomFile> dicomFiles = new HashMap<>();
            
	    // When sorting, each file is parsed once up front and kept in dicomFiles under its path,
	    // so the loading loop can reuse the parsed object instead of opening the file again.
	    // Without sorting, the map stays empty and each file gets a new dicomFileManager.
	    if (sortFiles) {
		for (String fn : fns) {
		    dicomFile file = new dicomFile(new File(fn), true);
		    dicomFiles.put(fn, file);
		}
		Collection<dicomFile> toBeSorted = dicomFiles.values();
		// The order comes from DicomUtilities.sortDicomImageInformation. fns is rebuilt from each
		// file's original name; if that name differs from the path given, the later map lookup
		// misses and the file is opened again.
		List<dicomFile> sorted = DicomUtilities.sortDicomImageInformation(toBeSorted);

		String [] sortedFileNames = new String [sorted.size()];
		for (int i = 0; i <sorted.size(); i++) {
		    dicomFile file = sorted.get(i);
		    sortedFileNames [i] = file.getOriginalFileName();
		}
		fns = sortedFileNames;
	    }

            // With an empty array the loop is skipped and dfi stays null, so the header reads
            // below throw and the outer catch returns false.
            int numberOfFiles = fns.length;

	    for (int i = 0; i < numberOfFiles; i++) {
		if (loaderInterface != null) {
		    // Progress is reported before each file as an integer percentage: with 4 files the
		    // loader sees 0, 25, 50 and 75, and never 100.
		    loaderInterface.slicePercentageChanged((i * 100) / numberOfFiles);
		}
		String filename = fns[i];

                dicomFile parsedFile = dicomFiles.get(filename);

                if (parsedFile != null) {
                    dfi = parsedFile.getDicomFileManager(true);
                }
                else {
                    dfi = new dicomFileManager(filename, true);
		}


		if (info) {
		    m.name("Slice number " + (i + 1) + "/" + numberOfFiles, "... " + "DICOM 3.0 Importation");
		}
		// The running width and height become the maximum over every file read so far.
		this.setXSize(Math.max(this.getXSize(), dfi.getWidth()));
		this.setYSize(Math.max(this.getYSize(), dfi.getHeight()));
		// getPicture receives this series and the running slice counter. A single file can yield
		// several images, and the counter advances by the number returned, so the next file's
		// images are numbered after them. data is not filled in this method: the sort below works
		// on whatever the loader put into it.
		di = dfi.getPicture(false, loaderInterface, this, sliceCounter);
		// A null array stops the whole load with false; the finally block still disposes the
		// progress window.
		if (di == null) {
		    LOGGER.error("getPicture return null "); 
		    return false;
		}

                sliceCounter += di.length;
	    }
            
            if (m != null) {
                m.dispose();
            }
            
            // computeHW walks getNbSlices() entries, and NbSlices is only updated on the next
            // line, so it runs with the count set before this call.
            computeHW();
            
	    this.setNbSlices(sliceCounter);
            // After every file is read, the images are sorted again and renumbered, so index,
            // number and slice number agree from 0 upward. data is replaced by the sorted list
            // instance, which also makes the MPR cache recompute on its next lookup.
            List<dicomImage> sorted = DicomUtilities.sortDicomImageInformation(data);
            
            for (int i = 0; i < sorted.size(); i++) {
                dicomImage image = sorted.get(i);
                image.slicepar.setSliceNumber(i);
                image.number = i;
	    }
            this.data = sorted;
	    
	    try {
		// Series header fields are taken from the last file's manager only, because dfi holds the
		// manager of the final iteration. A failure to read this value is logged and does not stop
		// the load.
		this.setExamIndex(dfi.getDicomHeader().getTLV(524368).getValueAsString());
	    } catch (Exception e) {
		LOGGER.error("exam index exception " + e.getMessage(), e); 
	    }
            
            // The first Patient argument is a header value with accents stripped by
            // WorklistProvider.supressAccent. The identifiers come from extractPersonIdentifiers
            // on the same header.
            this.setPatient(new Patient(WorklistProvider.supressAccent(dfi.getDicomHeader().getTLV(1048592).getValueAsString()),
                    dfi.getDicomHeader().extractPersonIdentifiers(),
                    null));

	    // Modality and exam type are set without an empty check, so a blank header value replaces
	    // the current one.
	    this.setModality(dfi.getDicomHeader().getTLV(524384).getValueAsString());
	    this.setExamType(dfi.getDicomHeader().getTLV(1572885).getValueAsString());
            
	    // The first tag is preferred, trimmed; the second tag, untrimmed, is used only when the
	    // first is empty. That second tag is also the one stored as the study description below.
	    if (!dfi.getDicomHeader().getTLV(1589248).getValueAsString().isEmpty()) {
                this.setExamOrientation(dfi.getDicomHeader().getTLV(1589248).getValueAsString().trim());
            } else if(!dfi.getDicomHeader().getTLV(528432).getValueAsString().isEmpty()) {
                this.setExamOrientation(dfi.getDicomHeader().getTLV(528432).getValueAsString());
            }

            // These UIDs and descriptions are written only when the header value is non-empty, so
            // values already set on the series survive a blank header.
            if (!dfi.getDicomHeader().getTLV(2097165).getValueAsString().isEmpty()) {
               this.setStudyInstanceUID(dfi.getDicomHeader().getTLV(2097165).getValueAsString());
            }
            if (!dfi.getDicomHeader().getTLV(2097166).getValueAsString().isEmpty()) {
               this.setSeriesInstanceUID(dfi.getDicomHeader().getTLV(2097166).getValueAsString());
            }
	    if (!dfi.getDicomHeader().getTLV(528446).getValueAsString().isEmpty()) {
               this.setSeriesDescription(dfi.getDicomHeader().getTLV(528446).getValueAsString());
            }
            if (!dfi.getDicomHeader().getTLV(528432).getValueAsString().isEmpty()) {
               this.setStudyDescription(dfi.getDicomHeader().getTLV(528432).getValueAsString());
            }
	    try {
		// An unparseable date is ignored, and the acquisition date keeps its previous value.
		this.setAcquisitionDate(util_2.getCalendarFromString(dfi.getDicomHeader().getTLV(524320).getValueAsString(), 0));
	    } catch (Exception ex) {
				 
	    }

            return true;
        } catch (Exception | Error e) {
            // Errors are caught as well as exceptions, so for example an OutOfMemoryError while
            // loading yields false instead of propagating.
            LOGGER.error(e.getMessage(), e); 
            return false;
        }
        finally {
            if (m != null) {
                m.dispose();
            }
	}
    }

    /**
     * Wraps each path in a ColoredImageRoughInfo that holds only the real name, with no comment,
     * rotation or video info. It passes null for the study UID.
     */
    public boolean readColorFiles(String[] fns, boolean info) {
       List<ColoredImageRoughInfo> roughInfos = new ArrayList<>();
       for (String fn : fns) {
          ColoredImageRoughInfo roughInfo = new ColoredImageRoughInfo();
          roughInfo.setRealName(fn);
          roughInfos.add(roughInfo);
       }
       return readColorFiles(roughInfos, info, null);
    }
    
    /**
     * Passes a null series UID to the full overload.
     */
    boolean readColorFiles(List<ColoredImageRoughInfo> roughInfos, boolean info, String studyUID) {
       return readColorFiles(roughInfos, info, studyUID, null);
    }

    /**
     * <p>Lit un ensemble de fichiers images couleur et les charge en tant que
     * dicomStudy.</p>
     *
     * @param roughInfos    fichiers images couleur
     * @param info          affiche la progression
     * @param studyUID      Study Instance UID a utiliser
     * @param seriesUID     Series Instance UID a utiliser
     * @return
     */
    public boolean readColorFiles(List<ColoredImageRoughInfo> roughInfos, boolean info, String studyUID, String seriesUID) {
       // NbSlices is first set to the number of inputs so that it bounds the loop. After the loop
       // it is set again to the number of images actually added.
       setNbSlices(roughInfos.size());

       memo m = null;
       try {
          if (info) {
             m = new memo(Language.translate("Reading all colored images")); //$NON-NLS-1$
             m.show();
          }
          Dimension limitedDim = null;
          try {
             // The property holds two integers separated by a comma or a space; for example "1024,
             // 768" limits images to 1024 by 768. Any failure, including a missing property or a
             // missing second token, is logged, and the images then load without a limit.
             String value = thisLorratecApplication.getProperties("reduceColorImageDimension");
             if (!value.trim().isEmpty()) { //$NON-NLS-1$
                StringTokenizer st = new StringTokenizer(value, ", "); //$NON-NLS-1$
                int maxWidth = Integer.parseInt(st.nextToken());
                int maxHeight = Integer.parseInt(st.nextToken());
                limitedDim = new Dimension(maxWidth, maxHeight);
             }
          } catch (Throwable e) {
             LOGGER.error("Could not set limited image size: check value of reduceColorImageDimension parameter", e); //$NON-NLS-1$
          }
          for (int i = 0; i < getNbSlices(); i++) {
             ColoredImageRoughInfo roughInfo = roughInfos.get(i);
             // Each image is created from its file path, with the optional size limit, the comment
             // and the rotation angle.
             dicomImage di = ImageUtilities.createRGBDicomImage(roughInfo.getRealName(), limitedDim, roughInfo.getComment(), roughInfo.getRotateAngle());
             // Video entries get a video file and frame count. An "mpeg2video" codec keeps the
             // original file; any other codec gets the result of VideoToVideo.toMPEG2 on the
             // file's absolute path.
             if (roughInfo.getVideoInfo() != null) {
                if (!"mpeg2video".equals(roughInfo.getVideoInfo().getCodec().getName())) {
                   di.setVideoFile(VideoToVideo.toMPEG2(roughInfo.getFile().getAbsolutePath()));
                } else {
                   di.setVideoFile(roughInfo.getFile());
                }
                di.setVideoFrameCount(roughInfo.getNumberOfInternalImages());
             }
             if (info) {
                m.name(Language.translate("Slice index")  //$NON-NLS-1$
                   + " " + (i + 1) + "/" + getNbSlices(), "... " + Language.translate("Color Image Importation")); //$NON-NLS-1$ //$NON-NLS-2$
             }
             // A null image stops the loop. Images read so far are kept, and NbSlices is reduced
             // to their count after the loop.
             if (di == null) {
                break;
             }
             di.number = i;
             di.slicepar.setSliceNumber(i);
             di.setDicomStudy(this);
             data.add(di);
          }
          setNbSlices(data.size());

          // Numbers and UIDs are assigned only after every image is added, using the UIDs given by
          // the caller.
          createDicomNumbersAndUids(studyUID, seriesUID);
       } finally {
          // The progress window is disposed even when reading throws. computeHW and the true
          // result are reached only when no exception occurs; an exception propagates to the
          // caller.
          if (m != null) {
             m.dispose();
          }
       }
       computeHW();
       return true;
	}

    @Override
    public void fillBlankPicture() {
        dicomImage di = null;

        // Does nothing when images already exist. Otherwise it fills data with NbSlices
        // placeholder images from createPseudoDicomImage, each linked back to this series. With
        // NbSlices at 0 and data null, data stays null.
        if (this.data != null && !this.data.isEmpty()) {
            return;
        }

        int slices = this.getNbSlices();
        if (this.data == null && slices > 0) {
            this.data = new Vector<>();
        }
        for (int i = 0; i < slices; i++) {
            di = dicomImage.createPseudoDicomImage(i);
            di.setDicomStudy(this);
            this.data.add(di);
        }
    }

    /**
     * Add dicomImage instance di to the existing slice ImageSeries
     *
     * @param di
     * @return
     */
    public boolean addThisSliceToStudy(DicomInstance di) {
        // Appends at the end: num equal to the current size grows the list by one slot.
        return addThisSliceToStudy(di, data.size());
    }

    @Override
    public boolean addThisSliceToStudy(DicomInstance din, int num) {
        // isFinalStudy true means the added image is fully initialised and linked.
        return addThisSliceToStudy(din, num, true);
    }

    /**
     * Holds the MPR image sets computed for a series, together with a fingerprint of the data list
     * they were computed from: the list instance, its size, and the images at the first, last and
     * (size-1)/3 positions. A lookup reuses the sets only if all five still match by identity.
     * Replacing the list, changing its size or swapping one of those three images triggers a
     * recompute. A change at any other position, with the same size, does not.
     */
    private static class MprDicomImagesCache {

        private List<dicomImage[]> mprDicomImages;

        // utilise pour verifier le cache
        private List<dicomImage> treatedData;
        private int treatedDataLength = -1;
        private dicomImage treatedDataFirstImage;
        private dicomImage treatedDataLastImage;
        private dicomImage treatedDataMiddleImage;

        /**
         * Records the sets together with the fingerprint of the series' current data. When data is
         * null nothing is stored, and any previous sets are kept.
         */
        public synchronized void setMprDicomImages(List<dicomImage[]> mprDicomImages, dicomStudy dicomStudy) {
            List<dicomImage> data = dicomStudy.data;
            if (data != null) {
                this.mprDicomImages = mprDicomImages;

                this.treatedData = data;
                this.treatedDataLength = data.size();
                this.treatedDataFirstImage = data.isEmpty() ? null : data.get(0);
                this.treatedDataLastImage = data.isEmpty() ? null : data.get(data.size() - 1);
                // The middle sample is taken at (size-1)/3; for example, with 10 images it is the
                // image at index 3.
                this.treatedDataMiddleImage = data.isEmpty() ? null : data.get((data.size() - 1) / 3);
            }
        }

        /**
         * Returns the cached sets when the fingerprint matches; otherwise it recomputes them with
         * DicomUtilities.computeMprDicomImagesSets and stores them. An empty data list always
         * recomputes, and with null data the new result is not stored, so the previously held sets
         * are returned. Synchronized with setMprDicomImages on the cache object, so concurrent
         * lookups compute one at a time.
         */
        public synchronized List<dicomImage[]> getMprDicomImages(dicomStudy dicomStudy) {
            // on regarde si l'un des attributs a change
            List<dicomImage> data = dicomStudy.data;
            if (data != null && !data.isEmpty()
                    && mprDicomImages != null
                    && treatedData == data  // meme instance de liste
                    && treatedDataLength == data.size() // taille identique
                    && treatedDataFirstImage == data.get(0)
                    && treatedDataLastImage == data.get(data.size() - 1)
                    && treatedDataMiddleImage == data.get((data.size() - 1) / 3)) {

                return mprDicomImages;
            } else { // a changé, il est invalide
                List<dicomImage[]> images = DicomUtilities.computeMprDicomImagesSets(dicomStudy);
                setMprDicomImages(images, dicomStudy);
                return mprDicomImages;
            }
        }

        /**
         * Only the sets are cleared and the fingerprint stays, but the null check on
         * mprDicomImages forces a recompute on the next lookup.
         */
        public void invalidate() {
            mprDicomImages = null;
        }

        /**
         * RAZ des refs aux dicomImages car elles servent de cle dans la recherche d'un createur particulier
         * Doit etre appellee quand on fait notre destroy
         */
        public void clearMemory() {
            // The treatedData list reference is kept; only the image references and the sets are
            // dropped, so the next lookup recomputes.
            mprDicomImages = null;
            treatedDataFirstImage = null;
            treatedDataLastImage = null;
            treatedDataMiddleImage = null;
        }

    }

    /**
     * One cache per series; recomputeMprImages clears its mprDicomImages field directly.
     */
    private MprDicomImagesCache mprDicomImagesCache = new MprDicomImagesCache();
    /**
     * path to the video file
     */
    private transient String videoFilePath;

    /**
     * Add dicomImage instance din to the existing slice ImageSeries in position num.
     */
    @Override
    public boolean addThisSliceToStudy(DicomInstance din, int num, boolean isFinalStudy) {
        // Only dicomImage instances can be stored. Any other DicomInstance is refused with false,
        // and the series is left unchanged.
        if (!(din instanceof dicomImage)) {
            return false;
        }

        // Growing and storing happen under this series' monitor, the same lock that killChildren
        // and the spy methods hold.
        synchronized (this) {
            dicomImage di = (dicomImage) din;

            // When num is at or past the end, placeholders fill every slot up to num, so that
            // set() below has a valid index. For example, size 3 and num 5 add placeholders at 3,
            // 4 and 5, and NbSlices becomes 6.
            if (num >= data.size()) {
                for (int i = data.size(); i <= num; i++) {
                    dicomImage diTemp;
                    diTemp = dicomImage.createPseudoDicomImage(i);
                    data.add(diTemp);
                }
                setNbSlices(num + 1);
            }
            // The image replaces whatever was at num, placeholder or real image.
            data.set(num, di);
            // For a study that is not final, the image is stored but not numbered, linked or
            // initialised, and false is returned even though the image was placed.
            if (!isFinalStudy) {
                return false;
            }
            di.number = num;

            di.getSliceParam().setSliceNumber(num);
            di.setDicomStudy(this);

            // Parameters and pixel spacing are initialised before the series norms apply their
            // offsets to the new image.
            di.forceInitializeParam();
            di.initPixelSpacing();
            /*
         * Calcul et application des paramètres standars pour luminanc et contraste si l'image vient de s'ajouter à l'existant.
             */
            getImageParamNorms().setOffsets(di);
            // State 3 is kept; any other state is reset to 0.
            if (di.getState() != 3) {
                di.setState(0);
            }
            // Image layers are rebuilt from this series' layers last, after the image has been
            // linked to the series.
            di.getImageLayers().setImageLayers(this);
            return true;
        }
    }
	    


    /**
     * Unselect all slices
     */
    public void clearSelection() {
        // Loops up to NbSlices, not data.size(), so it relies on the two being equal.
        for (int i = 0; i < getNbSlices(); i++) {
            data.get(i).setSelected(false);
        }
    }

    /**
     * select /unselect Dicom image (number j)
     *
     * @param j
     * @param what
     */
    public void select(int j, boolean what) {
        // Matches each image's number field, not its index, and applies to every image that
        // carries that number.
        for (int i = 0; i < getNbSlices(); i++) {
            dicomImage di = data.get(i);
            if (di.number == j) {
                di.setSelected(what);
            }
        }
    }

    /**
     * Select all Dicom images
     */
    public void selectAll() {
        for (int i = 0; i < getNbSlices(); i++) {
            data.get(i).setSelected(true);
        }
    }

    /**
     * Ask if dicom image number i is selected
     *
     * @param i
     * @return
     */
    public boolean isSelected(int i) {
        // Indexed by list position, unlike select, which matches the number field.
        return data.get(i).isSelected();
    }

    /**
     * Return the vector of selected Dicom images
     *
     * @return
     */
    public Vector<dicomImage> getSelectedImages() {
        Vector<dicomImage> result = new Vector<>();
        // Iterates up to data.size(), so unlike clearSelection it stays inside the list even if
        // NbSlices differs.
        if (data == null) {
            return result;
        }
        for (int i = 0; i < data.size(); i++) {
            if (isSelected(i)) {
                result.add(data.get(i));
            }
        }
        return result;
    }

    /**
     * Return a copy of images vector
     *
     * @return
     */
    public Vector<dicomImage> getImages() {
        // Shallow copy: a new Vector that holds the same image objects.
        return new Vector<>(data);
    }

    public dicomImage getDicomImage(int sliceNb) {
        // A negative or out-of-range index, or a null list, returns null instead of throwing.
        if (getData() != null && sliceNb >= 0 && sliceNb < getData().size()) {
            return getData().get(sliceNb);
        }
        return null;
    }

    //*****************************************
    // Etendue totale des données
    //C'est un ecube reduit aux slices existantes ( c-a-d si on a pas
    // des slices contiguüe depuis zéro, l'ecube est limité à la premières
    // slices)
    public boolean containsWithinBounds(PatientPosition3D position) {
        // The position is converted to voxel coordinates relative to the first non-scout image, or
        // to the first image when every image is a scout. getBounds uses the same reference image,
        // so both values are in one coordinate frame.
        dicomImage firstImage = DicomUtilities.getFirstNonScoutImage(data);
        return getBounds().contains((firstImage != null ? firstImage : data.get(0)).computeImageVoxelPosition(position));
    }

    /**
     * bounds contenant toutes les images de la série.
     * cequi signifie que la slice n'occupe que la moitié. reste à revoir si cela ne
     * pose pas de soucis, notament avec les MIP
     *
     * @return
     */
    public Rectangle3D<VoxelPosition3D> getBounds() {
        // Computed once and kept in bounds. bounds is assigned nowhere else, so later changes to
        // the images do not change the returned box.
        if (bounds == null) {
            VoxelPosition3D lowerBound = new VoxelPosition3D(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
            VoxelPosition3D upperBound = new VoxelPosition3D(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
            Float gap = getGapBetweenSlices();
            // With no gap or no images, an inverted box from +infinity to -infinity is returned
            // without being cached, so the computation is tried again on the next call.
            if (gap == null || data.isEmpty()) {
                return new Rectangle3D<>(lowerBound, upperBound);
            }

            // Scout images are skipped as long as at least one non-scout image exists. If every
            // image is a scout, all images are used, with the first as the reference.
            dicomImage firstImage = null;
            firstImage = DicomUtilities.getFirstNonScoutImage(data);
            boolean nonScoutFound = (firstImage != null);
            if (!nonScoutFound) {
                firstImage = data.get(0);
            }

            // data is replaced by a new ArrayList copy of itself before the loop. Because the MPR
            // cache compares list identity, its next lookup recomputes.
            data = new ArrayList<>(data);
            for (dicomImage image : data) {
                if (nonScoutFound && DicomUtilities.isScoutImage(image)) {
                    continue;
                }

                // Each image's origin is expressed in the reference image's voxel frame. X and Y
                // extend from the origin by the image's final width and height, while Z is padded
                // by half the slice gap on each side. For example, origins at z 0 and 10 with a
                // gap of 5 give a Z range from -2.5 to 12.5.
                PatientPosition3D patientPosition = image.getPatientAxes().getOrigin();
                VoxelPosition3D voxelPosition = firstImage.computeImageVoxelPosition(patientPosition);
                if (lowerBound.getX() > voxelPosition.getX()) {
                    lowerBound.setX(voxelPosition.getX());
                }
                if (lowerBound.getY() > voxelPosition.getY()) {
                    lowerBound.setY(voxelPosition.getY());
                }
                if (lowerBound.getZ() > voxelPosition.getZ() - gap / 2) {
                    lowerBound.setZ(voxelPosition.getZ() - gap / 2);
                }
                if (upperBound.getX() < voxelPosition.getX() + image.getFinalWidth()) {
                    upperBound.setX(voxelPosition.getX() + image.getFinalWidth());
                }
                if (upperBound.getY() < voxelPosition.getY() + image.getFinalHeight()) {
                    upperBound.setY(voxelPosition.getY() + image.getFinalHeight());
                }
                if (upperBound.getZ() < voxelPosition.getZ() + gap / 2) {
                    upperBound.setZ(voxelPosition.getZ() + gap / 2);
                }

            }
            bounds = new Rectangle3D<>(lowerBound, upperBound);
        }
        return bounds;
    }

    /**
     * Invert the selection state of all Dicom images
     */
    public void revertSelection() {
        for (int i = 0; i < getNbSlices(); i++) {
            data.get(i).setSelected(!data.get(i).isSelected());
        }
    }

    @Override
    public boolean playIt(ViewerURL v) {
        // Delegates with an empty anchor name.
        return playIt(v, "");
    }

    @Override
    public boolean playIt(ViewerURL v, String name) {
        // True when a viewer was created; the viewer itself is not returned.
        return playItOverview(v, name, null) == null ? false : true;
    }

    // v:          destination
    // name:       nom de l'ancre referenceBrowser
    public Viewer playItOverview(ViewerURL viewerURL, String name, ImageWindowParam imageWindowParam, boolean serieAlreadyLoaded) {
        // Without display parameters, DisplayLayoutManager finds and applies a layout for this
        // series.
        ImageWindowParam iwp = imageWindowParam;
        if (iwp == null) {
            iwp = DisplayLayoutManager.getInstance().findAndApplyDisplay(this);
        } else {
            // A hanging protocol parameter that forces preview slot bounds keeps the layout found
            // for this series, but takes the caller's window position, size and coordinate mode,
            // limited to that size on one screen without maximal space use. The caller's viewer
            // type and layout are copied only when it also forces the layout slot. The result is
            // wrapped again as a HangingProtocolParam. Any other non-null parameter is used as
            // given.
            if (imageWindowParam instanceof HangingProtocolParam && ((HangingProtocolParam) imageWindowParam).isForceViewerBoundsToAPreviewDispositionSlot()) {
                iwp = DisplayLayoutManager.getInstance().findAndApplyDisplay(this);
                iwp.setOffSetWindow(imageWindowParam.getOffsetPosition());
                iwp.setWindowDimension(imageWindowParam.getWindowDimension());
                iwp.setAbsoluteCoordinatesXY(imageWindowParam.isAbsoluteCoordinatesXY());
                iwp.setUseWindowDimension(true);
                iwp.setUseAllScreens(false);
                iwp.setMaximalSpaceUse(false);
                if (((HangingProtocolParam) imageWindowParam).isForceViewerLayoutToAPreviewDispositionSlot()) {
                    iwp.setViewerType(imageWindowParam.getViewerType());
                    iwp.setViewerLayout(imageWindowParam.getViewerLayout());
                }
                iwp = new HangingProtocolParam(iwp);
            }
        }
        // The viewer is built for a DisplayedStudy that pairs this series with the chosen
        // parameters. A null viewer skips all window handling, and null is returned.
        Viewer iw = DicomStudyViewer.createViewer(new DisplayedStudy(this, iwp), serieAlreadyLoaded);
        if (iw != null) {
            iw.setURL(viewerURL);
            if (iw instanceof ImageWindow) {
                ((ImageWindow) iw).createContinuousViewers();
            }

            // Every other viewer of the same document is brought to front first and the new viewer
            // last, so the new one ends up in front of the others.
            List<Viewer> viewers = ViewerManager.getViewerListForDoc(getId(), false);
            for (Viewer viewer : viewers) {
                if (viewer == iw) {
                    continue;
                }
                viewer.setToFront(Viewer.ToFrontPolicy.START);
            }

            iw.setToFront(Viewer.ToFrontPolicy.START);
            // Windows are rearranged only when the auto arrange property is on and
            // ViewerManager.numberOfDm() is positive.
            if (DisplayOptimizer.getAutoArrangeProperty() && ViewerManager.numberOfDm() > 0) {
                ViewerManager.getReferenceBrowser().arrangeWindows();
            }
        }
        return iw;
    }

    public Viewer playItOverview(ViewerURL viewerURL, String name, ImageWindowParam imageWindowParam) {
        return playItOverview(viewerURL, name, imageWindowParam, false);
    }

    /**
     * Increment and return the increment value
     *
     * @return
     */
    public static int getIncrement() {
        // Pre-increment, so the first call returns 1.
        return ++increment;
    }

    /**
     * Compute the image dimension by checking each image size of the series
     */
    public void computeHW() {
        // Starts at -1, so if there are no images, or every image has state 2, XSize and YSize are
        // left unchanged. For example, images of 512x512 and 256x600 give width 512 and height
        // 600.
        int height = -1;
        int width = -1;
        for (int i = 0; i < getNbSlices(); i++) {
            dicomImage di = data.get(i);

            if (di.getState() != 2) {
                height = Math.max(di.getHeight(), height);
                width = Math.max(di.getWidth(), width);
            }
        }
        if (height != -1 && width != -1) {
            setXSize(width);
            setYSize(height);
        }
    }

    /**
     * Return the Patient infos for this DICOM image series<br/>
     * and suplly missing patient info (e.g sex) retreived from the dicomHeader
     *
     * @return
     */
    @Override
    public Patient getPatient() {
        // The superclass patient is returned, but when its sex has the DICOM equivalent "O", the
        // sex is replaced from the first image's header. Reading therefore changes the shared
        // Patient object.
        Patient thPatient = super.getPatient();
        if (thPatient != null && thPatient.getSex() != null && "O".equals(thPatient.getSex().getDicomEquivalent()) && data != null && !data.isEmpty() && data.get(0) != null) {
            dicomImage image = data.get(0);
            if (image.getDicomHeader() != null) {
                thPatient.setSex(Person.PersonSex.getSexFromDicomEquivalent(image.getDicomHeader().getTLV(1048640).getString()));
            }
        }
        return thPatient;
    }

    @Override
    public boolean clearInstantiateVersion(){
	// Defaults to killing the children as well.
	return clearInstantiateVersion(true);
    }

    /**
     * clear the instance version of this experiment study.
     *
     * @return
     */
    public boolean clearInstantiateVersion(boolean killChildren) {
        // Afterwards data is null, so methods that walk data, such as selectAll or computeHW, need
        // it filled again before use.
        if (killChildren) {
            killChildren();
        }
        data.clear();
        data = null;
        dynamicSequenceManager = null;
        return true;
    }

    /**
     * Downsample by afactor of 2 (one quarter of memory required) by default
     */
    public void downsample() {
	// Each image is downsampled by 2 in place, and computeHW then refreshes the series size from
	// the reduced images.
	for (dicomImage image : data) {
            image.downsample(2);
	}
	computeHW();
    }

    public void invert(int ie) {
        // Only the slice parameters at that index change; an index out of range throws from the
        // list access.
        dicomImage di = data.get(ie);
        di.getSliceParam().invertColor();
    }

    /**
     * Called at the end of bookmarking process<br/>
     * Destroy all element of this ImageSeries
     */
    @Override
    public void finish() {
        // The superclass finishes first. Then any original study this series was derived from is
        // finished too, so finishing a derived series also finishes its source.
        super.finish();

        if (originalStudy != null) {
            originalStudy.finish();
        }
        
        if (joinedDocuments != null) {
            // The joined list is cleared in place. setJoinedDocuments always stores a copy, so
            // other series keep their own lists.
            joinedDocuments.clear();
        }

        // Image references in the MPR cache are dropped before the children are killed and the
        // viewers disposed.
        this.mprDicomImagesCache.clearMemory();

        killChildren();

        // Every registered viewer is disposed, then the list is emptied.
        if (windowInstance != null) {
            for (int i = 0; i < windowInstance.size(); i++) {
                Viewer v = windowInstance.elementAt(i);
                v.dispose();
            }
            windowInstance.removeAllElements();
        }

        // data is emptied but kept, unlike clearInstantiateVersion, which sets it to null.
        if (data != null) {
            data.clear();
        }

        // Finishes the compressor; stopPerfectView then stops any running PerfectView and repaints
        // the slice viewers.
        myCompressor.finish();

        stopPerfectView();
	}

    /**
     * converti les images en couleurs en images grises
     */
    void convertColorTo8Bits() {
        // Each image is converted in place by ImageUtilities.convertTo8Bits.
        for (dicomImage image : data) {
            ImageUtilities.convertTo8Bits(image);
        }
    }

    public boolean convertColorTo8Bits_display() {
        // Children are killed before the conversion, and a new viewer is opened after it. The
        // viewer label combines the document name, this series' index in its document's element
        // list and a fresh increment; for example, document "X", element 2 and increment 7 give "X
        // me 2 (n°7)". True is returned whatever playIt reports.
        killChildren();
        convertColorTo8Bits();

        String inst = String.valueOf(dicomStudy.getIncrement());
        int num = getDmRef().getElementsVector().indexOf(this);
        ViewerURL v = new ViewerURL(thisLorratecApplication.getName(), getDmRef().getId(), getId(), inst, getDmRef().getName() + " me " + num + " (n°" + inst + ")"); //$NON-NLS-1$ //$NON-NLS-2$
        playIt(v);
        return true;
    }

    /**
     * Call the superclass to kill all children links.
     * If the auto arrange property is set and some viewers
     * remain, arrange the reference browser windows.
     */
    @Override
    public synchronized boolean killChildren() {
        boolean result = super.killChildren();

        if (DisplayOptimizer.getAutoArrangeProperty()) {
            List<Viewer> view = ViewerManager.getViewerList();
            if (!view.isEmpty()) {
                ViewerManager.getReferenceBrowser().arrangeWindows();
            }
        }
        return result;
    }

    /**
     * Invert slice Order
     */
    public void upsideDown() {
        // Builds a new Vector in reverse order and renumbers each image to its new index; with 3
        // images, the old last becomes 0 and the old first becomes 2. The MPR cache is cleared
        // because its sets follow slice order; the replaced list would also fail its identity
        // check.
        List<dicomImage> temp = data;
        data = new Vector<>();
        for (int i = temp.size() - 1; i >= 0; i--) {
            data.add(temp.get(i));
            temp.get(i).slicepar.setSliceNumber(data.size() - 1);
            temp.get(i).number = data.size() - 1;
        }
        mprDicomImagesCache.invalidate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCategory() {
        return "study";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getPropertyValue(int[] propertyDescription, int position) throws PropertiesException {
        // The property path is an int array read from position onward. Reaching its end returns
        // this series itself. A leading code 1 is skipped as a prefix, and a path that ends right
        // after it is rejected with a PropertiesException. Codes that the switch does not handle
        // go to the superclass at the same position.
        if (position == propertyDescription.length) {
            return this;
        }
        if (propertyDescription[position] == 1) {
            position++;
            if (position >= propertyDescription.length) {
                throw new PropertiesException("dicomStudy", propertyDescription);
            }
        }
        switch (propertyDescription[position]) {
            case 122:
                // The sub-elements are the images, so the rest of the path is resolved on them
                // through a VectorPropertiesAdapter.
                return new VectorPropertiesAdapter(getSubElements()).getPropertyValue(propertyDescription, position + 1);
            case 123:
                return (int) (getNbSlices());
            case 128:
                return getCategory();
            case 140:
                if (data != null && !data.isEmpty()) {
                    // The rest of the path is resolved on the first image only; an empty or null
                    // list gives null.
                    return data.get(0).getPropertyValue(propertyDescription, position + 1);
                }
                return null;
            case 144:
                return getSeriesInstanceUID();
            case 167: {
                // Blank names are dropped. A single remaining name is returned as it is; several
                // are joined in brackets, so A and B give "[A][B]"; and when none remain, the
                // result is an empty string.
                List<String> indexes = getIndexNamesOfImages();
                if (indexes != null) {
                    // filter empty indexname
                    indexes = indexes.stream().filter(currentIndex -> StringUtils.isNotBlank(currentIndex)).collect(Collectors.toList());
                }
                if (indexes == null) {
                    return null;
                }
                String result = "";
                if (indexes.size() == 1) {
                    result = indexes.get(0);
                } else {
                    for (String index : indexes) {
                        result += "[" + index + "]";
                    }

                }
                return result;
            }
	    case 197:{
		    // A Boolean result becomes 1 or 0, and null passes through unchanged.
		    Boolean result = isCurrentStudy();
		    if (result != null)
			return result ? 1 : 0;
		    return result;		    
	    }	
			
            case 403:
                return (int) (getXSize());
            case 404:
                return (int) (getYSize());
            case 405:
                // The larger of the two sizes; for example, 512 for 512x256.
                return Math.max(getXSize(), getYSize());
            default:
                return super.getPropertyValue(propertyDescription, position);
        }
    }

    public Boolean isCurrentStudy(){
	// Compares this series' study identifier with one built from the first document of the current
	// hanging protocol sequence. No current documents means false.
	List<DocMM> docsForCurrentHp = HangingProtocolSequenceService.getInstance().getCurrentStudy();
	if (docsForCurrentHp == null || docsForCurrentHp.isEmpty()) 
	    return false;
	    
	Boolean result = null;
	ElMM.StudyIdentifier todayIdentifier = new ElMM.StudyIdentifier(docsForCurrentHp.get(0));
	result = getStudyIdentifier().equals(todayIdentifier);
	return result;

    }

    /**
     * Names come from this series when no documents are joined, or otherwise from each joined
     * document without duplicates. If that yields nothing, every image's indexing name is
     * collected, duplicates and nulls included. Null is returned only when that also yields
     * nothing.
     */
    List<String> getIndexNamesOfImages() {
        List<String> result = new ArrayList<>();
        if (this.getJoinedDocuments() == null) {
            if (getIndexName() != null && !getIndexName().isEmpty()) {
                result.add(getIndexName());
            }
        } else {
            for (DocMM doc : getJoinedDocuments()) {
                String name = doc.getIndexname();
                if (!result.contains(name)) {
                    result.add(name);
                }
            }
        }
        if (result.isEmpty()) {
            // on demande aux images car la premiere n'a pas forcement le nom
            for (dicomImage di : this.data) {
                String name = di.getIndexingName();
                result.add(name);
            }
        }
        if (result.isEmpty()) {
            return null;
        }
        return result;
    }

    /**
     * {@inheritDoc}<br>
     * Appelle {@link dicomImage#export(File, lorratec.entity.tmpTool.ExportFormat, java.util.Hashtable)}
     * si format JpegPreviewExportFormat.
     *
     */
    @Override
    public Vector<String> export(File targetFile, ExportFormat exportFormat, Hashtable context) throws PublisherException, IOException {
        // The preview image choice picks the first slice for 0, the last for 1 and slice size/2
        // for 2; any other value falls back to the first. With 9 slices, those are indexes 0, 8
        // and 4.
        if (exportFormat instanceof JpegPreviewExportFormat) {
            JpegPreviewExportFormat format = (JpegPreviewExportFormat) exportFormat;
            int index = 0;
            if (format.getPreviewImage() == 0) {
                index = 0;
            } else if (format.getPreviewImage() == 1) {
                index = data.size() - 1;
            } else if (format.getPreviewImage() == 2) {
                index = data.size() / 2;
            }
            // An empty series logs the fact and returns an empty list instead of failing.
            if (!data.isEmpty()) {
                dicomImage img = data.get(index);
                return img.export(targetFile, exportFormat, context);
            } else {
                LOGGER.info("no image in data!");
            }
            return new Vector<>();
        }
        if (exportFormat instanceof LorratecExportFormat) {
            if (exportFormat.mustBeAnonymized()) {
                throw new PublisherException("Anomization is not yet supported for the Lorratec format");
            }

            Vector<String> result = new Vector<>();
            File docUrl = new File(FileUtilities.convertPathToFileSeparator(getUrl()));
            String relativePath = "em" + File.separator + FileUtilities.getName(docUrl);
            File destinationFile = new File(targetFile, relativePath);
            FileUtilities.createParentDirectories(destinationFile);

            try {
                FileUtilities.copyFile(docUrl.getAbsolutePath(), destinationFile.getAbsolutePath());
            } catch (Exception e) {
                // Une exception  PublisherException correspond a un probleme dans ce qu'on a
                // essaye de faire. Typiquement, il y a un probleme avec la source de donnees
                // a exporter, et la meme tentative d'export sans modif de la source ne pourra
                // pas fonctionner, par ex :
                // - aucune image slectionne dans une serie a exporter
                // - une slection est impose pour l'export mais aucune slection effective dans
                // un docmm
                throw new PublisherException("dicomStudy.export", e);
            }
            result.addElement(relativePath);
            return result;
        }
        if (exportFormat instanceof DicomFileExportFormat) {
            // Across the series exported in one run, the context holds a table that maps each
            // Series Instance UID to the series that used it; the table is created on first use.
            Hashtable usedSeriesInstanceUids = (Hashtable) context.get("usedSeriesInstanceUids");
            if (usedSeriesInstanceUids == null) {
                usedSeriesInstanceUids = new Hashtable();
                context.put("usedSeriesInstanceUids", usedSeriesInstanceUids);
            }
            Object currentSeriesInstanceUid = null;
            // The current UID is read from the first image's header. With no slices it stays null,
            // and no clash check takes place.
            if (getNbSlices() > 0) {
                currentSeriesInstanceUid = getDicomImage(0).getDicomHeader().getTlvValue(2097166);
            }
            boolean inventSeriesInstanceUid = false;
            if (currentSeriesInstanceUid != null) {
                // il faut inventer un Series Instance UID unique dans le contexte d'export courant si une
                // autre serie contenue dans context porte le meme Series Instance UID que l'actuelle serie en cours d'export
                Object seriesInstanceUidStudy = usedSeriesInstanceUids.get(currentSeriesInstanceUid);
                // A new UID is generated only when a different series has already claimed the same
                // UID in this export. The same series exported again keeps its UID.
                if (seriesInstanceUidStudy != null && seriesInstanceUidStudy != this) {
                    inventSeriesInstanceUid = true;
                }
            }

            final DicomFileExportFormat format = (DicomFileExportFormat) exportFormat;
            final String baseFileName = format.getBaseFileName();
            final Vector filesWritten = new Vector();
            targetFile.mkdirs();

            // completeUIDs runs before saving, so every image has study, series and instance UIDs
            // to write.
            completeUIDs();
            final File file = new File(targetFile.getPath(), baseFileName);
            try {
                for (dicomImage di : data) {
                    // For images that come from a multi-frame source, one group of repeating tags
                    // is removed from the header before saving.
                    if (di.getDicomHeader().isMultiFrameOrigin()) {
                        di.getDicomHeader().removeAllRepeatingGroupTLVs(DicomTlvTags.getGroup(1610612752));
                    }
                }

                DicomStudySaver dss = new DicomStudySaver(this, data, file, true, filesWritten, null, exportFormat);
                dss.setDicomFormat(format.getRepresentation(), format.getRepresentation());
                // Files are named from the base name followed by the instance number; for example,
                // base "IMG" and instance 3 give "IMG3" in the target folder.
                dss.setFileNamer(
                        new DicomStudySaver.FileNamer() {
                            @Override
                            public File getFileName(DicomInstance di, File baseFile, int instanceNumber) {
                                return new File(targetFile.getPath(), baseFileName + instanceNumber);
                            }
                        }
                );
                dss.setGenerateSeriesInstanceUid(inventSeriesInstanceUid);
                // On success, the written files are turned into paths relative to the target
                // folder.
                if (dss.save()) {
                    Vector result = VectorUtilities.transform(filesWritten,
                            new Operation() {
                                @Override
                                public Object perform(Object object) {
                                    ExportedFileInfo fileInfo = (ExportedFileInfo) object;
                                    return FileUtilities.computeRelativePath(fileInfo.getExportedFile(),
                                            new File(file.getParent()));
                                }
                            }
                    );
                    // When a new UID was requested, it is read again from the first image's header
                    // after saving, and that value is recorded against this series.
                    if (inventSeriesInstanceUid && getNbSlices() > 0) {
                        currentSeriesInstanceUid = getDicomImage(0).getDicomHeader().getTlvValue(2097166);
                    }
                    if (currentSeriesInstanceUid != null) {
                        usedSeriesInstanceUids.put(currentSeriesInstanceUid, this);
                    }
                    return result;
                }
            } catch (Throwable e) {
                // Any failure, including errors, is logged and ends in the PublisherException
                // below, as does a save that returns false.
                LOGGER.error(e.getMessage(), e);
            }
            // Une exception  PublisherException correspond a un probleme dans ce qu'on a
            // essaye de faire. Typiquement, il y a un probleme avec la source de donnees
            // a exporter, et la meme tentative d'export sans modif de la source ne pourra
            // pas fonctionner, par ex :
            // - aucune image slectionne dans une serie a exporter
            // - une slection est impose pour l'export mais aucune slection effective dans
            // un docmm
            throw new PublisherException("dicomStudy.export", "failed to export dicom file " + targetFile.getAbsolutePath());
        }
        // Une exception  PublisherException correspond a un probleme dans ce qu'on a
        // essaye de faire. Typiquement, il y a un probleme avec la source de donnees
        // a exporter, et la meme tentative d'export sans modif de la source ne pourra
        // pas fonctionner, par ex :
        // - aucune image slectionne dans une serie a exporter
        // - une slection est impose pour l'export mais aucune slection effective dans
        // un docmm
        throw new PublisherException("dicomStudy.export", "this type of export not yet implemented for dicom study (" + exportFormat.getClass() + ")");
    }

    /**
     * {@inheritDoc}<br/>
     * Les elements d'un dicomStudy sont les images. Elles sont directement contenues dans l'attribut
     * data, ce qui nous evite une copie.
     *
     */
    @Override
    public List getSubElements() {
        // Returns the live data list, not a copy, as a raw List.
        return data;
    }

    /**
     * Instancie l'étude (sauf pour les vidéos) et charge ses plans avant l'export.
     * <p>Une méthode endOfExport() est prévue pour désallouer les dicomImages.
     */
    @Override
    public void startOfExport() throws PublisherException {
        // Video series are neither instantiated nor given their plane layers. OutOfMemoryError
        // becomes a PublisherException directly. Any other failure is first logged together with
        // the on-disk size of the stored file, when there is one, and then wrapped.
        try {
            LOGGER.info("Start treatment of :" + getId());
            if (!DicomUtilities.isVideoPhotometricInterpretation(this)) {
                myCompressor.instantiate(null, true, false);
                getStudyLayers().loadLayerCat(StudyLayerList.LayerCategory.PLANES);
            }
        } catch (OutOfMemoryError e) {
            // conversion d'une erreur "maitrisable" en PublisherException"maitrisee"
            throw new PublisherException("dicomStudy.startOfExport", e);
        } catch (Throwable e) {
            try {
                LOGGER.error("dicomStudy = [" + getId() + "," + this + "]", e);
                if (getUrl() != null && !getUrl().isEmpty()) {
                    File f = StorageUtilities.getFileFromUrl(getUrl());
                    if (f != null) {
                        LOGGER.info("Size of file [" + getUrl() + "] on disk = " + f.length());
                    }
                }
            } catch (Throwable t) {
                LOGGER.error(t.getMessage(), t);
            }
            throw new PublisherException("Instantiation", e);
        }
    }

    /**
     * {@inheritDoc}<br>
     * Libération des dicomImages.
     */
    @Override
    public void endOfExport() {
        // Only an instantiated series is released. clearInstantiateVersion already kills the
        // children and sets data to null; killChildren then runs again, and finish disposes the
        // viewers and the compressor. Garbage collection is requested in both cases.
        if (isInstantiated()) {
            clearInstantiateVersion();
            killChildren();
            finish();
        }
	System.gc();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int print(Graphics g, Dimension dimension, int resolution, int pageIndex, ExportFormat exportFormat, PropertiesObjects context) throws PublisherException {
        // A page holds columns times rows images from the print matrix. Page n starts at slice n
        // times that count, and a start at or beyond NbSlices means there is no such page. For
        // example, a 3x4 matrix with 30 slices starts page 2 at slice 24, and page 3 does not
        // exist.
        if (exportFormat instanceof DicomStudyPrintFormat) {
            DicomStudyPrintFormat format = (DicomStudyPrintFormat) exportFormat;
            // Calcul de la matrice optimale
            Dimension displayMatrix = getPrintMatrix(format, dimension, resolution);
            int totalImagesPerPage = displayMatrix.width * displayMatrix.height;
            int numberOfImages = getNbSlices();
            int firstSliceNb = pageIndex * totalImagesPerPage;
            if (firstSliceNb >= numberOfImages) {
                return Printable.NO_SUCH_PAGE;
            }
            printInGraphics(g, dimension, resolution, firstSliceNb, format, displayMatrix, context);
            return Printable.PAGE_EXISTS;
        }
        throw new PublisherException("Unknown export format " + exportFormat);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPrintedPagesCount(Dimension dimension, int resolution, ExportFormat exportFormat) throws PublisherException {
        if (exportFormat instanceof DicomStudyPrintFormat) {
            DicomStudyPrintFormat format = (DicomStudyPrintFormat) exportFormat;
            Dimension displayMatrix = getPrintMatrix(format, dimension, resolution);
            int totalImagesPerPage = displayMatrix.width * displayMatrix.height;
            int numberOfImages = getNbSlices();
            // The page count rounds up; for example, 30 slices at 12 per page give 3 pages.
            return (int) Math.ceil((double) numberOfImages / totalImagesPerPage);
        }
        throw new PublisherException("Unknown export format " + exportFormat);
    }

    /**
     * With a positive maximum per page, images are first spread evenly over the fewest pages. A
     * grid is then chosen to match the page's shape, measured in printed-image units. Two
     * candidates are built, one by rounding up the ideal number of columns and one by rounding up
     * the ideal number of rows, and the one with fewer cells wins.
     */
    private Dimension getPrintMatrix(DicomStudyPrintFormat format, Dimension pageDimension, int resolution) {
        int maxNbImagesPerPage = format.getMaxNbOfImagesPerPage();
        //pas de calcul automatique
        if (maxNbImagesPerPage <= 0) {
            return format.getDisplayMatrix();
        }
        int numberOfimages = getNbSlices();
        // Example: 30 images with a maximum of 12 give 3 pages of 10. On a 2000x1000 page with
        // 500x500 printed images the aspect ratio is 4/2 = 2, the ideal columns are sqrt(20),
        // about 4.47, and the ideal rows sqrt(5), about 2.24. That gives 5x2 = 10 cells against
        // 4x3 = 12, so the result is 5 columns by 2 rows.
        int numberOfPages = (int) Math.ceil((double) numberOfimages / maxNbImagesPerPage);
        int numberOfImagesPerPage = (int) Math.ceil((double) numberOfimages / numberOfPages);
        int printedWidth = getPrintedWidth(format, resolution);
        int printedHeight = getPrintedHeight(format, resolution);
        double proportionalWidth = ((double) pageDimension.width) / printedWidth;
        double proportionalHeight = ((double) pageDimension.height) / printedHeight;
        double widthHeightProportion = proportionalWidth / proportionalHeight;
        double optimalColumns = Math.sqrt(numberOfImagesPerPage * widthHeightProportion);
        double optimalRows = Math.sqrt(numberOfImagesPerPage / widthHeightProportion);

        int columns1 = (int) Math.ceil(optimalColumns);
        int rows1 = (int) Math.ceil((double) numberOfImagesPerPage / columns1);
        int rows2 = (int) Math.ceil(optimalRows);
        int columns2 = (int) Math.ceil((double) numberOfImagesPerPage / rows2);
        Dimension result;
        // When both grids have the same number of cells, the one whose larger scale factor (page
        // size over the size needed per cell) is smaller is kept.
        if (rows2 * columns2 == rows1 * columns1) {
            double spaceWidth1 = (double) pageDimension.width / (printedWidth * columns1);
            double spaceHeight1 = (double) pageDimension.height / (printedHeight * rows1);
            double spaceWidth2 = (double) pageDimension.width / (printedWidth * columns2);
            double spaceHeight2 = (double) pageDimension.height / (printedHeight * rows2);
            if (Math.max(spaceWidth1, spaceHeight1) < Math.max(spaceWidth2, spaceHeight2)) {
                result = new Dimension(columns1, rows1);
            } else {
                result = new Dimension(columns2, rows2);
            }
        } else if (rows2 * columns2 < rows1 * columns1) {
            result = new Dimension(columns2, rows2);
        } else {
            result = new Dimension(columns1, rows1);
        }
        return result;
    }

    void printInGraphics(Graphics g, Dimension dimension, int resolution, int firstSliceIndex, DicomStudyPrintFormat format, Dimension displayMatrix, PropertiesObjects context) throws PublisherException {
        Dimension imagePrintDimension = getPrintedDimension(dimension, resolution, format);
        // The spacing spreads the leftover page width evenly between columns, and there is none
        // for a single column; for example, width 1000 with 3 columns of 300 gives 50 between
        // them. Cells stop once NbSlices is reached, so the last page can be partly filled.
        int horizSpacing = displayMatrix.width == 1 ? 0 : (dimension.width - displayMatrix.width * imagePrintDimension.width) / (displayMatrix.width - 1);
        int vertSpacing = displayMatrix.height == 1 ? 0 : (dimension.height - displayMatrix.height * imagePrintDimension.height) / (displayMatrix.height - 1);
        int factX = imagePrintDimension.width + horizSpacing;
        int factY = imagePrintDimension.height + vertSpacing;
        int imageIndex = firstSliceIndex;
        int xOffset = 0;
        int yOffset = 0;
        // On imprime page par page
        for (int i = 0; i < displayMatrix.height && imageIndex < getNbSlices(); i++) {
            for (int j = 0; j < displayMatrix.width && imageIndex < getNbSlices(); j++, imageIndex++) {
                // The clip is set relative to the current translation, so each image draws only
                // inside its own cell.
                g.setClip(0, 0, imagePrintDimension.width, imagePrintDimension.height);
                //on imprime l'image concernee
                if (imageIndex < data.size()) {
                    dicomImage image = data.get(imageIndex);
                    image.printInGraphics(g, imagePrintDimension, resolution, format, context);
                }
                // The origin moves right by one cell per image, then back to column 0 and down one
                // row after each row; the final translate moves it up by all rows, so g ends with
                // the translation it had on entry.
                g.translate(factX, 0);
                xOffset += factX;
            }
            g.translate(-xOffset, factY);
            yOffset += factY;
            xOffset = 0;
        }
        g.translate(0, -yOffset);
    }

    private Dimension getPrintedDimension(Dimension pageDimension, int resolution, DicomStudyPrintFormat format) {
        // Calcul de la matrice optimale
        Dimension displayMatrix = getPrintMatrix(format, pageDimension, resolution);
        // The spacing is converted from millimetres to inches and then to device units at the
        // given resolution. Each cell gets an equal share of what remains after the gaps: 2000
        // wide, 4 columns and a spacing of 20 give (2000 - 60) / 4 = 485.
        int spacing = (int) (Unit.mmToInch(format.getSpacing()) * resolution);
        int imagePrintWidth = (pageDimension.width - (displayMatrix.width - 1) * spacing) / displayMatrix.width;
        int imagePrintHeight = (pageDimension.height - (displayMatrix.height - 1) * spacing) / displayMatrix.height;
        return new Dimension(imagePrintWidth, imagePrintHeight);
    }

    private int getPrintedWidth(DicomStudyPrintFormat format, int resolution) {
        // Info positions 2 and 3 add the info width to the image width. Any other position raises
        // the width to the info width only when that width is positive and larger.
        int width = getXSize();
        if (format.getInfoFile() != null) {
            if (format.getInfoPosition() == 2
                || format.getInfoPosition() == 3){
                width += (int) (Unit.mmToInch(format.getInfoWidth()) * resolution);
            }
            //la position de l'info est en haut ou en bas: l'info quand elle n'a pas de taille imposee ne doit pas depasser la taille de l'image
            //on travaille donc avec la taille minimale requise par l'image
            else {
                if (format.getInfoWidth() > 0) {
                    int infoWidth = (int) (Unit.mmToInch(format.getInfoWidth()) * resolution);
                    width = Math.max(width, infoWidth);
                }
            }
        }
        return width;
    }

    private int getPrintedHeight(DicomStudyPrintFormat format, int resolution) {
        // Mirrors getPrintedWidth: positions 0 and 1 add the info height, and any other position
        // takes the larger of the image height and a positive info height.
        int height = getYSize();
        if (format.getInfoFile() != null) {
            if (format.getInfoPosition() == 0
                || format.getInfoPosition() == 1){
                height += (int) (Unit.mmToInch(format.getInfoHeight()) * resolution);
            }
            //la position de l'info est a Gauche ou a Droite: l'info quand elle n'a pas de taille imposee ne doit pas depasser la taille de l'image
            //on travaille donc avec la taille minimale requise par l'image
            else {
                if (format.getInfoHeight() > 0) {
                    int infoHeight = (int) (Unit.mmToInch(format.getInfoHeight()) * resolution);
                    height = Math.max(height, infoHeight);
                }
            }
        }
        return height;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getOptimalResolution(Dimension dimension, ExportFormat exportFormat) {
        if (exportFormat instanceof DicomStudyPrintFormat) {
            DicomStudyPrintFormat format = (DicomStudyPrintFormat) exportFormat;
            // The cell size is measured at 72 units per inch and passed, with the series size, to
            // dicomImage.computeOptimalPrintResolution. Any other format gets -1.
            Dimension printedDimension = getPrintedDimension(dimension, 72, format);
            return dicomImage.computeOptimalPrintResolution(printedDimension, new Dimension(getXSize(), getYSize()), format);
        }
	return -1;
    }

    public StudyLayerList getStudyLayers() {
        // Casts the linked elements, which createDefaultLinkedElements builds as a StudyLayerList.
        return (StudyLayerList) this.getLinkedElements();
    }

    /**
     * Anonymisation d'un ImageSerie.<br/>
     * L'anonymisation d'une image vidéo n'est pas autorisée.<br/>
     * Sinon, la propriété <code>anonymizeImageCondition</code> est évaluée sur les images.
     * @return
     */
    @Override
    public boolean isAnonymizable() {
        // Only the first image with a non-null header decides. An empty condition property makes
        // the series anonymisable; otherwise the property is evaluated as a boolean expression
        // with that image bound as "image". Evaluation errors give false, and a series where no
        // image has a header gives true.
        if (!super.isAnonymizable()) {
            return false;
        }
        if (DicomUtilities.isVideoPhotometricInterpretation(this)) {
            return false;
        }
        String imageConditionProperty = "anonymizeImageCondition";
        String imageCondition = thisLorratecApplication.getProperties(imageConditionProperty);
        Vector images = this.getImages();
        for (int i = 0; i < images.size(); i++) {
            dicomImage image = (dicomImage) images.elementAt(i);
            dicomHeader dicomHeader = image.getDicomHeader();
            if (dicomHeader != null) {
                PropertiesObjects imageContext = new PropertiesObjects("image", image);
                try {
                    return (imageCondition != null && imageCondition.isEmpty()) || imageContext.getBooleanExpressionValue(imageCondition);
                } catch (IllegalArgumentException e) {
                    LOGGER.error(e.getMessage(), e);
                    return false;
                } catch (PropertiesException e) {
                    LOGGER.error(e.getMessage(), e);
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void anonymize(AnonymousInfo info) throws IAnonymisable.AnonymizationFailedException {
        anonymizeDicomHeaders(info);
    }

    @Override
    public WkObject changeDemographics(Frame owner) {
        // Defaults: no caller bounds, acquisition date not editable, patient import allowed,
        // birthplace editable, not dropped in Tmrhe.
        return changeDemographics(owner, null, false, true, true, false);
    }

    @Override
    public WkObject changeDemographics(Frame owner, Rectangle callerBounds, boolean allowEditingAcquisitionDate, boolean importPatientAllowed, boolean allowEditingBirthplace, boolean droppedInTmrhe) {
        Patient patient = getPatient();
        // A series without a modality gets the import.multimedia.defaultModality property, or "OT"
        // by default, before the dialog opens. That value stays set even if the dialog is
        // cancelled.
        if (getModality() == null || getModality().isEmpty()) {
            String defaultModality = thisLorratecApplicationCommon.getProperties("import.multimedia.defaultModality","OT");
            this.setModality(defaultModality);
        }
        ChangeDemographicsDialog dlg = new ChangeDemographicsDialog(owner);
        dlg.setAllowImport(importPatientAllowed);
        int[] defProps = ChangeDemographicsDialog.DISPLAYED_PROPERTIES_DEFAULT;
        // The code array has room for the defaults plus 3 codes, or plus 4 when the acquisition
        // date is editable. Code 6 is skipped when date editing is off and code 13 when birthplace
        // editing is off; any slot left unfilled stays 0.
        int[] props = new int[defProps.length + 3]; // les 3 du study (modalité, commentaire et orient)
        if(allowEditingAcquisitionDate){
        props = new int[defProps.length + 4]; // les 4 du study (modalité, commentaire, date et orient)
        }
        int indexProp = 0;
        for (int defProp : defProps) {
            if ((defProp == 6 && !allowEditingAcquisitionDate)
                || (defProp == 13 && !allowEditingBirthplace)
               ) {
                // don't copy
            } else {
                props[indexProp++] = defProp;
            }
        }
        // Codes 7, 8 and 9 are always appended after the default codes.
        props[indexProp++] = 7;
        props[indexProp++] = 8;
        props[indexProp++] = 9;		
        dlg.setDisplayedProperties(props);
        dlg.setModality(getModality());
        dlg.setExamType(getExamType());
        dlg.setExamOrientation(getExamOrientation());
        if (patient != null){
        	dlg.setPatient(patient);
        }
        if(getAcquisitionDate()!=null) {
        	dlg.setStudydate(getAcquisitionDate());
        }
        if(getExamIndex()!=null){
        	dlg.setStudyId(getExamIndex());
        }       
        if (getDescription()!=null){
            dlg.setStudyDescription(getDescription());
        }
        if (getSeriesDescription()!=null){
            dlg.setSeriesDescription(getSeriesDescription());
        }
        
	if (getManufacturerModelName()!=null) {
	    dlg.setManufacturerModel(getManufacturerModelName());
	}
	if (getTechnician()!=null) {
	    dlg.setTechnician(getTechnician());
	}
        dlg.setOwnerBounds(callerBounds);
        dlg.setMustShowAnonymisePatientInfoCheckBox(true);
        dlg.setVisible(true);
        // Cancelling returns null and leaves the demographics unchanged, apart from any default
        // modality set above.
        if (dlg.isCancelResult()) {
            return null;
        }

        // changer la description de la serie pour refleter le changement de la description de l'etude
        // Si le nouveau DicomIndexName est vide
        if (!dlg.getStudyDescription().isEmpty() && dlg.getSeriesDescription().isEmpty()) {
            // A new study description with an empty series description copies this series' current
            // description into the series field.
            dlg.setSeriesDescription(this.getDescription());
        }
	PersonIdentifiers personIdentifiers;
	// With an existing patient, its identifiers are merged with the dialog's by
	// CreatePatientModificationsGUI.completeNewpPersonIdentifiersForPMO. The primary identifier is
	// then set to the dialog's patient id, or created from it when there is none.
	if(patient != null) {
	    // si l'ancien patient avait plusieurs identifiers, il ne faut pas les perdre !
	    personIdentifiers = CreatePatientModificationsGUI.completeNewpPersonIdentifiersForPMO(patient.getPersonIdentifiers(), dlg.getPersonIdentifiers());
	    PersonIdentifier primary = personIdentifiers.getPrimaryIdentifier();
	    if (primary != null) {
		primary.setValue(dlg.getPatientId());
	    } else {
		personIdentifiers.setPrimaryIdentifier(new PersonIdentifier(dlg.getPatientId()));
	    }
	} else {
	    personIdentifiers = dlg.getPersonIdentifiers();
	}
        WkObject wko = dlg.getWorkListObject();
	wko.setPersonIdentifiers(personIdentifiers);
        // Without date editing, the study date is cleared on the worklist object.
        if (!allowEditingAcquisitionDate) {
            wko.setStudyDateAndTime((Calendar) null);
        }

        wko.setOverwriteDicomValues(true);
        //on s'assure qu'on garder la main sur le studyUid pour faire le link 
        wko.setStudyUID(getStudyInstanceUID());
        // Unless changeSeriesIuidOnPatientDemographicsUpdate is false (it defaults to true), the
        // series gets a new Series Instance UID under its study UID, and the worklist object
        // carries that UID.
        if (thisLorratecApplication.getBooleanProperty("changeSeriesIuidOnPatientDemographicsUpdate", true)) {
            setSeriesInstanceUID(DicomUtilities.getNewSeriesInstanceUID(getStudyInstanceUID()));
            wko.setSeriesUID(getSeriesInstanceUID());
        }
        
        // Changes are applied to this series and its links before the worklist object is returned.
        updateDemographicsParameters(wko, droppedInTmrhe);

        return wko;
    }

    @Override
    public Object clone() {
        // copyFrom fills the new series. Each image is then cloned, keeps its number and is linked
        // to the copy. Joined documents end up in a new list and the norms are cloned, so the copy
        // shares neither with the original.
        dicomStudy ds = new dicomStudy();
        ds.copyFrom(this);
        ds.setNbSlices(this.getNbSlices());
        ds.data = new Vector<>();
        for (int i = 0; i < data.size(); i++) {
            dicomImage diOr = data.get(i);
            dicomImage diNew = diOr.clone();
            diNew.number = diOr.number;
            diNew.setDicomStudy(ds);
            ds.data.add(diNew);
        }
        if (this.joinedDocuments != null) {
            ds.setJoinedDocuments(this.joinedDocuments);
        }
        ds.setTargetSize(this.getTargetSize());
        ds.imageParamNorms = this.imageParamNorms.cloneMe();
        return ds;
    }

    /**
     * Exporte en DICOM les images sélectionnées de la série.
     *
     * @return la liste des fichiers écrits ({@link ExportedFileInfo}), null si l'export des calques a échoué
     */
    public List<ExportedFileInfo> exportInDicom(Frame f, ProgressModel progressModel, boolean exportLayers, ImageOutputContainer imageOutput, boolean adaptDh) {
        // Layers are exported first when asked. An IOException there returns null, while
        // exportDisplayedObjectLayers returning false skips the DICOM save and yields an empty
        // list.
        boolean goOn = true;
        try {
            if (exportLayers) {
                goOn = this.getStudyLayers().exportDisplayedObjectLayers(imageOutput.getDir(), imageOutput.getFileName());
            }
        } catch (IOException t) {
            LOGGER.error("problem while saving new layers: " + t.getMessage(), t);
            return null;
        }
        try {
            if (goOn) {
                this.completeUIDs();
                Vector images = new Vector();
		dicomImage lastDi = null;
                // Only selected slices are saved, in slice order.
                for (int i = 0; i < getNbSlices(); i++) {
                    if (this.isSelected(i)) {
			dicomImage di = data.get(i);
			images.addElement(di);
			lastDi = di;
                    }
                }

		// sans nom de fichier dans imageOutput, on prend le
		// Series Instance UID de la derniere image selectionnee.
		if (imageOutput.getFileName()==null) {
		    imageOutput.setFileName((String) lastDi.getDicomHeader().getTlvValue(2097166));
		}
                
                DicomStudySaver dss = null;
                // A socket stream in the container takes priority over writing to the directory
                // and file name.
                if (imageOutput.getSocketOutputStream() != null) {
                    dss = new DicomStudySaver(this, images, imageOutput.getSocketOutputStream(), adaptDh, null, progressModel);
                } else {
                    dss = new DicomStudySaver(this, images, new File(imageOutput.getDir(), imageOutput.getFileName()), adaptDh, null, progressModel);
                }
                if (dss.save()) {
                    return dss.getWrittenFilePaths();
                }
            }
        } catch (Throwable e) {
            LOGGER.error(e.getMessage(), e); 
        } finally {
            // progressModel.stop runs on every path through this try, including failures; the
            // layer IOException returns before it, so stop is not called in that case.
            progressModel.stop();
        }
        // A failed save or any caught error gives an empty list, distinct from the null returned
        // when the layer export fails.
        return new Vector<>();
    }

    /**
     * <p>Vérifie que chaque image possède <i>StudyInstanceUID</i>, <i>SeriesInstanceUID</i>
     * et <i>SOPInstanceUID</i>.</p>
     */
    private void completeUIDs() {
        // Fallback study and series UIDs come from the first image, or are generated when missing,
        // the series UID under the study UID. Every image that lacks any of its three UIDs gets
        // new instance tags from addNewInstanceTlvs, with the fallbacks and its index. Images that
        // have all three keep them, even when they differ from the first image's.
        if (data != null && !data.isEmpty()) {
            String studyUID = (String) data.get(0).getDicomHeader().getTlvValue(2097165);
            if (studyUID == null || studyUID.isEmpty()) {
               studyUID = DicomUtilities.getNewStudyInstanceUID();
            }

            String seriesUID = (String) data.get(0).getDicomHeader().getTlvValue(2097166);
            if (seriesUID == null || seriesUID.isEmpty()){
               seriesUID = DicomUtilities.getNewSeriesInstanceUID(studyUID);
            }

            for (int i = 0; i < getNbSlices(); i++) {
                dicomImage di = data.get(i);

                String studyUIDCur = (String) di.getDicomHeader().getTlvValue(2097165);
                String seriesUIDCur = (String) di.getDicomHeader().getTlvValue(2097166);
                String objectUIDCur = (String) di.getDicomHeader().getTlvValue(524312);
                if (studyUIDCur == null || studyUIDCur.isEmpty() ||
                    seriesUIDCur == null || seriesUIDCur.isEmpty() ||
                    objectUIDCur == null || objectUIDCur.isEmpty()) {
                   //Il nous faut créer des UIDs
                   di.getDicomHeader().addNewInstanceTlvs(studyUID, seriesUID, i);
                }
            }
        }
    }

    /**
     * Définit la liste des documents joints (une copie est conservée).
     *
     * @param docHeaders
     */
    public void setJoinedDocuments(List<DocMM> docHeaders) {
        if (docHeaders == null) {
            joinedDocuments = null;
        } else {
            // on fait une copie car celle du metier peut etre tjs la meme suivant les requetes
            joinedDocuments = new ArrayList<>(docHeaders);
        }
    }

    /**
     * Récupère la liste de documents joints.<br/>
     *
     * @return
     */
    public List<DocMM> getJoinedDocuments() {
        return joinedDocuments;
    }

    /**
     * Teste si {@param docId} correspond à l'identifiant du studyselected (docMM) courant
     * ou de l'un de ses joinedDocuments.
     * @param docId
     */
    public boolean contains(String docId) {
        if (this.getDmRef().getId().equals(docId)) {
            return true;
        } else if (this.joinedDocuments != null) {
            for (DocMM doc : this.joinedDocuments) {
                if (doc.getId().equals(docId)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isCorrupted() {
        // A null list counts as not corrupted. Otherwise every image is checked, and the result is
        // true if any header reports corruption.
        if (data == null)
            return false;

        boolean corrupted = false;
        for (int i = 0; data != null && i < data.size(); i++) {
            dicomImage di = data.get(i);
            if (di != null) {
                dicomHeader dh = di.getDicomHeader();
                if (dh != null && dh.isCorrupted()) {
                    corrupted = true;
                }
            }
        }
        return corrupted;
    }

    @Override
    public List<dicomImage> getData() {
	return data;
    }
    
    @Override
    public DicomCompressor getCompressor() {
        return myCompressor;
    }

    @Override
    public boolean generateCodedVersion() throws IOException {
        return getCompressor().generateCodedVersion();
    }

    /**
     * <p>
     * Collecte toutes les images contenues dans l'intervalle décrit par minZ et maxZ, et les retourne
     * dans un Vector d'instances dicomImage.
     * </p>
     * <p>
     * Le résultat est trié par rapport aux z croissants, une seule image par z.
     * </p>
     *
     * @param minZ
     * @param maxZ
     * @return
     */
    public Vector getBoundedImages(float minZ, float maxZ) {
        // The result is built by insertion: each image within [minZ, maxZ] goes before the first
        // kept image with a larger z, or at the end. An image whose z equals one already kept is
        // dropped, so the earliest in data wins. For example, z values 5, 2, 5 and 9 with a range
        // of 0 to 6 give the images at 2 and then 5 (the first 5).
        Vector result = new Vector();
        // Si minZ > maxZ on retourne un résultat vide
        if (minZ > maxZ) {
            return result;
        }
        for (dicomImage di : data) {
            float z = di.getImagePositionZ();

            // On ajoute à un z trié
            if (z >= minZ && z <= maxZ) {
                boolean inserted = false;
                for (int j = 0; j < result.size(); j++) {
                    dicomImage diRef = (dicomImage) result.elementAt(j);
                    float zRef = diRef.getImagePositionZ();
                    if (z == zRef) {
                        inserted = true;
                        break;
                    }
                    if (z < zRef) {
                        result.insertElementAt(di, j);
                        inserted = true;
                        break;
                    }
                }
                if (!inserted) {
                    result.addElement(di);
                }
            }
        }
        return result;
    }

    @Override
    public void updateDemographicsParametersLocal(WkObject wko) {
        updateDemographicsParameters(wko, false);
    }

    @Override
    public void updateDemographicsParametersLocal(WkObject wko, boolean droppedInTmrhe) {
        // Series fields are updated first; then every slice's header is rewritten by the worklist
        // object. The loop runs up to NbSlices, so data must hold at least that many images.
        updateElementParameters(wko);
        if(!data.isEmpty()){
        for (int j = 0; j < getNbSlices(); j++) {
            wko.modifyDicomHeader(this.data.get(j).getDicomHeader(), true, droppedInTmrhe);
        }
        }
    }

    @Override
    public void updateDemographicsParameters(WkObject wko) {
        updateDemographicsParameters(wko, false);
    }

    @Override
    public void updateDemographicsParameters(final WkObject wko, final boolean droppedInTmrhe) {
	// Walks this element and its links with processMeAndLinks; each element visited that
	// implements DicomOriginated applies the changes locally.
	this.processMeAndLinks(new ElMM.ActionOnElMM() {
                @Override
                public boolean processElem(ElMM elem) throws Throwable {
                    if (elem instanceof DicomOriginated) {
                        ((DicomOriginated) elem).updateDemographicsParametersLocal(wko, droppedInTmrhe);
                    }
                    return true;
                }
            }, true, true, false);
    }

    void updateElementParameters(WkObject wko){

        // Creates an empty patient when none is set, then copies each worklist value that is
        // non-null. The series UID is taken only when it is not blank. A malformed birthdate is
        // logged and skipped.
        if (mPatient == null) {
            this.setPatient(new Patient());
        }
        if (wko.getPatientName() != null) {
            mPatient.setName(wko.getPatientName());
        }
        if (wko.getPersonIdentifiers() != null) {
            mPatient.setPersonIdentifiers(wko.getPersonIdentifiers());
        }
        if (wko.getPatientBirthdate() != null) {
            try {
                Calendar birthdate = util_2.getCalendarFromDicomString(wko.getPatientBirthdate(), 0);
                mPatient.setBirthDate(birthdate);
            } catch (NumberFormatException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        if (wko.getPatientBirthPlace() != null) {
            mPatient.setBirthPlace(wko.getPatientBirthPlace());
        }
        if (wko.getAccessionNumber() != null) {
            this.setExamIndex(wko.getAccessionNumber());
        }
        if (wko.getDescription() != null) {
            this.setDescription(wko.getDescription());
        }
        if (wko.getSeriesDescription() != null) {
            this.setSeriesDescription(wko.getSeriesDescription());
        }
        if (StringUtils.isNotBlank(wko.getSeriesUID())) {
            this.setSeriesInstanceUID(wko.getSeriesUID());
        }
        if (wko.getModality() != null) {
            this.setModality(wko.getModality());
        }		
        if (wko.getDicomStudyDate() != null) {
            // The new study date keeps the time of the current acquisition date: the worklist date
            // string is joined with the existing time string before being parsed.
            String time = util_2.getDicomStringFromTimeCalendar(this.getAcquisitionDate(),0);
            this.setAcquisitionDate(util_2.getCalendarFromDicomDateTime(wko.getDicomStudyDate()+time));
        }
        if (wko.getExamType() != null) {
            this.setExamType(wko.getExamType());
        }
        if (wko.getDescription() != null) {
            this.setDescription(wko.getDescription());
        }
        
        if (wko.getExamOrientation() != null) {
            this.setExamOrientation(wko.getExamOrientation());
        }
                                  
        // onValueChanged fires once, after every field has been set.
        this.onValueChanged();
    }

    @Override
    public synchronized void addDicomStudySpy(dicomStudySpy dss) {
        // Duplicates are allowed; each add needs a matching remove before dicomStudySpiesStopped
        // can return early.
        listOfDSS.addElement(dss);
    }

    @Override
    public synchronized void removeDicomStudySpy(dicomStudySpy dss) {
        if (listOfDSS == null) {
            return;
        }
        listOfDSS.removeElement(dss);
    }

    /**
     * Waits, at most 10 seconds, for all registered spies to be removed.
     */
    @Override
    public void dicomStudySpiesStopped() {
        long startTime = new Date().getTime();
        // Polls every 10 ms until no spies remain or 10 seconds have passed, and returns silently
        // in both cases. An interrupt only cuts one sleep short.
        while (listOfDSS != null && !listOfDSS.isEmpty() && (new Date().getTime() - startTime) < 10 * 1000) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public ElMM getElMM() {
        // Returns this series itself.
        return dicomStudy.this;
    }

    @Override
    protected LinkedElementList createDefaultLinkedElements() {
        // The default linked elements are a StudyLayerList bound to this series, the type that
        // getStudyLayers casts to.
        return new StudyLayerList(this);
    }

    /**
     * Clone and transfer layers to the given object.
     * @param elem
     * @return
     */
    @Override
    protected LinkedElementList createDefaultLinkedElements(ElMM elem) {
        // The other element's linked elements are passed to the new StudyLayerList built for this
        // series.
        return new StudyLayerList(this, elem.getLinkedElements());
    }

    @Override
    public void generateUserCreatedLinks(boolean force) {
        this.getStudyLayers().generateUserCreatedElements(force);
    }

    /**
     * Sets the window from a histogram. With no current image it covers every image's full raster;
     * otherwise it covers only the given area of that image. The histogram spans min to max pixel
     * value with one bin per value, so min -1000 and max 3000 give 4001 bins.
     */
    public void betterWindowing(Rectangle area, dicomImage currentDI) {
        int[] histogr = null;
        long totNbPoints = 0;

        int first = -1;
        int last = -1;
        if (currentDI == null) {
            int max = Integer.MIN_VALUE;
            int min = Integer.MAX_VALUE;

            for (dicomImage di : data) {
                max = Math.max(max, di.getMax());
                min = Math.min(min, di.getMin());

                // A padding threshold narrows the range: for images that are not MONOCHROME1 the
                // start cannot fall below threshold+1, and for MONOCHROME1 images the end cannot
                // exceed the threshold. Across the series, the last image with a threshold
                // decides.
                int treshold = di.getPixelPaddingTreshold();
                if (treshold >= 0) {
                    if (!di.isMonochrome1()) {
                        first = treshold + 1;
                    } else {
                        last = treshold;
                    }
                }
            }
            histogr = new int[max + 1 - min];
            for (int i = 0; i < histogr.length; i++) {
                histogr[i] = 0;
            }

            for (dicomImage di : data) {
		// The bit count is read from the header by its numeric tag and must be an Integer for the
		// cast to succeed.
		int nbBits = (Integer)di.getDicomHeader().getTlvValue(2621697);
                totNbPoints += di.getPixelRaster().getHistogram(null, histogr, nbBits, min);
            }
        } else {
            int max = currentDI.getMax();
            int min = currentDI.getMin();
            int treshold = currentDI.getPixelPaddingTreshold();
            if (treshold >= 0) {
                if (!currentDI.isMonochrome1()) {
                    first = treshold + 1;
                } else {
                    last = treshold;
                }
            }

            histogr = new int[max + 1 - min];
            for (int i = 0; i < histogr.length; i++) {
                histogr[i] = 0;
            }

	    int nbBits = (Integer)currentDI.getDicomHeader().getTlvValue(2621697);
            totNbPoints = currentDI.getPixelRaster().getHistogram(area, histogr, nbBits, min);
        }

        int limitUp;
        try {
            // The clipping limits come from the autoContrastUp and autoContrastDown properties, in
            // per mille. A missing or non-integer value falls back to 10, which is 1%.
            limitUp = Integer.valueOf(thisLorratecApplication.getProperties("autoContrastUp"));
        } catch (NumberFormatException e) {
            LOGGER.error("'autoContrastUp' is not an integer", e);
            limitUp = 10;
        }

        int limitDown;
        try {
            limitDown = Integer.valueOf(thisLorratecApplication.getProperties("autoContrastDown"));
        } catch (NumberFormatException e) {
            LOGGER.error("'autoContrastDown' is not an integer", e);
            limitDown = 10;
        }
        int start = 0; // minimum at start
        int end = 0; // maximum at end
        long count = 0;
        //Montee
        for (int i = 0; i < histogr.length; i++) {
            // Start is the first bin where the running count from the bottom exceeds limitDown per
            // mille of all points; end is found the same way from the top with limitUp. For
            // example, 100000 points with a limit of 10 need a count above 1000.
            count += histogr[i];
            // les limites sont exprimees en pour mille
            if ((1000L * count) > (limitDown * totNbPoints)) {
                start = i;
                break;
            }
        }
        // A padding bound of 0 is treated as absent.
        if (first > 0) {
            start = Math.max(first, start);
        }
        count = 0;
        //Descente
        for (int i = histogr.length - 1; i >= 0; i--) {
            count += histogr[i];
            // les limites sont exprimees en pour mille
            if ((1000L * count) > (limitUp * totNbPoints)) {
                end = i;
                break;
            }
        }
        if (last > 0) {
            end = Math.min(last, end);
        }

        // The spread end - start is stored as luminance and the midpoint as contrast on every
        // image of the series; for example, start 100 and end 500 give 400 and 300.
        int lumAngle = end - start;
        int lumHeight = (end + start) / 2;

        for (dicomImage di : data) {
            di.luminance = lumAngle;
            di.slicepar.setLuminance(lumAngle);
            di.contrast = lumHeight;
            di.slicepar.setContraste(lumHeight);
        }
    }

    /**
     * Retourne un ensemble de CBPreset contenus dans les images de la série courante
     * @return
     */
    public Vector<Info> findCBPresetsInImages() {
        Vector<Info> presets = new Vector<>();
        // Only when Capabilities.isMammo() is true. Presets are collected from every image's
        // header, with duplicates removed by equals, keeping the order in which they are first
        // found.
        if (Capabilities.isMammo()) {
            for (dicomImage di : data) {
                List<CBPreset.StudyCBPreset> colors = di.getCBPresetsFromHeader();
                for (Info info : colors) {
                    if (!presets.contains(info)) {
                        presets.addElement(info);
                    }
                }
            }
        }
        return presets;
    }

    /**
     * On retourne systématiquement une instance
     * si elle n'a pas été initialisée, il n'y aura pas d'offset
     *
     * @return
     * @see ImageParamNorms
     */
    public ImageParamNorms getImageParamNorms() {
        return imageParamNorms;
    }

    /**
     * @return true si le dicomStudy est une volumique
     */
    public boolean isVolumicStudy() {
        // For modalities other than "PET" with more than 2 slices, at least one slice must lie at
        // a non-zero distance from the first along the first image's axes, and a first image
        // without axes means not volumic. The modality must then be potentially volumic, with at
        // least MINIMUM_SLICES_4VOLUMIC slices. For example, 20 slices all at the same position
        // give false.
        if (data != null && !data.isEmpty()) {
            if (!"PET".equals(getModality()) && /*requirement for PET fusion*/ getNbSlices() > 2) {
                PatientAxes patientAxes = DicomUtilities.getPatientAxes(this.getDicomImage(0));
                if (patientAxes == null) {
                    return false;
                }
                boolean nonEmptySpace = false;
                for (int i = 1; i < getNbSlices() && !nonEmptySpace; i++) {
                    nonEmptySpace = DicomUtilities.computeDistance(this.getDicomImage(0), this.getDicomImage(i), patientAxes) != 0;
                }
                if (!nonEmptySpace) {
                    return false;
                }
            }
            return this.getModality() != null
                    && DicomUtilities.isPotentialVolumicModality(this.getModality())
                    && this.getNbSlices() >= MINIMUM_SLICES_4VOLUMIC;
        }
        return false;
    }

    /**
     * @return true si le dicomStudy n'est pas une volumique
     */
    public boolean isNotVolumicStudy() {
        // Not the negation of isVolumicStudy: a 5-slice series of a volumic modality is neither
        // volumic, since it has fewer than 8 slices, nor non-volumic by this test.
        return getNbSlices() < 3 || "MG".equals(getModality());
    }

    public void repaintSlices() {
        // Repaints only ImageSliceViewer instances that show this exact series object, compared by
        // identity.
        List<Viewer> list = ViewerManager.getViewerList();
        for (Viewer viewer : list) {
            if (viewer instanceof ImageSliceViewer) {
                ImageSliceViewer iw = (ImageSliceViewer) viewer;
                if (iw.getDicomStudy() == this) {
                    iw.repaintSlices();
                }
            }
        }
    }

    public PerfectView getPerfectView() {
        return perfectView;
    }

    public void startPerfectView() {
        // A second start keeps the PerfectView already running.
        if (perfectView == null) {
            perfectView = new PerfectView(this);
            repaintSlices();
        }
    }

    public void stopPerfectView() {
        if (perfectView != null) {
            perfectView.stop();
            perfectView = null;
            repaintSlices();
        }
    }

    @Override
    public DicomInstance getInstanceAt(int num) {
        return this.getDicomImage(num);
    }

    public void renumberImages() {
        // Realigns numbers and slice numbers with list positions, then NbSlices and the series
        // size with the list.
        for (int i = 0; i < data.size(); i++) {
            dicomImage di = data.get(i);
            di.number = i;
            di.slicepar.setSliceNumber(i);
        }
        setNbSlices(data.size());
        computeHW();
    }

    /**
     * @return les paramètres SUV de l'étude
     */
    public SUVParameters getSUVParam() {
        // A derived series delegates to its original, so both share one SUVParameters; otherwise
        // the parameters are created for this series on first use.
        if (originalStudy != null) {
            return originalStudy.getSUVParam();
        }
        if (mySUVParam == null) {
            mySUVParam = new SUVParameters(this);
        }
        return mySUVParam;
    }

    /**
     * Ask if the current dicom series is a nuclear medicine examination.
     *
     * @return true if the series is nuclear medecine.
     */
    public boolean isNuclearMedicine() {
        String modality = getModality();
        return modality != null && ("PT".equals(modality) || "PET".equals(modality) || "NM".equals(modality));
    }

    /**
     * Counts images whose state is not 2, the same images that computeHW measures.
     */
    public int getNumberOfRealImages() {
        int counter = 0;
        for (dicomImage di : this.data) {
            if (di.getState() != 2) {
                counter++;
            }
        }
        return counter;
    }

    @Override
    public InstanceDisplayLayout getInstanceDisplayLayout(DicomInstance instance) {
        // The first applicable preset from InstanceDisplayLayoutManager wins; no preset gives
        // null.
        List<InstanceDisplayLayout> presets = InstanceDisplayLayoutManager.getInstance().findApplicablePresets(instance);
        if (!presets.isEmpty()) {
            return presets.get(0);
        }
        return null;
    }

    /**
     * valeur par défaut correspond à la phase 0.
     *
     * @return
     */
    public dicomImage[] getMprDicomImages() {
        // Phase 0 of the cached MPR sets.
        return getMprDicomImages(0);
    }

    public dicomImage[] getImagesClosestTo(float z) {
        // Walks the phase-0 MPR images in list order. An exact z match returns that image alone;
        // otherwise the first consecutive pair that brackets z is returned, the lower z first. For
        // example, z 5 between images at 4 and 6 gives both, and a z outside every image gives
        // null.
        dicomImage[] images = getMprDicomImages();
        if (images.length == 0) {
            return null;
        }
        // on recupere 2 slices entre lesquelles notre position se trouve
        float prevz = 0f;
        dicomImage prevImage = null, nextImage;
        for (int i = 0; i < images.length; i++) {
            nextImage = images[i];
            float nextz = nextImage.getImagePositionZ();
            if (nextz == z) {
                return new dicomImage[] { nextImage };
            }
            if (prevImage != null) {
                if (nextz < z && z < prevz) {
                    return new dicomImage[] { nextImage, prevImage };
                }
                if (prevz < z && z < nextz) {
                    return new dicomImage[] { prevImage, nextImage };
                }
            }
            //pour eviter le cas ou on est avant le premier
            //voxel => les images sont ordonnees dans la liste
            prevz = nextz;
            prevImage = nextImage;
        }
        return null;
    }

    public dicomImage[] getMprDicomImages(int phase) {
        List<dicomImage[]> mprDicomImagesList = this.getMprDicomImagesList();
        // Null when no sets exist or when the phase is past the last set.
        if (mprDicomImagesList == null || mprDicomImagesList.isEmpty() || phase >= mprDicomImagesList.size()) {
            return null;
        }
        return mprDicomImagesList.get(phase);
    }

    public List<dicomImage[]> getMprDicomImagesList() {
        // Goes through the cache, which recomputes when the data list has changed.
        return this.mprDicomImagesCache.getMprDicomImages(this);
    }

    /**
     * A single set is returned directly, without checking membership. Otherwise the set that
     * contains the image, found with ArrayUtilities.indexOf, is returned, falling back to the
     * first set.
     */
    public dicomImage[] getMprDicomImages(dicomImage image) {
        List<dicomImage[]> mprDicomImagesList = this.getMprDicomImagesList();
        if (mprDicomImagesList == null || mprDicomImagesList.isEmpty()) {
            return null;
        }
        if (mprDicomImagesList.size() == 1) {
            return mprDicomImagesList.get(0);
        }
        for (dicomImage[] dicomImages : mprDicomImagesList) {
            if (ArrayUtilities.indexOf(image, dicomImages) >= 0) {
                return dicomImages;

            }
        }
        return mprDicomImagesList.get(0);
    }

    /**
     * L'appel de cette methode entraine le prochain getMprDicomImagesList a recalculer la liste.
     * Est suppose etre appele par un createur  ou la modif a eu lieu.
     */
    public void recomputeMprImages() {
        // Clears only the sets, like invalidate, so the next lookup recomputes them.
        this.mprDicomImagesCache.mprDicomImages = null;
    }

    public boolean isFirstResolutionAvailable() {
        // False as soon as any slot up to NbSlices is missing or has state 2; an empty series
        // gives true.
        for (int i = getNbSlices() - 1; i >= 0; i--) {
            if (this.getDicomImage(i) == null || this.getDicomImage(i).getState() == 2) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isLocal() {
        // With joined documents, the series is local only if every joined document is; otherwise
        // the superclass decides.
        if (this.joinedDocuments != null && !this.joinedDocuments.isEmpty()) {
            boolean local = true;
            for (DocMM doc : this.joinedDocuments) {
                local &= doc.isLocal();
            }
            return local;
        }

        return super.isLocal();
    }

    public List<dicomImage> getImagesInRange(double zmin, double zmax) {
        // Inclusive range over the phase-0 MPR images, in their order. Unlike getBoundedImages, it
        // keeps images that share a z.
        dicomImage[] images = getMprDicomImages();
        List<dicomImage> result = new ArrayList<>();
        for (dicomImage image : images) {
            float z = image.getImagePositionZ();
            if (zmin <= z && z <= zmax) {
                result.add(image);
            }
        }
        return result;
    }

    public dicomStudy getOriginalStudy() {
        // Returns this series when there is no original. Only one level is followed: the
        // original's own original is not looked up.
        if (this.originalStudy != null) {
            return this.originalStudy;
        }
        return this;
    }

    public void setOriginalStudy(dicomStudy originalStudy) {
        this.originalStudy = originalStudy;
    }

    public boolean isSUVStudy() {
        String modality = getModality();
        // Unlike isNuclearMedicine, "NM" is excluded.
        return modality != null && ("PT".equals(modality) || "PET".equals(modality));
    }

    public void onDecompressionFinished() {
        // PET positions are corrected first, so listeners notified next see the corrected
        // positions. Notification runs under the EventGroupManager instance lock, and failures are
        // only logged.
        checkImagePositionsForPET();
        EventGroupManager manager = EventGroupManager.getInstance();
        synchronized (manager) {
            try {
                Viewer2DComparator.notifyFirstResolutionAvailable(this);
            } catch (Throwable e) {
                LOGGER.error(e.getMessage(), e);
            }
        }

    }

    private void checkImagePositionsForPET() {
        // Acts only on "PET" series whose first two slices are at distance 0, or that have a
        // single slice. Every slice is then spaced along z by the computed gap, so a gap of 3 puts
        // slices at 0, 3 and 6. Positions become (0, 0, gap*i), replacing the original x and y.
        if (data.isEmpty() || getModality() == null || !"PET".equals(getModality())) {
            return;
        }
        if (data.size() > 1) {
            PatientAxes patientAxes = DicomUtilities.getPatientAxes(this.getDicomImage(0));
            if (DicomUtilities.computeDistance(this.getDicomImage(0), this.getDicomImage(1), patientAxes) != 0) {
                return;
            }
        }
        Float gap = DicomUtilities.computeGapBetweenSlices(this, null, -1, false);
        if (gap != null) {
            // les images sont superposees : on les repositionne en z suivant l'ecart entre slices
            for (int i = 0; i < data.size(); i++) {
                dicomImage di = data.get(i);
                di.forceImagePosition(new float[]{0, 0, gap * i});
            }
        }

    }

    public int getTargetSize() {
        return targetSize;
    }

    public void setTargetSize(int subSampleWidth) {
        this.targetSize = subSampleWidth;
    }

    public Float getGapBetweenSlices() {
        if (gapBetweenSlices == null) {
            gapBetweenSlices = DicomUtilities.computeGapBetweenSlices(this, null, -1, false);
        }
        return gapBetweenSlices;
    }

    /**
     * The value is boxed into the cache, so later getGapBetweenSlices calls return it without
     * computing.
     */
    public void setGapBetweenSlices(float gapBetweenSlices) {
        this.gapBetweenSlices = gapBetweenSlices;
    }

    public boolean isCalibrated() {
        return calibrated;
    }

    public void setCalibrated(boolean calibrated) {
        this.calibrated = calibrated;
    }

    public dicomImage getClosestDicomImage(PatientPosition3D position) {
        return getClosestDicomImage(position, getMprDicomImages());
    }

    public dicomImage getClosestDicomImage(PatientPosition3D position, int phase) {
        return getClosestDicomImage(position, getMprDicomImages(phase));
    }

    /**
     * When the position's signed z relative to the first and last images differs in sign, it lies
     * between them, and a starting index is estimated linearly. For example, a z of -4 from the
     * first image and 6 from the last, with 10 images, gives 4/10 of 10 = index 4. Images are then
     * visited outward from that index, so the closest one is usually met early.
     */
    public dicomImage getClosestDicomImage(PatientPosition3D position, dicomImage[] dicomImages) {
	VoxelPosition3D closestVoxelPosition = null;
	dicomImage closestImage = null;
        
	// trouve la dicomImage la plus proche de la position dans l'espace (MG)
	dicomImage[] images = dicomImages;
	if (images == null || images.length == 0)
	    return null;
        
        // on trie les images pour parcourir au mieux l'intervalle :
        // la position trouvee doit etre la plus proche,
        // mais on tente de la trouver au plus vite,
        // sinon, c'est trop long.
        dicomImage[] sortedDicomImages = images;
        try {
            VoxelPosition3D firstPosition = images[0].computeImageVoxelPosition(position);
            VoxelPosition3D lastPosition = images[images.length - 1].computeImageVoxelPosition(position);
            // Equal signs mean the position is outside the run of images, and they are searched in
            // their original order.
            if (Math.signum(firstPosition.getZ()) != Math.signum(lastPosition.getZ())) {
                // la position est comprise entre la premiere et la derniere image de cette serie :
        	int imageIndex = (int) (-firstPosition.getZ() / (lastPosition.getZ() - firstPosition.getZ()) * images.length);

                // on cree une liste d'images triees "autour" de cet imageIndex
                int maxIndexDiff = Math.max(imageIndex, images.length - imageIndex);
                // The visiting order alternates below and above: index, index-1, index+1, index-2,
                // and so on.
                List<dicomImage> imgs = new ArrayList<>(images.length);
                if (imageIndex >= 0 && imageIndex < images.length) {
                    imgs.add(images[imageIndex]);
                }
                for (int i = 1; i < maxIndexDiff; i++) {
                    if (imageIndex - i >= 0) {
                        imgs.add(images[imageIndex - i]);
                    }
                    if (imageIndex + i < images.length) {
                        imgs.add(images[imageIndex + i]);
                    }
                }
                sortedDicomImages = imgs.toArray(new dicomImage[0]);
            }
        } catch (Throwable t) {
            // Any failure during the estimate is logged, and the images are searched in their
            // original order.
            LOGGER.error(t.getMessage(), t);
        }
        // Keeps the image with the smallest absolute z distance and stops at an exact 0.
        for (dicomImage image : sortedDicomImages) {
            VoxelPosition3D imageVoxelPosition = image.computeImageVoxelPosition(position);
            if (imageVoxelPosition != null) {
        	double z = imageVoxelPosition.getZ();
                if (closestVoxelPosition == null || Math.abs(closestVoxelPosition.getZ()) > Math.abs(z)) {
                    closestVoxelPosition = imageVoxelPosition;
                    closestImage = image;
                    if (z == 0) {
                        break;
                    }
                }
            }
        }

	// On teste que la image soit la plus proche
	// ET que l'ecart soit compris.
	// pour l'instant on le fixe à 1 
	float gapBetweenSlices = 1;
	// A match counts only when it is closer than 1 in voxel z, using the local value rather than
	// the field of the same name; a best distance of 1.2 returns null.
	if (closestImage != null && Math.abs(closestVoxelPosition.getZ()) < gapBetweenSlices) {
	    return closestImage;
	}
        return null;
    }

    /**
     * A null or empty UID on this series gives false; otherwise the comparison with the target's
     * UID ignores case.
     */
    public boolean isSeriesOfSameStudyInstanceUid(dicomStudy targetDicomStudy) {
        String studyIUID = null;
        if (this != null) {
            studyIUID = this.getStudyInstanceUID();
            if (studyIUID != null && studyIUID.isEmpty()) {
                studyIUID = null;
            }
        }
        if (studyIUID == null) {
            return false;
        }
        return (targetDicomStudy != null && studyIUID != null && studyIUID.equalsIgnoreCase(targetDicomStudy.getStudyInstanceUID()));
        
    }

    public void setMprImages(List<dicomImage[]> mprImages) {
        // Stores the sets with a fingerprint of the current data, so they stay valid until data
        // changes.
        this.mprDicomImagesCache.setMprDicomImages(mprImages, this);
    }

    public DynamicImageSequenceManager getDynamicSequenceManager() {
        return dynamicSequenceManager;
    }

    public void setDynamicSequenceManager(DynamicImageSequenceManager mgr) {
        this.dynamicSequenceManager = mgr;
    }

    public void setVideoFilePath(String file) {
        videoFilePath = file;
    }

    public String getVideoFilePath() {
        return videoFilePath;
    }

    /**
     * @return  la liste des dicomheader si tous les dicomheaders des slices sont
     * charges en memoire. null si au moins un des dh manque.
     */
    public List<dicomHeader> getPreloadedDicomHeaders() throws IllegalArgumentException {
        // Without joined documents, each slice's header is collected from the compressor, and null
        // is returned as soon as one is missing; with no compressor, the list stays empty. With
        // joined documents, it recurses into the first element of each document that is a
        // dicomStudy and joins their lists, and any null makes the whole result null. Documents
        // whose first element is not a dicomStudy are skipped.
        List<dicomHeader> result = new ArrayList<>();
        if (joinedDocuments == null) {
            for (int i = 0; i < getNbSlices(); i++) {
                if (getCompressor() != null) {
                    dicomHeader header = ((DicomStudyCompressor) getCompressor()).getDicomHeader(i);
                    if (header == null) {
                        return null;
                    } else {
                        result.add(header);
                    }
                }
            }
        }
        else {
            for (DocMM doc : joinedDocuments) {
                basicElHeader firstElement = doc.getFirstElement();
                if (firstElement instanceof dicomStudy) {
                    List<dicomHeader> headers = ((dicomStudy) firstElement).getPreloadedDicomHeaders();
                    if (headers == null) {
                        return null;
                    }
                    result.addAll(headers);
                }
            }
        }
        return result;
    }

    public boolean isDecompressionFinished() {
        // True only when data is non-empty and every image is out of state 2 and reports its
        // decompression finished.
        if (this.data != null && !this.data.isEmpty()) {
            for (dicomImage di : this.data) {
                if (di.getState() == 2 || !di.isDecompressionFinished()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
   
    public boolean isJoinedDocument() {
	return joinedDocuments != null && !joinedDocuments.isEmpty();
    }
    
    public String getModalityOfFirstJoinedDocument() {
	// With no joined documents, this series' own modality is returned.
	if (!isJoinedDocument())
	    return this.getModality();
	return joinedDocuments.get(0).getModalityOfFirstElement();	    
    }
    
    public String getModalityEx() {
	String modality = getModality();
	// In a tomo context, the modality is replaced by the TOMO display name in upper case.
	if (DicomUtilities.isTomoContext(this)) {
	    modality = MammoModality.TOMO.getDisplayName().toUpperCase();
	}
	return modality;
    }

    /**
     *
     * @return true si la série est en local ou bien existe deja dans le cache
     * On verifie aussi que la taille du fichier en cache n'est pas inferieure a 95% de la taille attendue
     */
    @Override
    public boolean isLocalOrCache() {
        // When the series is not local, a URL is taken from the series or, failing that, built as
        // em/<id>.tme beside the owning document's file. The cached data file for that URL must
        // exist and be at least 95% of the expected blob size; an expected 100000 bytes needs
        // 95000 or more. A file that is found also sets the series URL when it had none, even if
        // the size check then fails.
        boolean local = super.isLocalOrCache();
        boolean inCache = false;
        if (!local) {
            String url = getUrl();
            if (url == null && getDmRef() != null && getDmRef().getUrl() != null) {
                try {
                    File f = new File(new File(getDmRef().getUrl()).getParentFile(), File.separator + "em" + File.separator + getId() + ".tme");
                    url = f.getCanonicalPath();
                } catch (IOException ex) {
                    LOGGER.error("impossible to get the canonical path for [" + getId() + "] : " + ex.getMessage(), ex);
                } 
            }
            if (url != null) {
                String videoFileName = ElBundle.getPureDataFilename(url);
                if (videoFileName != null) {
                    File cachedVideoFile = new File(videoFileName);
                    if (cachedVideoFile.exists()) {
                        if (getUrl() == null) {
                            setUrl(url);
                        }
                        // certaines video semblent tronquees lors du download :
                        // on regarde si la taille du fichier est sup ou egale a 95% de la taille attendue
                        if (cachedVideoFile.length() < getFinalBlobSize() * 0.95) {
                            inCache = false;
                            LOGGER.error("file is corrupted and will be discarded: " + cachedVideoFile.getAbsolutePath() + ". Expected min length= " + (int) (getFinalBlobSize() * 0.95) + " - size on disk=" + cachedVideoFile.length());
                        } else {
                            inCache = true;
                        }
                    }
                }
            }
        }

        return local || inCache;
    }

    public Float getRescaledMin() {
        // Applies each image's slope and shift to its minimum pixel and returns the lowest result;
        // slope 1, shift -1024 and min 0 give -1024. No images gives null. Works on the copy
        // returned by getImages.
        float min = Float.MAX_VALUE;
	boolean found = false;
	List<dicomImage> images = this.getImages();
        for (dicomImage im : images) {
           int pixelMin = im.getMin();
           float rescaledMin = im.getSlope() * pixelMin + im.getShift();
           if (Float.compare(rescaledMin, min) < 0) {
               min = rescaledMin;
	       found = true;
           }
        }
        return found ? min : null;
    }

    public Float getRescaledMax() {
	// -Float.MAX_VALUE is the lowest finite float, unlike Float.MIN_VALUE, which is the smallest
	// positive one.
	float max = -Float.MAX_VALUE;
	boolean found = false;

	List<dicomImage> images = this.getImages();
	for (dicomImage im : images) {
	    int pixelMax = im.getMax();
	    float rescaledMax = im.getSlope() * pixelMax + im.getShift();
	    if (Float.compare(rescaledMax, max) > 0) {
		max = rescaledMax;
		found = true;
	    }
	}
	return found ? max : null;
    }

    public boolean isPseudo() {
        // True if any slot is null or a placeholder; an empty series gives false.
        for (dicomImage di : data) {
            if (di == null || di.isPseudo() ) {
                return true;
            }
        }
        return false;
    }

    /**
     *
     * @param Sop
     * @return la position de l'image qui correspond aux sop passes, -1 sinon
     */
    public int getSlicePositionFromSop(String Sop) {
        // Multi-frame images are matched by SOP Instance UID, a pipe and the frame index, as in
        // <uid>|4; other images by the plain SOP UID. The first match wins.
        for (int i = 0; i < this.data.size(); i++) {
            if (this.data.get(i).getDicomHeader().isMultiFrameOrigin()) {
                String newSop = this.data.get(i).getDicomHeader().getSOPInstanceUID() + "|" + this.data.get(i).getDicomHeader().getIndexInMultiFrame();
                if (newSop != null && newSop.equals(Sop)) {
                    return i;
                }
            } else if (this.data.get(i).getDicomHeader().getSOPInstanceUID().equals(Sop)) {
                return i;
            }
        }
        return -1;
    }

    public long getDataSize() {
        // Only PixelRasterBImage rasters add their byte size; other raster types count as 0.
        long size = 0;
        if (this.data != null) {
            for (dicomImage di : this.data) {
                if (di.getPixelRaster() instanceof PixelRasterBImage) {
                    size += ((PixelRasterBImage) di.getPixelRaster()).getByteSize();
                }
            }
        }
        return size;
    }

    public boolean isMultiPhaseSerie() {
        // One key is generated per preloaded header, and the series is multi-phase when more than
        // one distinct key appears. When not all headers are preloaded, the set stays empty and
        // the answer is false.
        List<dicomHeader> dicomHeaders = getPreloadedDicomHeaders();
        KeySerieGenerator generator = KeySerieGeneratorFactory.getInstance().createKeySerieGenerator(this);
        Set<KeySerieSequencer> keys = new HashSet<>();
        if (dicomHeaders != null) {
            for (dicomHeader header : dicomHeaders) {
                keys.add(generator.generateKey(header));
            }
        }
        return keys.size() > 1;
    }

    /*
     * Adds the indexName and the mammoClassification to the default description.
     */
    @Override
    public String toString() {
	String result = "";
	if (StringUtils.isNotBlank(getIndexName()))
	    result = ", indexname = " + getIndexName() + ", mammoclassification = " + getMammoClassification();
	return super.toString() + result;
    }
    
    /**
     * Corresponds to the volume of the object computed as double
     * in order to manage overflow.
     */
    public double getVolumeSize() {
        // Casting the first factor to double makes the whole product a double: 4096*4096*200 =
        // 3355443200 would overflow an int but is exact here.
        return (double) getXSize() *getYSize() * getNbSlices();
    }
    
}
