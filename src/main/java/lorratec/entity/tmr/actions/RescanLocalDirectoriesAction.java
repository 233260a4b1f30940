/*
 * Rebuilds the browser's local database from its local cache when the user asks to rescan the
 * local directory list. The rebuild runs on a background SwingWorker rather than the Swing event
 * thread. The action is offered only when the application is neither the Lite nor the GP variant.
 */
package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;

import lorratec.awt.SwingWorker;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.BrowserCache;
import lorratec.entity.tmr.tmr;
import lorratec.util.Language;

/**
 * "Rescan les repertoires locaux" action de LORRATEC
 * 
 */
public class RescanLocalDirectoriesAction extends BorneGUIAction
{
    /**
     * Constructor.
     * 
     * @param bg document type dependent GUI 
     */
    public RescanLocalDirectoriesAction(BorneGUI bg)
    {
        super(bg, "refreshlocal",
                Language.translate("Rescan local directory list"),
                Language.translate("Rescan Directories"), "refresh_32.png");
        setTooltip(Language.translate("Rescan the local directory list"));
    }
    
    /*
     * (non-Javadoc)
     * @see lorratec.entity.tmr.actions.BorneGUIAction#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e)
    {
        // The rebuild runs in construct(), off the event thread, so the GUI stays responsive while
        // it works. Progress is reported through the browser's controller progress model.
        new SwingWorker()
        {
            public Object construct()
            {
                getBrowser().doRebuildLocalDatabase(getBrowser().getCache()
                        .getCache(BrowserCache.CacheType.LOCAL_CACHE),
                        true, getBrowser().getControlerProgressModel());

                // The rebuild leaves no value for the worker to pass on.
                return null;
            }
        }.start();
    }

    /*
     * (non-Javadoc)
     * @see lorratec.entity.tmr.actions.BorneGUIAction#isValid()
     */
    public boolean isValid()
    {
        // The action is invalid if either variant check is true.
        return !(tmr.isTmrLite() || tmr.isTmrGP());
    }
}
