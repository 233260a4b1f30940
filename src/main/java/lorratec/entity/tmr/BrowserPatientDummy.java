/*
 * Acts as the global "all" patient row: it wraps a Patient created with
 * LorratecBrowserAbstractTableModel.allString, marks itself as the global dummy and never reports
 * read. Property paths are answered with that string for the 100, 202 and 101 codes and with an
 * empty string otherwise.
 */
package lorratec.entity.tmr;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import org.slf4j.Logger;

import lorratec.db.Patient;
import lorratec.util.ArrayUtilities;
import lorratec.util.properties.PropertiesException;

public class BrowserPatientDummy extends BrowserPatient {

    // Logger
    private static final Logger LOGGER = LoggerFactory.getInstance()
            .getLogger(LoggerCategory.TM_CORE);

    public BrowserPatientDummy() {
        super(new Patient(LorratecBrowserAbstractTableModel.allString, null));
    }

    /**
     * @return Whether this {@link BrowserPatient} is a globalDummy.
     */
    @Override
    public boolean isGlobalDummy(){
      return true;
    }

    @Override
    public boolean getReadStatus() {
        // Never counts as read, whatever its exams report.
        return false;
    }

    @Override
    public Object getPropertyValue(int[] theProperties, int theOffset) throws PropertiesException {
        // Leading 1 and 106 codes are skipped one at a time; a code then answers only at the start
        // or right after 106. For example {1, 106, 100} gives allString, while {1, 202} gives an
        // empty string because 202 follows 1.
        if (theOffset > theProperties.length) {
            throw new PropertiesException("TableModelAllPatients", theProperties);
        }
        try {
            if (theProperties[theOffset] == 1) {
                return getPropertyValue(theProperties, theOffset + 1);
            }
            if (theProperties[theOffset] == 106) {
                return getPropertyValue(theProperties, theOffset + 1);
            }
            if (theOffset != 0 && theProperties[theOffset - 1] != 106) {
                return "";
            }
            switch (theProperties[theOffset]) {
                case 100:
                case 202:
                    return LorratecBrowserAbstractTableModel.allString;

                case 101:
                    return LorratecBrowserAbstractTableModel.allString;

                default:
                    return "";
            }
        } catch (Exception exception) {
            // Any failure during the walk is logged with the path, and the method falls back to an
            // empty string.
            LOGGER.error("TableModelAllPatients.addRowsToTable: column property = [{}:{}",
                    ArrayUtilities.intArrayToString(theProperties), exception.toString());
        }
        return "";
    }

}
