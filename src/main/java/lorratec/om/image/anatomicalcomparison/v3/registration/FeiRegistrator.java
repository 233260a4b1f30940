/*
 * Computes a rigid registration between a reference and a model image volume through a native FEI
 * registration library called via JNA, then applies the matrix to the model group's viewers.
 * internalInit loads the VTK and FEI native libraries from configured folders. performRegistration
 * returns a RegistrationResult; performCompareRegistration applies the matrix itself, on the MPR
 * path when both base viewers are MPR windows and on the 2D path otherwise. Each path gets
 * VoxelData for both sides, derives a global rotation from their direction cosines, builds bounds,
 * downsampling, optimizer and sampling parameters, and passes VTK image addresses to the native
 * call.
 */
package lorratec.om.image.anatomicalcomparison.v3.registration;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;
import com.lorratec.core.utils.MatrixUtils;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.File;
import java.rmi.RemoteException;
import java.text.DecimalFormat;
import java.util.List;

import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ComparisonManager;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.anatomicalcomparison.v3.AnatomicalViewerGroup;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.util.DebugTools;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecProperties;
import lorratec.util.TimingUtilities;
import lorratec.util.geometry.Matrix;
import lorratec.util.geometry.PatientAxes;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.VoxelPosition3D;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprPixelSizeManager;
import telvetro.om.image.mpr.PatientOrientation;
import telvetro.om.image.mpr.VoxelData;
import telvetro.om.image.mpr.VoxelDataImporter;
import telvetro.om.image.mpr.VoxelDataSource;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric;
import telvetro.vtk.implementations.vtkImageDataImpl;

import vtk.vtkImageData;

/**
 * Registration algo based on FEI library.
 */
public class FeiRegistrator extends Registrator {

	/**
	 * Used twice: as the library name for Native.loadLibrary and, with .dll appended, as the last
	 * file that internalInit loads by absolute path.
	 */
	public static final String FEI_DLL_NAME = "LorratecFEIRegistration";
	private static final String FEI_ENABLE_PROPERTY_NAME = "tm.registration.fei.enable";
	private static final String FEI_LICENCE = "<FEI_LICENCE_KEY>";
	private static final String FEI_ROTATION_ENABLE_PROPERTY_NAME = "tm.registration.fei.rotation.enable";
	private static final String FEI_LIBRARIES_LOCATION_PROPERTY_NAME = "tm.registration.fei.libraries.location";
	/**
	 * Relative default folder, resolved against the process working directory when loadLibrary
	 * turns it into absolute paths.
	 */
	private static final String FEI_LIBRARIES_LOCATION_DEFAULT_VALUE = "..\\..\\classes\\fei";
	/**
	 * Loaded in exactly this order by loadLibrary, so each file is loaded after every file listed
	 * before it; the FEI wrapper comes last.
	 */
	private static final String[] LIBRARIES = new String[] { "msvcr100.dll", "msvcp100.dll", "vcomp100.dll", "gtest.dll", "InventorBase.dll", "IvDLLm.dll", "QtCore4.dll", "tbb.dll", "mclib.dll", "mcregistrationalgo.dll",
			"dualaxisregistration.dll", FEI_DLL_NAME + ".dll" };

	/**
	 * Loaded from the folder named by the localVtkLibrary property, before any entry of LIBRARIES.
	 */
	private static final String[] VTK_LIBRARIES = new String[] { "vtkSys.dll", "vtkCommonCore.dll", "vtkCommonMath.dll", "vtkCommonTransforms.dll", "vtkCommonSystem.dll", "vtkCommonMisc.dll", "vtkCommonDataModel.dll" };

	/**
	 * Registration steps and matrices are logged here; timings of voxel generation and of the
	 * native call go to PERF_LOGGER instead.
	 */
	private static final Logger REGISTR_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_REGISTRATION);
	private static final Logger PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_COMPARISON);

	/**
	 * Null until internalInit copies FEI_LICENCE into it; passed as the licence argument of every
	 * native registration call.
	 */
	private String licence = null;
	/**
	 * Both flags default to true and may be overridden by application properties in internalInit;
	 * enable is checked again by isCompareValid.
	 */
	private boolean enable = true;
	private boolean enableRotation = true;
	private String librariesLocation = FEI_LIBRARIES_LOCATION_DEFAULT_VALUE;

	/**
	 * Format used when logging matrices: each value is right-aligned in 15 characters with 7
	 * decimals, so 1.0 prints as six spaces followed by 1.0000000.
	 */
	private static final String MATRIX_OUTPUT_FORMAT = "%15.7f";

	/**
	 * Native access interface
	 */
	public interface FeiRegistrationDLL extends Library {
		/** the singleton instance */
		FeiRegistrationDLL INSTANCE = (FeiRegistrationDLL) Native.loadLibrary(FEI_DLL_NAME, FeiRegistrationDLL.class);

		/**
		 * Compute the rigid registration matrix
		 * 
		 * @param refImage
		 *            pixels of the reference image
		 * @param refBounds
		 *            bounds of the reference volume [X_min,X_max,Y_min,Y_max,Z_min,Z_max]
		 * @param downsamplingRef
		 *            reference downsampling factor (1..n), typical value is 2
		 * @param modImage
		 *            pixels of the model image
		 * @param modBounds
		 *            bounds of the model volume [X_min,X_max,Y_min,Y_max,Z_min,Z_max]
		 * @param downsamplingMod
		 *            model downsampling factor (1..n), typical value is 2
		 * @param initTransform
		 *            floating point homogeneous matrix for initial transformation of the model image
		 * @param licence
		 *            the licence key
		 * @param matrixRef
		 *            pointer on a 4x4 floating point matrix
		 * @param oStep
		 *            optimizer step parameters
		 * @param cSampling
		 *            coarsest sampling parameters
		 * @return the exit code ({@link FeiRegistrationExitCode#OK} when everything's OK)
		 */
		public int performRegistration(Pointer refImage, Pointer refBounds, int downsamplingRef, Pointer modImage, Pointer modBounds, int downsamplingMod, Pointer initTransform, String licence, PointerByReference matrixRef, Pointer oStep, Pointer cSampling);
	}

	// -------------------------------------------------------------------------
	// METHODS
	// -------------------------------------------------------------------------
	@Override
	protected void internalInit() throws RegistratorInitException {
		// Reads the enable, rotation and library-location properties, each falling back to the
		// current field value or default, then loads the native libraries. isCorrectlyInitialized
		// is set only when every load succeeded; every other outcome throws
		// RegistratorInitException.
		this.licence = FEI_LICENCE;

		enable = thisLorratecApplication.getBooleanProperty(FEI_ENABLE_PROPERTY_NAME, enable);
		enableRotation = thisLorratecApplication.getBooleanProperty(FEI_ROTATION_ENABLE_PROPERTY_NAME, enableRotation);
		librariesLocation = thisLorratecApplication.getProperties(FEI_LIBRARIES_LOCATION_PROPERTY_NAME, FEI_LIBRARIES_LOCATION_DEFAULT_VALUE);

		if (enable) {
			System.getProperty("os.name").toLowerCase();
			System.getProperty("sun.arch.data.model");
			if (thisLorratecApplication.isWindows64bits()) {
				try {
					loadVtkLibraries();
					// VTK libraries are loaded before the FEI chain, and within each list in array
					// order.
					loadLibrary(LIBRARIES, librariesLocation);

					REGISTR_LOGGER.info("FEI registration algo is enabled and correctly initialized");
					// Reached only when both library lists loaded without error; isCompareValid
					// depends on this flag.
					isCorrectlyInitialized = true;
				} catch (UnsatisfiedLinkError e) {
					// An UnsatisfiedLinkError from either list becomes a RegistratorInitException
					// carrying it as cause; a RegistratorInitException thrown by loadVtkLibraries
					// for a missing property passes through unchanged.
					throwInitException("Unable to load a FEI library", e);

				}

			}

			else {
				// Any platform other than 64-bit Windows fails initialization without attempting a
				// load.
				throwInitException("Unable to load the FEI library because you don't use a Windows 64 bits", null);

			}

		} else {
			// With the enable property false, initialization fails immediately and no library is
			// loaded.
			throwInitException("FEI registration algo is disable. See the property [" + FEI_ENABLE_PROPERTY_NAME + "]", null);
		}
	}

	/**
	 * Loads each named file with System.load in array order; the first failure throws
	 * UnsatisfiedLinkError and ends the loop, leaving the libraries before it loaded.
	 */
	private void loadLibrary(String[] libraries, String librariesLocation) {
		for (String lib : libraries) {
			if (REGISTR_LOGGER.isDebugEnabled())
				REGISTR_LOGGER.debug("Loading library : " + librariesLocation + "\\" + lib);
			// getAbsolutePath resolves a relative folder, such as the default location, against
			// the working directory, since System.load needs an absolute path.
			File libFile = new File(librariesLocation, lib);
			System.load(libFile.getAbsolutePath());
		}
	}

	/**
	 * Logs the message as a warning and always throws; the cause is attached only when it is
	 * non-null.
	 */
	protected void throwInitException(String message, Throwable e) throws RegistratorInitException {
		REGISTR_LOGGER.warn(message);
		throw (e != null) ? new RegistratorInitException(message, e) : new RegistratorInitException(message);
	}

	@Override
	public boolean isCompareValid(List<ImageSliceViewer> viewers) {
		// True only when the algorithm is enabled, was initialized, and every viewer has finished
		// decompression; an empty list passes as soon as the first two conditions hold.
		if (enable && isCorrectlyInitialized) {
			for (ImageSliceViewer isv : viewers) {
				if (!(isv.isDecompressionFinished())) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Fusion registration is not offered here: this always reports false, and
	 * performFusionRegistration does nothing.
	 */
	@Override
	public boolean isFusionValid(ImageSliceViewer viewer) {
		/* not used */
		return false;
	}

	@Override
	public RegistrationResult performRegistration(AnatomicalViewerGroup reference, AnatomicalViewerGroup model) {
		// Stays null unless a matrix was computed and the model orientation is available, so
		// callers receive null for a failed or cancelled registration.
		RegistrationResult result = null;

		try {

			// Remains empty unless debug logging is on; then it labels the START and END log lines
			// and is stored on the result.
			String executionID = "";
			ImageSliceViewer viewerRef = reference.getBaseViewer();
			ImageSliceViewer viewerMod = model.getBaseViewer();

			if (REGISTR_LOGGER.isDebugEnabled()) {
				executionID = "-------Execution ReferenceBaseViewer " + viewerRef.getViewerType() + " #" + viewerRef.hashCode() + " - '" + viewerRef.getTitle() + "' - @" + DebugTools.getTimeStamp(System.currentTimeMillis())
						+ (REGISTR_LOGGER.isTraceEnabled() ? " - ExecutionFlow: " + model.getInitializeIDChain() : "");
				String execStartLog = executionID + " START";
				System.out.println(execStartLog); // also log in console

				REGISTR_LOGGER.debug(execStartLog);
				REGISTR_LOGGER.debug("Reference viewer : {} {} -> {}", viewerRef.getViewerType(), viewerRef.hashCode(), viewerRef.getTitle());
				REGISTR_LOGGER.debug("Model viewer : {} {} -> {}", viewerMod.getViewerType(), viewerMod.hashCode(), viewerMod.getTitle());
			}

			REGISTR_LOGGER.info("Start computing registration matrix for returning results using FEI algo {}", executionID);

			VoxelData referenceVoxel = null;
			String referenceVoxelViewerType = null;
			// An MPR base viewer supplies its current voxel data directly; any other viewer gets a
			// new VoxelDataSource filled from the slices of its study.
			if (reference.getBaseViewer() instanceof MprImageWindow) {
				REGISTR_LOGGER.info("Taking Reference Voxel from MPR viewer ... ");
				referenceVoxel = ((MprImageWindow) reference.getBaseViewer()).getCurrentVoxelData();
				referenceVoxelViewerType = "MPR";
			} else {
				REGISTR_LOGGER.info("Generating Reference Voxel from 2D viewer ... ");
				boolean isFusionViewerRef = viewerRef.isFusionViewer();
				dicomStudy viewerRefStudy = !isFusionViewerRef ? viewerRef.getDicomStudy() : viewerRef.getComparisonStudyWithinFusion();

				// The same object is used as VoxelData for registration and as VoxelDataImporter
				// for feeding slices into it.
				VoxelDataSource voxelDataSource = new VoxelDataSource(viewerRefStudy, null, null);
				referenceVoxel = voxelDataSource;
				referenceVoxelViewerType = "2D";
				VoxelDataImporter referenceVoxelDataImporter = voxelDataSource;
				// A reference is taken on the freshly built source here;
				// computeRegistrationMatrixFromVoxelData takes and releases its own reference on
				// top of this one.
				referenceVoxel.incrementReferenceCount();

				MprPixelSizeManager pixelSizeManager = new MprPixelSizeManager();
				referenceVoxel.setPixelSizeManager(pixelSizeManager);

				// Slices are taken from the same study as the voxel source above, which is the
				// comparison study in a fusion viewer. Only images with state 0 and not
				// null are imported.
				List<dicomImage> dicomImages = viewerRefStudy.data;

				if (dicomImages != null) {
					for (int sliceIndex = 0; sliceIndex < dicomImages.size(); sliceIndex++) {
						dicomImage di = dicomImages.get(sliceIndex);
						if (di != null && (di.getState() == 0)) {
							referenceVoxelDataImporter.onImageDecompressed(di, false, null);
						}
					}
				}

				// Runs once after the import loop, so it works from every slice that passed the
				// null and state filter.
				referenceVoxel.computePixelSpacing();
			}

			System.out.println("Reference Image Voxel created from " + referenceVoxelViewerType + " Viewer !");
			REGISTR_LOGGER.info("Reference Image Voxel created from {} Viewer !", referenceVoxelViewerType);
			// getBounds returns a VoxelPosition3D; here it is only logged and printed, while
			// computeBoundingBox converts it to patient space later.
			VoxelPosition3D bounds = referenceVoxel.getBounds();
			if (REGISTR_LOGGER.isDebugEnabled()) {
				REGISTR_LOGGER.debug("Reference Image Voxel bounds: " + bounds);
			}
			System.out.println(bounds);

			// The importation flag only decides whether a log line is written; registration
			// proceeds either way.
			if (referenceVoxel.isFirstImportationFinished()) {
				System.out.println("Reference Image Voxel imported !");
				REGISTR_LOGGER.info("Reference Image Voxel imported !");
			}

			VoxelData modelVoxel = null;
			String modelVoxelViewerType = null;
			if (model.getBaseViewer() instanceof MprImageWindow) {
				REGISTR_LOGGER.info("Taking Model Voxel from MPR viewer ... ");
				modelVoxel = ((MprImageWindow) model.getBaseViewer()).getCurrentVoxelData();
				modelVoxelViewerType = "MPR";
			} else {
				REGISTR_LOGGER.info("Generating Model Voxel from 2D viewer ... ");
				boolean isFusionViewerMod = viewerMod.isFusionViewer();
				// The model side follows the same rules as the reference side, including taking
				// the comparison study of a fusion viewer.
				dicomStudy viewerModStudy = !isFusionViewerMod ? viewerMod.getDicomStudy() : viewerMod.getComparisonStudyWithinFusion();
				VoxelDataSource voxelDataSource2 = new VoxelDataSource(viewerModStudy, null, null);
				modelVoxel = voxelDataSource2;
				modelVoxelViewerType = "2D";
				VoxelDataImporter modelVoxelDataImporter = voxelDataSource2;
				modelVoxel.incrementReferenceCount();
				MprPixelSizeManager pixelSizeManagerModel = new MprPixelSizeManager();
				modelVoxel.setPixelSizeManager(pixelSizeManagerModel);
				List<dicomImage> dicomImagesModel = viewerModStudy.data;
				if (dicomImagesModel != null) {
					for (int sliceIndex = 0; sliceIndex < dicomImagesModel.size(); sliceIndex++) {
						dicomImage di = dicomImagesModel.get(sliceIndex);
						if (di != null && (di.getState() == 0)) {
							modelVoxelDataImporter.onImageDecompressed(di, false, null);
						}
					}
				}
				modelVoxel.computePixelSpacing();
			}

			System.out.println("Model Image Voxel created from " + modelVoxelViewerType + " Viewer!");
			REGISTR_LOGGER.info("Model Image Voxel created from {} Viewer!", modelVoxelViewerType);
			VoxelPosition3D boundsModel = modelVoxel.getBounds();

			if (REGISTR_LOGGER.isDebugEnabled()) {
				REGISTR_LOGGER.debug("Model Image Voxel bounds: " + boundsModel);
			}
			System.out.println(boundsModel);

			if (modelVoxel.isFirstImportationFinished()) {
				REGISTR_LOGGER.info("Model Image Voxel imported !");
			}
			// inverse(reference axes) x (model axes); it is both the initial transform handed to
			// the native call and the factor removed from the native result below.
			Matrix rotMatrix = buildGlobalRotationMatrix(referenceVoxel, modelVoxel);

			if (REGISTR_LOGGER.isTraceEnabled()) {
				REGISTR_LOGGER.trace("Global Rotation matrix :\n" + StringUtilities.format2DMatrix(rotMatrix.getArrayReference(), MATRIX_OUTPUT_FORMAT));
			}
			Matrix registrationMatrix = null;

			// Returns null when either voxel data cannot be locked or the native call fails.
			registrationMatrix = computeRegistrationMatrixFromVoxelData(referenceVoxel, modelVoxel, rotMatrix);

			if (REGISTR_LOGGER.isTraceEnabled() && registrationMatrix != null) {
				REGISTR_LOGGER.trace("FEI Computed Registration matrix :\n" + StringUtilities.format2DMatrix(registrationMatrix.getArrayReference(), MATRIX_OUTPUT_FORMAT));
			}
			// A missing registration matrix and a missing model orientation both lead to the
			// cancelled branch, leaving the result null.
			if (registrationMatrix != null && modelVoxel != null && modelVoxel.getPatientOrientation() != null) {
				System.out.println("End computing registration matrix using FEI algo. " + executionID);
				REGISTR_LOGGER.info("End computing registration matrix using FEI algo.{}", executionID);
				if (REGISTR_LOGGER.isDebugEnabled()) {
					String execEndLog = executionID + " END";
					System.out.println(execEndLog); // also log in console

					REGISTR_LOGGER.debug(execEndLog);
				}
				// The second matrix of the result is the model's own normalized axes, without the
				// global rotation.
				PatientAxes tranformModArray = buildRotationMatrix(modelVoxel.getPatientOrientation());

				if (REGISTR_LOGGER.isTraceEnabled()) {
					REGISTR_LOGGER.trace("Transformation matrix to return in the right coordinate systems:\n" + StringUtilities.format2DMatrix(tranformModArray.getArrayReference(), MATRIX_OUTPUT_FORMAT));
				}
				Matrix transformModMatrix = new Matrix(tranformModArray.getArrayCopy());

				// Left-multiplies by the inverse global rotation. With identical orientations
				// rotMatrix is the identity and the returned matrix equals the native one;
				// otherwise the global rotation factor is taken out of the native result.
				Matrix registrationMatrixInRightCoordinateSystem = rotMatrix.inverse().times(registrationMatrix);

				result = new RegistrationResult(registrationMatrixInRightCoordinateSystem, transformModMatrix);
				if (REGISTR_LOGGER.isTraceEnabled()) {
					REGISTR_LOGGER.trace("FEI Computed Registration matrix in the right coordinate systems :\n" + StringUtilities.format2DMatrix(registrationMatrixInRightCoordinateSystem.getArrayReference(), MATRIX_OUTPUT_FORMAT));
				}
				// The execution label is attached even when it is empty.
				result.setExecutionID(executionID);
			} else {
				// Registration was cancelled or no model orientation is available.
				REGISTR_LOGGER.info("Registration cancelled {}", executionID);
				if (REGISTR_LOGGER.isDebugEnabled()) {
					String execEndLog = executionID + " END";
					System.out.println(execEndLog); // also log in console

					REGISTR_LOGGER.debug(execEndLog);
				}
			}

		} catch (RuntimeException e) {
			// Runtime failures are logged with their stack trace and rethrown unchanged.
			REGISTR_LOGGER.error(e.getMessage(), e);
			throw e;
		} catch (RemoteException e) {
			// RemoteException from the viewer calls is rethrown unchecked, carrying its message.
			throw new RuntimeException(e.getMessage());
		}

		return result;
	}

	/**
	 *
	 * Perform registration and apply the result
	 *
	 */
	@Override
	public void performCompareRegistration(AnatomicalViewerGroup reference, AnatomicalViewerGroup model) {
		// The MPR path needs both base viewers to be MprImageWindow; any other combination goes to
		// performCompareRegistrationFor2DViewer, which can build voxel data from 2D studies.
		if (reference.getBaseViewer() instanceof MprImageWindow && model.getBaseViewer() instanceof MprImageWindow) {

			MprImageWindow mprRef = (MprImageWindow) reference.getBaseViewer();
			MprImageWindow mprMod = (MprImageWindow) model.getBaseViewer();

			if (REGISTR_LOGGER.isDebugEnabled()) {
				REGISTR_LOGGER.debug("Reference viewer : " + mprRef.getTitle());
				REGISTR_LOGGER.debug("Model viewer : " + mprMod.getTitle());
			}
			REGISTR_LOGGER.info("Start computing registration matrix for comparison using FEI algo");
			// The rotation is derived from the two windows' current voxel orientations, the same
			// voxel data the native call reads.
			Matrix rotMatrix = buildGlobalRotationMatrix(mprRef, mprMod);
			Matrix registrationMatrix = null;

			// Null when locking or the native call fails; then no viewer is changed at all.
			registrationMatrix = computeRegistrationMatrix(mprRef, mprMod, rotMatrix);

			if (registrationMatrix != null) {
				REGISTR_LOGGER.info("End computing registration matrix for comparison using FEI algo");

				// keep current active viewer and focus
				// it will be restore just after back-propagation is finished
				ImageSliceViewer activeViewer = ViewerManager.getCurrentImageSliceViewer();
				PatientPosition3D activeFocusPoint = activeViewer.getFocusPoint();
				// Apply the transformation on mprMod
				applyRegistration(mprMod, mprRef, registrationMatrix, rotMatrix);
				// Read after applyRegistration, so the 2D viewers of the model group receive the
				// already registered focus point.
				PatientPosition3D deformedFocusPoint = mprMod.getFocusPoint();
				// apply the transformation on all other model viewer
				for (ImageSliceViewer viewer : model.getViewers()) {
					if (viewer instanceof MprImageWindow) {

						MprImageWindow mprViewer = (MprImageWindow) viewer;
						// mprMod already received its matrix from applyRegistration, so it is
						// skipped here.
						if (mprViewer != mprMod) {
							Matrix rotMatrix2 = buildGlobalRotationMatrix(mprMod, mprViewer);
							// Re-expresses the rotation-free transform in this viewer's
							// orientation by conjugating with rotMatrix2, the rotation from mprMod
							// to this viewer. With rotMatrix2 equal to the identity,
							// finalTransform equals inverse(rotMatrix) x registrationMatrix, the
							// transform applyRegistration stores on mprMod before inverting.
							Matrix finalTransform = (rotMatrix2.inverse()).times((rotMatrix.inverse().times(registrationMatrix)).times(rotMatrix2));
							mprViewer.suspendLinkedViewer(true);
							PatientOrientation poViewer = mprViewer.getCurrentVoxelData().getPatientOrientation();
							// Stored inverted, matching applyRegistration; unlike there, no
							// transformation is registered with ComparisonManager for these
							// viewers.
							poViewer.setRegistrationMatrix(finalTransform.inverse());
							// The reslice axes follow the reference window, as for mprMod.
							mprViewer.updateVoxelResliceAxes(mprRef);

							mprViewer.suspendLinkedViewer(false);

							mprViewer.repaint();

							mprViewer.localAnatomicalComparison();
						}
					} else {
						// 2D viewers of the model group receive no matrix; they only take the
						// registered focus point of mprMod.
						System.out.println("Applying deformation from AnatomicV3_3D to 2D Viewer ... ");
						viewer.suspendLinkedViewer(true);
						viewer.setFocusPoint(deformedFocusPoint);
						viewer.suspendLinkedViewer(false);
						viewer.repaint();

						viewer.localAnatomicalComparison();
					}
				}

				// Reference viewers are not transformed, but each still runs its local anatomical
				// comparison after the model side has been updated.
				for (ImageSliceViewer refViewer : reference.getViewers()) {
					refViewer.localAnatomicalComparison();
				}

				// restore focus
				activeViewer.setFocusPoint(activeFocusPoint);
				for (ImageSliceViewer viewer : reference.getViewers()) {
					// Only MPR reference viewers are synchronized here; 2D viewers are skipped.
					if (!(viewer instanceof MprImageWindow)) {
						continue;
					}
					MprImageWindow mprViewer = (MprImageWindow) viewer;
					if (mprViewer != mprRef) {
						// Other reference MPR windows follow mprRef's focus unless their own
						// coregistration is active, in which case their focus is left as it is.
						if (!mprViewer.isCorregistrationActive()) {
							mprViewer.setFocusPoint(mprRef.getFocusPoint());
						}
					}
				}
			}

		} else {
			performCompareRegistrationFor2DViewer(reference, model);
		}

	}

	/**
	 *
	 * Perform registration and apply the result
	 *
	 */

	public void performCompareRegistrationFor2DViewer(AnatomicalViewerGroup reference, AnatomicalViewerGroup model) {
		// Handles every pair in which a base viewer is not MPR: each side's voxel data comes from
		// an MPR window or is built from the viewer's study, and applyRegistration2DViewer applies
		// the native matrix to the model base viewer before the rest of the model group is
		// updated.
		ImageSliceViewer viewerRef = reference.getBaseViewer();
		ImageSliceViewer viewerMod = model.getBaseViewer();

		if (REGISTR_LOGGER.isDebugEnabled()) {
			REGISTR_LOGGER.debug("Reference viewer : " + viewerRef.getTitle());
			REGISTR_LOGGER.debug("Model viewer : " + viewerMod.getTitle());
		}
		REGISTR_LOGGER.info("Start computing registration matrix for comparison using FEI algo");
		try {
			VoxelData referenceVoxel;

			if (reference.getBaseViewer() instanceof MprImageWindow) {

				referenceVoxel = ((MprImageWindow) reference.getBaseViewer()).getCurrentVoxelData();
				System.out.println("Reference image voxel from MPRViewer !");
				REGISTR_LOGGER.info("Reference image voxel from MPRViewer !");

			} else {
				REGISTR_LOGGER.info("Generating Reference Voxels from 2D viewer ... ");

				// Voxel generation time is reported only through the performance logger.
				long startTime = System.currentTimeMillis();
				if (PERF_LOGGER.isDebugEnabled()) {
					PERF_LOGGER.debug("FEIRegistrator generating Reference voxels from 2D viewer ... ");
				}

				// Unlike performRegistration, the study used here is always the viewer's own
				// study, also for fusion viewers.
				VoxelDataSource voxelDataSource = new VoxelDataSource(viewerRef.getDicomStudy(), null, null);
				referenceVoxel = voxelDataSource;
				VoxelDataImporter referenceVoxelDataImporter = voxelDataSource;
				referenceVoxel.incrementReferenceCount();

				MprPixelSizeManager pixelSizeManager = new MprPixelSizeManager();
				referenceVoxel.setPixelSizeManager(pixelSizeManager);

				List<dicomImage> dicomImages = viewerRef.getDicomStudy().data;

				if (dicomImages != null) {
					for (int sliceIndex = 0; sliceIndex < dicomImages.size(); sliceIndex++) {
						dicomImage di = dicomImages.get(sliceIndex);
						if (di != null && (di.getState() == 0)) {
							referenceVoxelDataImporter.onImageDecompressed(di, false, null);
						}
					}
				}

				referenceVoxel.computePixelSpacing();

				System.out.println("Reference Image Voxel created !");
				REGISTR_LOGGER.info("Reference image voxel created !");

				if (PERF_LOGGER.isDebugEnabled()) {
					long stopTime = System.currentTimeMillis();
					PERF_LOGGER.debug("FEIRegistrator generating Reference voxels from 2D viewer done in " + (stopTime - startTime) + " msec ! ");
				}

			}
			referenceVoxel.getBounds();

			if (referenceVoxel.isFirstImportationFinished()) {
				REGISTR_LOGGER.info("Reference image voxel imported !");
			}

			VoxelData modelVoxel;
			if (model.getBaseViewer() instanceof MprImageWindow) {

				modelVoxel = ((MprImageWindow) model.getBaseViewer()).getCurrentVoxelData();

				System.out.println("Model image voxel from MPRViewer !");
				REGISTR_LOGGER.info("Model image voxel from MPRViewer !");

			}

			else {
				long startTime = System.currentTimeMillis();
				if (PERF_LOGGER.isDebugEnabled()) {
					PERF_LOGGER.debug("FEIRegistrator generating Model voxels from 2D viewer ... ");
				}
				VoxelDataSource voxelDataSource2 = new VoxelDataSource(viewerMod.getDicomStudy(), null, null);
				modelVoxel = voxelDataSource2;
				VoxelDataImporter modelVoxelDataImporter = voxelDataSource2;
				modelVoxel.incrementReferenceCount();

				MprPixelSizeManager pixelSizeManagerModel = new MprPixelSizeManager();
				modelVoxel.setPixelSizeManager(pixelSizeManagerModel);

				List<dicomImage> dicomImagesModel = viewerMod.getDicomStudy().data;

				if (dicomImagesModel != null) {
					for (int sliceIndex = 0; sliceIndex < dicomImagesModel.size(); sliceIndex++) {
						dicomImage di = dicomImagesModel.get(sliceIndex);
						if (di != null && (di.getState() == 0)) {
							modelVoxelDataImporter.onImageDecompressed(di, false, null);
						}
					}
				}

				modelVoxel.computePixelSpacing();
				System.out.println("Model Image Voxel created !");
				REGISTR_LOGGER.info("Model image voxel created !");

				if (PERF_LOGGER.isDebugEnabled()) {
					long stopTime = System.currentTimeMillis();
					PERF_LOGGER.debug("FEIRegistrator generating Model voxels from 2D viewer done in " + (stopTime - startTime) + " msec ! ");
				}

			}

			VoxelPosition3D boundsModel = modelVoxel.getBounds();
			System.out.println(boundsModel);

			if (modelVoxel.isFirstImportationFinished()) {
				REGISTR_LOGGER.info("Model image voxel imported !");
			}
			// Same global rotation as in performRegistration: inverse(reference axes) x (model
			// axes).
			Matrix rotMatrix = buildGlobalRotationMatrix(referenceVoxel, modelVoxel);
			Matrix registrationMatrix = null;
			if (registrationMatrix == null) {
				registrationMatrix = computeRegistrationMatrixFromVoxelData(referenceVoxel, modelVoxel, rotMatrix);
			}
			if (registrationMatrix != null) {

				// keep current active viewer and focus
				// it will be restore just after back-propagation is finished
				ImageSliceViewer activeViewer = ViewerManager.getCurrentImageSliceViewer();
				PatientPosition3D activeFocusPoint = activeViewer.getFocusPoint();

				// Applies the matrix to the model base viewer first; its resulting focus point is
				// then copied to the other 2D viewers of the model group.
				applyRegistration2DViewer(viewerMod, viewerRef, registrationMatrix, rotMatrix, modelVoxel);
				viewerMod.localAnatomicalComparison();
				PatientPosition3D deformedFocusPoint = viewerMod.getFocusPoint();

				REGISTR_LOGGER.info("End computing registration matrix for comparison using FEI algo");

				for (ImageSliceViewer viewer : model.getViewers()) {
					// The base viewer was handled above and is skipped; MPR and 2D viewers of the
					// model group are then updated differently.
					if (viewer != viewerMod) {
						if (viewer instanceof MprImageWindow) {
							System.out.println("Applying deformation from AnatomicV3_2D to MPR Viewer ... ");
							MprImageWindow mprViewer = (MprImageWindow) viewer;
							// rotMatrix2 relates the model voxel data used for registration to
							// this window's current voxel data.
							Matrix rotMatrix2 = buildGlobalRotationMatrix(modelVoxel, mprViewer.getCurrentVoxelData());

							Matrix finalTransform = (rotMatrix2.inverse()).times((rotMatrix.inverse().times(registrationMatrix)).times(rotMatrix2));
							mprViewer.suspendLinkedViewer(true);
							PatientOrientation poViewer = mprViewer.getCurrentVoxelData().getPatientOrientation();

							poViewer.setRegistrationMatrix(finalTransform.inverse());
							// The reslice update depends on the reference base viewer's type; a
							// non-MPR reference is cast to ImageWindow.
							if (viewerRef instanceof MprImageWindow) {
								mprViewer.updateVoxelResliceAxes((MprImageWindow) viewerRef);
							} else {
								mprViewer.updateVoxelResliceAxesFrom2DViewer((ImageWindow) viewerRef);
							}

							mprViewer.suspendLinkedViewer(false);
							mprViewer.repaint();

							mprViewer.localAnatomicalComparison();
						}

						else {
							System.out.println("Applying deformation from AnatomicV3_2D to 2D Viewer ... ");
							viewer.suspendLinkedViewer(true);
							viewer.setFocusPoint(deformedFocusPoint);
							viewer.suspendLinkedViewer(false);
							viewer.repaint();

							viewer.localAnatomicalComparison();
						}
					}
				}

				for (ImageSliceViewer refViewer : reference.getViewers()) {
					refViewer.localAnatomicalComparison();
				}

				activeViewer.setFocusPoint(activeFocusPoint);
			}

		} catch (RuntimeException e) {
			REGISTR_LOGGER.error(e.getMessage(), e);
			throw e;
		} catch (RemoteException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	@Override
	public void performFusionRegistration(ImageSliceViewer viewer) {
		/* not used */
	}

	/**
	 * Compute the registration matrix
	 * 
	 * @param pointerReference
	 *            VTK ObjectFactory pointer on the reference volume
	 * @param boundsReference
	 *            bounds of the reference volume
	 * @param downsamplingReference
	 *            downSampling factor of the reference volume
	 * @param pointerModel
	 *            VTK ObjectFactory pointer on the model volume
	 * @param boundsModel
	 *            bounds of the model volume
	 * @param downsamplingModel
	 *            downSampling factor of the model volume
	 * @param initTransform
	 *            initial transform matrix
	 * @param optimizerStep
	 *            optimizer parameters
	 * @param coarsestSampling
	 *            coarsest sampling parameters
	 * @return the registration matrix
	 */
	private Matrix computeRegistrationMatrix(long pointerReference, float[] boundsReference, int downsamplingReference, long pointerModel, float[] boundsModel, int downsamplingModel, float[][] initTransform, float[] optimizerStep,
			int[] coarsestSampling) {
		// Wraps the VTK image addresses as JNA pointers and copies bounds, transform, optimizer
		// step and sampling into native memory; these locals keep the Memory blocks reachable
		// until the native call has returned.
		Pointer referencePointer = new Pointer(pointerReference);
		Pointer referenceBoundingBox = getPointerFromFloatArray(boundsReference);
		Pointer modelPointer = new Pointer(pointerModel);
		Pointer modelBoundingBox = getPointerFromFloatArray(boundsModel);
		// The transform is laid out column after column, as traced in
		// getPointerFrom2DimFloatArray.
		Pointer transform = getPointerFrom2DimFloatArray(initTransform);
		Pointer oStep = getPointerFromFloatArray(optimizerStep);
		Pointer cSampling = getPointerFromItntArray(coarsestSampling);
		if (REGISTR_LOGGER.isDebugEnabled()) {
			REGISTR_LOGGER.debug("Reference : " + dumpBoundingBox(boundsReference));
			REGISTR_LOGGER.debug("Model : " + dumpBoundingBox(boundsModel));
			REGISTR_LOGGER.debug("Model transform : " + MatrixUtils.dumpMatrix(initTransform, true));
		}

		// Gives the native function a slot for the address of its result matrix; it is read only
		// after an OK exit code.
		PointerByReference matrixRef = new PointerByReference();
		try {
			long startTime = System.currentTimeMillis();
			// Runs the native registration synchronously on the calling thread; startTime measures
			// its duration for the info log.
			int code = FeiRegistrationDLL.INSTANCE.performRegistration(referencePointer, referenceBoundingBox, downsamplingReference, modelPointer, modelBoundingBox, downsamplingModel, transform, this.licence, matrixRef, oStep, cSampling);
			// Any code outside the known values maps to UNKNOWN, whose message is logged in the
			// error branch.
			FeiRegistrationExitCode exitCode = FeiRegistrationExitCode.getExitCode(code);
			if (exitCode == FeiRegistrationExitCode.OK) {
				REGISTR_LOGGER.info("FEI registration done in {}", TimingUtilities.durationToString(System.currentTimeMillis() - startTime));
				float[][] matrix = getFloatArrayFromPointer(matrixRef);
				if (REGISTR_LOGGER.isDebugEnabled()) {
					REGISTR_LOGGER.debug(exitCode.getMessage());
					REGISTR_LOGGER.debug("Registration matrix :\n" + MatrixUtils.dumpMatrix(matrix, true));
				}

				// The float matrix is converted to doubles for Matrix; a non-OK code falls through
				// to the null return after its message is logged.
				Matrix result = new Matrix(MatrixUtils.floatMatrixToDoubleMatrix(matrix));
				return result;
			} else {
				REGISTR_LOGGER.error("An error occurs during the registration using FEI algo : " + exitCode.getMessage());
			}
		} catch (Throwable e) {
			// Catching Throwable also covers JNA errors raised during the call or while reading
			// the result, so any failure inside the try ends in the null return rather than
			// propagating.
			REGISTR_LOGGER.error("Error during the FEI registration", e);
		}

		return null;
	}

	/**
	 * Compute the registration matrix from VTK Image Data Objects of the comparison
	 * 
	 * @param referenceVoxelData
	 *            the reference voxel data
	 * @param modelVoxelData
	 *            the model voxel data
	 * @param rotMatrix
	 *            the transformation matrix
	 * @return the computed registration matrix
	 */
	private Matrix computeRegistrationMatrixFromVoxelData(VoxelData referenceVoxelData, VoxelData modelVoxelData, Matrix rotMatrix) {
		Matrix result = null;
		boolean referenceDataLocked = false;
		boolean modelDataLocked = false;
		try {
			// incrementReferenceCount reports whether a reference was taken; both must succeed
			// before the VTK objects are read, otherwise a warning is logged and null returned.
			referenceDataLocked = referenceVoxelData.incrementReferenceCount();
			modelDataLocked = modelVoxelData.incrementReferenceCount();
			if (referenceDataLocked && modelDataLocked) {

				REGISTR_LOGGER.info("Computing registration matrix from VoxelData ... ");
				System.out.println("Computing registration matrix from VoxelData ... ");

				// The GetVTKId value of each vtkImageData is handed to the native call as that
				// image's address; the same object is fetched again for the metadata reads that
				// follow.
				long pointerReference = ((vtkImageDataImpl) (referenceVoxelData.getOutput())).getObject().GetVTKId();
				vtkImageData vtkRef = ((vtkImageDataImpl) (referenceVoxelData.getOutput())).getObject();
				double[] refSpacing = vtkRef.GetSpacing();
				double[] refBounds = vtkRef.GetBounds();
				int[] refExtents = vtkRef.GetExtent();
				int[] refDims = vtkRef.GetDimensions();
				double[] refRange = vtkRef.GetScalarRange();
				int refDownSamping = 2;
				if (REGISTR_LOGGER.isDebugEnabled()) {
					REGISTR_LOGGER.debug("Ref Spacing(vtk) : " + refSpacing[0] + ", " + refSpacing[1] + ", " + refSpacing[2]);
					REGISTR_LOGGER.debug("Ref Bounds(vtk) : " + refBounds[0] + ", " + refBounds[1] + ", " + refBounds[2] + ", " + refBounds[3] + ", " + refBounds[4] + ", " + refBounds[5]);
					REGISTR_LOGGER.debug("Ref Extents(vtk) : " + refExtents[0] + ", " + refExtents[1] + ", " + refExtents[2] + ", " + refExtents[3] + ", " + refExtents[4] + ", " + refExtents[5]);
					REGISTR_LOGGER.debug("Ref Dims(vtk) : " + refDims[0] + ", " + refDims[1] + ", " + refDims[2]);
					REGISTR_LOGGER.debug("Ref scalar type(vtk) : " + vtkRef.GetScalarTypeAsString());
					REGISTR_LOGGER.debug("Ref scalar range(vtk) : " + refRange[0] + ", " + refRange[1]);
				}

				// The reference factor defaults to 2; it becomes 1 when each dimension is within
				// the small-volume limits tested here and 4 when every dimension is at least 512.
				// Examples: 100x100x80 gives 1, 256x256x200 keeps 2, 512x512x600 gives 4.
				if ((refDims[0] <= 128) && (refDims[1] <= 218) && (refDims[2] <= 128)) {
					refDownSamping = 1;
				}

				if ((refDims[0] >= 512) && (refDims[1] >= 512) && (refDims[2] >= 512)) {
					refDownSamping = 4;
				}

				long pointerModel = ((vtkImageDataImpl) (modelVoxelData.getOutput())).getObject().GetVTKId();
				vtkImageData vtkModel = ((vtkImageDataImpl) (modelVoxelData.getOutput())).getObject();
				double[] modelSpacing = vtkModel.GetSpacing();
				double[] modelBounds = vtkModel.GetBounds();
				int[] modelExtents = vtkModel.GetExtent();
				int[] modelDims = vtkModel.GetDimensions();
				double[] modelRange = vtkModel.GetScalarRange();
				int modelDownSampling = 2;
				if (REGISTR_LOGGER.isDebugEnabled()) {
					REGISTR_LOGGER.debug("Model Spacing(vtk) : " + modelSpacing[0] + ", " + modelSpacing[1] + ", " + modelSpacing[2]);
					REGISTR_LOGGER.debug("Model Bounds(vtk) : " + modelBounds[0] + ", " + modelBounds[1] + ", " + modelBounds[2] + ", " + modelBounds[3] + ", " + modelBounds[4] + ", " + modelBounds[5]);
					REGISTR_LOGGER.debug("Model Extents(vtk) : " + modelExtents[0] + ", " + modelExtents[1] + ", " + modelExtents[2] + ", " + modelExtents[3] + ", " + modelExtents[4] + ", " + modelExtents[5]);
					REGISTR_LOGGER.debug("Model Dims(vtk) : " + modelDims[0] + ", " + modelDims[1] + ", " + modelDims[2]);
					REGISTR_LOGGER.debug("Model scalar type(vtk) : " + vtkModel.GetScalarTypeAsString());
					REGISTR_LOGGER.debug("Model scalar range(vtk) : " + modelRange[0] + ", " + modelRange[1]);
				}

				// The model uses the same default, with 128 as the limit on all three axes for
				// factor 1; for example 128x128x64 gives 1.
				if ((modelDims[0] <= 128) && (modelDims[1] <= 128) && (modelDims[2] <= 128)) {
					modelDownSampling = 1;
				}

				if ((modelDims[0] >= 512) && (modelDims[1] >= 512) && (modelDims[2] >= 512)) {
					modelDownSampling = 4;
				}

				// Overrides both factors when both volumes are at least 512 in X and Y, whatever
				// their Z size: reference 512x512x300 and model 512x512x120 each get 2 above and
				// both become 4 here. Running last, it wins over the per-volume rules.
				if ((refDims[0] >= 512) && (refDims[1] >= 512) && (modelDims[0] >= 512) && (modelDims[1] >= 512)) {
					refDownSamping = 4;
					modelDownSampling = 4;
					REGISTR_LOGGER.info("FEI Registration speed-up test 2018-02-08 : both volumes 512x512 --> downsampling to 4 (no matter z dim) ! ");
				}

				// Both boxes are [xmin,xmax,ymin,ymax,zmin,zmax] along each volume's own
				// normalized axes, as computed by computeBoundingBox.
				float[] refBoundingBox = computeBoundingBox(referenceVoxelData);
				float[] modBoundingBox = computeBoundingBox(modelVoxelData);

				REGISTR_LOGGER.debug("Model Bounds(TM) : " + modBoundingBox[0] + ", " + modBoundingBox[1] + ", " + modBoundingBox[2] + ", " + modBoundingBox[3] + ", " + modBoundingBox[4] + ", " + modBoundingBox[5]);
				// The initial transform starts as a float version of the global rotation; its
				// fourth column may be overwritten below by the centering translation.
				float[][] transformF = MatrixUtils.doubleMatrixToFloatMatrix(rotMatrix.getArrayCopy());

				if (REGISTR_LOGGER.isDebugEnabled()) {
					REGISTR_LOGGER.debug("Initial rotation matrix: " + MatrixUtils.dumpMatrix(MatrixUtils.doubleMatrixToFloatMatrix(rotMatrix.getArrayCopy()), true));
				}

				float[] centerRef = new float[3];
				float[] centerMod = new float[3];
				float[] translation = new float[3];
				// Each center is the midpoint of the box on that axis: X bounds -100 to 150 give
				// 25.
				for (int i = 0; i < 3; i++) {
					centerRef[i] = (refBoundingBox[i * 2 + 1] + refBoundingBox[i * 2]) / 2.0f;
					centerMod[i] = (modBoundingBox[i * 2 + 1] + modBoundingBox[i * 2]) / 2.0f;
				}

				PatientPosition3D modCenter = new PatientPosition3D(centerMod[0], centerMod[1], centerMod[2]);
				PatientAxes rot = new PatientAxes(rotMatrix.getArrayCopy());
				// defCenter is where the global rotation alone sends the model center; with
				// identical orientations it equals the model center itself.
				Matrix defCenter = rot.times(modCenter);

				float[] intersect = intersectBoundingBox(refBoundingBox, modBoundingBox);
				if (REGISTR_LOGGER.isDebugEnabled()) {
					REGISTR_LOGGER.debug("Intersection Bounds : " + intersect[0] + ", " + intersect[1] + ", " + intersect[2] + ", " + intersect[3] + ", " + intersect[4] + ", " + intersect[5]);
				}
				float hIntersect = intersect[5] - intersect[4];
				float hRef = refBoundingBox[5] - refBoundingBox[4];
				float hMod = modBoundingBox[5] - modBoundingBox[4];

				// Centering happens only when the Z overlap is under 90% of both heights.
				// Reference Z 0 to 300 and model Z 200 to 500 overlap on 200 to 300; 100 is below
				// 270 and 270, so a translation is set. Boxes with no overlap yield zeros,
				// hIntersect 0, and centering whenever both heights are positive.
				if (hIntersect < (hRef * 0.9) && hIntersect < (hMod * 0.9)) {
					if (REGISTR_LOGGER.isDebugEnabled()) {
						REGISTR_LOGGER.debug("Centering both volumes ... ");
					}
					for (int i = 0; i < 3; i++) {
						// The translation moves the rotated model center onto the reference center
						// and is written into the fourth column of the initial transform; without
						// centering the translation stays zero and transformF keeps the values
						// taken from rotMatrix.
						translation[i] = centerRef[i] - (float) defCenter.getElement(i, 0);
						transformF[i][3] = translation[i];
					}
				}
				if (REGISTR_LOGGER.isDebugEnabled()) {
					REGISTR_LOGGER.debug("Reference Center: " + centerRef[0] + ", " + centerRef[1] + ", " + centerRef[2]);
					REGISTR_LOGGER.debug("Model Center: " + centerMod[0] + ", " + centerMod[1] + ", " + centerMod[2]);
					REGISTR_LOGGER.debug("Translation : " + translation[0] + ", " + translation[1] + ", " + translation[2]);
				}

				REGISTR_LOGGER.info("FEI Registration Reference downsampling : " + refDownSamping);
				REGISTR_LOGGER.info("FEI Registration Model downsampling : " + modelDownSampling);
				float[] oStep = computeOptimizerStepParameters(refBoundingBox, refDims);
				// Halves the first optimizer value, for example 51.2 from
				// computeOptimizerStepParameters is passed as 25.6; the second value is unchanged.
				oStep[0] = oStep[0] / 2.0f;
				REGISTR_LOGGER.info("FEI Registration OptimizerStep : " + oStep[0] + ", " + oStep[1]);
				if (REGISTR_LOGGER.isDebugEnabled()) {
					REGISTR_LOGGER.debug("FEI Registration OptimizerStep : " + oStep[0] + ", " + oStep[1]);
				}
				// Coarsest sampling is capped at 8 per axis and, like the optimizer step, derived
				// only from the reference box and dimensions.
				int[] cSampl = computeCoarsestSamplingParameters(refBoundingBox, refDims, 8);
				REGISTR_LOGGER.info("FEI Registration CoarsestSampling : " + cSampl[0] + ", " + cSampl[1] + ", " + cSampl[2]);
				if (REGISTR_LOGGER.isDebugEnabled()) {
					REGISTR_LOGGER.debug("FEI Registration CoarsestSampling : " + cSampl[0] + ", " + cSampl[1] + ", " + cSampl[2]);
				}
				long startTime = System.currentTimeMillis();
				if (PERF_LOGGER.isDebugEnabled()) {
					PERF_LOGGER.debug("FEIRegistrator starting FEI performRegistration: Ref( " + refDims[0] + "x" + refDims[1] + "x" + refDims[2] + "x / " + refDownSamping + " )" + modelDims[0] + "x" + modelDims[1] + "x" + modelDims[2]
							+ "x / " + modelDownSampling + " )");
				}
				result = computeRegistrationMatrix(pointerReference, refBoundingBox, refDownSamping, pointerModel, modBoundingBox, modelDownSampling, transformF, oStep, cSampl);
				if (PERF_LOGGER.isDebugEnabled()) {
					long stopTime = System.currentTimeMillis();
					if (result != null) {
						PERF_LOGGER.debug("FEIRegistrator FEI performRegistration done with SUCCESS in " + (stopTime - startTime) + " msec ! ");
					} else {
						PERF_LOGGER.debug("FEIRegistrator FEI performRegistration done with FAILURE in " + (stopTime - startTime) + " msec ! ");
					}
				}
			} else {
				REGISTR_LOGGER.warn("Cannot lock data, coregistration cancelled.");
			}
		} finally {
			// Releases only the references actually taken, so a failed increment on one side
			// leaves that count untouched while the other side stays balanced; this runs on every
			// exit, including exceptions thrown while preparing the call.
			if (referenceDataLocked)
				referenceVoxelData.decrementReferenceCount();
			if (modelDataLocked)
				modelVoxelData.decrementReferenceCount();
		}
		return result;
	}

	/**
	 * Compute the registration matrix from VTK Image Data Objects of the comparison (method based on MPR viewers)
	 * 
	 * @param mprRef
	 *            the reference MPR viewer
	 * @param mprMod
	 *            the model MPR viewer
	 * @param rotMatrix
	 *            the transformation matrix
	 * @return the computed registration matrix
	 */
	private Matrix computeRegistrationMatrix(MprImageWindow mprRef, MprImageWindow mprMod, Matrix rotMatrix) {
		// Same parameter derivation as computeRegistrationMatrixFromVoxelData, but the voxel data
		// are each MPR window's current volume, the boxes come from
		// computeBoundingBox(ImageSliceViewer), and both VTK outputs are printed to standard
		// error.
		Matrix result = null;
		VoxelData referenceVoxelData = mprRef.getCurrentVoxelData();
		VoxelData modelVoxelData = mprMod.getCurrentVoxelData();
		boolean referenceDataLocked = false;
		boolean modelDataLocked = false;
		try {
			referenceDataLocked = referenceVoxelData.incrementReferenceCount();
			modelDataLocked = modelVoxelData.incrementReferenceCount();

			if (referenceDataLocked && modelDataLocked) {
				long pointerReference = ((vtkImageDataImpl) (referenceVoxelData.getOutput())).getObject().GetVTKId();
				vtkImageData vtkRef = ((vtkImageDataImpl) (referenceVoxelData.getOutput())).getObject();
				System.err.println("** Reference: " + referenceVoxelData.getOutput());
				System.err.println("** Model    : " + modelVoxelData.getOutput());
				double[] refSpacing = vtkRef.GetSpacing();
				double[] refBounds = vtkRef.GetBounds();
				int[] refExtents = vtkRef.GetExtent();
				int[] refDims = vtkRef.GetDimensions();
				double[] refRange = vtkRef.GetScalarRange();
				int refDownSamping = 2;
				if (REGISTR_LOGGER.isDebugEnabled()) {
					REGISTR_LOGGER.debug("Ref Spacing(vtk) : " + refSpacing[0] + ", " + refSpacing[1] + ", " + refSpacing[2]);
					REGISTR_LOGGER.debug("Ref Bounds(vtk) : " + refBounds[0] + ", " + refBounds[1] + ", " + refBounds[2] + ", " + refBounds[3] + ", " + refBounds[4] + ", " + refBounds[5]);
					REGISTR_LOGGER.debug("Ref Extents(vtk) : " + refExtents[0] + ", " + refExtents[1] + ", " + refExtents[2] + ", " + refExtents[3] + ", " + refExtents[4] + ", " + refExtents[5]);
					REGISTR_LOGGER.debug("Ref Dims(vtk) : " + refDims[0] + ", " + refDims[1] + ", " + refDims[2]);
					REGISTR_LOGGER.debug("Ref scalar type(vtk) : " + vtkRef.GetScalarTypeAsString());
					REGISTR_LOGGER.debug("Ref scalar range(vtk) : " + refRange[0] + ", " + refRange[1]);
				}

				if ((refDims[0] <= 128) && (refDims[1] <= 218) && (refDims[2] <= 128)) {
					refDownSamping = 1;
				}

				if ((refDims[0] >= 512) && (refDims[1] >= 512) && (refDims[2] >= 512)) {
					refDownSamping = 4;
				}

				long pointerModel = ((vtkImageDataImpl) (modelVoxelData.getOutput())).getObject().GetVTKId();
				vtkImageData vtkModel = ((vtkImageDataImpl) (modelVoxelData.getOutput())).getObject();
				double[] modelSpacing = vtkModel.GetSpacing();
				double[] modelBounds = vtkModel.GetBounds();
				int[] modelExtents = vtkModel.GetExtent();
				int[] modelDims = vtkModel.GetDimensions();
				double[] modelRange = vtkModel.GetScalarRange();
				int modelDownSampling = 2;
				if (REGISTR_LOGGER.isDebugEnabled()) {
					REGISTR_LOGGER.debug("Model Spacing(vtk) : " + modelSpacing[0] + ", " + modelSpacing[1] + ", " + modelSpacing[2]);
					REGISTR_LOGGER.debug("Model Bounds(vtk) : " + modelBounds[0] + ", " + modelBounds[1] + ", " + modelBounds[2] + ", " + modelBounds[3] + ", " + modelBounds[4] + ", " + modelBounds[5]);
					REGISTR_LOGGER.debug("Model Extents(vtk) : " + modelExtents[0] + ", " + modelExtents[1] + ", " + modelExtents[2] + ", " + modelExtents[3] + ", " + modelExtents[4] + ", " + modelExtents[5]);
					REGISTR_LOGGER.debug("Model Dims(vtk) : " + modelDims[0] + ", " + modelDims[1] + ", " + modelDims[2]);
					REGISTR_LOGGER.debug("Model scalar type(vtk) : " + vtkModel.GetScalarTypeAsString());
					REGISTR_LOGGER.debug("Model scalar range(vtk) : " + modelRange[0] + ", " + modelRange[1]);
				}

				if ((modelDims[0] <= 128) && (modelDims[1] <= 128) && (modelDims[2] <= 128)) {
					modelDownSampling = 1;
				}

				if ((modelDims[0] >= 512) && (modelDims[1] >= 512) && (modelDims[2] >= 512)) {
					modelDownSampling = 4;
				}

				if ((refDims[0] >= 512) && (refDims[1] >= 512) && (modelDims[0] >= 512) && (modelDims[1] >= 512)) {
					refDownSamping = 4;
					modelDownSampling = 4;
					REGISTR_LOGGER.info("FEI Registration speed-up test 2018-02-08 : both volumes 512x512 --> downsampling to 4 (no matter z dim) ! ");
				}

				// computeBoundingBox(ImageSliceViewer) casts to MprImageWindow and reads the same
				// current voxel data that was locked above.
				float[] refBoundingBox = computeBoundingBox(mprRef);
				float[] modBoundingBox = computeBoundingBox(mprMod);

				REGISTR_LOGGER.debug("Model Bounds(TM) : " + modBoundingBox[0] + ", " + modBoundingBox[1] + ", " + modBoundingBox[2] + ", " + modBoundingBox[3] + ", " + modBoundingBox[4] + ", " + modBoundingBox[5]);
				float[][] transformF = MatrixUtils.doubleMatrixToFloatMatrix(rotMatrix.getArrayCopy());

				if (REGISTR_LOGGER.isDebugEnabled()) {
					REGISTR_LOGGER.debug("Initial rotation matrix: " + MatrixUtils.dumpMatrix(MatrixUtils.doubleMatrixToFloatMatrix(rotMatrix.getArrayCopy()), true));
				}

				float[] centerRef = new float[3];
				float[] centerMod = new float[3];
				float[] translation = new float[3];
				for (int i = 0; i < 3; i++) {
					centerRef[i] = (refBoundingBox[i * 2 + 1] + refBoundingBox[i * 2]) / 2.0f;
					centerMod[i] = (modBoundingBox[i * 2 + 1] + modBoundingBox[i * 2]) / 2.0f;
				}

				PatientPosition3D modCenter = new PatientPosition3D(centerMod[0], centerMod[1], centerMod[2]);
				PatientAxes rot = new PatientAxes(rotMatrix.getArrayCopy());
				Matrix defCenter = rot.times(modCenter);

				float[] intersect = intersectBoundingBox(refBoundingBox, modBoundingBox);
				if (REGISTR_LOGGER.isDebugEnabled()) {
					REGISTR_LOGGER.debug("Intersection Bounds : " + intersect[0] + ", " + intersect[1] + ", " + intersect[2] + ", " + intersect[3] + ", " + intersect[4] + ", " + intersect[5]);
				}
				float hIntersect = intersect[5] - intersect[4];
				float hRef = refBoundingBox[5] - refBoundingBox[4];
				float hMod = modBoundingBox[5] - modBoundingBox[4];
				if (hIntersect < (hRef * 0.9) && hIntersect < (hMod * 0.9)) {
					if (REGISTR_LOGGER.isDebugEnabled()) {
						REGISTR_LOGGER.debug("Centering both volumes ... ");
					}
					for (int i = 0; i < 3; i++) {
						translation[i] = centerRef[i] - (float) defCenter.getElement(i, 0);
						transformF[i][3] = translation[i];
					}
				}
				if (REGISTR_LOGGER.isDebugEnabled()) {
					REGISTR_LOGGER.debug("Reference Center: " + centerRef[0] + ", " + centerRef[1] + ", " + centerRef[2]);
					REGISTR_LOGGER.debug("Model Center: " + centerMod[0] + ", " + centerMod[1] + ", " + centerMod[2]);
					REGISTR_LOGGER.debug("Translation : " + translation[0] + ", " + translation[1] + ", " + translation[2]);
				}

				REGISTR_LOGGER.info("FEI Registration Reference downsampling : " + refDownSamping);
				REGISTR_LOGGER.info("FEI Registration Model downsampling : " + modelDownSampling);
				float[] oStep = computeOptimizerStepParameters(refBoundingBox, refDims);
				oStep[0] = oStep[0] / 2.0f;
				REGISTR_LOGGER.info("FEI Registration OptimizerStep : " + oStep[0] + ", " + oStep[1]);
				if (REGISTR_LOGGER.isDebugEnabled()) {
					REGISTR_LOGGER.debug("FEI Registration OptimizerStep : " + oStep[0] + ", " + oStep[1]);
				}
				int[] cSampl = computeCoarsestSamplingParameters(refBoundingBox, refDims, 8);
				REGISTR_LOGGER.info("FEI Registration CoarsestSampling : " + cSampl[0] + ", " + cSampl[1] + ", " + cSampl[2]);
				if (REGISTR_LOGGER.isDebugEnabled()) {
					REGISTR_LOGGER.debug("FEI Registration CoarsestSampling : " + cSampl[0] + ", " + cSampl[1] + ", " + cSampl[2]);
				}
				long startTime = System.currentTimeMillis();
				if (PERF_LOGGER.isDebugEnabled()) {
					PERF_LOGGER.debug("FEIRegistrator starting FEI performRegistration: Reference(" + refDims[0] + "x" + refDims[1] + "x" + refDims[2] + " / " + refDownSamping + ") - Model(" + modelDims[0] + "x" + modelDims[1] + "x"
							+ modelDims[2] + " / " + modelDownSampling + " )");
				}
				result = computeRegistrationMatrix(pointerReference, refBoundingBox, refDownSamping, pointerModel, modBoundingBox, modelDownSampling, transformF, oStep, cSampl);
				if (PERF_LOGGER.isDebugEnabled()) {
					long stopTime = System.currentTimeMillis();
					if (result != null) {
						PERF_LOGGER.debug("FEIRegistrator FEI performRegistration done with SUCCESS in " + (stopTime - startTime) + " msec ! ");
					} else {
						PERF_LOGGER.debug("FEIRegistrator FEI performRegistration done with FAILURE in " + (stopTime - startTime) + " msec ! ");
					}
				}
			} else {
				REGISTR_LOGGER.warn("Cannot lock data, coregistration cancelled.");
			}
		} finally {
			if (referenceDataLocked)
				referenceVoxelData.decrementReferenceCount();
			if (modelDataLocked)
				modelVoxelData.decrementReferenceCount();
		}
		return result;
	}

	/**
	 * Compute the global rotation/flip matrix between the two voxel data
	 * 
	 * @param refVoxel
	 *            the reference voxel data
	 * @param modelVoxel
	 *            the model voxel data
	 * @return the rotation/flip matrix
	 */
	private Matrix buildGlobalRotationMatrix(VoxelData refVoxel, VoxelData modelVoxel) {

		// Both axes matrices come from buildRotationMatrix, so they carry only normalized
		// orientation with a zero origin.
		PatientAxes tranformModArray = buildRotationMatrix(modelVoxel.getPatientOrientation());
		Matrix transformModMatrix = new Matrix(tranformModArray.getArrayCopy());

		PatientAxes tranformRefArray = buildRotationMatrix(refVoxel.getPatientOrientation());
		Matrix transformRefMatrix = new Matrix(tranformRefArray.getArrayCopy());

		// inverse(Ref) x Mod. Identical orientations give the identity; with Ref the identity and
		// Mod negating the X axis, the result negates X, a flip.
		Matrix transformMatrix = (transformRefMatrix.inverse()).times(transformModMatrix);
		return transformMatrix;
	}

	/**
	 * Compute the global rotation/flip matrix between the two MPR
	 * 
	 * @param mprRef
	 *            the reference MPR
	 * @param mprMod
	 *            the model MPR
	 * @return the rotation/flip matrix
	 */
	private Matrix buildGlobalRotationMatrix(MprImageWindow mprRef, MprImageWindow mprMod) {

		// Same product as the VoxelData overload, with each axes matrix taken from the window's
		// current voxel orientation through buildRotationMatrix(ImageSliceViewer).
		double[][] tranformModArray = buildRotationMatrix(mprMod);
		Matrix transformModMatrix = new Matrix(tranformModArray);
		double[][] tranformRefArray = buildRotationMatrix(mprRef);
		Matrix transformRefMatrix = new Matrix(tranformRefArray);
		Matrix transformMatrix = (transformRefMatrix.inverse()).times(transformModMatrix);
		return transformMatrix;
	}

	/**
	 * Get an array of floats from the pointer
	 * 
	 * @param matrixRef
	 *            the FEI registration result
	 * @return the matrix
	 */
	private static float[][] getFloatArrayFromPointer(PointerByReference matrixRef) {
		// Reads the native result as a pointer to four pointers, each addressing four floats; the
		// native side must have written the full 4x4 block.
		float[][] result = new float[4][4];
		Pointer pVal = matrixRef.getValue();
		Pointer[] pts = pVal.getPointerArray(0, 4);
		for (int i = 0; i < 4; i++) {
			float[] tab = pts[i].getFloatArray(0, 4);
			for (int j = 0; j < 4; j++) {
				// Float j behind pointer i is stored at result[j][i], so each native block becomes
				// a column: the third float behind the second pointer lands in result[2][1].
				result[j][i] = tab[j];
			}
		}
		return result;
	}

	/**
	 * Build a pointer from an array of float
	 * 
	 * @param array
	 *            the array
	 * @return the pointer
	 */
	private static Pointer getPointerFromFloatArray(float[] array) {
		final int arraySize = array.length;
		// Allocates length times the native float size, 4 bytes, and writes element i at byte
		// offset 4i; six bounds become a 24-byte block.
		Memory memory = new Memory(arraySize * Native.getNativeSize(float.class));
		for (int i = 0; i < arraySize; i++) {
			memory.setFloat(i * Native.getNativeSize(float.class), array[i]);
		}
		return memory;
	}

	/**
	 * Build a pointer from an array of int
	 * 
	 * @param array
	 *            the array
	 * @return the pointer
	 */
	private static Pointer getPointerFromItntArray(int[] array) {
		final int arraySize = array.length;
		// Same layout for ints: the three coarsest-sampling values become a 12-byte block at
		// offsets 0, 4 and 8.
		Memory memory = new Memory(arraySize * Native.getNativeSize(int.class));
		for (int i = 0; i < arraySize; i++) {
			memory.setInt(i * Native.getNativeSize(int.class), array[i]);
		}
		return memory;
	}

	/**
	 * Build a pointer from a 2D array of float (transposed)
	 * 
	 * @param array
	 *            the array
	 * @return the pointer
	 */
	private static Pointer getPointerFrom2DimFloatArray(float[][] array) {
		int nbElements = 0;
		for (float[] dim : array) {
			nbElements += dim.length;
		}
		float[] unifiedArray = new float[nbElements];
		for (int i = 0; i < array.length; i++) {
			for (int j = 0; j < array[i].length; j++) {
				// For the 4x4 transform passed by computeRegistrationMatrix, element [r][c] is
				// written at index c*4 + r, so columns are laid out one after another: [0][3], the
				// X translation, ends up at index 12.
				unifiedArray[i * array[i].length + j] = array[j][i];
			}
		}
		return FeiRegistrator.getPointerFromFloatArray(unifiedArray);
	}

	/**
	 * Dump the bounding box coordinates
	 * 
	 * @param box
	 *            the bounding box
	 * @return the bounding box as a string
	 */
	private static String dumpBoundingBox(float[] box) {
		StringBuilder sb = new StringBuilder();
		// '#.##' prints at most two decimals and drops trailing zeros, so 3.0 prints as 3 and 12.5
		// as 12.5; a null or non-six-element box returns a short message instead.
		DecimalFormat df = new DecimalFormat("#.##");
		if (box == null) {
			return "Bounding box is null";
		}
		if (box.length != 6) {
			return "Bounding box is invalid";
		}
		sb.append("Bounding Box (in mm [min : max]) : ");
		sb.append("X=[").append(df.format(box[0])).append(" : ").append(df.format(box[1])).append("] ");
		sb.append("Y=[").append(df.format(box[2])).append(" : ").append(df.format(box[3])).append("] ");
		sb.append("Z=[").append(df.format(box[4])).append(" : ").append(df.format(box[5])).append("] ");
		return sb.toString();
	}

	/**
	 * Convert a float matrix into a double matrix.
	 *
	 * @param input
	 *            the float matrix
	 * @return converted matrix, or null when the input is null or empty
	 */
	public static double[][] convertFloatsToDoubles(float[][] input) {
		// Null or empty input returns null; every output row takes the length of the first input
		// row, so the input is expected to be rectangular.
		if (input == null || input.length == 0) {
			return null;
		}

		double[][] output = new double[input.length][input[0].length];

		for (int i = 0; i < input.length; i++) {
			for (int j = 0; j < input[i].length; j++) {
				output[i][j] = input[i][j];
			}
		}

		return output;
	}

	/**
	 * Enumeration of the FEI registration error code
	 */
	private enum FeiRegistrationExitCode {
		/**
		 * Maps the native int return code to a message; only OK lets computeRegistrationMatrix
		 * read the result matrix.
		 */
		OK(0, "FEI registration correctly computed"), INVALID_LICENCE(1, "The provided licence key is not valid"), INVALID_REFERENCE(2, "An error occurs when setting the reference series"), INVALID_MODEL(3, "An error occurs when setting the model series"), REGISTRATION_ERROR(4, "An error occurs during the registration computing"), UNKNOWN(1000, "Unknown exit code");

		private int code;
		private String msg;

		FeiRegistrationExitCode(int code, String msg) {
			this.code = code;
			this.msg = msg;
		}

		public String getMessage() {
			return msg;
		}

		public static FeiRegistrationExitCode getExitCode(int code) {
			for (FeiRegistrationExitCode obj : values()) {
				if (obj.code == code) {
					return obj;
				}
			}
			// Codes matching no constant, for example 7, map to UNKNOWN, whose code 1000 is never
			// compared by the callers.
			return UNKNOWN;
		}
	}

	/**
	 * Build the rotation matrix
	 * 
	 * @param po
	 *            the patient orientation
	 * @return the rotated matrix
	 */
	private PatientAxes buildRotationMatrix(PatientOrientation po) {
		// Takes the image direction cosines, places their origin at zero so the matrix carries
		// orientation only, and returns the normalized axes; setOrigin acts on the object returned
		// by getImageDirectionCosines before normalizing.
		PatientAxes pa = po.getImageDirectionCosines();
		pa.setOrigin(new PatientPosition3D(0, 0, 0));

		// normalize the values
		pa = pa.getNormalized();

		return pa;
	}

	/**
	 * Build the rotation matrix
	 * 
	 * @param viewer
	 *            the MPR viewer
	 * @return the rotated matrix
	 */
	private double[][] buildRotationMatrix(ImageSliceViewer viewer) {
		// Casts without checking, so a viewer other than an MPR window throws ClassCastException;
		// both calls in this class pass MprImageWindow instances.
		PatientOrientation po = ((MprImageWindow) viewer).getCurrentVoxelData().getPatientOrientation();

		PatientAxes pa = buildRotationMatrix(po);
		double[][] matrix = pa.getArrayCopy();
		return matrix;
	}

	/**
	 * Compute the bounding box of the voxel data
	 * 
	 * @param voxel
	 *            the voxel data
	 * 
	 * @return the bounding box
	 */
	private float[] computeBoundingBox(VoxelData voxel) {

		// Maps the voxel corner (0,0,0) and the corner given by getBounds to patient coordinates;
		// only these two corners are used.
		PatientOrientation po = voxel.getPatientOrientation();
		VoxelPosition3D voxelTop = voxel.getBounds();
		PatientPosition3D bottom = po.computePatientPosition(new VoxelPosition3D(0, 0, 0));
		PatientPosition3D top = po.computePatientPosition(voxelTop);
		PatientAxes pa = buildRotationMatrix(po);
		// The inverted axes rotate patient positions back onto the volume's own axes.
		pa = new PatientAxes(pa.inverse().getArrayCopy());
		Matrix rotatedTop = pa.times(top);
		Matrix rotatedBottom = pa.times(bottom);

		float[] result = new float[6];
		// Per-axis min and max order each pair even when an axis runs the negative way: rotated X
		// values 100 and -50 give -50 and 100.
		result[0] = (float) Math.min(rotatedBottom.getElement(0, 0), rotatedTop.getElement(0, 0));
		result[1] = (float) Math.max(rotatedBottom.getElement(0, 0), rotatedTop.getElement(0, 0));
		result[2] = (float) Math.min(rotatedBottom.getElement(1, 0), rotatedTop.getElement(1, 0));
		result[3] = (float) Math.max(rotatedBottom.getElement(1, 0), rotatedTop.getElement(1, 0));
		result[4] = (float) Math.min(rotatedBottom.getElement(2, 0), rotatedTop.getElement(2, 0));
		result[5] = (float) Math.max(rotatedBottom.getElement(2, 0), rotatedTop.getElement(2, 0));
		return result;
	}

	/**
	 * Compute the bounding box of the MPR
	 * 
	 * @param viewer
	 *            the MPR viewer
	 * 
	 * @return the bounding box
	 */
	private float[] computeBoundingBox(ImageSliceViewer viewer) {

		// Same computation for an MPR window's current voxel data; the viewer is cast to
		// MprImageWindow without a check.
		PatientOrientation po = ((MprImageWindow) viewer).getCurrentVoxelData().getPatientOrientation();
		VoxelPosition3D voxelTop = ((MprImageWindow) viewer).getCurrentVoxelData().getBounds();
		PatientPosition3D bottom = po.computePatientPosition(new VoxelPosition3D(0, 0, 0));
		PatientPosition3D top = po.computePatientPosition(voxelTop);
		PatientAxes pa = buildRotationMatrix(po);
		pa = new PatientAxes(pa.inverse().getArrayCopy());
		Matrix rotatedTop = pa.times(top);
		Matrix rotatedBottom = pa.times(bottom);

		float[] result = new float[6];
		result[0] = (float) Math.min(rotatedBottom.getElement(0, 0), rotatedTop.getElement(0, 0));
		result[1] = (float) Math.max(rotatedBottom.getElement(0, 0), rotatedTop.getElement(0, 0));
		result[2] = (float) Math.min(rotatedBottom.getElement(1, 0), rotatedTop.getElement(1, 0));
		result[3] = (float) Math.max(rotatedBottom.getElement(1, 0), rotatedTop.getElement(1, 0));
		result[4] = (float) Math.min(rotatedBottom.getElement(2, 0), rotatedTop.getElement(2, 0));
		result[5] = (float) Math.max(rotatedBottom.getElement(2, 0), rotatedTop.getElement(2, 0));
		return result;
	}

	/**
	 * Build the intersection of two bounding boxes (no intersection if the intersection is empty).
	 * 
	 * @param refBoundingBox
	 *            the first bounding box
	 * @param modBoundingBox
	 *            the second bounding box
	 * @return return the boundingBox intersection
	 */

	private float[] intersectBoundingBox(float[] refBoundingBox, float[] modBoundingBox) {
		// Starts from all zeros, which is also what is returned as soon as one axis has no
		// overlap; callers take the overlap height from indices 4 and 5, so a disjoint pair yields
		// 0.
		float[] result = new float[6];
		result[0] = 0.0f;
		result[1] = 0.0f;
		result[2] = 0.0f;
		result[3] = 0.0f;
		result[4] = 0.0f;
		result[5] = 0.0f;
		float[] min = new float[3];
		float[] max = new float[3];

		for (int i = 0; i < 3; i++) {
			Boolean intersects = false;
			// Per axis, the lower bound is whichever box's minimum lies inside the other box and
			// the upper bound whichever maximum does. Reference 0 to 10 and model 2 to 5 give 2 to
			// 5; reference 0 to 300 and model 200 to 500 give 200 to 300.
			if (refBoundingBox[i * 2] >= modBoundingBox[i * 2] && refBoundingBox[i * 2] <= modBoundingBox[i * 2 + 1]) {
				intersects = true;
				min[i] = refBoundingBox[i * 2];
			} else if (modBoundingBox[i * 2] >= refBoundingBox[i * 2] && modBoundingBox[i * 2] <= refBoundingBox[i * 2 + 1]) {
				intersects = true;
				min[i] = modBoundingBox[i * 2];
			}

			if (refBoundingBox[i * 2 + 1] >= modBoundingBox[i * 2] && refBoundingBox[i * 2 + 1] <= modBoundingBox[i * 2 + 1]) {
				intersects = true;
				max[i] = refBoundingBox[i * 2 + 1];
			} else if (modBoundingBox[i * 2 + 1] >= refBoundingBox[i * 2] && modBoundingBox[i * 2 + 1] <= refBoundingBox[i * 2 + 1]) {
				intersects = true;
				max[i] = modBoundingBox[i * 2 + 1];
			}
			if (!intersects) { // there is no intersection
				return result;
			}
		}
		for (int i = 0; i < 3; i++) {
			result[i * 2] = min[i];
			result[i * 2 + 1] = max[i];
		}
		return result;
	}

	/**
	 * Compute the coarsest sampling parameters. For the parameter docs, see FEI doc.
	 * 
	 * @param boundingBox
	 *            the bounding box of the volume
	 * @param dims
	 *            the dimensions of the volume
	 * @param maxCoarsest
	 *            the maximum coarsest sampling value
	 * @return the coarsest sampling parameters
	 */
	private int[] computeCoarsestSamplingParameters(float[] boundingBox, int[] dims, int maxCoarsest) {
		// SpacingValues * Dimensions = X,Y,Z length in mm
		// sort out smallest and middlest spacing value
		int[] coarsestSampling = new int[3];
		coarsestSampling[0] = 0;
		coarsestSampling[1] = 0;
		coarsestSampling[2] = 0;
		float[] spacing = new float[3];
		// Spacing per axis is box length over (dims - 1), using 1 as divisor for a single-voxel
		// axis: X 0 to 255.5 over 512 voxels gives 0.5.
		spacing[0] = (boundingBox[1] - boundingBox[0]) / (dims[0] > 1 ? dims[0] - 1 : 1);
		spacing[1] = (boundingBox[3] - boundingBox[2]) / (dims[1] > 1 ? dims[1] - 1 : 1);
		spacing[2] = (boundingBox[5] - boundingBox[4]) / (dims[2] > 1 ? dims[2] - 1 : 1);

		// sort
		int[] sorted = new int[3];
		// sorted holds axis indices; below, sorted[0] is read as the finest axis and sorted[2] as
		// the coarsest. For spacings 0.5, 0.5, 2.0 none of the swaps fire and the order stays 0,
		// 1, 2.
		sorted[0] = 0;
		sorted[1] = 1;
		sorted[2] = 2;
		if (spacing[sorted[1]] < spacing[sorted[0]]) {
			sorted[0] = 1;
			sorted[1] = 0;
			if (spacing[sorted[2]] < spacing[sorted[1]]) {
				sorted[0] = 2;
				sorted[2] = 1;
			}
		} else if (spacing[sorted[2]] < spacing[sorted[0]]) {
			sorted[0] = 2;
			sorted[2] = 0;
		}
		if (spacing[sorted[1]] > spacing[sorted[2]]) {
			sorted[1] = 2;
			sorted[2] = 1;
		}

		// compute factors for coarsest sampling
		double factor_min_max = 1.0f;
		double factor_min_mid = 1.0f;

		// The ratios stay 1 when the finest spacing is not positive, which sends the calculation
		// to the dims/30 branch.
		if (spacing[sorted[0]] > 0) {
			factor_min_max = spacing[sorted[0]] / spacing[sorted[2]];
			factor_min_mid = spacing[sorted[0]] / spacing[sorted[1]];
		}
		// Taken when a ratio is below 0.9. With spacings 0.5, 0.5, 2.0: factor_min_max 0.25 and
		// factor_min_mid 1, so the axes get 8, (int)(8 x 1) = 8 and (int)(8 x 0.25 x 2 / 1.5) = 2,
		// giving 8, 8, 2.
		if ((factor_min_mid < 0.9) || (factor_min_max < 0.9)) {
			coarsestSampling[sorted[0]] = maxCoarsest;
			coarsestSampling[sorted[1]] = (int) (maxCoarsest * factor_min_mid);
			coarsestSampling[sorted[2]] = (int) (maxCoarsest * factor_min_max * 2.0 / (double) 1.5);
		} else {
			// Near-equal spacings: each axis gets its dimension divided by 30 with integer
			// division, so 256 gives 8 and 90 gives 3, before the clamp.
			coarsestSampling[0] = dims[0] / 30;
			coarsestSampling[1] = dims[1] / 30;
			coarsestSampling[2] = dims[2] / 30;
		}
		// Clamps every entry to 1..maxCoarsest: 20 voxels give 0 and become 1, 400 voxels give 13
		// and become 8.
		for (int i = 0; i < 3; i++) {
			if (coarsestSampling[i] < 1) {
				coarsestSampling[i] = 1;
			} else if (coarsestSampling[i] > maxCoarsest) {
				coarsestSampling[i] = maxCoarsest;
			}
		}
		return coarsestSampling;
	}

	/**
	 * Compute optimizerStep parameters. For the parameter meanings, see FEI doc.
	 * 
	 * @param boundingBox
	 *            the bounding box of the reference
	 * @param dims
	 *            the dimensions of the volume
	 * 
	 * @return the optimizer parameter
	 */
	private float[] computeOptimizerStepParameters(float[] boundingBox, int[] dims) {

		float[] optimStep = new float[2];
		optimStep[0] = 0.f;
		optimStep[1] = 0.f;

		// SpacingValues * Dimensions = X,Y,Z length in mm
		// sort out smallest and middlest spacing value
		float[] spacing = new float[3];
		// Spacing is derived as in computeCoarsestSamplingParameters, from box length over (dims -
		// 1).
		spacing[0] = (boundingBox[1] - boundingBox[0]) / (dims[0] > 1 ? dims[0] - 1 : 1);
		spacing[1] = (boundingBox[3] - boundingBox[2]) / (dims[1] > 1 ? dims[1] - 1 : 1);
		spacing[2] = (boundingBox[5] - boundingBox[4]) / (dims[2] > 1 ? dims[2] - 1 : 1);

		// sort
		int[] sorted = new int[3];
		sorted[0] = 0;
		sorted[1] = 1;
		sorted[2] = 2;
		if (spacing[1] < spacing[0]) {
			sorted[0] = 1;
			sorted[1] = 0;
			if (spacing[2] < spacing[1]) {
				sorted[0] = 2;
				sorted[2] = 1;
			}
		} else if (spacing[2] < spacing[0]) {
			sorted[0] = 2;
			sorted[2] = 0;
		}
		if (spacing[1] > spacing[2]) {
			sorted[1] = 2;
			sorted[2] = 1;
		}

		// Finds the largest dimension and that axis's spacing; the strict comparison keeps the
		// first axis on ties, so 256x256x101 picks X.
		int maxDims = 0;
		double voxelSizeOfMax = 0;
		for (int i = 0; i < 3; i++) {
			if (dims[i] > maxDims) {
				maxDims = dims[i];
				voxelSizeOfMax = spacing[i];
			}
		}
		// The first value is a fifth of that axis's physical length: 256 voxels x 1.0 / 5 = 51.2,
		// which the callers then halve.
		double result = (maxDims * voxelSizeOfMax) / 5.0;
		// The second value is a sixth of the spacing at sorted[0], 1.0 / 6 = about 0.167 in the
		// example, or of the spacing at sorted[1] when that one is not positive.
		if (spacing[sorted[0]] > 0) {
			optimStep[0] = (float) result;
			optimStep[1] = spacing[sorted[0]] / 6.0f;
		} else {
			optimStep[0] = (float) result;
			optimStep[1] = spacing[sorted[1]] / 6.0f;
		}
		return optimStep;
	}

	/**
	 * Applies the native matrix to a model base viewer that may be an MPR window or a 2D viewer;
	 * voxelMod supplies the orientation when it is not MPR and always maps the focus point.
	 */
	private void applyRegistration2DViewer(ImageSliceViewer viewerMod, ImageSliceViewer viewerRef, Matrix registrationMatrix, Matrix rotMatrix, VoxelData voxelMod) {

		MprImageWindow mprMod = null;
		if (viewerMod instanceof MprImageWindow) {
			mprMod = (MprImageWindow) viewerMod;
		}
		viewerMod.suspendLinkedViewer(true);
		REGISTR_LOGGER.debug("Applying deformation on 2D Viewer : ");
		REGISTR_LOGGER.debug("\tRegistrationMatrix: " + MatrixUtils.dumpMatrix(MatrixUtils.doubleMatrixToFloatMatrix(registrationMatrix.getArrayCopy()), true));
		// Removes the global rotation factor from the native result, the matrix logged as the
		// transform without rotation.
		Matrix finalTransform = (rotMatrix.inverse()).times(registrationMatrix);
		REGISTR_LOGGER.debug("\tTransform without Rot: " + MatrixUtils.dumpMatrix(MatrixUtils.doubleMatrixToFloatMatrix(finalTransform.getArrayCopy()), true));
		// The inverse of that transform is what gets stored and registered, the same convention as
		// applyRegistration and the propagation loops of the compare methods.
		Matrix fInversed = finalTransform.inverse();
		REGISTR_LOGGER.debug("\tInverse Matrix: " + MatrixUtils.dumpMatrix(MatrixUtils.doubleMatrixToFloatMatrix(fInversed.getArrayCopy()), true));
		PatientOrientation poMod = null;
		if (mprMod != null) {
			poMod = mprMod.getCurrentVoxelData().getPatientOrientation();
		} else {
			poMod = voxelMod.getPatientOrientation();
		}
		PatientAxes paMod = buildRotationMatrix(poMod);

		ComparisonManager cm = ComparisonManager.getInstance();
		// 2097234 = (0020,0052) Frame of Reference UID
		String origFrame = viewerRef.getDicomStudy().getDicomImage(0).dh.getTLV(2097234).getValueAsString().trim();
		String destFrame = viewerMod.getDicomStudy().getDicomImage(0).dh.getTLV(2097234).getValueAsString().trim();
		// The ComparisonManager entry is keyed by the frame-of-reference values of the first image
		// of each study and holds fInversed conjugated by the model axes; getDicomImage(0)
		// requires each study to have an image carrying that element.
		cm.registerTransformation(origFrame, destFrame, paMod.times(fInversed).times(paMod.inverse()));
		// Stored on the model orientation before the focus point is mapped, because the mapping
		// below reads this matrix.
		poMod.setRegistrationMatrix(fInversed);

		if (mprMod != null) {
			ImageWindow refViewer = null;
			if (viewerRef instanceof ImageWindow) {
				refViewer = (ImageWindow) viewerRef;
			}

			// Reslice axes are updated only for an MPR model whose reference viewer is an
			// ImageWindow; a 2D model viewer relies on the focus point alone.
			if (refViewer != null) {
				mprMod.updateVoxelResliceAxesFrom2DViewer(refViewer);
			}
		}

		PatientPosition3D modelCorrespondingPoint = viewerRef.getFocusPoint();
		REGISTR_LOGGER.debug("\tFocus Point in Reference Viewer: " + modelCorrespondingPoint.getX() + ", " + modelCorrespondingPoint.getY() + " , " + modelCorrespondingPoint.getZ());
		PatientPosition3D newPos;

		// In performCompareRegistrationFor2DViewer voxelMod is the model viewer's voxel data, so
		// this mapping uses the matrix stored above and turns the reference focus into the model
		// focus.
		newPos = voxelMod.getPatientOrientation().applyRegistration(modelCorrespondingPoint);

		REGISTR_LOGGER.debug("\tFocus Point in Model Viewer: " + newPos.getX() + ", " + newPos.getY() + " , " + newPos.getZ());
		viewerMod.setFocusPoint(newPos);
		viewerMod.suspendLinkedViewer(false);
		viewerMod.repaint();
	}

	private void applyRegistration(MprImageWindow mprMod, MprImageWindow mprRef, Matrix registrationMatrix, Matrix rotMatrix) {
		// Does nothing unless the model window uses the generic MPR workspace; then no matrix is
		// stored, nothing is registered with ComparisonManager and its focus is unchanged.
		if (!(mprMod.getWorkspace() instanceof MprWorkspaceGeneric)) {
			return;
		}
		mprMod.suspendLinkedViewer(true);
		REGISTR_LOGGER.debug("Applying deformation : ");
		REGISTR_LOGGER.debug("\tRegistrationMatrix: " + MatrixUtils.dumpMatrix(MatrixUtils.doubleMatrixToFloatMatrix(registrationMatrix.getArrayCopy()), true));
		Matrix finalTransform = (rotMatrix.inverse()).times(registrationMatrix);
		REGISTR_LOGGER.debug("\tTransform without Rot: " + MatrixUtils.dumpMatrix(MatrixUtils.doubleMatrixToFloatMatrix(finalTransform.getArrayCopy()), true));
		Matrix fInversed = finalTransform.inverse();
		REGISTR_LOGGER.debug("\tInverse Matrix: " + MatrixUtils.dumpMatrix(MatrixUtils.doubleMatrixToFloatMatrix(fInversed.getArrayCopy()), true));
		PatientOrientation poMod = mprMod.getCurrentVoxelData().getPatientOrientation();
		PatientAxes paMod = buildRotationMatrix(poMod);

		ComparisonManager cm = ComparisonManager.getInstance();
		// 2097234 = (0020,0052) Frame of Reference UID
		String origFrame = mprRef.getDicomStudy().getDicomImage(0).dh.getTLV(2097234).getValueAsString().trim();
		String destFrame = mprMod.getDicomStudy().getDicomImage(0).dh.getTLV(2097234).getValueAsString().trim();
		// Registers the same conjugated inverse as applyRegistration2DViewer, keyed by the
		// frame-of-reference values of both studies' first images.
		cm.registerTransformation(origFrame, destFrame, paMod.times(fInversed).times(paMod.inverse()));
		poMod.setRegistrationMatrix(fInversed);
		// Reslice axes are recomputed against the reference window once the new matrix is in
		// place.
		mprMod.updateVoxelResliceAxes(mprRef);
		PatientPosition3D modelCorrespondingPoint = mprRef.getFocusPoint();
		REGISTR_LOGGER.debug("\tFocus Point in Reference Viewer: " + modelCorrespondingPoint.getX() + ", " + modelCorrespondingPoint.getY() + " , " + modelCorrespondingPoint.getZ());
		PatientPosition3D newPos = null;
		// Maps the reference focus point through the model orientation that now holds the new
		// matrix.
		newPos = mprMod.getCurrentVoxelData().getPatientOrientation().applyRegistration(modelCorrespondingPoint);
		REGISTR_LOGGER.debug("\tFocus Point in Model Viewer: " + newPos.getX() + ", " + newPos.getY() + " , " + newPos.getZ());

		mprMod.setFocusPoint(newPos);
		mprMod.suspendLinkedViewer(false);
		mprMod.repaint();

		// Re-reads the focus after setFocusPoint and the repaint, for the debug log only.
		PatientPosition3D finalFocusPoint = mprMod.getFocusPoint();
		REGISTR_LOGGER.debug("\tFinal Focus Point in mprMod : " + finalFocusPoint.getX() + ", " + finalFocusPoint.getY() + " , " + finalFocusPoint.getZ());
	}

	/**
	 * Loads VTK_LIBRARIES from the folder named by the mandatory localVtkLibrary property; a
	 * missing property becomes a RegistratorInitException, while a failed load reaches
	 * internalInit as UnsatisfiedLinkError.
	 */
	void loadVtkLibraries() throws UnsatisfiedLinkError, RegistratorInitException {
		try {
			// Backslashes are turned into forward slashes before the path is handed to File.
			String vtkLibPath = thisLorratecApplication.getMandatoryProperty("localVtkLibrary").replace("\\", "/");
			boolean is64Bit = thisLorratecApplication.isWindows64bits();
			if (is64Bit) {
				// On 64-bit Windows the libraries come from a W64 subfolder; internalInit calls
				// this only after isWindows64bits returned true.
				vtkLibPath = new File(vtkLibPath, "W64").getAbsolutePath();
			} else {
				vtkLibPath = new File(vtkLibPath).getAbsolutePath();
			}
			loadLibrary(VTK_LIBRARIES, vtkLibPath);

		} catch (LorratecProperties.NoSuchPropertyException e) {

			// No cause is attached, since the missing property is described by the message.
			throwInitException("Unable to load the VTK library required by FEI, localVtkLibrary property not found", null);

		}

	}

}
