package lorratec.om.image.oneclickcompare;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.basicElHeader;
import lorratec.entity.tmr.BrowserElement;
import lorratec.entity.tmr.BrowserExam;
import lorratec.entity.tmr.BrowserPatient;
import lorratec.entity.tmr.BrowserPatientList;
import lorratec.om.Viewer;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.oneclickcompare.events.AdjustScrollbarsEvent;
import lorratec.om.image.oneclickcompare.events.HighlightHistoryStudyEvent;
import lorratec.util.Language;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

/**
 * Selection window of the one-click compare, shown in place of the history viewer of a current
 * viewer: it lists the history studies found for the patient with their series. Clicking a series
 * shows it beside the current viewer (or adds it to the multi-comparison), the "Auto" button of a
 * study assigns its matching series to all the current viewers. The windows of the current
 * viewers scroll and highlight together, and in automatic mode (ZCC) each window reports which
 * study can be assigned to all the viewers.
 */
public class HistoryComparisonViewer extends Viewer implements IEventListener {

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_ONE_CLICK_COMPARE);

	/**
	 * A series that is assigned or in the multi-selection takes ASSIGNED_COLOR over any match
	 * colour.
	 */
	private static final Color HIGHLIGHT_COLOR = new Color(255, 240, 170);
	private static final Color PERFECT_MATCH_COLOR = new Color(170, 230, 170);
	private static final Color PRESET_MATCH_COLOR = new Color(200, 225, 250);
	private static final Color ASSIGNED_COLOR = new Color(255, 200, 120);

	private final DisplayedStudy displayedStudy;
	private final Viewer linkedViewer;
	private final JPanel studiesPanel = new JPanel();
	private final JScrollPane scrollPane = new JScrollPane(studiesPanel);
	private final JLabel statusLabel = new JLabel();
	/** the panel of each history study, by the first series of the study */
	private final Map<basicElHeader, JPanel> studyPanels = new HashMap<basicElHeader, JPanel>();
	/** set while the scroll bars follow another window, so that the move is not sent back */
	private boolean adjustingFromEvent = false;

	/**
	 * @param displayedStudy the study of the current viewer, with the bounds of the window
	 * @param linkedViewer the current viewer this window chooses a history for
	 * @param shouldBeVisibleNow whether the window is shown at once, in the bounds of the study
	 */
	public HistoryComparisonViewer(DisplayedStudy displayedStudy, Viewer linkedViewer, boolean shouldBeVisibleNow) {
		super(Language.translate("History selection"));
		this.displayedStudy = displayedStudy;
		this.linkedViewer = linkedViewer;
		buildGui();
		// The window listens before the first refreshAll; finish removes the listener.
		HistoryComparisonManager.getInstance().getInternalEventProducer().addEventListener(this);
		refreshAll();
		if (shouldBeVisibleNow) {
			// The bounds are set before the window is shown, so it does not appear elsewhere
			// first.
			updateFromImageWindowParam(displayedStudy.getImageWindowParam());
			setVisible(true);
		}
	}

	private void buildGui() {
		studiesPanel.setLayout(new BoxLayout(studiesPanel, BoxLayout.Y_AXIS));
		AdjustmentListener scrollListener = e -> {
			// Nothing is sent while following another window, or while a scroll bar is dragged, so
			// only the final position goes out and no echo loops.
			if (!adjustingFromEvent && !e.getValueIsAdjusting()) {
				HistoryComparisonManager.getInstance().adjustSelectionWindowScrollbars(this, scrollPane.getVerticalScrollBar().getValue(),
						scrollPane.getHorizontalScrollBar().getValue());
			}
		};
		scrollPane.getVerticalScrollBar().addAdjustmentListener(scrollListener);
		// Both bars share the listener, and either one sends both positions.
		scrollPane.getHorizontalScrollBar().addAdjustmentListener(scrollListener);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(statusLabel, BorderLayout.NORTH);
		getContentPane().add(scrollPane, BorderLayout.CENTER);
	}

	public DisplayedStudy getDisplayedStudy() {
		return displayedStudy;
	}

	/**
	 * @return the current viewer this window chooses a history for
	 */
	public Viewer getLinkedViewer() {
		return linkedViewer;
	}

	/**
	 * Places the window at the offset and size of the parameters and shows it there.
	 */
	public void updateFromImageWindowParam(ImageWindowParam iwp) {
		if (iwp == null) {
			return;
		}
		Point offset = iwp.getOffsetPosition();
		Dimension size = iwp.getWindowDimension();
		// A missing offset or an empty size leaves the window where it is, hidden if it was
		// hidden.
		if (offset != null && size != null && size.width > 0 && size.height > 0) {
			setBounds(new Rectangle(offset, size));
			setVisible(true);
		}
	}

	/**
	 * Rebuilds the list of the history studies from the history found by the manager.
	 */
	public void refreshAll() {
		// The rebuild runs on the event thread; a call from elsewhere is posted there and returns.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(this::refreshAll);
			return;
		}
		HistoryComparisonManager manager = HistoryComparisonManager.getInstance();
		studiesPanel.removeAll();
		// The map is cleared with the panels so no removed panel is highlighted.
		studyPanels.clear();
		List<List<BrowserElement>> studies = getHistoryStudies(manager.getHistoryDatas());
		// "Searching" wins over "No history found", since an empty list during a search means
		// nothing yet.
		if (manager.isSearchForHistoryInProgress()) {
			statusLabel.setText(Language.translate("Searching for history..."));
		} else if (studies.isEmpty()) {
			statusLabel.setText(Language.translate("No history found"));
		} else {
			statusLabel.setText(Language.translate("Select the history series to compare with"));
		}
		for (List<BrowserElement> study : studies) {
			JPanel panel = buildStudyPanel(study);
			// getHistoryStudies drops empty exams, so get(0) always exists.
			studyPanels.put(study.get(0).getElement(), panel);
			studiesPanel.add(panel);
		}
		// The glue keeps the study panels packed at the top.
		studiesPanel.add(Box.createVerticalGlue());
		studiesPanel.revalidate();
		studiesPanel.repaint();
		// ZCC decisions are sent only once the search is over and there is something to assign.
		if (!manager.isSearchForHistoryInProgress() && !studies.isEmpty() && manager.isHistoryComparisonActivatedWithZCC()) {
			sendZccDecisionData(studies);
		}
	}

	/**
	 * @return the series of each history study, studies and series in the order of the history
	 */
	private static List<List<BrowserElement>> getHistoryStudies(BrowserPatientList history) {
		List<List<BrowserElement>> studies = new ArrayList<List<BrowserElement>>();
		if (history == null) {
			return studies;
		}
		for (BrowserPatient patient : history.getData()) {
			for (Object exam : patient.getData()) {
				// Exams are cast to BrowserExam. Their series are copied into a new list, so later
				// changes of the exam's data do not reach it.
				List<BrowserElement> series = new ArrayList<BrowserElement>(((BrowserExam) exam).getData());
				if (!series.isEmpty()) {
					studies.add(series);
				}
			}
		}
		return studies;
	}

	private JPanel buildStudyPanel(List<BrowserElement> study) {
		final HistoryComparisonManager manager = HistoryComparisonManager.getInstance();
		final basicElHeader firstSeries = study.get(0).getElement();
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// The title is the description and an ISO date, e.g. 2001-02-03 via %tF, with an empty
		// date part when unknown.
		String title = firstSeries instanceof ElMM ? ((ElMM) firstSeries).getStudyDescription() + " - "
				+ (((ElMM) firstSeries).getAcquisitionDate() == null ? "" : String.format("%1$tF", ((ElMM) firstSeries).getAcquisitionDate())) : String.valueOf(firstSeries);
		panel.setBorder(BorderFactory.createTitledBorder(title));
		panel.setOpaque(true);
		panel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				// The manager forwards the highlight to the other windows. This window ignores its
				// own event, so it highlights itself here.
				manager.highlightStudy(HistoryComparisonViewer.this, firstSeries, true, false);
				setHighlighted(firstSeries, true);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				manager.highlightStudy(HistoryComparisonViewer.this, firstSeries, false, false);
				setHighlighted(firstSeries, false);
			}
		});
		// The Auto button appears only for studies the manager allows to auto-assign.
		if (manager.isAutoAssignEnable(firstSeries)) {
			JButton auto = new JButton(Language.translate("Auto"));
			auto.setToolTipText(Language.translate("Compare every viewer with the matching series of this study"));
			auto.addActionListener(e -> manager.assignAutomaticalyHistorySeriesToViewer(firstSeries));
			panel.add(auto);
		}
		for (BrowserElement element : study) {
			panel.add(buildSeriesButton(element.getElement()));
		}
		return panel;
	}

	private JButton buildSeriesButton(final basicElHeader series) {
		final HistoryComparisonManager manager = HistoryComparisonManager.getInstance();
		String text = series instanceof ElMM ? ((ElMM) series).getSeriesDescription() : String.valueOf(series);
		// A null or empty description falls back to "Series".
		JButton button = new JButton(text == null || text.isEmpty() ? Language.translate("Series") : text);
		if (series instanceof ElMM && (manager.isAssignedSeries((ElMM) series) || manager.isSeriesInMultiSelection((ElMM) series))) {
			button.setBackground(ASSIGNED_COLOR);
		} else {
			switch (manager.checkMatchingType(linkedViewer, series)) {
			case ONE_PERFECT_MATCHING:
				button.setBackground(PERFECT_MATCH_COLOR);
				break;
			case ONE_PRESET_MATCHING:
				button.setBackground(PRESET_MATCH_COLOR);
				break;
			default:
				break;
			}
		}
		button.addActionListener(e -> {
			// Only ElMM series can be assigned; other headers do nothing.
			if (!(series instanceof ElMM)) {
				return;
			}
			// In multi-comparison the series is added to the selection; otherwise it replaces the
			// linked viewer's history.
			if (manager.getOperationMode() == HistoryComparisonManager.HistoryComparisonMode.MULTI_COMPARISON) {
				manager.selectHistorySeriesForMultiComparison((ElMM) series, this);
			} else {
				manager.assignHistorySeriesToViewer(linkedViewer, (ElMM) series);
			}
		});
		return button;
	}

	private void setHighlighted(basicElHeader header, boolean highlighted) {
		for (Map.Entry<basicElHeader, JPanel> entry : studyPanels.entrySet()) {
			if (isSameStudy(entry.getKey(), header)) {
				// Unhighlighting restores the background of the studies panel.
				entry.getValue().setBackground(highlighted ? HIGHLIGHT_COLOR : studiesPanel.getBackground());
			}
		}
	}

	private static boolean isSameStudy(basicElHeader first, basicElHeader second) {
		// Two headers match when they are the same object, or ElMM headers of one study; any other
		// pair never matches.
		if (first == second) {
			return true;
		}
		if (first instanceof ElMM && second instanceof ElMM) {
			return new ElMM.StudyIdentifier((ElMM) first).isSameStudy(new ElMM.StudyIdentifier((ElMM) second));
		}
		return false;
	}

	/**
	 * Reports to the manager, for each history study, how many current viewers its series can be
	 * assigned to automatically.
	 */
	private void sendZccDecisionData(List<List<BrowserElement>> studies) {
		HistoryComparisonManager manager = HistoryComparisonManager.getInstance();
		ZccViewerDecisionData decisionData = new ZccViewerDecisionData(this);
		for (List<BrowserElement> study : studies) {
			basicElHeader firstSeries = study.get(0).getElement();
			// One decision per study, keyed by its first series as in studyPanels.
			decisionData.studies.add(new ZccViewerDecisionData.StudyDecision(firstSeries, manager.getNbAssignations(firstSeries)));
		}
		manager.addZccDecisionDataAndLaunchZccIfNeeded(decisionData);
	}

	@Override
	public void eventReceived(Event event) {
		if (event instanceof AdjustScrollbarsEvent) {
			// The window's own scroll is already applied, so its own event is skipped.
			if (event.getSource() != this) {
				final AdjustScrollbarsEvent scrollEvent = (AdjustScrollbarsEvent) event;
				SwingUtilities.invokeLater(() -> {
					// The flag stays set while setValue fires the listener, so the move is not
					// sent back.
					adjustingFromEvent = true;
					scrollPane.getVerticalScrollBar().setValue(scrollEvent.getVerticalPosition());
					scrollPane.getHorizontalScrollBar().setValue(scrollEvent.getHorizontalPosition());
					adjustingFromEvent = false;
				});
			}
		} else if (event instanceof HighlightHistoryStudyEvent) {
			if (event.getSource() != this) {
				final HighlightHistoryStudyEvent highlightEvent = (HighlightHistoryStudyEvent) event;
				SwingUtilities.invokeLater(() -> setHighlighted(highlightEvent.getSelectedStudy(), highlightEvent.isHighlighted()));
			}
		} else {
			// history found, assignments, selection, matching or mode changes: the list and its
			// colours are rebuilt
			refreshAll();
		}
	}

	@Override
	public boolean finish(boolean force) {
		// Removing the listener stops the closed window from being rebuilt by later events.
		HistoryComparisonManager.getInstance().getInternalEventProducer().removeEventListener(this);
		// 0 stands for a window with no linked viewer.
		LOGGER.debug("Closing the history selection window #{} of viewer #{}", hashCode(), linkedViewer == null ? 0 : linkedViewer.hashCode());
		return super.finish(force);
	}

	@Override
	public String getViewerType() {
		return "HistorySelection";
	}

	/**
	 * @return the document of the current study the window chooses a history for
	 */
	@Override
	public List<DocMM> getConcernedDocuments() {
		List<DocMM> docs = new ArrayList<DocMM>();
		// The list is empty when the study or its document is missing.
		if (displayedStudy != null && displayedStudy.getDicomStudy() != null && displayedStudy.getDicomStudy().getDmRef() != null) {
			docs.add(displayedStudy.getDicomStudy().getDmRef());
		}
		return docs;
	}
}
