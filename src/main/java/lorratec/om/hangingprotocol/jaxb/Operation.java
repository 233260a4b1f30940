package lorratec.om.hangingprotocol.jaxb;

import java.util.List;

/**
* Operations which hold multiple Checks such as an And or an Or.
*/
public interface Operation {

  /**
   * Tells a converter which keyword joins this operation's checks and nested operations.
   */
  OperationType getOperationType();

  /**
   * This method should always return a list and never null.
   * 
   * @return list of checks which are part of this operation
   */
  List<Check> getCheck();

  /**
   * Nested And and Or operations; the implementation shown builds a new list on each call.
   */
  List<Operation> getOperations();

  List<Check> getNotIf();

  List<Check> getRealCheck();
}
