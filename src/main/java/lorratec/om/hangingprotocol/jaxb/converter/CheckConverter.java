/*
 * Renders a Checks tree as one text expression. A lone check gives "CHECK (field,value)", or
 * "NOT_IF (field,value)" if negated. Otherwise each top-level operation is rendered and the pieces
 * are concatenated with no separator. Nested operations are rendered recursively in internal mode,
 * which leaves out the CHECK/NOT_IF keywords.
 */
package lorratec.om.hangingprotocol.jaxb.converter;

import java.util.List;

import lorratec.om.hangingprotocol.jaxb.Check;
import lorratec.om.hangingprotocol.jaxb.Checks;
import lorratec.om.hangingprotocol.jaxb.Operation;
import lorratec.om.hangingprotocol.jaxb.OperationType;

public final class CheckConverter implements Converter<String, Checks> {

  private static final CheckConverter INSTANCE = new CheckConverter();

  private CheckConverter() {
    super();
  }

  public static CheckConverter getInstance() {
    return INSTANCE;
  }

  @Override
  public String convert(Checks pValue) {
    // The single-check form takes priority, so when a single check is present any operations are
    // ignored.
    if (pValue.getCheck() != null) {
      return (pValue.getCheck().isNot() ? "NOT_IF " : "CHECK ") + "("
          + pValue.getCheck().getField() + "," + pValue.getCheck().getValue() + ")";
    }
    else {
      String result = "";
      for (Operation operation : pValue.getOperations()) {
        result += extractOperations(operation, false);
      }
      return result;
    }
  }

  private String extractOperations(Operation pOperation, boolean pInternal) {
    String result = "";

    result += constructOperations(pOperation.getRealCheck(), pOperation.getOperationType(), false,
        pInternal);

    // The ";" is added only when both the plain part and the NOT_IF part are non-empty. For
    // example, with AND, plain checks (a,1) and negated check (c,3), the result is "CHECK
    // (a,1);NOT_IF (c,3)".
    if (!result.isEmpty() && !pOperation.getNotIf().isEmpty()) {
      result += ";";
    }

    result += constructOperations(pOperation.getNotIf(), pOperation.getOperationType(), true,
        pInternal);

    List<Operation> operations = pOperation.getOperations();
    if (operations != null && !operations.isEmpty()) {
      // Child operations are wrapped after the parent's own checks and joined by the parent's
      // type, not their own. For example, an OR with checks (a,1),(b,2) and a nested AND holding
      // (c,3) gives "CHECK (a,1) OR (b,2) OR ((c,3))".
      result += " " + pOperation.getOperationType() + " (";

      String separator = "";
      for (Operation operation : operations) {
        result += separator + extractOperations(operation, true);
        separator = " " + pOperation.getOperationType() + " ";
      }

      result += ")";
    }
    return result;
  }

  private String constructOperations(List<Check> pList, OperationType pType, boolean pNot,
      boolean pInternal) {
    String result = "";
    if (!pList.isEmpty()) {

      if (!pInternal) {
        if (pNot) {
          result += "NOT_IF ";
        }
        else {
          result += "CHECK ";
        }
      }

      result += "(";
      for (int i = 0; i < pList.size(); ++i) {
        Check check = pList.get(i);
        // Each check closes its own parenthesis. Between checks, the type and a new "(" are
        // inserted, so two checks under AND give "(a,1) AND (b,2)".
        result += check.getField() + "," + check.getValue() + ")";

        if (i < pList.size() - 1) {
          result += " " + pType + " (";
        }
      }

    }
    return result;
  }

}
