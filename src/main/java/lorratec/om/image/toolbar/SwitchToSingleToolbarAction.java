/*
 * Toggle for whether the single toolbar is used. Its value is the setting stored for the next
 * opening; changing it stores the new setting and shows an information dialog saying it applies
 * when the viewers are reopened.
 */
package lorratec.om.image.toolbar;

import lorratec.awt.actions.ToggleAction;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

public class SwitchToSingleToolbarAction extends ToggleAction
{

    public SwitchToSingleToolbarAction()
    {
        super("SwitchSingleToolbar", Language.translate("Use the single toolbar"));
    }

    @Override
    public boolean getValue()
    {
        // Reflects the setting stored for the next opening, not the mode currently shown.
        return SingleToolbarManager.getInstance().isNextApplicableSingleToolbarEnable();
    }

    @Override
    public void setValue(boolean newValue)
    {
        // Compares with the value stored for the next opening, so toggling back to the current
        // setting is stored as well.
        if (newValue != SingleToolbarManager.getInstance().isNextApplicableSingleToolbarEnable())
        {
            SingleToolbarManager.getInstance().setSingleToolbarEnable(newValue);

            String title = Language.translate("Information");
            String text = Language.translate("Your change will be take into account at the reopening of the viewers");
            String button = Language.translate("Close");

            LorratecDialog.dialog(title, text, button, null, null, LorratecDialog.ICON_INFORMATION);
        }
    }

}
