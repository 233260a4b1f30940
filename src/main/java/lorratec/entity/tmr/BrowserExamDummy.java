/*
 * Stands for the global "all" exam row: a patient and an empty El2D header both carry the
 * all-string. Its getPropertyValue answers the all-string for codes 100, 107, 101 and 202 and
 * skips codes 1 and 106. Any other code, or a path that runs past its end, answers an empty
 * string. Being the global dummy, it takes its key from the base getKey and is never counted as
 * read.
 */
package lorratec.entity.tmr;

import lorratec.db.El2D;
import lorratec.db.Patient;
import lorratec.util.ArrayUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.properties.PropertiesException;

public class BrowserExamDummy extends BrowserExam {

    public BrowserExamDummy() {
        super(new Patient(LorratecBrowserAbstractTableModel.allString, null), new El2D());
        ((El2D) getBasicElHeader()).setExamIndex(LorratecBrowserAbstractTableModel.allString);
    }

    @Override
    public boolean getReadStatus() {
        return false;
    }

    @Override
    public Object getPropertyValue(int[] property, int position) throws PropertiesException {
        try {
            // Running past the path end throws inside the try, so the error is logged and an empty
            // string is returned instead of propagating.
            if (position >= property.length)
                throw (new PropertiesException("TableModelExams", property));

            if ((property[position] == 1) || (property[position] == 106))
                return (getPropertyValue(property, position + 1));

            switch (property[position]) {
            case 100:
                return (LorratecBrowserAbstractTableModel.allString);

            case 107:
                return (LorratecBrowserAbstractTableModel.allString);

            case 101:
            case 202:
                return (LorratecBrowserAbstractTableModel.allString);
            }
        }
        catch (Exception ee) {
            System_Out_Display.addSaveError("TableModelExams.addRowsToTable: property = [" + ArrayUtilities.intArrayToString(property) + ": " + ee.toString());
        }
        return ("");
    }

    @Override public boolean isGlobalDummy() {
        return true;
    }

}
