package lorratec.om.image.suv.computer;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

import lorratec.om.image.DicomGroupSubgroup;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomTLV;

/**
 * SUVComputer for Siemens/CTI studies based on the CNTS unit.
 */
public class SUVComputerCTI extends SUVComputer {
	
	/**
	 * Logger
	 */
	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE);

	/**
	 * Patient weight
	 */
	protected float patientWeight;

	/**
	 * half life of the dose
	 */
	protected float halfLive;

	/**
	 * current dose
	 */
	protected float dose;
	
	/**
	 * factor used to correct the injected dose
	 */
	protected float correctionFactor;

	/**
	 * the decay constant derived from the half life
	 */
	protected float fdgHalfTime;

	/**
	 * time value in seconds 
	 */
	protected long startTime;

	/**
	 * time value in seconds 
	 */
	protected long decay;

	/**
	 * time in seconds
	 */
	protected long delay;

	/**
	 * total injected dose
	 */
	protected float injectedDose;

	/**
	 * conversion factor to apply to the scale factor
	 */
	protected float conversionFactor = 1.0F;

	/**
	 * dose calibration factor
	 */
	protected float calibrationFactor;

	/**
	 * Default constructor
	 */
	public SUVComputerCTI() {
		// The name appears in the factory log when more than one computer matches a study, so it
		// has to stay distinct from the other computers' names.
		name = "CTIComputer";
	}

	/**
	 * Constructor bound to a dicom study
	 * @param dicomStudy
	 */
	public SUVComputerCTI(dicomStudy dicomStudy) {
		// Runs the default constructor first so the name is set before the study is bound.
		this();
		setDicomStudy(dicomStudy);
	}

	/* (non-Javadoc)
	 * @see lorratec.om.image.suv.computer.SUVComputer#isCompatible(lorratec.om.image.dicomStudy)
	 */
	@Override
	public boolean isCompatible (dicomStudy ds) {
		// The base checks come first; the header is only read once they pass, and only from the
		// first image of the study.
		if (!super.isCompatible(ds)) {
			return false;
		}
		dicomImage image = ds.getDicomImage(0);
		dicomHeader header = image.getDicomHeader();
		// check the Units TAG value 0x0054 0x1001
		try {
			String units = header.getTLVRecursive(0x54_1001).getValueAsString();
			// The check is case-insensitive, so "cnts" also matches. A missing value (null) counts
			// as not compatible.
			if (((units != null) && "CNTS".equalsIgnoreCase(units)) == false) {
				LOGGER.debug("SUV : The dicom study is not compatible with the CTIComputer "+
						"because the Units field (0x0054 0x1001) is ["+units+"] and not [CNTS]");
				return false;
			}
		} catch (Throwable e) {
			LOGGER.debug("SUV : The dicom study is not compatible with the CTIComputer "+
					"because the Units field (0x0054 0x1001) is not [CNTS]", e);
			return false;
		}
		// check the Manufacturer TAG value 0x08 0x0070
		try {
			// Both Units and Manufacturer must match. A study with CNTS units from another
			// manufacturer is left for the other computers in the factory.
			String manufacturer = header.getTLVRecursive(0x80070).getValueAsString();
			if ((manufacturer != null) && "Siemens/CTI".equalsIgnoreCase(manufacturer)) {
				return true;
			} 
			LOGGER.debug("SUV : The dicom study is not compatible with the CTIComputer "+
					"because the Manufacturer field (0x008 0x0070) is ["+manufacturer+"] and not [Siemens/CTI]");
			return false;
		} catch (Throwable e) {
			LOGGER.debug("SUV : The dicom study is not compatible with the CTIComputer "+
					"because the Manufacturer field (0x008 0x0070) is not [Siemens/CTI]", e);
			return false;
		}
	}
	
	@Override
	public SUVComputer createNewComputer(dicomStudy ds) {
		return new SUVComputerCTI(ds);
	}

	/**
	 * Load all data from the dicom header
	 * @return true if all the data have been correctly loaded. 
	 * False otherwise.
	 */
	@Override
	protected boolean loadHeader() {
		// The common fields are loaded by the parent first. If that fails, nothing specific to
		// this computer is read.
		boolean isSuperOk = super.loadHeader();
		if (!isSuperOk) {
			LOGGER.error("SUV : Unable to load common information from the dicom header .");
			return false;
		}

		dicomImage image = dicomStudy.getDicomImage(0);
		dicomHeader header = image.getDicomHeader();

		// load the patient weight
		try {
			// Patient weight is looked up anywhere in the header. The value must come back as a
			// Float; any other type is caught below and makes loading fail.
			dicomTLV pWeightTLV = header.getTLVRecursive(0x101030);
			Object pWeightVR = pWeightTLV.getValueFromVR();
			if ((pWeightTLV == null) || (pWeightVR == null)) {
				LOGGER.error("SUV : Unable to find the patient weight field (0x0010 0x1030).");
				return false;
			}
			patientWeight = ((Float) pWeightVR).floatValue();
		} catch (Throwable e) {
			LOGGER.error("SUV : Unable to find the patient weight field (0x0010 0x1030).", e);
			return false;
		}

		// load the half life
		try {
			List<DicomGroupSubgroup> fieldPath = new ArrayList<DicomGroupSubgroup>();
			// Half life and total dose are read only inside the 0x0054 0x0016 sequence, by
			// explicit path. A missing item throws, and the throw is caught as a load failure.
			fieldPath.add(new DicomGroupSubgroup(0x540016));
			fieldPath.add(new DicomGroupSubgroup(0x181075));
			halfLive = (Float) header.getTLV(fieldPath).getValueFromVR();
		} catch (Throwable e) {
			LOGGER.error("SUV : Unable to found the radionuclide half life field (0x0018 0x1075).", e);
			return false;
		}

		// load the injected dose
		try {
			List<DicomGroupSubgroup> fieldPath = new ArrayList<DicomGroupSubgroup>();
			fieldPath.add(new DicomGroupSubgroup(0x540016));
			fieldPath.add(new DicomGroupSubgroup(0x181074));
			injectedDose = (Float) header.getTLV(fieldPath).getValueFromVR();
		} catch (Throwable e) {
			LOGGER.error("SUV : Unable to found the radionuclide total dose field (0x0018 0x1074).", e);
			return false;
		}

		// load the acquisition time in seconds
		try {
			dicomTLV stratTimeTLV = header.getTLVRecursive(0x80032);
			if (stratTimeTLV == null) {
				LOGGER.error("SUV : Unable to found the acquisition time (0x0008 0x0032).");
				return false;
			}
			// The acquisition time and the start time below are both in seconds of the day, and
			// their difference gives the decay delay.
			startTime = stratTimeTLV.getTimeInSeconds();
		} catch (Throwable e) {
			LOGGER.error("SUV : Unable to found the acquisition time (0x0008 0x0032).", e);
			return false;
		}

		// load the radionuclide start time in seconds
		try {
			List<DicomGroupSubgroup> fieldPath = new ArrayList<DicomGroupSubgroup>();
			fieldPath.add(new DicomGroupSubgroup(0x540016));
			fieldPath.add(new DicomGroupSubgroup(0x181072));
			dicomTLV decayTLV = header.getTLV(fieldPath);
			if (decayTLV == null) {
				LOGGER.error("SUV : Unable to found the radiopharmaceutical start time (0x0018 0x1072).");
				return false;
			}
			decay = decayTLV.getTimeInSeconds();
		} catch (Exception e) {
			LOGGER.error("SUV : Unable to found the radiopharmaceutical start time (0x0018 0x1072).", e);
			return false;
		}
		
        // load the calibration factor
		try {
			dicomTLV calibFactTLV = header.getTLVRecursive(0x541322);
			Object calibFactVR = calibFactTLV.getValueFromVR();
			if ((calibFactTLV == null) || (calibFactVR == null)) {
				LOGGER.error("SUV : Unable to find the dose calibration factor field (0x0054 0x1322).");
				return false;
			}
			calibrationFactor = ((Float) calibFactVR).floatValue();
		} catch (Throwable e) {
			LOGGER.error("SUV : Unable to find the dose calibration factor field (0x0054 0x1322).", e);
			return false;
		}
		
		// The scale factor is computed only after every field has loaded. Any failure above
		// returns before this call.
		computeScaleFactor();
		return true;
	}

	/**
	 * Compute the (suv desired unit) = suvCoef * (cnts unit).
	 * Before invoking this method, all values must be set
	 */
	@Override
	public void computeScaleFactor() {
		// compute the correction factor to apply to the injected dose
		fdgHalfTime = (float) (Math.log(2) / halfLive);
		// The difference is negative when acquisition falls after midnight and the injection
		// before it. One day is then added so the delay stays the elapsed time.
		delay = startTime - decay;
		if (delay < 0) {
			delay += 24L * 60L * 60L;
		}
		// This is the decay constant. With a half life of 6586 s it gives about 1.052e-4 per
		// second, and a 3600 s delay gives a factor of about 0.685.
		correctionFactor = (float) Math.exp(-1.0 * fdgHalfTime * delay);
		// correct the injected dose according to the decay
		dose = (injectedDose * correctionFactor);
		// compute the SUV scale factor
		suvBWScaleFactor = ((calibrationFactor * patientWeight) / conversionFactor) / dose;
		LOGGER.debug("SUVBWScaleFactor (re)computed : " + suvBWScaleFactor);
	}
}
