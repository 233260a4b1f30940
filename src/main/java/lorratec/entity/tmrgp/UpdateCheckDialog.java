/*
 * Asks the user whether to download the version described by an update result, using the result's
 * message with OK and Cancel buttons, and opens the result's URL through the system shell when the
 * user accepts.
 */
package lorratec.entity.tmrgp;

import java.awt.Frame;
import java.io.IOException;
import java.net.URL;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;

/**
 * Dialog.
 */
public class UpdateCheckDialog extends LorratecDialog
{

    private final UpdateCheckResult result;

    public UpdateCheckDialog(final Frame frame, final UpdateCheckResult result)
    {
        super(Language.translate("Update"), result.getMessage(), frame, true);
        this.result = result;
        setButtons(Language.translate("OK"), Language.translate("Cancel"));
    }
    
    @Override
    public void setVisible(boolean visible)
    {
        super.setVisible(visible);
        // The check follows super.setVisible, so it reads the choice made in the dialog, with 0
        // taken as OK, the first button. Hiding the dialog never starts a download, and a failed
        // launch is only logged.
        if(visible && getResult() == 0)
        {
            // when this dialog is closed, if user has requested it, open the URL for download
            try {
                thisLorratecApplication.shellExecute(new URL(result.getUrl()));
            } catch (IOException e) {
                System_Out_Display.addSaveError("Error while opening url " + result.getUrl());
            }
        }
    }
}
