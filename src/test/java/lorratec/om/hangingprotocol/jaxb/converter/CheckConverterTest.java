/*
 * Builds a JAXB Checks tree whose Or holds one Check and two And groups, and expects
 * CheckConverter's textual form of it.
 */
package lorratec.om.hangingprotocol.jaxb.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import lorratec.om.hangingprotocol.jaxb.And;
import lorratec.om.hangingprotocol.jaxb.Check;
import lorratec.om.hangingprotocol.jaxb.Checks;
import lorratec.om.hangingprotocol.jaxb.Or;

class CheckConverterTest {

  /**
   * Sets only the field and the value of the new Check.
   */
  private static Check check(String field, String value) {
    Check check = new Check();
    check.setField(field);
    check.setValue(value);
    return check;
  }

  @Test
  void siblingNestedGroupsAreJoinedByTheOperator() {
    And first = new And();
    first.getCheck().add(check("modality", "MG"));
    first.getCheck().add(check("laterality", "L"));
    And second = new And();
    second.getCheck().add(check("modality", "MG"));
    second.getCheck().add(check("laterality", "R"));
    Or or = new Or();
    or.getCheck().add(check("modality", "CR"));
    or.getAnd().add(first);
    or.getAnd().add(second);
    Checks checks = new Checks();
    checks.setOr(or);

    // The Or joins its direct check (modality,CR) with a parenthesised group. Inside the group,
    // each And joins its two checks with AND, and the two And groups are joined with OR.
    assertEquals("CHECK (modality,CR) OR ((modality,MG) AND (laterality,L) OR (modality,MG) AND (laterality,R))",
        CheckConverter.getInstance().convert(checks));
  }
}
