/*
 * Holds an ordered list of conditional string values under a naming-condition name. findSubname
 * returns the value of the first condition that applies to a DICOM instance, or an empty string
 * when none applies or the list is unset.
 */
package lorratec.om.image.mammo.condition;

import java.util.List;

import lorratec.om.image.DicomInstance;
import lorratec.om.image.mammo.condition.enums.NamingConditionName;

public class NamingCondition {

    private List<ConditionalValue<String>> conditions;

    private NamingConditionName name;

    /**
     * Order decides: with two matching conditions, the earlier one's value wins.
     */
    public String findSubname(DicomInstance dicomInstance) {
        if (conditions != null) {
            for (ConditionalValue<String> cond : conditions) {
                if (cond.isApplicable(dicomInstance)) {
                    return cond.getValue();
                }
            }
        }
        return "";
    }

    public List<ConditionalValue<String>> getConditions() {
        return conditions;
    }

    public void setConditions(List<ConditionalValue<String>> conditions) {
        this.conditions = conditions;
    }

    public NamingConditionName getName() {
        return name;
    }

    public void setName(NamingConditionName name) {
        this.name = name;
    }

    /**
     * Compares the condition lists with their equals, null-safe, and the enum names by identity;
     * hashCode uses the same two fields to stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NamingCondition)) {
            return false;
        }

        NamingCondition that = (NamingCondition) o;

        if (conditions != null ? !conditions.equals(that.conditions) : that.conditions != null) {
            return false;
        }
        return name == that.name;
    }

    @Override
    public int hashCode() {
        int result = (conditions != null ? conditions.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

}
