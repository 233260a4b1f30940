/*
 * Builds once, and then serves, the fixed set of column definitions that the browser can show for
 * patients, studies and series. The first getInstance call creates the single instance, and its
 * constructor fills a HashSet through buildDictionary. One entry comes from secondaryIdentifier:
 * its name and label depend on IssuerManager state and a stored issuer property, and building it
 * may save that property. getBrowserConfigurableProperties filters the set by view and advanced
 * mode. getBrowserPropertyDefinition first normalises the date suffix of a raw parameter name,
 * then returns the matching definition.
 */
package lorratec.generic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.util.StringUtils;

import lorratec.db.identifier.Issuer;
import lorratec.db.identifier.IssuerManager;
import lorratec.util.Language;
import lorratec.util.thisLorratecApplicationCommon;

/** The dictionary of the fields of the browser. <br>
 * It comprises the default field names and the labels associated */
public final class BrowserConfigurablePropertyDictionary {
	
	/**
	 * Created lazily by getInstance and never reset, so the labels stay translated in the language
	 * active at first use, and the issuer-dependent entry keeps its first-built form.
	 */
	private static BrowserConfigurablePropertyDictionary instance;
	
	/**
	 * Filled only in the constructor. Being a HashSet, it has no defined iteration order, so the
	 * lists returned below do not follow the order in which entries are added.
	 */
	private Set<BrowserConfigurablePropertyDefinition> dictionary;

	/** Singleton method 
	 * @return unique instance of this class*/
	public static BrowserConfigurablePropertyDictionary getInstance() {
		// Null only before the first call; every later call returns the same instance.
		if (instance == null) {
			instance = new BrowserConfigurablePropertyDictionary();
		}
		return instance;
	}
	
	/** Singleton constructor */
	private BrowserConfigurablePropertyDictionary() {
		// The set must exist before buildDictionary runs, since every add call goes through this
		// field.
		dictionary = new HashSet<BrowserConfigurablePropertyDefinition>();
		buildDictionary();
	}
	
	/** Get properties available
	 * @param typeProperty type of properties requested
	 * @param advancedMode if properties concerned are those used only in advanced mode 
	 * @return a list of properties definition available*/
	public List<BrowserConfigurablePropertyDefinition> getBrowserConfigurableProperties(BrowserConfigurablePropertyDefinition.TypeBrowserConfigurableProperty typeProperty, boolean advancedMode) {
		// A property is kept when it is visible in the requested view and its advanced flag equals
		// advancedMode. So a property visible in the study view appears in exactly one of the two
		// STUDY lists, never both.
		List<BrowserConfigurablePropertyDefinition> browserProperties = new ArrayList<BrowserConfigurablePropertyDefinition>();
		for (BrowserConfigurablePropertyDefinition property : dictionary) {
			// A null typeProperty makes this switch throw NullPointerException on the first
			// element, and the set is never empty after construction.
			switch (typeProperty) {
				case SERIE:
					// The ternary is the same test as property.isAdvancedMode() == advancedMode.
					if (property.isVisibleInSerieView() && (advancedMode ? property.isAdvancedMode() : (!property.isAdvancedMode()))) {
						browserProperties.add(property);
					}
					break;
				case STUDY:
					if (property.isVisibleInStudyView() && (advancedMode ? property.isAdvancedMode() : (!property.isAdvancedMode()))) {
						browserProperties.add(property);
					}
					break;	
				case PATIENT:
					if (property.isVisibleInPatientView() && (advancedMode ? property.isAdvancedMode() : (!property.isAdvancedMode()))) {
						browserProperties.add(property);
					}
					break;
			}
		}
		// A new list is built on each call, so callers may change it without touching the
		// dictionary.
		return browserProperties;
	}
	
	/** Get properties definition from a string
	 * @param propertyName property name - default parameter
	 * @return a Property definition matching propertyName*/
	public BrowserConfigurablePropertyDefinition getBrowserPropertyDefinition(String propertyName) {
		// Returns null when nothing matches. propertyName must be non-null, because endsWith is
		// called on it inside the loop.
		for (BrowserConfigurablePropertyDefinition property : dictionary) {
			// The suffix rewrite sits inside the loop but only changes the name on the first pass,
			// because every rewritten name ends with datetimeLocal and no test matches again.
			// Example: study.acquisitionDate hits the last branch and becomes
			// study.acquisitionDate.datetimeLocal, the name of the Acquisition date entry.
			if (propertyName.endsWith("datetime")) {
				propertyName = propertyName.replace("datetime", "datetimeLocal");
			} else if (propertyName.endsWith("dateTime")) {
				propertyName = propertyName.replace("dateTime", "datetimeLocal");
			} else if (propertyName.endsWith(".date")) {
				propertyName = propertyName.replace(".date", ".datetimeLocal");
			} else if (propertyName.endsWith("acquisitionDate") || propertyName.endsWith("creationDate") || propertyName.endsWith("reportdate") || propertyName.endsWith("studydate")) {
				propertyName = propertyName + ".datetimeLocal";
			}
			// The suffix tests above are case-sensitive but this comparison is not, so
			// STUDY.STUDYDATE.DATETIMELOCAL passes through unchanged and still matches the Study
			// date entry.
			if (property.getDefaultParameterName().equalsIgnoreCase(propertyName)) {
				return property;
			}
		}
		return null;
	}

	/** Build the definition of the secondary identifier property<br>If IssuerManager is local or not initialised yet, the plain other patient id is used; otherwise the issuer is taken from the properties file, or from the global issuer of IssuerManager if none is configured
	 * @return property definition of the secondary id*/
	private BrowserConfigurablePropertyDefinition secondaryIdentifier() {
		// This label is used by every branch except the one that finds the configured issuer.
		String name = Language.translate("Global patient ID");
		// Parameter name for every non-local, initialised case, whether or not an issuer was
		// found.
		String parametersName = "study.patient.otherpatientid.issuer.oid";
		IssuerManager issuerManager = IssuerManager.getInstance();
		// In local mode, or while IssuerManager is not yet initialised, the issuer lookup and the
		// stored property are skipped entirely.
		if ((issuerManager.localInstance) || (!issuerManager.initialisationDone)) {
			return new BrowserConfigurablePropertyDefinition("study.patient.otherpatientid", name, true, false, false, true);
		} else {
			String properties = thisLorratecApplicationCommon.getProperties("browser.other.identifier.issuer.oid");
			// The stored value is passed as all three Issuer arguments, so the lookup runs even
			// when the value is empty. Its result is used only when the value is non-empty.
			Issuer issuer = issuerManager.findIssuer(new Issuer(properties, properties, properties));
			// Only a configured value together with a known issuer replaces the generic label with
			// the issuer's display form.
			if ((!StringUtils.isEmpty(properties)) && (issuer != null)) {
				name = "Identifier " + Issuer.displayedForGui(issuer);
				return new BrowserConfigurablePropertyDefinition(parametersName, name, true, false, false, true);
			} else {
				// When nothing is configured but a global issuer exists, its oid is stored and
				// saved to the user parameters. The entry built now still keeps the generic label.
				// A configured value with no matching issuer is left as it is.
				if ((StringUtils.isEmpty(properties)) && (issuerManager.getGlobal() != null)) {
					properties = issuerManager.getGlobal().oid;
					thisLorratecApplicationCommon.setProperty("browser.other.identifier.issuer.oid",properties);
					thisLorratecApplication.saveUserParameters(null, Arrays.asList("browser.other.identifier.issuer.oid"));					
				}
				// Reached when the configured issuer is unknown, or when none is configured, with
				// or without a global issuer.
				return new BrowserConfigurablePropertyDefinition(parametersName, name, true, false, false, true);
			}
		}
	}
	
	/** Initialise the list of the fields of the browser with a list of Property Definition */
	private void buildDictionary() {
		// Default base field for screen display
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.patient.name", Language.translate("Patient name"),true,true,true, false));
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.patient.id", Language.translate("Patient ID"),true,true,true, false));
		// Date columns are stored under names ending in .datetimeLocal, the form that
		// getBrowserPropertyDefinition rewrites raw date names into.
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.patient.birthdate.datetimeLocal", Language.translate("Patient birth date"),true,true,true, false));
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.patientLastExamDate.datetimeLocal", Language.translate("Last exam"),true,false,false, false));
		// Shares its translated label with study.reportstatus below. Lookups go by parameter name,
		// so the two are told apart only by name.
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.reportstatusshort", Language.translate("Report status"),true,true,true, false));
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.patient.sex", Language.translate("Sex"),true,true,true, false));
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.patient.birthplace", Language.translate("Patient birth place"),true,false,false, false));
		// Built by secondaryIdentifier, whose name and label depend on IssuerManager state.
		// Building it may save a user parameter.
		dictionary.add(secondaryIdentifier());
		// Same flag pattern as the secondary identifier entry: true, false, false, true.
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.patient.patientKey", Language.translate("Patient identification key"),true,false,false, true));
		// acquisitionDate is one of the suffixes tested in getBrowserPropertyDefinition, so a raw
		// study.acquisitionDate resolves to this entry.
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.acquisitionDate.datetimeLocal", Language.translate("Acquisition date"),false,true,true, false));
		// A raw study.creationDate gains the .datetimeLocal suffix in getBrowserPropertyDefinition
		// and resolves here.
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.creationDate.datetimeLocal", Language.translate("Creation date"),false,true,true, false));
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.examindex", Language.translate("Study ID"),false,true,true, false));
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.examorientation", Language.translate("Study orientation"),false,true,true, false));
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.examtype", Language.translate("Study type"),false,true,true, false));
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.modality", Language.translate("Modality"),false,true,true, false));
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.orderingphysician", Language.translate("Ord. physician"),false,true,true, false));
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.performingphysician", Language.translate("Perf. physician"),false,true,true, false));
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.publishingstatus", Language.translate("Publishing status"),false,true,true, false));
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.reportcomment", Language.translate("Report comment"),false,true,true, false));
		// A raw study.reportdate is extended to this name by getBrowserPropertyDefinition.
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.reportdate.datetimeLocal", Language.translate("Report date"),false,true,true, false));
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.reportdoctor", Language.translate("Report doctor"),false,true,true, false));
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.reportstatus", Language.translate("Report status"),false,true,true, false));
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.studyrequestnumber", Language.translate("Request number"),false,true,true, false));
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.room", Language.translate("Room"),false,true,true, false));
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.studyiuid", Language.translate("Study UID"),false,true,true, false));
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.site", Language.translate("Site"),false,true,true, false));
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.studydescription", Language.translate("Study description"),false,true,true, false));
		// This entry and the next differ from the surrounding study columns only in the last flag.
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.manufacturermodelname", Language.translate("Manufacturer model"),false,true,true, true));
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.dicomstudyid", Language.translate("Specific DICOM Study ID field"),false,true,true,true));
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.indexname", Language.translate("Incidence"),false,true,true, false));
		// Base field for serie display
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.serverLocal", Language.translate("Server/Local"),false,false,true, false));
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.description", Language.translate("Description"),false,false,true, false));
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.nbimages", Language.translate("Nb images"),false,false,true, false));
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.seriesdescription", Language.translate("Series description"),false,false,true, false));
		// A raw study.studydate gains the .datetimeLocal suffix in getBrowserPropertyDefinition
		// and resolves to this entry.
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.studydate.datetimeLocal", Language.translate("Study date"),false,false,true, false));
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.technician", Language.translate("Technician"),false,false,true, false));
		// i) Images
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.seriesnumber", Language.translate("Series number"),false,false,true, false));
		// ii) serie and image
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.compressionversion", Language.translate("Compression version"),false,false,true, true));
		// Like compressionversion above, this entry and every later one set the last flag.
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.elementstatus", Language.translate("Element status"),false,false,true, true));
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.elementtype", Language.translate("Element type"),false,false,true, true));
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.filtername", Language.translate("Filter name"),false,false,true, true));		
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.photometricinterpretation", Language.translate("Photometric interpretation"),false,false,true, true));
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.recipients", Language.translate("Recipients"),false,false,true, true));
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.seriesiuid", Language.translate("Series UID"),false,false,true, true));
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.urlbackup", Language.translate("Backup url"),false,false,true, true));
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.url", Language.translate("Url"),false,false,true, true));
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.xsize", Language.translate("x size"),false,false,true, true));
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.ysize", Language.translate("y size"),false,false,true, true));
		// study.id is distinct from study.patient.id near the top. The lookup compares whole
		// names, so neither shadows the other.
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.id", Language.translate("Document ID"),false,false,true, true));
		// iv) big
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.dicomheadersize.kbytes", Language.translate("Dicom header size (kBytes)"),false,false,true, true));
		// The unit is part of the parameter name, so exam size in megabytes and exam size in xyz
		// are two separate columns.
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.examsize.mbytes", Language.translate("Exam size (MBytes)"),false,false,true, true));
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.examsize.xyz", Language.translate("Exam size (xyz)"),false,false,true, true));
		// v) serie only
		dictionary.add(new BrowserConfigurablePropertyDefinition("study.bitsstored", Language.translate("Bits stored"),false,false,true, true));
	}
}
