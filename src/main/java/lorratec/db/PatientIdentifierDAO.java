/*
 * Turns the comma-separated identification.patient.key property into database conditions or column
 * names for patient lookups. Both static methods read the same property, map each trimmed entry to
 * an int code array through Correspondancies, skip optional leading prefix codes and then switch
 * on the code that follows. getCriteriaForPatientKey fills each condition from the given Patient's
 * values and the configured issuers, while getListOfClassicalDbFields returns bare column names
 * and rejects entries that don't map to a single column.
 */
package lorratec.db;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lorratec.db.identifier.IssuerManager;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.generic.thisLorratecApplication;

/**
 Access to patient's identifiers.<br>
 */
public final class PatientIdentifierDAO
{
	/**
	 * Private, so the class is used only through its static methods.
	 */
	private PatientIdentifierDAO()
	{
	}
	
	/**
	 * Table and column names joined as table.column to build each condition or field name.
	 */
	private static final String TABLE_PATIENT="Patient";
	private static final String TABLE_PERSON_ID="personIdentifier";
	
	private static final String FIELD_PID_VALUE="value";
	private static final String FIELD_PID_ISSUER_OID="issuerOid";
	
	private static final String FIELD_PATIENT_NAME="name";
	private static final String FIELD_PATIENT_BIRTH_DATE="birthdate";
	private static final String FIELD_PATIENT_SEX="sex";
	private static final String FIELD_PATIENT_VIP="vipStatus";
	
	/**
	 Retrieve the list of the criteria for search of IC in database
	 Property: identification.patient.key
	 
	 @return List of strings to access database
	 @throws StudyIdentifierDAO.InvalidParameterException
	 */
	public static List<String> getCriteriaForPatientKey(final Patient patient)
	throws StudyIdentifierDAO.InvalidParameterException
	{
		// The third argument is the fallback list of keys; a null or empty result yields an empty
		// criteria list rather than an error.
		List<String> keys = thisLorratecApplication.getListProperty("identification.patient.key", ",", "patient.name,patient.birthdate.date,patient.id");
		List<String> criteria = new ArrayList<String>();
		
		if (keys == null || keys.isEmpty())
			return criteria;
		
		for (String key : keys)
		{
			// An entry that maps to no codes is skipped without error.
			int[] idElement = Correspondancies.getCompleteIDFromProperty(key.trim(), 106);
			
			if (idElement.length == 0)
				continue;
			
			int position = 0;
			
			// A leading 1 and then a leading 106 may each be skipped, in that order; if nothing
			// remains after a skip, the entry has no value code and is rejected.
			if (idElement[position] == 1)
			{
				// Our key doesn't have a value defined: point to the next one
				position++;
				if (position >= idElement.length) // no value!
				{
					throw new StudyIdentifierDAO.InvalidParameterException(key);
				}
			}
			
			if (idElement[position] == 106)
			{
				// Our key doesn't have a value defined: point to the next one
				position++;
				if (position >= idElement.length) // no value!
				{
					throw new StudyIdentifierDAO.InvalidParameterException(key);
				}
			}
			
			// Each case appends zero, one or two conditions of the form table.column=value; the id
			// cases add a value condition followed by an issuer OID condition.
			switch (idElement[position])
			{
				case 100: // patient id
					// A following code 4982 selects the global identifier value and the global
					// issuer instead of the primary identifier.
					if (position + 1 < idElement.length && idElement[position + 1] == 4982)
					{
						// A null value is written as '' so the condition still has a right-hand
						// side.
						criteria.add(TABLE_PERSON_ID + "." + FIELD_PID_VALUE + "=" + 
								(patient.getGlobalPatientIdValue() != null ? util_2.Quote(patient.getGlobalPatientIdValue()) : "''"));
						criteria.add(TABLE_PERSON_ID + "." + FIELD_PID_ISSUER_OID + "=" + 
								util_2.Quote(IssuerManager.getInstance().getGlobal().oid));
					}
					else
					{
						final PersonIdentifier identifier = patient.getPrimaryIdentifier();
						criteria.add(TABLE_PERSON_ID + "." + FIELD_PID_VALUE + "=" + 
								(patient.getPrimaryIdentifierValue() != null ? util_2.Quote(patient.getPrimaryIdentifierValue()) : "''"));
						// The issuer follows the primary identifier: the temporary issuer when it
						// is temporary, otherwise the local one. Example: codes [100] with a
						// temporary identifier give personIdentifier.value=<quoted value> and
						// personIdentifier.issuerOid=<quoted temp oid>.
						if (identifier != null && identifier.isTemporary())
							criteria.add(TABLE_PERSON_ID + "." + FIELD_PID_ISSUER_OID + "=" + 
									util_2.Quote(IssuerManager.getInstance().getTemp().oid));
						else
							criteria.add(TABLE_PERSON_ID + "." + FIELD_PID_ISSUER_OID + "=" + 
									util_2.Quote(IssuerManager.getInstance().getLocal().oid));
					}
					break;
					
				case 101: // patient name
				case 202:
					// The wildcard helper's result follows a space directly, so it supplies its
					// own operator; a null name becomes = ''.
					criteria.add(TABLE_PATIENT + "." + FIELD_PATIENT_NAME + " " + 
							(patient.getName() == null ? "= ''" : util_2.quoteAndWildcardName(patient.getName())));
					break;
					
				case 174: // patient sex
				case 191:
					// No condition is added when the sex is null; otherwise it is compared, in
					// single quotes, to its DICOM equivalent.
					if (patient.getSex() != null)
						criteria.add(TABLE_PATIENT + "." + FIELD_PATIENT_SEX + "='" + patient.getSex().getDicomEquivalent() + "'");
					break;
					
				case 181: // other patient id
					
					// Without a configured issuer for this key, the global identifier value and
					// global issuer are used instead.
					if (IssuerManager.getInstance().getOtherPatientIdIssuer() != null)
					{
						criteria.add(TABLE_PERSON_ID + "." + FIELD_PID_VALUE + "=" + 
								(patient.getOldOtherPatientIdValue() != null ? util_2.Quote(patient.getOldOtherPatientIdValue()) : "''"));
						criteria.add(TABLE_PERSON_ID + "." + FIELD_PID_ISSUER_OID + "=" + 
								util_2.Quote(IssuerManager.getInstance().getOtherPatientIdIssuer().oid));
					}
					else
					{
						// no issuer for the other patient id: use the global one
						criteria.add(TABLE_PERSON_ID + "." + FIELD_PID_VALUE + "=" + 
								(patient.getGlobalPatientIdValue() != null ? util_2.Quote(patient.getGlobalPatientIdValue()) : "''"));
						criteria.add(TABLE_PERSON_ID + "." + FIELD_PID_ISSUER_OID + "=" + 
								util_2.Quote(IssuerManager.getInstance().getGlobal().oid));
					}
					break;
					
				case 182: // vip status
					// The VIP flag is compared as 1 or 0.
					criteria.add(TABLE_PATIENT + "." + FIELD_PATIENT_VIP + "=" + (patient.getVipStatus() ? "1" : "0"));
					break;
					
				case 200: // birth date
					final Calendar birthDate = patient.getBirthDate();
					
					if (birthDate != null)
					{
						// Both sides go through TO_DAYS, so only the calendar day is compared; a
						// null birth date adds no condition.
						criteria.add("TO_DAYS(" + TABLE_PATIENT + "." + FIELD_PATIENT_BIRTH_DATE + ")=TO_DAYS(" + 
								util_2.Quote(util_2.getStringFromDateCalendar(birthDate, 1)) + ")");
					}
					break;
					
				default:
				// Any other code rejects the whole property, so callers never get a partial list.
				throw new StudyIdentifierDAO.InvalidParameterException(key);
			}
		}
		
		return criteria;
	}
	
	/**
	 @return a list of entry in the identification key property which correspond to one database field!
	 @throws StudyIdentifierDAO.InvalidParameterException
	 */
	static List<String> getListOfClassicalDbFields()
	throws StudyIdentifierDAO.InvalidParameterException
	{
		// Reads the same property with the same fallback as getCriteriaForPatientKey, so both
		// methods see the same keys.
		List<String> keys = thisLorratecApplication.getListProperty("identification.patient.key", ",", "patient.name,patient.birthdate.date,patient.id");
		List<String> fields = new ArrayList<String>();
		
		if (keys == null || keys.isEmpty())
			return fields;
		
		for (String key : keys)
		{
			int[] idElement = Correspondancies.getCompleteIDFromProperty(key.trim(), 106);
			
			if (idElement.length == 0)
				continue;
			
			int position = 0;
			
			// Unlike getCriteriaForPatientKey, only a leading 106 is skipped here.
			if (idElement[position] == 106)
			{
				// Our key doesn't have a value defined: point to the next one
				position++;
				if (position >= idElement.length) // no value!
				{
					throw new StudyIdentifierDAO.InvalidParameterException(key);
				}
			}
			
			// Only patient id, name and birth date map to one column; sex, other id and VIP
			// entries throw. Example: codes [106, 200] skip the prefix and add Patient.birthdate.
			switch (idElement[position])
			{
				case 100: // patient id
					fields.add(TABLE_PERSON_ID + "." + FIELD_PID_VALUE);
					break;
				case 101: // patient name
				case 202:
					fields.add(TABLE_PATIENT + "." + FIELD_PATIENT_NAME);
					break;
				case 174: // patient sex
				case 191:
					throw new StudyIdentifierDAO.InvalidParameterException(key);
				case 181: // other patient id
					throw new StudyIdentifierDAO.InvalidParameterException(key);
				case 182: // vip status
					throw new StudyIdentifierDAO.InvalidParameterException(key);
				case 200: // birth date
					fields.add(TABLE_PATIENT + "." + FIELD_PATIENT_BIRTH_DATE);
					break;
				default:
				throw new StudyIdentifierDAO.InvalidParameterException(key);
			}
		}
		
		return fields;
	}
}
