/*
 * Compares documents, displayed studies, study viewers and history comparison viewers by the sort
 * criteria read from the header each one wraps. Criteria are taken in list order and compared as
 * calendars, integers or case-insensitive strings after substring conversion. The first non-zero
 * result is returned, with its sign set by the criterion's direction; equality on all criteria, or
 * any failure, yields 0. The criteria list and conversion map are kept as given and exposed to
 * subclasses, which also reuse getBasicElHeader and checkDocumentHasCompatibleType.
 */
package lorratec.om.hangingprotocol.comparator;

import com.lorratec.log.factory.LoggerFactory;

import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.db.basicElHeader;
import lorratec.om.hangingprotocol.SortCriterion;
import lorratec.om.image.DicomStudyViewer;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.oneclickcompare.HistoryComparisonViewer;
import lorratec.util.properties.CalendarPropertiesAdapter;

public class DocumentComparatorOldStyle implements Comparator {
  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
  /**
   * Evaluated in order; with a null list, iterating throws inside compare, the exception is logged
   * and the result is 0.
   */
  private final List<SortCriterion> sortCriterions;
  /**
   * Maps substrings to replacement text. Null disables conversion, and any non-empty map also
   * disables the calendar comparison.
   */
  private final Map<String, String> sortConversions;

  public DocumentComparatorOldStyle(List<SortCriterion> sortCriterions, Map<String, String> sortConversions) {
    this.sortCriterions = sortCriterions;
    this.sortConversions = sortConversions;
  }

  @Override
  public int compare(Object o1, Object o2) {

    // If either side is null or of an unsupported type, the pair compares as equal.
    if (o1 == null || o2 == null) {
      return 0;
    }

    if (!checkDocumentHasCompatibleType(o1) || !checkDocumentHasCompatibleType(o2)) {
      return 0;
    }

    try {
      basicElHeader bel1 = getBasicElHeader(o1);
      basicElHeader bel2 = getBasicElHeader(o2);

      for (SortCriterion criterion : sortCriterions) {

        Object cr1 = bel1.getPropertyValue(criterion.getCriterion(), 0);
        Object cr2 = bel2.getPropertyValue(criterion.getCriterion(), 0);
        int result;

        // A null calendar in either adapter ends the comparison with 0 instead of moving on to the
        // next criterion.
        if ((sortConversions == null || sortConversions.isEmpty()) && cr1 instanceof CalendarPropertiesAdapter && cr2 instanceof CalendarPropertiesAdapter && cr1 != null && cr2 != null) {
          Calendar calendar1 = ((CalendarPropertiesAdapter) cr1).getCalendar();
          Calendar calendar2 = ((CalendarPropertiesAdapter) cr2).getCalendar();

          if (calendar1 == null || calendar2 == null) {
            return 0;
          }
          result = calendar1.compareTo(calendar2);

        } else if (cr1 instanceof Integer && cr2 instanceof Integer) {
          result = Integer.compare((Integer) cr1, (Integer) cr2);
        } else {
          // Conversions replace substrings, not whole values; a null value stays null and sorts
          // before non-null values.
          result = StringUtils.compareIgnoreCase(convertField(cr1 != null ? cr1.toString() : null), convertField(cr2 != null ? cr2.toString() : null));
        }

        if (result != 0) {
          return criterion.isSortAscending() ? result : -result;
        }

      }
    } catch (Exception ex) {
      // Any exception, such as one from a header lookup or a cast, is logged with this
      // comparator's description and the pair is treated as equal.
      LOGGER.error("Comparing on [" + toString() + "] for [" + o1 + "] and [" + o2 + "]", ex);
    }
    return 0;
  }


  protected basicElHeader getBasicElHeader(Object object) {
    basicElHeader basicElHeader;
    // Each wrapper is unwrapped to the header it holds. The final cast relies on
    // checkDocumentHasCompatibleType having admitted only these wrappers or a header itself.
    if (object instanceof DocMM) {
      basicElHeader = ((DocMM) object).getFirstElement();
    } else if (object instanceof DisplayedStudy) {
      basicElHeader = ((DisplayedStudy) object).getDicomStudy();
    } else if (object instanceof DicomStudyViewer) {
      basicElHeader = ((DicomStudyViewer) object).getDicomStudy();
    } else if (object instanceof HistoryComparisonViewer) {
      basicElHeader = ((HistoryComparisonViewer) object).getDisplayedStudy().getDicomStudy();
    } else {
      basicElHeader = (basicElHeader) object;
    }
    return basicElHeader;
  }

  protected String convertField(String in) {
    if (sortConversions == null)
      return in;
    String out = in;
    for (String key : sortConversions.keySet()) {
      // Each key replaces every case-insensitive occurrence in the output of the previous key, so
      // replacements chain. If L to 1 is visited before 1 to X, "LCC" becomes "1CC" and then
      // "XCC".
      out = StringUtils.replaceIgnoreCase(out, key, getSortConversions().get(key));
    }
    return out;
  }

  protected boolean checkDocumentHasCompatibleType(Object object) {
    return object instanceof DocMM || object instanceof basicElHeader || object instanceof DisplayedStudy
        || object instanceof DicomStudyViewer || object instanceof HistoryComparisonViewer;
  }


  public List<SortCriterion> getSortCriterions() {
    return sortCriterions;
  }

  public Map<String, String> getSortConversions() {
    return sortConversions;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The exact class check keeps a subclass instance from equalling an instance of this class,
    // even with the same criteria and conversions.
    if (o == null || getClass() != o.getClass()) return false;

    DocumentComparatorOldStyle that = (DocumentComparatorOldStyle) o;

    if (sortCriterions != null ? !sortCriterions.equals(that.sortCriterions) : that.sortCriterions != null) return false;
    return sortConversions != null ? sortConversions.equals(that.sortConversions) : that.sortConversions == null;

  }

  @Override
  public int hashCode() {
    int result = sortCriterions != null ? sortCriterions.hashCode() : 0;
    result = 31 * result + (sortConversions != null ? sortConversions.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    if (sortCriterions == null)
      return "No sortCriterions";
    return "DocumentComparator{" +
        "sortCriterions=" + StringUtils.join(sortCriterions) +
        ", sortConversions=" + StringUtils.join(sortConversions)
        + "}";
  }
}
