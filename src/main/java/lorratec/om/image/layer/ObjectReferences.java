package lorratec.om.image.layer;

import com.lorratec.log.factory.LoggerFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.db.TMSerialiser;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomImage;
import lorratec.om.image.irm.KeySerieGenerator;
import lorratec.om.image.irm.KeySerieGeneratorFactory;
import lorratec.om.image.irm.KeySerieSequencer;
import lorratec.util.MathTools;
import lorratec.util.geometry.Line3D;
import lorratec.util.geometry.PatientAxes;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.Plane;
import lorratec.util.geometry.VoxelPosition3D;

/**
 * Records which image an overlay object was drawn on (UID, patient axes, orientation and series
 * key), so that later redraws can decide whether the object belongs on the image now shown.
 */
public class ObjectReferences
		extends TMSerialiser {

	private static final long serialVersionUID = 20100408112331L;

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * Tolerance on the inner product of unit vectors; 1 - 0.001 allows roughly 2.6 degrees between
	 * directions.
	 */
	private static final double ORIENTATION_ERROR_MARGIN = 0.001;
	final static String SERIAL_TAG_NAME = "ObjectReferencesParams";

	// reference to the dicomImage where are defined the spatial coordinates
	private String imageUID = ""; // used for checking image validity
	private dicomImage dicomImage = null;
	private KeySerieSequencer originalKey = null;
	private PatientAxes axes = null;
	float[] imageOrientation = null;

	public ObjectReferences() {
	}

	public ObjectReferences(dicomImage di) {
		setDicomImage(di);
	}

	public ObjectReferences copy() {
		ObjectReferences copy = new ObjectReferences();
		copyTo(copy);
		return copy;
	}

	public void copyTo(ObjectReferences copy) {
		if (getDicomImage() != null) {
			copy.setDicomImage(getDicomImage());
		}
		copy.setImageUID(getImageUID());
		copy.setAxes(getAxes());
		copy.setImageOrientation(getImageOrientation());
		copy.setOriginalKey(originalKey);
	}

	/**
	 * The axes are written only when present, behind a Boolean flag, so the reader knows whether
	 * an axes block follows.
	 */
	public void writeToOOS(ObjectOutputStream oos, int streamingMethod)
			throws IOException, Exception {
		try {
			oos.writeObject(new TAG("s" + SERIAL_TAG_NAME));
			oos.writeObject(getImageUID());
			boolean nullAxes = true;
			if (getAxes() != null) {
				nullAxes = false;
			}
			// The flag is true when the axes are absent, the reverse of a "has axes" flag;
			// fillFromOIS reads it with the same meaning.
			oos.writeObject(Boolean.valueOf(nullAxes));
			if (getAxes() != null) {
				getAxes().getMyTMSerialiser().writeToOOS(oos, streamingMethod);
			}
			if (getImageOrientation() != null) {
				// This writes a float array, which fillFromOIS reads back as a float array.
				oos.writeObject(imageOrientation);
			}
			oos.writeObject(new TAG("e" + SERIAL_TAG_NAME));
		} catch (IOException ioe) {
		    LOGGER.error(SERIAL_TAG_NAME + ".writeToOOS - exception occurred:" + ioe.getMessage(), ioe);
			throw ioe;
		} catch (Exception e) {
            LOGGER.error(SERIAL_TAG_NAME + ".writeToOOS - Exception occurred: " + e.getMessage(), e);
			throw e;
		}
	}

	public void fillFromOIS(ObjectInputStream ois, String version, String path, int streamingMethod)
			throws IOException, ClassNotFoundException, Exception {
		try {
			seek(ois, "s" + SERIAL_TAG_NAME);
			String endTag = "e" + SERIAL_TAG_NAME;
			setImageUID((String) getNextObject(ois, endTag));
			boolean nullAxis = ((Boolean) getNextObject(ois, endTag)).booleanValue();
			if (!nullAxis) {
				PatientAxes axes = new PatientAxes();
				axes.getMyTMSerialiser().fillFromOIS(ois, version, path, streamingMethod);
				setAxes(axes);
			}
            else {
                setAxes(null);
            }
			// When no orientation was written, getNextObject is expected to give null here or to
			// raise EndTAGException at the end tag; either way the orientation is left unset.
			Object imageOrientationObj = getNextObject(ois, endTag);
			if(imageOrientationObj instanceof float[]) {
                setImageOrientation((float[]) imageOrientationObj);
            }
            else if(imageOrientationObj instanceof String) {
                setImageOrientation((String) imageOrientationObj);
            }
            else {
                setImageOrientation((String)null);
            }
			// Consumes the rest of the block up to the end tag so the stream is positioned for
			// whatever follows.
			seek(ois, endTag);
		} catch (IOException ioe) {
            LOGGER.error(SERIAL_TAG_NAME + ".fillFromOIS - IOException occurred: " + ioe.getMessage(), ioe);
			throw ioe;
		} catch (ClassNotFoundException cnfe) {
            LOGGER.error(SERIAL_TAG_NAME + ".fillFromOIS - ClassNotFoundException occurred: " + cnfe.getMessage(), cnfe);
			throw cnfe;
		} catch (EndTAGException ete) {
            LOGGER.error(SERIAL_TAG_NAME + ".fillFromOIS - End tag reached! " + ete.getMessage(), ete);
		} catch (Exception e) {
            LOGGER.error(SERIAL_TAG_NAME + ".fillFromOIS - Exception occurred: " + e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Java serialization hooks that route the default mechanism through the tagged format with
	 * streaming method 1, and with no version or path.
	 */
	private void writeObject(ObjectOutputStream oos)
			throws Exception {
		writeToOOS(oos, 1);
	}

	private void readObject(ObjectInputStream ois)
			throws IOException, ClassNotFoundException, Exception {
		fillFromOIS(ois, null, null, 1);
	}

	public dicomImage getDicomImage() {
		return dicomImage;
	}

	/**
	 * @return the patient axes for the object. Falls back on the dicomImage axes
	 *         when no axes were set.
	 */
	public PatientAxes getAxes() {
		// An explicitly set value takes priority; otherwise the value comes from the linked image,
		// so a deserialized instance with no image and no axes yields null.
		if (axes != null) {
			return axes;
		} else if (dicomImage != null) {
			return dicomImage.getPatientAxes();
		}
		return null;
	}

    public float[] getImageOrientation() {
        if(imageOrientation != null) {
            return imageOrientation;
        } else if (dicomImage != null) {
            return dicomImage.getImageOrientation();
        }
        return null;
    }

	/**
	 * Checks if the <code>ComplexObject</code> is painted on the <code>ImageSlice</code>.
	 * If so, sets its MultiSliceObject reference when missing.
	 *
	 * @param imageSlice
	 * @param complexObject
	 * @return true if the object is painted
	 */
	public static boolean areReferencesOK(ImageSlice imageSlice, ComplexObject complexObject) {
		boolean objectPainted = imageSlice.getObjectsProvider().isObjectPainted(complexObject);
		if (objectPainted) {
			setComplexObjectMSO(imageSlice, complexObject);
		}
		return objectPainted;
	}

    public static boolean areReferencesOK(dicomImage di, ComplexObject complexObject) {
        ImageSlice imageSlice = complexObject.getImageSlice();
        ObjectReferences objectReferences = complexObject.getObjectOverlayParams().getObjectReferences();
        return areReferencesOK(imageSlice, di, objectReferences);
    }

	/**
	 * Checks if the ObjectReferences are valid for the given dicomImage.
	 * It computes by successive calls the following actions:<br>
	 * - compares the patient axes of the di and of the object references<br>
	 * - compares the image orientations of the di and of the object references<br>
	 * - falls back on the ImageUID when the axes are not available<br>
	 *
	 * @param imageSlice
	 * @param di
	 * @return true if all conditions are ok.
	 */
	public static boolean areReferencesOK(ImageSlice imageSlice, dicomImage di, ObjectReferences objectReferences) {
		boolean result = true;
		boolean fallBackOnUID = false;

		PatientAxes objectPatientAxes = objectReferences.getAxes();
		float[] objectImageOrientation = objectReferences.getImageOrientation();
		PatientAxes patientAxes = di.getPatientAxes();
		float[] imageOrientation = di.getImageOrientation();

		// check on PatientAxes
		if (patientAxes != null && objectPatientAxes != null) { // if possible we compare the axes
			// Axes are compared with a tolerance of half the slice thickness, so an object drawn
			// within the same slab still counts as matching.
			float toleration = getTolerationForAxes(imageSlice);
			result = equalsAxes(patientAxes, objectPatientAxes, toleration);
		} else { // if not possible we fall back to imageUID
			fallBackOnUID = true;
		}

		// The orientation check only runs when the image orientation has two non-zero vectors;
		// otherwise the result of the axes check stands.
		if (result && imageOrientationIsValid(imageOrientation) && objectImageOrientation != null) {
		    double toleration = getTolerationForAngle(imageSlice);
		    result = equalsOrientation(imageOrientation, objectImageOrientation, toleration);
		}

		// The UID check is used only when one side has no axes, which makes it a stricter exact
		// match in place of the geometric one.
		if (result && fallBackOnUID) {
			result = di.getUID().equals(objectReferences.getImageUID());
			if(LOGGER.isTraceEnabled()) {
				String missingPA = (patientAxes == null) ? "dicomImage" : "";
				// Builds a comma-joined list of the sides missing axes, for example "dicomImage,
				// ComplexObject" when both are missing.
				missingPA = missingPA + ((objectPatientAxes == null) ? ((missingPA.isEmpty()?"":", ")+"ComplexObject") : "");
				String missingIO = (imageOrientation == null) ? "dicomImage" : "";
				missingIO = missingIO + ((objectImageOrientation == null) ? ((missingIO.isEmpty()?"":", ")+"Object") : "");
				LOGGER.trace("PatientAxe {} and/or ImageOrientation {} are not available, falling back on UIDs check", missingPA, missingIO);
			}
		}

		return result;
	}

	public boolean areReferencesOK(ImageSlice imageSlice) {

		KeySerieSequencer currentKey = imageSlice.getImageSliceViewer().getCurrentKeySerieSequencer();
		KeySerieSequencer fusionKey = imageSlice.getImageSliceViewer().getFusionKeySerieSequencer();
		dicomImage di = imageSlice.getCurrentDisplayedImage().getDicomImage();

        boolean referenceAreOK = areReferencesOK(imageSlice, di, this);

		// check for original slice pass
		if (currentKey == null && fusionKey == null) { // no need to check for original slice pass
			return referenceAreOK;
		}

		// When a key sequencer is active, the object must also come from the current or fused
		// series; an object with no recorded key keeps the result of the geometric checks.
		return referenceAreOK && (originalKey == null || originalKey.equals(currentKey) || originalKey.equals(fusionKey));
	}

	private static boolean imageOrientationIsValid(float[] imageOrientation) {
		// Needs at least six entries: a row vector and a column vector; a zero-length vector would
		// make normalizing undefined.
		return imageOrientation!=null &&
				isVector(new VoxelPosition3D(imageOrientation[0],imageOrientation[1],imageOrientation[2])) &&
				isVector(new VoxelPosition3D(imageOrientation[3],imageOrientation[4],imageOrientation[5]));
	}

	private static boolean isVector(VoxelPosition3D position3D) {
		return position3D.getLength()!=0;
	}

    /**
     * give the toleration depending on the slice thickness of the imageSlice
     */
    protected static float getTolerationForAxes(ImageSlice imageSlice) {
    	float toleration = 0.5f; // default value
        if (imageSlice != null && imageSlice.getCurrentDisplayedImage() != null) {
            dicomImage di = imageSlice.getCurrentDisplayedImage().getDicomImage();
            if (di.getThickness() != null) {
                // Example: a thickness of 3.0 mm gives 1.5 mm; when no thickness is known on
                // either the image or the slice, the default of 0.5 is kept.
                toleration = di.getThickness() / 2;
            } else if(imageSlice.getMinThickness() != null) {
                toleration = imageSlice.getMinThickness() / 2;
            }
        }
        return toleration;
    }

    /**
     * give the toleration used when comparing image orientations
     */
    protected static double getTolerationForAngle(ImageSlice imageSlice) {
        return ORIENTATION_ERROR_MARGIN;
    }

	public void setOriginalKey(KeySerieSequencer originalKey) {
		this.originalKey = originalKey;
	}

	/**
	 * @param complexObject
	 * Sets the MSO attribute for the <code>ComplexObject</code>.
	 * If the reference already exists, it does nothing.
	 */
	private static void setComplexObjectMSO(ImageSlice imageSlice, ComplexObject complexObject) {
		if (complexObject.getMultiSliceObject() == null) {
			StudyLayerObjects slo = (StudyLayerObjects)imageSlice.getImageSliceViewer().getCurrentLayer();
			MultiSliceObject msobj = slo.getObjectToAddTo(true);
			if (msobj != null) {
				complexObject.setReference(imageSlice, msobj);
			}
		}
	}

	protected static boolean equalsAxes(PatientAxes axes, PatientAxes otherAxes, float toleration) {
		if (axes == null && otherAxes == null) {
			return true;
        }
        if (axes == null) {
            return false;
        }
        if (otherAxes == null) {
            return false;
        }
        if (axes.getXAxe().equalsApprox(otherAxes.getXAxe()) && axes.getYAxe().equalsApprox(
                otherAxes.getYAxe()) && axes.getZAxe().equalsApprox(otherAxes.getZAxe()) && axes.getOrigin().equalsApprox(
                otherAxes.getOrigin())) {
            return true;
        }
        // Second pass compares only the axis directions, so axes of different lengths (such as
        // pixel spacing) but the same origin still match.
        if (axes.getXAxe().getNormalized().equalsApprox(otherAxes.getXAxe().getNormalized()) && axes.getYAxe().getNormalized().equalsApprox(
                otherAxes.getYAxe().getNormalized()) && axes.getZAxe().getNormalized().equalsApprox(otherAxes.getZAxe().getNormalized())
                && axes.getOrigin().equalsApprox(otherAxes.getOrigin())) {
            return true;
        }

        // same Z direction: accept if the other origin lies close enough to this XY plane
        if (axes.getZAxe().getNormalized().equalsApprox(otherAxes.getZAxe().getNormalized())) {
            Plane<PatientPosition3D> xyPlane = new Plane<PatientPosition3D>(axes.getZAxe(), axes.getOrigin());
            Line3D<PatientPosition3D> line = new Line3D<PatientPosition3D>(otherAxes.getOrigin(), otherAxes.getOrigin().plus(
                    otherAxes.getZAxe()));
            PatientPosition3D intersection = xyPlane.computeIntersectionWithLine(line);
            double distanceToPlane = intersection.computeDistanceTo(otherAxes.getOrigin());
            // Strictly less than: a distance exactly equal to the tolerance is rejected.
            if (distanceToPlane < toleration) {
                return true;
            }
        }
		return false;
	}

    /**
	 * Checks if two ImageOrientations are equals to a tolerance orientationErrorMargin.
     *
     * @return true if:
     * 1 - the inner product of the two normalized row vectors of the orientations is
     * 1 with a tolerance of error margin
     * AND
     * 2 - the inner product of the two normalized column vectors of the orientations is
     * 1 with a tolerance of error margin
	 */
    protected static boolean equalsOrientation(float[] imageOrientation, float[] objectImageOrientation, double orientationErrorMargin) {

        boolean result = false;
        if(!(imageOrientation != null && objectImageOrientation != null)) {
            return result;
        }
        VoxelPosition3D imageRowVoxel = new VoxelPosition3D(imageOrientation[0], imageOrientation[1], imageOrientation[2]);
        imageRowVoxel = imageRowVoxel.getNormalized();
        VoxelPosition3D imageColumnVoxel = new VoxelPosition3D(imageOrientation[3], imageOrientation[4], imageOrientation[5]);
        imageColumnVoxel = imageColumnVoxel.getNormalized();

        VoxelPosition3D objectRowVoxel = new VoxelPosition3D(objectImageOrientation[0], objectImageOrientation[1], objectImageOrientation[2]);
        objectRowVoxel = objectRowVoxel.getNormalized();
        VoxelPosition3D objectColumnVoxel = new VoxelPosition3D(objectImageOrientation[3], objectImageOrientation[4], objectImageOrientation[5]);
        objectColumnVoxel = objectColumnVoxel.getNormalized();

        if(!(imageRowVoxel != null && imageColumnVoxel != null && objectRowVoxel != null && objectColumnVoxel != null)) {
            return result;
        }

        double rowScalar= imageRowVoxel.innerProduct(objectRowVoxel);
        double columnScalar= imageColumnVoxel.innerProduct(objectColumnVoxel);

        // Both the row and the column must point the same way; an inner product near -1, meaning a
        // flipped direction, fails.
        return MathTools.compare(rowScalar, 1.0, orientationErrorMargin)== 0 && MathTools.compare(columnScalar, 1.0, orientationErrorMargin)== 0;
    }

	/**
	 * Returns the <code>PatientAxes</code> of a dicomImage.
	 *
	 * @param di
	 * @return the PatientAxes
	 */
	protected static PatientAxes buildImageAxes(dicomImage di) {
		return di.getPatientAxes();
	}

	public boolean areParallel(ObjectReferences objReferences) {
		// With no explicit axes on this instance the check always passes; otherwise objReferences
		// must provide non-null axes.
		if (axes==null){
			return true;
		}
		boolean compareX = axes.getXAxe().equalsApprox(objReferences.getAxes().getXAxe());
		boolean compareY = axes.getYAxe().equalsApprox(objReferences.getAxes().getYAxe());
		boolean compareZ = axes.getZAxe().equalsApprox(objReferences.getAxes().getZAxe());
		return compareX && compareY && compareZ;
	}

	/**
	 * Takes a snapshot of the image's axes, orientation, UID and series key, so later comparisons
	 * work even if only the stored values are available; di must be non-null.
	 */
	public void setDicomImage(dicomImage di) {
		this.dicomImage = di;
		setAxes(di.getPatientAxes());
		setImageOrientation(di.getImageOrientation());
		setImageUID(getDicomImage().getUID());
		this.setOriginalKey(di);
	}

	public void setOriginalKey(dicomImage image) {
		ImageSliceViewer imageSliceViewer = ViewerManager.getCurrentImageSliceViewer();
		// With no current viewer the original key is left unchanged, which can leave it null.
		if (imageSliceViewer != null) {
			KeySerieGenerator generator = KeySerieGeneratorFactory.getInstance().createKeySerieGenerator(
				imageSliceViewer.getDicomStudy());
			this.originalKey = generator.generateKey(image.getDicomHeader());
		}
	}

	public void setAxes(PatientAxes axes) {
		this.axes = axes;
	}

    public void setImageOrientation(float[] imageOrientation) {
        this.imageOrientation = imageOrientation;
    }

    public void setImageOrientation(String imageOrientation) {
        if (imageOrientation == null) {
            this.imageOrientation = null;
            return;
        }
        Vector posV = LayerUtilities.decodeString(imageOrientation, 1);
        // Fewer than six decoded values cannot form two vectors, so the orientation is cleared;
        // any values past the sixth are ignored.
        if (posV.size() < 6){
            this.imageOrientation = null;
            return;
        }
        float[] orientation = new float[6];
        for (int i=0; i < orientation.length; i++){
            orientation[i] = ((Float)posV.elementAt(i)).floatValue();
        }
        this.imageOrientation = orientation;
    }


	/**
	 * @return the imageUID of the referenced dicomImage
	 */
	public String getImageUID() {
		return imageUID;
	}

	protected void setImageUID(String imageUID) {
		this.imageUID = imageUID;

	}
}
