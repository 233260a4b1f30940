/*
 * Sorts two studies with a single criterion on exam type. A study whose exam type is missing comes
 * first in both orders checked.
 */
package lorratec.om.hangingprotocol.comparator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import lorratec.db.Correspondancies;
import lorratec.om.hangingprotocol.SortCriterion;
import lorratec.om.image.dicomStudy;

class DocumentComparatorTest {

  @Test
  void missingValueSortsBeforeAPresentOne() {
    // The field id comes from the property "study.examtype" with the argument 1, and the map
    // passed alongside it starts empty.
    DocumentComparator comparator = new DocumentComparator(
        List.of(new SortCriterion(true, Correspondancies.getCompleteIDFromProperty("study.examtype", 1))), new HashMap<>());
    dicomStudy withoutType = new dicomStudy();
    dicomStudy withType = new dicomStudy();
    withType.setExamType("THORAX");

    // Both directions are checked, so the comparator must give opposite signs for the same pair.
    assertTrue(comparator.compare(withoutType, withType) < 0);
    assertTrue(comparator.compare(withType, withoutType) > 0);
  }
}
