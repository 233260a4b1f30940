/*
 * Asks DMManager to create a new medium on the publisher at the given address and reports the
 * outcome to the user. A non-null vector of medium identifiers counts as success and, when the
 * reference browser is a BorneGUI, sets its info line. A null vector shows a modal error dialog
 * instead. The identifiers are logged and joined into a comma-separated string.
 */
package lorratec.entity.tmr.commands;

import com.lorratec.log.factory.LoggerFactory;

import java.util.Vector;

import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.entity.tmp.MediaInCreationInfo;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.DMManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

/**
 * "New TM-Publisher medium" command.
 *
 */
public class NewTMPMediumCommand extends DMManagerCommand {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    private MediaInCreationInfo parameters = null;

    private final String tmpAddress;

    /**
     * "New TM-Publisher medium" command constructor.
     *
     */
    public NewTMPMediumCommand(final MediaInCreationInfo parameters, final String tmpAddress) {
        this.parameters = parameters;
        this.tmpAddress = tmpAddress;
    }

    /**
     * Perform "New TM-Publisher medium" command
     */
    public void performCommand(final DMManager dm) {
        // This is a raw Vector, and the loop below casts each element to Integer, so any other
        // element type throws ClassCastException.
        Vector mediaIs = dm.newTMPMedium(this.parameters, this.tmpAddress);
        LOGGER.info("NewTMPMediumCommand: generated mediaIs = " + mediaIs);
        // An empty vector still takes the success branch.
        if (mediaIs != null) {
            String mediaS = "";
            for (int i = 0; i < mediaIs.size(); i++) {
                if (i > 0)
                    mediaS += ",";
                mediaS += (Integer) mediaIs.elementAt(i);
            }
            // Other browser types get no success message.
            if (ViewerManager.getReferenceBrowser() instanceof BorneGUI) {
                ((BorneGUI) ViewerManager.getReferenceBrowser()).setInfoLine(Language.translate("The new medium has/have been successfully sent to the TM-Publisher."), 1);
            }
        } else {
            LorratecDialog.dialog(Language.translate("New medium"), Language.translate("Impossible to send the medium creation command to the TM-Publisher."), Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);
        }
    }

    /**
     * toString.
     */
    public String toString() {
        return "DMManagerCommand:NewTMPMediumCommand";
    }

}
