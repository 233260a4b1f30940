package lorratec.om.image.suv;

import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.MeasureValueType;
import com.lorratec.core.measure.model.SUVDataModel;
import com.lorratec.core.measure.model.SliceModel;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;

import lorratec.db.Patient;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DisplayedImage;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.Millimetric3DPosition;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.layer.fusion.FusionCorregistrationModel;
import lorratec.om.image.suv.computer.SUVComputer;
import lorratec.om.image.suv.computer.SUVComputerFactory;
import lorratec.om.image.suv.measure.SUVData;
import lorratec.om.image.suv.measure.SUVPositionChangeEvent;
import lorratec.om.image.suv.measure.SUVSphereRadiusChangeEvent;
import lorratec.om.image.viewer.ViewerType;
import lorratec.util.DicomUtilities;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.IEventProducer;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.PixelPosition3D;
import lorratec.util.properties.PropertiesException;

/**
 * This class is the controller for all interactions with the SUVComputer.
 * It holds the SUVComputer instance, the sphere radius and position,
 * and computes the SUV values from them.
 */
public class SUVParameters {
    private static final Logger MEASURE_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE);

	public static final SUVComputingType DEFAULT_SUV_COMPUTING_TYPE = SUVComputingType.MAX;
    public static final float DEFAULT_SUV_RADIUS_LENGTH_MM = 20;
	private static final String SUV_SPHERE_RADIUS_PARAM_NAME = "suvDefaultSphereRadiusInMM";

    /** SUVComputer associated to this controller */
    private SUVComputer suvComputer;
    
    /** DicomStudy associated to this controller */
    private dicomStudy dicomStudy;

    /** Radius of the sphere model used to compute the SUV (in millimeters) */
    private float suvLengthMM;

    /** Currently chose method of SUV calculation */
    private SUVComputingType selectedSuvComputingType = DEFAULT_SUV_COMPUTING_TYPE;

    /** Event producer attached to this controller */
    private IEventProducer eventProducer;

    /** Current position of the center of the 3D sphere */
    private Millimetric3DPosition currentSUVPosition;

    /** Computed 3D position of the center of the suv sphere */
    private PatientPosition3D suvPatientPosition;

    /** Current computed SUV values */
    private SUVData currentSUVValues = new SUVData();

    /** Constructor */
    public SUVParameters(dicomStudy ds) {
        this.dicomStudy = ds;

        eventProducer = new DefaultEventProducer();
        if (ds.isSUVStudy()) {
            suvComputer = SUVComputerFactory.getSUVComputer(ds);

            float suvSphereRadius = thisLorratecApplication.getFloatProperty(SUV_SPHERE_RADIUS_PARAM_NAME, DEFAULT_SUV_RADIUS_LENGTH_MM);
            this.setSUVLengthInMM(suvSphereRadius, null);
        }
    }

    /** Returns true if this class is correctly inited : initialized suv computer */
    public boolean isCorrectlyInitialized() {
        return suvComputer != null && suvComputer.isCorrectlyInitialized();
    }

    /**
     * Computes the SUV MAX for the given pixels
     * @param pixelsInSphere Pixels from which we want to compute the SUV MAX
     * @return The max SUV calculated
     */
    private float computeSUVMax(List<Float> pixelsInSphere) throws SUVComputationException {
        if (pixelsInSphere.isEmpty())
            throw new IllegalArgumentException("Unable to compute the SUV MAX because no pixels are provided.");

        // Float.MIN_VALUE is the smallest positive float, not the most negative, so a sphere
        // holding only zero or negative pixels yields that tiny positive value as its maximum.
        float maxValue = Float.MIN_VALUE;
        for (Float pixel : pixelsInSphere)
            maxValue = Math.max(maxValue,pixel);

        return toSUV(maxValue);
    }

    /**
     * Compute the SUV Average for the given pixels
     * @param pixelsInSphere Pixels from which we want to compute the SUV Average
     * @return The average SUV calculated
     */
    private float computeSUVAverage(List<Float> pixelsInSphere) throws SUVComputationException {
        if (pixelsInSphere.isEmpty())
            throw new IllegalArgumentException("Unable to compute the SUV AVERAGE because no pixels are provided.");

        // The sum is held in a double, so each float pixel keeps its fractional part as it is
        // added; pixels 1.6 and 2.6 add up to 4.2.
        double maxValue = 0;
        int counter = 0;
        for (Float pixel : pixelsInSphere) {
            maxValue += pixel;
            counter++;
        }
        // Floating-point division keeps the fraction, so a sum of 7 over 2 pixels gives 3.5; the
        // empty check above keeps counter above zero.
        return toSUV((float) (maxValue / counter));
   }

    /**
     * Computes the average of the 9 pixels having a value closest to the MAX SUV value
     * @param pixelsInSphere Pixels from which we want to compute the SUV.
     * @return The SUV computed for the given value.
     */
    private float computeSUV9Max(List<Float> pixelsInSphere) throws SUVComputationException  {
        if (pixelsInSphere.isEmpty())
            throw new IllegalArgumentException("Unable to compute the SUV 9 MAX because are provided");

        // The nine kept values are summed into a float, so fractional parts are kept and the final
        // division is a floating-point division too.
        float maxValue = 0;
        // Fewer than nine pixels in the sphere shrink the window, so a 4-pixel sphere averages all
        // 4.
        int numberOfPoint = Math.min(9, pixelsInSphere.size());
        // Slots start at zero, so a pixel only displaces a slot while it is at least zero; with
        // only negative pixels the zeros stay and the result is toSUV(0).
        float value[] = new float[numberOfPoint];
        for (int i = 0; i < numberOfPoint; i++) {
            value[i] = 0; }

        // Keeps the highest values sorted in descending order
        for (Float pixel : pixelsInSphere) {
            // Scans from the lowest slot upward to find the first slot holding a value larger than
            // the pixel; the pixel is inserted just below it, keeping value[] in descending order.
            int temp = numberOfPoint -1;
            while (temp >= 0){
                if (temp == 0 || value[temp] > pixel) {
                    int start;
                    if (value[temp] > pixel)
                        start = temp + 1;
                    else
                        start = temp;

                    // Shifts the lower slots down by one to make room; the smallest value falls
                    // off the end.
                    for (int u = numberOfPoint -1; u > start; u--){
                        value[u] = value[u-1];
                    }
                    // When even the last slot beats the pixel, the pixel is smaller than all nine
                    // kept values and is dropped.
                    if (temp != numberOfPoint -1 || !(value[temp] > pixel)){
                        if (value[temp] > pixel){
                            value[temp+1] = pixel; }
                        else {
                            value[temp] = pixel;
                        }
                    }
                    break;
                }
                temp--;
            }
        }

        for (int i = 0; i < numberOfPoint; i++) {
            maxValue += value[i];
        }

        // Floating-point division: kept values 10,9,9,8,8,8,7,7,7 sum to 73, and 73/9 gives about 8.11.
        return toSUV(maxValue / numberOfPoint);
    }

    /**
     * Computes every values for the suv sphere model
     * @param isv Displayed data in the viewer (used to get the fusion corregistration model)
     */
    public synchronized void computeAllSUVData(ImageSliceViewer isv) {
        // Sets the radius
        currentSUVValues.setSphereRadiusMM(suvLengthMM);

        // Check if the position is correctly set
        if (currentSUVPosition == null) {
            // Without a centre there is nothing to measure; the radius set above is still kept so
            // it can be shown.
            currentSUVValues.setCorrectlyInitialized(false);
            return;
        }

        FusionCorregistrationModel corregistrationModel = null;
        // Without a viewer no co-registration offset is applied and the sphere is read in the
        // study's own coordinates.
        if (isv != null) {
            corregistrationModel = isv.getFusionCorregistrationController();
        }

        // Gets every pixels "in" the sphere
        List<Float> pixelsInSphere = SUVUtilities.getPixelsInSphere(dicomStudy, currentSUVPosition, suvLengthMM, corregistrationModel);

        // Check if the pixels are correctly retrieved
        if (pixelsInSphere.isEmpty()) {
            // An empty list also guards the three computations, which throw
            // IllegalArgumentException on empty input.
            currentSUVValues.setCorrectlyInitialized(false);
            return;
        }

        // Compute the SUV Max, Max9, and Average values
        try {
            currentSUVValues.setMax(computeSUVMax(pixelsInSphere));
            currentSUVValues.setMax9(computeSUV9Max(pixelsInSphere));
            currentSUVValues.setAverage(computeSUVAverage(pixelsInSphere));
            // The flag is set only after all three values succeed; if toSUV fails midway, earlier
            // setters may already have overwritten their values.
            currentSUVValues.setCorrectlyInitialized(true);

        } catch (SUVComputationException e) {
            currentSUVValues.setCorrectlyInitialized(false);
        }
    }

    /**
     * Transform a raw pixel value to SUV
     * @param value Raw value to transform
     * @return The SUV computed
     * @throws SUVComputationException
     */
    public float toSUV(float value) throws SUVComputationException {
        // Raw values cannot be converted without a computer, which exists only for SUV studies.
        if (!isCorrectlyInitialized()) {
            throw new SUVComputationException("No compatible SUV computer found.");
        }
        return suvComputer.toSUVValue(value);
    }

    /**
     * Inverse of toSUV; throws rather than returning a sentinel when no computer is available.
     */
    public int toPixel(float suv) {
        if (!isCorrectlyInitialized()) {
            throw new IllegalArgumentException("Unable to compute the pixel value corresponding to a SUV value because some information are not available.");
        }
        return suvComputer.toPhysicalValue(suv);
    }

    /** @return Current selected SUV computing type */
    public SUVComputingType getSelectedSUVComputingType() {
        return selectedSuvComputingType;
    }

    /** Set the selected SUV computing type */
    public void setSelectedSUVComputingType(SUVComputingType suvType) {
        // suvType must not be null, since its name is logged before assignment.
        MEASURE_LOGGER.info("SUV : Changing the selected SUV computing method : " + suvType.getName());

        this.selectedSuvComputingType = suvType;
    }

    /** Set the selected SUV computing type from MeasureValueType SUV_MAX, SUV_AVG or SUV_9MAX */
    public void setSelectedSUVComputingType(MeasureValueType type) {
        if (type != null) {
            // Measure types other than the three SUV ones leave the selection unchanged.
            switch (type) {
                case SUV_MAX : setSelectedSUVComputingType(SUVComputingType.MAX); break;
                case SUV_AVG : setSelectedSUVComputingType(SUVComputingType.AVERAGE); break;
                case SUV_9MAX : setSelectedSUVComputingType(SUVComputingType.MAX_AVERAGE); break;
            }
        }
    }

    /** Returns the size (length in mm) of the sphere model */
    public float getSuvLengthInMM() {
        return suvLengthMM;
    }

    /** Change the size (length in mm) of the sphere model */
    public void setSUVLengthInMM(float newSuvLength, ImageSliceViewer isv) {
        // Unchanged radii are ignored, so no recomputation or event happens; the field starts at
        // 0, so the constructor call always applies the configured radius.
        if (suvLengthMM != newSuvLength) {
            suvLengthMM = newSuvLength;

            MEASURE_LOGGER.debug("SUV : Changing the size SUV sphere radius to " + newSuvLength + " mm (= " + getSuvLengthInPixels() + " pixels)");

            // Values are recomputed before the event fires so listeners read the new radius's
            // values.
            computeAllSUVData(isv);            

            eventProducer.fireEvent(new SUVSphereRadiusChangeEvent(this));
        }
    }

    /** Return the radius of the sphere expressed in pixels */
    public int getSuvLengthInPixels() {
        // Uses only the first image's X pixel spacing; with 20 mm and 4 mm spacing this gives 5
        // pixels.
        return Math.round(suvLengthMM / dicomStudy.getDicomImage(0).getPixelSpacingX());
    }

	/** @return Returns the SUV computer associated to this controller, or null if not inited */
	public SUVComputer getSUVComputer() {
		return suvComputer;
	}
    
    /**
     * Creates the computer only if it is still missing, so an existing one is never replaced.
     */
    public void reloadSUVComputer() {
		// SUV Controller and computers
		if (suvComputer == null && dicomStudy.isSUVStudy()) {

			suvComputer = SUVComputerFactory.getSUVComputer(dicomStudy);
		}
	}

    /** Places the position of the center of the sphere model */
    public void setCurrentPosition3D(dicomImage di, PixelPosition3D pixelPosition, PatientPosition3D patientPosition, ImageSliceViewer isv) {
        // Checking arguments
        if (di == null) {
            throw new IllegalArgumentException ("The provided dicomImage cannot be null!");
        }

        // Getting absolute position in mm
        float z = di.getImagePositionZ();
        // Pixel coordinates are truncated to whole pixels before conversion to millimetres.
        double x = DicomUtilities.getAbsoluteXCoord((int) pixelPosition.getX(), di);
        double y = DicomUtilities.getAbsoluteYCoord((int) pixelPosition.getY(), di);

        // Creating the new position
        Millimetric3DPosition position = new Millimetric3DPosition(x,y,z);

        // Saving position
        this.suvPatientPosition = patientPosition;

        // Placing the position
        setCurrentPosition3D(position, isv);
    }

    public void setCurrentPosition3D(Millimetric3DPosition position, ImageSliceViewer isv) {
        // Recomputes and notifies only when the centre actually moves.
        if (currentSUVPosition == null || !currentSUVPosition.equals(position)) {
            currentSUVPosition = position;

            computeAllSUVData(isv);

            eventProducer.fireEvent(new SUVPositionChangeEvent(this));
        }
    }

    /**
     * Returns current SUV values (maximum, max 9, and average) of datas contained in the sphere model.
     */
    public synchronized SUVData getCurrentSUVValues() {
        return currentSUVValues;
    }

    /** Returns event producer of this SUV controller */
    public IEventProducer getEventProducer() {
        return eventProducer;
    }

	/** Returns true if the SUV is enabled */
	public static boolean isSUVEnabled() {
		List<String> manufacturers = getAllowedManufacturerModels();
		
		// Enabled either by the suvPermission property or by any configured allowed model pattern.
		return 	thisLorratecApplication.getBooleanProperty("suvPermission", false) ||
				manufacturers != null && !manufacturers.isEmpty();
	}
	
	private static List<String> getAllowedManufacturerModels() {
		return SUVUtilities.getAllowedManufacturerModels();
	}

	/**
	 * 
	 * @param model manufacturer model to check.
	 * @return true if the model is in the list of allowed models,
	 * 			false otherwise.
	 */
	public static boolean checkSUVManufacturerModel(String model) {
		List<String> models = getAllowedManufacturerModels();
		
		// An empty model fails when patterns are configured and passes when none are; a null
		// pattern list would throw here before the later null check.
		if ((model == null || model.isEmpty()) && !models.isEmpty()) {
			MEASURE_LOGGER.error("SUV : The manufacturer model is empty.");
			return false;
		}
		
		if ((model == null || model.isEmpty()) && models.isEmpty()) {
			return true;
		}
		
		// Each pattern must match the whole trimmed model string, as String.matches requires.
		model = model.trim();
		
		if (models != null && !models.isEmpty()) {
			for (String mod:models) {
				if (model.matches(mod)) {
					return true;
				}
			}
			
			return false;
		}
		
		// Reached only when no patterns are configured.
		return isSUVEnabled();
	}
	
	/**
	 * Builds a measure data model from the current SUV values
	 * @param is ImageSlice [in]
	 * @return a MeasureDataModel [out]
	 */
	public MeasureDataModel getCurrentMeasureDataModel(ImageSlice is) {

		// Null ImageSlice is rejected only after the model is built; nothing else is done with it
		// first.
		final SUVDataModel dataModel = new SUVDataModel(false);
		if (is == null) {
			throw new IllegalArgumentException("Unable to initialize a SUVDataModel with a null ImageSlice!");
		}

		final SUVData suvData = getCurrentSUVValues();
		if (suvData != null && suvData.isCorrectlyInitialized()) {

			final List<dicomImage> measureDicomDisplayedImages = new ArrayList<>();
			boolean firstPTAdded = false;

			for (DisplayedImage displayedImage : is.getDisplayedImages()) {

				final dicomImage displayedDicomImage = displayedImage.getDicomImage();
				if (displayedDicomImage == null) continue;

				Object imagePropValue = null;

				try {
					// Reads the image's SOP class property; a read failure is only logged and the
					// image is then listed as non-PET.
					imagePropValue = displayedDicomImage.getPropertyValue(new int[]{0x81, 0x08, 0x16}, 0);
				} catch (PropertiesException e) {
					MEASURE_LOGGER.error("Displayed DICOM image property value getting exception.", e);
				}

				// Only the first image matching this class value moves to the front; later ones
				// keep their order, so index 0 is the main image and index 1 the fusion image.
				if (!firstPTAdded && "1.2.840.10008.5.1.4.1.1.128".equals(imagePropValue)) {
					// the first PET image is put in front of the list
					measureDicomDisplayedImages.add(0, displayedDicomImage);
					firstPTAdded = true;
				} else {
					measureDicomDisplayedImages.add(displayedDicomImage);
				}
			}

			// With no displayed DICOM images this is null and the getRealDicomStudy call below
			// fails.
			final dicomImage currentDicomImage = !measureDicomDisplayedImages.isEmpty() ? measureDicomDisplayedImages.get(0) : null;
			final dicomImage fusionDicomImage = measureDicomDisplayedImages.size() > 1 ? measureDicomDisplayedImages.get(1) : null;

			final PatientPosition3D pixelSize = is.getImageSliceViewer().getPixelSize();
			final String userLogin = thisLorratecApplication.getCurrentUserInstance().getLogin();
			final String userId = thisLorratecApplication.getCurrentUserInstance().getId();

			// without fusion, the id of the image's real study is used;
			// with fusion, the id of the currently displayed study
			String currentElId = currentDicomImage.getRealDicomStudy().getId();
			if (fusionDicomImage != null)
				currentElId = is.getCurrentDisplayedStudy().getDicomStudy().getId();


			// Sets slice
			try {
				final SliceModel sliceModel = currentDicomImage.buildSliceModel(currentElId, pixelSize, null);
				dataModel.setSlice(sliceModel, 1);

				// Slice 1 is the main image and slice 2 the fused one; both use the same study id.
				if (fusionDicomImage != null) {
					final SliceModel fusionSliceModel = fusionDicomImage.buildSliceModel(currentElId, pixelSize, null);
					dataModel.setSlice(fusionSliceModel, 2);
				}
			} catch (Exception e) {
				// Any slice-building failure is rethrown as IllegalArgumentException keeping the
				// cause.
				throw new IllegalArgumentException(e.getMessage(), e);
			}

			dataModel.setSlicePosition(currentDicomImage.buildSlicePositionString());
			dataModel.setUserLogin(userLogin);
			dataModel.setUserId(userId);
			dataModel.setDeleted("0");
			dataModel.setName("");
			dataModel.setDescription("");

			final Patient patient = is.getImageSliceViewer().getCurrentEm().getPatient();
			dataModel.setPatient(patient.getKey(), patient.getLastName(), patient.getFirstName(), patient.getBirthDate(), patient.getSex().getDicomEquivalent());

			if (is.getImageSliceViewer().getTypeOfViewer() == ViewerType.VIEWER_3D) {
				dataModel.setDimension(3);
				dataModel.setImageOrientation(is.getCurrentDisplayedImage().getDicomImage().getDicomHeader().getTLV(0x00200037).getValueAsString());
				dataModel.setPatientAxes(is.getVoxelResliceAxes().getArrayCopy());
				dataModel.setMprLayout(is.getImageSliceViewer().getWorkspaceId());
				dataModel.setMprSliceName(is.getMprId());
			} else {
				dataModel.setDimension(2);
				dataModel.setImageOrientation(is.getCurrentDisplayedImage().getDicomImage().getDicomHeader().getTLV(0x00200037).getValueAsString());
			}

			dataModel.setImagePosition(is.getCurrentDisplayedImage().getDicomImage().getDicomHeader().getTLV(0x00200032).getValueAsString());
			dataModel.setAxes(is.getObjectReferences().getAxes().getArrayCopy());

			if (suvPatientPosition != null) {
				dataModel.setPoint(suvPatientPosition, 1);
			}

			// Values
			final String suvUnit = "SUV";
			dataModel.setUnit(suvUnit);
			final DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols( Locale.getDefault());
			// Forces a dot decimal separator whatever the default locale, so 3.14159 is stored as
			// "3.14".
			otherSymbols.setDecimalSeparator('.');
			final DecimalFormat df = new DecimalFormat("0.00", otherSymbols);

			// Only the value matching the selected computing method is flagged; radius and volume
			// never are.
			dataModel.addValue(df.format(suvData.getMax()), "", MeasureValueType.SUV_MAX, "", suvUnit, selectedSuvComputingType == SUVComputingType.MAX);
			dataModel.addValue(df.format(suvData.getAverage()), "", MeasureValueType.SUV_AVG, "", suvUnit, selectedSuvComputingType == SUVComputingType.AVERAGE);
			dataModel.addValue(df.format(suvData.getMax9()), "", MeasureValueType.SUV_9MAX, "", suvUnit, selectedSuvComputingType == SUVComputingType.MAX_AVERAGE);
			dataModel.addValue(df.format(suvData.getSphereRadiusMM()), "", MeasureValueType.SUV_RAD, "", "mm", false);
			dataModel.addValue(df.format(suvData.getVolume()), "", MeasureValueType.SUV_VOL, "", "cm³", false);

			return dataModel;
		} else {
			throw new IllegalArgumentException("The SUVData is null or not correctly initialized!");
		}
	}
}
