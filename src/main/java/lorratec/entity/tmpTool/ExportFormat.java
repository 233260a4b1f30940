package lorratec.entity.tmpTool;

import java.util.Vector;

import lorratec.generic.AnonymousInfo;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.export.ExportOverlayDictionary;
import lorratec.om.image.export.ExportOverlayDictionaryXmlFactory;
import lorratec.util.LayoutParsingException;
import lorratec.util.couple;
import lorratec.util.properties.ISettableProperties;
import lorratec.util.properties.PropertiesException;

/**
 * Class that represents the format in which an exportable element will be exported.
 */
public abstract class ExportFormat implements ISettableProperties {
	/**
	 * Null means no anonymization; see mustBeAnonymized().
	 */
	private AnonymousInfo anonymousInfo = null;
    /**
     * Shared by every format instance and loaded at most once per JVM.
     */
    protected static ExportOverlayDictionary overlayDictionary = null;
    protected static boolean isOverlayDictionaryInitialized = false;
	
	public ExportFormat() {
		// Every construction tries to load the shared dictionary; only the first successful load
		// does any work.
		initOverlayDictionary();
	}
	
	/**
	 * Sets several properties for this instance.
	 * 
	 * @param params
	 *            the key-value pairs that specify the properties to be set
	 * @throws LayoutParsingException
	 *             if setting one of the properties failed
	 */
	public void setParams(Vector params) throws LayoutParsingException {
		if (params != null) {
			for (int i = 0; i < params.size(); i++) {
				// Each entry must be a couple of two Strings (name, value); any other type fails
				// with ClassCastException.
				couple paramNameAndValue = (couple) params.elementAt(i);
				String name = (String) paramNameAndValue.getFirst();
				String value = (String) paramNameAndValue.getSecond();
				try {
					// Names are lower-cased, so property names in layouts are case-insensitive.
					this.setPropertyValue(name.toLowerCase(), value);
				} catch (PropertiesException e) {
					// The first failing property stops the loop; properties set before it stay
					// set.
					throw new LayoutParsingException(e, e.getMessage());
				}
			}
		}
	}
	
	public AnonymousInfo getAnonymousInfo() {
		return anonymousInfo;
	}
	public void setAnonymousInfo(AnonymousInfo anonymousInfo) {
		this.anonymousInfo = anonymousInfo;
	}
	
	/**
	 * @return true if and only if this export format has an AnonymousInfo
	 * associated with it.
	 * @see #getAnonymousInfo()
	 * @see #setAnonymousInfo(AnonymousInfo)
	 */
	public boolean mustBeAnonymized() {
		return anonymousInfo != null;
	}
	
	/**
	 * @see lorratec.om.image.DicomFileExportFormat#mustAnonymizePatientId() 
	 */
	public boolean mustAnonymizePatientId() {
	    //assume for the non-DICOM lorratec formats that patient ids must
	    //always be anonymized
	    return true;
	}
	
	/**
	 * The flag is set only after a load, so a missing or empty "hiddenRegionsFile" leaves it false
	 * and the load is retried on the next construction. The check is unsynchronized.
	 */
	protected void initOverlayDictionary() {
		if(!isOverlayDictionaryInitialized) {
			String fileName = thisLorratecApplication.getProperties("hiddenRegionsFile");
			if(fileName == null || fileName.isEmpty())
				return;
			overlayDictionary = ExportOverlayDictionaryXmlFactory.loadDictionary(fileName);
			isOverlayDictionaryInitialized = true;
		}
	}
	
	public ExportOverlayDictionary getOverlayDictionary() {
		// Null when no "hiddenRegionsFile" property is configured.
		return overlayDictionary;
	}
}
