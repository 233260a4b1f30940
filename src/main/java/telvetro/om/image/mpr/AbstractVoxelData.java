/*
 * Holds the state shared by the voxel volumes used for MPR: the study, the ordered list of
 * displayed images, rescale and pixel range values, dimensions and the link to a VTK processing
 * server. computeDisplayedImages builds and orders the displayed image list once, and the lookup
 * methods then map between list indices and study image positions. Pixel and voxel positions are
 * converted through the pixel size of the MprPixelSizeManager, scaled by its smallest axis.
 * setPixelSizeManager subscribes to size changes and passes them, and the current size straight
 * away, to the subclass's onPixelSizeChanged. A reference count, guarded by a dedicated lock,
 * decides when the subclass's cleanMemory runs, and after that no new reference is accepted.
 */
package telvetro.om.image.mpr;

import com.lorratec.core.collection.CollectionsUtils;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Dimension;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomTLV;
import lorratec.om.image.irm.KeySerieGenerator;
import lorratec.om.image.irm.KeySerieGeneratorFactory;
import lorratec.om.image.irm.KeySerieSequencer;
import lorratec.util.DicomUtilities;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.geometry.PixelPosition3D;
import lorratec.util.geometry.SpacePosition3D;
import lorratec.util.geometry.VoxelPosition3D;

import telvetro.om.image.mpr.events.PixelSizeEvent;
import telvetro.vtk.VtkConnectionProblemEvent;
import telvetro.vtk.interfaces.lorratec.ImageDataInterfaceAndInformation;
import telvetro.vtk.interfaces.lorratec.VtkProcessingServer;

public abstract class AbstractVoxelData implements VoxelData {
    
    /**
     * Static Mpr Logger
     */
    protected static final Logger MPR_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MPR);
    protected static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Given at construction and only handed out through getProcessingServer.
     */
    private final VtkProcessingServer processingServer;

    /**
     * Set at most once, through setDicomStudy, and used to turn study image positions into
     * dicomImage objects.
     */
    protected dicomStudy myDicomStudy;

    /**
     * Used by fireVtkConnectionProblemEvent to notify listeners. Being private with no setter, it
     * stays the same for the object's whole life.
     */
    private DefaultEventProducer eventProducer = new DefaultEventProducer();

    protected MprPixelSizeManager pixelSizeManager;

    /**
     * Series key. When it is non-null, computeDisplayedImages keeps only the headers whose
     * generated key equals it.
     */
    protected KeySerieSequencer key;

    /**
     * X dimension of the voxel data
     */
    private int xSize;
    /**
     * Y dimension of the voxel data
     */
    private int ySize;
    /**
     * Z dimension of the voxel data
     */
    private int zSize;
    /**
     * Dimension of a pixel in bytes
     */
    private int dataSize = 2;
    /**
     * Number of bits used to store a pixel
     */
    private short bitsStored;
    /**
     * Number of samples for each pixel
     */
    private short samplesPerPixel;

    // These are the initialisation of slope0 and shift0
    protected Double shift0 = null;
    /**
     * Both stay null until a subclass sets them, and the rescale getters then return null instead
     * of a default value.
     */
    protected Double slope0 = null;
    protected boolean isSigned = false;

    // Min/MaxPixelValue
    protected int minimumPixelValue;
    protected int maximumPixelValue;

    /**
     * Displayed images in MPR order, each holding a study image position. The list starts empty at
     * construction and is filled by computeDisplayedImages.
     */
    protected List<VoxelDataSourceDisplayedImage> displayedImages;
    
    public AbstractVoxelData(final VtkProcessingServer processingServer) {
        this.processingServer = processingServer;
        this.displayedImages = new ArrayList<>();
    }

    /**
     * Reads the first image of the largest same-size group, so it expects the filtered list to
     * hold at least one image.
     */
    protected Dimension computeRealStudySize(final List<dicomImage> images) {
        List<dicomImage> mprDicomImages = findAllImagesOfSameSize(DicomUtilities.computeMprDicomImages(images));
		return new Dimension(
				mprDicomImages.get(0).getFinalWidth(),
				mprDicomImages.get(0).getFinalHeight());
	}
    
    // Keeps the images sharing the most common columns/rows dimensions, preferring non-zero dimensions
    private <T extends DicomUtilities.IMprImagesSortObject> List<T> findAllImagesOfSameSize(List<T> images) {
    	Map<Dimension, List<T>> classified = CollectionsUtils.classify(images, new CollectionsUtils.KeyExtractor<Dimension, T>() {
			@Override
			public Dimension getKey(T object1) {
				// When a tag is missing, its side stays 0, so images lacking either tag fall into
				// a group with a zero side.
				int columns = 0;
				// Columns (0028,0011)
				dicomTLV columnsTlv = object1.getDicomHeader().findATLV(2621457);
				if (columnsTlv != null) {
					columns = columnsTlv.getShort();
				}
				int rows = 0;
				// Rows (0028,0010)
				dicomTLV rowsTlv = object1.getDicomHeader().findATLV(2621456);
				if (rowsTlv != null) {
					rows = rowsTlv.getShort();
				}
				return new Dimension(columns, rows);
			}
		});
		// Starts from an empty list so that the first group that qualifies replaces it. Because
		// the test is strictly greater-than, on a tie the group met first in the map's iteration
		// is kept.
		List<T> imagesWithMostUsedDimensions = Collections.emptyList();
		for (Map.Entry<Dimension, List<T>> entry : classified.entrySet()) {
			// For example, with 5 images of 512 by 512, 2 of 256 by 256 and 7 of 0 by 0, this pass
			// picks the 5, because groups with a zero side are skipped.
			if (entry.getValue().size() > imagesWithMostUsedDimensions.size() && entry.getKey().width > 0 && entry.getKey().height > 0) {
				imagesWithMostUsedDimensions = entry.getValue();
			}
		}
		// Only when every group has a zero side does this second pass take the largest group
		// whatever its dimensions.
		if (imagesWithMostUsedDimensions.isEmpty()) {
			for (Map.Entry<Dimension, List<T>> entry : classified.entrySet()) {
				if (entry.getValue().size() > imagesWithMostUsedDimensions.size()) {
					imagesWithMostUsedDimensions = entry.getValue();
				}
			}
		}
		return imagesWithMostUsedDimensions;
	}

    @Override
    public dicomStudy getDicomStudy() {
        return this.myDicomStudy;
    }

    @Override
    public Float getRescaleSlope() {
        // The stored double is narrowed to float. Null means no slope has been set.
        if (this.slope0 == null) {
            return null;
        }
        return (float) this.slope0.doubleValue();
    }

    @Override
    public boolean isSigned() {
        return this.isSigned;
    }

    @Override
    public Float getRescaleIntercept() {
        if (this.shift0 == null) {
            return null;
        }
        return (float) this.shift0.doubleValue();
    }

    @Override
    public boolean areAllImagesTransfered() {
        // An empty list passes the loop and reports true.
        if (displayedImages == null) {
            return false;
        } else {
            for (final VoxelDataSourceDisplayedImage img : displayedImages) {
                if (!img.isInitialized) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public int getDisplayedImagesCount() {
        return displayedImages.size();
    }
    
    /**
     * Matches on the study image position, not on the list index, and returns null when no
     * displayed image holds that position.
     */
    protected VoxelDataSourceDisplayedImage findDisplayedImage(final int studyId) {
        for (final VoxelDataSourceDisplayedImage voxelDataSourceDisplayedImage : this.displayedImages) {
            if (studyId == voxelDataSourceDisplayedImage.studyImagePosition) {
                return voxelDataSourceDisplayedImage;
            }
        }
        return null;
    }
    
    /**
     * Returns the list index for a study image position, with -1 instead of null when it is not
     * found.
     */
    protected Integer findDisplayedImagePosition(final int studyId) {
        for (int i = 0; i < this.displayedImages.size(); i++) {
            final VoxelDataSourceDisplayedImage voxelDataSourceDisplayedImage = this.displayedImages.get(i);
            if (studyId == voxelDataSourceDisplayedImage.studyImagePosition) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public dicomImage getDicomImageDisplayedAtPosition(final int nb) {
        // nb is an index into the displayed list, which is then turned into the study image
        // position it refers to.
        return getDicomStudy().getDicomImage(this.displayedImages.get(nb).studyImagePosition);
    }

    @Override
    public dicomImage getOneDisplayedImage() {
        final int size = this.displayedImages.size();
        // The search starts a third of the way in and wraps to the start afterwards. With 9 images
        // it checks indices 3 to 8, then 0 to 2, and returns null if none is initialized.
        for (int i = size / 3; i < size; i++) {
            final VoxelDataSourceDisplayedImage img = this.displayedImages.get(i);
            if (img.isInitialized) {
                return getDicomStudy().getDicomImage(img.studyImagePosition);
            }
        }
        for (int i = 0; i < size / 3; i++) {
            final VoxelDataSourceDisplayedImage img = this.displayedImages.get(i);
            if (img.isInitialized) {
                return getDicomStudy().getDicomImage(img.studyImagePosition);
            }
        }
        return null;
    }

    @Override
    public MprPixelSizeManager getPixelSizeManager() {
        return this.pixelSizeManager;
    }

    /**
     * Set to true on both return paths of computeDisplayedImages.
     */
    protected boolean areImagesSorted = false;
    protected List<VoxelDataSourceDisplayedImage> computeDisplayedImages(final List<dicomHeader> preloadedDicomHeaders) {
        // A list that is already filled is returned as it is, so the filtering and sorting below
        // run only once.
        if (displayedImages != null && !displayedImages.isEmpty()) {
            areImagesSorted = true;
            return displayedImages;
        }
        final ArrayList<VoxelDataSourceDisplayedImage> displayedImagesToSort = new ArrayList<>();
        // Positions are counted only over the headers that are kept, so they run from 0 upward
        // with no gaps.
        int position = 0;
        final Set<KeySerieSequencer> keys = new HashSet<>();
        KeySerieGenerator generator = KeySerieGeneratorFactory.getInstance().createKeySerieGenerator(myDicomStudy);
        for (final dicomHeader dh : preloadedDicomHeaders) {
            if (key != null && !generator.generateKey(dh).equals(key)) {
                continue;
            }
            keys.add(generator.generateKey(dh));
            displayedImagesToSort.add(new VoxelDataSourceDisplayedImage(this, position++, dh));
        }
        // The candidates are ordered by DicomUtilities and then reversed.
        displayedImages = DicomUtilities.computeMprDicomImages(displayedImagesToSort);
        // MPR uses the reverse of the sorted order
        Collections.reverse(displayedImages);
        areImagesSorted = true;
        return displayedImages;
    }

    @Override
    public PixelPosition3D computePixelPosition(final VoxelPosition3D volumeFocusPoint) {
        // Divides by the pixel size scaled so that its smallest axis becomes 1. With a pixel size
        // of 0.5, 0.5 and 2.0, the factor is 0.5, the divisor is 1, 1 and 4, and the voxel 10, 10,
        // 8 maps to the pixel 10, 10, 2.
        return new PixelPosition3D(volumeFocusPoint.getX(), volumeFocusPoint.getY(), volumeFocusPoint.getZ()).divide(this.getPixelSizeManager().getPixelSize().divide(this.getPixelSizeResizeFactor()));
    }

    @Override
    public VoxelPosition3D computeVoxelPosition(final PixelPosition3D volumeFocusPoint) {
        // The inverse of computePixelPosition, multiplying by the same normalized pixel size.
        return new VoxelPosition3D(volumeFocusPoint.getMatrix()).multiply(this.getPixelSizeManager().getPixelSize().divide(this.getPixelSizeResizeFactor()));
    }

    @Override
    public double[] getSpacingArray() {
        // Falls back to a unit spacing until a subclass sets outputImageDataAndInformation.
        // getBoundsArray below falls back to all-zero bounds in the same way.
        if (this.outputImageDataAndInformation != null) {
            return this.outputImageDataAndInformation.getSpacing();
        }
        return new double[] {
            1, 1, 1
        };
    }

    @Override
    public double[] getBoundsArray() {
        if (this.outputImageDataAndInformation != null) {
            return this.outputImageDataAndInformation.getBounds();
        }
        return new double[] {
                0, 0, 0, 0, 0, 0
        };
    }

    @Override
    public VoxelPosition3D getBounds() {
        final double[] bounds = getBoundsArray();
        if (bounds == null) {
            return null;
        }
        // Takes entries 1, 3 and 5, the upper end of each axis in the VTK xmin, xmax, ymin, ymax,
        // zmin, zmax layout.
        return new VoxelPosition3D(bounds[1], bounds[3], bounds[5]);
    }

    protected ImageDataInterfaceAndInformation outputImageDataAndInformation;
    protected boolean isFirstImportationFinished = false;

    @Override
    public boolean isFirstImportationFinished() {
        return this.isFirstImportationFinished;
    }

    protected boolean volumeInitialized = false;
    /**
     * Counts current users. It is set to -1 after cleanMemory, and from then on
     * incrementReferenceCount refuses to add a reference.
     */
    private Integer referenceCount = 0;
    private final Object referenceCountLock = new Object();
    protected PatientOrientation patientOrientation;
    /**
     * Defaults to 1, 1, 1, so getPixelSize returns the manager's pixel size unchanged until a
     * subclass sets it.
     */
    protected VoxelPosition3D fusionResizeFactor = new VoxelPosition3D(1, 1, 1);

    @Override
    public PatientOrientation getPatientOrientation() {
        return this.patientOrientation;
    }

    @Override
    public VoxelPosition3D getFusionResizeFactor() {
        // Returns a new VoxelPosition3D built from the field, so callers do not hold the field
        // object itself.
        return new VoxelPosition3D(fusionResizeFactor);
    }

    @Override
    public VoxelPosition3D getPixelSize() {

        final SpacePosition3D originalPixelSize = this.getPixelSizeManager().getPixelSize();
        // The manager's pixel size, scaled axis by axis by the fusion resize factor.
        final SpacePosition3D resizedPixelSize = originalPixelSize.multiply(this.fusionResizeFactor);
        return new VoxelPosition3D(resizedPixelSize.getMatrix());

    }

    @Override
    public double getPixelSizeResizeFactor() {

        final SpacePosition3D pixelSize = this.pixelSizeManager.getPixelSize();
        // For a pixel size of 0.5, 0.5 and 2.0, the factor is 0.5.
        final double minDimension = Math.min(pixelSize.getX(), Math.min(pixelSize.getY(), pixelSize.getZ()));
        return minDimension;

    }

    @Override
    public boolean incrementReferenceCount() {
        boolean success = true;
    	// The lock is taken on a dedicated final object, so every caller locks the same instance.
    	synchronized (this.referenceCountLock) {
    		// A negative count means the data has already been cleaned, so the caller gets false
    		// and must not use it.
    		if(this.referenceCount >= 0) {
    			this.referenceCount++;
    		} else {
    			LOGGER.warn("Trying to increment reference count on cleanup data (this can crash the application if not handled correctly).");
    			success = false;
    		}
    	}
        return success;
    }

    @Override
    public void decrementReferenceCount() {
    	synchronized (this.referenceCountLock) {
            // Logs a warning and leaves the count unchanged when it is already zero or negative.
            if(this.referenceCount <= 0) {
                LOGGER.warn("Decrementing refrence count below zero, this is not normal");
            } else {
                this.referenceCount--;
            }
            // When the last reference is released, cleanMemory runs and the count is set to -1, so
            // later increments are refused.
            if(this.referenceCount <= 0) {
                cleanMemory();
                this.referenceCount = -1;
            }
        }
    }

    protected abstract void cleanMemory();

    @Override
    public void setPixelSizeManager(final MprPixelSizeManager pixelSizeManager) {
        this.pixelSizeManager = pixelSizeManager;
        // Each PixelSizeEvent from the manager is passed on to onPixelSizeChanged.
        pixelSizeManager.addEventListener(new IEventListener() {

            @Override
            public void eventReceived(final Event event) {
                if (event instanceof PixelSizeEvent) {
                    onPixelSizeChanged(((PixelSizeEvent) event).getPixelSize());
                }
            }
        });
        // Called once straight away, so the subclass gets the current size without waiting for an
        // event.
        onPixelSizeChanged(getPixelSizeManager().getPixelSize());
    }

    protected abstract void onPixelSizeChanged(SpacePosition3D spacePosition3D);

    @Override
    public DefaultEventProducer getEventProducer() {
        return this.eventProducer;
    }

    @Override
    public VtkProcessingServer getProcessingServer() {
        return this.processingServer;
    }

    @Override
    public void fireVtkConnectionProblemEvent(final RemoteException e) {
        // Listeners are notified first. The method then always throws a RuntimeException: it
        // carries only the message when that message names vtkProcessingServer, and otherwise
        // wraps the exception.
        getEventProducer().fireEvent(new VtkConnectionProblemEvent(this, e));

        if (e.getMessage().contains("vtkProcessingServer")) {
            throw new RuntimeException(e.getMessage());
        }
        throw new RuntimeException(e);
    }

    @Override
    public int getXSize() {
        return this.xSize;
    }

    @Override
    public int getYSize() {
        return this.ySize;
    }

    @Override
    public int getZSize() {
        return this.zSize;
    }

    @Override
    public int getDataSize() {
        return this.dataSize;
    }

    public short getBitsStored() {
        return this.bitsStored;
    }

    public short getSamplesPerPixel() {
        return this.samplesPerPixel;
    }

    public void setXSize(final int xSize) {
        this.xSize = xSize;
    }

    public void setYSize(final int ySize) {
        this.ySize = ySize;
    }

    public void setZSize(final int zSize) {
        this.zSize = zSize;
    }

    public void setDataSize(final int dataSize) {
        this.dataSize = dataSize;
    }

    public void setBitsStored(final short bitsStored) {
        this.bitsStored = bitsStored;
    }

    public void setSamplesPerPixel(final short samplesPerPixel) {
        this.samplesPerPixel = samplesPerPixel;
    }

    public void setDicomStudy(final dicomStudy study) {
        // The study can be set only once and never to null. Either case throws
        // IllegalArgumentException.
        if (this.myDicomStudy != null) {
            throw new IllegalArgumentException("Cannot set the dicom study once it is set");
        }

        if (study == null) {
            throw new IllegalArgumentException("study cannot be null");
        }

        this.myDicomStudy = study;
    }

    @Override
    public int getMinimumPixelValue() {
        return this.minimumPixelValue;
    }

    @Override
    public int getMaximumPixelValue() {
        return this.maximumPixelValue;
    }

    @Override
    public KeySerieSequencer getKeySerieSequencer() {
        return this.key;
    }

    @Override
    public void setKeySerieSequencer(final KeySerieSequencer key) {
        this.key = key;
    }

    public void setPatientOrientation(final PatientOrientation patientOrientation) {
        this.patientOrientation = patientOrientation;
    }
}
