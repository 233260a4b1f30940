/*
 * Converts positions and axes between the voxel grid of an image volume and patient space, and
 * applies a rotation and an optional registration on top of that mapping. The
 * imageDirectionCosines matrix holds the patient direction of each voxel axis plus an origin. It
 * starts as left, posterior and head, and updateImageOrientation rebuilds it from the first
 * displayed image's DICOM header, then scales it by the source's pixel size factor. A separate
 * transformMatrix, identity by default, holds the rotation used by the transformation and rotation
 * methods, and setRegistrationMatrix folds a registration into it. Until onDecompressionFinished
 * runs, only the default axes are in place; flipping stack inversion rebuilds them and fires
 * PatientOrientationChangedEvent.
 */
package telvetro.om.image.mpr;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import org.slf4j.Logger;

import lorratec.om.image.Laterality;
import lorratec.om.image.anatomicalcomparison.Transformation;
import lorratec.om.image.dicomImage;
import lorratec.util.StringUtilities;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventProducer;
import lorratec.util.geometry.Matrix;
import lorratec.util.geometry.Matrix4x4;
import lorratec.util.geometry.PatientAxes;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.VoxelPosition3D;
import lorratec.util.geometry.VoxelResliceAxes;

/**
 * Implements Transformation by working in patient space, so the voxel overloads go voxel to
 * patient, transform, then back to voxel.
 */
public class PatientOrientation implements Transformation
{
    /**
     * Every trace call below is guarded by isTraceEnabled, so the matrix formatting only runs when
     * tracing is on.
     */
    protected static final Logger MPR_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MPR);

    // parent
    private final AbstractVoxelData source;

    /**
     * Patient axes of the voxel X, Y and Z directions plus an origin; computePatientPosition and
     * computeVoxelPosition3D go through it with the origin included.
     */
    private PatientAxes imageDirectionCosines;
    /**
     * Rotation applied by the transformation methods; setTransformMatrix replaces null with
     * identity, so it is never null after construction.
     */
    private PatientAxes transformMatrix;
    /**
     * Last registration passed to setRegistrationMatrix, or null when none is active; it is kept
     * so that passing null later can undo it.
     */
    private Matrix registrationMatrix;

    /**
     * Selects the sign of the head direction, and so what the H and F letters and the default Z
     * axis mean.
     */
    private boolean isImageStackInverted = false;
    private DefaultEventProducer eventProducer = new DefaultEventProducer();


    /**
     * The flag is still false here, so the default Z axis is (0,0,1); the transform starts as
     * identity and no registration is set.
     */
    public PatientOrientation(AbstractVoxelData source)
    {
        this.source = source;
        this.imageDirectionCosines = new PatientAxes(Matrix.identityMatrix(4).getArrayPointer());

        // init
        this.imageDirectionCosines.setXAxe(getLeftPatientDirection());
        this.imageDirectionCosines.setYAxe(getPosteriorPatientDirection());
        this.imageDirectionCosines.setZAxe(getHeadPatientDirection());
        this.initTransformMatrix();
        this.registrationMatrix = null;
    }

    /**
     * Patient space follows the DICOM convention of +X toward the patient's left, +Y posterior and
     * +Z toward the head, so anterior is -Y.
     */
    public static PatientPosition3D getAnteriorPatientDirection()
    {
        return new PatientPosition3D(0,-1,0);
    }

    public static PatientPosition3D getPosteriorPatientDirection()
    {
        return getAnteriorPatientDirection().multiply(-1.);
    }

    public static PatientPosition3D getLeftPatientDirection()
    {
        return new PatientPosition3D(1,0,0);
    }

    public static PatientPosition3D getRightPatientDirection()
    {
        return getLeftPatientDirection().multiply(-1.);
    }

    /**
     * Not static because the answer depends on the stack flag: (0,0,1) normally and (0,0,-1) when
     * the stack is inverted.
     */
    private PatientPosition3D getHeadPatientDirection()
    {
        if (!this.isImageStackInverted())
             return  new PatientPosition3D(0,0,1);
        return  new PatientPosition3D(0,0,-1);
    }

    public PatientPosition3D getFootPatientDirection()
    {
        return getHeadPatientDirection().multiply(-1.);
    }

    /**
     * Each voxel direction getter maps a patient unit direction through getImageDirectionCosines,
     * whose origin is zeroed, so the result is a pure direction that is not shifted by the image
     * position.
     */
    public VoxelPosition3D getHeadVoxelDirection()
    {
        return getImageDirectionCosines().computeVoxelPosition3D(getHeadPatientDirection());
    }


    public VoxelPosition3D getFootVoxelDirection()
    {
        return getImageDirectionCosines().computeVoxelPosition3D(getFootPatientDirection());
    }

    public VoxelPosition3D getAnteriorVoxelDirection()
    {
        return getImageDirectionCosines().computeVoxelPosition3D(getAnteriorPatientDirection());
    }

    public VoxelPosition3D getPosteriorVoxelDirection()
    {
        return getImageDirectionCosines().computeVoxelPosition3D(getPosteriorPatientDirection());
    }

    public VoxelPosition3D getRightVoxelDirection()
    {
        return getImageDirectionCosines().computeVoxelPosition3D(getRightPatientDirection());
    }

    public VoxelPosition3D getLeftVoxelDirection()
    {
        return getImageDirectionCosines().computeVoxelPosition3D(getLeftPatientDirection());
    }

    /**
     * Must run once the source can return a displayed image, because updateImageOrientation reads
     * the image at position 0.
     */
    public void onDecompressionFinished()
    {
        // update the image orientation from the first displayed image
        updateImageOrientation();
    }

    /**
     * The X and Y axes come from the DICOM orientation when present, otherwise from laterality
     * letters, otherwise they stay as they were. Z is then always rebuilt as X cross Y, so it
     * depends only on X and Y; the stack flag reaches it only through H or F letters.
     */
    private void updateImageOrientation()
    {
        // update image direction cosines with respect to the patient orientation
        dicomImage image = source.getDicomImageDisplayedAtPosition(0);
        // The six values are the row direction followed by the column direction, which become the
        // X and Y axes.
        float[] imageOrientation = image.getDicomHeader().getImageOrientation();

        if (imageOrientation != null)
        {
            imageDirectionCosines.setXAxe(new PatientPosition3D(imageOrientation[0],imageOrientation[1],imageOrientation[2]));
            imageDirectionCosines.setYAxe(new PatientPosition3D(imageOrientation[3],imageOrientation[4],imageOrientation[5]));
        }
        else
        {
            Laterality laterality = image.getLateralityWithoutPostProcessing();
            if (laterality != null && !laterality.getLeft().isEmpty() && !laterality.getBottom().isEmpty())
            {
                // interpret x-axe and y-axe of the image patient coordinates
                PatientPosition3D yAxe = computeLateralityDirection(laterality.getBottom());
                // The X axis is taken from the right laterality letter and the Y axis from the
                // bottom one. An unknown letter (or several, as "LP") yields a null direction, and
                // then the current X and Y axes are kept.
                PatientPosition3D xAxe = computeLateralityDirection(laterality.getRight());
                // Both letters must map to a direction; otherwise neither axis is changed, so X
                // and Y never end up from two different sources.
                if (xAxe != null && yAxe != null)
                {
                    imageDirectionCosines.setYAxe(yAxe);
                    imageDirectionCosines.setXAxe(xAxe);
                }
            }
        }

        // get Z axe vector direction
        imageDirectionCosines.setZAxe((imageDirectionCosines.getXAxe()).crossProduct(imageDirectionCosines.getYAxe()));

        // If the header has no position, the origin from the previous state, initially the
        // identity's, is kept.
        float[] imagePosition = image.getDicomHeader().getImagePosition(0);
        if (imagePosition != null)
        {
            imageDirectionCosines.setOrigin(new PatientPosition3D(imagePosition[0],imagePosition[1],imagePosition[2]));
        }

        // This runs after the cross product, so Z is rescaled like X and Y. For example, X=(1,0,0)
        // and Y=(0,1,0) give Z=(0,0,1), and a factor of 2 makes all three axes length 2.
        onPixelSizeChanged();
    }

    /**
     * Maps one letter to a unit patient direction; H gives (0,0,1), or (0,0,-1) when the stack is
     * inverted. Any other string gives null, which callers must check.
     */
    public PatientPosition3D computeLateralityDirection(String lateralityCharacter)
    {
        PatientPosition3D direction = null;
        switch (lateralityCharacter)
        {
            case "A" : direction = getAnteriorPatientDirection(); break;
            case "P" : direction = getPosteriorPatientDirection() ; break;
            case "L" : direction = getLeftPatientDirection(); break;
            case "R" : direction = getRightPatientDirection(); break;
            case "H" : direction = getHeadPatientDirection(); break;
            case "F" : direction = getFootPatientDirection(); break;
        }

        return direction;
    }

    /**
     * The voxel vector is first turned into a patient direction with the origin zeroed, then
     * labelled by the static overload.
     */
    public String computeLateralityString(VoxelPosition3D vector)
    {
        return computeLateralityString(getImageDirectionCosines().computePatientPosition(vector));
    }

    /**
     * Builds up to three letters, ordered from the largest component to the smallest, and drops
     * components at or below 1% of the vector length. For example, (-0.9,0.3,0) has length about
     * 0.949 and a threshold of about 0.0095: X gives R, Y gives P, and Z is 0, so the result is
     * "RP".
     */
    public static String computeLateralityString(PatientPosition3D vector)
    {
        String result = "";
        // A zero component counts as L, P or H, but it is never emitted because it cannot exceed
        // the threshold.
        char orientationX = vector.getX() < 0 ? 'R':'L';
        char orientationY = vector.getY() < 0 ? 'A':'P';
        char orientationZ = vector.getZ() < 0 ? 'F':'H';

        double absX = Math.abs(vector.getX());
        double absY = Math.abs(vector.getY());
        double absZ = Math.abs(vector.getZ());

        // A zero vector gives a threshold of 0, so no component passes and the result is "".
        double threshold = 0.01*vector.getLength();
        for (int i=0;i<3;i++)
        {
            // The comparisons are strict, so two equal largest magnitudes stop the loop; (1,1,0)
            // returns "".
            if(absX > threshold && absX > absY &&  absX > absZ)
            {
                result += orientationX;
                // Zeroing the used component makes the next pass pick the next largest one.
                absX = 0;
            }
            else if(absY > threshold && absY > absX && absY > absZ )
            {
                result += orientationY;
                absY = 0;
            }
            else if(absZ > threshold && absZ > absX && absZ > absY )
            {
                result += orientationZ;
                absZ = 0;
            }
            else
            {
                return result;
            }
        }

        return result;
    }

    /**
     * Unlike the direction getters, this uses the stored origin, so it maps positions rather than
     * directions.
     */
    public PatientPosition3D computePatientPosition(VoxelPosition3D position3D)
    {
        return this.imageDirectionCosines.computePatientPosition(position3D);
    }

    public VoxelPosition3D computeVoxelPosition3D(PatientPosition3D patientPosition3D)
    {
        return this.imageDirectionCosines.computeVoxelPosition3D(patientPosition3D);
    }

    public VoxelPosition3D applyTransformation(VoxelPosition3D position3D)
    {
        PatientPosition3D patientPosition3D = this.computePatientPosition(position3D);
        patientPosition3D = this.applyTransformation(patientPosition3D);
        return this.computeVoxelPosition3D(patientPosition3D);
    }

    @Override
    public PatientPosition3D applyTransformation(PatientPosition3D patientPosition3D)
    {
        // Positions are multiplied by the transpose of the transform, and the x, y and z values
        // are read from the first column of the result.
        Matrix result = this.transformMatrix.transpose().times(patientPosition3D);
        return new PatientPosition3D(result.getElement(0,0),result.getElement(1,0),result.getElement(2,0));
    }

    public VoxelPosition3D applyInverseTransformation(VoxelPosition3D position3D)
    {
        PatientPosition3D patientPosition3D = this.computePatientPosition(position3D);
        patientPosition3D = this.applyInverseTransformation(patientPosition3D);
        return this.computeVoxelPosition3D(patientPosition3D);
    }

    @Override
    public PatientPosition3D applyInverseTransformation(PatientPosition3D patientPosition3D)
    {
        // Inverts the transposed transform, so it undoes applyTransformation on the same position.
        Matrix result = this.transformMatrix.transpose().inverse().times(patientPosition3D);
        return new PatientPosition3D(result.getElement(0,0),result.getElement(1,0),result.getElement(2,0));
    }

    @Override
    public PatientAxes applyTransformation(PatientAxes patientAxes)
    {
        // For axes the transform left-multiplies the transposed axes, which differs from the
        // position overload that uses the transpose of the transform.
        Matrix result = this.transformMatrix.times(patientAxes.transpose());
        PatientAxes transformedPA = new PatientAxes(result.getArrayReference());

        if (MPR_LOGGER.isTraceEnabled())
            MPR_LOGGER.trace("Apply transformation \n{} to \n\n{} resulted in \n\n{}",
                             StringUtilities.format2DMatrix(patientAxes.getArrayReference(), null),
                             StringUtilities.format2DMatrix(this.transformMatrix.getArrayReference(), null),
                             StringUtilities.format2DMatrix(transformedPA.getArrayReference(), null));

        return transformedPA;
    }

    @Override
    public PatientAxes applyInverseTransformation(PatientAxes patientAxes)
    {
        // Same layout as applyTransformation(PatientAxes), with the inverse of the transform in
        // its place.
        Matrix result = this.transformMatrix.inverse().times(patientAxes.transpose());
        PatientAxes transformedPA = new PatientAxes(result.getArrayReference());

        if (MPR_LOGGER.isTraceEnabled())
            MPR_LOGGER.trace("Apply inverse transformation for \n{} to \n\n{} resulted in \n\n{}",
                             StringUtilities.format2DMatrix(patientAxes.getArrayReference(), null),
                             StringUtilities.format2DMatrix(this.transformMatrix.getArrayReference(), null),
                             StringUtilities.format2DMatrix(transformedPA.getArrayReference(), null));

        return transformedPA;
    }

    /**
     * Expresses patient axes in voxel space by going through the direction cosines combined with
     * the current transform; a null input gives null.
     */
    public VoxelResliceAxes computeVoxelResliceAxes(PatientAxes patientAxes)
    {
        if (patientAxes == null)
        {
            if (MPR_LOGGER.isTraceEnabled())
                MPR_LOGGER.trace("Can't compute Voxel Reslice Axes with null Patient Axes");
            return null;
        }

        // Starts from a 4x4 identity, then sets all three axes and the origin from the given
        // patient axes.
        VoxelResliceAxes axes =  VoxelResliceAxes.identityMatrix(4);
        PatientAxes transform = this.getImageDirectionCosines();
        // Combines the origin-free direction cosines with transformMatrix, so the voxel result
        // follows the current rotation.
        transform = new PatientAxes(transform.times(transformMatrix).getArrayReference());
        axes.setXAxe(transform.computeVoxelPosition3D(new PatientPosition3D(patientAxes.getXAxe().getMatrix())));
        axes.setYAxe(transform.computeVoxelPosition3D(new PatientPosition3D(patientAxes.getYAxe().getMatrix())));
        axes.setZAxe(transform.computeVoxelPosition3D(new PatientPosition3D(patientAxes.getZAxe().getMatrix())));
        axes.setOrigin(transform.computeVoxelPosition3D(new PatientPosition3D(patientAxes.getOrigin().getMatrix())));
        return axes;
    }

    /**
     * Callers get a copy with a zero origin, so they can change it freely and use it to map
     * directions.
     */
    public PatientAxes getImageDirectionCosines()
    {
        // Create a clone to avoid the overwriting of
        // the original imageDirectioncosines origin point
        PatientAxes result = new PatientAxes(this.imageDirectionCosines);

        result.setOrigin(new PatientPosition3D(0,0,0));
        return result;
    }

    public void onPixelSizeChanged()
    {
        // Each axis is brought to the length of the factor, whatever its length was: a factor of 2
        // turns a unit axis, or one already scaled, into length 2.
        double pixelSizeResizeFactor = source.getPixelSizeResizeFactor();

        // Normalizing before scaling keeps repeated calls from compounding the factor.
        imageDirectionCosines.setXAxe(imageDirectionCosines.getXAxe().getNormalized().multiply(pixelSizeResizeFactor));
        imageDirectionCosines.setYAxe(imageDirectionCosines.getYAxe().getNormalized().multiply(pixelSizeResizeFactor));
        imageDirectionCosines.setZAxe(imageDirectionCosines.getZAxe().getNormalized().multiply(pixelSizeResizeFactor));
    }


    public boolean isImageStackInverted()
    {
        return isImageStackInverted;
    }


    /**
     * Acts only on a real change: it rebuilds the axes first and then fires the event, so
     * listeners already see the new orientation.
     */
    public void setImageStackInverted(boolean isImageStackInverted)
    {
        if (this.isImageStackInverted != isImageStackInverted)
        {
            this.isImageStackInverted = isImageStackInverted;

            updateImageOrientation();

            getEventProducer().fireEvent(new PatientOrientationChangedEvent(this));
        }
    }

    /**
     * Carries only its source; listeners learn of the change and read the new state back from the
     * source.
     */
    public static class PatientOrientationChangedEvent extends Event
    {
        public PatientOrientationChangedEvent(Object source)
        {
            super(source);
        }
    }

    public IEventProducer getEventProducer()
    {
        return eventProducer;
    }


    /**
     * Stores the given object itself, so later in-place axis updates, such as rescaling, also
     * change the caller's instance.
     */
    public void setImageDirectionCosines(PatientAxes imageDirectionCosines)
    {
        this.imageDirectionCosines = imageDirectionCosines;
    }

    /**
     * Aligned means each of the three normalized axes has exactly one non-zero component of
     * magnitude 1. For example, (0,-1,0) sums to 1, but (0.7071,0.7071,0) sums to about 1.414. The
     * comparison is exact, so tiny rounding errors also count as not aligned.
     */
    public boolean isAlignedAlongStandardAxes()
    {
        PatientAxes normalizedAxes = imageDirectionCosines.getNormalized();
        boolean aligned = true;

        for (int j = 0; j < 3; j++)
        {
            double sum = 0;
            for (int i = 0; i < 3; i++)
            {
                sum += Math.abs(normalizedAxes.getElement(i, j));
            }
            if (sum != 1)
            {
                aligned = false;
                break;
            }
        }

        return aligned;
    }

    // ROTATION
    /**
     * Make sure to not apply it, if you have used any kind of registration transform in your image orientation.
     */
    @Override
    public PatientPosition3D applyRotation(PatientPosition3D patientPosition3D)
    {
        // Works on a copy so that removeTranslation does not change the stored transform.
        PatientAxes rotationMatrix = new PatientAxes(this.transformMatrix);
        removeTranslation(rotationMatrix);

        Matrix result = rotationMatrix.transpose().times(patientPosition3D);
        return new PatientPosition3D(result.getElement(0,0),result.getElement(1,0),result.getElement(2,0));
    }

    /**
     * Make sure to not apply it, if you have used any kind of registration transform in your image orientation.
     */
    @Override
    public PatientPosition3D applyInverseRotation(PatientPosition3D patientPosition3D)
    {
        PatientAxes rotationMatrix = new PatientAxes(this.transformMatrix);
        removeTranslation(rotationMatrix);

        // Inverts the rotation before transposing, so this undoes
        // applyRotation(PatientPosition3D).
        Matrix result = rotationMatrix.inverse().transpose().times(patientPosition3D);
        return new PatientPosition3D(result.getElement(0,0),result.getElement(1,0),result.getElement(2,0));
    }

    /**
     * Make sure to not apply it, if you have used any kind of registration transform in your image orientation.
     */
    @Override
    public PatientAxes applyRotation(PatientAxes patientAxes)
    {
        PatientAxes rotationMatrix = new PatientAxes(this.transformMatrix);
        removeTranslation(rotationMatrix);

        // The axes are right-multiplied by the rotation here, unlike
        // applyTransformation(PatientAxes).
        Matrix result = patientAxes.times(rotationMatrix);
        return new PatientAxes(result.getArrayReference());
    }

    /**
     * Make sure to not apply it, if you have used any kind of registration transform in your image orientation.
     */
    @Override
    public PatientAxes applyInverseRotation(PatientAxes patientAxes)
    {
        PatientAxes rotationMatrix = new PatientAxes(this.transformMatrix);
        removeTranslation(rotationMatrix);

        Matrix result = patientAxes.times(rotationMatrix.inverse());
        return new PatientAxes(result.getArrayReference());
    }

    /**
     * Without a registration, the same object is returned untouched. Otherwise the registration is
     * conjugated by the normalized direction cosines (D·R·D⁻¹), and the result is written into the
     * given object, which is also returned.
     */
    public PatientPosition3D applyRegistration(PatientPosition3D pos)
    {
        PatientPosition3D result = pos;

        if(registrationMatrix != null)
        {
            PatientAxes paMod = getImageDirectionCosines();
            paMod.setOrigin(new PatientPosition3D(0,0,0));

            paMod = paMod.getNormalized();

            PatientAxes transf = new PatientAxes(paMod.times(registrationMatrix).times(paMod.inverse()).getArrayCopy());
            Matrix posDef = transf.times(pos);
            result.setX(posDef.getElement(0,0));
            result.setY(posDef.getElement(1,0));
            result.setZ(posDef.getElement(2,0));
        }

        return result;
    }

    /**
     * Returns the stored matrix itself, so changing it in place changes this orientation without
     * the identity snapping done by setTransformMatrix.
     */
    public PatientAxes getTransformMatrix()
    {
        return transformMatrix;
    }

    /**
     * Inverse of the mapping built by the full direction cosines, origin included. Unlike
     * computeVoxelResliceAxes, it does not bring transformMatrix in.
     */
    public PatientAxes computePatientAxes(VoxelResliceAxes voxelResliceAxes)
    {
        Matrix4x4 axes = voxelResliceAxes.getMatrixCopy();
        return new PatientAxes(this.imageDirectionCosines.inverse().times(axes).getArrayReference());
    }

    /**
     * A VERY IMPORTANT function which allows to define the rotation matrix to be applied on patient
     * images. This matrix will be affected by some other matrices to correctly apply it in function
     * of the image orientation.
     */
    public void setTransformMatrix(PatientAxes transformMatrix)
    {
        String previousTransformMatrixLOG  = null;
        if (MPR_LOGGER.isTraceEnabled())
            previousTransformMatrixLOG  = this.transformMatrix == null ?
                                          "Not yet defined" :
                                          StringUtilities.format2DMatrix(this.transformMatrix.getArrayReference(), null);

        // Assigned before the checks below, because equalApproxIdentityMatrix reads the field.
        this.transformMatrix = transformMatrix;

        // default initialisation
        if (this.transformMatrix == null)
            this.initTransformMatrix();
        // a matrix approximately equal to the identity is replaced by the exact identity
        else if (equalApproxIdentityMatrix())
        {
            if (MPR_LOGGER.isTraceEnabled())
            {
                String newTransformMatrixLOG = this.transformMatrix == null ?
                                               "Not defined" :
                                               StringUtilities.format2DMatrix(this.transformMatrix.getArrayReference(), null);
                MPR_LOGGER.trace("Expected new transformation matrix is almost the Matrix Identity -> new clean initialisation");
            }
            this.initTransformMatrix();
        }

        if (MPR_LOGGER.isTraceEnabled())
        {
            String newTransformMatrixLOG = this.transformMatrix == null ?
                                           "Not defined" :
                                           StringUtilities.format2DMatrix(this.transformMatrix.getArrayReference(), null);
            MPR_LOGGER.trace("Updating transformation matrix \n{} to \n\n{}",
                             previousTransformMatrixLOG,
                             newTransformMatrixLOG);
        }
    }

    /*
    * Define a registration transformation for the patient orientation.
    * The registration is applied to the current transformation matrix and the normalized result
    * becomes the new transformation matrix. Passing null undoes the previous registration by
    * applying the inverse transformation to it.
    */
    public void setRegistrationMatrix(Matrix registration)
    {
        // The new transform is transformMatrix times the transposed registration, normalized.
        // Undoing uses the inverse of the current transform times the transposed stored
        // registration.
        PatientAxes transf = null;
        PatientAxes registrationNewPA = null;
        if (registration == null)
        {
            if(this.registrationMatrix == null)
            {
                // With no registration active, a null request leaves the transform and the event
                // state untouched.
                return;  // nothing to do
            }
            else
            {
                if (MPR_LOGGER.isTraceEnabled())
                    MPR_LOGGER.trace("Resetting registration matrix and recovering the transformation matrix to its previous state");

                registrationNewPA = new PatientAxes(registrationMatrix.getArrayCopy());
                transf = this.applyInverseTransformation(registrationNewPA);
            }
        }
        else
        {
            registrationNewPA = new PatientAxes(registration.getArrayCopy());
            transf = this.applyTransformation(registrationNewPA);
        }

        // The normalized result passes through setTransformMatrix, so a result close to identity
        // becomes exact identity.
        PatientAxes transfNormalized  = transf.getNormalized();
        if (MPR_LOGGER.isTraceEnabled())
            MPR_LOGGER.trace("Normalizing result \n{} into \n\n{}",
                             StringUtilities.format2DMatrix(transf.getArrayReference(), null),
                             StringUtilities.format2DMatrix(transfNormalized.getArrayReference(), null));

        this.setTransformMatrix(transfNormalized);

        if (MPR_LOGGER.isTraceEnabled())
        {
            String previousRegistrationMatrixLOG = registrationMatrix != null ?
                                                   StringUtilities.format2DMatrix(registrationMatrix.getArrayReference(), null) :
                                                   "Not yet defined";
            String newRegistrationMatrixLOG = registration != null ?
                                              StringUtilities.format2DMatrix(registrationNewPA.getArrayReference(), null) :
                                              "Not defined";
            MPR_LOGGER.trace("Updating registration transformation from \n{} to \n{}",
                             previousRegistrationMatrixLOG,
                             newRegistrationMatrixLOG );
        }

        // Stored last so that the trace above still shows the previous registration; null marks
        // that no registration is active.
        this.registrationMatrix = registration;
    }

    public Matrix getRegistrationMatrix()
    {
        return registrationMatrix;
    }

    private void  initTransformMatrix()
    {
        // Also called when a null or near-identity matrix is set, so the field always holds a
        // matrix.
        this.transformMatrix = new PatientAxes(Matrix.identityMatrix(4).getArrayReference());
    }

    public boolean hasTransformation()
    {
        // Exact comparison; a matrix close to identity that was set directly through the returned
        // reference still counts as a transformation.
        return !(new PatientAxes(Matrix.identityMatrix(4).getArrayReference())).equals(transformMatrix);
    }

    public boolean equalApproxIdentityMatrix()
    {
        // setTransformMatrix uses this to snap near-identity input to identity before it is
        // stored.
        return (new PatientAxes(Matrix.identityMatrix(4).getArrayCopy())).equalsApprox(transformMatrix);
    }

    /**
     * Should only be used on unitary matrix like rotation matrix
     */
    private void removeTranslation(Matrix matrix)
    {
        matrix.setElement(3,0,0.);
        matrix.setElement(3,1,0.);
        matrix.setElement(3,2,0.);
    }

    /**
     * Compares only the three axes, not the origin, with tolerance; any null axis or result gives
     * false.
     */
    public boolean isSamePlaneAsResliceAxes(VoxelResliceAxes voxelResliceAxes)
    {
        // get orientation
        PatientAxes patientAxes = this.getImageDirectionCosines();
        VoxelResliceAxes patientOrientation = computeVoxelResliceAxes(patientAxes);

        // compare orientation
        if (patientOrientation == null)
            return false;
        else
        {
            // Only the current orientation is normalized here, so the given reslice axes must
            // already have unit length to match.
            VoxelResliceAxes patientOrientationNormalized = patientOrientation.getNormalized();
            if(voxelResliceAxes != null && patientOrientationNormalized != null )
            {
                VoxelPosition3D voxelResliceAxeX                  = voxelResliceAxes.getXAxe();
                VoxelPosition3D voxelResliceAxeY                  = voxelResliceAxes.getYAxe();
                VoxelPosition3D voxelResliceAxeZ                  = voxelResliceAxes.getZAxe();
                VoxelPosition3D patientOrientationNormalizedX     = patientOrientationNormalized.getXAxe();
                VoxelPosition3D patientOrientationNormalizedY     = patientOrientationNormalized.getYAxe();
                VoxelPosition3D patientOrientationNormalizedZ     = patientOrientationNormalized.getZAxe();

                if(voxelResliceAxeX!= null && voxelResliceAxeY != null && voxelResliceAxeZ != null &&
                    patientOrientationNormalizedX != null && patientOrientationNormalizedY != null && patientOrientationNormalizedZ != null )
                {
                    return  voxelResliceAxeX.equalsApprox(patientOrientationNormalizedX)  &&
                            voxelResliceAxeY.equalsApprox(patientOrientationNormalizedY)  &&
                            voxelResliceAxeZ.equalsApprox(patientOrientationNormalizedZ);
                } else
                    return false;

            } else
                return false;
        }
    }
}
