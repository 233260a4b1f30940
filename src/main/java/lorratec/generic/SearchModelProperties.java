package lorratec.generic;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;

import lorratec.db.Patient;
import lorratec.generic.searchperiod.SearchPeriod;
import lorratec.generic.searchperiod.SearchPeriodFactory;

/**
 * Class managing the properties of the last search model.
 * <br>It stores &amp; retrieves:
 * <br> - the search period used on startup
 * <br> - the search target used on startup
 * <br> - the search report status used on startup
 * <br> - the relevant media states
 * <br> - the fields displayed by default in the search view
 * <br>
 * <br> Where ? as application properties (not preset related).
 */
public final class SearchModelProperties {

   /** Cannot be instanciated. */
   private SearchModelProperties() {
   }

   /*-----------------------------------------------
    *       BUILD PROPERTIES FROM PARAMETERS
    *-----------------------------------------------*/
   /**
    * @param parameter String that contains yes if the parameter is selected
    * @return boolean indicating whether the parameter is taken into account in the query
    */
   public static boolean getMatchingAnyFromParameter(String parameter) {
      // Only a lowercase "yes" counts; null and any other text give false.
      return "yes".equals(parameter);
   }

   /**
    * @param parameter String that contains yes if the parameter is selected
    * @return boolean indicating whether the parameter is taken into account in the query
    */
   public static boolean getLimitNumberFromParameter(String parameter) {
      return "yes".equals(parameter);
   }

   /**
    * set the properties given an array of booleans representing the states of
    * the medias.
    * @param mediaStates array of booleans indicating whether each media state is selected
    */
   public static void setPropertiesFromMediaStates(boolean[] mediaStates) {
      // For example, {true,false,true} gives "yes,no,yes". The positions must line up with the
      // states when the string is read back.
      String prop = "";
      for (int i = 0; i < mediaStates.length; i++) {
         if (i > 0) {
            prop += ",";
         }
         prop += mediaStates[i] ? "yes" : "no";
      }
      // set the list of selected media states in current commands properties
      thisLorratecApplication.setProperty("selectedMediaStates", prop);
   }

   /**
    * Saves the properties given an array of field definitions representing the fields displayed by default in the search view.
    * @param fields Array of fields to save as property.
    */
   public static void setPropertiesFromSearchDefaultFields(SearchCriteriaDefinition[] fields) {
      thisLorratecApplication.setProperty("searchDefaultFields", buildParameterFromSearchDefaultFields(fields));
   }

   /**
    * Builds the properties as a String given an array of field definitions representing the fields displayed by default in the search view.
    * @param fields Array of fields to save as property.
    */
   public static String buildParameterFromSearchDefaultFields(SearchCriteriaDefinition[] fields) {
      String prop = "";
      // Null entries are skipped, so no empty items appear between commas; a null array gives "".
      for (int i = 0; fields != null && i < fields.length; i++) {
         if (fields[i] != null) {
            if (!prop.isEmpty()) {
               prop += ",";
            }
            prop += fields[i].getDefaultParameterName();
         }
      }
      return prop;
   }

   /**
    * Reads the properties and returns an array of field definitions representing the fields displayed by default in the search view.
    * @return Array of fields to display in the search view.
    */
   public static SearchCriteriaDefinition[] getSearchDefaultFieldsFromProperties() {
      return getSearchDefaultFieldsFromParameter(thisLorratecApplication.getProperties("searchDefaultFields"));
   }

   /**
    * Parse the given String and returns an array of field definitions representing the fields displayed by default in the search view.
    * @param parameter String to parse.
    * @return Array of fields to display in the search view.
    */
   public static SearchCriteriaDefinition[] getSearchDefaultFieldsFromParameter(String parameter) {
      // Throws if the parameter is null. Tokenizing also skips empty items, so "a,,b" yields two
      // fields.
      StringTokenizer st = new StringTokenizer(parameter, ",");      
      List<SearchCriteriaDefinition> fieldsList = new ArrayList<SearchCriteriaDefinition>();
      while (st.hasMoreTokens()) {
         // Names are lowercased before lookup, so the dictionary must use lowercase keys.
         String field = st.nextToken().trim().toLowerCase();
         /** Check if the field ends with a "PatientKey" and perform "split". */
         if (field.toLowerCase().endsWith("patientkey")) {
            // A name ending in "patientkey" expands into several split-key criteria instead of a
            // single one.
            List<String> splitProperties = Patient.getSplitPatientKeyProperty();
            for (String key : splitProperties) {
               // The lookup result is added even when no definition is found, so the array may
               // hold null entries.
               fieldsList.add(SearchCriteriaDictionary.getInstance().getCriteriaDefinition(key));
            }
         } else {
            fieldsList.add(SearchCriteriaDictionary.getInstance().getCriteriaDefinition(field));
         }
      }
      SearchCriteriaDefinition[] result = new SearchCriteriaDefinition[fieldsList.size()];
      fieldsList.toArray(result);
      return result;
   }

   /**
    * Converts a String into a constant for the sort order. Used to extract sort order
    * from file parameters and from the properties.
    * @param tmpString Contains the name of the sort order (input is one of 
    * "none", "date", "name", "exam_index", "modality", "patient_name", "patient_birthdate", "patient_id", "ordering_physician")
    * @return Integer containing the sort order
    */
   public static int getSortOrderFromParameter(String tmpString) {
      // The comparison is case-sensitive. Unknown text throws, and null text throws
      // NullPointerException.
      if (tmpString.compareTo("date") == 0) {
         return 1;
      } else if (tmpString.compareTo("name") == 0) {
         return 2;
      } else if (tmpString.compareTo("exam_index") == 0) {
         return 3;
      } else if (tmpString.compareTo("modality") == 0) {
         return 4;
      } else if (tmpString.compareTo("patient_name") == 0) {
         return 5;
      } else if (tmpString.compareTo("patient_birthdate") == 0) {
         return 6;
      } else if (tmpString.compareTo("patient_id") == 0) {
         return 7;
      } else if (tmpString.compareTo("ordering_physician") == 0) {
         return 8;
      } else if (tmpString.compareTo("none") == 0) {
         return 0;
      } else {
         throw new IllegalArgumentException("Wrong Sort order value : " + tmpString);
      }
   }

   /**
    * Converts a String into a constant for the sort direction. Used to extract the direction
    * from file parameters and from the properties.
    * @param tmpString Contains the name of the sort direction ("ascending" or "descending")
    * @return Integer containing the sort direction (0 for ascending, 1 for descending)
    */
   public static int getSortDirectionFromParameter(String tmpString) {
      if (tmpString.compareTo("ascending") == 0) {
         return 0;
      } else if (tmpString.compareTo("descending") == 0) {
         return 1;
      }
      throw new IllegalArgumentException("Wrong Sort direction value : " + tmpString);
   }

   /**
    * Reads the search period from the properties.
    * @return SearchPeriod corresponding to the stored value
    */
   public static SearchPeriod getSearchPeriodFromProperties() {
      return getSearchPeriodFromParameter(thisLorratecApplication.getProperties("searchPeriod"));
   }

   /**
    * Converts a serialized string into an SearchPeriod.
    * @param serializedPeriod String containing the serialized period.
    * @return SearchPeriod corresponding to the given String, SearchPeriodFactory.TODAY if invalid
    */
   public static SearchPeriod getSearchPeriodFromParameter(String serializedPeriod) {
      // Any value that does not parse falls back to TODAY.
      return getSearchPeriodFromParameter(serializedPeriod, SearchPeriodFactory.TODAY);
   }

   /**
    * Converts a serialized string into an SearchPeriod.
    * @param tmpString String containing the serialized period
    * @param defaultSearchPeriod SearchPeriod to return if the serialized period is invalid
    * @return SearchPeriod corresponding to the given String. If this String is invalid,
    * defaultSearchPeriod is returned
    */
   public static SearchPeriod getSearchPeriodFromParameter(String tmpString, SearchPeriod defaultSearchPeriod) {
      try {
         // Only an IllegalArgumentException falls back to the default; other exceptions still
         // propagate.
         return SearchPeriodFactory.getSearchPeriodFromSerialized(tmpString);
      } catch (IllegalArgumentException iea) {
         return defaultSearchPeriod;
      }
   }

   /**
    * Saves the properties given a search period.
    * @param period SearchPeriod to convert
    */
   public static void setPropertyFromSearchPeriod(SearchPeriod period) {
      thisLorratecApplication.setProperty("searchPeriod", period.toSerialized());
   }

   /**
    * Saves the properties given a search target constant.
    * @param index Index identifying the search target
    */
   public static void setPropertyFromSearchTarget(int index) {
      thisLorratecApplication.setProperty("searchTarget", buildParameterFromSearchTarget(index));
   }

   /**
    * Builds the properties as a String given a search target constant.
    * @param index Index identifying the search target
    * @return String containing the search target parameter
    */
   public static String buildParameterFromSearchTarget(int index) {
      // Every index other than 0 and 1, including 2, maps to "ls".
      if (index == 0) {           
         return "l";
      } else if (index == 1) {
         return "s";
      } else if (index == 2) {
         return "ls";
      }
      return "ls";
   }

   /**
    * Reads the search target from the properties.
    * @return The search target
    */
   public static SearchModel.SearchTarget getSearchTargetFromProperties() {
      return getSearchTargetFromParameter(thisLorratecApplication.getProperties("searchTarget"));
   }

   /**
    * Converts a serialized string into a search target.
    * @param tmpString String containing the serialized search target
    * @return The search target
    */
   public static SearchModel.SearchTarget getSearchTargetFromParameter(String tmpString) {
      return SearchModel.SearchTarget.getSearchTargetFromParameter(tmpString);
   }

   /**
    * Converts a serialized string into a report status display constant.
    * @return Integer value containing the report status constant
    */
   public static int getReportStatusFromProperties() {
      return getReportStatusFromParameter(thisLorratecApplication.getProperties("reportStatus"));
   }

   /**
    * Converts a serialized string into a report status constant.
    * @param tmpString String containing the serialized status
    * @return Integer value containing the report status constant
    */
   public static int getReportStatusFromParameter(String tmpString) {
      // Matching ignores case, and null or unknown text falls back to 0 ("all"). The numbers here
      // must stay paired with the codes in buildParameterFromReportStatus.
      if (StringUtils.equalsIgnoreCase("all", tmpString)) {
         return 0;
      } else if (StringUtils.equalsIgnoreCase("assigned", tmpString)) {
         return 2;
      } else if (StringUtils.equalsIgnoreCase("busy", tmpString)) {
         return 3;
      } else if (StringUtils.equalsIgnoreCase("noreport", tmpString)) {
         return 1;
      } else if (StringUtils.equalsIgnoreCase("done", tmpString)) {
         return 4;
      } else if (StringUtils.equalsIgnoreCase("typed", tmpString)) {
         return 5;
      } else if (StringUtils.equalsIgnoreCase("draft", tmpString)) {
         return 6;
      } else if (StringUtils.equalsIgnoreCase("typist", tmpString)) {
         return 7;
      } else {
         return 0;
      }
   }

   /**
    * Saves the properties given a report status constant.
    * @param index Index identifying the report status
    */
   public static void setPropertyFromReportStatus(int index) {
      thisLorratecApplication.setProperty("reportStatus", buildParameterFromReportStatus(index));
   }

   /**
    * Builds the properties as a String given a report status constant.
    * @param index Index identifying the report status
    * @return String containing the report status parameter
    */
   public static String buildParameterFromReportStatus(int index) {
      switch (index) {
      case 0:
         return "all";
      case 1:
         return "noreport";
      case 2:
         return "assigned";
      case 3:
         return "busy";
      case 4:
         return "done";
      case 5:
         return "typed";
      case 6:
         return "draft";
      case 7:
         return "typist";
      // Out-of-range indexes are saved as "all", which reads back as 0.
      default:
         return "all";
      }
   }
}
