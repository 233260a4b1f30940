package telvetro.om.image.mpr;
import java.awt.Point;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import lorratec.awt.actions.ActionList;
import lorratec.db.Patient;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.IDownloadStrategyFactory;
import lorratec.om.ViewerWithBookmarks;
import lorratec.om.ViewerWithFusion;
import lorratec.om.image.DisplayedImage;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageSliceViewerWithSUV;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.MousePointer;
import lorratec.om.image.RefLineManager;
import lorratec.om.image.actors.WarningActor;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomTLV;
import lorratec.om.image.dicomWindowSpy;
import lorratec.om.image.irm.VoxelDicomImages;
import lorratec.om.image.layer.ImageLayerList;
import lorratec.om.image.layer.ImageLayerObjects;
import lorratec.om.image.layer.StudyLayerObjects;
import lorratec.om.image.layer.quicktext.CustomSequenceLabelManagerDialog;
import lorratec.om.image.propagation.DisplayedParamApplicationPropagationHub;
import lorratec.util.Condition;
import lorratec.util.Language;
import lorratec.util.ProgressModel;
import lorratec.util.LorratecDialog;
import lorratec.util.VectorUtilities;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.PixelPosition3D;
import lorratec.util.geometry.Plane;
import lorratec.util.geometry.ScreenPoint;
import lorratec.util.geometry.VoxelPosition3D;
import telvetro.om.image.mpr.actions.MprChangeMainViewAction;
import telvetro.om.image.mpr.events.FocusPointEvent;
import telvetro.om.image.mpr.export.MprExport;
import telvetro.om.image.mpr.export.MprExportManager;
import telvetro.om.image.mpr.util.ScreenPosition2D;
import telvetro.om.image.mpr.vrt.VrtImageSlice;
import telvetro.om.image.mpr.workspaces.MprWorkSpacesManager;
import telvetro.om.image.mpr.workspaces.MprWorkspace;
import telvetro.om.image.mpr.workspaces.WorkspaceWithVrt;

/**
 * Fenêtre permettant l'affichage d'une reconstruction MPR
 */
public class MprImageWindow extends ImageSliceViewer implements MousePointer.OrthoPointerWindow, ViewerWithFusion,
		ImageSliceViewerWithSUV, IDownloadStrategyFactory, ViewerWithBookmarks, dicomWindowSpy.MaximumDecompressionQueueSizeViewer,
		RefLineManager.RefLinePresenter {

	/**
	 * Paramètres propres à une vue, mémorisés par identifiant MPR de la vue et par étude, afin de les réappliquer lors de la
	 * restauration du viewer.
	 */
	private Map<String, List<StudyParams>> specificSliceParam = new HashMap<> ();

	/**
	 * Paramètre complet de la fenêtre MPR
	 */
	private MprImageWindowParam mprImageWindowParam;

	/**
	 * Configuration par défaut
	 */
	private MprImageWindowParam defaultWindowParam;
	private MprImageWindowActions actions;

	private JPanel imageSliceContainerPanel = new JPanel ();
	private JPanel toolbarsPanel = new JPanel ();

	private VoxelDataImporter voxelDataImporter;

	/**
	 * Actuellement affiché au premier plan
	 */
	private VoxelData currentVoxelData;

	private VoxelDicomImages voxelDatas;

	private VoxelDicomImages fusionVoxelDatas;

	private VoxelData fusionVoxelData;

	/**
	 * Gestionnaire des différents espaces de travail
	 */
	private MprWorkSpacesManager workSpacesManager;

	private MprBookmarkHistory bookmarkHistory;

	private ProgressModel progressModel;

	/**
	 * Gestionnaires de point focal, indexés par nom
	 */
	private Map<String, MprFocusPointManager> focusPointManagers = new TreeMap<> ();

	private MprPixelSizeManager currentPixelSizeManager;

	private MprExportManager exportFactory;
	private ActionList.KeyboardAcceleratorManager acceleratorManager;

	/**
	 * Permet d'ouvrir le {@code MprImageWindow} à cette position. {@code null} signifie que l'ouverture par défaut doit avoir lieu.
	 */
	private PatientPosition3D defaultOpeningPatientPosition;

	private IEventListener mprWindowParamsListener = new IEventListener () {

		@Override
		public void eventReceived (Event event) {

			onMprWindowParamsChanged (event);
		}
	};

	/** Associe une étude aux paramètres d'affichage qui lui sont propres */
	private static class StudyParams {

		/**
		 * L'étude à laquelle correspondent les paramètres de l'attribut {@code params}
		 */
		private dicomStudy ds;
		private ImageWindowParam params;

		public StudyParams (dicomStudy ds, ImageWindowParam params) {

			this.ds = ds;
			this.params = params;
		}

		public dicomStudy getDicomStudy () {

			return ds;
		}

		public ImageWindowParam getParams () {

			return params;
		}
	}

	/**
	 * @param voxelData
	 *            le volume chargé
	 */
	public void setMainVoxelData (VoxelData voxelData) {

		if (voxelData.getDicomStudy ().getNbSlices () > 0) {

			// The gantry tilt check runs only when positioning information was found present.
			// Missing position or orientation has already warned the user, and a second warning is
			// skipped.
			if (!checkAndWarnIfNoImagePositionOrOrientation (currentVoxelData)) {

				checkAndWarnIfGantryTilt (currentVoxelData);
			}

			voxelData.computePixelSpacing ();

			// Bounds, workspace and default configuration are reset only for the volume shown in
			// front. A volume loaded for another purpose, such as fusion, leaves the view
			// untouched.
			if (voxelData == getCurrentVoxelData ()) {

				VoxelPosition3D bounds = voxelData.getBounds ();
				// The focus point is limited to the box from the origin to the volume size in
				// voxels.
				focusPointManagers.get ("main").setBounds (new VoxelPosition3D (0D, 0D, 0D), new VoxelPosition3D (bounds.getX (), bounds.getY (),
						bounds.getZ ()));

				getWorkspace ().onFirstDecompressionFinished ();

				setDefaultConfiguration ();
			}
		}

		// Listeners are attached only when the loaded object is the importer itself.
		if (voxelData == voxelDataImporter) {

			initFocusPointListener ();
			initAxeListeners ();
		}

		// Focus is given back later on the event thread so the panel can take it once the current
		// UI work is done.
		SwingUtilities.invokeLater (new Runnable () {

			@Override
			public void run () {

				/* Redonne le focus au panneau principal */
				if (getMainPanel () != null) {

					getMainPanel ().requestFocusInWindow ();
				}
			}
		});
	}

	public void initAxeListeners () {

		getWorkspace ().initAxeListeners (axesEventListener);
	}

	public void initFocusPointListener () {

		getFocusPointManager ("main").addEventListener (new IEventListener () {

			@Override
			public void eventReceived (Event event) {

				if (event instanceof FocusPointEvent) {

					VoxelPosition3D voxelPosition = ((FocusPointEvent) event).getFocusPoint ();

					PatientPosition3D patientPosition = getCurrentVoxelData ().getPatientOrientation ().computePatientPosition (voxelPosition);

					boolean isAdjusting = ((FocusPointEvent) event).isAdjusting ();

					// This updates and propagates only when the position differs beyond
					// approximate equality or the adjusting state changes. Repeated identical
					// events therefore do not loop through synchronization.
					if (!synchro.toPatientPosition ().equalsApprox (patientPosition) || !synchro.isAdjusting () == isAdjusting) {

						synchro.updateFrom (patientPosition, isAdjusting);

						// When the synchronization is itself propagating, no new propagation is
						// started, so views do not echo each other endlessly.
						if (!synchro.isPropagating ()) {

							propagateSynchronization (null);
						}
					}
				}
			}
		});
	}

	public void checkAndWarnIfGantryTilt (VoxelData voxelData) {

		try {

			dicomImage image = voxelData.getOneDisplayedImage ();

			if (image != null && image.getDicomHeader () != null) {

				/* Gantry/Detector Tilt (0018,1120) */
				dicomTLV tlv = image.getDicomHeader ().findATLV (0x00181120);

				if (tlv != null) {

					Object valueFromVR = tlv.getValueFromVR ();

					// The tilt is read only when the tag holds a Float. Any other value type is
					// ignored.
					if (valueFromVR != null && valueFromVR instanceof Float) {

						float gantryTilt = (Float) valueFromVR;

						// Only a non-zero tilt produces a warning.
						if (gantryTilt != 0F) {

							WarningActor.addOtherText ("These images were acquired with a gantry tilt. They will be displayed with a distortion in the M.P.R. viewer.");

							dicomStudy dicomStudy = voxelData.getDicomStudy ();

							Patient patient = dicomStudy.getPatient ();
							LOGGER.info ("M.P.R. : Gantry tilt detected : " + dicomStudy.getId () + "," + patient.getName () + "-"
									+ patient.getPrimaryIdentifier ().toString ());
						}
					}
				}
			}
		} catch (Exception e) {

			LOGGER.error (e.getMessage (), e);
		}
	}

	/**
	 * @return true si la détection a eu lieu
	 */
	private boolean checkAndWarnIfNoImagePositionOrOrientation (final VoxelData voxelData) {

		try {

			List<VoxelDataSourceDisplayedImage> displayedImages = voxelData.getDisplayedImages ();

			// Returns false, meaning nothing was detected, unless at least one initialized image
			// with a valid study index lacks orientation or position.
			if (!VectorUtilities.atLeastOne (displayedImages, new Condition<VoxelDataSourceDisplayedImage> () {

				@Override
				public boolean test (VoxelDataSourceDisplayedImage object) {

					if (object.isInitialized ()) {

						int studyImagePosition = object.getStudyImagePosition ();

						dicomStudy dicomStudy = voxelData.getDicomStudy ();

						// Indices outside the range 0 to slice count - 1 are skipped instead of
						// being read.
						if (studyImagePosition >= 0 && studyImagePosition < dicomStudy.getNbSlices ()) {

							dicomImage dicomImage = dicomStudy.getDicomImage (studyImagePosition);

							return !dicomImage.isImageOrientationDefined () || !dicomImage.isImagePositionDefined ();
						}
					}
					return false;
				}

			})) {

				return false;
			}

			LorratecDialog.okDialog (Language.translate ("Missing information"),
					Language.translate ("These images are missing some positioning information, they may be displayed with a distortion in the M.P.R. viewer."), MprImageWindow.this,
					LorratecDialog.ICON_WARNING);

			dicomStudy dicomStudy = voxelData.getDicomStudy ();

			Patient patient = dicomStudy.getPatient ();
			LOGGER.warn ("M.P.R. : Missing some image position or orientation : " + dicomStudy.getId () + "," + patient.getName () + "-"
					+ patient.getPrimaryIdentifier ().toString ());

			return true;
		} catch (Exception e) {

			LOGGER.error (e.getMessage (), e);
		}
		return false;
	}

	public void setDefaultConfiguration () {

		/*
		 * on efface la configuration actuelle
		 */
		defaultWindowParam = null;

		/*
		 * définit la configuration par défaut
		 */
		this.setParam (getDefaultWindowParam ());

		/*
		 * dis au gestionnaire de taille de pixel qu'il peut refaire son initialisation
		 */
		getCurrentPixelSizeManager ().reinitPixelSizeFlag ();

		/*
		 * stocke cette configuration pour plus tard
		 */
		defaultWindowParam = buildParam ();

		/*
		 * initialise le texte affiché
		 */
		chooseDisplayTextOnSlices ();

		setDisplayRefLinesEverywhere (isRefLinesEnabled ());

		/*
		 * active et désactive certaines actions
		 */
		reevaluateConcernedViewersActions ();
	}

	public MprImageWindowParam getDefaultWindowParam () {

		// The default is computed lazily and cached until setDefaultConfiguration clears it.
		if (defaultWindowParam == null) {

			defaultWindowParam = new MprImageWindowParam (new VoxelPosition3D (0D, 0D, 0D), getWorkspace ().getDefaultParam (this));

			if (defaultOpeningPatientPosition == null) {

				/* Dimensions du volume (en voxel) */
				VoxelPosition3D bounds = currentVoxelData.getBounds ();

				if (isNativeWorkspaceLayout () && getCurrentVoxelData ().getPatientOrientation () != null) {

					// The middle image of the displayed list is used. With 9 images, index 4 is
					// taken.
					VoxelDataSourceDisplayedImage image = getCurrentVoxelData ().getDisplayedImages ().get (
							getCurrentVoxelData ().getDisplayedImages ().size () / 2);

					float[] imagePositionSingleFrame = image.getDicomHeader ().getImagePositionSingleFrame ();

					if (imagePositionSingleFrame != null) {

						/*
						 * Projette le centre du volume sur le plan de l'image du milieu
						 */
						Plane<VoxelPosition3D> plane = new Plane<> (new VoxelPosition3D (0D, 0D, 1D), getCurrentVoxelData ().getPatientOrientation ().computeVoxelPosition3D (new PatientPosition3D (imagePositionSingleFrame[0],
								imagePositionSingleFrame[1], imagePositionSingleFrame[2])));
						// A plane with normal (0,0,1) passes through the middle image position.
						// The volume centre is projected onto it, so the opening slice matches an
						// acquired image. For bounds (512,512,200), the centre is (256,256,100)
						// before projection.
						VoxelPosition3D newFocusPoint = plane.computeProjection (new VoxelPosition3D (bounds.getX () / 2D, bounds.getY () / 2D, bounds.getZ () / 2D));
						defaultWindowParam.setFocusPoint (newFocusPoint);
					} else {

						defaultWindowParam.setFocusPoint (new VoxelPosition3D (bounds.getX () / 2D, bounds.getY () / 2D, bounds.getZ () / 2D));
					}
				} else {

					defaultWindowParam.setFocusPoint (new VoxelPosition3D (bounds.getX () / 2D, bounds.getY () / 2D, bounds.getZ () / 2D));
				}
			} else {

				// An explicit opening position is converted from patient to voxel coordinates and
				// takes priority over any computed centre.
				VoxelPosition3D position3D = getCurrentVoxelData ().getPatientOrientation ().computeVoxelPosition3D (defaultOpeningPatientPosition);
				defaultWindowParam.setFocusPoint (position3D);
			}
			defaultWindowParam.setPixelSize (currentPixelSizeManager.getPixelSize ());
		}
		return defaultWindowParam;
	}

	/**
	 * Remplace tous les paramètres actuels par ceux passés en paramètre
	 */
	public void setParam (MprImageWindowParam param) {

		/*
		 * définit les préférences du workspace actuel
		 */
		getMprImageWindowParam ().setWorkspaceParam (param.getWorkspaceParam ());

		getWorkspace ().setParam (param.getWorkspaceParam ());

		/*
		 * Restitue l'endroit où l'utilisateur regardait...
		 */
		if (param.getFocusPoint () != null) {

			VoxelPosition3D focusPoint = param.getFocusPoint ();

			for (MprFocusPointManager fpm : focusPointManagers.values ()) {

				/* Décale d'abord le point pour forcer le rafraîchissement */
				fpm.setFocusPoint (focusPoint.plus (new VoxelPosition3D (1D, 0D, 0D)), true);

				// With the offset above, a focus point of (10,20,30) is first sent as (11,20,30)
				// and then as (10,20,30).
				setAndAjustFocusPoint (fpm, focusPoint, false);
			}
		}

		if (param.getPixelSize () != null) {

			getCurrentPixelSizeManager ().setPixelSize (param.getPixelSize ());
		}
	}

	/**
	 * @return une nouvelle instance de {@code MprImageWindowParam} avec les éléments principaux actuellement en place.
	 */
	public MprImageWindowParam buildParam () {

		// The parameter object is created once and keeps its listener. Callers receive a copy, so
		// changing the result does not affect the window's state.
		if (mprImageWindowParam == null) {

			mprImageWindowParam = new MprImageWindowParam ();
			mprImageWindowParam.getEventProducer ().addEventListener (mprWindowParamsListener);
		}
		mprImageWindowParam.setFocusPoint (getFocusPointManager ("main").getFocusPoint ());
		mprImageWindowParam.setWorkspaceParam (getWorkspace ().buildParam ());
		mprImageWindowParam.setPixelSize (getCurrentPixelSizeManager ().getPixelSize ());

		return mprImageWindowParam.copy ();
	}

	public JPanel getMainPanel () {

		return imageSliceContainerPanel;
	}

	public void removeSlices () {

		this.imageSliceContainerPanel.remove (this.getWorkspace ().getImageSliceContainerPanel ());
		setFusionControlPanel (null);
	}

	public VoxelData getCurrentVoxelData () {

		return currentVoxelData;
	}

	public VoxelData getFusionVoxelData () {

		return fusionVoxelData;
	}

	public MprWorkspace getWorkspace () {

		if (workSpacesManager == null) {

			return null;
		}
		return workSpacesManager.getCurrentWorkspace ();
	}

	public MprWorkSpacesManager getWorkspacesManager () {

		return workSpacesManager;
	}

	/**
	 * Pour des opérations globales sur {@code dicomImage} placés dans {@code MprImageWindow}
	 */
	public dicomImage getDisplayedImage (int i) {

		return currentVoxelData.getDicomImageDisplayedAtPosition (i);
	}

	public MprFocusPointManager getFocusPointManager (String name) {

		return focusPointManagers.get (name);
	}

	public MprFocusPointManager getFocusPointManager () {

		return focusPointManagers.get ("main");
	}

	public MprPixelSizeManager getCurrentPixelSizeManager () {

		return currentPixelSizeManager;
	}

	@Override
	public DefaultEventProducer getEventProducer () {

		return eventProducer;
	}

	@Override
	public void onOrthoPointer (ImageSlice is, Point point, boolean isDragging) {

		// In developer mode only, the raw and rescaled pixel value under the pointer is shown. The
		// rescaled value is pixel * slope + shift, so 100 * 1 + (-1024) gives -924.
		if (thisLorratecApplication.isDevModeEnabled ()) {

			try {

				ImagePoint imagePoint = is.computeImagePoint (new ScreenPoint (point.getX (), point.getY ())).roundInt ();
				PixelPosition3D voxelPosition = is.computePixelPosition3D (imagePoint).roundInt ();
				dicomImage dicomImage = is.getDicomImage ();
				float pixel = dicomImage.getPixelRaster ().getPixel ((int) imagePoint.getX (), (int) imagePoint.getY ());

				float rescaledValue = (pixel * dicomImage.getSlope ()) + dicomImage.getShift ();
				is.getImageSliceViewer ().setInfoLine ("Pixel value(" + imagePoint.getX () + "," + imagePoint.getY () + ")=" + pixel + " Rescaled:"
						+ rescaledValue + " - " + voxelPosition);
			} catch (ArrayIndexOutOfBoundsException e) {

				LOGGER.error (e.getMessage (), e);
			}
		}

		// This cast assumes every slice reaching this method is an MprImageWindowSlice.
		MprImageWindowSlice slice = (MprImageWindowSlice) is;

		ScreenPosition2D position2d = new ScreenPosition2D (point);

		VoxelPosition3D voxelPosition = slice.computeVoxelPosition (position2d);

		getFocusPointManager ("main").setFocusPoint (voxelPosition, isDragging);

		String reason = "onOrthoPointer " + (isDragging ? "(dragging)" : "") + " Point [" + point.toString () + "] from Slice [" + is.getName () + "]";

		onUserNavigated (reason);
	}

	@Override
	public void onOrthoPointerDeactivate () {
	}

	@Override
	public boolean isDisplay3DPointer () {

		return true;
	}

	/**
	 * La méthode remet à zéro la configuration d'affichage
	 */
	@Override
	public void restoreThisViewer () {

		super.restoreThisViewer ();

		/*
		 * remet à zéro la configuration
		 */
		setDefaultConfiguration ();

		/*
		 * Sans fenêtrage ni rescale dans l'en-tête, un contraste automatique est calculé
		 */
		dicomHeader dicomHeader = getCurrentVoxelData ().getOneDisplayedImage ().getDicomHeader ();
		dicomTLV centerTLV = dicomHeader.getTLV (0x00281050);
		dicomTLV widthTLV = dicomHeader.getTLV (0x00281051);
		dicomTLV rescaleSlope = dicomHeader.getTLV (0x00281053);
		dicomTLV rescaleIntercept = dicomHeader.getTLV (0x00281052);

		// Both conditions must hold before auto contrast runs: no window center or width in the
		// header, and no rescale slope or intercept. A header that has either pair keeps its own
		// values.
		if ((centerTLV.getLength () == 0 || widthTLV.getLength () == 0) && (rescaleIntercept.getLength () == 0 || rescaleSlope.getLength () == 0)) {

			// Auto contrast is queued on the event thread so it runs after the default
			// configuration and the per-view restore below have been applied.
			SwingUtilities.invokeLater (new Runnable () {

				@Override
				public void run () {

					doImgProcAutoContrast (null, false);
				}
			});
		}

		MprExport currentExport = getExportManager ().getCurrentExport ();

		if (currentExport != null) {

			currentExport.cancel ();
		}

		// Propagation stays off while each view gets its own stored parameters back, so one view's
		// settings do not spread to the others. It is turned back on only after the VRT views are
		// restored.
		DisplayedParamApplicationPropagationHub.setPropagationActive (false);

		for (MprImageWindowSlice slice : getWorkspace ().getMprImageWindowSlices ()) {

			/*
			 * Reprend la configuration propre à chaque vue
			 */
			String mprId = slice.getMprId ();

			if (specificSliceParam.containsKey (mprId)) {

				for (StudyParams studyParam : specificSliceParam.get (mprId)) {

					slice.applySpecificParameterOnSlice (studyParam.getDicomStudy (), studyParam.getParams ());
				}
			}
		}

		/*
		 * Restaure aussi les vues VRT
		 */
		if (getWorkspace () instanceof WorkspaceWithVrt) {

			for (VrtImageSlice vrtSlice : ((WorkspaceWithVrt) getWorkspace ()).getVrtSlices ()) {

				vrtSlice.restoreThisViewer ();
			}
		}

		DisplayedParamApplicationPropagationHub.setPropagationActive (true);

		// After a restore, the main view is switched back to the axial layout.
		MprChangeMainViewAction.changeMainView (this, "Axial-R", "Main");

		/*
		 * Réinitialise la matrice de transformation
		 */
		getCurrentVoxelData ().getPatientOrientation ().setTransformMatrix (null);
	}

	@Override
	public void cleanMemory () {

		// Accelerators, workspaces and actions are released and nulled so that a second call skips
		// them.
		super.cleanMemory ();

		if (acceleratorManager != null) {

			acceleratorManager.unregisterKeyboardActions ();
			acceleratorManager.clean ();
			acceleratorManager = null;
		}

		if (workSpacesManager != null) {

			workSpacesManager.cleanMemory ();
			workSpacesManager = null;
		}

		if (actions != null) {

			actions.cleanMemory ();
			actions = null;
		}
		this.setRootPane (new JRootPane ());
		// Each reference count is decremented once per window close. The main and fusion image
		// sets are assumed to be non-null here.
		voxelDatas.decrementReferenceCount ();
		fusionVoxelDatas.decrementReferenceCount ();

		if (fusionVoxelData != null) {

			fusionVoxelData.decrementReferenceCount ();
		}

		CustomSequenceLabelManagerDialog.getEventProducer ().removeEventListener (customSequenceLabelManagerDialogListener);

		if (focusPointManagers != null) {

			focusPointManagers.clear ();
		} else if (LOGGER.isDebugEnabled ()) {

			LOGGER.debug ("Focus point manager was null when cleaning memory after closing 3D viewer.");
		}
		currentPixelSizeManager = null;
		exportFactory = null;

		mprImageWindowParam = null;

		progressModel = null;
		progressGlassPane = null;

		this.getContentPane ().removeAll ();

		toolbarsPanel = null;
		this.setJMenuBar (null);

		mainToolbar = null;

		imageSliceContainerPanel = null;

		bookmarkHistory = null;
	}

	@Override
	public boolean doToolsDeleteAllItems () {

		Vector<dicomImage> images = getDicomImagesWithObjects ();

		boolean allDeleted = true;

		for (int i = 0; i < images.size (); i++) {

			dicomImage di = images.elementAt (i);

			if (di != null) {

				ImageLayerList imageLayers = di.getImageLayers ();
				List<ImageLayerObjects> layerObjects = imageLayers.getLayerObjects ();

				for (@SuppressWarnings ("rawtypes")
				ImageLayerObjects objects : layerObjects) {

					// The deletion runs before the && so every layer is processed even after a
					// failure. The flag stays false once any layer refuses.
					allDeleted = objects.deleteAllObjects () && allDeleted;
				}
			}
		}

		for (ImageSlice is : getImageSlices ()) {
			
			StudyLayerObjects layerObjects = (StudyLayerObjects) is.getImageSliceViewer ().getCurrentLayer ();

			allDeleted = layerObjects.deleteAllNewObjects () && allDeleted;
		}

		if (!allDeleted) {

			LorratecDialog.infoDialog (this, Language.translate ("Delete all new items"), Language.translate ("Some objects were not deleted because") + "\n"
					+ Language.translate ("either they are already saved in the database") + "\n" + Language.translate ("or they are used in a measure follow-up."));

			if (LOGGER.isDebugEnabled ()) {

				LOGGER.debug ("Some objects were not deleted.");
			}
		}
		repaintMyDicomStudySlices ();
		actions.reevaluateEnabledActions ();
		// Always returns true. Objects that were not deleted are reported only through the dialog.
		return true;
	}

	/**
	 * Permet de spécifier si l'on souhaite que la résolution soit conservée au maximum pour le rendu.
	 *
	 * @param newValue
	 *            {@code true} permet la résolution fine, {@code false} la désactive
	 */
	public void setFineRendering (boolean newValue) {

		getMprImageWindowParam ().setFineRendering (newValue);
	}

	public MprExportManager getExportManager () {

		return exportFactory;
	}

	@Override
	public void navigateDown () {

		MprImageWindowSlice lastClicked_ImageSlice = (MprImageWindowSlice) getLastClickedImageSlice ();

		// Without a clicked view, navigation falls back to the workspace's first panel.
		if (lastClicked_ImageSlice == null) {

			lastClicked_ImageSlice = (MprImageWindowSlice) getWorkspace ().getPanels ().get (0);
		}

		// The step is -1 slice down. navigateUp uses +1.
		lastClicked_ImageSlice.navigate (-1, false, true, false);
	}

	@Override
	public void navigateUp () {

		MprImageWindowSlice lastClicked_ImageSlice = (MprImageWindowSlice) getLastClickedImageSlice ();

		if (lastClicked_ImageSlice == null) {

			lastClicked_ImageSlice = (MprImageWindowSlice) getWorkspace ().getPanels ().get (0);
		}

		lastClicked_ImageSlice.navigate (1, false, true, false);
	}

	/**
	 * Change le clut de la dernière vue cliquée grâce à son nom.
	 *
	 * @param choice
	 *            Nom du clut
	 */
	@Override
	public void applyNewClut (String choice) {

		ImageSlice is = getLastClickedImageSlice ();

		if (is != null) {

			DisplayedImage currentDisplayedImage = is.getCurrentDisplayedImage ();

			if (currentDisplayedImage != null) {

				// The clut is changed only for images attached to a study.
				if (currentDisplayedImage.getDicomImage ().getDicomStudy () != null) {

					currentDisplayedImage.getParameters ().setClutName (choice);
				}
			}
		}
	}
}
