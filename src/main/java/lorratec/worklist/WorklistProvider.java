/*
 * Matches incoming medical files and worklist entries against the worklist entries that a concrete
 * provider supplies, and normalises person-name strings for those comparisons. Subclasses report
 * readiness and run the three queries declared at the end; getProvider picks the provider instance
 * from the storer or database-client side and keeps it in a static field. compareAndMatch does
 * strict matching: it collects normalised file values per filter property, narrows candidates by
 * identity and dates, and returns the first candidate agreeing on every property. The
 * findNearlyMatchingWk overloads rank loosely matching candidates into ordered buckets, and the
 * string helpers apply one separator and case convention throughout.
 */
package lorratec.worklist;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.identifier.PersonIdentifiers;
import lorratec.db.util_2;
import lorratec.entity.tmaa.Filter;
import lorratec.entity.tmaa.FilterInstance;
import lorratec.entity.tmaa.tmaa;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.MedicalFile;
import lorratec.om.image.dicomFile;
import lorratec.util.DateUtilities;
import lorratec.util.LevenshteinDistanceMetric;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecProperties;
import lorratec.util.VectorUtilities;
import lorratec.util.properties.PropertiesException;
import lorratec.util.properties.PropertiesObjects;

public abstract class WorklistProvider {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger() ;
	private static final Logger WORKLIST_ASSOCIATIONS_LOGGER= LoggerFactory.getInstance().getLogger(LoggerCategory.TM_WORKLIST_ASSOCIATIONS );
	private static final Logger WORKLIST_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_WORKLIST);

	/**
	 * Gate handed out by getTrafficLight; it synchronises on the anonymous light object itself,
	 * not on the provider, and reports green only while the subclass's isReady returns true.
	 */
	private tmaa.TrafficLight trafficLight = new tmaa.TrafficLight()
	{
		@Override
		public Object getSynchronizationObject() {
			return this;
		}

		@Override
		public boolean isGreen() {
			return isReady() ;
		}
	};
	/**
	 * Reassigned on each getProvider call; supressAccentAndLower reads lengthLimitation through
	 * this field, so getProvider must have stored a non-null provider before that helper is used.
	 */
	private static WorklistProvider provider = null;
	/**
	 * Maximum number of compared characters for name matching and normalisation; the default -1
	 * means whole values are compared and nothing is truncated.
	 */
	private int lengthLimitation = thisLorratecApplication.getIntProperty( "lengthLimitation", -1 );
	/**
	 * Window in milliseconds between a candidate's study time and the reference study time,
	 * converted from hours: the default 120 hours gives 120 × 3600 × 1000 = 432,000,000 ms. Set to
	 * -1 when the reference entity is not a tmaa, which disables the window check in
	 * findNearlyMatchingWk.
	 */
	protected long wkDateValidity = thisLorratecApplication.getReferenceEntity() instanceof tmaa ? thisLorratecApplication.getLongProperty( "worklistDateValidity", 120L ) * 3600L * 1000L : -1L ;

	/**
	 * Returns null when worklists are disabled, or when this application is the storer and no
	 * WkManager exists; otherwise the storer side's provider or the database client's provider.
	 */
	public static WorklistProvider getProvider() {
		if (!WorklistListener.isWorklistEnabled()) return null;
		if(WorklistStorer.isThisApplicationStorer())
			provider = (WkManager.getWkManager()==null) ? null : WkManager.getWkManager().getProvider();
		else
		provider = WorklistDbClient.getInstance().getProvider();
		return provider;
	}

	/**
	 * Drives the traffic light: the light is green only while this returns true.
	 */
	protected abstract boolean isReady();
	public tmaa.TrafficLight getTrafficLight()
	{
		return trafficLight;
	}

	/**
	 * Strips one leading "U" from the patient ID, but only when characters follow it, so "U123"
	 * becomes "123" while a bare "U" is left as is.
	 */
	private void removeEmergencyTag( WkObject wko ) {
		String pid = wko.getPatientId();
		if( pid != null && pid.startsWith( "U" ) && pid.length() > 1 )
			wko.setPatientId( pid.substring( 1 ) );
	}

	private void removeEmergencyTag( WkObjectSerialize wko ) {
		String pid = wko.getPatientId();
		if( pid != null && pid.startsWith( "U" ) && pid.length() > 1 )
			wko.setPatientId( pid.substring( 1 ) );
	}

	 /**
	  * Validates a comma-separated definition string by running each parsed definition through
	  * getWorklistCheckField; any Throwable becomes an IllegalArgumentException quoting the
	  * matching readable entry, so both parsed lists must line up index by index.
	  */
	 public static void checkPropertiesValididy( String propertiesStringDef ) throws IllegalArgumentException {
		 List<int[]> propertiesDefinition = PropertiesObjects.getPropertiesFromList( propertiesStringDef, 3 );
		 List<String> readableProperties = LorratecProperties.parseListProperty( propertiesStringDef, "," );
		 for( int i = 0; i < propertiesDefinition.size(); i++ ) {
			 int[] propertyDefinition = propertiesDefinition.get( i );
			 try {
				getWorklistCheckField(propertyDefinition);
			} catch (Throwable t) {
				throw new IllegalArgumentException( "Property definition [" + readableProperties.get( i ) + "] is not valid" );
			}
		 }
	}

	// Throws a PropertiesException for unsupported property descriptions
	public static Integer getWorklistCheckField( int[] propertyDescription ) throws PropertiesException {
		// An empty description maps to -1 rather than failing.
		int position = 0;
		if( position == propertyDescription.length )
			return -1 ;
		// A leading 3 is skipped and the next code decides the field; a description holding only 3
		// is rejected.
		if( propertyDescription[position] == 3 ) {
			position++;
			if( position >= propertyDescription.length )
				throw new PropertiesException("MedicalFile", propertyDescription);
		}
		// Worked example: {3, 106, 100} skips the 3, enters case 106, reads 100 and returns 7;
		// {106, 101} returns 6, and {3, 164} returns 5.
		switch( propertyDescription[position] ) {
			case 105 :
			case 164 :
				return 5;
			case 106 :
				position++;
				switch (propertyDescription[position]) {
					case 100:
						return 7;
					case 101:
						return 6;
					default:
						throw new PropertiesException("MedicalFile.patient", propertyDescription) ;
				}
			case 107 :
				return 9;
			case 111 :
				return 13;
			default :
				throw new PropertiesException("medicalFile", propertyDescription) ;
		}
	}

	/**
	 * Strict association: returns the first candidate whose values agree with the file on every
	 * property of the filter's worklist check content, or null when none agrees or anything
	 * throws. When partialList is true and this application is the storer, the caller's candidate
	 * list is used unchanged; otherwise it is replaced by a fresh filterMatchingWorklists query.
	 */
	public WkObject compareAndMatch( MedicalFile df,
									 Filter thisFilter,
											  List<WkObject> wkObjectsToAnalyse,
										 boolean partialList )
	{
		long startTime = new Date().getTime() ;
		int index = 0 ;
		List<int[]> properties = thisFilter.getWorklistCheckContent();
		// One list of non-null string values per filter property, kept in the same order as
		// properties so index i pairs them in the matching loop.
		List<List<String>> dicomFileValueLists = new Vector<>();
		List<Integer> worklistCheckFields = new ArrayList<>();
		try {
			for (int[] propertyDescription : properties) {
				List<Object> propertyValueList = df.getPropertyValues(propertyDescription, 0);
				List<String> propertyValueListNormalized = new Vector<>();
				 // Also accept the patient ID without its emergency tag
				if( propertyDescription.length == 3 && propertyDescription[0] == 3 && propertyDescription[1] == 106 && propertyDescription[2] == 100
						&& !propertyValueList.isEmpty() && propertyValueList.get(0) != null && ((String)propertyValueList.get(0)).startsWith("U") )
					propertyValueListNormalized.add( ((String)propertyValueList.get(0)).substring(1));
				// For a patient ID "U123" the list becomes ["123", "U123"], so a worklist entry
				// carrying either form can match.
				for( Object value : propertyValueList )
					if( value != null ) propertyValueListNormalized.add((String)value);
				dicomFileValueLists.add(propertyValueListNormalized);
				// The field codes are passed to filterMatchingWorklists; an unsupported
				// description throws here and the whole call returns null via the catch.
				worklistCheckFields.add(getWorklistCheckField(propertyDescription));
			}

			// Filter wko according to filter "forceIssuer" property, if any
			if (!partialList || !WorklistStorer.isThisApplicationStorer()) {
				// Reference entry built from the file, used only to query candidates; its patient
				// ID is stripped of the emergency tag before querying.
				WkObject wko = WkObject.createWkObjectFromMedicalStudy(df);
				if (StringUtils.isNotBlank(thisFilter.getForcedIssuer()) && df instanceof dicomFile) {
					FilterInstance.changePrimaryIdentifierIfUnknown(wko.getPersonIdentifiers(), ((dicomFile) df).getOriginalPersonIdentifier());
				}
				removeEmergencyTag(wko);
				removeEmergencyTag(wko);
				// Collects whichever of the acquisition, series and study dates are present; with
				// none, an empty date list is passed to the query.
				List<Calendar> dates = new ArrayList<>();
				if (df.getDicomAcquisitionDate() != null)
					dates.add(util_2.getCalendarFromDicomString(df.getDicomAcquisitionDate(), 0));
				if (df.getDicomSeriesDate() != null)
					dates.add(util_2.getCalendarFromDicomString(df.getDicomSeriesDate(), 0));
				if (df.getDicomStudyDate() != null)
					dates.add(util_2.getCalendarFromDicomString(df.getDicomStudyDate(), 0));
				// Add a 60 minutes tolerance to catch worklists with inaccurate dates
				if (!dates.isEmpty()) {
					// The widened minimum and maximum are appended again after being shifted by 60
					// minutes, so the sorted list spans one hour wider on each side when the check
					// passes.
					Calendar lowestDate = Collections.min(dates);
					Calendar highestDate = Collections.max(dates);
					if (DateUtilities.isAfterTodayMidnight(lowestDate, 3600)) {
						lowestDate.add(Calendar.MINUTE, -60);
						dates.add(lowestDate);
					}
					if (DateUtilities.isAfterTodayMidnight(highestDate, 3600)) {
						highestDate.add(Calendar.MINUTE, 60);
						dates.add(highestDate);
					}
				}

				Collections.sort(dates);
				// The subclass receives identity fields, sorted dates and field codes and returns
				// the candidates to compare.
				wkObjectsToAnalyse = filterMatchingWorklists(wko, dates, worklistCheckFields);
			}
			if (wkObjectsToAnalyse == null || wkObjectsToAnalyse.isEmpty())
				return null;

			// Iterates over a copy so the candidate list can be the provider's own without being
			// exposed to changes during the loop.
			List<WkObject> enumeration = new ArrayList<>(wkObjectsToAnalyse);
			for (WkObject wko : enumeration) {
				boolean ok = true;
				index++;
				// Define the properties to be analyzed in the Wko and the dicomFile
				for (int i = 0; i < properties.size(); i++) {
					String wkoValue = (String) wko.getPropertyValue(properties.get(i), 0);
					List<String> dicomValueList = dicomFileValueLists.get(i);

					// Check Wko value with all the different values in the dicomFile
					boolean found = false;
					for (String dicomValue : dicomValueList) {
						// An empty or missing worklist value counts as agreement, so only
						// properties set on the worklist entry can reject a candidate; values are
						// compared accent-free, case-insensitive and separator-tolerant.
						if (wkoValue == null || wkoValue.isEmpty() ||
								compareVersionWithSpaceLowerCaseLengthLimited(StringUtilities.removeAccentuetedCharacters(wkoValue),
																			  StringUtilities.removeAccentuetedCharacters(dicomValue),
																			  lengthLimitation)) {
							found = true;
							break;
						}
					}
					if (!found) {
						ok = false;
						break;
					}
				}
				// The first fully agreeing candidate wins, so candidate order decides between
				// several matches.
				if (ok) {
					WORKLIST_ASSOCIATIONS_LOGGER.info(util_2.getStringFromCalendar(Calendar.getInstance(), 1) + "automatic association : dicomFile [" + df + "] matched with WK [" + wko + "]");
					WORKLIST_LOGGER.info("WkManager.compareAndMatch: match found for " + df);
					if (LOGGER.isDebugEnabled()) {
						WORKLIST_LOGGER.debug("WkManager.compareAndMatch: match found for " + (new Date().getTime() - startTime) + " at index " + index);
					}
					return wko;
				}
			}
		} catch( Throwable e ) {
			// Any failure, including a cast of a non-string property value, is logged with the
			// file and reported as no match.
			LOGGER.error( "for dicomFile [" + df + "]", e );
			return null;
		}
		if( LOGGER.isDebugEnabled() )
			WORKLIST_LOGGER.debug("WkManager.compareAndMatch: no match in " + (new Date().getTime() - startTime) + " msec for " + index + " indexes)") ;
		return null;
	}

	/**
	 * Compares two person-name strings ignoring case and treating runs of space, '^' and ',' as
	 * one separator. Both null gives true, one null gives false. Example: "Doe^Jo" against "doe
	 * john" with limit -1 reaches the end of the first value while "hn" remains, giving false;
	 * with limit 5 the count reaches 5 after d, o, e, the separator run and j, giving true.
	 */
	static boolean compareVersionWithSpaceLowerCaseLengthLimited( String value1, String value2, int maxnbCharacters )
	{
		if( value1 == null ) {
			return value2 == null;
		}
		if( value2 == null )
			return false;
		char char1, char2 ;
		boolean isSeparator1, isSeparator2 ;
		int i = 0, j = 0, count = 0 ;
		// Leading separators on either side are ignored.
		while( i < value1.length() && isPNSeparator(value1.charAt( i )) )
			i++ ;
		while( j < value2.length() && isPNSeparator(value2.charAt( j )) )
			j++ ;

		// A negative limit never stops the loop; otherwise at most maxnbCharacters steps are
		// taken.
		while( i < value1.length() && j < value2.length() && ( maxnbCharacters < 0 || count < maxnbCharacters )) {
			char1 = value1.charAt( i ) ;
			char2 = value2.charAt( j );
			isSeparator1 = isPNSeparator(char1);
			isSeparator2 = isPNSeparator(char2);
			// A separator facing a letter means the word boundaries differ, so the values differ.
			if( isSeparator1 && !isSeparator2 )
				return false ;
			if( !isSeparator1 && isSeparator2 )
				return false ;
			if( !isSeparator1 && !isSeparator2 ) {
				// Normal characters
				if( Character.toLowerCase( char1 ) != Character.toLowerCase( char2 ) ) {
					return false;
				}
				i++ ;
				j++ ;
			}
			else {
				// Position on the next normal character
				while( i < value1.length() && isPNSeparator(value1.charAt( i )) )
					i++ ;
				while( j < value2.length() && isPNSeparator(value2.charAt( j )) )
					j++ ;
			}
			// A whole separator run counts as one step toward the limit, like one letter.
			count++ ;
		}
		// A negative limit means the whole values are compared
		if( maxnbCharacters >= 0 && count >= maxnbCharacters )
			return true ;
		// Trailing separators are ignored; both values must then be fully consumed for a match.
		while( i < value1.length() && isPNSeparator(value1.charAt( i )) )
			i++ ;
		while( j < value2.length() && isPNSeparator(value2.charAt( j )) )
			j++ ;
		return i == value1.length() && j == value2.length() ;
	}

	private static boolean isPNSeparator( char char1 )
	{
		return( ( char1 == ' ' || char1 == '^' || char1 == ',' )) ;
	}


	/**
	 * Builds the reference entry from the filter instance and delegates to the overload below.
	 */
	public List<WkObject> findNearlyMatchingWk( FilterInstance fi, boolean forceQuery ) {
		return findNearlyMatchingWk( WkObject.createWkObjectFromFilterInstance(fi), forceQuery );
	}

	/**
	 * Returns every surviving candidate ordered by likelihood: identity matches first, then names
	 * within edit distance 4, then same study date string, then the rest. Candidates with a
	 * different AE title, or a study time outside wkDateValidity, are always dropped.
	 */
	public synchronized List<WkObject> findNearlyMatchingWk( WkObject refWko, boolean forceQuery ) {
		LOGGER.debug("FindNearlyMatching {}", refWko);
		removeEmergencyTag( refWko );
		List <WkObject> LP,MP,HP,phonetic,date;
		List <WkObject> result = new Vector<>() ;
		long startTime = Calendar.getInstance().getTimeInMillis();
		String examId = refWko.getAccessionNumber().trim();
		// Name, patient ID and modality are normalised once here; the same normalisation is
		// applied to each candidate so equals and contains compare like with like.
		String patientName = StringUtilities.removeAccentuetedCharacters(supressAccentAndLower( refWko.getPatientName() ).trim());
		String patientId = supressAccentAndLower( StringUtils.trim( refWko.getPatientId() ) );
		String examDate = refWko.getDicomStudyDate();
		if( examDate != null ) examDate = examDate.trim();
		else examDate = "";
		String modality = refWko.getModality().trim().toLowerCase();
		long examDateLong = -1 ;
		// Without a study date examDateLong stays -1, and the date validity check is then skipped.
		if( refWko.getStudyDateAndTime() != null )
			examDateLong = refWko.getStudyDateAndTime().getTimeInMillis() ;

		String aetitle = refWko.getExamStationAET();

		// A null from the subclass yields an empty list.
		List<WkObject> wkObjects = filterNearlyMatchingWorklists( refWko, forceQuery );

		if( wkObjects == null )
			return result;
		wkObjects = wkObjects.stream().map( (p) -> new WkObject(p) ).collect( Collectors.toList()) ; // Clone the list to possibly change the wkObjects
		LP = new Vector<>();
		MP = new Vector<>();
		HP = new Vector<>();
		phonetic = new Vector<>();
		date = new Vector<>();

		// A candidate that throws is logged and skipped; the others are still ranked.
		for (WkObject wko : wkObjects) {
			try {
				// Check AE titles
				if ((aetitle != null && !aetitle.isEmpty() && !wko.getExamStationAET().isEmpty() && !wko.getExamStationAET().equalsIgnoreCase(aetitle)) ||
					// Check worklist date validity period, if any
					(wkDateValidity >= 0 && examDateLong != -1 && wko.getStudyDateAndTime() != null && Math.abs(wko.getStudyDateAndTime().getTimeInMillis() - examDateLong) > wkDateValidity))
					continue;
				if ((!examId.isEmpty() && wko.getAccessionNumber().equals(examId)) ||
						(!patientId.isEmpty() && supressAccentAndLower(wko.getPatientId()).equals(patientId)) ||

						(!patientName.isEmpty() && StringUtilities.removeAccentuetedCharacters(supressAccentAndLower(wko.getPatientName())).equals(patientName)) ||

						(!examId.isEmpty() && wko.getAccessionNumber().contains(examId)) ||
						(!patientId.isEmpty() && supressAccentAndLower(wko.getPatientId()).contains(patientId)) ||

						(!patientName.isEmpty() && StringUtilities.removeAccentuetedCharacters(supressAccentAndLower(wko.getPatientName())).contains(patientName))) {
					// Equality or containment on accession number, patient ID or name, checked
					// only for reference values that are non-empty.
					MP.add(wko);
				} else if (LevenshteinDistanceMetric.distance(StringUtilities.removeAccentuetedCharacters(supressAccentAndLower(wko.getPatientName())), patientName) < 5) {
					phonetic.add(wko);
				} else if (!examDate.isEmpty() && wko.getDicomStudyDate().equals(examDate)) {
					date.add(wko);
				} else if (modality != null && !modality.isEmpty() && !(wko.getModality() == null || wko.getModality().isEmpty())
						&& !wko.getModality().equalsIgnoreCase(modality)) {
					// A modality mismatch drops only candidates that failed every earlier test;
					// name or date matches are kept regardless of modality.
					continue;
				} else {
					LP.add(wko);
				}
			} catch (Throwable e) { LOGGER.error("Problem with wko: " + wko, e);}
		}
		WORKLIST_LOGGER.info("WkManager.findNearlyMatchingWko: matching = "+HP.size()+", phonetic = " + phonetic.size() + ", date = " + date.size() + ", low prob = " + LP.size() + " after " + (new Date().getTime()-startTime) + " msec" + (refWko.getExamStationAET()!=null?" for AETitle=["+refWko.getExamStationAET()+"]":""));
		if( !HP.isEmpty() && LOGGER.isDebugEnabled() )
			WORKLIST_LOGGER.debug("WkManager.findNearlyMatchingWko: input [" + refWko + "] nearlyMatched with ["+HP.get(0)) ;
		// Buckets are appended in ranking order, so callers can take the head of the result as the
		// best candidate.
		VectorUtilities.addUniqueElements( result, HP ) ;
		VectorUtilities.addUniqueElements( result, MP ) ;
		VectorUtilities.addUniqueElements( result, phonetic );
		VectorUtilities.addUniqueElements( result, date );
		VectorUtilities.addUniqueElements( result, LP );
		return result ;
	}

	// Copy of method above for TMAA
	public synchronized List<WkObjectSerialize> findNearlyMatchingWk( WkObjectSerialize refWko, boolean forceQuery ) {
		// Unlike the overload above, candidates are not copied, patient IDs are not compared as
		// strings, and identifier lists are compared through PersonIdentifiers instead.
		removeEmergencyTag( refWko );

		List <WkObject> LP,MP,HP,phonetic,date;

		List result = new Vector<>() ;
		long startTime = Calendar.getInstance().getTimeInMillis();
		LOGGER.debug("TMAA received worklist {}", refWko);
		String examId = refWko.getAccessionNumber().trim();
		String patientName = StringUtilities.removeAccentuetedCharacters(supressAccentAndLower( refWko.getPatientName() ).trim());
		String examDate = refWko.getDicomStudyDate();
		if( examDate != null ) examDate = examDate.trim();
		else examDate = "";
		String modality = refWko.getModality().trim().toLowerCase();
		long examDateLong = -1 ;
		if( refWko.getStudyDateAndTime() != null )
			examDateLong = refWko.getStudyDateAndTime().getTimeInMillis() ;

		String aetitle = refWko.getExamStationAET();

		List<WkObject> wkObjects = filterNearlyMatchingWorklists( refWko, forceQuery );
		if( wkObjects == null )
			return result;
		LP = new Vector<>();
		MP = new Vector<>();
		HP = new Vector<>();
		phonetic = new Vector<>();
		date = new Vector<>();

		for (WkObject wko : wkObjects) {
			try {
				// Ignore worklists having wrong AE titles or out-of-range date
				if ((aetitle != null && !aetitle.isEmpty() && !wko.getExamStationAET().isEmpty() && !wko.getExamStationAET().equalsIgnoreCase(aetitle)) ||
						(wkDateValidity >= 0 && examDateLong != -1 && wko.getStudyDateAndTime() != null && Math.abs(wko.getStudyDateAndTime().getTimeInMillis() - examDateLong) > wkDateValidity))
					continue;
				if ((!examId.isEmpty() && wko.getAccessionNumber().equals(examId)) ||
						(!patientName.isEmpty() && StringUtilities.removeAccentuetedCharacters(supressAccentAndLower(wko.getPatientName())).equals(patientName)) ||

						(!examId.isEmpty() && wko.getAccessionNumber().contains(examId)) ||
						(!patientName.isEmpty() && StringUtilities.removeAccentuetedCharacters(supressAccentAndLower(wko.getPatientName())).contains(patientName))) {
					MP.add(wko);

				} else if (PersonIdentifiers.findNearlyWorklistsWithIds( refWko.getPersonIdentifiers(), wko.getPersonIdentifiers())) {
					// Identifier agreement ranks with exact and contained matches, ahead of name
					// distance.
					MP.add(wko);
				} else if (LevenshteinDistanceMetric.distance(StringUtilities.removeAccentuetedCharacters(supressAccentAndLower(wko.getPatientName())), patientName) < 5) {
					phonetic.add(wko);
				} else if (!examDate.isEmpty() && wko.getDicomStudyDate().equals(examDate)) {
					date.add(wko);
				} else if (modality != null && !modality.isEmpty() && !(wko.getModality() == null || wko.getModality().isEmpty())
						&& !wko.getModality().equalsIgnoreCase(modality)) {
					continue;
				} else {
					LP.add(wko);
				}
			} catch (Throwable e) { LOGGER.error("Problem with wko: " + wko, e);}
		}
		WORKLIST_LOGGER.info("WkManager.findNearlyMatchingWko: matching = "+HP.size()+", phonetic = " + phonetic.size() + ", date = " + date.size() + ", low prob = " + LP.size() + " after " + (new Date().getTime()-startTime) + " msec" + (refWko.getExamStationAET()!=null?" for AETitle=["+refWko.getExamStationAET()+"]":""));
		if( !HP.isEmpty() && LOGGER.isDebugEnabled() )
			WORKLIST_LOGGER.debug("WkManager.findNearlyMatchingWko: input [" + refWko + "] nearlyMatched with ["+HP.get(0)) ;
		VectorUtilities.addUniqueElements( result, HP ) ;
		VectorUtilities.addUniqueElements( result, MP ) ;
		VectorUtilities.addUniqueElements( result, phonetic );
		VectorUtilities.addUniqueElements( result, date );
		VectorUtilities.addUniqueElements( result, LP );
		return result ;
	}

	/**
	 * Lower-cases and normalises separators, truncating to the current provider's
	 * lengthLimitation.
	 */
	public String supressAccentAndLower( String value )
	{
		return normalizePNSeparations( value, true, provider.lengthLimitation ) ;
	}

	/**
	 * Keeps case and never truncates.
	 */
	public static String supressAccent( String value )
	{
		return normalizePNSeparations( value, false, -1 ) ;
	}

	public static String normalizePNSeparations( String value, boolean lowerCase, int limitLength )
	{
		return normalizePNSeparations( value, lowerCase, limitLength, true ) ;
	}

	// When separateN_FN is false, '^' separators are replaced by spaces
	public static String normalizePNSeparations( String value, boolean lowerCase, int limitLength, boolean separateN_FN )
	{
		// Null input returns null; otherwise the result is always trimmed.
		String temp ;
		if( value == null )
			return null ;
		// Commas become '^' so "Doe, John" and "Doe^John" normalise alike.
		if( separateN_FN ) {
			if( lowerCase ) temp = value.toLowerCase().replace(',','^') ;
			else temp = value.replace( ',', '^' );
		}
		else {
			// Both '^' and ',' turn into spaces, so "Doe^John" becomes "doe john" when
			// lower-cased.
			temp = value.replace( '^', ' ' ).replace( ',', ' ' ) ;
			if( lowerCase ) temp = temp.toLowerCase();
		}
		// Example with lower-casing: "Doe, John ^ Jr^" becomes "doe^ john ^ jr^", the two
		// replacements give "doe^john^jr^", and the trailing '^' removal gives "doe^john^jr".
		temp = StringUtilities.removeMultipleOccurences( temp, "  " ) ;
		temp = StringUtilities.removeMultipleOccurences( temp, "^^" ) ;
		temp = StringUtilities.replace( temp, "^ ", "^" ) ;
		temp = StringUtilities.replace( temp, " ^", "^" ) ;
		if( temp.endsWith( "^" ))
			temp = temp.substring( 0, temp.length() - 1 );
		// Only -1 disables truncation; with limit 5 the example above becomes "doe^j", trimmed
		// afterwards.
		if( limitLength != -1 && temp.length() > limitLength ) {
			String res = temp.substring( 0, limitLength ) ;
			return res.trim() ;
		}
		return temp.trim();
	}

	/**
	 * Query by accession-number grouping using parallel tag and value lists; implemented by
	 * subclasses.
	 */
	public abstract List<WkDb.WorklistsForAccessionNumber> filterWorklists(WkObject refWko, String wkType, List<String> tags, List<String> values, String auxilliaryEntities);
	/**
	 * Returns candidates for strict matching given the reference entry, sorted dates and the field
	 * codes from getWorklistCheckField.
	 */
	protected abstract List<WkObject> filterMatchingWorklists(WkObject wko, List<Calendar> dates, List<Integer> tagList);
	/**
	 * Returns candidates for ranking in findNearlyMatchingWk; returning null yields an empty
	 * result there.
	 */
	protected abstract List<WkObject> filterNearlyMatchingWorklists(WkObject refWko, boolean forceRequests);
}
