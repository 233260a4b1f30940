/*
 * Orders documents and studies by a list of sort criteria as its superclass does, with two
 * differences. String values are mapped through whole-value wildcard patterns rather than
 * substring replacement, and ties between equally mapped strings are broken by their raw text. For
 * each criterion, compare picks a calendar, integer or string comparison and stops at the first
 * one that differs. convertField and matchWildcardString supply the string mapping.
 */
package lorratec.om.hangingprotocol.comparator;

import com.lorratec.log.factory.LoggerFactory;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.basicElHeader;
import lorratec.om.hangingprotocol.SortCriterion;
import lorratec.util.properties.CalendarPropertiesAdapter;

public class DocumentComparator extends DocumentComparatorOldStyle {
  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

  public DocumentComparator(List<SortCriterion> sortCriterions, Map<String, String> sortConversions) {
    super(sortCriterions, sortConversions);
  }

  @Override
  public int compare(Object o1, Object o2) {

    // Null or unsupported objects compare as equal to anything.
    if (o1 == null || o2 == null) {
      return 0;
    }

    if (!checkDocumentHasCompatibleType(o1) || !checkDocumentHasCompatibleType(o2)) {
      return 0;
    }

    try {
      basicElHeader bel1 = getBasicElHeader(o1);
      basicElHeader bel2 = getBasicElHeader(o2);

      for (SortCriterion criterion : getSortCriterions()) {

        Object criteria1 = bel1.getPropertyValue(criterion.getCriterion(), 0);
        Object criteria2 = bel2.getPropertyValue(criterion.getCriterion(), 0);
        int result;

        // Dates are compared as calendars only when no conversions are configured; with
        // conversions they fall to the string branch. A null calendar on either side returns 0 at
        // once and skips any later criteria.
        if (MapUtils.isEmpty(getSortConversions()) && criteria1 instanceof CalendarPropertiesAdapter && criteria2 instanceof CalendarPropertiesAdapter && criteria1 != null && criteria2 != null) {
          Calendar calendar1 = ((CalendarPropertiesAdapter) criteria1).getCalendar();
          Calendar calendar2 = ((CalendarPropertiesAdapter) criteria2).getCalendar();

          if (calendar1 == null || calendar2 == null) {
            return 0;
          }
          result = calendar1.compareTo(calendar2);
        } else if (criteria1 instanceof Integer && criteria2 instanceof Integer) {
          result = Integer.compare((Integer) criteria1, (Integer) criteria2);
        } else {
          String field1 = convertField(criteria1 != null ? criteria1.toString() : null);
          String field2 = convertField(criteria2 != null ? criteria2.toString() : null);
          // A null criterion with no matching conversion gives a null field here, which sorts
          // before any non-null field.
          result = StringUtils.compareIgnoreCase(field1, field2);
          // Example: with the conversion "CC*" to "1", values "CC" and "CCID" both become "1", so
          // the raw strings decide and "CC" sorts first.
          if (result == 0 && criteria1 instanceof String && criteria2 instanceof String) {
            result = criteria1.toString().compareToIgnoreCase(criteria2.toString());
          }
        }
        if (result != 0) {
          // A descending criterion flips the sign, and criteria after the first non-zero result
          // are never read.
          return criterion.isSortAscending() ? result : -result;
        }
      }
    } catch (Exception ex) {
      LOGGER.error("Comparing on [" + toString() + "] for [" + o1 + "] and [" + o2 + "]", ex);
    }
    return 0;
  }


  @Override
  protected String convertField(String in) {
    // Keys are tried in the map's iteration order, and the first key whose pattern matches the
    // whole value replaces it entirely; with no match the value is kept. A null value is tested
    // too, so a key made only of stars maps it.
    if (getSortConversions() == null)
      return in;
    String out = in;
    for (String key : getSortConversions().keySet()) {
      if (matchWildcardString(key, out)) {
        out = getSortConversions().get(key);
        break;
      }
    }
    return out;
  }

  /**
   * Returns: does in matches pattern
   *
   * @param pattern may contain * may be empty
   * @param in      the string to test against pattern
   * @return does in matches pattern
   */
  public boolean matchWildcardString(String pattern, String in) {
    if (in != null && pattern.compareToIgnoreCase(in) == 0)
      return true;
    if (StringUtils.isEmpty(in))
      return StringUtils.isEmpty(StringUtils.remove(pattern.trim(), "*"));
    if (pattern.isEmpty())
      return false;
    // A leading star either matches nothing or absorbs one leading character. For example, "*MLO"
    // against "LMLO" drops the L and then matches "MLO". A trailing star works the same way from
    // the end.
    if (pattern.charAt(0) == '*') {
      if (matchWildcardString(pattern.substring(1), in))
        return true;
      return matchWildcardString(pattern, in.substring(1));
    }
    if (pattern.charAt(pattern.length() - 1) == '*') {
      if (matchWildcardString(pattern.substring(0, pattern.length() - 1), in))
        return true;
      return matchWildcardString(pattern, in.substring(0, in.length() - 1));
    }
    // Apart from the whole-string check at the top, characters are matched case-sensitively.
    if (pattern.charAt(0) == in.charAt(0))
      return matchWildcardString(pattern.substring(1), in.substring(1));
    return false;
  }

}
