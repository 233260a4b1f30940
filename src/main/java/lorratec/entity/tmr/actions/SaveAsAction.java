package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;

import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.tmr;
import lorratec.util.Language;

/** "Sauvegarder sous.." action de LORRATEC
 *
 * @see BorneGUIAction
 */
public class SaveAsAction extends BorneGUIAction
{
    /**
     * Constructor.
     *
     * @param bg document type dependent GUI
     */
    public SaveAsAction(BorneGUI bg)
    {
        // This constructor passes no short label and no icon, unlike the other actions.
        super(bg, "SaveAs", Language.translate("Save document as") + " ...");
    }

    /**
     * Exécute l'action.
     *
     * @param e ActionEvent
     */ 
    public void actionPerformed(ActionEvent e)
    {
        // The same VIP access check as Save guards save-as.
        if(BorneGUIActions.checkVipAccess(getBrowser()))
        {
            getBrowser().doDocumentSaveAs();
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
        // Hidden on Lite and GP builds, like the rescan action; unlike Save, stand-alone mode is
        // not checked.
        return !tmr.isTmrLite() && !tmr.isTmrGP();
    }

    /**
     *  Renvoie l'état de l'action.
     *
     * @return <code>true</code> si l'action est activée, <code>false</code> sinon
     */
    public boolean isActionEnabled()
    {
        // Enabled only when at least one browser element is selected.
        return !getBrowser().getSelectedBrowserElements().isEmpty();
    }
}
