package lorratec.entity.tmr.actions;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.tmr;
import lorratec.util.Language;

/** * "Sauvegarder" action de LORRATEC
 *
 * @see BorneGUIAction
 */
public class SaveAction extends BorneGUIAction
{
    /**
     * Constructor.
     *
     * @param bg document type dependent GUI
     */
    public SaveAction(BorneGUI bg)
    {
        super(bg, "save", Language.translate("Save on local PC"),
                Language.translate("Save"), "save_32.png");

        // The Save shortcut is S with the platform's menu modifier, Ctrl or Command.
        setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
                                                     Toolkit.getDefaultToolkit()
                                                            .getMenuShortcutKeyMask()));

        setHelp(Language.translate("Save current document in database"));
    }

    /**
     * Exécute l'action.
     *
     * @param e ActionEvent
     */ 
    public void actionPerformed(ActionEvent e)
    {
        // Saving goes ahead only if the VIP access check passes; otherwise the action does
        // nothing.
        if(BorneGUIActions.checkVipAccess(getBrowser()))
        {
            this.getBrowser().doDocumentSave();
        }
    }

    /**
     * Contrôle si l'action est autorisée dans le contexte courant de
     * l'application. 
     * 
     * @return <code>true</code> si l'action est autorisée, <code>false</code>
     *         sinon.
     */
    public boolean isValid()
    {
        // Not offered in stand-alone mode.
        return !tmr.isStandAlone();
    }

    /**
     *  Renvoie l'état de l'action.
     *
     * @return <code>true</code> si l'action est activée, <code>false</code> sinon
     */
    public boolean isActionEnabled()
    {
        // Needs at least one browser element selected; an empty selection disables Save.
        return !getBrowser().getSelectedBrowserElements().isEmpty();
    }
}
