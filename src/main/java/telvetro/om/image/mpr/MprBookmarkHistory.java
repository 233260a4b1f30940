package telvetro.om.image.mpr;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.KeyStroke;

import lorratec.awt.IActionProvider;
import lorratec.awt.actions.Action;
import lorratec.util.Language;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.geometry.VoxelResliceAxes;

/**
 * Manages bookmarks in a MPR document - do/doBack.
 * 
 */
public class MprBookmarkHistory implements IActionProvider {

	/** max. size of the history-stack */
	private static final int MAX_HISTORY_SIZE = 40;

	// stack (bookmarks)
	private List<MprImageWindowParam> history = new ArrayList<MprImageWindowParam>();

	// index of the entry in the stack that is displayed
	private int currentHistoryIndex = Integer.MAX_VALUE;

	// associated MPR document
	private final MprImageWindow mprImageWindow;

	// event producer for "history changed" events
	private DefaultEventProducer eventProducer = new DefaultEventProducer();

	// record bookmark action
	private MprBookmarkHistoryRecordAction recordAction;

	// go to last bookmark action
	private MprBookmarkHistoryBackAction backAction;

	// list of slice-axes we've bookmarked so far
	private List<VoxelResliceAxes> drawnObjectsSliceAxes = new ArrayList<VoxelResliceAxes>();

	/**
	 * MPR document related record-bookmark action.
	 * 
	 */
	private class MprBookmarkHistoryRecordAction extends MprImageWindowActions.MprImageWindowAction {

		/**
		 * Creates a new instance.
		 */
		public MprBookmarkHistoryRecordAction() {
			super(mprImageWindow, "mprHistoryRecord", Language.translate("Bookmark"),
					"mpr_bookmark_add.png");
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			doRecord();
		}

	}

	/**
	 * Back-to-last-bookmark action.
	 * 
	 */
	private class MprBookmarkHistoryBackAction extends Action {

		/**
		 * Creates a new instance.
		 */
		public MprBookmarkHistoryBackAction() {
			super("mprHistoryBack", Language.translate("Go to bookmark"), "mpr_bookmark_apply.png");
			setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_MASK));
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see lorratec.awt.actions.Action#getToolbarButtonName()
		 */
		@Override
		public String getToolbarButtonName() {
			return Language.translate("Go to bookmark");
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			if (isEnabled()) {
				doBack();
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see lorratec.awt.actions.Action#isActionEnabled()
		 */
		@Override
		public boolean isActionEnabled() {
			return !isBackEmpty();
		}
	}

	/**
	 * Event indicating history change.
	 * 
	 */
	public class HistoryEvent extends Event {

		/**
		 * Creates a new {@link HistoryEvent} instance.
		 * 
		 * @param source
		 *            The event source.
		 */
		public HistoryEvent(Object source) {
			super(source);
		}

	}

	/**
	 * Constructor.
	 * 
	 */
	public MprBookmarkHistory(MprImageWindow mprImageWindow) {
		this.mprImageWindow = mprImageWindow;
		recordAction = new MprBookmarkHistoryRecordAction();
		backAction = new MprBookmarkHistoryBackAction();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.awt.IActionProvider#getActions()
	 */
	@Override
	public List<Action> getActions() {
		List<Action> actions = new ArrayList<Action>();
		actions.add(recordAction);
		actions.add(backAction);
		return actions;
	}

	/**
	 * Reevaluates all actions.
	 */
	private void reevaluateActions() {
		Collection actions = getActions();
		for (Object action1 : actions) {
			Action action = (Action) action1;
			action.reevaluateEnabledAction();
		}
	}

	/**
	 * Gets the event producer.
	 * 
	 * @return The event producer.
	 */
	public DefaultEventProducer getEventProducer() {
		return eventProducer;
	}

	/**
	 * Jump to next last bookmarked state.
	 */
	private void doBack() {
		if (isBackEmpty()) {
			return;
		}

		// currentHistoryIndex is Integer.MAX_VALUE when nothing has been visited, so this clamps
		// to the newest entry; after a new record, back starts from the end again.
		int index = Math.min(currentHistoryIndex, history.size() - 1);

		MprImageWindowParam param = history.get(index);

		// Walking back past the oldest entry wraps around to the newest entry; with 3 entries,
		// back shows indices 2, 1, 0, 2, and so on.
		currentHistoryIndex = index - 1;
		if (currentHistoryIndex < 0) {
			currentHistoryIndex = Integer.MAX_VALUE;
		}

		// The history event fires before the window receives the parameter, so listeners run while
		// the old state is still shown.
		eventProducer.fireEvent(new HistoryEvent(this));

		mprImageWindow.setParam(param);

		reevaluateActions();
	}

	/**
	 * Indicates whether no back bookmark is stored.
	 * 
	 * @return <code>true</code> if no back bookmark is stored, <code>false</code> otherwise.
	 */
	private boolean isBackEmpty() {
		// Back is available whenever any bookmark exists, because the index wraps around rather
		// than running out.
		return history.isEmpty();
	}

	/**
	 * Records a new bookmark.
	 */
	public void doRecord() {
		MprImageWindowParam param = mprImageWindow.buildParam();
		doRecord(param);
	}

	/**
	 * Records a new bookmark with a given parameter.
	 * 
	 * @param param The bookmark parameter.
	 */
	void doRecord(MprImageWindowParam param) {

		// No duplicate check is made here; callers that need one do their own filtering.
		history.add(param);

		// avoid over-large history
		while (history.size() > MAX_HISTORY_SIZE) {
			history.remove(0);
		}

		eventProducer.fireEvent(new HistoryEvent(this));
		// Every new record resets navigation, so the next back goes to this newest entry.
		currentHistoryIndex = Integer.MAX_VALUE;

		reevaluateActions();
		mprImageWindow.setInfoLine("");
	}

	/**
	 * Records a bookmark of the current state for the given axes, unless these axes have been
	 * bookmarked before.
	 * 
	 * @param axes
	 *            The voxel axes to add.
	 */
	public void doObjectRecord(VoxelResliceAxes axes) {
		// check if we've stored that axes already; don't store again
		if (drawnObjectsSliceAxes.contains(axes)) {
			return;
		}

		MprImageWindowParam param = mprImageWindow.buildParam();

		doRecord(param);

		// remember slice-axes
		drawnObjectsSliceAxes.add(axes);
	}

}
