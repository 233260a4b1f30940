package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;

import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;

/**
 * "Annulation du rapport" action de LORRATEC
 * 
 */
public class ReportResetAction extends BorneGUIAction
{
    /**
     * Constructor.
     * 
     * @param bg document type dependent GUI 
     */
    public ReportResetAction(BorneGUI bg)
    {
        // "reportreset" is the key of this action; the report.gif icon is shared with the start
        // action.
        super(bg, "reportreset", Language.translate("Reset report status"), Language
                .translate("Reset"), "report.gif");
    }
    
    /**
     * Exécute l'action.
     * 
     * @param e ActionEvent
     */ 
    public void actionPerformed(ActionEvent e)
    {
        // The action is recorded before the status change, so the record exists even if the update
        // then fails.
        recordAction(null);
        // passage au status de rapport réinitialisé
        getBrowser().updateDocumentStatus(1);        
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
        // Shown only on a TMR HE build, and only when the "reportPermission" property is set; a
        // missing property counts as false.
        return tmr.isTmrHE() && thisLorratecApplication.getBooleanProperty("reportPermission", false);
    } 

    /**
     * Renvoie l'état de l'action.
     * 
     * @return <code>true</code> si l'action est activée, <code>false</code> sinon
     */
    public boolean isActionEnabled()
    {        
    	// Needs a network document selected, and stays off while the dummy "all" entry is
    	// selected.
    	return isNetworkDocumentSelected() && !getBrowser().isDummyAllSelected();
    }
    
    /**
     * Renvoie <code>true</code> si l'icône doit être de la nouvelle gé. (couleurs)
     *
     * @return <code>true</code> si l'icône doit être de la nouvelle génération, 
     *         sinon <code>false</code>
     */
    public boolean isUsingNewGenerationIcon()
    {
        return true;
    }
}
