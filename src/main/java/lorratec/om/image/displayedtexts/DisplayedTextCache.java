/*
 * Caches the DICOM image shown in a slice viewer and its "n/total" slice index text, and
 * recomputes both only when the viewer's focus point moves or, for a multiphase series, the phase
 * changes. getDicomImage compares the viewer's focus point and navigation phase with the cached
 * values. On a change it calls updateDicomImage with no image, which finds the closest image among
 * the phase's images and builds the index text through computeDicomImageTextIndex and
 * getTotalNbSlices. After setMultiphaseSeries, images come from updateDicomImages instead of the
 * viewer, and slices are counted per phase.
 */
package lorratec.om.image.displayedtexts;

import com.lorratec.log.factory.LoggerFactory;

import java.util.List;

import org.slf4j.Logger;

import lorratec.om.MultiPhaseNavigation;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.viewer.ViewerType;
import lorratec.util.ArrayUtilities;
import lorratec.util.DicomUtilities;
import lorratec.util.Language;
import lorratec.util.geometry.PatientPosition3D;

public class DisplayedTextCache {
    protected final static Logger LOGGER = LoggerFactory.getInstance()
            .getDefaultLogger();

    /**
     * Source of the focus point, study, navigation and, outside multiphase mode, the image list;
     * when null, getDicomImage always returns null.
     */
    ImageSliceViewer imageSliceViewer;
    /**
     * Focus point used for the last lookup; null until the first refresh, so the first
     * getDicomImage after decompression always performs a lookup.
     */
    private PatientPosition3D patientPosition3D = null;
    private boolean isMultiphase = false;
    /**
     * Images of the current phase, sorted by image position; read only in multiphase mode and null
     * until updateDicomImages is called.
     */
    List<dicomImage> dicomImagesOfPhase = null;
    /**
     * Starts at -1, which differs from the 0 used when no navigation exists, so the first
     * multiphase getDicomImage call sees a phase change.
     */
    private int phase = -1;
    private dicomImage image = null;
    private String imageIndexText = "";

    public DisplayedTextCache(ImageSliceViewer imageSliceViewer) {
        this.imageSliceViewer = imageSliceViewer;
        if (this.imageSliceViewer != null && this.imageSliceViewer.getTypeOfViewer() == ViewerType.VIEWER_3D) {
            dicomStudy study = this.imageSliceViewer.getDicomStudy();
        }
    }

    /**
     * The flag is only ever set here, never cleared; it switches the image source, the slice count
     * and how slice numbers are derived.
     */
    public void setMultiphaseSeries() {
        isMultiphase = true;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Multiphase series identified");
        }
    }

    public void updateDicomImages(List<dicomImage> dicomImagesOfPhase) {
        // Sorting by image position makes array indexes follow spatial order, which
        // computeDicomImageTextIndex relies on in multiphase mode.
        this.dicomImagesOfPhase = DicomUtilities.sortByImagePosition(dicomImagesOfPhase);
        if (LOGGER.isDebugEnabled()) {
            if (dicomImagesOfPhase != null && !dicomImagesOfPhase.isEmpty()) {
                LOGGER.debug(
                        "Updating cache for phase " + phase + " with #" + dicomImagesOfPhase.size() + " images");
            } else {
                LOGGER.debug(
                        "Updating cache for phase " + phase + " not possible with null or empty dicom images list");
            }
        }
    }

    /**
     * Builds a new array on each call from the cached phase list in multiphase mode, otherwise
     * from the viewer's list; returns null when that list is null.
     */
    public dicomImage[] getDicomImagesOfPhase() {
        List<dicomImage> dicomImagesPhasesList;
        if (isMultiphase) {
            dicomImagesPhasesList = dicomImagesOfPhase;
        } else {
            dicomImagesPhasesList = imageSliceViewer.getDicomImages();
        }

        dicomImage[] dicomImages = dicomImagesPhasesList != null
                ? dicomImagesPhasesList.stream().toArray(dicomImage[]::new)
                : null;
        return dicomImages;
    }

    public void updateDicomImage(dicomImage image, PatientPosition3D patientPosition3D) {
        boolean lookupImage = false;
        dicomImage[] dicomImages = null;
        // A new non-null image is taken as given, with no lookup. A null image with a position is
        // resolved through the study to the closest image within the phase's images. Any other
        // input leaves the lookup undone and falls through to the no-update branch.
        if (image != null && image != this.image) {
            lookupImage = false;
            dicomImages = getDicomImagesOfPhase();
        } else if (image == null && patientPosition3D != null) {
            lookupImage = true;
            dicomImages = getDicomImagesOfPhase();
            dicomStudy study = this.imageSliceViewer.getDicomStudy();
            image = study.getClosestDicomImage(patientPosition3D, dicomImages);
        }
        // The comparison is by identity, so only a different non-null object replaces the cache;
        // image and text are always replaced together.
        if (image != null && image != this.image) {
            String imageIndexText = computeDicomImageTextIndex(image, dicomImages);
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(
                        (lookupImage ? "Lookup (getClosestDicomImage)" : "Direct")
                                + " update for the displayed image of Viewer #{} cache: current ("
                                + this.imageIndexText + ") {} => new (" + imageIndexText + ") {}",
                        this.imageSliceViewer != null ? this.imageSliceViewer.hashCode() : "not yet defined",
                        this.image != null ? this.image.getImagePosition() : "position not yet defined",
                        image != null ? image.getImagePosition() : "position not yet defined");
            }
            this.image = image;
            this.imageIndexText = imageIndexText;
        } else {
            if (LOGGER.isTraceEnabled()) {
                String logMsg = null;
                if (image == null) {
                    logMsg = "new image is null";
                } else if (image == this.image) {
                    logMsg = "new image is identical";
                }
                LOGGER.trace("No update ({}) for the displayed image of Viewer #{} cache: keep current ({}) '[{}]'",
                        logMsg, this.imageSliceViewer != null ? this.imageSliceViewer.hashCode() : "not yet defined",
                        imageIndexText,
                        this.image != null ? this.image.getImagePosition() : "position not yet defined");
            }
        }
    }

    public dicomImage getDicomImage() {
        if (imageSliceViewer == null) {
            image = null;
        } else {
            // The cache refreshes only once decompression has finished; until then the previously
            // cached image, possibly null, is returned.
            PatientPosition3D currentPatientPosition3D = this.imageSliceViewer.getFocusPoint();
            boolean phaseChanged = false;
            int currentPhase = 0;
            if (isMultiphase) {
                MultiPhaseNavigation multiPhaseNavigation = imageSliceViewer.getMultiPhaseNavigation();
                if (multiPhaseNavigation != null) {
                    currentPhase = multiPhaseNavigation.getCurrentIndex();
                }
                // Outside multiphase mode phaseChanged stays false, so only focus-point movement
                // triggers a refresh.
                phaseChanged = phase != currentPhase;
            }

            // Approximate equality keeps tiny focus-point differences from triggering a new
            // lookup.
            if (imageSliceViewer.isDecompressionFinished() && (this.patientPosition3D == null
                    || !this.patientPosition3D.equalsApprox(currentPatientPosition3D)
                    || phaseChanged)) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(
                            "Request for updating the Displayed Text Cache of Viewer #{}': current image index '{}'\n cachedPatientPosition3D: [{}] \ncurrentPatientPosition3D: [{}]",
                            imageSliceViewer != null ? imageSliceViewer.hashCode() : "not yet defined",
                            imageIndexText, patientPosition3D != null ? patientPosition3D : "position not yet defined",
                            currentPatientPosition3D != null ? currentPatientPosition3D
                                    : "position not yet defined");
                }
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Updating Displayed Text Cache, cached patientPosition3D "
                            + (patientPosition3D == null ? " initialization" : " modification"));
                }
                // Position and phase are stored before the lookup, so a lookup that finds nothing
                // is not retried until the focus point or the phase changes again.
                patientPosition3D = currentPatientPosition3D;
                phase = currentPhase;
                dicomStudy study = this.imageSliceViewer.getDicomStudy();
                // Passing a null image forces the closest-image lookup; with a null focus point,
                // nothing changes.
                updateDicomImage(null, currentPatientPosition3D);
            }

        }
        return image;
    }

    public String getDicomImageTextIndex() {
        // Called for its side effect, so the returned text matches the image for the current focus
        // point.
        getDicomImage();
        return imageIndexText;
    }

    /**
     * The zero-based slice number comes from the frame index for multiframe images, from the
     * position in the sorted phase array in multiphase mode, and otherwise from the slice
     * parameters. It is shown one-based: 4 with 20 slices gives "5/20". A negative number, a
     * number above the total, or a missing image or array gives the translated form "20 images".
     */
    private String computeDicomImageTextIndex(dicomImage image, dicomImage[] dicomImages) {
        int totalNbSlices = getTotalNbSlices();
        String closestDicomImageTextIndex;
        if (image != null && dicomImages != null) {
            int sliceNumber;
            if (image.isMultiFrameOrigin()) {
                sliceNumber = image.getDicomHeader().getIndexInMultiFrame();
            } else if (isMultiphase) {
                sliceNumber = ArrayUtilities.indexOf(image, dicomImages);
            } else {
                sliceNumber = image.getSliceParam().getSliceNumber();
            }
            if (sliceNumber >= 0 && sliceNumber <= totalNbSlices) {
                closestDicomImageTextIndex = (sliceNumber + 1) + "/" + totalNbSlices;
            } else {
                closestDicomImageTextIndex = totalNbSlices + " " + Language.translate("images");
            }
        } else {
            closestDicomImageTextIndex = totalNbSlices + " " + Language.translate("images");
        }
        return closestDicomImageTextIndex;
    }

    /**
     * Uses the cached phase, so in multiphase mode it must run after getDicomImage has stored the
     * current phase; 0 when the navigation or the study is absent.
     */
    private int getTotalNbSlices() {
        int totalNbSlices;
        if (isMultiphase) {
            MultiPhaseNavigation multiPhaseNavigation = imageSliceViewer.getMultiPhaseNavigation();
            totalNbSlices = multiPhaseNavigation != null ? multiPhaseNavigation.getPhaseSize(phase) : 0;
        } else {
            dicomStudy study = imageSliceViewer.getDicomStudy();
            totalNbSlices = study != null ? (int) study.getNbSlices() : 0;
        }
        return totalNbSlices;
    }
}
