/*
 * Action that asks the reference browser to arrange every viewer window, bound to F4 with the menu
 * shortcut key. It listens to ViewerManager events so that its enabled state is re-evaluated when
 * viewers are added or removed. It is enabled only while at least one viewer exists and history
 * comparison is off.
 */
package lorratec.entity.tmr.actions;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import lorratec.awt.ViewerManager;
import lorratec.awt.actions.Action;
import lorratec.om.image.oneclickcompare.HistoryComparisonManager;
import lorratec.util.Language;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

public class ArrangeViewersAction extends Action implements IEventListener{

	/**
	 * This single wrapper is registered in the constructor and removed in cleanMemory, so the
	 * listener that is removed is the one that was added.
	 */
	private final WeakEventListener weakEventListener = new WeakEventListener(this);

	public ArrangeViewersAction() {
		super("ArrangeViewers",
			   Language.translate("Arrange all viewers"),
			   "arrange-viewer_32.png");
		this.setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		ViewerManager.getEventProducer().addEventListener(this.weakEventListener);
	}

	/**
	 * @see lorratec.awt.actions.Action#cleanMemory()
	 */
	@Override
	public void cleanMemory() {
		ViewerManager.getEventProducer().removeEventListener(this.weakEventListener);
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
		ViewerManager.getReferenceBrowser().arrangeWindows();
	}

	@Override
	public boolean isActionEnabled() {
		return !ViewerManager.getViewerList().isEmpty() &&
		       !HistoryComparisonManager.getInstance().isHistoryComparisonActivated();
	}

	@Override
	public void eventReceived(Event event) {
		if (event instanceof ViewerManager.RemoveViewerEvent ||
			event instanceof ViewerManager.NewViewerEvent){
			// Re-evaluation is queued onto the Swing event thread rather than run inside the event
			// callback.
			SwingUtilities.invokeLater(new Runnable(){
				@Override
				public void run(){
					reevaluateEnabledAction();
				}
			});
		}
	}
}
