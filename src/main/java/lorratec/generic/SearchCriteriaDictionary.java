/*
 * Builds and holds one process-wide registry of search criterion definitions keyed by integer id,
 * and resolves an id or a parameter name to one of them. getInstance creates the registry lazily,
 * and the protected constructor calls buildDictionary. That method reads the "searchExactField"
 * property to derive two flags per text field and registers each definition through
 * addCriteriaDefinition, which rejects duplicate ids and attaches optional validators. Some
 * definitions get conditions that check the application mode, the community role, or note and
 * message permissions. Lookups fall back to the blank id 0 entry when nothing matches, and
 * clearInstance drops the registry so the next getInstance rebuilds it from current settings.
 */
package lorratec.generic;

import com.lorratec.log.factory.LoggerFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.identifier.Issuer;
import lorratec.db.identifier.IssuerManager;
import lorratec.entity.tmr.actions.community.enums.CommunityRole;
import lorratec.entity.tmr.tmr;
import lorratec.notes.MessagesPermission;
import lorratec.notes.NotesPermission;
import lorratec.util.Condition;
import lorratec.util.Language;

/**
 * Class used to initialize the list of possible search criteres of the search described in SearchModel.
 * 
 * @see SearchCriteriaDefinition
 */
public class SearchCriteriaDictionary
{

    /**
     * Shared logger, used by dump and by the string lookup when a numeric field has no registered
     * id.
     */
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger ( );

    // Use an hashmap to ensure getting a criteria by its id is fast
    private Map<Integer, SearchCriteriaDefinition> dictionary = new HashMap<Integer, SearchCriteriaDefinition> ( );
    /**
     * Single registry shared by all callers; it stays null until the first getInstance and again
     * after clearInstance.
     */
    private static SearchCriteriaDictionary instance;

    /**
     * Returns the shared registry, building it on first use. Building runs buildDictionary, so it
     * reads properties, the prototype flag and the secondary issuer at that moment.
     */
    public static SearchCriteriaDictionary getInstance ( )
        {
            // The null check is the only guard, so a registry is built again only after
            // clearInstance has reset the field.
            if ( instance == null )
	    {
                instance = new SearchCriteriaDictionary ( );
	    }
            return instance;
        }

    /**
     * Writes every registered definition to the info log, one line each, to inspect what
     * buildDictionary produced.
     */
    public void dump ( )
        {
            for ( int i = 0; i < dictionary.size ( ); i++ )
	    {}
            // Walks the map values in HashMap order, which is not sorted by id, so log lines may
            // not appear in numeric order.
            for ( SearchCriteriaDefinition criterion : dictionary.values ( ) )
	    {
                // Each line shows id, text, default parameter name and tooltip; null parts print
                // as "null" through string concatenation.
                LOGGER.info ( "SCD: " + criterion.getId ( ) + " - [" + criterion.getText ( ) + "] - [" + criterion.getDefaultParameterName ( ) + "] - " + criterion.getTooltip ( ) );
	    }
        }

    /**
     * Forgets the shared registry so the next getInstance builds a fresh one, picking up changed
     * properties, prototype mode and issuer label.
     */
    public static void clearInstance ( )
        {
            instance = null;
        }

    /**
     * Return the search criteria definition according to its id.
     */
    public SearchCriteriaDefinition getCriteriaDefinition ( int id )
        {
            // Direct hash lookup; an id that was never registered, such as 56 or 92 outside
            // prototype mode, returns null here.
            SearchCriteriaDefinition def = dictionary.get ( id );
            if ( def == null )
	    {
                // Unknown ids resolve to the blank id 0 entry instead of null, so callers always
                // get a definition while id 0 is registered.
                return dictionary.get ( 0 );
	    }
            return def;
        }

    /**
     * Return the search criteria definition according to its parameter name or the old parameter name.
     */
    public SearchCriteriaDefinition getCriteriaDefinition ( String field )
        {
            // Linear scan over all definitions, because names are not indexed; the first match in
            // HashMap iteration order wins if two definitions share a name.
            for ( SearchCriteriaDefinition definition : dictionary.values ( ) )
	    {
                // Matching ignores case and accepts either the current or the old parameter name,
                // so "PatientName" and "patientname" find the same entry.
                // StringUtils.equalsIgnoreCase treats two nulls as equal, so a null field can
                // match a definition whose compared name is null.
                if ( definition != null && ( StringUtils.equalsIgnoreCase ( field, definition.getDefaultParameterName ( ) ) || StringUtils.equalsIgnoreCase ( field, definition.getOldParameterName ( ) ) ) )
		{
                    return definition;
		}
	    }
            // Runs only when no name matched; it lets a field given as its numeric id, such as
            // "40", resolve to that definition.
            try
	    {
                // Integer.valueOf throws NumberFormatException for non-numeric or null text, and
                // the catch below turns that into the id 0 fallback.
                int fieldIndex = Integer.valueOf ( field );

                // Ids are sparse (0 to 66, plus 92 and 93), so the index is checked against the
                // registered ids rather than a range; a value without an entry (for example 56)
                // falls through to id 0.
                if ( dictionary.containsKey ( fieldIndex ) )
		{
                    // The int overload is used so the returned entry is the one stored under that
                    // id.
                    return getCriteriaDefinition ( fieldIndex );
		}

                // Logged only for numeric text without an entry; non-numeric text raises an
                // exception before this line and is not logged.
                LOGGER.info ( "SearchModel.getFieldsFromProperties: invalid search field value [" + field + "]" );
	    }
            catch ( Throwable e )
	    {}
            // Final fallback for every unmatched case: a name not found, an unregistered number,
            // or text that is not a number. The result is the blank id 0 entry.
            return getCriteriaDefinition ( 0 );
        }

    /**
     * Protected rather than private, so creation outside getInstance is possible from this package
     * and from subclasses. Each such instance builds its own map.
     */
    protected SearchCriteriaDictionary ( )
        {
            // The map is filled completely before the constructor returns. A duplicate id thrown
            // by addCriteriaDefinition therefore makes construction, and so getInstance, fail.
            buildDictionary ( );
        }

    /**
     * Registers one definition under its id and optionally attaches a validator. Ids must be
     * unique across the whole build.
     */
    private void addCriteriaDefinition ( SearchCriteriaDefinition definition, SearchCriteriaValidator validator )
        {
            // A null definition is skipped silently rather than registered or rejected.
            if ( definition == null )
	    {
                return;
	    }
            // Checked before put so a second definition with the same id fails loudly instead of
            // replacing the first. For example, registering id 40 twice throws.
            if ( dictionary.get ( definition.getId ( ) ) != null )
	    {
                throw new IllegalArgumentException ( "The following criteria id is defined twice " + definition.getId ( ) );
	    }
            // The definition is stored before its validator is set; the map holds the same object,
            // so the later setValidator still applies to the registered entry.
            dictionary.put ( definition.getId ( ), definition );

            // With a null validator the definition keeps whatever validator it already had;
            // nothing is cleared.
            if ( validator != null )
	    {
                definition.setValidator ( validator );
	    }
        }

    /**
     * Shorthand for definitions registered without a validator.
     */
    private void addCriteriaDefinition ( SearchCriteriaDefinition definition )
        {
            addCriteriaDefinition ( definition, null );
        }

    /**
     * Returns the map's values view, so it is not a copy and reflects the registry it came from.
     * Iteration order is HashMap order.
     */
    public Collection<SearchCriteriaDefinition> getDefinitions ( )
        {
            return dictionary.values ( );
        }

    /**
     * Fills the map with every criterion in one pass. Each call to addCriteriaDefinition must use
     * a distinct id, and ids 92 and 93 are added only in prototype mode.
     */
    private void buildDictionary ( )
        {

            // A comma-separated list of tokens read from properties. For each text field, a dash
            // before the name turns off the first of its two flags and a dash after the name turns
            // off the second.
            String wildcards = thisLorratecApplication.getProperties ( "searchExactField" );
            // Both a missing and an empty property fall back to the built-in list below.
            if ( ( wildcards == null ) || ( wildcards.isEmpty ( ) ) )
	    {
                // Built-in token list. For example "-patient.id-" carries dashes on both sides, so
                // both flags for id 2 become false, while "-description," has only a leading dash,
                // so id 6 gets false then true.
                wildcards = "-patient.name,-patient.id-,-patient.other.id-, -examindex-,-description,-examtype,-examorientation," + "-referringphysician,-modality-,-orderingphysician,-mediaid-," + "-reportdoctor,-performingphysician," + "-studydescription,-seriesdescription,-room,-filtername,-studyrequestnumber,-site,-technician";
	    }

            // Shared condition that ignores its argument and reports whether tmr.isTmrHE() is true
            // at the moment it is tested. It is used by ids 22 and 35.
            Condition<SearchCriteriaDefinition> isTmrheCondition = new Condition<SearchCriteriaDefinition> ( )
            {

                @Override
                public boolean test(SearchCriteriaDefinition object)
                {
                    // Read on each test, not captured at build time, so the result follows the
                    // current state.
                    return tmr.isTmrHE ( );
                }
            };

            // Shared condition for developer-only criteria: ids 57, 36, 37, 46 and 50.
            Condition<SearchCriteriaDefinition> isDevCondition = new Condition<SearchCriteriaDefinition> ( )
            {

                @Override
                public boolean test(SearchCriteriaDefinition object)
                {
                    // Evaluated at test time, so toggling developer mode changes availability
                    // without rebuilding the registry.
                    return thisLorratecApplication.isDevModeEnabled ( );
                }
            };

            // Condition used only by the document status criterion, id 20.
            Condition<SearchCriteriaDefinition> isStatusEnabledCondition = new Condition<SearchCriteriaDefinition> ( )
            {

                @Override
                public boolean test(SearchCriteriaDefinition object)
                {
                    // The role comes from the "tm.community.permissions" property, defaulting to
                    // CommunityRole.NONE's role string when the property is absent.
                    String role = thisLorratecApplication.getProperties ( "tm.community.permissions", CommunityRole.NONE.getRole ( ) );
                    // True for a manager or emergency role, or whenever developer mode is on,
                    // whatever the role.
                    return CommunityRole.hasManagerRole ( role ) || CommunityRole.hasEmergencyRole ( role ) || thisLorratecApplication.isDevModeEnabled ( );
                }
            };

            // Lowercased once, after the property is read and before any contains check. Entries
            // typed in any case then match tokens written in lowercase.
            wildcards = wildcards.toLowerCase ( );

            // Id 0 is the blank entry that both lookups return as their fallback, so it has to be
            // registered for them to return a definition.
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 0, " ", "null", null, false, false, null, null, null, false ) );

            // document ID

            SearchCriteriaDefinition documentIdCriteriaDef = new SearchCriteriaDefinition ( 57, Language.translate ( "Document ID" ), "study.id", null, false, false, null, "MMel", "elID", true );
            // The document ID criterion, id 57, is offered only while developer mode is enabled.
            documentIdCriteriaDef.setValidCondition ( isDevCondition );
            addCriteriaDefinition ( documentIdCriteriaDef );

            // patient

            addCriteriaDefinition ( new SearchCriteriaDefinition ( 1, Language.translate ( "Patient name" ), "study.patient.name", "patientname", !wildcards.contains ( "-patient.name" ), !wildcards.contains ( "patient.name-" ), Language.translate ( "Enter the name of the patient" ), "Patient", "name", true ), new SearchCriteriaValidator.MinLengthValidator ( 3 ).addWord ( "=" ) );

            // With the default list, "-patient.id-" contains both "-patient.id" and "patient.id-",
            // so both flags are false. The validator requires a minimum length of 4 and also has
            // "=" added as a word.
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 2, Language.translate ( "Patient ID" ), "study.patient.id", "patientid", !wildcards.contains ( "-patient.id" ), !wildcards.contains ( "patient.id-" ), Language.translate ( "<html>Enter the unique identifier of the " + "patient<br>To search for the ID corresponding to a specific issuer, type 'issuer::value'</html>" ), "Patient", "hospitalId", true ), new SearchCriteriaValidator.MinLengthValidator ( 4 ).addWord ( "=" ) );
            // Uses the constructor form that takes an extra integer after the id and no flag pair;
            // ids 3, 4, 19 and 33 all pass 1 there.
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 3, 1, Language.translate ( "Patient birth date" ), "study.patient.birthdate.date", "patientbirthdate", Language.translate ( "Enter the patient birth date" ), "Patient", "birthdate" ) );
            // Held in a local variable so it can be marked before registration.
            SearchCriteriaDefinition def = new SearchCriteriaDefinition ( 4, 1, Language.translate ( "Acquisition date" ), "study.acquisitiondate", "acquisitiondate", Language.translate ( "Enter the acquisition date" ), "MMel", "acquisitionDate" );
            // Acquisition date is the only criterion here marked safe for all-time search.
            def.setSafeForAllTimeSearch ( true );
            addCriteriaDefinition ( def );

            // study

            addCriteriaDefinition ( new SearchCriteriaDefinition ( 5, Language.translate ( "Study ID" ), "study.examindex", "examindex", !wildcards.contains ( "-examindex" ), !wildcards.contains ( "examindex-" ), Language.translate ( "Enter the unique study identifier" ), "MMel", "examIndex", false ), new SearchCriteriaValidator.MinLengthValidator ( 4 ).addWord ( "=" ) );
            // Default list: "-description" is present and "description-" is not, so the flags are
            // false and true. The validator's minimum length is 2.
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 6, Language.translate ( "Description" ), "study.description", "description", !wildcards.contains ( "-description" ), !wildcards.contains ( "description-" ), Language.translate ( "Enter the study description" ), "MM_description", "description", false ), new SearchCriteriaValidator.MinLengthValidator ( 2 ).addWord ( "=" ) );
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 7, Language.translate ( "Study type" ), "study.examtype", "examtype", !wildcards.contains ( "-examtype" ), !wildcards.contains ( "examtype-" ), Language.translate ( "Enter the study type" ), "MM_ExamType", "examType", false ), new SearchCriteriaValidator.MinLengthValidator ( 2 ).addWord ( "=" ) );
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 8, Language.translate ( "Study orientation" ), "study.examorientation", "examorientation", !wildcards.contains ( "-examorientation" ), !wildcards.contains ( "examorientation-" ), Language.translate ( "Enter the study orientation" ), "MM_ExamOrient", "examOrientation", false ), new SearchCriteriaValidator.MinLengthValidator ( 2 ).addWord ( "=" ) );
            // The referring physician reuses the same two names as the ordering physician, id 12,
            // but keeps its own id and its own parameter name "referring".
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 9, Language.translate ( "Ref. physician" ), "study.referringphysician", "referring", !wildcards.contains ( "-referringphysician" ), !wildcards.contains ( "referringphysician-" ), Language.translate ( "Enter the name of the referring physician" ), "MM_OrdPhys", "orderingPhysician", false ), new SearchCriteriaValidator.MinLengthValidator ( 3 ).addWord ( "=" ) );
            // The extra integer after the id is 2, the same value used by id 38 just below.
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 10, 2, Language.translate ( "Modality" ), "study.modality", "modality", !wildcards.contains ( "-modality" ), !wildcards.contains ( "modality-" ), Language.translate ( "Enter the modality" ), "MMel", "modality" ), new SearchCriteriaValidator.MinLengthValidator ( 2 ).addWord ( "=" ) );
            // Shares the "-modality" and "modality-" tokens with id 10, so one property entry sets
            // the flags of both criteria. Its validator has no "=" word added.
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 38, 2, Language.translate ( "Study containing modality(ies)" ), "study.modalitiesinstudy", null, !wildcards.contains ( "-modality" ), !wildcards.contains ( "modality-" ), Language.translate ( "Enter the modality" ), null, null ), new SearchCriteriaValidator.MinLengthValidator ( 2 ) );
            // Both flags are fixed to false, so the property has no effect on this field.
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 11, Language.translate ( "Element name" ), "study.name", "elementname", false, false, "Element name", "MMel", "name", false ) );
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 12, Language.translate ( "Ord. physician" ), "study.orderingphysician", "ordering", !wildcards.contains ( "-orderingphysician" ), !wildcards.contains ( "orderingphysician-" ), Language.translate ( "Enter the name of the ordering physician" ), "MM_OrdPhys", "orderingPhysician", false ), new SearchCriteriaValidator.MinLengthValidator ( 3 ).addWord ( "=" ) );
            // No table or column names are passed, and the flags are fixed to false.
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 13, Language.translate ( "DB query" ), "dbQuery", null, false, false, "DB cleaning request", null, null, false ) );
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 14, Language.translate ( "Media ID" ), "media.id", "mediaid", !wildcards.contains ( "-mediaid" ), !wildcards.contains ( "mediaid-" ), Language.translate ( "Enter the ID of the media" ), "ElementMedia", "mediaI", false ) );
            // Both flags are fixed to true regardless of the property; id 32 follows the same
            // pattern.
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 15, Language.translate ( "Backup url" ), "study.urlbackup", "urlbackup", true, true, Language.translate ( "Enter the backup url" ), "MMel", "urlBackup", false ) );
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 32, Language.translate ( "Url" ), "study.url", "url", true, true, Language.translate ( "Enter the url" ), "MMel", "url", false ) );
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 16, Language.translate ( "Before days" ), "beforedays", null, false, false, null, null, null, false ) );
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 31, Language.translate ( "Number of days since created" ), "dayssincecreated", null, false, false, null, null, null, false ) );
            // setAllowedForLocalSearch returns the definition itself, which allows chaining
            // straight into registration; report fields 17, 18 and 19 are all excluded from local
            // search.
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 17, Language.translate ( "Report doctor" ), "study.reportdoctor", "reportdoctor", !wildcards.contains ( "-reportdoctor" ), !wildcards.contains ( "reportdoctor-" ), Language.translate ( "Enter the doctor that has performed the report" ), "MMel", "reportDoctor", false ).setAllowedForLocalSearch ( false ), new SearchCriteriaValidator.MinLengthValidator ( 3 ).addWord ( "=" ) );
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 18, Language.translate ( "Report comment" ), "study.reportcomment", "reportcomment", true, true, Language.translate ( "Enter the report comment" ), "MM_ReportComment", "reportComment", false ).setAllowedForLocalSearch ( false ) );
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 19, 1, Language.translate ( "Report date" ), "study.reportdate", "reportdate", Language.translate ( "Enter the report date" ), "MMel", "reportDate" ).setAllowedForLocalSearch ( false ) );
            // Document status is offered only to manager or emergency roles, or in developer mode,
            // through isStatusEnabledCondition.
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 20, Language.translate ( "Document status" ), "study.status", "statusstatus", true, true, Language.translate ( "Enter the status of this document" ), "MMel", "status", false ).setValidCondition ( isStatusEnabledCondition ) );
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 21, Language.translate ( "Perf. physician" ), "study.performingphysician", null, !wildcards.contains ( "-performingphysician" ), !wildcards.contains ( "performingphysician-" ), Language.translate ( "Enter the name of the performing physician" ), "MM_PerfPhys", "performingPhysician", false ), new SearchCriteriaValidator.MinLengthValidator ( 3 ).addWord ( "=" ) );
            // Manufacturer model is offered only when tmr.isTmrHE() returns true.
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 22, Language.translate ( "Manufacturer model" ), "study.manufacturermodel", null, false, false, null, "MMel", "manufacturerModel", false ).setValidCondition ( isTmrheCondition ) );
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 23, Language.translate ( "Study UID" ), "study.studyiuid", null, false, false, null, "MMel", "studyIUID", false ) );
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 24, Language.translate ( "Study description" ), "study.studydescription", null, !wildcards.contains ( "-studydescription" ), !wildcards.contains ( "studydescription-" ), null, "MM_studyDescription", "studyDescription", false ) );
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 25, Language.translate ( "Series UID" ), "study.seriesiuid", null, false, false, null, "MMel", "seriesIUID", false ) );
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 26, Language.translate ( "Series description" ), "study.seriesdescription", null, !wildcards.contains ( "-seriesdescription" ), !wildcards.contains ( "seriesdescription-" ), null, "MM_seriesDescription", "seriesDescription", false ) );
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 27, Language.translate ( "Image type" ), "study.imagetype", null, false, false, null, "MMel", "imageType", false ) );
            // Ids 28, 29 and 30 pass a literal label instead of going through Language.translate.
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 28, "Composite object UID", "DicomInstance.instanceUID", null, false, false, null, "DicomInstance", "instanceUID", false ) );
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 29, "Composite object class UID", "DicomInstance.classUID", null, false, false, null, "DicomInstance", "classUID", false ) );
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 30, "Composite object instance number", "DicomInstance.instanceNumber", null, false, false, null, "DicomInstance", "instanceNumber", false ) );
            // Only the label names "Date entering the PACS"; the parameter is the creation date.
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 33, 1, Language.translate ( "Date entering the PACS" ), "study.creationdate", null, Language.translate ( "Enter the creation date" ), "MMel", "creationDate" ) );

            addCriteriaDefinition ( new SearchCriteriaDefinition ( 34, 3, Language.translate ( "Label" ), "study.label", null, false, false, Language.translate ( "Enter a label" ), "MMel", "labels" ).setAllowedForLocalSearch ( false ) );
            // setAllowedForLocalSearch and setValidCondition are chained, so the pathology
            // criterion is excluded from local search and also depends on tmr.isTmrHE().
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 35, 4, Language.translate ( "Pathology" ), "study.pathology", null, false, false, Language.translate ( "Enter a pathology" ), "MMel", "pathology" ).setAllowedForLocalSearch ( false ).setValidCondition ( isTmrheCondition ) );
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 37, Language.translate ( "Compression version" ), "study.compressionversion", "compressionversion", false, false, Language.translate ( "Enter the compression version of this document" ), "MMel", "compressionVersion", false ).setValidCondition ( isDevCondition ) );
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 36, Language.translate ( "Compression type" ), "study.compressiontype", "compressiontype", false, false, Language.translate ( "Enter the compression type of this document" ), "MMel", "compressionType", false ).setValidCondition ( isDevCondition ) );
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 39, Language.translate ( "Last modification date" ), "study.lastmodifdate", null, false, false, "Document last modification date", "MMdoc", "lastModifDate", false ) );
            // The label comes from getOtherPatientIDField, so it depends on the secondary issuer
            // when the registry is built; updateOtherPatientIDField can refresh it later.
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 40, getOtherPatientIDField ( ), "study.patient.otherpatientid", null, !wildcards.contains ( "-patient.other.id" ), !wildcards.contains ( "patient.other.id-" ), Language.translate ( "Enter the patient ID" ), "patient", "otherPatientID", false ), new SearchCriteriaValidator.MinLengthValidator ( 4 ).addWord ( "=" ) );
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 41, 5, Language.translate ( "Sex" ), "study.patient.sex", null, false, false, Language.translate ( "Enter the patient sex" ), "patient", "sex" ) );
            // The flags are fixed to false and true; id 44 uses the same pair.
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 42, Language.translate ( "Protocol code" ), "study.protocolcode", null, false, true, Language.translate ( "Enter the worklist protocol code" ), "worklists", "protocolCode", false ) );
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 43, Language.translate ( "Exam Station AET" ), "study.examstationaet", null, false, false, Language.translate ( "Enter the exam station AET" ), "worklists", "examStationAET", false ) );
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 44, Language.translate ( "Scheduled procedure step ID" ), "study.scheduledprocedurestepid", null, false, true, Language.translate ( "Enter the scheduled procedure step ID" ), "worklists", "scheduledProcedureStepID", false ) );
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 45, 8, Language.translate ( "Room" ), "study.room", null, !wildcards.contains ( "-room" ), !wildcards.contains ( "room-" ), Language.translate ( "Room where the study is acquired" ), "MMel", "room", false ) );
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 46, Language.translate ( "Filter name" ), "study.filtername", null, !wildcards.contains ( "-filtername" ), !wildcards.contains ( "filtername-" ), Language.translate ( "Name of the filter that created the document" ), "MMel", "filterName", false ).setValidCondition ( isDevCondition ) );
            // Id 60 is registered in the middle of the 40s; ids only need to be unique, not
            // registered in order.
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 60, Language.translate ( "DICOM Study ID" ), "study.dicomStudyId", null, !wildcards.contains ( "-dicomStudyId" ), !wildcards.contains ( "dicomStudyId-" ), Language.translate ( "Specific DICOM Study ID field" ), "MMel", "dicomStudyId", false ) );
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 47, Language.translate ( "Request number" ), "study.studyrequestnumber", null, !wildcards.contains ( "-studyrequestnumber" ), !wildcards.contains ( "studyrequestnumber-" ), Language.translate ( "Study request number" ), "MMel", "studyDemandNumber", false ) );
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 48, 8, Language.translate ( "Site" ), "study.site", null, !wildcards.contains ( "-site" ), !wildcards.contains ( "site-" ), Language.translate ( "Site (hospital) where the images are acquired" ), "MMel", "site", false ) );
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 49, Language.translate ( "Technician" ), "study.technician", null, !wildcards.contains ( "-technician" ), !wildcards.contains ( "technician-" ), Language.translate ( "technician operating the modality acquiring the images" ), "MMel", "technician", false ) );
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 66, Language.translate ( "Series number" ), "study.seriesnumber", null, false, false, Language.translate ( "Series number" ), "MMel", "seriesnumber", false ) );
            // The label counts images, but the column passed is zSize.
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 65, Language.translate ( "Nb images" ), "study.nbimages", null, !wildcards.contains ( "-nbimages" ), !wildcards.contains ( "nbimages-" ), Language.translate ( "Number of slices in the series" ), "MMel", "zSize", false ) );
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 50, 6, Language.translate ( "dicom header size" ), "study.dicomheadersize", null, false, false, Language.translate ( "Size of the dicom header for this series" ), "MMel", "dicomHeaderSize" ).setValidCondition ( isDevCondition ) );
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 51, Language.translate ( "Photometric interpretation" ), "study.photometricinterpretation", null, false, false, Language.translate ( "Enter the photometric interpretation of this document" ), "MMel", "photometricInterpretation", false ) );

            // Condition for message-only criteria (ids 52, 53 and 55), checked against the current
            // user's view permission at test time.
            Condition<SearchCriteriaDefinition> messageViewCondition = new Condition<SearchCriteriaDefinition> ( )
            {

                @Override
                public boolean test(SearchCriteriaDefinition object)
                {
                    return MessagesPermission.isCurrentUserAllowedTo ( MessagesPermission.VIEW );
                }
            };

            // Wider condition used by id 54, which accepts either permission to view notes or
            // permission to view messages.
            Condition<SearchCriteriaDefinition> noteOrMessageViewCondition = new Condition<SearchCriteriaDefinition> ( )
            {

                @Override
                public boolean test(SearchCriteriaDefinition object)
                {
                    // Either permission alone is enough, so a user who can view notes but not
                    // messages still sees the content criterion.
                    return NotesPermission.isCurrentUserAllowedTo ( NotesPermission.VIEW ) || MessagesPermission.isCurrentUserAllowedTo ( MessagesPermission.VIEW );
                }
            };

            // notes and messages

            addCriteriaDefinition ( new SearchCriteriaDefinition ( 52, Language.translate ( "Message recipient" ), "study.message.recipient", null, false, false, Language.translate ( "recipient of the messages" ), null, null, true ).setAllowedForLocalSearch ( false ).setValidCondition ( messageViewCondition ) );

            // All four note and message criteria (ids 52 to 55) are excluded from local search.
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 53, Language.translate ( "Message author" ), "study.message.author", null, false, false, Language.translate ( "author of the messages" ), null, null, true ).setAllowedForLocalSearch ( false ).setValidCondition ( messageViewCondition ) );

            // Content search fixes both flags to true, unlike the author and recipient criteria,
            // which fix them to false.
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 54, Language.translate ( "Notes and messages" ), "study.message.content", null, true, true, Language.translate ( "content of the note or message" ), null, null, true ).setAllowedForLocalSearch ( false ).setValidCondition ( noteOrMessageViewCondition ) );

            addCriteriaDefinition ( new SearchCriteriaDefinition ( 55, 7, Language.translate ( "Message status" ), "study.message.status", null, false, false, Language.translate ( "status of the messages" ), null, null ).setAllowedForLocalSearch ( false ).setValidCondition ( messageViewCondition ) );

            // The extra integer after the id is 0 here, with the flags false and true.
            addCriteriaDefinition ( new SearchCriteriaDefinition ( 64, 0, Language.translate ( "Patient birth place" ), "study.patient.birthplace", null, false, true, Language.translate ( "Enter the patient birth place" ), "Patient", "birthplace" ) );

            // The prototype flag is read only while the registry is built, so a change after that
            // needs clearInstance to take effect.
            if ( thisLorratecApplication.isPrototype ( ) )
	    {
                // Ids 92 and 93 exist only in prototype mode; otherwise a lookup of them falls
                // back to id 0.
                addCriteriaDefinition ( new SearchCriteriaDefinition ( 92, Language.translate ( "Measure relative evolution (%)" ), "msrevolrel", null, false, false, null, null, null, false ) );
                addCriteriaDefinition ( new SearchCriteriaDefinition ( 93, Language.translate ( "Measure doubling time (days)" ), "msrevoldoublingtime", null, false, false, null, null, null, false ) );
	    }
        }

    /**
     * Relabels the other-patient-ID criterion in place from the current secondary issuer, without
     * rebuilding the registry.
     */
    public void updateOtherPatientIDField ( )
        {
            // getCriteriaDefinition falls back to id 0 for a missing id, so if 40 were not
            // registered this line would relabel the blank entry.
            SearchCriteriaDefinition definition = getCriteriaDefinition ( 40 );
            if ( definition != null )
	    {
                // The same object is stored in the map, so the new text is visible to every later
                // lookup.
                definition.setText ( getOtherPatientIDField ( ) );
	    }
        }

    /**
     * Builds the label for id 40: a generic label when no secondary issuer exists, otherwise
     * "Identifier" followed by the issuer's display form.
     */
    private static String getOtherPatientIDField ( )
        {
            Issuer issuer = IssuerManager.getSecondaryIssuer ( );
            if ( issuer == null )
	    {
                // A null issuer from IssuerManager.getSecondaryIssuer selects the generic label.
                return Language.translate ( "Global patient ID" );
	    }
            else
	    {
                // The translated word and the issuer display text are joined with one space, and
                // the issuer text itself is not translated.
                return Language.translate ( "Identifier" ) + " " + Issuer.displayedForGui ( issuer );
	    }
        }

}
