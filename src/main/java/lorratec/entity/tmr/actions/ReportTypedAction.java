package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;

import lorratec.entity.tmr.BorneGUI;
import lorratec.util.Language;

/**
 * "Rapport dactylographie" action de LORRATEC
 * 
 */
public class ReportTypedAction extends BorneGUIAction
{
    /**
     * Constructor.
     * 
     * @param bg document type dependent GUI 
     */
    public ReportTypedAction(BorneGUI bg)
    {
        super(bg, "reporttyped",
                Language.translate("Verify report") + "...",
                Language.translate("Verify"), "logoReportTyped.gif");

        // The tooltip differs from the menu label set in the constructor.
        setTooltip(Language.translate("Mark the report as verified") + "...");
    }

    /**
     * Exécute l'action.
     * 
     * @param e ActionEvent
     */ 
    public void actionPerformed(ActionEvent e)
    {
        recordAction(null);
        // passage au status de rapport vérifié
        getBrowser().updateDocumentStatus(5);
    }

    /**
     * Contrôle si l'action est autorisée dans le contexte courant de
     * l'application. L'action n'est jamais autorisée.
     * 
     * @return toujours <code>false</code>
     */
    public boolean isValid()
    {
        // Always false, so this action is never offered, whatever the selection.
        return false;
    }

    /**
     *  Renvoie l'état de l'action.
     *
     * @return <code>true</code> si l'action est activée, <code>false</code> sinon
     */
    public boolean isActionEnabled()
    {        
    	// Same enablement rule as the other report actions, though it has no effect while isValid
    	// is false.
    	return isNetworkDocumentSelected() && !getBrowser().isDummyAllSelected();
    }
}
