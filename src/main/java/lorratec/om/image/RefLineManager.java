/*
 * Draws reference lines: where the plane of the reference viewer's last-clicked slice cuts the
 * image shown in each other viewer. updateReference is the entry point. On the Swing event thread,
 * holding a static one-permit semaphore, it records the new reference through setReferenceViewer
 * and wipes the previous lines with cleanRefLines. It then filters each uncovered presenter's
 * slices by isCompatible, comparison mode and hasWideEnoughAngleBetweenSlices. update builds both
 * plane equations from the corners given by find3MapCoordinates, solves their intersection line
 * and maps two of its points to pixels. The resulting lines, the reference state and the
 * per-viewer comparison modes are shared across calls on the single instance from getInstance.
 */
package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Frame;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.dicom.DicomModalityType;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.Viewer;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectRefLine;
import lorratec.om.image.layer.MultiSliceObject;
import lorratec.om.image.layer.ObjectReferences;
import lorratec.om.image.layer.StudyLayer;
import lorratec.om.image.layer.StudyLayerList;
import lorratec.om.image.layer.StudyLayerObjects;
import lorratec.util.StringUtilities;
import lorratec.util.VectorUtilities;
import lorratec.util.geometry.GeometryTools;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.Matrix;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.Plane;

public class RefLineManager {

	/**
	 * One permit, so the updateReference and clear runnables never change referenceViewer at the
	 * same time.
	 */
	private static Semaphore referenceViewerMutex = new Semaphore(1);
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static RefLineManager INSTANCE = null;

	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_REFERENCE_LINES);

	/**
	 * One line object per target slice, so a later put for the same slice replaces the earlier
	 * line. Its size after an update pass decides whether the reference slice keeps its reference
	 * flag.
	 */
	private Map<ImageSlice, ComplexObject> refLines = new HashMap<>();
	private RefLinePresenter referenceViewer;
	private ImageSlice referenceSlice;
	/**
	 * Set by setReferenceViewer from the reference viewer, and reset to null by clear.
	 */
	private dicomStudy referenceDicomStudy;
	/**
	 * Read from the reference study's first image; when that image is missing it keeps the value
	 * from the previous reference.
	 */
	private String frameOfReferenceUID;

	public enum ComparisonCompatibilityMode {
		/** Comparison compatibility is not concerned by reference line (reference line not enabled) */
		NONE,
		/** Not compatible reference lines due to orthogonal pointer desynchronization */
		ORTHO_POINTER_DESYNC,
		/** Not compatible reference lines due to spatially different series comparison */
		DIFFERENT,
		/** Comparison compatibility may be acceptable with reference lines (anatomic comparison) */
		ACCEPTABLE,
		/** Comparison compatibility is fine with reference lines */
		OK
	};

	/**
	 * Filled for every uncovered presenter during updateReference, emptied by cleanRefLines and
	 * read through getComparisonCompatibilityMode.
	 */
	private Map<RefLinePresenter, ComparisonCompatibilityMode> comparisonCompatibilityMode = new HashMap<>();

	/**
	 * Returns the lazily created single instance; every caller shares its state.
	 */
	public static RefLineManager getInstance() {
		if (INSTANCE == null)
			INSTANCE = new RefLineManager();
		return INSTANCE;
	}

	private RefLineManager() {
		super();
	}

	/**
	 * The same study instance is accepted at once, so a null study also matches a null reference
	 * here. Otherwise a non-blank reference frame UID must equal the UID in the target's first
	 * image; a target without images yields null and is rejected. Finally the target must share a
	 * study instance UID with at least one candidate study.
	 */
	public boolean isCompatible(dicomStudy studyToCheck) {
		if (studyToCheck == referenceDicomStudy) {
			return true;
		} else {
			// Check frame of reference UID if it exists
			if (StringUtils.isNotBlank(frameOfReferenceUID)) {
				String refUID = null;
				dicomImage img = studyToCheck.getDicomImage(0);
				if (img != null) {
					// Frame of Reference UID (0020,0052)
					refUID = img.getDicomHeader().getTLVString(2097234);
				}
				if (!StringUtils.equals(frameOfReferenceUID, refUID)) {
					return false;
				}
			}
		}

		// The candidate list starts as just the reference study.
		Vector studies = VectorUtilities.newVector(referenceDicomStudy);
		if (referenceDicomStudy == null)
			return false;

		// Joined documents replace the candidate list rather than extend it: with two joined
		// documents of three series each, those six elements are checked, and the reference study
		// counts only if it is among them.
		List<DocMM> joined = referenceDicomStudy.getJoinedDocuments();
		if (joined != null && !joined.isEmpty()) {
			studies = new Vector<Object>();
			for (DocMM aJoined : joined) {
				studies.addAll(aJoined.getElementsVector());
			}
		}

		boolean atLeastOneCompatible = false;

		for (int st = 0; st < studies.size(); st++) {
			// Each candidate is cast to dicomStudy, so joined documents are expected to hold only
			// studies.
			dicomStudy referencedDSCurrent = (dicomStudy) studies.elementAt(st);
			if (referencedDSCurrent.isSeriesOfSameStudyInstanceUid(studyToCheck)) {
				atLeastOneCompatible = true;
			}
		}

		return atLeastOneCompatible;
	}

	/**
	 * The result depends only on whether a reference viewer is set; the target argument is not
	 * consulted.
	 */
	private boolean isComparisonModeCompatibleWithReferenceLines(final RefLinePresenter targetViewer) {
		boolean result;
		if (referenceViewer == null) {
			result = false;
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Rejects a target whose orientation is too close to parallel with the reference image. The
	 * reference image is the one displayed in the reference viewer's last-clicked slice, or the
	 * reference study's first image when there is no such slice. A null target slice is rejected.
	 */
	private boolean hasWideEnoughAngleBetweenSlices(final ImageSlice targetImageSlice) {
		if (targetImageSlice == null) {
			return false;
		}

		// Get the minimal angle to automatically draw RefLine between current front Slice and target Slice (Default 45°)
		float minAngle = thisLorratecApplication.getFloatProperty("reflines.angle.min", 45);

		((ImageSliceViewer) referenceViewer).forceLastClickedImageSlice();
		ImageSlice referencedImageSlice = ((ImageSliceViewer) referenceViewer).getLastClickedImageSlice();

		dicomImage referencedDsFirstDicomImage = referenceDicomStudy.getDicomImage(0);
		dicomImage referencedDicomImage = (referencedImageSlice == null) ? referencedDsFirstDicomImage : referencedImageSlice.getCurrentlyDisplayedDicomImage();
		float[] referencedImageOrientation = (referencedDicomImage == null) ? null : referencedDicomImage.getImageOrientation();

		dicomImage targetDicomImage = targetImageSlice.getCurrentlyDisplayedDicomImage();
		float[] targetImageOrientation = (targetDicomImage == null) ? null : targetDicomImage.getImageOrientation();

		if ((referencedImageOrientation != null) && (targetImageOrientation != null)) {
			double angle = GeometryTools.angleBetweenVector(referencedImageOrientation, targetImageOrientation);

			// With the default minimum of 45: an angle of 30 or 150 is rejected, while 90 is
			// accepted. A NaN angle is rejected as well.
			if ((angle < minAngle) || (angle > (180 - minAngle)) || Double.isNaN(angle)) {
				return false;
			}
		} else {
			// When either orientation is missing the check cannot run, and the method falls
			// through to accept the slice.
			if (LOGGER.isDebugEnabled()) {
				String messageDetail = "";
				List<String> detail = new ArrayList<>();
				if (referencedImageOrientation == null) {
					detail.add("referenced image orientation is null");
				}
				if (targetImageOrientation == null) {
					detail.add("target image orientation is null");
				}
				if (!detail.isEmpty()) {
					messageDetail = ": " + detail.stream().collect(Collectors.joining(", "));
				}
				LOGGER.debug("Angle between image orientations cannot be retrieved to check reference line suitability" + messageDetail);
			}
		}
		return true;
	}

	/**
	 * Only a viewer that is the current image slice viewer becomes the reference; calls for any
	 * other viewer do nothing. The work is deferred to the event thread, and the semaphore is held
	 * for the whole pass, released in finally.
	 */
	public void updateReference(final RefLinePresenter newReferenceViewer) {
		if (newReferenceViewer == ViewerManager.getCurrentImageSliceViewer()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					try {
						referenceViewerMutex.acquire();
						try {
							setReferenceViewer(newReferenceViewer);

							// Must run after the reference is set and before any recomputation, so
							// no line from the previous reference survives and the mode map
							// reflects only this pass.
							cleanRefLines();

							// referenceViewer is already newReferenceViewer here, since
							// setReferenceViewer has just run.
							if (!newReferenceViewer.isRemoveAllRefLines() && referenceViewer.isRefLinesEnabled()) {

								List<Viewer> viewerList = ViewerManager.getViewerList();

								for (Viewer viewer : viewerList) {
									if (viewer instanceof RefLinePresenter) {
										ImageSliceViewer refLinesPresenter = (ImageSliceViewer) viewer;
										List<? extends ImageSlice> imageSlices = refLinesPresenter.getImageSlices();
										for (ImageSlice imageSlice : imageSlices) {
											// The reference viewer never receives a line of its
											// own.
											if (newReferenceViewer != viewer) {
												boolean hidden = false;
												// A visible presenter counts as covered when a
												// non-iconified image viewer's bounds fully contain
												// its bounds and that viewer was activated after the
												// new reference viewer.
												if (refLinesPresenter.isVisible()) {
													// checking if refLinesPresenter is hidden by a more recent viewer
													Rectangle bounds = refLinesPresenter.getBounds();
													long lastActivationDate = ((ImageSliceViewer) newReferenceViewer).getLastActivationDate();
													for (Viewer otherViewer : viewerList) {
														if (otherViewer instanceof ImageSliceViewer) {
															// Tests the ICONIFIED bit of the extended state, so
															// a minimized viewer never covers another.
															if ((otherViewer.getExtendedState() & Frame.ICONIFIED) == 0) {
																if (otherViewer.getBounds().contains(bounds)) {
																	if (lastActivationDate < otherViewer.getLastActivationDate()) {
																		hidden = true;
																	}
																}
															}
														}
													}
												}
												if (!hidden) {
													// Stored for every uncovered presenter even when no
													// line follows; for a presenter with several slices
													// the same value is written once per slice.
													comparisonCompatibilityMode.put((RefLinePresenter) refLinesPresenter, computeComparisonCompatibilityMode(newReferenceViewer, (RefLinePresenter) refLinesPresenter));
													dicomStudy dicomStudy = refLinesPresenter.getDicomStudy();
													// Short-circuit order: the angle check, which reads
													// the reference slice's orientation, runs only for
													// compatible studies with a reference viewer set.
													if (isCompatible(dicomStudy) && isComparisonModeCompatibleWithReferenceLines((RefLinePresenter) refLinesPresenter) && hasWideEnoughAngleBetweenSlices(imageSlice)) {
														update((RefLinePresenter) refLinesPresenter, imageSlice);
													}
												}
											}
										}
									}
								}
							}
							// setReferenceViewer flagged the reference slice; the flag is removed
							// again when this pass produced no line at all.
							if ((referenceSlice != null) && (refLines.size() == 0)) {
								referenceSlice.setReferenceForRefLine(false);
							}
							// Repaints every viewer, including those whose lines were just
							// removed.
							repaint();
						} finally {
							referenceViewerMutex.release();
						}
					} catch (InterruptedException e) {
						LOGGER.warn("Not possible to acquire the referenceViewerMutex: {}", e);
					}
				}
			});
		}
	}

	private void repaint() {
		for (Viewer viewer : ViewerManager.getViewerList()) {
			viewer.repaint();
		}
	}

	/**
	 * Moves the reference flag from the old slice to the newly clicked one. It also captures the
	 * study and frame of reference UID that isCompatible and the angle check read later.
	 */
	private void setReferenceViewer(RefLinePresenter newReferenceViewer) {
		if (referenceSlice != null) {
			referenceSlice.setReferenceForRefLine(false);
		}
		referenceViewer = newReferenceViewer;
		((ImageSliceViewer) referenceViewer).forceLastClickedImageSlice();
		referenceSlice = ((ImageSliceViewer) referenceViewer).getLastClickedImageSlice();
		referenceDicomStudy = ((ImageSliceViewer) referenceViewer).getDicomStudy();
		dicomImage img = null;
		if (referenceDicomStudy != null) {
			img = referenceDicomStudy.getDicomImage(0);
		}
		// Without a first image the previous frameOfReferenceUID is left as it was.
		if (img != null) {
			// Frame of Reference UID (0020,0052)
			dicomTLV tlv = img.getDicomHeader().getTLV(2097234);
			frameOfReferenceUID = (tlv != null) ? tlv.getValueAsString() : null;
		}
		if (referenceSlice != null) {
			referenceSlice.setReferenceForRefLine(true);
		}
	}

	/**
	 * Returns the object that holds the reference lines in the target's drawable layer. It returns
	 * null for a null target, and also when the layer or its ref-lines object is missing; those
	 * two cases first call StudyLayer.unmodifiableLayer on the window as a Frame. A null result
	 * makes update stop without drawing.
	 */
	private MultiSliceObject getRefLinesObject(final RefLinePresenter targetWindow) {
		if (!(targetWindow instanceof RefLinePresenter)) {
			return null;
		}

		StudyLayerObjects layer = ((ImageSliceViewer) targetWindow).getStudyLayers().getDrawableLayer();
		if (layer == null) {
			StudyLayer.unmodifiableLayer((java.awt.Frame) targetWindow);
			return null;
		}
		MultiSliceObject msobj = layer.getRefLinesObject();
		if (msobj == null) {
			StudyLayer.unmodifiableLayer((java.awt.Frame) targetWindow);
			return null;
		}
		return msobj;
	}

	/**
	 * Computes one reference line on the image shown in the target slice (the scout). The line is
	 * where the scout plane crosses the plane of the reference viewer's last-clicked slice. Any
	 * missing study, image, layer, geometry or a singular system ends the call silently, leaving
	 * no entry for that slice.
	 */
	private void update(final RefLinePresenter targetViewer, ImageSlice targetImageSlice) {
		ComplexObjectRefLine line;
		int j, coord;
		double[] scoutCoords, sliceCoords, seq, det;
		dicomImage scout;

		dicomStudy targetDicomStudy = ((ImageSliceViewer) targetViewer).getDicomStudy();

		if ((targetDicomStudy == null) || (targetDicomStudy.data == null) || (targetViewer == null))
			return;

		// A target study with no images produces no line.
		if (targetDicomStudy.data.isEmpty()) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("RefLineManager : topo has no images");
			}
			return;
		}

		if (targetImageSlice == null) {
			return;
		}
		scout = null;
		if (targetImageSlice.getCurrentDisplayedImage() != null) {
			scout = targetImageSlice.getCurrentDisplayedImage().getDicomImage();
		}

		// Fetched before the geometry so a viewer with no drawable layer is skipped early.
		MultiSliceObject msobj = getRefLinesObject(targetViewer);
		if (msobj == null) {
			return;
		}

		// Find scout plane equation
		scoutCoords = null;
		// A null result means the scout lacks an orientation or a position.
		if (scout != null)
			scoutCoords = find3MapCoordinates(scout);
		if (scoutCoords == null)
			return;

		// scoutCoords[0],scoutCoords[1],scoutCoords[2] point
		// scoutCoords[3],scoutCoords[4],scoutCoords[5] point
		// scoutCoords[6],scoutCoords[7],scoutCoords[8] point
		// scoutCoords[9],scoutCoords[10],scoutCoords[11] point

		ArrayList<PatientPosition3D> scoutPlanePoints = new ArrayList<>();
		// Three corners fix the plane: the origin, the end of the first row and the end of the
		// first column.
		scoutPlanePoints.add(new PatientPosition3D(scoutCoords[0], scoutCoords[1], scoutCoords[2]));
		scoutPlanePoints.add(new PatientPosition3D(scoutCoords[3], scoutCoords[4], scoutCoords[5]));
		scoutPlanePoints.add(new PatientPosition3D(scoutCoords[6], scoutCoords[7], scoutCoords[8]));

		Plane<PatientPosition3D> scoutPlane = new Plane<>(scoutPlanePoints);

		// teq holds the scout plane coefficients A, B, C, D.
		double[] teq = new double[4];
		teq[0] = scoutPlane.getA();
		teq[1] = scoutPlane.getB();
		teq[2] = scoutPlane.getC();
		teq[3] = scoutPlane.getD();

		// Find slice plane coordinates
		ImageSlice is;
		((ImageSliceViewer) referenceViewer).forceLastClickedImageSlice();
		is = ((ImageSliceViewer) referenceViewer).getLastClickedImageSlice();

		// Without a last-clicked slice in the reference viewer there is no source plane and
		// nothing is drawn.
		if (is == null)
			return;

		sliceCoords = find3MapCoordinates(is.getDicomImage());
		if (sliceCoords == null)
			return;

		// sliceCoords[0],sliceCoords[1],sliceCoords[2] point
		// sliceCoords[3],sliceCoords[4],sliceCoords[5] point
		// sliceCoords[6],sliceCoords[7],sliceCoords[8] point
		// sliceCoords[9],sliceCoords[10],sliceCoords[11] point

		ArrayList<PatientPosition3D> slicePlanePoints = new ArrayList<>();
		slicePlanePoints.add(new PatientPosition3D(sliceCoords[0], sliceCoords[1], sliceCoords[2]));
		slicePlanePoints.add(new PatientPosition3D(sliceCoords[3], sliceCoords[4], sliceCoords[5]));
		slicePlanePoints.add(new PatientPosition3D(sliceCoords[6], sliceCoords[7], sliceCoords[8]));

		Plane<PatientPosition3D> slicePlane = new Plane<>(slicePlanePoints);

		// seq holds the reference slice plane coefficients in the same order as teq.
		seq = new double[4];
		seq[0] = slicePlane.getA();
		seq[1] = slicePlane.getB();
		seq[2] = slicePlane.getC();
		seq[3] = slicePlane.getD();

		// look for equation system
		double[] matrixValues = new double[12];
		// matrixValues holds teq in positions 0 to 3 and seq in positions 4 to 7.
		for (j = 0; j < 4; j++) {
			matrixValues[j] = teq[j];
		}
		for (j = 0; j < 4; j++) {
			matrixValues[j + 4] = seq[j];
		}
		// Each determinant of the two normals with unit axis k equals component k of their cross
		// product, which is the direction of the intersection line. Example: scout normal (0,0,1)
		// and slice normal (1,0,0) give det = (0,1,0).
		det = new double[3];
		det[0] = Math.abs(new Matrix(new double[][] { { matrixValues[0], matrixValues[1], matrixValues[2] }, { matrixValues[4], matrixValues[5], matrixValues[6] }, { 1, 0, 0 } }).determinant());
		det[1] = Math.abs(new Matrix(new double[][] { { matrixValues[0], matrixValues[1], matrixValues[2] }, { matrixValues[4], matrixValues[5], matrixValues[6] }, { 0, 1, 0 } }).determinant());
		det[2] = Math.abs(new Matrix(new double[][] { { matrixValues[0], matrixValues[1], matrixValues[2] }, { matrixValues[4], matrixValues[5], matrixValues[6] }, { 0, 0, 1 } }).determinant());

		// Picks the axis along which the line changes most; in the example above that is index 1
		// (y). Fixing that coordinate gives the best-conditioned third equation.
		coord = getMaxIndex(det);

		// Rows: scout normal, slice normal and the unit vector of the chosen axis.
		Matrix matrix2 = new Matrix(new double[][] { { matrixValues[0], matrixValues[1], matrixValues[2] }, { matrixValues[4], matrixValues[5], matrixValues[6] }, { coord == 0 ? 1 : 0, coord == 1 ? 1 : 0, coord == 2 ? 1 : 0 } });

		// Singular when the two normals are parallel, so the planes have no single intersection
		// line.
		if (matrix2.isSingular()) {
			return;
		}

		double[] point1;
		double[] point2;

		// The first two right-hand sides are the D coefficients; the third pins the chosen
		// coordinate.
		double rhs[] = new double[3];

		rhs[0] = matrixValues[3];
		rhs[1] = matrixValues[7];
		// point1 is the intersection point whose chosen coordinate equals that of the scout
		// origin.
		rhs[2] = scoutCoords[coord];
		point1 = matrix2.solveLinearSet(rhs);

		// For the second point, the corner at the end of the first row or first column is used,
		// whichever differs more from the origin on the chosen axis. Example on y: the origin is
		// at 0, the row end at 0 and the column end at -250, so -250 is used, spreading the two
		// points as far as the image extent allows.
		rhs[2] = Math.abs(scoutCoords[coord] - scoutCoords[coord + 3]) > Math.abs(scoutCoords[coord] - scoutCoords[coord + 6]) ? scoutCoords[coord + 3] : scoutCoords[coord + 6];
		point2 = matrix2.solveLinearSet(rhs);

		// Both 3D points are converted in the scout's own geometry, giving pixel positions on the
		// target image.
		ImagePoint firstPoint = convertSpacialToPixelCoordinates(scout, point1);
		ImagePoint secondPoint = convertSpacialToPixelCoordinates(scout, point2);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(" point1 coordinates " + displayArray(point1));
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(" point2 coordinates " + displayArray(point2));
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(" point1 coordinates (sl) " + firstPoint);
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(" point2 coordinates (s2) " + secondPoint);
		}

		// A failure while building the line is logged and leaves this slice without an entry.
		try {
			line = new ComplexObjectRefLine();
			line.setReference(new ObjectReferences(scout), msobj);
			line.setPoints(firstPoint, secondPoint);
			refLines.put(targetImageSlice, line);
		} catch (Exception e) {
			LOGGER.error("Problem when creating reference line object", e);
		}
		// Repaint errors of any kind are logged rather than propagated back into updateReference.
		try {
			targetImageSlice.repaint();
		} catch (Throwable e) {
			LOGGER.error("Impossible to repaint " + targetViewer, e);
		}
	}

	/**
	 * The mode depends only on the reference viewer's settings; the target is used only in the
	 * debug message. Precedence: no linked-viewer domain gives NONE, free comparison DIFFERENT, an
	 * active 3D pointer with several studies ORTHO_POINTER_DESYNC, anatomic comparison ACCEPTABLE,
	 * anything else OK.
	 */
	private ComparisonCompatibilityMode computeComparisonCompatibilityMode(final RefLinePresenter referenceViewer, final RefLinePresenter targetViewer) {
		// Reference viewer and target viewer are never the same instance
		boolean comparisonEnable = (((ImageSliceViewer) referenceViewer).getToolApplicationDomain() == ImageSliceViewer.TAD_LINKED_VIEWERS);
		boolean freeComparisonModeEnable = (((ImageSliceViewer) referenceViewer).getComparisonMode() == ImageSliceViewer.COMPARISON_FREE);
		boolean anatomicComparisonModeEnable = (((ImageSliceViewer) referenceViewer).getComparisonMode() == ImageSliceViewer.COMPARISON_ANATOMY);

		ComparisonCompatibilityMode comparisonCompatibilityMode;
		if (comparisonEnable) {
			MouseToolsManager tool = ((ImageSliceViewer) referenceViewer).getMouseToolsManager();
			boolean orthoPointActive = false; // Is viewer pointer is in ortho mode
			if (tool != null) {
				orthoPointActive = tool.isToolActive(ActionImage3DPointer.class);
			}
			// Counts distinct study identifiers across all linked viewers, not only the two
			// compared here.
			Set<ElMM.StudyIdentifier> studyList = new HashSet<>(); // Number of study ids in comparison domain
			for (ImageSliceViewer viewer : ViewerManager.getImageSliceViewerList()) {
				if (viewer.getToolApplicationDomain() == ImageSliceViewer.TAD_LINKED_VIEWERS) {
					studyList.add(viewer.getDicomStudy().getStudyIdentifier());
				}
			}
			boolean multipleStudies = studyList.size() > 1; // More than 1 study in comparison domain
			if (freeComparisonModeEnable) {
				comparisonCompatibilityMode = ComparisonCompatibilityMode.DIFFERENT;
			} else if (orthoPointActive && multipleStudies) {
				comparisonCompatibilityMode = ComparisonCompatibilityMode.ORTHO_POINTER_DESYNC;
			} else if (anatomicComparisonModeEnable) {
				comparisonCompatibilityMode = ComparisonCompatibilityMode.ACCEPTABLE;
			} else {
				comparisonCompatibilityMode = ComparisonCompatibilityMode.OK;
			}
		} else {
			comparisonCompatibilityMode = ComparisonCompatibilityMode.NONE;
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Comparison compatibility with ref lines: " + comparisonCompatibilityMode + " Ref: " + StringUtilities.removePrototypeFromTitle(((ImageSliceViewer) referenceViewer).getTitle()) + " Target: "
					+ StringUtilities.removePrototypeFromTitle(((ImageSliceViewer) targetViewer).getTitle()));
		}
		return comparisonCompatibilityMode;
	}

	/**
	 * Returns four 3D corners as twelve values: the origin, origin plus row direction times width
	 * in mm, origin plus column direction times height in mm, and the sum of both. Example: origin
	 * (0,0,0), orientation (1,0,0, 0,1,0), 512 columns at 0.5 mm gives a second corner of
	 * (256,0,0). It returns null without an orientation or a position. After an exception it still
	 * returns the array, holding whatever was written before the failure.
	 */
	double[] find3MapCoordinates(dicomImage image) {
		double[] coord = new double[12];
		double[] orig;
		double w, h;

		try {
			dicomHeader dh = image.getDicomHeader();
			float[] coor = dh.getImageOrientation();
			if (coor == null)
				return null;
			// The position is looked up for this image's number within the header.
			float[] origF = dh.getImagePosition(image.number);
			if (origF == null)
				return null;
			orig = new double[3];
			orig[0] = origF[0];
			orig[1] = origF[1];
			orig[2] = origF[2];

			// Point 1
			coord[0] = orig[0];
			coord[1] = orig[1];
			coord[2] = orig[2];
			// Point 2
			w = image.getWidth() * image.getPixelSpacingX();
			coord[3] = orig[0] + w * coor[0];
			coord[4] = orig[1] + w * coor[1];
			coord[5] = orig[2] + w * coor[2];
			// Point 3
			h = image.getHeight() * image.getPixelSpacingY();
			coord[6] = orig[0] + h * coor[3];
			coord[7] = orig[1] + h * coor[4];
			coord[8] = orig[2] + h * coor[5];
			// Point 4
			coord[9] = orig[0] + w * coor[0] + h * coor[3];
			coord[10] = orig[1] + w * coor[1] + h * coor[4];
			coord[11] = orig[2] + w * coor[2] + h * coor[5];
		} catch (Exception e) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Find 3 map coordinates", e);
			}
			return coord;
		}
		return coord;
	}

	// Spacial coordinates is 3D and pixel coordinates is 2D
	ImagePoint convertSpacialToPixelCoordinates(dicomImage image, double[] point) {
		// Solves point = origin + u * row + v * column for u and v in mm, then divides by the
		// pixel spacing. Three equations in two unknowns, so the axis where row and column
		// contribute least is dropped. Any failure, missing orientation or missing position gives
		// null.
		double[] orig;

		try {
			dicomHeader dh = image.getDicomHeader();
			float[] coor = dh.getImageOrientation();
			if (coor == null)
				return null;
			float[] origF = dh.getImagePosition(image.number);
			if (origF == null)
				return null;
			orig = new double[3];
			orig[0] = origF[0];
			orig[1] = origF[1];
			orig[2] = origF[2];

			// force[i] is the squared weight of axis i in both directions. Example: axial (1,0,0,
			// 0,1,0) gives [1,1,0], so z is dropped and u = x - ox, v = y - oy.
			double[] force = new double[3];
			double minForce = Double.MAX_VALUE;
			for (int i = 0; i < 3; i++) {
				force[i] = ((double) coor[i]) * coor[i] + ((double) coor[i + 3]) * coor[i + 3];
				minForce = Math.min(force[i], minForce);
			}

			double[] fparam = new double[6];
			if (force[0] == minForce) {
				fparam[0] = coor[1];
				fparam[1] = coor[4];
				fparam[2] = point[1] - orig[1];
				fparam[3] = coor[2];
				fparam[4] = coor[5];
				fparam[5] = point[2] - orig[2];
			}
			// The checks run in sequence, so on a tie the later axis wins. Example: row
			// (0.707,0.707,0) with column (0,0,1) gives [0.5,0.5,1], and the x and z equations are
			// used.
			if (force[1] == minForce) {
				fparam[0] = coor[0];
				fparam[1] = coor[3];
				fparam[2] = point[0] - orig[0];
				fparam[3] = coor[2];
				fparam[4] = coor[5];
				fparam[5] = point[2] - orig[2];
			}
			if (force[2] == minForce) {
				fparam[0] = coor[0];
				fparam[1] = coor[3];
				fparam[2] = point[0] - orig[0];
				fparam[3] = coor[1];
				fparam[4] = coor[4];
				fparam[5] = point[1] - orig[1];
			}

			double[] fcoor = null;
			try {
				fcoor = resolveMatrix2Eq(fparam);
			} catch (Exception e) {
			}
			// With 0.5 mm spacing, u = 128 mm becomes pixel 256.
			return new ImagePoint(fcoor[0] / image.getPixelSpacingX(), fcoor[1] / image.getPixelSpacingY());
		} catch (Exception e) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Convert To spacial coordinates", e);
			}
			return null;
		}
	}

	/**
	 * Solves a11 x + a12 y = b1 and a21 x + a22 y = b2. It throws when either unknown has zero
	 * coefficients in both equations.
	 */
	double[] resolveMatrix2Eq(double[] params) throws Exception {
		double a11 = params[0];
		double a12 = params[1];
		double b1 = params[2];
		double a21 = params[3];
		double a22 = params[4];
		double b2 = params[5];
		double[] res = new double[2];

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("resolve 2eq Matrix " + displayArray(params));
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("a22 is " + a11 + " " + a12 + " " + a21 + " " + a22);
		}
		if (((a11 == a21) & (a11 == 0)))
			throw new Exception("Not determined system x");
		if (((a12 == a22) & (a12 == 0)))
			throw new Exception("Not determined system y");

		if (a22 != 0) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("first case ");
			}
			// Cramer's rule for x. Example: a11=1, a12=0, b1=3, a21=0, a22=1, b2=4 gives x=3, then
			// y=(4-0)/1=4.
			res[0] = ((b1 * a22 - a12 * b2) / (a11 * a22 - a12 * a21));
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("first case " + res[0]);
			}
			res[1] = (b2 - a21 * res[0]) / a22;
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("first case " + res[1]);
			}
		} else {
			// With a22 zero the second equation reads a21 x = b2, so x comes directly and y from
			// the first equation.
			res[0] = (b2 / a21);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("second case " + res[0]);
			}
			res[1] = (b1 - a11 * res[0]) / a12;
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("second case " + res[1]);
			}
		}
		return res;
	}

	/**
	 * Values separated by single spaces, with a trailing space; used only in debug messages.
	 */
	String displayArray(double[] values) {
		String result = "";
		for (double aT : values) {
			result += aT + " ";
		}
		return result;
	}

	/**
	 * Returns the index of the first largest value. The start is the smallest positive double, so
	 * an all-zero array returns 0. Example: [0,1,0] returns 1.
	 */
	int getMaxIndex(double[] array) {
		double maxvalue = Double.MIN_VALUE;
		int index = 0;
		for (int i = 0; i < array.length; i++) {
			if (array[i] > maxvalue) {
				index = i;
				maxvalue = array[i];
			}
		}
		return index;
	}

	/**
	 * Empties the layer object each stored line belongs to, then forgets both the lines and the
	 * comparison modes.
	 */
	private void cleanRefLines() {
		for (ComplexObject refLine : refLines.values()) {
			MultiSliceObject msobj = refLine.getMultiSliceObject();
			if (msobj != null) {
				msobj.removeAllObjects();
			}
		}
		// Also leaves getComparisonCompatibilityMode returning NONE until the next pass.
		refLines.clear();
		comparisonCompatibilityMode.clear();
	}

	/**
	 * Removes drawn lines from every presenter's drawable layer without touching refLines or the
	 * stored comparison modes.
	 */
	public void removeAllRefLines() {
		for (int i = 0; i < ViewerManager.getViewerList().size(); i++) {
			Viewer t = ViewerManager.getViewerList().get(i);
			if (t instanceof RefLinePresenter) {
				RefLinePresenter imageWindow = (RefLinePresenter) t;

				StudyLayerList studyLayers = ((ImageSliceViewer) imageWindow).getStudyLayers();
				if (studyLayers != null) {
					StudyLayerObjects sl = studyLayers.getDrawableLayer();
					if (sl != null) {
						sl.removeRefLines();
					}
				}
			}
		}
	}

	/**
	 * Deferred to the event thread like updateReference; only the viewer reset is done under the
	 * semaphore. referenceSlice and frameOfReferenceUID are left unchanged.
	 */
	public void clear() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (referenceDicomStudy != null) {
					referenceDicomStudy = null;
				}
				try {
					referenceViewerMutex.acquire();
					try {
						referenceViewer = null;
					} finally {
						referenceViewerMutex.release();
					}
				} catch (InterruptedException e) {
					LOGGER.warn("Not possible to acquire the referenceViewerMutex: {}", e);
				}
			}
		});
	}

	/**
	 * The manager casts each presenter it handles to ImageSliceViewer, so any presenter given to
	 * it is expected to be one.
	 */
	public interface RefLinePresenter {
		void setRemoveAllRefLines(boolean removeAllRefLines);

		boolean isRemoveAllRefLines();

		void setDisplayRefLinesEverywhere(boolean displayRefLinesEverywhere);

		boolean getDisplayRefLinesEverywhere();

		boolean isRefLinesEnabled();

		boolean isDecompressionFinished();

		dicomStudy getDicomStudy();
	}

	/**
	 * True only for presenter viewers whose displayed study has the CT, MR or PT modality acronym,
	 * compared ignoring case.
	 */
	public boolean isConcernedByRefline(ImageSliceViewer imageSliceViewer) {
		boolean concerned = false;
		if (imageSliceViewer instanceof RefLinePresenter) {
			String modality = imageSliceViewer.getCurrentDisplayedStudy()
					.getDicomStudy().getModality();
			if (DicomModalityType.CT.getAcronym().equalsIgnoreCase(modality)
					|| DicomModalityType.MR.getAcronym().equalsIgnoreCase(modality)
					|| DicomModalityType.PT.getAcronym().equalsIgnoreCase(modality)) {
				concerned = true;
			}
		}
		return concerned;
	}

	/**
	 * Gives NONE for viewers without a stored mode, such as the reference viewer, covered viewers
	 * or any viewer before the first pass.
	 */
	public ComparisonCompatibilityMode getComparisonCompatibilityMode(final RefLinePresenter targetViewer) {
		ComparisonCompatibilityMode mode = comparisonCompatibilityMode.get(targetViewer);
		if (mode == null) {
			mode = ComparisonCompatibilityMode.NONE;
		}
		return mode;
	}

}
