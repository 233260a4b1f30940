package lorratec.om.hangingprotocol.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds at most one check, one and and one or. And, by contrast, holds a list of each.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "check", "and", "or"
})
public class Checks {

    protected Check check;
    protected And and;
    protected Or or;

    /**
     * Gets the value of the check property.
     */
    public Check getCheck() {
        return check;
    }

    /**
     * Sets the value of the check property.
     */
    public void setCheck(Check value) {
        this.check = value;
    }

    /**
     * Gets the value of the and property.
     */
    public And getAnd() {
        return and;
    }

    /**
     * Sets the value of the and property.
     */
    public void setAnd(And value) {
        this.and = value;
    }

    /**
     * Gets the value of the or property.
     */
    public Or getOr() {
        return or;
    }

    /**
     * Sets the value of the or property.
     */
    public void setOr(Or value) {
        this.or = value;
    }

    // Returns and before or and skips whichever is null. The single check is never included. The
    // result is empty when neither is set and is a new list on each call.
    public List<Operation> getOperations() {
        List<Operation> operations = new ArrayList<Operation>();
        if (getAnd() != null) {
            operations.add(getAnd());
        }
        if (getOr() != null) {
            operations.add(getOr());
        }
        return operations;
    }
}
