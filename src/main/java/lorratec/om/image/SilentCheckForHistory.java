/*
 * Counts, for each configured search level, how many earlier studies match the current document at
 * that level, without showing any dialog. The constructor parses the semicolon-separated levels
 * and records the reference document's Specific for each level. selectDocsToCompare then groups
 * the candidate documents by study, builds a Specific from a typical document of each study and
 * files the study under every level where it matches. compare, which must run after
 * selectDocsToCompare, turns those groups into one count and one logged message per level.
 */
package lorratec.om.image;

import com.lorratec.core.collection.CollectionsUtils;
import com.lorratec.log.factory.LoggerFactory;

import java.awt.Frame;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.db.DocMMHelper;
import lorratec.db.ElMM;
import lorratec.db.ExamTypeKeyExtractor;
import lorratec.db.IModality;
import lorratec.db.ModalityKeyExtractor;
import lorratec.db.basicElHeader;
import lorratec.entity.tmr.BorneGUI;
import lorratec.generic.SearchCriteriaDefinition;
import lorratec.generic.SearchCriteriaDictionary;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.VectorUtilities;
import lorratec.worklist.WorklistProvider;

/**
 * Silent search of previous docs: for each configured search level, counts the studies whose
 * documents match the current document at that level.
 *
 */
public class SilentCheckForHistory extends CompareWithHistory {
	private static final Logger LOGGER 						= LoggerFactory.getInstance().getDefaultLogger();
	/**
	 * Reference values of the current document, one entry per search level, indexed the same as
	 * propertiesToSearchFor.
	 */
	private Specific[] specifics;
	private String thisStudyIdentification;
	/**
	 * For each level, matching studies keyed by exam descriptor; null until selectDocsToCompare
	 * runs.
	 */
	private Map<String, List<DocMM>>[] docsPerStudyForEachLevel;
	/**
	 * Study counts per level, filled only by compare and null before it runs.
	 */
	private int[] numberAtEachLevel;
		
	/**
	 * Ordered values of the search properties for one level, used as a comparison key; one
	 * position per property that had a value.
	 */
	public static class Specific {
		List values; /* either String or String array values */
		public Specific() {
		}
		public void addValue(String value) {
			if (values == null) {
				values = new Vector();
			}
			values.add(value);
		}
		
		/**
		 * With split set, the string is cut at '_', space and '^', and only tokens longer than
		 * three characters are kept as one array; for example, "ABCD EFG_HIJKL" stores ["ABCD",
		 * "HIJKL"].
		 */
		public void addValue(String string, boolean split) {
			if (split) {
			    StringTokenizer st = new StringTokenizer(string, "_ ^");
			    List<String> values = new Vector<>();
			    while (st.hasMoreTokens()) {
			    	String val = st.nextToken();
			    	if (val.length() > 3) {
				    	values.add(val);
			    	}
			    }
			    addValue(VectorUtilities.toStringArray(values));
			} else {
				addValue(string);
			}
			
		}
		
		public void addValue(String[] value) {
			if (values == null) {
				values = new Vector();
			}
			values.add(value);
		}
		
		/**
		 * Overloads rather than overrides Object.equals. Values are compared position by position:
		 * strings must be exactly equal, while arrays match when any token of one equals any token
		 * of the other, ignoring case. A null argument, null values in the argument or a different
		 * count gives false.
		 */
		public boolean equals(Specific other) {
			if (other == null || other.values == null || (values.size() != other.values.size())) {
				return false;
			} else {
				for (int i = 0; i < values.size(); i++) {
					Object value = values.get(i);
					Object value2 = other.values.get(i);
					if (value instanceof String) {
						if (!value.equals(value2)) {
							return false;
						}
					}
					else if (value instanceof String[]) {
						// at least 1 string 
						boolean equal = false;
						
						for (String valueItem: (String[]) value) {
							for (String valueItem2: (String[]) value2) {
								if (valueItem.equalsIgnoreCase(valueItem2)) {
									equal = true;
									break;}
							}
						}
						if (!equal) {
							return false;
						}
					}				
				}		
				return true;
			}
		}
		
		/**
		 * Applies WorklistProvider.normalizePNSeparations to every string in place, including each
		 * array item, and returns this so it can be chained after building.
		 */
		Specific normalize() {
			for (int v = 0; v < values.size(); v++) {
				Object value = values.get(v);
				if (value instanceof String) {
					 values.set(v, WorklistProvider.normalizePNSeparations((String) value, true, -1, false));
				}
				else if (value instanceof String[]) {
					for (int i = 0; i < ((String[]) value).length; i++) {
						String item = ((String[]) value)[i];
						((String[]) value)[i] = WorklistProvider.normalizePNSeparations(item, true, -1, false);
					}
				}	
			}
			return this;
		}
		
		/**
		 * For values "A" and ["BC","DE"] this gives SPECIFIC ["A", ["BC","DE"]]; each substring
		 * drops the trailing comma, or comma and space, left by the loop.
		 */
		public String toString() {
			String result = "SPECIFIC [";
			for (Object value:values) {
				if (value instanceof String) {
					result += "\"" + value + "\", ";
				}
				else if (value instanceof String[]) {
					result += "[";
					for (String valueItem:(String[]) value) {
						result += "\"" + valueItem + "\","; 
					}
					result = result.substring(0, result.length() - 1);
					result += "], ";
				}
			}	
			return result.substring(0, result.length() - 2) + "]";
		}
	}
	
	SilentCheckForHistory(Frame owner, DocMM docmm) {
		super(owner, docmm);
		// The default defines three levels, from narrowest to broadest: patient key with modality
		// and exam type, patient key with modality, and patient key alone.
		String propertiesToSearchForAsString = //
		thisLorratecApplication.getProperties("history.compare.searchLevels", //
		"study.patient.patientKey,study.modality,study.examType;study.patient.patientKey,study.modality;study.patient.patientKey");
		setPropertiesToSearchFor(propertiesToSearchForAsString);
		// Starts at the last level; with the default setting that is level 2, patient key only.
		setCurrentSearchLevel(getNumberOfSearchLevels() - 1);
		// When the reference frame is a BorneGUI, the reference becomes the first non-particular
		// document of the same study, so the specifics describe the study rather than the document
		// passed in.
		if (thisLorratecApplication.getReferenceFrame() instanceof BorneGUI) {
			BorneGUI bg = ((BorneGUI)thisLorratecApplication.getReferenceFrame());
			List<DocMM> allDocsFromSameStudy = bg.getAllDocsFromSameStudyAs(docmm);
			if (allDocsFromSameStudy != null) {
				List<DocMM> allDocs = DocMMHelper.listNonParticularDocMMsOrAll(allDocsFromSameStudy);
				if (allDocs != null && !allDocs.isEmpty()) {
					docmm = (allDocs).get(0);
				}
			}
		}
		// Must follow setPropertiesToSearchFor, because extractSpecificFromDoc reads
		// propertiesToSearchFor for each level.
		specifics = new Specific[getNumberOfSearchLevels()];
		for (int i = 0; i < specifics.length; i++) {
			specifics[i] = extractSpecificFromDoc(docmm, i);	
		}
		thisStudyIdentification 
					= 
					extractExamDescriptorFromDoc(docmm);
		setSilentMode(true);
	}

	/**
	 * Always returns true and sets the action to COMPARE. It only fills the maps; the counts are
	 * produced later by compare.
	 */
	protected boolean selectDocsToCompare(List<DocMM> documentsToShow, String errorMessage) {
		int numberOfSearchLevels = getNumberOfSearchLevels();
		docsPerStudyForEachLevel										= new HashMap[numberOfSearchLevels];
		/*
		 * Make one map for each search to be done.
		 */		
		for (int i = 0; i < numberOfSearchLevels; i++) {
			docsPerStudyForEachLevel[i] = new HashMap<String, List<DocMM>>();
		}		
		Map<String, List<DocMM>> splittedDocsToShow 					= //
		ElMM.StudyIdentifier.splitListOfDocmmIntoStudies(documentsToShow);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("specifics = " + Arrays.toString(specifics));
		}
		for (String studyKey: splittedDocsToShow.keySet()) {
			List<DocMM> docsOfOneStudy 				= splittedDocsToShow.get(studyKey);
			List<DocMM> nonParticularDocsOfOneStudy = DocMMHelper.listNonParticularDocMMsOrAll(docsOfOneStudy);
			// A study with no document that has an ElMM is logged and skipped at every level.
			DocMM typicalDoc						= DocMMHelper.getFirstDocHavingAnElMM(nonParticularDocsOfOneStudy);
			if (typicalDoc == null) {
				LOGGER.error("Impossible to extract one ElMM out of the documents: " + docsOfOneStudy);
			} else {
				typicalDoc										= new DocMM(typicalDoc);
				// Modality and exam type are set to the most common values across the study's
				// documents, so a single unusual document does not decide the study's match.
				ElMM element									= (ElMM) typicalDoc.getFirstElement();
				((IModality) element).setModality(					//
				CollectionsUtils.getMostCommonValue(nonParticularDocsOfOneStudy, new ModalityKeyExtractor()));
				element.setExamType(								//
				CollectionsUtils.getMostCommonValue(nonParticularDocsOfOneStudy, new ExamTypeKeyExtractor()));
				for (int level = 0; level < numberOfSearchLevels; level++) {
					Specific specific = extractSpecificFromDoc(typicalDoc, level);
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("level = " + level + ", specific = [" + specific + "]");
					}
					// A null specific, from a bad level or an extraction error, never matches.
					if (specific != null && specific.equals(specifics[level])) {
						String examDescriptor = extractExamDescriptorFromDoc(typicalDoc);
						if (examDescriptor != null) {
							// Studies sharing an exam descriptor share one list, so the map size
							// counts distinct descriptors.
							List<DocMM> listForThisStudyAndLevel = docsPerStudyForEachLevel[level].get(examDescriptor);
							if (listForThisStudyAndLevel == null) {
								listForThisStudyAndLevel = new Vector<>();
								docsPerStudyForEachLevel[level].put(examDescriptor, listForThisStudyAndLevel);
							}
							// All documents of the study, including the particular ones filtered
							// out above, are stored.
							listForThisStudyAndLevel.addAll(docsOfOneStudy);
						}
					}
				}
			}
		}
		actionToPerform = HistoryFinder.POSSIBLE_ACTIONS.COMPARE;		
		return true;
	}	

	/**
	 * The ref argument is not read. The level label is the text of the last search field's
	 * criterion, or the level index when no text exists.
	 */
	protected void compare(ElMM ref) {
		String[]	comments					= new String[getNumberOfSearchLevels()];
		numberAtEachLevel						= new int[getNumberOfSearchLevels()];
		for (int level = 0; level < comments.length; level++) {
			SearchCriteriaDefinition def	= SearchCriteriaDictionary.getInstance().getCriteriaDefinition(propertiesToSearchFor[level].getLastSearchFieldId());
			if (def != null && 
				def.getText() != null) {
				comments[level] 			= StringUtilities.formatMessage(Language.translate("{0} studies at level ''{1}''"), new Object[] { getNbStudiesAtLevel(level), def.getText()});
			} else {
				comments[level] 			= StringUtilities.formatMessage(Language.translate("{0} studies at level ''{1}''"), new Object[] { getNbStudiesAtLevel(level), level});
			}
			numberAtEachLevel[level]		= getNbStudiesAtLevel(level);
			LOGGER.info(comments[level]);
		}
	}
		
	/**
	 * Returns -1 for an out-of-range level, 0 for a missing map, and otherwise the number of
	 * distinct exam descriptors; it requires selectDocsToCompare to have run.
	 */
	private int getNbStudiesAtLevel(int level) {
		if (level < 0 || level >= docsPerStudyForEachLevel.length) {
			return -1;
		} else {
			Map<String, List<DocMM>> docsPerStudyForThisLevel = docsPerStudyForEachLevel[level];
			if (docsPerStudyForThisLevel == null) {
				return 0;
			} else {
				return docsPerStudyForThisLevel.size();
			}
		}
	}
	
	/**
	 * Returns null for an invalid level, a null document, a document without elements or any
	 * exception; with no criteria defined for the level it returns an empty Specific.
	 */
	private Specific extractSpecificFromDoc(DocMM docmm, int level) {
		if (level < 0 || level >= getNumberOfSearchLevels()  || docmm == null || docmm.getNumberElements() == 0) {
			return null;
		} else {
			SearchDefinition criteria = propertiesToSearchFor[level];
			basicElHeader bel		= docmm.getFirstElement();
			Specific specific 		= new Specific();
			if (criteria == null) {
				return specific;
			}
			try {
				for (int i = 0; i < criteria.getNumberOfFields(); i++) {
					int[] criterion = criteria.getPropertyDefinition(i);
					Object propertyValue = bel.getPropertyValue(criterion, 0);
					// property 4976 is ignored; values of property 112 are compared word by word
					if (propertyValue != null && criterion[criterion.length-1] != 4976) {
						specific.addValue(propertyValue.toString(), criterion[criterion.length-1] == 112);	
					}
				}
				return specific.normalize();
			} catch (Throwable e) {
				LOGGER.error("impossible to find the specific for doc " + docmm, e);
				return null;
			}
		}		
	}
	
	/**
	 * Returns null unless the first element is an ElMM; the study discriminator key it returns is
	 * what groups documents by study in the level maps.
	 */
	public static String extractExamDescriptorFromDoc(DocMM docmm) {
		
		if (docmm == null || docmm.getFirstElement()== null || !(docmm.getFirstElement() instanceof ElMM)) {
			return null;
		} else {
			ElMM element = (ElMM) docmm.getFirstElement();
			ElMM.StudyIdentifier studyIdentifier = new ElMM.StudyIdentifier(element);
			return studyIdentifier.getStudyDiscriminatorKey();
		}		
	}
	
	int[] getNumberOfStudiesForEachLevel() {
		return numberAtEachLevel;
	}
	
	/**
	 * Returns the field itself, so callers share the same maps.
	 */
	Map<String, List<DocMM>>[] getDocumentsFound() {
		return docsPerStudyForEachLevel;
	}
}
