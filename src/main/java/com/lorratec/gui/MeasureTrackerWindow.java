/*
 * Builds the follow-up frame: a toolbar of actions and a visibility mode button sit above the
 * description area, and the entries' content panel sits in a scroll pane. The window registers
 * with the client's event producer and handles each event on the Swing event thread. Load,
 * display, column, add and remove events update the content panel, while load, save and editing
 * events set or clear the thereIsAChange flag. Each event ends in updateToolbar, and closing the
 * frame is left to the client.
 */
package com.lorratec.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import com.lorratec.action.ChangeMeasureTrackerVisibilityModeAction;
import com.lorratec.action.ChangeNumberOfColumnsActionGroup;
import com.lorratec.action.CloseMeasureTrackerAction;
import com.lorratec.action.DiscardChangesMeasureTrackerAction;
import com.lorratec.action.ExportReportMeasureTrackerActionGroup;
import com.lorratec.action.FinishMeasureTrackerAction;
import com.lorratec.action.GenerateReportAndSaveMeasureTrackerAction;
import com.lorratec.action.GenerateReportMeasureTrackerAction;
import com.lorratec.action.SaveChangesMeasureTrackerAction;
import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.client.MeasureTrackerDisplayerManager;
import com.lorratec.client.MeasureTrackerEvolutionManager;
import com.lorratec.client.MeasureTrackerLesionTypeManager;
import com.lorratec.event.AddNewLesionEvent;
import com.lorratec.event.ChangeBaselineEvent;
import com.lorratec.event.ChangeNadirEvent;
import com.lorratec.event.ChangeNumberOfColumnsEvent;
import com.lorratec.event.ChangeVisibilityModeEvent;
import com.lorratec.event.DisplayEntryEvent;
import com.lorratec.event.EditLesionNameEvent;
import com.lorratec.event.MoveLeftRightEvent;
import com.lorratec.event.MoveUpDownEvent;
import com.lorratec.event.RemoveLesionEvent;
import com.lorratec.event.SaveTrackerEvent;
import com.lorratec.event.TargetLesionEvent;
import com.lorratec.event.TrackerLoadingEvent;
import com.lorratec.model.MeasureTrackerVisibilityMode;

import lorratec.awt.AbstractFrame;
import lorratec.awt.ImageIconManager;
import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionList;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

/**
 * The measure follow-up window: the description of the follow-up above the entries and their
 * lesions. It listens to the measure tracker client to know whether the follow-up was changed
 * since it was loaded or saved, so that closing it can ask what to do with the changes.
 */
public class MeasureTrackerWindow extends JFrame implements IEventListener {
	private static final long serialVersionUID = 1L;

	/**
	 * Translated once, when the class is initialized; as a static final string it keeps that text
	 * for as long as the class is loaded.
	 */
	public static final String WINDOW_TITLE = Language.translate("Measure follow-up");

	private final MeasureTrackerContentPanel contentPanel;
	private final MeasureTrackerDescriptionArea descriptionArea;
	/** The actions of the toolbar on the follow-up: save, report, finish, close, columns. */
	private final ActionList actions = new ActionList();
	/** Switches the visibility of the follow-up; shows the current one. */
	private final JButton visibilityModeButton = new JButton(new ChangeMeasureTrackerVisibilityModeAction());
	/**
	 * Starts false. It is set by notifyChange and by the editing events in eventReceived, and
	 * cleared when a load finishes or a save ends without error.
	 */
	private boolean thereIsAChange;

	public MeasureTrackerWindow(MeasureTrackerEvolutionManager evolutionManager, MeasureTrackerDisplayerManager displayerManager,
			MeasureTrackerLesionTypeManager lesionTypeManager) {
		super(WINDOW_TITLE);
		setIconImage(ImageIconManager.getInstance().retrieveImage("trayicon.png")); //$NON-NLS-1$

		Container contentPane = getContentPane();
		contentPane.setBackground(MeasureTrackerLookAndFeel.BACKGROUND_COLOR);
		contentPane.setLayout(new BorderLayout());

		JToolBar toolbar = new JToolBar();
		toolbar.setFloatable(false);
		actions.addAction(new SaveChangesMeasureTrackerAction());
		actions.addAction(new DiscardChangesMeasureTrackerAction());
		actions.addAction(new GenerateReportMeasureTrackerAction());
		actions.addAction(new GenerateReportAndSaveMeasureTrackerAction());
		actions.addAction(new ExportReportMeasureTrackerActionGroup());
		actions.addAction(new FinishMeasureTrackerAction());
		actions.addAction(new CloseMeasureTrackerAction());
		actions.addAction(new ChangeNumberOfColumnsActionGroup());
		for (Action action : actions.getActions()) {
			AbstractButton button = action.getToolbarButton();
			// An action may have no toolbar button; it stays in the list anyway, so updateToolbar
			// still re-evaluates its enabled and toggle state.
			if (button != null) {
				toolbar.add(button);
			}
		}
		toolbar.addSeparator();
		toolbar.add(visibilityModeButton);
		// Called once here so that the buttons and the mode button match the client's state before
		// the first event arrives.
		updateToolbar();

		descriptionArea = new MeasureTrackerDescriptionArea(this);
		JPanel north = new JPanel(new BorderLayout());
		north.setOpaque(false);
		north.add(toolbar, BorderLayout.NORTH);
		north.add(descriptionArea, BorderLayout.CENTER);
		contentPane.add(north, BorderLayout.NORTH);

		contentPanel = new MeasureTrackerContentPanel(evolutionManager, displayerManager, lesionTypeManager);
		JScrollPane scrollPane = new JScrollPane(contentPanel);
		scrollPane.getViewport().setBackground(MeasureTrackerLookAndFeel.BACKGROUND_COLOR);
		contentPane.add(scrollPane, BorderLayout.CENTER);

		setMinimumSize(new Dimension(640, 480));
		setSize(new Dimension(1024, 768));
		setLocationRelativeTo(thisLorratecApplication.getReferenceFrame());
		// Runs after the default size and the centering, so any bounds it restores replace them.
		AbstractFrame.restoreBoundsFromPreferences(this, getClass(), thisLorratecApplication.getProperties("lorratecName"));

		// Closing goes through the client, which asks what to do with unsaved changes.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// The frame is not disposed here; with DO_NOTHING_ON_CLOSE it stays open unless
				// closeWindow closes it.
				MeasureTrackerClient.getInstance().closeWindow();
			}
		});

		// Registered at the end of the constructor, once contentPanel and the toolbar that
		// eventReceived updates exist.
		MeasureTrackerClient.getInstance().getEventProducer().addEventListener(this);
	}

	/**
	 * @return whether the follow-up was changed since it was loaded or last saved
	 */
	public boolean isThereAChange() {
		return thereIsAChange;
	}

	/**
	 * Records that the follow-up was changed.
	 */
	public void notifyChange() {
		// Does not call updateToolbar, so actions that depend on the flag are only re-evaluated at
		// the next event.
		thereIsAChange = true;
	}

	public MeasureTrackerContentPanel getContentPanel() {
		return contentPanel;
	}

	@Override
	public void eventReceived(final Event event) {
		// Events may arrive on other threads. The same event is re-posted to the Swing event
		// thread and this call returns, so every panel, toolbar and flag change happens on that
		// one thread.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> eventReceived(event));
			return;
		}
		if (event instanceof TrackerLoadingEvent) {
			if (((TrackerLoadingEvent) event).isLoadingFinished()) {
				// A finished load, whether it succeeded or not, starts with no pending change.
				thereIsAChange = false;
				// the entries of the follow-up loaded (none after a failed load), in the columns of the displayer manager
				if (MeasureTrackerClient.getInstance().isMeasureTrackerLoaded()) {
					contentPanel.setNumberOfColumns(MeasureTrackerClient.getInstance().getNumberOfColumns());
				}
			}
		} else if (event instanceof DisplayEntryEvent) {
			contentPanel.displayEntry(((DisplayEntryEvent) event).getEntry(), ((DisplayEntryEvent) event).isDisplayed());
		} else if (event instanceof ChangeNumberOfColumnsEvent && MeasureTrackerClient.getInstance().isMeasureTrackerLoaded()) {
			// While no follow-up is loaded the new count is ignored; a finished load then takes
			// the count from the client.
			contentPanel.setNumberOfColumns(((ChangeNumberOfColumnsEvent) event).getNbColumns());
		} else if (event instanceof SaveTrackerEvent) {
			SaveTrackerEvent saveEvent = (SaveTrackerEvent) event;
			// A failed save leaves the flag set, so the changes still count as unsaved.
			if (saveEvent.isSaveProcessFinished() && !saveEvent.isThereAndError()) {
				thereIsAChange = false;
			}
		} else if (event instanceof AddNewLesionEvent || event instanceof RemoveLesionEvent || event instanceof MoveUpDownEvent
				|| event instanceof MoveLeftRightEvent || event instanceof TargetLesionEvent || event instanceof EditLesionNameEvent
				|| event instanceof ChangeNadirEvent || event instanceof ChangeBaselineEvent || event instanceof ChangeVisibilityModeEvent) {
			// Only adding and removing a lesion change the content panel here; the other editing
			// events just mark a change. For example, a MoveUpDownEvent skips both branches and
			// goes straight to notifyChange.
			if (event instanceof AddNewLesionEvent) {
				AddNewLesionEvent added = (AddNewLesionEvent) event;
				contentPanel.addLesion(added.getMeasureTrackerEntry(), added.getMeasureTrackerLesion());
			} else if (event instanceof RemoveLesionEvent) {
				RemoveLesionEvent removed = (RemoveLesionEvent) event;
				// The third argument passes on whether the event reports the entry itself as
				// removed along with the lesion.
				contentPanel.removeLesion(removed.getMeasureTrackerEntry(), removed.getMeasureTrackerLesion(), removed.isMeasureTrackerEntryRemoved());
			}
			notifyChange();
		}
		// Runs for every event, including those no branch handles, so the actions are re-evaluated
		// whatever the event changed.
		updateToolbar();
	}

	/**
	 * Brings the toolbar up to date with the follow-up: enabled actions and visibility mode.
	 */
	private void updateToolbar() {
		actions.reevaluateEnabledActions();
		actions.reevaluateToggleActions();
		MeasureTrackerVisibilityMode mode = MeasureTrackerClient.getInstance().getMeasureTrackerVisibilityMode();
		// With no mode the button is hidden and its text emptied, so a null mode never reaches
		// getLabel.
		visibilityModeButton.setText(mode == null ? "" : mode.getLabel());
		visibilityModeButton.setVisible(mode != null);
	}
}
