/*
 * Closes every document viewer and, if that succeeds, all preview frames, then brings the
 * application's reference frame to the front unless it is minimized. The action listens to the
 * viewer manager's events through a weak listener, so viewers opening or closing trigger a
 * re-check of whether it is enabled; cleanMemory unregisters it. The shortcut is Shift+F8 on macOS
 * and Shift+F12 elsewhere.
 */
package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.awt.MinimizedEntity;
import lorratec.awt.ViewerManager;
import lorratec.awt.actions.Action;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.previewer.PreviewFramesManager;
import lorratec.util.Language;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

public class ExitAllDocumentsAction extends Action implements IEventListener {
    /**
     * The same wrapper instance is registered in the constructor and removed in cleanMemory, so it
     * must be kept in this field.
     */
    private final WeakEventListener weakEventListener = new WeakEventListener(this);

    public ExitAllDocumentsAction() {
        super("ExitAllDocs", Language.translate("Close all windows"), "exit_all.gif");
        if (thisLorratecApplication.isMacOsX()) {
            setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F8,
                                                          InputEvent.SHIFT_MASK));
        } else {
            setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F12,
                                                          InputEvent.SHIFT_MASK));
        }
        ViewerManager.getEventProducer().addEventListener(weakEventListener);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Previewers are removed only when closeAllDocuments returns true; on false they stay
        // open.
        if (ViewerManager.closeAllDocuments()) {
            PreviewFramesManager.getInstance().removeAllPreviewers(true);
        }
        // The null check comes first so isMinimized is never called on a missing MinimizedEntity.
        if ((MinimizedEntity.getInstance() == null)
                || (!MinimizedEntity.getInstance().isMinimized())) {
            thisLorratecApplication.getReferenceFrame().setVisible(true);
            thisLorratecApplication.getReferenceFrame().toFront();
        }
    }

    @Override
    public boolean isActionEnabled() {
        // Enabled while at least one viewer or at least one previewer is open.
        return (!(ViewerManager.getViewerList().isEmpty()))
                || (PreviewFramesManager.getInstance().getNumberOfPreviewersOpened() > 0);
    }

    @Override
    public void eventReceived(Event event) {
        // Only viewer add and remove events trigger a re-check; other events from the producer are
        // ignored.
        if ((event instanceof ViewerManager.NewViewerEvent) || (event instanceof ViewerManager.RemoveViewerEvent)) {
            reevaluateEnabledAction();
        }
    }

    @Override
    public void cleanMemory() {
        ViewerManager.getEventProducer().removeEventListener(weakEventListener);
    }

    @Override
    public boolean isUsingNewGenerationIcon() {
        return true;
    }
}
