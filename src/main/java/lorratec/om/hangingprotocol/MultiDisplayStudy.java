/*
 * Holds a set of checks and a list of display names, with equality, hashing and toString built
 * from both fields. setChecks splits a criteria string on the hanging-protocol parser's separator
 * and adds each piece as a test to the Archivable. If no Archivable exists yet, setChecks creates
 * one first, so repeated calls add up tests instead of replacing them. If anything thrown during
 * that parsing is caught, it is logged and the checks become null.
 */
package lorratec.om.hangingprotocol;

import com.lorratec.log.factory.LoggerFactory;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.om.hangingprotocol.parser.impl.FlatHangingProtocolParser;
import lorratec.util.Archivable;

public class MultiDisplayStudy {

    /**
     * The instance of the logger.
     */
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    private Archivable checks;

    private List<String> displays;

    public MultiDisplayStudy() {
    }

    public MultiDisplayStudy(Archivable checks, List<String> displays) {
        this.checks = checks;
        this.displays = displays;
    }

    public Archivable getChecks() {
        return checks;
    }

    /**
     * Even for a blank or null criteria string, a null checks is replaced by an empty Archivable,
     * and getChecks then returns it rather than null.
     */
    public void setChecks(final String criteria) {
        if (this.checks == null) {
            this.checks = new Archivable();
        }

        try {
            if (StringUtils.isNotBlank(criteria)) {
                // String.split treats the separator as a regular expression and drops trailing
                // empty pieces.
                final List<String> splittedCriterias =
                        Stream.of(criteria.split(FlatHangingProtocolParser.SEPARATOR)).collect(Collectors.toList());
                for (String splittedCriteria : splittedCriterias) {
                    this.checks.addTest(splittedCriteria);
                }
            }
        } catch (final Throwable t) { // NOPMD
            LOGGER.error("Trying to set CHECKS to [" + criteria + "]", t);
            // All tests added before the failure are lost with the whole object, so getChecks
            // returns null until the next setChecks call creates a fresh Archivable.
            this.checks = null;
        }
    }

    public List<String> getDisplays() {
        return displays;
    }

    public void setDisplays(List<String> displays) {
        this.displays = displays;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // The getClass comparison means a subclass instance never equals a plain
        // MultiDisplayStudy.
        if (o == null || getClass() != o.getClass())
            return false;

        MultiDisplayStudy that = (MultiDisplayStudy) o;

        // A null field equals only a null field, and non-null fields compare by their own equals.
        if (checks != null ? !checks.equals(that.checks) : that.checks != null)
            return false;
        return displays != null ? displays.equals(that.displays) : that.displays == null;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal objects get equal hash codes.
        int result = checks != null ? checks.hashCode() : 0;
        result = 31 * result + (displays != null ? displays.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "MultiDisplayStudy{" + "checks=" + checks + ", displays=" + displays + '}';
    }
}
