package lorratec.om.hangingprotocol.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}check" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element ref="{}and" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element ref="{}or" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"check", "and", "or"})
@XmlRootElement(name = "and")
public class And extends AbstractOperation {

    // These stay null until a getter runs or JAXB fills them. The getters create empty lists on
    // first use, so callers never see null.
    protected List<Check> check;
    protected List<And> and;
    protected List<Or> or;

    /**
     * Gets the value of the check property.
     * <p/>
     * <p/>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the check property.
     * <p/>
     * <p/>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getCheck().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list
     * {@link Check }
     */
    public List<Check> getCheck() {
        if (check == null) {
            check = new ArrayList<Check>();
        }
        return check;
    }

    public List<And> getAnd() {
        if (and == null) {
            and = new ArrayList<And>();
        }
        return this.and;
    }

    public List<Or> getOr() {
        if (or == null) {
            or = new ArrayList<Or>();
        }
        return this.or;
    }

    public OperationType getOperationType() {
        return OperationType.AND;
    }

    // Collects only nested groups: all and entries come first, then all or entries. Plain checks
    // are not included and are reached through getCheck, getNotIf or getRealCheck. The result is a
    // new list, so changing it does not change this And.
    public List<Operation> getOperations() {
        List<Operation> operations = new ArrayList<Operation>();
        // getAnd and getOr never return null, so an empty nested list just adds nothing.
        if (getAnd() != null && !getAnd().isEmpty()) {
            operations.addAll(getAnd());
        }
        if (getOr() != null && !getOr().isEmpty()) {
            operations.addAll(getOr());
        }
        return operations;
    }
}
