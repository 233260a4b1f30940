/*
 * Turns each ElMM element of a newly inserted document into a worklist object and exports it as an
 * HL7 structure. handleInserted copies the patient name, identifiers, birth date, sex and birth
 * place, the accession number, the description and the orientation into a WkObject, substituting
 * placeholders where data is missing. It then calls createHL7FromWkO, which relies on the thedoc
 * field that handleInserted has just set. The export path and institution ID come from the
 * constructor or handleParameters, where only non-empty values replace earlier ones. Without an
 * export path, nothing is exported.
 */
package telvetro.epr.hl7;

import java.io.File;

import lorratec.db.ElMM;
import lorratec.db.basicElHeader;
import lorratec.db.identifier.IssuerManager;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.db.util_2;
import lorratec.om.InsertListener;
import lorratec.om.dm;
import lorratec.util.LorratecProperties;
import lorratec.util.VectorUtilities;
import lorratec.worklist.WkObject;
import lorratec.worklist.WorklistProvider;

/**
 * Insert listener that exports an HL7 structure for each ElMM of an inserted document.
 */
public class HL7InsertListener implements InsertListener {
	String exportPath = null;
	LorratecProperties prop = null;
	public dm thedoc = null;
	/**
	 * Default institution ID, used unless the constructor or the eprInstitutionId property
	 * supplies a non-empty value.
	 */
	String institutionID="51656";


	public HL7InsertListener() {
		super();
	}

	/**
	 * @param exportPath
	 * @param institutionId
	 */
	public HL7InsertListener(String exportPath,String institutionId) {
		super();
		if (institutionId!=null && !institutionId.isEmpty())
			institutionID=institutionId;
		if (exportPath!=null && !exportPath.isEmpty())
			this.exportPath=exportPath;
	}

	/**
	 * @see lorratec.om.InsertListener#handleParameters(lorratec.util.LorratecProperties)
	 */
	@Override
	public boolean handleParameters(LorratecProperties propP) {
		// A missing or empty exportPath or eprInstitutionId property leaves the earlier value in
		// place.
		prop=propP;
		String property = propP.getProperty("exportPath");
		if (property != null && ! property.isEmpty())
			exportPath = property;
		
		String inst = prop.getProperty("eprInstitutionId");
		if (inst!=null && !inst.isEmpty())
			institutionID=inst;
		return true;
	}

	/**
	 * @see lorratec.om.InsertListener#handleInserted(java.lang.String)
	 */
	@Override
	public boolean handleInserted(String id) {
		return true;
	}

	/**
	 * @see lorratec.om.InsertListener#handleInserted(lorratec.om.dm)
	 */
	@Override
	public boolean handleInserted(dm theDocument) {
		if (theDocument==null)
			return false;
		if (exportPath==null)
		{
			//No export path configured
			return false;
		}
	
		// Stored in a field because createHL7FromWkO reads the document and its ID from it instead
		// of taking them as parameters.
		thedoc = theDocument;
		for(basicElHeader bel : theDocument.getElementsVector()){
			if (bel instanceof ElMM){

				ElMM elmm = ((ElMM)bel);
				WkObject wko = new WkObject();
				// With no patient at all, the name becomes "unknown" and the patient ID becomes
				// "00000".
				if (elmm.getPatient() != null) {
					if (elmm.getPatient().getName() != null) 
						wko.setPatientName(elmm.getPatient().getName());
					else wko.setPatientName("unknown"); //we set to unknown
					// A patient without identifiers gets a temporary identifier from
					// IssuerManager, so the worklist object always carries identifiers.
					if (elmm.getPatient().getPersonIdentifiers()!=null)
						wko.setPersonIdentifiers(elmm.getPatient().getPersonIdentifiers());
					else wko.setPersonIdentifiers(new PersonIdentifiers(new PersonIdentifier(IssuerManager.createTemporaryId(elmm.getPatient()))));
					if(elmm.getPatient().getBirthDate()!=null)
						wko.setPatientBirthdate(util_2.getShortStringFromDateCalendar(elmm.getPatient().getBirthDate(), 0));
					if (elmm.getPatient().getSex()!=null)
						wko.setPatientSex(elmm.getPatient().getSex());
					if(elmm.getPatient().getBirthPlace()!=null)
						wko.setPatientBirthPlace(elmm.getPatient().getBirthPlace());
				}
				else{
					wko.setPatientName("unknown");
					wko.setPatientId("00000");
				}

				// The exam index serves as the accession number, with "00000" used when it is
				// missing.
				if (elmm.getExamIndex() != null) 
					wko.setAccessionNumber(elmm.getExamIndex());  
				else wko.setAccessionNumber("00000");

				// The description comes from the document name after normalizePNSeparations is
				// applied.
				wko.setDescription(WorklistProvider.normalizePNSeparations(theDocument.getName(),false,-1,false));
				wko.setExamOrientation(elmm.getExamOrientation());

				// The export result is ignored, so handleInserted returns true even if
				// exportStructure fails.
				createHL7FromWkO(wko);
			}//if is elmm
		}//for each element

		return true;
	}

	public String findAName(String export, String orig){
		// Returns the first unused name of the form export/orig.N.lorratec, counting N from 0; for
		// example, if orig.0.lorratec exists, orig.1.lorratec is returned.
		String nameOfTheFile =  export + File.separator+orig;
		int counter = 0;
		boolean exit = false;
		String current = null;
		File f = null;
		while (!exit){
			current = nameOfTheFile + "." + counter + ".lorratec";
			f = new File(current);
			if (!f.exists()) {
				exit = true;break;
			}
			counter ++;
		}
		return current;

	}

	public boolean createHL7FromWkO(WkObject wko){		
		// Reports success when exportStructure returns non-null. It passes the export path, a
		// vector holding the current document ID, the document itself, the institution ID and a
		// fixed label. thedoc must already be set by handleInserted.
		return wko.exportStructure(0,exportPath, VectorUtilities.newVector(thedoc.getId()),thedoc,institutionID,"MBV-MBV")!=null;	
	}
}
