package lorratec.om.image.suv.computer;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import org.slf4j.Logger;

import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;

/**
 * SUVComputer based on the GML unit,
 * where pixel values are already given in g/ml.
 */
public class SUVComputerGML extends SUVComputer {
	
	/**
	 * Logger
	 */
	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE);

	/**
	 * Default constructor
	 */
	public SUVComputerGML() {
		name = "GML";
	}

	/**
	 * Constructor bound to a dicom study
	 * @param ds
	 */
	public SUVComputerGML(dicomStudy ds) {
		this();
		setDicomStudy(ds);
	}

	/* (non-Javadoc)
	 * @see lorratec.om.image.suv.computer.SUVComputer#isCompatible(lorratec.om.image.dicomStudy)
	 */
	@Override
	public boolean isCompatible (dicomStudy ds) {
		if (!super.isCompatible(ds)) {
			return false;
		}
		// Only the first image's header decides compatibility.
		dicomImage image = ds.getDicomImage(0);
		dicomHeader header = image.getDicomHeader();
		// check the Units TAG value 0x0054 0x1001
		try {
			String units = header.getTLVRecursive(0x54_1001).getValueAsString();
			// The match is case-insensitive. A null value is treated as not compatible.
			if ((units != null) && "GML".equalsIgnoreCase(units)) {
				return true;
			} else {
				LOGGER.debug("SUV : The dicom study is not compatible with the GMLComputer "+
						"because the Units field (0x0054 0x1001) is ["+units+"] and not [GML]");
				return false;
			}
		} catch (Throwable e) {
			// Any failure to read Units, such as a missing tag, means not compatible. Nothing is
			// logged in that case.
			return false;
		}
	}
	
	@Override
	public SUVComputer createNewComputer(dicomStudy ds) {
		return new SUVComputerGML(ds);
	}

	/**
	 * Load all data from the dicom header
	 * @return true if all the data have been correctly loaded. 
	 * False otherwise.
	 */
	@Override
	protected boolean loadHeader() {
		boolean isSuperOk = super.loadHeader();
		if (!isSuperOk) {
			LOGGER.error("SUV : Unable to load common information from the dicom header .");
			return false;
		}

		// Pixel values are already in g/ml, so the scale factor is always 1.
		suvBWScaleFactor = 1.0F;
		return true;
	}

	/**
	 * Nothing to compute: the scale factor is set when loading the header.
	 */
	@Override
	public void computeScaleFactor() {
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("SUVComputerGML(");
		sb.append("suvBWScaleFactor=").append(suvBWScaleFactor);
		sb.append(").");
		return sb.toString();
	}
}
