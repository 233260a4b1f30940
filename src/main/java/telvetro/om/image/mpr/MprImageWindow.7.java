package telvetro.om.image.mpr;

import com.lorratec.core.measure.model.MeasureValueModel;
import com.lorratec.core.measure.model.MeasureValueType;
import com.lorratec.core.measure.model.SUVDataModel;
import java.awt.Color;
import java.io.File;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import lorratec.awt.SwingWorker;
import lorratec.awt.actions.Action;
import lorratec.awt.actions.ToggleAction;
import lorratec.entity.tmr.ControlerProgressModelAdapter;
import lorratec.momo.IDownloadStrategyFactory;
import lorratec.om.ViewerWithBookmarks;
import lorratec.om.ViewerWithFusion;
import lorratec.om.image.ActionImage3DPointer;
import lorratec.om.image.ActionImageSUVPointer;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.DisplayedStudyList;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageSliceViewerWithSUV;
import lorratec.om.image.MousePointer;
import lorratec.om.image.MouseToolsManager;
import lorratec.om.image.RefLineManager;
import lorratec.om.image.action.slice.impl.ImageWindowMouseAction;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomWindowSpy;
import lorratec.om.image.export.ImageOutputContainer;
import lorratec.om.image.layer.StudyLayer;
import lorratec.om.image.suv.SUVParameters;
import lorratec.util.Condition;
import lorratec.util.Language;
import lorratec.util.MathTools;
import lorratec.util.ProgressModel;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDialog;
import lorratec.util.VectorUtilities;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.geometry.PatientAxes;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.PixelPosition3D;
import lorratec.util.geometry.VoxelPosition3D;
import telvetro.om.image.mpr.events.MipEvent;
import telvetro.om.image.mpr.events.PartialDecompressionFinishedEvent;
import telvetro.om.image.mpr.workspaces.IWorkspaceWithMaximizableSlices;

public class MprImageWindow extends ImageSliceViewer implements MousePointer.OrthoPointerWindow, ViewerWithFusion, ImageSliceViewerWithSUV, IDownloadStrategyFactory, ViewerWithBookmarks,
		dicomWindowSpy.MaximumDecompressionQueueSizeViewer, RefLineManager.RefLinePresenter {
	private VoxelData currentVoxelData;
	private VoxelDataImporter voxelDataImporter;
	private VoxelData fusionVoxelData;
	private VoxelDataImporter fusionVoxelDataImporter;
	private ProgressModel progressModel;
	private Map<String, MprFocusPointManager> focusPointManagers = new TreeMap<>();
	private MprPixelSizeManager fusionPixelSizeManager;

	@Override
	public void doChangeApplicationDomain(final int tadDomain) {
		super.doChangeApplicationDomain(tadDomain);
		// Outside application domain 3, the current patient axes of each panel are frozen, keyed
		// by MPR id, so the slices keep their orientation.
		if (getSelectedTAD() != 3) {
			Map<String, PatientAxes> patientAxes = new HashMap<>();
			for (MprImageWindowSlice it : getWorkspace().getPanels())
				patientAxes.put(it.getMprId(), it.getPatientAxes());
			synchro.freezeAxes(patientAxes);
		}
	}

	@Override
	public void setApplicationDomain(final int ta) {
		super.setApplicationDomain(ta);
		final ToggleAction comparisonToggleAction = (ToggleAction) getActions().getAction(
				"ComparisonInfobar");
		if (comparisonToggleAction != null) {
			comparisonToggleAction.onValueChanged();
		}
	}

	/**
	 * Refreshes the displayed images of all slices once the kernel is applied.
	 * @param name
	 */
	@Override
	public void applyFilteringKernel(final String name) {
		super.applyFilteringKernel(name);
		final List<? extends ImageSlice> imageSlices = getImageSlices();
		if (imageSlices != null) {
			for (ImageSlice clise : imageSlices) {
				clise.refreshDisplayedImages();
			}
			repaint();
		}
	}

	/**
	 * Exports the DICOM data of the study into a directory chosen by the user.
	 */
	public void doFileExportAs() {
		final dicomStudy studyToExport = getDicomStudyToExport();
		studyToExport.selectAll();

		final JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setDialogTitle(Language.translate("Select directory for DICOM files export"));
		int returnVal = fc.showDialog(MprImageWindow.this, Language.translate("Export")); //$NON-NLS-1$
		if (returnVal != JFileChooser.APPROVE_OPTION) {
			return;
		}
		final File selectedFile = fc.getSelectedFile();
		if (!selectedFile.exists()) {
			if (!LorratecDialog.okCancelDialog(Language.translate("Create destination directory"), //$NON-NLS-1$
					Language.translate("Destination directory does not exist.") //$NON-NLS-1$
							+ "\n(" + selectedFile.getAbsolutePath() + ")\n" //$NON-NLS-1$
							+ Language.translate("Do you want to create this directory ?"), //$NON-NLS-1$
					MprImageWindow.this, LorratecDialog.ICON_QUESTION)) {
				return;
			}
			if (!selectedFile.mkdirs()) {
				LorratecDialog.errorDialog(MprImageWindow.this, Language.translate("Error"), //$NON-NLS-1$
						Language.translate("Impossible to create the directory") + " " + selectedFile.getAbsolutePath()); //$NON-NLS-1$
				return;
			}
		}

		SwingWorker<Boolean> worker = new SwingWorker<Boolean>() {
			@Override
			public Boolean construct() {
				// The export runs in the worker so the dialog thread is not blocked. A null result
				// counts as failure.
				List dicom = studyToExport.exportInDicom(MprImageWindow.this, new ControlerProgressModelAdapter(MprImageWindow.this), false,
						new ImageOutputContainer(selectedFile.getAbsolutePath(), "DICOM"), true);
				return (dicom == null ? false : true);
			}
		};
		worker.start();
	}

	@Override
	public boolean setProgressState(int value, int keyWord) {
		if (progressBar != null) {
			// A value of -1 is shown as an empty bar, because the bar only takes values from 0
			// upward.
			if (value == -1) {
				value = 0;
			}
			progressBar.setValue(value);
		}
		return true;
	}

	@Override
	public void setInfoLine(final String inform, final Color color, final Icon icon, final int delay, final int keyWord) {
		setInfoLine(inform, color, icon, delay);
	}

	@Override
	public boolean isSUVEnabled() {
		if (isFakeViewer()) {
			return true;
		}
		if (!isSUVValid()) {
			return false;
		}
		final DisplayedStudy bestSUVDisplayedStudy = getBestSUVDisplayedStudy();
		// Uses the first voxel data that holds the best SUV study
		for (VoxelData voxelData : Arrays.asList(getCurrentVoxelData(), getFusionVoxelData())) {
			if (voxelData != null && voxelData.getDicomStudy() != null && voxelData.getDicomStudy().getId() != null
					&& bestSUVDisplayedStudy.getDicomStudy().getId() != null && bestSUVDisplayedStudy.getDicomStudy() != null
					&& voxelData.getDicomStudy().getId().equals(bestSUVDisplayedStudy.getDicomStudy().getId())) {
				return voxelData.areAllImagesTransfered();
			}
		}
		return false;
	}

	@Override
	public boolean isSUVValid() {
		if (isFakeViewer()) {
			return true;
		}
		if (!SUVParameters.isSUVEnabled()) {
			return false;
		}
		// The mednuc workspace skips the manufacturer and study checks.
		if (isMednucWorkspace()) {
			return true;
		}
		/* Relies on the best SUV study among the displayed ones */
		final DisplayedStudy bestSUVDisplayedStudy = getBestSUVDisplayedStudy();
		// The best SUV study must be an SUV study from a supported manufacturer model. At least
		// one displayed study must also be an SUV study.
		if (bestSUVDisplayedStudy != null && bestSUVDisplayedStudy.getDicomStudy().isSUVStudy()) {
			if (!SUVParameters.checkSUVManufacturerModel(bestSUVDisplayedStudy.getDicomStudy().getManufacturerModelName())) {
				return false;
			}
			for (DisplayedStudy study : getDisplayedStudies()) {
				if (study.getDicomStudy().isSUVStudy()) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void updateSUVSpherePosition() {
		final DisplayedStudy suvSeries = getBestSUVDisplayedStudy();
		// The sphere moves only while an SUV or 3D pointer is a mouse tool.
		if ((suvSeries != null) && (suvSeries.getDicomStudy().isSUVStudy())) {
			if (!isSUVActivated()) {
				return;
			}
			PatientPosition3D pat3d = getFocusPoint();
			dicomImage closestDicomImage = null;
			if (pat3d != null) {
				closestDicomImage = getBestSUVDisplayedStudy().getDicomStudy().getClosestDicomImage(pat3d);
			}
			VoxelPosition3D voxelPos3D = null;
			// The Z voxel index is replaced by the index of the closest image among the MPR
			// images. If that image is not among them, Z keeps its computed value.
			if (closestDicomImage != null) {
				voxelPos3D = closestDicomImage.computeImageVoxelPosition(pat3d);
				dicomImage[] mprImages = getBestSUVDisplayedStudy().getMprImages();
				for (int i = 0; i < mprImages.length; i++) {
					if (mprImages[i] == closestDicomImage) {
						voxelPos3D.setZ(i);
						break;
					}
				}
			}
			if (voxelPos3D != null) {
				PixelPosition3D pixelPosition = new PixelPosition3D(voxelPos3D.getX(), voxelPos3D.getY(), voxelPos3D.getZ());
				getBestSUVDisplayedStudy().getDicomStudy().getSUVParam().setCurrentPosition3D(closestDicomImage, pixelPosition, pat3d, this);
			}
		}
	}

	/**
	 * Tells whether an SUV pointer or a 3D pointer is set as a mouse tool.
	 */
	@Override
	public boolean isSUVActivated() {
		return VectorUtilities.atLeastOne(MouseToolsManager.ToolSides.values(), new Condition<MouseToolsManager.ToolSides>() {
			@Override
			public boolean test(MouseToolsManager.ToolSides side) {
				return getMouseToolsManager().getTool(side).getTool() instanceof ActionImageSUVPointer
						|| getMouseToolsManager().getTool(side).getTool() instanceof ActionImage3DPointer;
			}
		});
	}

	/**
	 * Tells whether an SUV pointer is set as a mouse tool.
	 */
	@Override
	public boolean isSUVSphereDisplayed() {
		return VectorUtilities.atLeastOne(MouseToolsManager.ToolSides.values(), new Condition<MouseToolsManager.ToolSides>() {
			@Override
			public boolean test(MouseToolsManager.ToolSides side) {
				return getMouseToolsManager().getTool(side).getTool() instanceof ActionImageSUVPointer;
			}
		});
	}

	@Override
	public void applySUV(SUVDataModel dataModel) {
		// The second point of the measure becomes the new focus point. The last clicked slice must
		// be an MPR slice.
		PatientPosition3D patientPosition3D = ((MprImageWindowSlice) getLastClickedImageSlice()).computePatientPosition3D(dataModel.getPointAt(1));
		if (patientPosition3D != null) {
			setFocusPoint(patientPosition3D);
		}
		if (dataModel.getValues().get(MeasureValueType.SUV_RAD) != null) {
			getBestSUVDisplayedStudy().getDicomStudy().getSUVParam()
					.setSUVLengthInMM((float) ((MeasureValueModel) dataModel.getValues().get(MeasureValueType.SUV_RAD)).getDoubleValue(), this);
		}
		if (dataModel.getMasterValueType() != null) {
			getBestSUVDisplayedStudy().getDicomStudy().getSUVParam().setSelectedSUVComputingType(dataModel.getMasterValueType());
		}
		Action act = getAvailableActionList().getAction("suvleft");
		// Sets the SUV tool back on the left mouse button.
		if (act != null && act instanceof ImageWindowMouseAction) {
			getMouseToolsManager().setTool(((ImageWindowMouseAction) act).getTool(), MouseToolsManager.ToolSides.LEFT, true);
		}
	}

	private VoxelData getCurrentDisplayedVoxelDataSource() {
		// The fusion volume is chosen only when the displayed study is the same object as the
		// fusion study.
		if (getFusionVoxelData() != null && getCurrentDisplayedStudy() != null
				&& getCurrentDisplayedStudy().getDicomStudy() == getFusionVoxelData().getDicomStudy()) {
			return getFusionVoxelData();
		} else {
			return getCurrentVoxelData();
		}
	}

	public boolean initializeFusion(DisplayedStudy disp) {
		// Fusion is set up only once: a fusion voxel data with no study yet marks the first call,
		// and every later call skips the whole block and returns false.
		boolean initializeFusion = getFusionVoxelData().getDicomStudy() == null;
		if (initializeFusion) {
			DisplayedStudyList disList = getDisplayedStudies();
			// The first displayed study is the reference that the added study is compared against,
			// so the list must hold at least one study here.
			DisplayedStudy study1 = disList.get(0);

			// Orientation is read from the first image of each study only, so both studies must
			// hold at least one image.
			dicomImage firstIm = study1.getDicomStudy().data.get(0);
			dicomImage myFirstIm = disp.getDicomStudy().data.get(0);
			// The DICOM image orientation holds six values: the row direction in the first three
			// and the column direction in the last three.
			float refOrient[] = myFirstIm.getDicomHeader().getImageOrientation();
			float ovOrient[] = firstIm.getDicomHeader().getImageOrientation();

			String errorMessage = Language.translate("The images don't have the same orientation.");
			boolean canFusion = true;
			boolean askConfirmationToContinue = false;
			String msgToDisplay = "";
			if (refOrient != null && ovOrient != null) {
				VoxelPosition3D refRowVoxel = new VoxelPosition3D(refOrient[0], refOrient[1], refOrient[2]);
				refRowVoxel = (refRowVoxel != null ? refRowVoxel.getNormalized() : null);
				VoxelPosition3D refColumnVoxel = new VoxelPosition3D(refOrient[3], refOrient[4], refOrient[5]);
				refColumnVoxel = (refColumnVoxel != null ? refColumnVoxel.getNormalized() : null);

				VoxelPosition3D ovRowVoxel = new VoxelPosition3D(ovOrient[0], ovOrient[1], ovOrient[2]);
				ovRowVoxel = (ovRowVoxel != null ? ovRowVoxel.getNormalized() : null);
				VoxelPosition3D ovColumnVoxel = new VoxelPosition3D(ovOrient[3], ovOrient[4], ovOrient[5]);
				ovColumnVoxel = (ovColumnVoxel != null ? ovColumnVoxel.getNormalized() : null);

				// Each direction is normalized before the inner product, so for matching
				// orientations the products are close to 1.
				if (refRowVoxel != null && refColumnVoxel != null && ovRowVoxel != null && ovColumnVoxel != null) {
					//check the compatibility of orientations
					double rowScalar = refRowVoxel.innerProduct(ovRowVoxel);
					double columnScalar = refColumnVoxel.innerProduct(ovColumnVoxel);

					// A different study takes precedence over a different orientation: if both
					// hold, only the study question is asked.
					if (!myFirstIm.getDicomStudy().isSameStudy(firstIm.getDicomStudy())
							&& !myFirstIm.getDicomStudy().getStudyInstanceUID().equalsIgnoreCase(firstIm.getDicomStudy().getStudyInstanceUID())) {
						askConfirmationToContinue = true;
						msgToDisplay = Language.translate("The images don't come from the same study. Proceed anyway ?");
					} else if (MathTools.compare(rowScalar, 1.0, 5.e-3) != 0 || MathTools.compare(columnScalar, 1.0, 5.e-3) != 0) {
						askConfirmationToContinue = true;
						msgToDisplay = Language.translate("The images don't have the same orientation. Proceed anyway ?");
					}
					// When the user cancels, fusion is turned off, yet the setup below still runs
					// and the method returns true.
					if (askConfirmationToContinue) {
						if (!LorratecDialog.okCancelDialog(StringUtilities.formatMessage(Language.translate("{0} layer initialization"), //$NON-NLS-1$
								new Object[]{"FUSION"}), msgToDisplay, MprImageWindow.this,
								LorratecDialog.ICON_QUESTION)) {
							setCanViewerPerformFusion(false);
							setForcedFusion(false);

						} else {
							setForcedFusion(true);
							setCanViewerPerformFusion(true);
						}
					}
				} else {
					LOGGER.error("ElementLayersLoader.initPlaneLayersBitmapFromElMMs: some vectors of image orientations are null");
					canFusion = false;
					errorMessage = Language.translate("An error occured while retrieving image orientations.");
				}
			} else {
				LOGGER.error("ElementLayersLoader.initPlaneLayersBitmapFromElMMs: missing image orientation");
				canFusion = false;
				errorMessage = Language.translate("Image orientations are missing in dicom header");
			}
			// The workspace is told the first fusion decompression is over even though fusion was
			// refused, so it does not wait for decompression that will not start.
			if (!canFusion) {
				this.setCanViewerPerformFusion(false);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						getWorkspace().onFirstFusionDecompressionFinished();
					}
				});
				LorratecDialog.errorDialog(this, StringUtilities.formatMessage(Language.translate("{0} layer initialization"), //$NON-NLS-1$
						new Object[]{"FUSION"}), errorMessage);
				return false;
			}
			// The forced flag is copied only after the user has answered, so the voxel source
			// reflects that choice.
			if ((fusionVoxelData != null) && (fusionVoxelData instanceof VoxelDataSource)) {
				VoxelDataSource fusionVoxel = (VoxelDataSource) fusionVoxelData;
				fusionVoxel.setForcedFusion(this.isForcedFusion());
			}

			this.setCanViewerPerformFusion(true);
			// Fusion holds at most two displayed studies, which matches isFusionDone.
			if (getDisplayedStudies().size() < 2) {
				addDisplayedStudy(disp);
			}
			fusionVoxelDataImporter.setDicomStudy(disp.getDicomStudy());
			fusionVoxelDataImporter.setPixelSizeManager(fusionPixelSizeManager);
			fusionVoxelDataImporter.setFusionTargetVoxelData(currentVoxelData);
			// Each matching change, whether patient orientation or fusion pixel size, recomputes
			// the fusion match. The listeners are added only on the first call, so they are never
			// registered twice.
			getFusionVoxelData().getPatientOrientation().getEventProducer().addEventListener(new IEventListener() {
				@Override
				public void eventReceived(Event event) {
					if (event instanceof PatientOrientation.PatientOrientationChangedEvent) {
						updateFusionMatchParameters();
					}
				}
			});
			fusionPixelSizeManager.addEventListener(new IEventListener() {
				@Override
				public void eventReceived(Event event) {
					updateFusionMatchParameters();
				}
			});
			// Only the first partial decompression of the fusion study starts the first fusion
			// display step. Later partial decompressions are ignored here.
			getFusionVoxelData().getEventProducer().addEventListener(new IEventListener() {
				@Override
				public void eventReceived(Event event) {
					if (event instanceof PartialDecompressionFinishedEvent) {
						if (((PartialDecompressionFinishedEvent) event).isFirstDecompression()) {
							onFirstFusionDecompressionFinished();
						}
					}
				}
			});

		}
		return initializeFusion;
	}

	@Override
	public void addFusionLayer(DisplayedStudy disp, final StudyLayer.LayerType layerType) {
		if (StudyLayer.LayerType.RTDOSE == layerType) {
			// RTDOSE layers use their own color table before the fusion is set up.
			disp.getImageWindowParam().setClutName("Scale91"); //color table used for RTDOSE layers
		}
		initializeFusion(disp);
		List<dicomImage> images = disp.getDicomStudy().data;
		// When the last image is already decompressed and image 0 has not been imported, no
		// decompression event will follow, so the decompressed images are fed to the importer here
		// by hand.
		if (images.get(images.size() - 1).isDecompressionFinished() && !fusionVoxelDataImporter.isDicomImageImported(0)) {
			for (dicomImage dicomImage : images) {
				if (dicomImage.isDecompressionFinished()) {
					String message = Language.translate("Decompressing images") + "..."; //$NON-NLS-1$ //$NON-NLS-2$
					onDicomImageDecompressed(fusionVoxelDataImporter, disp.getDicomStudy(), dicomImage, message, null, true);
				}
			}
			stopProgressBar();
			updateFusionMatchParameters();
		}
	}

	@Override
	public boolean isFusionDone() {
		return getDisplayedStudies().size() == 2;
	}

	@Override
	public void initVolumeCurves(String studyId) {
		try {
			// A study id that matches neither importer still initializes the main volume if it is
			// not yet initialized.
			if (voxelDataImporter.getDicomStudy() != null && studyId.equals(voxelDataImporter.getDicomStudy().getId())) {
				if (!voxelDataImporter.isVolumeInitialized()) {
					ControlerProgressModelAdapter progressModel = new ControlerProgressModelAdapter(MprImageWindow.this);
					voxelDataImporter.initVolumes(progressModel);
				}
			} else if (fusionVoxelDataImporter.getDicomStudy() != null && studyId.equals(fusionVoxelDataImporter.getDicomStudy().getId())) {
				if (!fusionVoxelDataImporter.isVolumeInitialized()) {
					// The fusion importer uses the window's progress model field, while the main
					// importer uses a new adapter.
					fusionVoxelDataImporter.initVolumes(progressModel);
				}
			} else if (!voxelDataImporter.isVolumeInitialized()) {
				ControlerProgressModelAdapter progressModel = new ControlerProgressModelAdapter(MprImageWindow.this);
				voxelDataImporter.initVolumes(progressModel);
			}
		} catch (RemoteException e) {
			onVtkConnectionProblem(e);
		}
	}

	@Override
	protected void onWindowActivated() {
		super.onWindowActivated();
		// Reference lines are removed when this window, or in domain 3 any linked presenter, is
		// decompressed and shows reference lines everywhere.
		if (getDicomStudy() != null && isDecompressionFinished() && this.displayRefLinesEverywhere) {
			RefLineManager.getInstance().removeAllRefLines();
		}
		if (getSelectedTAD() == 3) {
			List<ImageSliceViewer> propagate = getViewersForPropagation(true, false);
			for (Object aPropagate : propagate) {
				if (aPropagate instanceof RefLineManager.RefLinePresenter) {
					RefLineManager.RefLinePresenter rlp = (RefLineManager.RefLinePresenter) aPropagate;
					if (rlp.getDicomStudy() != null && rlp.isDecompressionFinished() && rlp.getDisplayRefLinesEverywhere()) {
						RefLineManager.getInstance().removeAllRefLines();
					}
				}
			}
		}
	}

	private void onMprWindowParamsChanged(Event event) {
		if (event instanceof MipEvent) {
			List<ImageSliceViewer> viewersForPropagation = getViewersForPropagation();
			for (ImageSliceViewer imageSliceViewer : viewersForPropagation) {
				// MIP changes go to every other MPR viewer that takes part in propagation, which
				// keeps this window from feeding back to itself.
				if (imageSliceViewer != this && imageSliceViewer instanceof MprImageWindow) {
					((MprImageWindow) imageSliceViewer).propagateImageWindowParamChanged(getMprImageWindowParam(), event);
				}
			}
		}
		if (event instanceof MprImageWindowParam.MprImageWindowParamChangedEvent) {
			String maximizedSliceId = getMprImageWindowParam().getMaximizedSliceId();
			if (getWorkspacesManager().getCurrentWorkspace() instanceof IWorkspaceWithMaximizableSlices) {
				IWorkspaceWithMaximizableSlices workspace = (IWorkspaceWithMaximizableSlices) getWorkspacesManager().getCurrentWorkspace();
				// A non-null maximized id means maximize, and null means restore. An id with no
				// matching maximizable slice leaves the layout unchanged.
				if (maximizedSliceId != null) {// Last event was a maximize
					for (MprImageWindowSlice slice : getMprImageSlices()) {
						if (maximizedSliceId.equals(slice.getMprId()) && workspace.isSliceMaximizable(slice)) {
							workspace.maximizeSlice(slice);
							break;
						}
					}
				} else {// Last event was a minimize
					workspace.maximizeSlice(null);
				}
			}
		}
	}

	private void propagateImageWindowParamChanged(MprImageWindowParam params, Event event) {
		getWorkspace().propagateImageWindowParamChanged(params, event);
	}

	/**
	 * Sets the focus point of the main manager and re-adjusts the export one.
	 * @param newFocusPoint
	 *            The new focus point.
	 * @param isAdjusting
	 */
	public void setAndAjustFocusPoint(VoxelPosition3D newFocusPoint, boolean isAdjusting) {
		// The main manager takes the new point first, and the export manager then re-applies its
		// own point so it adjusts to the change. Both entries must be present in the map.
		MprFocusPointManager mainFocusPointManager = focusPointManagers.get("main");
		setAndAjustFocusPoint(mainFocusPointManager, newFocusPoint, isAdjusting);
		MprFocusPointManager exportFocusPointManager = focusPointManagers.get("export");
		setAndAjustFocusPoint(exportFocusPointManager, exportFocusPointManager.getFocusPoint(), isAdjusting);
	}
}
