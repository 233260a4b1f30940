package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;

import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;

/**
 * "Commencer le rapport" action de LORRATEC
 * 
 */
public class ReportStartAction extends BorneGUIAction
{
    /**
     * Constructor.
     * 
     * @param bg document type dependent GUI 
     */
    public ReportStartAction(BorneGUI bg)
    {
        // The "..." suffix is added after translation, so it is not part of the translation key.
        super(bg, "reportstart",
                Language.translate("Start reporting") + "...", Language.translate("Start"), "report.gif");
    }
    
    /**
     * Exécute l'action.
     * 
     * @param e ActionEvent
     */ 
    public void actionPerformed(ActionEvent e)
    {
        // The action is recorded first, then the document moves to status 3, the same code path
        // the reset action uses with 1.
        recordAction(null);
        // passage au status de rapport en cours
        getBrowser().	updateDocumentStatus(3);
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
        // Same rule as the reset action: a TMR HE build plus the "reportPermission" property,
        // which defaults to false.
        return tmr.isTmrHE() && thisLorratecApplication.getBooleanProperty("reportPermission", false);
    }


    /**
     * Renvoie l'état de l'action.
     * 
     * @return <code>true</code> si l'action est activée, <code>false</code> sinon
     */
    public boolean isActionEnabled()
    {        
    	// Off unless a network document is selected, and off while the dummy "all" entry is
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
