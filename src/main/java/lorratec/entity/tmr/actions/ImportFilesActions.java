/*
 * Asks the browser to import multimedia files. The constructor flag, passed through unchanged,
 * tells it whether to use the selected browser element. The action is offered only in HE mode, and
 * only when importPermission is not false; it defaults to true.
 */
package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;

import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;

public class ImportFilesActions extends BorneGUIAction {

    private final boolean useSelectedBrowserElement;

    public ImportFilesActions(BorneGUI browser, boolean useSelectedBrowserElement) {
        super(browser, "importFiles", Language.translate("Import multi-media files"), Language.translate("Import"), "import-img_32.png");
        this.useSelectedBrowserElement = useSelectedBrowserElement;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getBrowser().onImportFiles(useSelectedBrowserElement);
    }

    @Override
    public boolean isValid() {
        return (tmr.isTmrHE() && thisLorratecApplication.getBooleanProperty("importPermission", true));
    }

    @Override
    public JMenuItem getMenuItem() {
        JMenuItem menuItem = super.getMenuItem();
        if (menuItem != null) {
            // Appends "..." to getName() on the menu item only. A null item from the base class is
            // returned as is.
            menuItem.setText(getName() + "...");
        }
        return menuItem;
    }
}
