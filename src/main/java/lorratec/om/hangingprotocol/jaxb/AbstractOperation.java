/*
 * Splits the checks from the subclass's getCheck() by their not flag: getNotIf returns the negated
 * checks and getRealCheck the rest, each in original order.
 */
package lorratec.om.hangingprotocol.jaxb;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractOperation implements Operation {

    @Override
    public List<Check> getNotIf() {
        // A new list on each call, so adding or removing entries never changes the subclass's
        // check list.
        List<Check> result = new ArrayList<Check>();
        for (Check check : getCheck()) {
            if (check.isNot()) {
                result.add(check);
            }

        }
        return result;
    }

    @Override
    public List<Check> getRealCheck() {
        List<Check> result = new ArrayList<Check>();
        for (Check check : getCheck()) {
            if (!check.isNot()) {
                result.add(check);
            }
        }
        return result;
    }
}
