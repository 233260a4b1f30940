package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Vector;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import org.slf4j.Logger;
import lorratec.awt.PreviewDispositionUpdater;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.hangingprotocol.param.HangingProtocolParam;
import lorratec.om.image.enums.DecorateOption;
import lorratec.om.image.events.CubicVoxelChangedEvent;
import lorratec.om.image.propagation.DisplayedParamApplicationPropagationHub;
import lorratec.om.image.propagation.ImageWindowPropagationStrategy;
import lorratec.om.image.toolbar.SingleToolbarManager;
import lorratec.om.image.viewer.ViewerType;
import lorratec.util.Condition;
import lorratec.util.DicomUtilities;
import lorratec.util.VectorUtilities;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.PixelPosition3D;
import lorratec.util.geometry.VoxelPosition3D;

/**
 * The ImageWindow is the main receptacle for tools and components displaying images within the viewer. The slices are
 * hold by an ImageWindowSlice
 */
public class ImageWindow extends ImageSliceViewer implements Runnable, MousePointer.OrthoPointerWindow,
		RefLineManager.RefLinePresenter {

	protected static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/** The menu bar. */
	private JMenuBar mainMenuBar = new JMenuBar();

	private boolean display3DPointer;
	private float gapBetweenSlices;
	/**
	 * Holds one entry per slice cell of the matrix; null until slices are first created, and the
	 * preference update paths skip re-creation while it is null.
	 */
	protected ImageWindowSlice[] myImageSlices; // number of slices at the same time
	private Collection<dicomImage> selectedDicomImages;
	/** The toolbars panel. */
	private JPanel toolbarsPanel = new JPanel();

	/**
	 * Applies the filtering kernel preset that follows the last applied one.
	 *
	 * @return the name of the applied filter, or <code>null</code> if there is no preset
	 */
	public String applyNextFilter() {
		Vector presets = FilteringKernelManager.getPresetManager().getAllPreset();
		if (presets.isEmpty()) {
			return null;
		}
		// Stays -1 when the last applied kernel is the final preset or is not found, which leads
		// to the empty name below.
		int index = -1;
		String lastAppliedKernel = getImageWindowParam().getFilteringKernelName();
		if (!lastAppliedKernel.isEmpty()) {
			for (int i = 0; i < presets.size(); i++) {
				FilteringKernel kernel = (FilteringKernel) presets.elementAt(i);
				// The i + 1 bound means the final preset never selects a successor, so after the
				// last preset the cycle applies "" rather than wrapping to the first.
				if (kernel.getName().equalsIgnoreCase(lastAppliedKernel) && i + 1 < presets.size()) {
					index = i + 1;
				}
			}
		} else if (!presets.isEmpty()) {
			index = 0;
		}

		// Beeps when the chosen preset is the last one, so the next call will fall through to the
		// empty name. With three presets, applying index 2 beeps and the following call applies
		// "".
		if (index == presets.size() - 1) {
			Toolkit.getDefaultToolkit().beep();
		}

		String filterName = "";
		if (index >= 0) {
			filterName = ((FilteringKernel) presets.elementAt(index)).getName();
		}
		// An empty name is still passed on, so the caller receives "" (not null) when no successor
		// exists.
		applyFilteringKernel(filterName);
		return filterName;
	}

	@Override
	public boolean getDisplayRefLinesEverywhere() {
		return displayRefLinesEverywhere;
	}

	@Override
	public void setDisplayRefLinesEverywhere(boolean b) {
		displayRefLinesEverywhere = b;
		// Ref lines are removed everywhere exactly when they are not displayed everywhere; the two
		// flags are always set as opposites here.
		removeAllRefLines = !displayRefLinesEverywhere;
	}

	@Override
	public String toString() {
		ImageWindowParam iwp = getImageWindowParam();
		String result;
		if (iwp != null) {
			result = getViewerType() + ": " + windowTitle + " (" + getImageWindowParam().getContinuousViewerIndex()
					+ ") " + (getCurrentEm() != null ? getCurrentEm().getId() : "");
		} else {
			result = super.toString();
		}
		return result;
	}

	/**
	 * Switches from the use of all screens to continuous viewers when possible.
	 */
	public void createContinuousViewers() {
		if (getImageWindowParam() == null) {
			return;
		}
		if (getImageWindowParam().getUseAllScreens() && DisplayOptimizer.canUseContinuousViewers()) {
			getImageWindowParam().setUseAllScreens(false);
			getImageWindowParam().setNumberOfTheScreen(1);
			optimizeDisplayOnScreens();
		}
	}

	/**
	 * Sets the selected dicom images.
	 *
	 * @param selectedDicomImages the selectedDicomImages to set
	 */
	private void setSelectedDicomImages(Vector<dicomImage> selectedDicomImages) {
		this.selectedDicomImages = selectedDicomImages;
	}

	/**
	 * Gets the selected dicom images.
	 *
	 * @return the selectedDicomImages
	 */
	@Override
	public Collection<dicomImage> getSelectedDicomImages() {
		// Falls back to the study's own selection until an explicit selection has been set.
		if (selectedDicomImages == null) {
			return getDicomStudy().getSelectedImages();
		}
		return selectedDicomImages;
	}

	/**
	 * Study-specific variant: the window-level super update runs first, then the values are copied
	 * into the parameters belonging to the given study, not the window's current ones.
	 */
	private void updateInnerFromImageWindowParam(dicomStudy ds, ImageWindowParam iwp) {
		super.updateInnerFromImageWindowParam(iwp, null, true, true);
		ImageWindowParam iwpToModify = getImageWindowParam(ds);

		// Nothing more is done when the study has no parameters in this window, though the super
		// update has already been applied.
		if (iwpToModify == null) {
			return;
		}

		// Captured before any layout change so a resize caused by the update can be detected at
		// the end.
		Dimension oldSize = getSize();
		if (iwp.getDecorateOption() == DecorateOption.YES) {
			mainMenuBar.setVisible(iwp.getMenuDisplayed());
			boolean visible = iwp.getToolbarDisplayed();
			toolbarsPanel.setVisible(visible && !SingleToolbarManager.getInstance().isSingleToolbarEnable());
		}

		DisplayedStudy disp = getDisplayedStudy(ds);
		if (disp != null && disp.getDicomStudy() != null) {
			dicomStudy diStudy = disp.getDicomStudy();
			List<dicomImage> images = diStudy.getData();
			for (dicomImage di : images) {
				di.updateFromImageWindowParam(iwp);
			}
		}
		// TODO : see if it needed here, We must apply the clut from iwp to the sliceParam of the current sliceParam
		boolean propagationActive = DisplayedParamApplicationPropagationHub.isPropagationActive();
		try {
			DisplayedParamApplicationPropagationHub.setPropagationActive(false);
			DisplayedStudy displayedStudy = getDisplayedStudies().getDisplayedStudy(ds);
			DicomImageAndParamList imageAndParams = displayedStudy.getDicomImageAndParams();
			for (DicomImageAndParam imageAndParam : imageAndParams) {
				imageAndParam.getParameters().copyFrom(imageAndParam.getDicomImage().getSliceParam());
			}
		} finally {
			DisplayedParamApplicationPropagationHub.setPropagationActive(propagationActive);
		}

		// We need to get the previous dimension as the layout is redone
		// if you optimize the matrix in the preference window the matrix change
		// TODO: stop to use ImageWindowParam in the preferences
		// The mechanisme is too complex, this prevent to do a clear separation between preference data and ViewerParameters
		// like ImageWindowParam
		Dimension oldDim = iwpToModify.getMatrixDimension();

		// put the ImageWindowParam to recompute everything
		Dimension dim;
		if (iwp.isOptimizeMatrixDim()) {
			optimizeMatrix(false);
			dim = iwpToModify.getMatrixDimension();

		} else {
			dim = iwp.getMatrixDimension();
			iwpToModify.setMatrixDimension(dim);
		}
		// Slices are rebuilt only when the matrix shape changed; a 2x2 to 2x2 update only redraws.
		boolean reCreateSlices = dim.height != oldDim.height || dim.width != oldDim.width; //si le matrix a change on linstancie.

		// copy the calibration value
		if (iwp.getCalibration() > 0) {
			setCalibration(iwp.getCalibration());
		}

		// Change slice information
		// copy the slice and starting slice in case of a reopen preference happened in ToolView
		iwp.copySliceIndex(iwpToModify);
		iwpToModify.setTransparency(iwp.getTransparency());
		iwpToModify.setMirrorFlip(iwp.isMirrorFlip());
		iwpToModify.setColorInverted(iwp.isColorInverted());
		iwpToModify.setDisplayClut(iwp.isDisplayClut());
		if (iwpToModify instanceof HangingProtocolParam && iwp instanceof HangingProtocolParam) {
			((HangingProtocolParam) iwpToModify)
					.setOriginalHangingProtocolName(((HangingProtocolParam) iwp).getOriginalHangingProtocolName());
			((HangingProtocolParam) iwpToModify)
					.setOriginalHangingProtocolFileName(((HangingProtocolParam) iwp).getOriginalHangingProtocolFileName());
			((HangingProtocolParam) iwpToModify).setCompareLayout(((HangingProtocolParam) iwp).getCompareLayout());
		}

		Dimension newSize = getSize();
		// When the window size changed the redraw is skipped, presumably relying on the resize
		// itself to repaint; slices are still rebuilt if the matrix changed.
		if (newSize.width != oldSize.width || newSize.height != oldSize.height) {
			if (reCreateSlices && myImageSlices != null) {
				createImageSlices();
			}
		} else {
			if (reCreateSlices && myImageSlices != null) {
				createImageSlices();
			} else {
				// redraw the slices
				redrawInside();
			}
		}

		getActions().reevaluateToggleActions();

	}

	/**
	 * To take modification done in the global preference into this ImageWindow.
	 *
	 * @param iwp Modification done ImageWindowParam
	 */
	@Override
	protected void updateInnerFromImageWindowParam(ImageWindowParam iwp, Dimension previousDim, boolean updateSlices, boolean waitFinished) {

		Dimension oldSize = getSize();
		// The window size is read before the super update because that update can change the
		// layout.
		super.updateInnerFromImageWindowParam(iwp, previousDim, updateSlices, waitFinished);
		if (iwp.getDecorateOption() == DecorateOption.YES) {
			mainMenuBar.setVisible(iwp.getMenuDisplayed());
			boolean visible = iwp.getToolbarDisplayed();
			toolbarsPanel.setVisible(visible && !SingleToolbarManager.getInstance().isSingleToolbarEnable());
		}

		// When updateSlices is false, only decoration, matrix, calibration and display flags are
		// updated; image parameters and the CB preset are left as they are.
		if (updateSlices) {
			List<dicomImage> images = getDicomStudy().getData();
			for (dicomImage image : images) {
				image.updateFromImageWindowParam(iwp);
			}

			// We must apply the clut from iwp to the sliceParam of the current sliceParam
			boolean propagationActive = DisplayedParamApplicationPropagationHub.isPropagationActive();
			try {
				DisplayedParamApplicationPropagationHub.setPropagationActive(false);
				DisplayedStudyList studies = getDisplayedStudies();
				for (DisplayedStudy displayedStudy : studies) {
					DicomImageAndParamList imageAndParams = displayedStudy.getDicomImageAndParams();
					for (DicomImageAndParam imageAndParam : imageAndParams) {
						imageAndParam.getParameters().copyFrom(imageAndParam.getDicomImage().getSliceParam());
					}
				}
			} finally {
				DisplayedParamApplicationPropagationHub.setPropagationActive(propagationActive);
			}
			updateLastAppliedCBPreset(iwp.getCBPreset());
		}

		/*
		 * We need to get the previous dimension as the layout is redone if you optimize the matrix in the preference window
		 * the matrix change TODO: stop to use ImageWindowParam in the preferences The mechanisme is too complex, this
		 * prevent to do a clear separation between preference data and ViewerParameters like ImageWindowParam
		 */
		Dimension oldDim = previousDim;
		// Without a caller-supplied previous dimension, the current matrix is used, which must be
		// read before it is replaced below.
		if (oldDim == null) {
			oldDim = getImageWindowParam().getMatrixDimension();
		}
		// put the ImageWindowParam to recompute everything
		Dimension dim;
		if (iwp.isOptimizeMatrixDim()) {
			optimizeMatrix(false);
			dim = getImageWindowParam().getMatrixDimension();

		} else {
			dim = iwp.getMatrixDimension();
			getImageWindowParam().setMatrixDimension(dim);
		}
		boolean reCreateSlices = dim.height != oldDim.height || dim.width != oldDim.width; //si le matrix a change on reinstancie les
		// images internes.

		// copy the calibration value
		if (iwp.getCalibration() > 0) {
			setCalibration(iwp.getCalibration());
		}
		// copy the slice and starting slice in case of a reopen preference happened in ToolView
		iwp.copySliceIndex(getImageWindowParam());
		getImageWindowParam().setTransparency(iwp.getTransparency());

		getImageWindowParam().setMirrorFlip(iwp.isMirrorFlip());
		getImageWindowParam().setColorInverted(iwp.isColorInverted());
		getImageWindowParam().setDisplayClut(iwp.isDisplayClut());


		if (getImageWindowParam() instanceof HangingProtocolParam && iwp instanceof HangingProtocolParam) {
			((HangingProtocolParam) getImageWindowParam())
					.setOriginalHangingProtocolName(((HangingProtocolParam) iwp).getOriginalHangingProtocolName());
			((HangingProtocolParam) getImageWindowParam())
					.setOriginalHangingProtocolFileName(((HangingProtocolParam) iwp).getOriginalHangingProtocolFileName());
			((HangingProtocolParam) getImageWindowParam()).setCompareLayout(((HangingProtocolParam) iwp).getCompareLayout());
		}

		Dimension newSize = getSize();
		if (newSize.width != oldSize.width || newSize.height != oldSize.height) {
			if (reCreateSlices && myImageSlices != null) {
				createImageSlices();
			}
		} else {
			if (reCreateSlices && myImageSlices != null) {
				createImageSlices();
			} else {
				// redraw the slices
				redrawInside();
			}
		}

		getActions().reevaluateToggleActions();
	}

	/**
	 * Optimize matrix.
	 *
	 * @param apply is the new dimension applied to the viewer?
	 *
	 * @return <code>true</code> is the dimension has been changed
	 */
	public boolean optimizeMatrix(boolean apply) {
		// The count passed is this viewer plus every propagation viewer, so the default matrix is
		// chosen for the images shared across all of them.
		Dimension matrix = getImageWindowParam().findDefaultMatrix(getDicomStudy(), getViewersForPropagation(false, true).size() + 1);
		boolean matrixChanged = matrix.getWidth() != getImageWindowParam().getMatrixDimension().getWidth()
				|| matrix.getHeight() != getImageWindowParam().getMatrixDimension().getHeight();
		getImageWindowParam().setMatrixDimension(matrix);
		// Cleared so the dimension is not recomputed later and overwrite the chosen layout.
		getImageWindowParam().setOptimizeMatrixDim(false);
		// With apply false only the parameters change; callers are responsible for rebuilding or
		// redrawing the slices.
		if (apply) {
			updateStartingSlices();
			if (matrixChanged) {
				createImageSlices();
			}
			propagateOffsetAndChangings(false);
		}
		return matrixChanged;
	}

	@Override
	protected void onWindowActivated() {
		super.onWindowActivated();
		if (getDicomStudy() != null && isDecompressionFinished()) {
			if (displayRefLinesEverywhere) {
				RefLineManager.getInstance().removeAllRefLines();
			}
		}

		// 3D application domain: check the other viewers too
		if (getSelectedTAD() == 3) {
			List<ImageSliceViewer> propagate = getViewersForPropagation(true, false);
			for (Object aPropagate : propagate) {
				if (aPropagate instanceof RefLineManager.RefLinePresenter) {
					RefLineManager.RefLinePresenter rlp = (RefLineManager.RefLinePresenter) aPropagate;
					if (rlp.getDicomStudy() != null && rlp.isDecompressionFinished()) {
						if (rlp.getDisplayRefLinesEverywhere()) {
							RefLineManager.getInstance().removeAllRefLines();
						}
					}
				}
			}
		}
	}

	@Override
	protected void onWindowIconified() {
		for (PreviewDispositionUpdater.WindowPositionListener windowPositionListener : windowPositionListeners) {
			windowPositionListener.onWindowPositionned(this);
		}
	}

	@Override
	protected void onWindowDeiconified() {
		for (PreviewDispositionUpdater.WindowPositionListener windowPositionListener : windowPositionListeners) {
			windowPositionListener.onWindowPositionned(this);
		}
	}

	/**
	 * Gets the gap between slices.
	 *
	 * @return gap between slices
	 */
	public float getGapBetweenSlices() {
		return gapBetweenSlices;
	}

	private float sliceGap = -1f;
	private final ImageWindowPropagationStrategy imageWindowPropagationStrategy;
	private static final String EXPORT_FORMAT_PGMX = "PGMX";
	private static final String EXPORT_FORMAT_LORRATEC = "lorratec";

	/**
	 * A negative gap asks for automatic spacing, as computeSliceSpacingAuto passes -1.
	 */
	protected void prepareImages(float newSliceGap) {
		// don't ask for spacing if it is not decompressed and volumic study
		if (!getDicomStudy().isFirstResolutionAvailable()) {
			return;
		}

		sliceGap = newSliceGap;

		List<dicomImage[]> mprImages = DicomUtilities.computeMprDicomImagesSets(getDicomStudy());
		getCurrentDisplayedStudy().setMprImages(mprImages);
		// if we are in multi mpr image - try to set the mode 3d it required
		if (mprImages != null && !mprImages.isEmpty() && mprImages.get(0).length > 2) {
			// check if all of them have defined orientation & position
			if (VectorUtilities.all(mprImages, new Condition<dicomImage[]>() {
				@Override
				public boolean test(dicomImage[] images) {
					return VectorUtilities.all(images, new Condition<dicomImage>() {
						@Override
						public boolean test(dicomImage image) {
							return image.isImagePositionDefined() && image.isImageOrientationDefined();
						}
					});
				}
			})) {
				// Now check if at least there are two images in the list that have different position
				boolean multiplePositions = containsMultiplePositions(mprImages);
				if (LOGGER.isDebugEnabled())
					LOGGER.debug("Check if all images have same position, multiple positions=" + multiplePositions);
				if (multiplePositions) {
					synchro.to3DMode();
				} else {
					LOGGER.warn("All images have the same ImagePosition, hence ImagePosition is not usable");
				}
			}
		}

		// The gap is only computed once a synchro exists; sets with zero images are skipped.
		if (!mprImages.isEmpty() && mprImages.get(0).length > 0 && synchro != null) {
			gapBetweenSlices = DicomUtilities.computeGapBetweenSlices(mprImages.get(0), this, newSliceGap, false);
			getDicomStudy().setGapBetweenSlices(gapBetweenSlices);
			// Force the first synchro to be in the center of the object
			if (!synchro.isFirstSynchroDone()) {
				PixelPosition3D pixelPosition = new PixelPosition3D(0, 0, 0);
				synchro.updateFrom(pixelPosition);
				synchro.freezeSynchronizationPoint();
			}
		}
		// Fired in every path that gets past the availability check, even when the gap was not
		// recomputed.
		getEventProducer().fireEvent(new CubicVoxelChangedEvent(this));

	}

	/**
	 * Returns false for an empty list or an empty first set. Positions are compared element by
	 * element with the first image's position.
	 */
	private boolean containsMultiplePositions(List<dicomImage[]> mprImages) {
		boolean allSame = true; // considered all the same per default
		if (!mprImages.isEmpty() && mprImages.get(0).length > 0) {
			float[] firstImagePosition = mprImages.get(0)[0].getImagePosition();
			for (dicomImage[] imageArray : mprImages) {
				for (dicomImage image : imageArray) {
					if (!Arrays.equals(image.getImagePosition(), firstImagePosition)) {
						allSame = false;
						break;
					}
				}
				if (!allSame) {
					break;
				}
			}
		}
		return !allSame; // return true if not all the same
	}

	@Override
	public void computeSliceSpacingAuto() {
		gapBetweenSlices = -1;
		prepareImages(gapBetweenSlices);
	}

	/**
	 * Asks the user for the slice spacing and prepares the images with it.
	 *
	 * @return <code>true</code> if the user confirmed the dialog
	 */
	public boolean modifyDepth() {
		// tag (0018,0088) Spacing Between Slices
		String dicomValue = getDicomStudy().data.get(0).dh.getTLV(1573000).getString();
		sliceThickDialog pd = new sliceThickDialog(this, gapBetweenSlices, dicomValue);
		pd.show();
		if (pd.isOkResult()) {
			float sliceThick = pd.getSliceThickness();
			prepareImages(sliceThick);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Gets the nb images on screens.
	 *
	 * @return the nbImagesOnScreens
	 */
	private int getNbImagesOnScreens() {
		// Cells in this window times the number of windows sharing the navigation. A 2x3 matrix
		// with one propagation viewer gives 6 * 2 = 12.
		int nbVis = getImageWindowParam().getMatrixDimension().width * getImageWindowParam().getMatrixDimension().height;
		List<ImageSliceViewer> viewers = getViewersForPropagation(false, true);
		return nbVis * (viewers.size() + 1);
	}

	/**
	 * Moves the first displayed slice to the given one, within the navigation limits.
	 */
	private void navigateTo(int newSlice, boolean isAdjusting) {
		// Cleared first so the slice reached by explicit navigation is shown again.
		setSynchroOutOfRange(false); // the slice can now be displayed again
		updateFirstValue(limitNavigation(newSlice), isAdjusting);
		String reason = "navigateTo " + (isAdjusting ? "adjusting" : "") + " slice '" + newSlice + "'";
		onUserNavigated(reason);
		notifySliceMoved();
	}

	/**
	 * Limit the navigation to the value of the new slice.
	 *
	 * @param newSlice the new slice
	 * @return the limited slices numbers;
	 */
	private int limitNavigation(int newSlice) {
		// Clamps into [min, max]. The minimum is this continuous viewer's offset: index 1 with a
		// 2x2 matrix gives 4. The maximum keeps a full screen filled and is never below 0; if it
		// falls below min, max wins.
		int onScreens = getNbImagesOnScreens();
		int min = getImageWindowParam().getContinuousViewerIndex() * getImageWindowParam().getMatrixDimension().width
				* getImageWindowParam().getMatrixDimension().height;
		int max = Math.max(0, getImageWindowParam().getNumberOfDisplayableSlices(getBaseDisplayedStudy()) - onScreens + min);
		newSlice = Math.max(min, newSlice);
		newSlice = Math.min(max, newSlice);
		return newSlice;
	}

	@Override
	public void navigateUp() {
		// Moves by one matrix row, i.e. by the matrix width.
		navigateTo(
				getImageWindowParam().getNumberOfFirstSlice(getDicomStudy()) - getImageWindowParam().getMatrixDimension().width, false);
	}

	@Override
	public void navigateDown() {
		navigateTo(
				getImageWindowParam().getNumberOfFirstSlice(getDicomStudy()) + getImageWindowParam().getMatrixDimension().width, false);
	}

	public void navigatePageUp() {
		navigateTo(getImageWindowParam().getNumberOfFirstSlice(getDicomStudy()) - getNbImagesOnScreens(), false);
	}

	public void navigatePageDown() {
		navigateTo(getImageWindowParam().getNumberOfFirstSlice(getDicomStudy()) + getNbImagesOnScreens(), false);

	}

	public void navigateToHome() {
		navigateTo(0, false);
	}

	public void navigateToEnd() {
		// Deliberately over-shoots; limitNavigation pulls it back so the last screen is fully
		// filled.
		navigateTo(getDicomStudy().getNbSlices() - 1, false);

	}

	/**
	 * In 3D viewers, all the SR don't have the same gap between slices. In this case we disable the matrix dim modif.
	 *
	 * @return The matrix dimension modification is enable
	 */
	public boolean isMatrixDimEnabled() {
		// Only in domain 3 with a decompressed volumic study can a gap mismatch between viewers
		// disable matrix changes.
		if (toolApplicationDomain == 3 && isDecompressionFinished()) {
			// study opened ans 3D mode
			if (getDicomStudy().isVolumicStudy()) {
				float myGap = getGapBetweenSlices();
				List<ImageSliceViewer> viewers = getViewersForPropagation(true, false);
				for (ImageSliceViewer viewer : viewers) {
					if (viewer instanceof ImageWindow) {
						ImageWindow iw = (ImageWindow) viewer;
						// COmparing with the plain == should be OK... caution : can be -1f if never set
						if (iw.isDecompressionFinished() && iw.getDicomStudy().isVolumicStudy() && iw.getGapBetweenSlices() != myGap) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	@Override
	public void setApplicationDomain(int applicationDomain) {
		super.setApplicationDomain(applicationDomain);
		if (!isMatrixDimEnabled()) {
			// With differing gaps the layout is forced to a single cell.
			forceMatrixDim(new Dimension(1, 1));
		}
	}

	private void forceMatrixDim(Dimension dim) {
		// 3D viewers keep their own dimension and are never forced.
		if (getImageWindowParam() != null && getImageWindowParam().getViewerType() == ViewerType.VIEWER_3D) {
			return; // dimension forced for 3D viewer
		}
		if (getImageWindowParam() != null
				&& (getImageWindowParam().getMatrixDimension() == null
				|| getImageWindowParam().getMatrixDimension().getWidth() != dim.getWidth()
				|| getImageWindowParam().getMatrixDimension().getHeight() != dim.getHeight())) {
			getImageWindowParam().setMatrixDimension(dim);
			// evite de le recalculer... sinon si l'on passe d'un layout 2x2 vers 2x7 et inversement il y aura toujours 2x2!!
			getImageWindowParam().setOptimizeMatrixDim(false);
			applyMatrixDimensionModification();
		}
	}

	@Override
	public void onOrthoPointer(ImageSlice is, Point point, boolean isDragging) {
		display3DPointer = true;
		// Converts the mouse point into image pixel coordinates before the patient position is
		// computed at depth 0.
		int realX = is.computeRealX(point.x);
		int realY = is.computeRealY(point.y);
		dicomImage sliceImage = is.getDicomImage();
		if (thisLorratecApplication.isDevModeEnabled()) {
			// DEV MODE
			int pixel = sliceImage.getPixelRaster().getPixel(realX, realY);
			float rescaledValue = pixel * sliceImage.getSlope() + sliceImage.getShift();
			is.getImageSliceViewer().setInfoLine("Pixel value(" + realX + "," + realY + ")=" + pixel + " Rescaled:" + rescaledValue);
		}
		PatientPosition3D patientPosition = sliceImage.computePatientPosition(new VoxelPosition3D(realX, realY, 0));
		// The synchro is moved before repainting so slices draw the new pointer position.
		synchro.updateFrom(patientPosition, isDragging);
		String reason = "onOrthoPointer " + (isDragging ? "dragging " : "") + "Point [" + point + "]";
		onUserNavigated(reason);
		repaintSlices();

		// on propage l'information de display pointer vers toutes les autres vues
		if (getSelectedTAD() == 3) {
			List<ImageSliceViewer> propagate = getViewersForPropagation(true, true);
			for (ImageSliceViewer viewer : propagate) {
				if (viewer instanceof ImageWindow) {
					((ImageWindow) viewer).display3DPointer = true;
				}
			}
		}

		setSynchroOutOfRange(false); // important pour la croix qui suit le pointer!!!
		// Utile seulement pour la vue synchro ! (croix en 3D)
		propagateSynchronization(is);
		// The reference line update is done only when the drag ends, not on every drag step.
		if (!isDragging) {
			RefLineManager.getInstance().updateReference(this);
		}
	}

	@Override
	public void onOrthoPointerDeactivate() {
		display3DPointer = false;
		if (getSelectedTAD() == 3) {
			List<ImageSliceViewer> propagate = getViewersForPropagation(true, true);
			for (ImageSliceViewer viewer : propagate) {
				if (viewer instanceof ImageWindow) {
					((ImageWindow) viewer).setDisplay3DPointer(false);
				}
			}
		}
		repaintSlices();
		// Each slice propagates the deactivation so the other viewers drop their cross too.
		List<ImageSlice> imageSlices = getImageSlices();
		for (ImageSlice is : imageSlices) {
			propagateSynchronization(is);
		}
	}

	@Override
	public boolean isDisplay3DPointer() {
		return display3DPointer;
	}
}
