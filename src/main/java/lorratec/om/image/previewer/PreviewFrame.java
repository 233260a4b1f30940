package lorratec.om.image.previewer;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventListener;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

import lorratec.awt.PreviewDisposition;
import lorratec.awt.ScreenUtilities;
import lorratec.awt.ViewerManager;
import lorratec.awt.actions.Action;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.commands.LoadCodedCommand;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.generic.thisLorratecApplication;
import lorratec.measure.tracker.MeasureTrackerClientUtilities;
import lorratec.om.MailboxDisplayer;
import lorratec.om.Viewer;
import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.param.HangingProtocolParam;
import lorratec.om.hangingprotocol.param.utils.HangingProtocolParamUtils;
import lorratec.om.hangingprotocol.wrappedcomponent.Screen;
import lorratec.om.image.DicomStudyViewer;
import lorratec.om.image.DisplayOptimizer;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.RelativeViewerBounds;
import lorratec.om.image.SilentCheckForHistoryManager;
import lorratec.om.image.enums.ScreenPortionType;
import lorratec.om.image.freezeworkspace.Freezable;
import lorratec.om.image.freezeworkspace.states.FrozenStateRestorable;
import lorratec.om.image.freezeworkspace.states.PreviewerFrozenState;
import lorratec.util.DebugTools;
import lorratec.util.Language;

/**
 * The previewer window: one icon per document, grouped by study, with a tab per study to show only
 * some studies, and the disposition of the viewers on the screens. A double click on an icon opens
 * its document in the next free cell of the disposition; the scroll actions open the next or
 * previous documents in all the cells with the launching hanging protocol.
 */
public class PreviewFrame extends JFrame implements Freezable
{
	private static final Logger							LOGGER							= LoggerFactory.getInstance().getDefaultLogger();
	/** user property holding the bounds of the previewer as x,y,width,height */
	private static final String							BOUNDS_PROPERTY					= "previewerBounds";
	/** height of the previewer when no bounds are saved */
	private static final int							DEFAULT_HEIGHT					= 220;
	/** viewers per screen when neither the hanging protocol nor the caller gives a matrix */
	private static final int							DEFAULT_MAX_VIEWERS_PER_SCREEN	= 4;

	private final DMManager								dmManager;
	private final MailboxDisplayer						mailboxDisplayer;
	/** documents given to the previewer, before the modality filtering */
	private final List<DocMM>							originalsDocMMs;
	private HangingProtocolData							launcherHangingProtocol;
	private HangingProtocolParam						forcedParam;
	private String										forcedLayoutId;
	private final boolean								launchedFromHangingProtocol;
	private final boolean								filtered;
	private final boolean								applyModalityFiltering;
	private final PreviewerHistoryFilter				historyLimitationInTimeFilter;
	/**
	 * Volatile, so a value written on one thread is seen by the others without locking.
	 */
	private volatile boolean							historySearchFinished;
	private volatile boolean							historySearchFinishing;
	private ElMM.StudyIdentifier						uniqueAccessionNumber;
	private boolean										exited;

	private final boolean								horizontal;
	private boolean										textOn							= true;
	/** pattern of each study shown, by study descriptor, in the order of the icons */
	private final Map<String, PatientStudyPattern>		studies							= new LinkedHashMap<>();
	private JCheckBoxMenuItem							closeViewersWhenClosingPreviewerCB;
	private JCheckBoxMenuItem							previewerSelectAll;
	private final MouseAdapter							myMouseListener;

	private final PreviewPanel							drawableArea;
	private final JScrollPane							drawableScrollPane;
	private final JPanel								selectionTabsPanel				= new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
	private final JScrollPane							selectionTabsScrollPane;
	private final JToggleButton							allStudiesTab;
	private final Map<String, JToggleButton>			selectionTabs					= new LinkedHashMap<>();
	private final PreviewDisposition					dispositionPanel;
	/**
	 * Always the whole screen; every cell conversion below uses it.
	 */
	private final ScreenPortionType						portionOfScreenToUse			= ScreenPortionType.ALL;
	private final JLabel								historySearchLabel;
	private final HistoryFilterButton					historyFilterButton;
	private final PreviewFrameActions					previewFrameActions;

	public PreviewFrame(List<DocMM> docMMs, DMManager dmManager, MailboxDisplayer mailboxDisplayer, HangingProtocolData launcherHangingProtocol, boolean historySearchFinished,
			boolean fromUnFreezeOrToggleHPFilterActions, boolean launchedFromHangingProtocol, boolean filtered, boolean applyModalityFiltering, List<DocMM> originalsDocMMs,
			PreviewerHistoryFilter historyLimitationInTimeFilter)
	{
		this.dmManager = dmManager;
		this.mailboxDisplayer = mailboxDisplayer;
		this.launcherHangingProtocol = launcherHangingProtocol;
		this.historySearchFinished = historySearchFinished;
		this.launchedFromHangingProtocol = launchedFromHangingProtocol;
		this.filtered = filtered;
		this.applyModalityFiltering = applyModalityFiltering;
		// Without a separate original list the shown documents stand for it. The copy keeps later
		// changes to the caller's list out of the filtering toggle and the history reload, which
		// both start from this list.
		this.originalsDocMMs = new ArrayList<>(originalsDocMMs != null ? originalsDocMMs : docMMs);
		this.historyLimitationInTimeFilter = historyLimitationInTimeFilter != null ? historyLimitationInTimeFilter : new PreviewerHistoryFilter();
		// Null when no first element is an ElMM with an acquisition date.
		this.historyLimitationInTimeFilter.setCurrentAcquisitionDate(getMostRecentAcquisitionDate(this.originalsDocMMs));

		LOGGER.info("New previewer: {} documents ({} before filtering), history search finished = {}, from unfreeze or filter toggle = {}", docMMs.size(), this.originalsDocMMs.size(),
				historySearchFinished, fromUnFreezeOrToggleHPFilterActions);

		// Closing goes through the window listener below, so exit(false) decides whether the
		// viewers are closed too.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		Rectangle bounds = getInitialBounds();
		setBounds(bounds);
		// A previewer wider than high shows its icons on one row, otherwise in columns.
		horizontal = bounds.width >= bounds.height;

		myMouseListener = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e)
			{
				// A press inside the icons also marks this previewer as the last one used, not
				// only a focus change.
				PreviewFramesManager.getInstance().setLastPreviewerWithFocus(PreviewFrame.this);
				// The popup trigger is checked on both press and release, because platforms raise
				// it on either one.
				showPopupIfTrigger(e);
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				showPopupIfTrigger(e);
			}
		};

		dispositionPanel = new PreviewDisposition(getInitialMatrix(docMMs, launcherHangingProtocol), portionOfScreenToUse);
		// On a row, the icons take the window height less 90 pixels, at least 40; the default
		// height of 220 gives 130. In columns they are a fixed 128 pixels high.
		int iconHeight = horizontal ? Math.max(bounds.height - 90, 40) : 128;
		// In columns the width loses 30 pixels, on the side where the vertical scroll bar can
		// appear.
		drawableArea = new PreviewPanel(this, new ArrayList<>(docMMs), dmManager, mailboxDisplayer, horizontal ? bounds.width : bounds.width - 30, iconHeight);
		drawableArea.addMouseListener(myMouseListener);
		// Only the axis the icons run along can scroll.
		drawableScrollPane = new JScrollPane(drawableArea, horizontal ? JScrollPane.VERTICAL_SCROLLBAR_NEVER : JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				horizontal ? JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED : JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// Must come after horizontal and drawableScrollPane are set, since getScrollBar reads
		// both.
		getScrollBar().setUnitIncrement(16);

		allStudiesTab = new JToggleButton(Language.translate("All studies"));
		// Choosing all studies clears every study tab, because an empty selection is the state
		// that shows every study.
		allStudiesTab.addActionListener(e -> {
			for (JToggleButton tab : selectionTabs.values())
				tab.setSelected(false);
			allStudiesTab.setSelected(true);
			applySelectedTabs();
		});
		selectionTabsScrollPane = new JScrollPane(selectionTabsPanel, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		selectionTabsScrollPane.setBorder(null);

		historySearchLabel = new JLabel(Language.translate("Searching for history..."));
		historySearchLabel.setVisible(!historySearchFinished);
		historyFilterButton = new HistoryFilterButton(this);

		previewFrameActions = new PreviewFrameActions(this);
		((PreviewFrameActions.ToggleHPFilter) previewFrameActions.getAction(PreviewFrameActions.ToggleHPFilter.ID)).setActive(applyModalityFiltering);

		// The tabs are built after the content pane, so the first call reads an empty selection.
		buildGUI();
		buildSelectionTabs();
		// By default every study is shown; otherwise only the studies of the documents the
		// previewer was opened with.
		if (thisLorratecApplication.getBooleanProperty("previewer.select.all", true))
			selectGivenTabs(null);
		else
			markSelectedTabs();

		updateTitle();
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e)
			{
				exit(false);
			}
		});
		addWindowFocusListener(new WindowFocusListener() {
			@Override
			public void windowGainedFocus(WindowEvent e)
			{
				PreviewFramesManager.getInstance().setLastPreviewerWithFocus(PreviewFrame.this);
			}

			@Override
			public void windowLostFocus(WindowEvent e)
			{
			}
		});

		// Viewers already open report their position and closing to the disposition panel.
		for (Viewer viewer : ViewerManager.getViewerList())
			checkPreviewDisplayIcon(viewer, true);

		// Registered with the manager only once the window is fully built.
		PreviewFramesManager.getInstance().addPreviewer(this);
	}

	// ------------------------------------------------------------------ building

	private void buildGUI()
	{
		JPanel toolbar = new JPanel();
		toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.X_AXIS));
		for (int i = 0; i < previewFrameActions.size(); i++)
		{
			AbstractButton button = previewFrameActions.elementAt(i).getToolbarButton();
			if (button != null)
			{
				button.setFocusable(false);
				toolbar.add(button);
			}
		}
		List<Action> extensionActions = MeasureTrackerClientUtilities.getPreviewerActions(this);
		if (extensionActions != null)
		{
			for (Action action : extensionActions)
				toolbar.add(new PreviewActionButton(action));
		}
		toolbar.add(historyFilterButton);
		toolbar.add(historySearchLabel);

		// The accelerators of the actions work anywhere in the window.
		for (Map.Entry<KeyStroke, Action> entry : previewFrameActions.getAccelerators().entrySet())
		{
			// The key is bound to the action id in the window-wide input map, and the id to the
			// action in the action map; both are needed for the key to fire.
			getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(entry.getKey(), entry.getValue().getId());
			getRootPane().getActionMap().put(entry.getValue().getId(), entry.getValue());
		}

		JPanel north = new JPanel(new BorderLayout());
		north.add(selectionTabsScrollPane, BorderLayout.CENTER);
		north.add(toolbar, BorderLayout.EAST);

		JPanel content = new JPanel(new BorderLayout());
		content.add(north, BorderLayout.NORTH);
		content.add(drawableScrollPane, BorderLayout.CENTER);
		content.add(dispositionPanel, horizontal ? BorderLayout.EAST : BorderLayout.SOUTH);
		setContentPane(content);
	}

	/**
	 * One tab per study of the icons, after the tab of all the studies; the selection of the tabs
	 * still shown is kept.
	 */
	private void buildSelectionTabs()
	{
		// Read before the tabs are removed, so the selection survives the rebuild; it is kept by
		// study descriptor.
		List<String> selected = getSelectedTabs();
		selectionTabsPanel.removeAll();
		selectionTabs.clear();
		selectionTabsPanel.add(allStudiesTab);
		for (Map.Entry<String, PatientStudyPattern> entry : studies.entrySet())
		{
			PatientStudyPattern pattern = entry.getValue();
			JToggleButton tab = new JToggleButton(pattern.getButtonDescription());
			tab.setToolTipText(pattern.getExtendedButtonDescription());
			// The colour icon appears only with several studies, matching getColorPatternForDocMM,
			// which gives null for a single study.
			if (studies.size() > 1)
				tab.setIcon(new PreviewPatternIcon(pattern, 14, 14));
			tab.setSelected(selected.contains(entry.getKey()));
			tab.addActionListener(e -> {
				checkAllSelectionTagsItemStates();
				applySelectedTabs();
			});
			selectionTabs.put(entry.getKey(), tab);
			selectionTabsPanel.add(tab);
		}
		// If the kept selection covers all the study tabs or none, the tab of all studies takes
		// over.
		checkAllSelectionTagsItemStates();
		selectionTabsPanel.revalidate();
		selectionTabsPanel.repaint();
	}

	private void showPopupIfTrigger(MouseEvent e)
	{
		if (!e.isPopupTrigger())
			return;
		JPopupMenu menu = new JPopupMenu();
		JCheckBoxMenuItem textItem = new JCheckBoxMenuItem(Language.translate("Show texts"), textOn);
		textItem.addActionListener(ev -> drawableArea.showTextOn(textItem.isSelected()));
		menu.add(textItem);
		menu.add(closeViewersWhenClosingPreviewerCB);
		menu.add(previewerSelectAll);
		menu.show(e.getComponent(), e.getX(), e.getY());
	}

	private Rectangle getInitialBounds()
	{
		// Saved bounds are used only with at least four values and a positive width and height.
		// Otherwise the previewer takes the top of the browser screen, capped at 220 pixels high;
		// a 1080-pixel screen gives 220.
		int[] saved = thisLorratecApplication.getIntListFromProperty(thisLorratecApplication.getProperties(BOUNDS_PROPERTY, ""));
		if (saved.length >= 4 && saved[2] > 0 && saved[3] > 0)
			return new Rectangle(saved[0], saved[1], saved[2], saved[3]);
		Rectangle screen = ScreenUtilities.getBrowserBoundsRectangle(true);
		return new Rectangle(screen.x, screen.y, screen.width, Math.min(DEFAULT_HEIGHT, screen.height));
	}

	/**
	 * The matrix of the launching hanging protocol when it has one, otherwise one computed from the
	 * documents, at most {@link #DEFAULT_MAX_VIEWERS_PER_SCREEN} viewers per screen.
	 */
	private static Dimension[] getInitialMatrix(List<DocMM> docMMs, HangingProtocolData hp)
	{
		if (hp != null && hp.getScreenConfiguration() != null && !hp.getScreenConfiguration().isEmpty())
			return Screen.convertListOfScreenToDimensionArray(hp.getScreenConfiguration());
		int nbScreens = ScreenUtilities.getNumberOfScreen();
		// Example: 7 documents on 2 screens give min(7, 8) = 7 viewers and the documents are
		// passed on; 10 documents give 8 viewers and no documents.
		int nbViewers = Math.min(docMMs.size(), DEFAULT_MAX_VIEWERS_PER_SCREEN * nbScreens);
		return DisplayOptimizer.getNumberHorizAndVertViewersPerScreen(nbViewers, nbScreens, docMMs.size() == nbViewers ? docMMs : null, false);
	}

	private static Calendar getMostRecentAcquisitionDate(List<DocMM> docMMs)
	{
		Calendar mostRecent = null;
		for (DocMM doc : docMMs)
		{
			if (doc.getFirstElement() instanceof ElMM)
			{
				Calendar date = ((ElMM) doc.getFirstElement()).getAcquisitionDate();
				if (date != null && (mostRecent == null || date.after(mostRecent)))
					mostRecent = date;
			}
		}
		return mostRecent;
	}

	private void updateTitle()
	{
		String title = Language.translate("Previewer");
		// The accession number, once set, takes priority over the patient and study read from the
		// icons.
		if (uniqueAccessionNumber != null)
			title += " - " + uniqueAccessionNumber.getPatientName() + " " + uniqueAccessionNumber.getExamIndex();
		else if (drawableArea.getTitlePatient() != null)
			title += " - " + drawableArea.getTitlePatient() + (drawableArea.getTitleStudy() != null ? " - " + drawableArea.getTitleStudy() : "");
		setTitle(title);
	}

	// ------------------------------------------------------------------ studies

	/**
	 * @return the descriptor of the study of an element, the key the previewer groups documents by
	 */
	public static String getStudyDescriptorFromElMM(ElMM elMM)
	{
		return elMM.getStudyDiscriminatorKey();
	}

	/**
	 * @return the study descriptor of the first element of the document, null when it is no ElMM
	 */
	public static String getStudyDescriptorFromDocMM(DocMM docMM)
	{
		if (docMM != null && docMM.getFirstElement() instanceof ElMM)
			return getStudyDescriptorFromElMM((ElMM) docMM.getFirstElement());
		return null;
	}

	public Map<String, PatientStudyPattern> getStudies()
	{
		return studies;
	}

	/**
	 * @return the colour tag of the study of the document, null when the document is not in this
	 *         previewer or when it shows one study only
	 */
	public PatientStudyPattern getColorPatternForDocMM(String docId)
	{
		PreviewIcon icon = drawableArea.getPreviewIconOfDocMM(docId);
		if (icon == null || studies.size() < 2 || icon.getStudyDescriptor() == null)
			return null;
		return studies.get(icon.getStudyDescriptor());
	}

	// ------------------------------------------------------------------ tabs

	/**
	 * @return the descriptors of the selected study tabs, empty when all the studies are shown
	 */
	public List<String> getSelectedTabs()
	{
		List<String> selected = new ArrayList<>();
		for (Map.Entry<String, JToggleButton> entry : selectionTabs.entrySet())
		{
			if (entry.getValue().isSelected())
				selected.add(entry.getKey());
		}
		return selected;
	}

	/**
	 * Selects the tabs of the given studies, or the tab of all studies for a null or empty list, and
	 * shows their icons.
	 */
	public void selectGivenTabs(List<String> tabs)
	{
		for (Map.Entry<String, JToggleButton> entry : selectionTabs.entrySet())
			entry.getValue().setSelected(tabs != null && tabs.contains(entry.getKey()));
		checkAllSelectionTagsItemStates();
		applySelectedTabs();
	}

	/**
	 * Selects the tabs of the studies the previewer was opened with, so the history added later
	 * stays hidden until its tab is chosen.
	 */
	public void markSelectedTabs()
	{
		// Descriptors in the order of their first document, with no duplicates; documents without
		// an ElMM are skipped.
		List<String> tabs = new ArrayList<>();
		for (DocMM doc : originalsDocMMs)
		{
			String descriptor = getStudyDescriptorFromDocMM(doc);
			if (descriptor != null && !tabs.contains(descriptor))
				tabs.add(descriptor);
		}
		selectGivenTabs(tabs);
	}

	/**
	 * The tab of all studies is selected when no study tab is, or when every one is.
	 */
	public void checkAllSelectionTagsItemStates()
	{
		int nbSelected = getSelectedTabs().size();
		// Every tab selected counts as none. Example: 3 of 3 selected are cleared and the
		// all-studies tab is set, so study tabs stay selected only for a proper subset.
		boolean all = nbSelected == 0 || nbSelected == selectionTabs.size();
		if (all)
		{
			for (JToggleButton tab : selectionTabs.values())
				tab.setSelected(false);
		}
		allStudiesTab.setSelected(all);
	}

	private void applySelectedTabs()
	{
		// The filter is rebuilt from scratch; with no study tab selected, none is added.
		drawableArea.resetPreviewIconsFilter();
		for (String descriptor : getSelectedTabs())
			drawableArea.addPreviewIconsFilter(descriptor);
		drawableArea.filterPreviewIcons();
		drawableArea.reframeDrawableArea();
		drawableArea.revalidate();
		drawableScrollPane.revalidate();
	}

	// ------------------------------------------------------------------ documents

	public PreviewPanel getDrawableArea()
	{
		return drawableArea;
	}

	public List<DocMM> getOriginalsDocMMs()
	{
		return originalsDocMMs;
	}

	public boolean containsDoc(DocMM doc)
	{
		return doc != null && drawableArea.containsDocument(doc.getId());
	}

	public boolean checkIfAtLeastOneDocIsNew(List<DocMM> docMMsToAdd)
	{
		if (docMMsToAdd == null)
			return false;
		for (DocMM doc : docMMsToAdd)
		{
			if (!containsDoc(doc))
				return true;
		}
		return false;
	}

	/**
	 * Adds the documents not shown yet and builds the icons and tabs again. Documents added by the
	 * history search end it once it is finishing.
	 */
	public void addDocuments(List<DocMM> docs, boolean isAutomaticallyAdded)
	{
		// The icons already shown keep their order, and new documents come after them.
		List<DocMM> allDocs = new ArrayList<>(drawableArea.getOriginalDocuments());
		for (DocMM doc : docs)
		{
			if (!containsDoc(doc))
				allDocs.add(doc);
		}
		// The selection is read before the tabs are rebuilt and given back afterwards; tabs of new
		// studies start unselected.
		List<String> selected = getSelectedTabs();
		// The list is refilled in place rather than replaced, so holders of getOriginalDocuments
		// keep seeing the current documents.
		drawableArea.getOriginalDocuments().clear();
		drawableArea.getOriginalDocuments().addAll(allDocs);
		drawableArea.updatePreviewPanel(allDocs);
		buildSelectionTabs();
		selectGivenTabs(selected);
		// Only a document added by the history search ends it, and only after
		// setSearchForHistoryFinishing was called.
		if (isAutomaticallyAdded && historySearchFinishing)
		{
			historySearchFinished = true;
			historySearchLabel.setVisible(false);
		}
		updateTitle();
		getContentPane().revalidate();
		repaint();
	}

	/**
	 * The thumbnail of the document has arrived: its icon is drawn again.
	 */
	public void newThumbnail(DocMM doc)
	{
		// The icon is updated on the event thread; it may no longer exist by then, hence the null
		// check.
		SwingUtilities.invokeLater(() -> {
			PreviewIcon icon = drawableArea.getPreviewIconOfDocMM(doc.getId());
			if (icon != null)
				icon.updateIcon(doc);
		});
	}

	public int getNbPreviewIcons()
	{
		return drawableArea.getPreviewIcons().size();
	}

	/**
	 * @return the indexes of the icons that the selected tabs show, in increasing order
	 */
	public List<Integer> getDisplayedPreviewIconsIndexes()
	{
		List<Integer> indexes = new ArrayList<>();
		List<PreviewIcon> icons = drawableArea.getPreviewIcons();
		for (int i = 0; i < icons.size(); i++)
		{
			if (icons.get(i).isVisible())
				indexes.add(i);
		}
		return indexes;
	}

	public void doUnselectAll()
	{
		for (PreviewIcon icon : drawableArea.getPreviewIcons())
			icon.setUnselected();
	}

	/**
	 * Brings to front the viewers showing the document of the icon.
	 */
	public void doViewerToFront(PreviewIcon pi)
	{
		for (Viewer viewer : ViewerManager.getViewerListForDoc(pi.getDocMM().getId()))
			viewer.toFront();
	}

	// ------------------------------------------------------------------ viewers

	public int getViewerIndexInThisPreviewer(Viewer viewer)
	{
		return getViewerIndexInThisPreviewer(viewer, true);
	}

	/**
	 * @param lowest for a viewer showing several documents of the previewer, true gives the lowest
	 *            index of them, false the highest
	 * @return the index of the icon of the document the viewer shows, -1 when it shows none of this
	 *         previewer
	 */
	public int getViewerIndexInThisPreviewer(Viewer viewer, boolean lowest)
	{
		List<String> docIds = new ArrayList<>();
		if (viewer.getCurrentEm() != null && viewer.getCurrentEm().getDmRef() != null)
			docIds.add(viewer.getCurrentEm().getDmRef().getId());
		// Only an ImageSliceViewer counts its other concerned documents, besides the current one.
		if (viewer instanceof ImageSliceViewer && viewer.getConcernedDocuments() != null)
		{
			for (DocMM doc : viewer.getConcernedDocuments())
				docIds.add(doc.getId());
		}
		int result = -1;
		List<PreviewIcon> icons = drawableArea.getPreviewIcons();
		for (int i = 0; i < icons.size(); i++)
		{
			if (docIds.contains(icons.get(i).getDocMM().getId()))
			{
				// The lowest match can return at once; the highest needs the whole scan.
				if (lowest)
					return i;
				result = i;
			}
		}
		return result;
	}

	/**
	 * Marks the icon of the viewer's document as shown or not, and makes the viewer report its
	 * position to the disposition panel.
	 */
	public void checkPreviewDisplayIcon(Viewer v, boolean on)
	{
		if (v.getCurrentEm() != null && v.getCurrentEm().getDmRef() != null)
			drawableArea.checkDisplayedIcon(v.getCurrentEm().getDmRef().getId(), on);
		if (v instanceof DicomStudyViewer)
		{
			DicomStudyViewer dsv = (DicomStudyViewer) v;
			if (on)
			{
				// These listeners are taken off again either here with on false, or in exit for
				// every DicomStudyViewer.
				dsv.addWindowFinishListener(dispositionPanel);
				dsv.addWindowPositionListener(dispositionPanel);
			}
			else
			{
				dsv.removeWindowFinishListener(dispositionPanel);
				dsv.removeWindowPositionListener(dispositionPanel);
			}
		}
		dispositionPanel.repaint();
	}

	/**
	 * Builds the viewer parameters of a document: those of the launching hanging protocol when
	 * there is one, with the forced parameters of the previewer applied.
	 *
	 * @param forceLayoutToASlot true when the viewer takes the layout of a disposition slot
	 */
	public HangingProtocolParam createHPParamForDoc(DocMM doc, boolean forceLayoutToASlot)
	{
		HangingProtocolParam param = null;
		if (launcherHangingProtocol != null)
		{
			List<HangingProtocolParam> params = HangingProtocolParamUtils.createHPParam(launcherHangingProtocol, doc, forcedParam);
			// Only the first of the generated parameters is used.
			if (!params.isEmpty())
				param = (HangingProtocolParam) params.get(0).cloneMe();
		}
		// With no launching hanging protocol, or none generated, a fresh parameter set carries the
		// forced parameters.
		if (param == null)
		{
			param = new HangingProtocolParam();
			if (forcedParam != null)
				forcedParam.forceParamsTo(param);
		}
		param.setForceViewerLayoutToAPreviewDispositionSlot(forceLayoutToASlot);
		return param;
	}

	/**
	 * Closes the given viewers and opens the documents of the given icons, the n-th in the n-th cell
	 * of the disposition: in all the screens, or in the screen emptied by a one-screen scroll.
	 *
	 * @param screenIndexOfViewersToClose the screen whose viewers are closed, -1 for all
	 */
	public void openGivenPreviewIconsWithHP(List<Integer> previewIconsIndexes, int screenIndexOfViewersToClose, List<Viewer> viewersToClose)
	{
		// The old viewers are finished before the new loads are queued.
		for (Viewer viewer : viewersToClose)
			viewer.finish(false);

		int nbScreens = ScreenUtilities.getNumberOfScreen();
		// The viewers kept were moved one screen away from the closed one, so the free screen is
		// at the other end.
		int freeScreen = screenIndexOfViewersToClose == -1 ? -1 : (screenIndexOfViewersToClose == 1 ? nbScreens : 1);
		// Screens count from 1 here. Example with 3 screens: closing screen 1 leaves screen 3
		// free, closing any other leaves screen 1; -1 gives the cells of all the screens.
		List<RelativeViewerBounds> cells = dispositionPanel.getCells(freeScreen);
		List<PreviewIcon> icons = drawableArea.getPreviewIcons();
		// Stops at whichever runs out first, icons or cells; icons beyond the cells are not
		// opened.
		for (int i = 0; i < previewIconsIndexes.size() && i < cells.size(); i++)
		{
			int index = previewIconsIndexes.get(i);
			// An index out of range is skipped, but its cell is still used up, so that cell stays
			// empty.
			if (index < 0 || index >= icons.size())
				continue;
			PreviewIcon icon = icons.get(index);
			HangingProtocolParam param = createHPParamForDoc(icon.getDocMM(), true);
			param.setForceViewerBoundsToAPreviewDispositionSlot(true);
			param.setViewerBounds(DisplayOptimizer.getScreenCoordinatesFromRelativeViewerBounds(cells.get(i), portionOfScreenToUse));
			List<ImageWindowParam> params = new ArrayList<>();
			params.add(param);
			LoadCodedCommand cmd = new LoadCodedCommand(icon.getDocMM(), mailboxDisplayer);
			cmd.setImageWindowParam(params);
			// The load is queued, not done here; the icon shows it is waiting until then.
			dmManager.setCommand(cmd, CommandPriority.PRIORITY_NORMAL);
			icon.setWaiting();
		}
		recomputePreviewDisposition();
	}

	/**
	 * Moves the viewers of this previewer, in their screen order, into the cells of the current
	 * matrix.
	 */
	public void reorganiseViewersAccordingToMatrix()
	{
		List<RelativeViewerBounds> cells = dispositionPanel.getCells(-1);
		int cell = 0;
		for (Viewer viewer : ViewerManager.getViewerListSortedByPosition())
		{
			// Only viewers of this previewer use up a cell. Once the cells run out, the remaining
			// viewers keep their bounds.
			if (cell >= cells.size())
				break;
			if (getViewerIndexInThisPreviewer(viewer) >= 0)
				viewer.setBounds(DisplayOptimizer.getScreenCoordinatesFromRelativeViewerBounds(cells.get(cell++), portionOfScreenToUse));
		}
		recomputePreviewDisposition();
	}

	public void recomputePreviewDisposition()
	{
		for (Viewer viewer : ViewerManager.getViewerList())
			dispositionPanel.onWindowPositionned(viewer);
		dispositionPanel.repaint();
	}

	public PreviewDisposition getDispositionPanel()
	{
		return dispositionPanel;
	}

	public ScreenPortionType getPortionOfScreenToUse()
	{
		return portionOfScreenToUse;
	}

	public void setNbViewers(Dimension[] nbViewersPerScreen)
	{
		dispositionPanel.setNbViewers(nbViewersPerScreen);
	}

	public Dimension[] getNbViewersHorizAndVertPerScreen()
	{
		return dispositionPanel.getNumberOfHorizAndVertViewerPerScreen();
	}

	/**
	 * @return the part of the previewer that viewers may not cover
	 */
	public Dimension getPreviewerAlwaysVisibleSize()
	{
		return getSize();
	}

	// ------------------------------------------------------------------ filters and history

	public boolean isFiltered()
	{
		return filtered;
	}

	/**
	 * Opens the previewer again in place of this one, with the modality filtering on or off.
	 */
	public void toggleFiltering(boolean active)
	{
		// Restarts from the unfiltered originals, so turning filtering off brings every document
		// back.
		PreviewFramesManager.getInstance().startPreview(originalsDocMMs, true, true, getNbViewersHorizAndVertPerScreen(), forcedParam, launcherHangingProtocol, true, true,
				forcedLayoutId, true, launchedFromHangingProtocol, active);
	}

	public PreviewerHistoryFilter getHistoryLimitationInTimeFilter()
	{
		return historyLimitationInTimeFilter;
	}

	/**
	 * Opens the previewer again with the documents it was given and searches their history once
	 * more with the current time limit.
	 */
	public void applyHistoryLimitationInTimeFilter()
	{
		historyFilterButton.setText(historyLimitationInTimeFilter.getLabel());
		// Needs at least one original document; the history is searched from the first one only.
		final DocMM doc = originalsDocMMs.get(0);
		// The stored history of that document is removed first, so the search runs again under the
		// new time limit.
		SilentCheckForHistoryManager.getInstance().removeHistory(doc);
		PreviewFramesManager.getInstance().startPreview(originalsDocMMs, true, true, getNbViewersHorizAndVertPerScreen(), forcedParam, launcherHangingProtocol, true, true,
				forcedLayoutId, false, launchedFromHangingProtocol, applyModalityFiltering);
		// The search is aimed at the previewer just started, not at this one.
		final PreviewFrame newPreviewer = PreviewFramesManager.getInstance().getCurrentPreviewer();
		// The search runs off the event thread so the window stays responsive.
		new Thread(() -> {
			String logTracer = "Reload History ( " + DebugTools.getTimeStamp(System.currentTimeMillis()) + " )";
			SilentCheckForHistoryManager.getInstance().getNumberOfStudiesForEachLevel(newPreviewer, doc, logTracer);
		}, "PreviewerHistoryReload").start();
	}

	public void setSearchForHistoryFinishing()
	{
		historySearchFinishing = true;
	}

	public boolean isHistorySearchFinishing()
	{
		return historySearchFinishing;
	}

	public boolean isHistorySearchFinished()
	{
		return historySearchFinished;
	}

	public boolean isHistorySearchInProgressStillDisplayed()
	{
		return historySearchLabel.isVisible();
	}

	// ------------------------------------------------------------------ parameters

	public HangingProtocolData getLauncherHangingProtocol()
	{
		return launcherHangingProtocol;
	}

	public void setLaucherHangingProtocol(HangingProtocolData launcherHangingProtocol)
	{
		this.launcherHangingProtocol = launcherHangingProtocol;
	}

	public HangingProtocolParam getForcedParam()
	{
		return forcedParam;
	}

	public void setForcedParam(HangingProtocolParam forcedParam)
	{
		this.forcedParam = forcedParam;
	}

	public String getForcerdLayoutId()
	{
		return forcedLayoutId;
	}

	public void setForcedLayoutId(String forcedLayoutId)
	{
		this.forcedLayoutId = forcedLayoutId;
	}

	public ElMM.StudyIdentifier getUniqueAccessionNumber()
	{
		return uniqueAccessionNumber;
	}

	public void setUniqueAccessionNumber(ElMM.StudyIdentifier uniqueAccessionNumber)
	{
		this.uniqueAccessionNumber = uniqueAccessionNumber;
		updateTitle();
	}

	// ------------------------------------------------------------------ display

	public boolean isHorizontal()
	{
		return horizontal;
	}

	public boolean isTextOn()
	{
		return textOn;
	}

	public void setTextOn(boolean textOn)
	{
		this.textOn = textOn;
	}

	public EventListener getMyMouseListener()
	{
		return myMouseListener;
	}

	public JCheckBoxMenuItem getCloseViewersWhenClosingPreviewerCB()
	{
		return closeViewersWhenClosingPreviewerCB;
	}

	public void setCloseViewersWhenClosingPreviewerCB(JCheckBoxMenuItem closeViewersWhenClosingPreviewerCB)
	{
		this.closeViewersWhenClosingPreviewerCB = closeViewersWhenClosingPreviewerCB;
	}

	public JCheckBoxMenuItem getPreviewerSelectAll()
	{
		return previewerSelectAll;
	}

	public void setPreviewerSelectAll(JCheckBoxMenuItem previewerSelectAll)
	{
		this.previewerSelectAll = previewerSelectAll;
	}

	public JScrollBar getScrollBar()
	{
		return horizontal ? drawableScrollPane.getHorizontalScrollBar() : drawableScrollPane.getVerticalScrollBar();
	}

	public JScrollBar getSelectionTabScrollBar()
	{
		return selectionTabsScrollPane.getHorizontalScrollBar();
	}

	/**
	 * Puts the scroll bars at the positions of those of another previewer.
	 */
	public void setScrollsPositions(JScrollBar scrollBar, JScrollBar selectionTabsScrollBar)
	{
		if (scrollBar != null)
			getScrollBar().setValue(scrollBar.getValue());
		if (selectionTabsScrollBar != null)
			getSelectionTabScrollBar().setValue(selectionTabsScrollBar.getValue());
	}

	public boolean isPreviewFrameDisplayed()
	{
		// A minimized previewer counts as not displayed even while visible.
		return isVisible() && (getExtendedState() & Frame.ICONIFIED) == 0;
	}

	// ------------------------------------------------------------------ closing and freezing

	/**
	 * Closes the previewer, and its viewers too when the user asked so and the caller does not
	 * keep them.
	 */
	public void exit(boolean forceDontCloseViewers)
	{
		// A second call does nothing, so the close button and other callers can both call exit.
		if (exited)
			return;
		exited = true;
		if (!forceDontCloseViewers && closeViewersWhenClosingPreviewerCB.isSelected())
		{
			// Loops over a copy, so it does not depend on finish leaving the viewer list
			// unchanged.
			for (Viewer viewer : new ArrayList<>(ViewerManager.getViewerList()))
			{
				if (getViewerIndexInThisPreviewer(viewer) >= 0)
					viewer.finish(false);
			}
			PreviewFramesManager.getInstance().notifyCloseAllRelatedViewer();
		}
		// The disposition panel is taken off every DicomStudyViewer, not only this previewer's,
		// because the constructor attached it to all open viewers.
		for (Viewer viewer : ViewerManager.getViewerList())
		{
			if (viewer instanceof DicomStudyViewer)
			{
				((DicomStudyViewer) viewer).removeWindowFinishListener(dispositionPanel);
				((DicomStudyViewer) viewer).removeWindowPositionListener(dispositionPanel);
			}
		}
		// Unregistered before disposal.
		PreviewFramesManager.getInstance().removePreviewer(this);
		setVisible(false);
		dispose();
	}

	@Override
	public FrozenStateRestorable getFrozenState()
	{
		// The frozen state keeps all the documents, including history added later, along with the
		// selected tabs and the viewer matrix.
		return new PreviewerFrozenState(getBounds(), new ArrayList<>(drawableArea.getOriginalDocuments()), getSelectedTabs(), launcherHangingProtocol, forcedParam,
				getNbViewersHorizAndVertPerScreen(), forcedLayoutId);
	}
}
