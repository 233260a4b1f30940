package telvetro.om.image.mpr;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import javax.swing.JPanel;
import lorratec.awt.PreviewDispositionUpdater;
import lorratec.awt.LorratecSwingUtilities;
import lorratec.awt.ViewerManager;
import lorratec.db.basicElHeader;
import lorratec.momo.IDownloadStrategyFactory;
import lorratec.om.Viewer;
import lorratec.om.ViewerWithBookmarks;
import lorratec.om.ViewerWithFusion;
import lorratec.om.image.ComparisonManager;
import lorratec.om.image.ContrasteAndLuminance;
import lorratec.om.image.DisplayedImage;
import lorratec.om.image.DisplayedStudyList;
import lorratec.om.image.IImageWindowPrintProvider;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageSliceViewerWithSUV;
import lorratec.om.image.MousePointer;
import lorratec.om.image.MouseToolsManager;
import lorratec.om.image.RefLineManager;
import lorratec.om.image.LorratecPrintJob;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomWindowSpy;
import lorratec.om.image.displayedtexts.DisplayedTextList;
import lorratec.om.image.irm.KeySerieSequencer;
import lorratec.om.image.irm.VoxelDicomImages;
import lorratec.om.image.layer.StudyLayerList;
import lorratec.om.image.previewer.Preview;
import lorratec.util.DefaultProgressModel;
import lorratec.util.geometry.PatientAxes;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.Point3D;
import lorratec.util.geometry.SpacePosition3D;
import lorratec.util.geometry.VoxelPosition3D;
import telvetro.om.image.mpr.vrt.VrtImageSlice;
import telvetro.om.image.mpr.workspaces.IWorkspaceWithFixedAxes;
import telvetro.om.image.mpr.workspaces.IWorkspaceWithWorkingPanel;
import telvetro.om.image.mpr.workspaces.IWorkspaceWithWorkingPanelOtherThanCurrentPanel;
import telvetro.om.image.mpr.workspaces.MprWorkspace;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric;

public class MprImageWindow extends ImageSliceViewer implements MousePointer.OrthoPointerWindow, ViewerWithFusion, ImageSliceViewerWithSUV, IDownloadStrategyFactory,
		ViewerWithBookmarks, dicomWindowSpy.MaximumDecompressionQueueSizeViewer, RefLineManager.RefLinePresenter {

	private VoxelData currentVoxelData;

	private VoxelDicomImages voxelDatas;
	private MprBookmarkHistory bookmarkHistory;
	private MprPixelSizeManager currentPixelSizeManager;

	private final DisplayedStudyList mprReconstructionDisplayedStudies = new DisplayedStudyList();

	private PatientPosition3D defaultOpeningPatientPosition;

	private String workspaceId;

	@Override
	public void doImgProcAutoContrast(Rectangle area, boolean takeValuesFromWholeSeries) {
		// Only single-image windowing is supported; asking for the whole series always throws.
		if (takeValuesFromWholeSeries) {
			throw new IllegalStateException("Better windowing whole series is not implemented.");
		}

		ImageSlice slice = getLastClickedImageSlice();
		// Without a chosen area, workspaces with a working panel take their windowing from that
		// panel instead of the last clicked slice.
		if (area == null && getWorkspace() instanceof IWorkspaceWithWorkingPanel) {
			slice = getWorkspace().getWorkingPanel();
		}

		if (slice == null) {
			return;
		}

		DisplayedImage displayedImage = slice.getCurrentDisplayedImage();

		if (displayedImage == null) {
			// If there's no displayedImage, head back to start
			displayedImage = (DisplayedImage) slice.getDisplayedImages().get(0);
		}

		dicomImage di = displayedImage.getDicomImage();
		di.betterContrast(area);

		int C = di.getSliceParam().getContraste();
		int W = di.getSliceParam().getLuminance();

		// The computed values are copied into the MPR slice parameters so the reconstruction keeps
		// them.
		MprImageWindowSliceParam sp = (MprImageWindowSliceParam) displayedImage.getParameters();
		sp.setContrasteAndLuminance(new ContrasteAndLuminance(C, W));
	}

	@Override
	public void computeSliceSpacingAuto() {
		currentVoxelData.computePixelSpacing();
	}

	public void print() {
		LorratecPrintJob extention = new LorratecPrintJob(progressGlassPane, new DefaultProgressModel());
		IImageWindowPrintProvider printProvider = new MprImageWindowPrintProvider();
		extention.print(printProvider, null);
	}

	public void printPreview() {
		Preview pp = new Preview(new Dimension(400, 500), this, new MprImageWindowPrintProvider());
		pp.setResizable(false);
		pp.setVisible(true);
	}

	private void setInput() {
		// Each MPR slice gets the current phase before its input, then rebuilds its image data and
		// refreshes when that is done; VRT slices only receive the volume.
		List<? extends ImageSlice> imageSlices = getImageSlices();
		for (ImageSlice imageSlice : imageSlices) {
			((MprImageWindowSlice) imageSlice).getFilter().setPhaseNumber((getCurrentPhaseNumber()));
			((MprImageWindowSlice) imageSlice).getFilter().setInput(currentVoxelData);
			((MprImageWindowSlice) imageSlice).updateImageData(imageSlice::refresh);
		}
		for (VrtImageSlice slice : getVrtSlices()) {
			slice.setInput(currentVoxelData);
		}
	}

	private void setLastRatio() {
		List<? extends ImageSlice> imageSlices = getImageSlices();
		for (ImageSlice imageSlice : imageSlices) {
			imageSlice.setLastRatio();
		}
	}

	private void setContrasteAndLuminance() {

		ImageSlice imageSlice = getDefaultImageSlice();

		if (imageSlice != null) {
			ContrasteAndLuminance contrasteAndLuminance = imageSlice.getCurrentDisplayedImage().getParameters().getContrasteAndLuminance();

			// If contrast and luminance is not set
			if (Float.compare(0, contrasteAndLuminance.getContraste()) == 0 && Float.compare(0, contrasteAndLuminance.getLuminance()) == 0) {
				// Call autoContrast
				doImgProcAutoContrast(null, false);
			}
			else {
				List<? extends ImageSlice> imageSlices = getImageSlices();
				// Every slice takes the windowing of the current voxel image so all panels show
				// the same contrast and luminance.
				for (ImageSlice is : imageSlices) {
					is.getCurrentDisplayedImage().getParameters().setContrasteAndLuminance(voxelDatas.getCurrentVoxelDicomImage().getContrasteAndLuminance());
				}
			}
		}
	}

	public void generateDicomImage(MprDicomImageProducer.IDicomImageListener listener) {
		// The active sequencer is saved and restored so that producing an image for every key
		// leaves the display on the key it showed before.
		KeySerieSequencer currentKey = voxelDatas.getCurrentSequencer();
		for (KeySerieSequencer key : voxelDatas.keySet()) {
			voxelDatas.setCurrentSequencer(key);
			// The slice filters must receive the voxel data of each key before its image is
			// produced, otherwise every output would come from the same volume.
			setInput();
			((MprImageWindowSlice) getLastClickedImageSlice()).getDicomImageProducer().getDicomImage(listener, null, null);
		}
		voxelDatas.setCurrentSequencer(currentKey);
		setInput();
	}

	class MprImageWindowPrintProvider implements IImageWindowPrintProvider {

		@Override
		public int getNumberOfPages() {
			return 1;
		}

		@Override
		public void printInGraphics(Graphics pjg, int pageNumber, Dimension dim, Point startPosition, float realSizeFactor) {
			// take last clicked slice by default, else working panel, else any slice
			ImageSlice slice = MprImageWindow.this.getLastClickedImageSlice();
			if (getWorkspace() instanceof IWorkspaceWithWorkingPanel) {
				slice = getWorkspace().getWorkingPanel();
			}
			if (slice == null) {
				slice = getImageSlices().get(0);
			}
			List<ImageSlice> slicesToPrint = new ArrayList<>();
			slicesToPrint.add(slice);

			// just print the selected slice on one screen
			getImageWindowParam().getMatrixDimension().width = 1;
			getImageWindowParam().getMatrixDimension().height = 1;

			MprImageWindow.this.printInGraphics(pjg, dim, startPosition, realSizeFactor, slicesToPrint);
		}

		@Override
		public String getJobName() {
			return "TM-Reception : " + getDicomStudy().getDmRef().getName();
		}

		@Override
		public Frame getReferenceFrame() {
			return MprImageWindow.this;
		}
	}

	private JPanel toolbarsPanel = new JPanel();

	@Override
	public JPanel getToolbarPanel() {
		return toolbarsPanel;
	}

	@Override
	public boolean finish(boolean force) {
		// Stops the download for this document unconditionally, unlike forceFinish, which checks
		// for other MPR viewers first.
		setState(0, 2);
		for (PreviewDispositionUpdater.WindowFinishListener windowFinishListener : windowFinishListeners) {
			windowFinishListener.onWindowFinish(this);
		}
		// Listeners are notified once and then dropped, so a second finish call does not notify
		// them again.
		windowFinishListeners.clear();
		windowPositionListeners.clear();
		return super.finish(force);
	}

	@Override
	public boolean forceFinish(boolean renumberContinuous) {
		synchronized (this) {
			// Locked on this viewer so the download state is decided once, even if finishing is
			// requested twice at the same time.
			basicElHeader currentEm = getCurrentEm();
			if (currentEm != null && currentEm.getDmRef() != null) {
				// Only stop the download when no other MPR viewer shows this document
				List<Viewer> viewers = ViewerManager.getViewerListForDoc(currentEm.getDmRef().getId());
				boolean stopDownload = true;
				for (Viewer viewer : viewers) {
					if (viewer != this) {
						if (viewer instanceof MprImageWindow) {
							stopDownload = false;
						}
					}
				}
				if (stopDownload) {
					setState(0, 2);
				}
			}
		}

		for (PreviewDispositionUpdater.WindowFinishListener windowFinishListener : windowFinishListeners) {
			windowFinishListener.onWindowFinish(this);
		}
		windowFinishListeners.clear();
		windowPositionListeners.clear();

		return super.forceFinish(renumberContinuous);
	}

	@Override
	public String getToolPropertyName(MouseToolsManager.ToolSides side) {
		switch (side) {
			case LEFT:
				return "leftTools3DViewer";
			case RIGHT:
				return "rightTools3DViewer";
			case CENTER:
				return "centerTools3DViewer";
			case WHEEL:
				return "wheelTools3DViewer";
			case LEFTANDRIGHT:
				return "leftAndRightTools3DViewer";
			case CENTERANDRIGHT:
				return "centerAndRightTools3DViewer";
			case LEFTANDCENTER:
				return "leftAndCenterTools3DViewer";
			case BACK:
				return "backTools3DViewer";
			case FORWARD:
				return "forwardTools3DViewer";
			default:
				return null;
		}
	}

	@Override
	public List<dicomImage> getDicomImages() {

		VoxelData currentDisplayedVoxelDataSource = getCurrentDisplayedVoxelDataSource();

		// Until the first import of the volume is done, the images come from the base viewer
		// instead of the reconstruction.
		if (currentDisplayedVoxelDataSource != null && currentDisplayedVoxelDataSource.isFirstImportationFinished()) {
			List<dicomImage> result = new Vector<>();
			for (int i = 0; i < currentDisplayedVoxelDataSource.getDisplayedImagesCount(); i++) {
				result.add(currentDisplayedVoxelDataSource.getDicomImageDisplayedAtPosition(i));
			}
			return result;
		}
		else {
			return super.getDicomImages();
		}
	}

	@Override
	public Boolean isSliceOnCorner(ImageSlice slice, DisplayedTextList.Corner corner) {
		return getWorkspace().isSliceOnCorner(slice, corner);
	}

	@Override
	public void setLastClickedImageSlice(ImageSlice is) {
		// Clicking the same slice again does nothing, which avoids recomputing reference lines and
		// repainting.
		if (super.getLastClickedImageSlice() == is) {
			return;
		}

		// Remove the ref line of the previous last clicked image
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Remove the ref line of the previous last clicked image");
		}

		if (super.getLastClickedImageSlice() != null) {
			// Repainting the old slice clears the reference line it was drawing.
			super.getLastClickedImageSlice().repaint();
		}
		super.setLastClickedImageSlice(is);

		// Both reference-line flags depend on the new slice, so they are read after the slice
		// changes and before the reference is updated.
		displayRefLinesEverywhere = ((MprWorkspaceGeneric) getWorkspace()).getDisplayRefLinesEverywhere(is);
		removeAllRefLines = ((MprWorkspaceGeneric) getWorkspace()).getRemoveAllRefLines(is);
		reevaluateConcernedViewersActions();

		if (LOGGER.isDebugEnabled() && isRefLinesEnabled()) {
			String sliceName = getActiveSliceName();
			LOGGER.debug("Enabling the reference lines in M.P.R [{}] layout for Slice [{}]", workspaceId, sliceName);
		}

		RefLineManager.getInstance().updateReference(this);
		repaintSlices();
	}

	public void setLastClickedImageSlice(final String id) {
		if (id != null) {
			for (Object o : getWorkspace().getPanels()) {
				MprImageWindowSlice slice = (MprImageWindowSlice) o;
				// Stops at the first panel whose MPR id matches; an unknown or null id changes
				// nothing.
				if (slice != null && slice.getMprId().equals(id)) {
					setLastClickedImageSlice(slice);
					return;
				}
			}
		}
	}

	private String getActiveSliceName() {
		MprWorkspace workspace = getWorkspace();
		String name = "";
		if (workspace instanceof MprWorkspaceGeneric) {
			name = workspace.getWorkingPanel().getName();
		}

		return name;
	}

	private dicomStudy getMprStudy() {
		// Assumes the reconstruction study list is not empty.
		return mprReconstructionDisplayedStudies.get(0).getDicomStudy();
	}

	@Override
	public StudyLayerList getStudyLayers() {
		if (getCurrentDisplayedStudy() != null && getCurrentDisplayedStudy().getDicomStudy() != null) {
			return getCurrentDisplayedStudy().getDicomStudy().getStudyLayers();
		}
		else {
			return null;
		}
	}

	@Override
	public boolean doDisplayRefreshTheView() {
		List<? extends MprImageWindowSlice> mprImageSlices = getMprImageSlices();
		for (MprImageWindowSlice slice : mprImageSlices) {
			slice.refreshCompletely();
		}
		return true;
	}

	@Override
	public boolean isContinuousDisplay() {
		return false;
	}

	@Override
	public void redrawInside() {
		repaint();
	}

	@Override
	protected void updateSynchronization(Point3D dmm, dicomStudy dicomStudy, boolean isAdjusting, PatientPosition3D position, String date) {
		// While a drag is still adjusting, only live navigation comparison follows it; otherwise
		// the viewer waits for the final, non-adjusting update.
		if (isAdjusting && !isLiveNavigationComparison()) {
			return;
		}
		// The freeze point is read before adjusting, since adjustCoordinates moves the
		// synchronized position.
		PatientPosition3D current = synchro.getFreezePoint();
		// Comparison mode 1 skips the position conversion and uses the incoming delta as it is.
		if (getComparisonMode() != 1) {
			if (position != null && dicomStudy != null && dicomStudy == getDicomStudy()) {
				// Same study with a known position: the delta is measured against the frozen
				// synchronization point, so repeated updates move relative to where comparison
				// started instead of adding up.
				dmm = position.minus(current);
			}
			else {
				// 0x00200052: Frame of Reference UID
				String origFrame = dicomStudy.getDicomImage(0).dh.getTLV(0x00200052).getValueAsString().trim();
				String destFrame = getDicomStudy().getDicomImage(0).dh.getTLV(0x00200052).getValueAsString().trim();
				ComparisonManager cm = ComparisonManager.getInstance();
				PatientPosition3D newPosition = cm.convertPatientPosition(position, origFrame, destFrame);
				if (newPosition != null) {
					dmm = newPosition.minus(current);
				}
			}
		}
		synchro.adjustCoordinates(dmm, isAdjusting);
		updateFromSynchronization();
	}

	@Override
	protected void updateSynchronization(ImageSlice sourceSlice, Map<String, PatientAxes> adjustmentAxes, dicomStudy mprStudy, boolean isAdjusting) {
		// Axes are only pushed to panels while synchronization is in range, the workspace has a
		// working panel and its axes are not fixed.
		if (!isSynchroOutOfRange() && ((getWorkspace()) instanceof IWorkspaceWithWorkingPanel) && !(getWorkspace() instanceof IWorkspaceWithFixedAxes)) {
			for (MprImageWindowSlice panel : getWorkspace().getPanels()) {
				// Only the panel whose id matches the source slice takes the adjustment; every
				// other panel keeps its axes.
				if (sourceSlice != null && sourceSlice instanceof MprImageWindowSlice && sourceSlice.getMprId().equals(panel.getMprId())) {
					String panelName = panel.getMprId();
					PatientAxes adjustmentAxe = adjustmentAxes.get(panelName);
					synchro.adjustAxes(panelName, adjustmentAxe);
					// Current axes are rounded before the approximate comparison, so tiny floating
					// differences do not reset the panel axes and trigger a redraw.
					PatientAxes currentAxes = panel.getPatientAxes() != null ? panel.getPatientAxes().round() : null;
					PatientAxes axes = synchro.getPatientAxes(panel.getMprId());
					if ((currentAxes != null && axes != null)
							&& (!(currentAxes.getXAxe().equalsApprox(axes.getXAxe())) || !(currentAxes.getYAxe().equalsApprox(axes.getYAxe())))) {
						panel.setPatientAxes(axes);
					}
				}
			}
		}
	}

	@Override
	public void updateFromSynchronization() {
		PatientPosition3D patientPosition = synchro.toPatientPosition();

		// The synchronized patient position is turned into voxel coordinates of the current
		// volume; a point outside that volume marks the synchronization as out of range instead of
		// moving the focus.
		VoxelPosition3D voxelPosition3D = getCurrentVoxelData().getPatientOrientation().computeVoxelPosition3D(patientPosition);

		boolean focusPointInRange = getFocusPointManager("main").setFocusPoint(voxelPosition3D);
		setSynchroOutOfRange(!focusPointInRange);

		if (isSynchroOutOfRange()) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(
						"Unable to UpdateFromSynchronization for 3D Viewer #{}: Synchro PatientPosition {} lead to Synchro Out Of Range. Resulting focus point {} is located near the synchronisation area {}",
						this.hashCode(), patientPosition, getFocusPoint(), getDisplayedTextCache().getDicomImageTextIndex());
			}
		}
	}

	@Override
	public void localBedPositionComparison(PatientPosition3D position, PatientAxes patientAxes, boolean anatomicalMode) {
		super.localBedPositionComparison(position, patientAxes, anatomicalMode);
		Map<String, PatientAxes> allPatientAxes = new HashMap<>();

		for (MprImageWindowSlice panel : getWorkspace().getPanels()) {
			allPatientAxes.put(panel.getMprId(), panel.getPatientAxes());
		}
		// Freezing every panel's axes gives a fixed reference that later synchronization deltas
		// are measured from.
		synchro.freezeAxes(allPatientAxes);
		defaultOpeningPatientPosition = new PatientPosition3D(position);
		if (getWorkspace() instanceof IWorkspaceWithWorkingPanelOtherThanCurrentPanel && patientAxes != null) {
			MprImageWindowSlice workingPanel = getWorkspace().getWorkingPanel();
			if (workingPanel != null) {
				workingPanel.setPatientAxes(patientAxes);
			}
		}
		// The focus update runs on the AWT thread because it repaints slices.
		LorratecSwingUtilities.executeInAwtThread(() -> updateFromSynchronization());
	}

	@Override
	public void localFreeComparison(boolean propagate) {
		Map<String, PatientAxes> patientAxes = new HashMap<>();
		for (MprImageWindowSlice panel : getWorkspace().getPanels()) {
			patientAxes.put(panel.getMprId(), panel.getPatientAxes());
		}

		// Order matters: axes and the focus point are frozen before the comparison mode switches,
		// so the first synchronization event already has a reference point.
		synchro.freezeAxes(patientAxes);
		synchro.updateFrom(getFocusPoint(), false);
		synchro.freezeSynchronizationPoint();
		super.localFreeComparison(propagate);
	}

	@Override
	public void localAnatomicalComparison() {
		Map<String, PatientAxes> patientAxes = new HashMap<>();
		for (MprImageWindowSlice panel : getWorkspace().getPanels()) {
			patientAxes.put(panel.getMprId(), panel.getPatientAxes());
		}

		// Same freeze sequence as free comparison, then switches to comparison mode 3 with
		// propagation.
		synchro.freezeAxes(patientAxes);
		synchro.updateFrom(getFocusPoint(), false);
		synchro.freezeSynchronizationPoint();
		localComparison(3, true);
	}

	protected MprBookmarkHistory getBookmarkHistory() {
		return bookmarkHistory;
	}

	@Override
	public PatientPosition3D getFocusPoint() {
		PatientPosition3D focusPoint = null;
		if (getCurrentVoxelData() != null && getCurrentVoxelData().getPatientOrientation() != null && getFocusPointManager("main") != null) {
			// The focus point is kept in voxel space and turned back into patient coordinates; it
			// is null when no volume or orientation is loaded yet.
			return getCurrentVoxelData().getPatientOrientation().computePatientPosition(getFocusPointManager("main").getFocusPoint());
		}
		return focusPoint;
	}

	@Override
	public void toPositionForOutOfRange() {
		getImageSlices().forEach(s -> {
			if (s instanceof MprImageWindowSlice) {
				MprImageWindowSlice mprS = (MprImageWindowSlice) s;
				mprS.toPositionForOutOfRange();
			}
		});
	}

	@Override
	public void setFocusPoint(PatientPosition3D patient3D) {
		// Defaults to the "main" focus point with adjusting set to true, so synchronized viewers
		// may wait for a final update.
		setFocusPoint("main", patient3D, true);
	}

	@Override
	public void setFocusPoint(PatientPosition3D patient3D, boolean isAdjusting) {
		setFocusPoint("main", patient3D, isAdjusting);
	}

	public void setFocusPoint(PatientPosition3D patient3D, boolean isAdjusting, boolean forceUpdate) {
		setFocusPoint("main", patient3D, isAdjusting, forceUpdate);
	}

	public void setFocusPoint(String focusPointName, PatientPosition3D patient3D) {
		setFocusPoint(focusPointName, patient3D, true);
	}

	public void setFocusPoint(String focusPointName, PatientPosition3D patient3D, boolean isAdjusting) {
		setFocusPoint(focusPointName, patient3D, isAdjusting, false);
	}

	public void setFocusPoint(String focusPointName, final PatientPosition3D patient3D, final boolean isAdjusting, final boolean forceUpdate) {
		// Runs on the AWT thread, so the focus point changes later and the caller does not wait
		// for it.
		LorratecSwingUtilities.executeInAwtThread(() -> {
			VoxelData voxelData = getCurrentVoxelData();
			if (voxelData != null) {
				PatientOrientation patientOrientation = getCurrentVoxelData().getPatientOrientation();
				if (patientOrientation != null) {
					VoxelPosition3D voxel3D = patientOrientation.computeVoxelPosition3D(patient3D);

					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Setting the focus point from the Patient Orientation of Viewer #{}", hashCode());
					}

					getFocusPointManager(focusPointName).setFocusPoint(voxel3D, isAdjusting, forceUpdate);

					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Unable to set the focus point with the Patient Orientation of Viewer #{}", hashCode());
					}
				}
				else {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Unable to set the focus point: could not obtain the Patient Orientation of Viewer #{}", hashCode());
					}
				}
			}
			else {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Unable to set the focus point: could not obtain the CurrentVoxelData of Viewer #{}", hashCode());
				}
			}
		});
	}

	@Override
	public void setPixelSize(SpacePosition3D pixelSize) {
		currentPixelSizeManager.setPixelSize(pixelSize);
	}

}
