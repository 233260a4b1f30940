/*
 * Mouse tool that places quick text labels taken from the shared sequence manager, in either
 * automatic or manual increment mode. A completed label is registered with the manager, and auto
 * mode advances the sequence at once. The secondary (right) tool advances it on a short click or
 * opens a picker of nearby values on a long click. While the tool is active the Delete key removes
 * the sequence's last object. deactivate restores whichever action held that key before activate.
 */
package lorratec.om.image.layer.quicktext;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

import lorratec.awt.actions.Action;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectQuickLabel;
import lorratec.om.image.layer.ObjectOverlay;
import lorratec.om.image.layer.SecondaryActionObject;
import lorratec.om.image.layer.actions.ActionObject;
import lorratec.om.image.layer.actions.ActionObjectDrawOrMeasure;
import lorratec.util.Language;

public class ActionObjectDrawQuickLabel extends ActionObjectDrawOrMeasure implements SecondaryActionObject {

	public final static String ID_AUTO = "ToolsQuickLabelManual";
	public final static String ID_MANUAL = "ToolsQuickLabelAuto";
	private final static String ACTION_NAME_AUTO = Language.translate("Quick text automatic tool");
	private final static String ACTION_NAME_MANUAL = Language.translate("Quick text manual tool");
	private final static String ICON_NAME_AUTO = "quick-label-auto_32.png";
	private final static String ICON_NAME_MANUAL = "quick-label_32.png";
	private final static String INSTRUCTION_AUTO = Language
			.translate("Left click on the point to mark. The value is automatically incremented");
	private final static String INSTRUCTION_MAUAL = Language
			.translate("Left click on the point to mark. Right click to increment the value");

	private final static KeyStroke DELETE_LAST_KEYSTROKE = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);

	/**
	 * Secondary tool shared by both modes; in manual mode it is the only way to advance the value.
	 */
	private ActionObject rightTool = new ActionObjectQuickLabelInc();

	private ActionListener deleteLastObject = null;

	/**
	 * Captured in activate so deactivate can restore the previous Delete binding instead of just
	 * dropping it.
	 */
	private Action lastActionOnDeleteKeyStroke = null;

	private boolean isAutomaticIncrement = false;

	@SuppressWarnings("serial")
	public ActionObjectDrawQuickLabel(boolean isAutomaticIncrement) {

		// The mode flag picks the ID, name, icon and instruction text as one consistent set.
		super(isAutomaticIncrement ? ID_AUTO : ID_MANUAL, false);
		setName(isAutomaticIncrement ? ACTION_NAME_AUTO : ACTION_NAME_MANUAL);
		setIconName(isAutomaticIncrement ? ICON_NAME_AUTO : ICON_NAME_MANUAL);
		final String msg = isAutomaticIncrement ? INSTRUCTION_AUTO : INSTRUCTION_MAUAL;
		setInstructions(msg + ". ");
		this.isAutomaticIncrement = isAutomaticIncrement;
		deleteLastObject = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				QuickLabelSequenceManager.getInstance().removeLastObject();
			}
		};
	}

	@Override
	protected void toDoWhenObjectIsComplete(ImageSlice is, ObjectOverlay myObjectOverlay) {

		// The cast relies on getNewComplexObject always producing a ComplexObjectQuickLabel.
		final ComplexObjectQuickLabel quickText = (ComplexObjectQuickLabel) myObjectOverlay;
		if (quickText.isCancelled()) {
			// this object no longer exists
			is.getObjectsProvider().removeObject(myObjectOverlay, is);
			// Clearing the object and going back to step 1 leaves the tool ready for a fresh label
			// before the earlier tools are restored.
			myObject = null;
			setStep(1);
			is.getImageSliceViewer().getMouseToolsManager().recoverLastTools();
		}
		else {
			// Registered before the increment, so the label keeps the value it was drawn with and
			// the next label gets the following one.
			QuickLabelSequenceManager.getInstance().addComplexObject(quickText, false);
			if (isAutomaticIncrement) {
				QuickLabelSequenceManager.getInstance().increment();
			}
			super.toDoWhenObjectIsComplete(is, myObjectOverlay);
		}

	}

	@Override
	public void deactivate(ImageSliceViewer imageSliceViewer) {

		super.deactivate(imageSliceViewer); // unregistering this mouse tool

		// Hands the Delete key back to the action that held it before activate, or frees it.
		if (lastActionOnDeleteKeyStroke != null) {
			imageSliceViewer.getRootPane().registerKeyboardAction(lastActionOnDeleteKeyStroke, DELETE_LAST_KEYSTROKE, JComponent.WHEN_IN_FOCUSED_WINDOW);
		} else {
			imageSliceViewer.getRootPane().unregisterKeyboardAction(DELETE_LAST_KEYSTROKE);
		}

	}

	@Override
	public void activate(ImageSliceViewer imageSliceViewer) {

		// Must be read before registering our listener, otherwise the previous holder of the key
		// would be overwritten and lost.
		lastActionOnDeleteKeyStroke = imageSliceViewer.getAvailableActionList().getAction(DELETE_LAST_KEYSTROKE);
		// the delete key removes the last object of the current quick text annotation
		imageSliceViewer.getRootPane().registerKeyboardAction(deleteLastObject, DELETE_LAST_KEYSTROKE,
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Key handling is set up before the parent activates the mouse tool.
		super.activate(imageSliceViewer);
	}

	@Override
	public ComplexObject getNewComplexObject(ImageSlice imageSlice) {

		return new ComplexObjectQuickLabel();
	}

	/**
	 * Getting the toolbar button
	 *
	 * @return the name of the definite toolbutton
	 */
	@Override
	public String getToolbarButtonName() {

		return Language.translate("Text");
	}

	@Override
	public Cursor getCursor() {

		// The cursor comes from the sequence manager, so it can follow the current label value.
		return QuickLabelSequenceManager.getInstance().getCursor();
	}

	@Override
	public ActionObject getSecondaryActionObject() {

		return rightTool;
	}
	/**
	 * This a specific tool operator to show-up a popup menu to select a specific quick label in a range of 20 values.
	 *
	 *
	 */
	public static class QuickTextPopupMenuCallable implements Callable<Void> {

		/**
		 * The number of values the manager is asked for around the current position.
		 */
		private final static int RANGE_SELECTION = 20;
		/**
		 * Milliseconds a press must last to count as long; a release within this time cancels the
		 * task before the menu is built.
		 */
		private final static long MINIMAL_CLICK_DURATION = 500;
		private ImageSlice is;
		private MouseEvent me;

		public QuickTextPopupMenuCallable(ImageSlice is, MouseEvent me) {

			this.is = is;
			this.me = me;
		}

		@Override
		public Void call() throws Exception {

			Thread.sleep(MINIMAL_CLICK_DURATION); // just waiting if the click is long or not
			final JPopupMenu popup = buildPopupMenuQuickLabelSelection();
			// An empty range shows nothing, so no empty popup appears.
			if (popup.getSubElements().length > 0) {
				is.getRootPane().add(popup);
				popup.show(is.getImageSliceViewer(), me.getX(), me.getY());
			}
			return null;
		}

		private JPopupMenu buildPopupMenuQuickLabelSelection() {

			final List<QuickLabelSequencePopupMenuSelectionInformation> lists = QuickLabelSequenceManager.getInstance().getVisibleRangeSelection(RANGE_SELECTION);
			final JPopupMenu popup = new JPopupMenu();
			for (final QuickLabelSequencePopupMenuSelectionInformation element : lists) {
				final JCheckBoxMenuItem item = new JCheckBoxMenuItem(element.getText());
				item.setState(element.isCurrentItem());
				popup.add(item);
				item.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {

						// Each item captures its element, so choosing it jumps the sequence to
						// that element's position.
						QuickLabelSequenceManager.getInstance().setCurrentPosition(element.getPosition());
					}
				});
			}
			return popup;
		}
	}

	/**
	 * This an operator for the quick text label incrementer tool.
	 * <ul>
	 * <li>One click will increment the quick label value.</li>
	 * <li>One long click will display a popup menu to choose one of the value to current quick label sequence.</li>
	 * </ul>
	 *
	 *
	 */
	public static class ActionObjectQuickLabelInc extends ActionObject {

		public final static String ID = "ToolsQuickLabelInc";
		private final static String NAME = Language.translate("Quick text increment");
		private final static String ICON = ICON_NAME_AUTO;
		;
		/**
		 * Each press submits a new task; the cached pool reuses idle threads.
		 */
		private ExecutorService executor = Executors.newCachedThreadPool();
		private QuickTextPopupMenuCallable callable;
		private Future<Void> future;

		public ActionObjectQuickLabelInc() {

			super(ID);
			setName(NAME);
			setIconName(ICON);
		}

		@Override
		public void start(ImageSlice is, MouseEvent mouseEvent) {

			// Only the latest future is kept, and stop acts on it; stop therefore needs a
			// preceding start.
			callable = new QuickTextPopupMenuCallable(is, mouseEvent);
			future = executor.submit(callable);
		}

		@Override
		public void move(ImageSlice is, MouseEvent me) {

		}

		@Override
		public void drag(ImageSlice is, MouseEvent mouseEvent) {

		}

		@Override
		public void stop(ImageSlice is, MouseEvent mouseEvent) {

			// cancel(true) succeeds only while the task is still sleeping, i.e. on a short click,
			// which interrupts it and increments. After a long click the task has already shown
			// the menu, cancel returns false and the value is left unchanged.
			if (future.cancel(true)) {
				QuickLabelSequenceManager.getInstance().increment();
			}
		}

	}

}
