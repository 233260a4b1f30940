/*
 * Holds the settings of a DICOM file export: a base file name, a value representation code and
 * whether patient identifiers are anonymized, with the remaining parameters handled by the
 * ExportFormat base through setParams. Properties are set by name through setPropertyValue, and an
 * "anonymize" property of "true" installs anonymization info that blanks the accession number,
 * primary identifier and patient name.
 */
package lorratec.om.image;

import com.lorratec.model.core.enums.IdType;

import java.util.Vector;

import lorratec.db.identifier.IssuerManager;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.entity.tmpTool.ExportFormat;
import lorratec.generic.AnonymousInfo;
import lorratec.util.LayoutParsingException;
import lorratec.util.properties.PropertiesException;

public class DicomFileExportFormat extends ExportFormat{

	private String baseFileName="IMG";
	private int representation=1;
	private boolean anonymizePatientId;

	public DicomFileExportFormat(Vector params) throws LayoutParsingException {
		this(params,true);
	}

	public DicomFileExportFormat(Vector params,boolean anonymizePatientId) throws LayoutParsingException {
		setParams(params);
		this.anonymizePatientId=anonymizePatientId;
	}

	@Override
	public void setPropertyValue(String name, Object valueObj) throws PropertiesException {
		String value=valueObj.toString();
		if ("basefilename".equals(name.toLowerCase())) {
		    baseFileName=value;                
		}else if ("representation".equals(name.toLowerCase())) {
			// 0: explicit, 1: implicit
			representation="explicit".equals(value.toLowerCase())?0:1;
		}else if ("anonymize".equals(name.toLowerCase())) {
			// Any other value, including "false", does nothing here; setAnonymousInfo is not
			// called.
			if ("true".equalsIgnoreCase(value))
				createtAnonymimousInfo();
		}else
		throw new PropertiesException(this,name);
	}

	public String getBaseFileName(){
		return baseFileName;
	}

	public int getRepresentation(){
		return representation;
	}

	@Override
	public boolean mustAnonymizePatientId() {
		return anonymizePatientId;
	}

	private void createtAnonymimousInfo() {
		AnonymousInfo anonymizationInfo=new AnonymousInfo();
		anonymizationInfo.setAccessionNumber("");
		anonymizationInfo.setPrimaryIdentifier(new PersonIdentifier(
				IdType.PRIMARY, "", IssuerManager.getInstance()
				.getLocal()));
		anonymizationInfo.setPatientName(null);
		anonymizationInfo.setRemoveAllNonAnonymousInfo(true);
		setAnonymousInfo(anonymizationInfo);
	}
}
