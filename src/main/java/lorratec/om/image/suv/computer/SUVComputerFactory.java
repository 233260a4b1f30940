package lorratec.om.image.suv.computer;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

import lorratec.om.image.dicomStudy;
import lorratec.om.image.suv.SUVParameters;

/**
 * Factory used to build {@link SUVComputer} 
 * based on the characteristic of the dicom study
 */
public final class SUVComputerFactory {

	/**
	 * Logger
	 */
	public static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE);

	/**
	 * List of computers
	 */
	public static List<SUVComputer> computers = new ArrayList<SUVComputer>();

	/**
	 * Instantiate the different computers
	 */
	static {
		// Create a compute able to compute with the BQML unit
		computers.add(new SUVComputerBQML());
		// Create a compute able to compute with the CNTS unit
		computers.add(new SUVComputerCNTS());
		// Create a compute able to compute with the GML unit
		computers.add(new SUVComputerGML());
		// Create a compute able to compute Siemens/CTI studies
		computers.add(new SUVComputerCTI());
	}
	
	/**
	 * @param ds dicom study
	 * @return The compatible suv computer according to the provide dicom study
	 * or null.
	 * The null returning case is :
	 * <ul>
	 * <li>the SUV module is not enabled
	 * <li>the manufacturer model is not allowed
	 * <li>a null dicom study
	 * <li>no suv computer or more than one suv computer is compatible with the dicom study
	 * </ul>
	 */
	public static SUVComputer getSUVComputer(dicomStudy ds) {
		// Null is returned when the module is disabled, the model is not allowed, the study is
		// null, or zero or several computers match.
		SUVComputer computer = null;
		
		if (!SUVParameters.isSUVEnabled()) {
			LOGGER.error("SUV : The SUV module is not enabled. Check the related permission!");
			return null;
		}
		
		if (ds != null) {
			// check the manufacturer model
			String modelName = ds.getManufacturerModelName();
			// The model check runs before any computer is tried. A rejected model returns null
			// immediately.
			if (!SUVParameters.checkSUVManufacturerModel(modelName)) {
				LOGGER.error("SUV : The manufacturer model ["+modelName+"] is not allowed.");
				return null;
			}
			// check the compatible SUV computers
			for (SUVComputer cmp : computers) {
				// Each shared prototype is tested in order. Null entries in the list are skipped.
				if ((cmp == null) || !cmp.isCompatible(ds)) continue;
				if (computer == null) {
					computer = cmp;
				} else {
					LOGGER.error("SUV : More than one SUV computer are compatible" +
							" with the provide dicom study ["+computer.getName()+"]" +
							" & ["+cmp.getName()+"].");
					// If two computers match, the result is ambiguous. Null is returned rather
					// than the first match.
					computer = null;
					break;
				}
			}
		} else {
			LOGGER.warn("SUV : Unable to find a SUV computer compatible because the dicom study is null!");
		}
		
		if (computer != null) {
			LOGGER.debug("SUV : The dicom study is compatible with the "+computer.getName()+" computer.");
			// A fresh instance bound to the study is returned, so the shared prototype in the list
			// never holds a study.
			return computer.createNewComputer(ds);
		}
		
		LOGGER.debug("SUV : Unable to find a SUV computer compatible with the dicom study.");
		return null;
	}
}
