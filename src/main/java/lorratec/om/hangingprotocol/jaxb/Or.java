package lorratec.om.hangingprotocol.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
* <p>
* Java class for anonymous complex type.
*/
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "check", "and", "or", })
@XmlRootElement(name = "or")
public class Or extends AbstractOperation {

  protected List<Check> check;
  protected List<And> and;
  protected List<Or> or;

  /**
   * Gets the value of check property
   * 
   */
  @Override
  public List<Check> getCheck() {
    // The list is created lazily so this never returns null, as the Operation contract requires.
    if (check == null) {
      check = new ArrayList<>();
    }
    return check;
  }

  /**
   * Gets the value of and property.
   * <p>
   * This accessor method returns a reference to the live list, not a snapshot.
   * Therefore any modification you make to the returned list will be present
   * inside the Java content tree.
   * <p>
   * Objects of the following type(s) are allowed in the list {@link And }
   * 
   */
  public List<And> getAnd() {
    if (and == null) {
      and = new ArrayList<>();
    }
    return this.and;
  }

  /**
   * Gets the value of or property.
   * <p>
   * This accessor method returns a reference to the live list, not a snapshot.
   * Therefore any modification you make to the returned list will be present
   * inside the Java content tree.
   * <p>
   * Objects of the following type(s) are allowed in the list {@link Or }
   * 
   */
  public List<Or> getOr() {
    if (or == null) {
      or = new ArrayList<>();
    }
    return this.or;
  }

  @Override
  public OperationType getOperationType() {
    return OperationType.OR;
  }

  // Returns a new list of nested And operations followed by nested Or operations; changes to it do
  // not reach this Or. The null checks never fire because the getters always create their lists.
  @Override
  public List<Operation> getOperations() {
    List<Operation> operations = new ArrayList<>();

    if (getAnd() != null && !getAnd().isEmpty()) {
      operations.addAll(getAnd());
    }

    if (getOr() != null && !getOr().isEmpty()) {
      operations.addAll(getOr());
    }
    return operations;
  }

}
