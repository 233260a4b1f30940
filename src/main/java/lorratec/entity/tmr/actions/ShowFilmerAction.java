/*
 * Brings an already open Filmer window to the front. The action listens to viewer events through a
 * weak wrapper and re-evaluates its enabled state on each one. It is enabled only while a Filmer
 * window is open and valid only when the internal FilmerAction is valid.
 */
package lorratec.entity.tmr.actions;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.awt.ViewerManager;
import lorratec.awt.actions.Action;
import lorratec.om.image.dicomprint.action.FilmerAction;
import lorratec.om.image.dicomprint.ui.component.FilmerWindow;
import lorratec.util.Language;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

public class ShowFilmerAction extends Action implements IEventListener
{
    public static final String ID = "ShowFilmerAction";

    /**
     * The wrapper is what is registered with the event producer, and this field keeps a reference
     * to it for as long as the action exists.
     */
    private final WeakEventListener weakEventListener;

    private FilmerAction filmerAction;

    public ShowFilmerAction()
    {
        super(ID, Language.translate("Show Filmer"));
        weakEventListener = new WeakEventListener(this);

        setTooltip(Language.translate("Bring Filmer to foreground"));
        setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK));
        ViewerManager.getEventProducer().addEventListener(weakEventListener);
        // This FilmerAction is used only to answer isValid.
        filmerAction = new FilmerAction(null);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (FilmerWindow.isFilmerOpen())
        {
            FilmerWindow fw = FilmerWindow.getOpenInstance();
            // Restores a minimised window; toggling always-on-top raises it above other windows
            // without leaving it pinned there.
            fw.setState(Frame.NORMAL);
            fw.setAlwaysOnTop(true);
            fw.setAlwaysOnTop(false);
        }
    }

    @Override
    public boolean isValid()
    {
        return filmerAction.isValid();
    }

    @Override
    public boolean isActionEnabled()
    {
        return FilmerWindow.isFilmerOpen();
    }

    @Override
    public void eventReceived(Event event)
    {
        // The enabled state is re-evaluated only while the action is valid.
        if (isValid())
        {
            reevaluateEnabledAction();
        }
    }
}
