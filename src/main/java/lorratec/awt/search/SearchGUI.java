/*
 * Builds the Swing search panel that edits a SearchModel. It has a row of criterion fields, a
 * column of options (period, target, report status, limit checkbox and plug-in option panels),
 * Find, Remote and Reset buttons, and one button per search preset. The constructor only links the
 * panel and the model; build must be called next to read the font size and field count and lay out
 * the components. After that, refreshFromSearchModel copies model state into the widgets, and
 * updateSearchModel copies widget state back before a search or a preset change. Close, search and
 * reset events, plus unread-counter events forwarded from presets, all leave through one shared
 * event producer.
 */
package lorratec.awt.search;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;

import lorratec.awt.FlatComboBox;
import lorratec.awt.GBC;
import lorratec.awt.ImageIconManager;
import lorratec.awt.LimitedWidthFlowLayout;
import lorratec.awt.SwingWorker;
import lorratec.awt.LorratecSwingUtilities;
import lorratec.awt.badgebutton.BadgeButtonPanel;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.BrowserElement;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.actions.community.CommunityReconcileAction;
import lorratec.entity.tmr.tmr;
import lorratec.generic.SearchCriteriaDefinition;
import lorratec.generic.SearchCriteriaValidator;
import lorratec.generic.SearchFieldValue;
import lorratec.generic.SearchModel;
import lorratec.generic.SearchPreset;
import lorratec.generic.SearchPresetAutoStart;
import lorratec.generic.SearchPresetDialog;
import lorratec.generic.SearchPresetManager;
import lorratec.generic.searchperiod.SearchPeriodComboItem;
import lorratec.generic.searchperiod.SearchPeriodFactory;
import lorratec.generic.searchperiod.SearchPeriodModel;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.RemoteSearchServersClientList;
import lorratec.om.MailboxDisplayer;
import lorratec.om.image.Info;
import lorratec.om.image.PresetManager;
import lorratec.service.RemoteSearchServerInfo;
import lorratec.util.Condition;
import lorratec.util.Language;
import lorratec.util.Operation;
import lorratec.util.RemoteSearchPermissionUtils;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecProperties;
import lorratec.util.VectorUtilities;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.IEventProducer;

/**
 * Overrides setCursor, reshape and addNotify so that the cursor, the width of the option column
 * and the unread-counter worker follow the panel's own lifecycle rather than only JPanel
 * behaviour.
 */
public class SearchGUI extends JPanel {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	private static final int DEFAULT_FONT_SIZE = 12;

	static int COMBO_HEIGHT = 18;

	/**
	 * Styles 1 and 2 are handled only when fullVersion is false, and styles 11 and 12 only when it
	 * is true; setGUIstyle ignores any other combination.
	 */
	public static int GUI_STYLE_TMPC_PATIENTS = 1;
	public static int GUI_STYLE_TMPC_QUEUES = 2;
	public static int GUI_STYLE_TMR_SIMPLE_SEARCH = 11;
	public static int GUI_STYLE_TMR_ADVANCED_SEARCH = 12;

	/**
	 * The constructor also calls setSearchGUI on this model, so the model and this panel refer to
	 * each other.
	 */
	private SearchModel mySearchModel;

	/**
	 * Carried by SearchGUIEvent: CLOSE_SEARCH comes from the close button, DO_SEARCH is fired once
	 * the model has been updated and before validation, and RESET_SEARCH is fired at the end of
	 * doReset.
	 */
	public enum EventType {CLOSE_SEARCH, DO_SEARCH, RESET_SEARCH}

	// UI components
	private int nbFields = -1;

	/**
	 * Replaced in build by the fontSize application property; a missing, unparsable or below-4
	 * value falls back to 12, and every combo, the checkbox and the Find button size their text
	 * from it.
	 */
	private int fontSize = DEFAULT_FONT_SIZE;

	/**
	 * When false, the panel is reduced: no close button in the layout, no remote button, no target
	 * or report-status combos, and setGUIstyle uses the patients/queues styles.
	 */
	private boolean fullVersion = true;

	/**
	 * The active colour marks both a truncated result on the limit checkbox and a non-default
	 * report status; buildTheGUI may replace it with the UIManager colour.
	 */
	private Color colourLimitationActive = Color.red;
	/**
	 * Overwritten with the checkbox's own default foreground when the limit checkbox is built.
	 */
	private Color colourLimitationInactive = UIManager.getColor("label.Foreground");
	/**
	 * Both tooltips are recomputed from the model's maximum header count whenever application
	 * properties fire an event, and are applied by setLimitationActivated.
	 */
	private String toolTipLimitationActive;
	private String toolTipLimitationInactive;

	private JPanel topPanel;
	private JPanel bottomButtonsPanel;
	/**
	 * Same panel as the buttons panel; it receives preset buttons and extra buttons, and stays
	 * null until build, so addExtraButton only records a button before that.
	 */
	private JPanel presetsPanel;

	/**
	 * One element per model field, sized from nbFields; index i maps to model field i in both
	 * refresh and update.
	 */
	private SearchFieldElement[] fields;

	private FlatComboBox searchPeriodCB;
	private FlatComboBox searchTarget;
	private FlatComboBox reportStatus;
	/**
	 * Both radio buttons are kept invisible, so refresh selects matchingAll and updateSearchModel
	 * writes false for matching-any while they stay hidden.
	 */
	private ButtonGroup matchingButtonGroup;
	private JRadioButton matchingAny;
	private JRadioButton matchingAll;
	private JCheckBox limitButton;
	private JButton findButton;
	/**
	 * Null when fullVersion is false; otherwise a BadgeButtonPanel that wraps a
	 * RemoteSearchButton, so every use is null-checked or guarded by fullVersion.
	 */
	private Component remoteButton;
	/**
	 * Added to the panel inside a BadgeButtonPanel, but this field keeps the bare button, which is
	 * what gets hidden, enabled and given a cursor.
	 */
	private AbstractButton resetButton;
	/**
	 * Re-appended after the presets on each rebuild of the preset buttons, and hidden or shown
	 * together with the advanced style.
	 */
	private List<JComponent> extraButtons = new ArrayList<JComponent>();
	private JButton closeButton;
	/**
	 * Remembered so that switching back to the advanced style restores the caller's choice instead
	 * of always showing the close button.
	 */
	private boolean closeButtonVisible = true;

	/**
	 * Holds every preset component created by the last buildPresetsGUI, including ones left out of
	 * the panel by the label filter; each preset had the unread listener attached when its
	 * component was made.
	 */
	private List<IPresetComponent> presetButtons = new ArrayList<IPresetComponent>();

	private JPanel searchCriteriaPanel;
	private JPanel searchOptionsPanel;

	/**
	 * Shared by every field, the Find button and the remote button, so Enter starts a search from
	 * any of them.
	 */
	private SearchKeyboardAdapter searchKeyboardAdapter;

	/**
	 * Set only by computePresetsOnlyValue; true only in the full version when the reference frame
	 * is a BorneGUI in slave mode and the EPRSearchGUIcontainsOnlyPresets property is not empty.
	 */
	private boolean presetsOnly;
	/**
	 * The filter string is matched against preset labels with contains, so a label that appears
	 * anywhere inside it is shown.
	 */
	private String searchPresetsOnly;

	/**
	 * Null after a manual search or find-more; getTabToDisplay and getLastPresetUsed read it.
	 */
	private SearchPreset lastPresetUsed;
	/**
	 * A single spacer placed after the history and message presets; buildPresetsGUI removes it
	 * before rebuilding so that it is never added twice.
	 */
	private Component patientHistorySpacer = Box.createRigidArea(new Dimension(3, 3));
	private JPanel rightPanel;
	private JPanel optionContainer;

	/**
	 * Created and started once, in the first addNotify.
	 */
	private SearchPresetUnreadCounterCheckWorker newMessageCheckWorker;

	/**
	 * Plug-in option panels; each is rendered into optionContainer and takes part in both
	 * refreshFromSearchModel and updateSearchModel.
	 */
	private List<SearchOptionPanel> searchOptions = new ArrayList<SearchOptionPanel>(0);

	/**
	 * Its source is this panel and it carries the model, so listeners can read the criteria as
	 * they stood when the event was fired.
	 */
	public static class SearchGUIEvent extends Event {
		private static final long serialVersionUID = 1L;
		SearchModel searchModel;
		EventType eventType;

		public SearchGUIEvent(SearchGUI search, EventType eventType, SearchModel model) {
			super(search);
			this.searchModel = model;
			this.eventType = eventType;
		}

		public SearchModel getSearchModel() {
			return searchModel;
		}

		public EventType getEventType() {
			return eventType;
		}
	}

	/**
	 * A change to the period list triggers a full refresh, which also rebuilds the period combo
	 * model with a fresh callback.
	 */
	private class SearchGuiSearchPeriodListModifiedCallback implements SearchPeriodConfiguration.Callback {
		@Override public void periodListModified() {
			refreshFromSearchModel();
		}
	}

	/**
	 * No components exist until build is called; the forwarding listener is made here because the
	 * field is final and buildPresetsGUI attaches it.
	 */
	public SearchGUI(SearchModel theSearchModel) {
		this.mySearchModel = theSearchModel;
		theSearchModel.setSearchGUI(this);
		// One shared instance is attached to every preset's event producer so that
		// removeEventListener can detach it on rebuild; only unread-counter events are re-fired to
		// this panel's listeners.
		unreadCounterChangedListener = new IEventListener() {
			@Override public void eventReceived(Event event) {
				if (event instanceof SearchPresetUnreadCounterChangedEvent) {
					eventProducer.fireEvent(event);
				}
			}
		};
	}

	/** Launch the component build. */
	public void build(boolean full, boolean isSlave) {
		// Set before building because buildTheGUI and every builder it calls branch on
		// fullVersion.
		fullVersion = full;
		try {
			// A missing or non-numeric property throws and lands in the catch; for example "9"
			// gives 9, while "2" gives 12.
			fontSize = Integer.valueOf(thisLorratecApplication.getProperties("fontSize")).intValue();
			if (fontSize < 4) {
				fontSize = DEFAULT_FONT_SIZE;
			}
		} catch (Exception e) {
			fontSize = DEFAULT_FONT_SIZE;
		}
		// Read before building because buildSearchCriteriaPanel sizes the fields array from it.
		nbFields = mySearchModel.getNbFields();
		buildTheGUI();
	}

	/**
	 * The order is fixed: the keyboard adapter comes first because the fields and Find attach it,
	 * then the option column, criteria, options and buttons are built, and only after that come
	 * layout constraints and a full refresh.
	 */
	private void buildTheGUI() {
		computePresetsOnlyValue();

		// A theme can override the highlight colour through this UIManager key; without it red is
		// kept.
		if (UIManager.getColor("Lorratec.search.limitation") != null) {
			colourLimitationActive = UIManager.getColor("Lorratec.search.limitation");
		}

		searchKeyboardAdapter = new SearchKeyboardAdapter();

		rightPanel = new JPanel();
		rightPanel.setLayout(new GridBagLayout());
		rightPanel.setOpaque(true);
		rightPanel.setBackground(getSearchBackground());
		add(rightPanel);

		optionContainer = new JPanel();
		optionContainer.setLayout(new BoxLayout(optionContainer, BoxLayout.X_AXIS));
		// Weight (0,1) lets the option column stretch vertically but not horizontally inside
		// rightPanel.
		rightPanel.add(optionContainer, new GBC(0, 0).setFill(GridBagConstraints.BOTH).setWeight(0, 1));

		searchCriteriaPanel = buildSearchCriteriaPanel();
		searchOptionsPanel = buildSearchOptionsPanel();
		JPanel buttonsPanel = buildButtonsPanel();

		add(searchCriteriaPanel);
		optionContainer.add(searchOptionsPanel);
		add(buttonsPanel);

		// Option panels registered by addSearchOption before build are rendered here; ones added
		// later are rendered directly by addSearchOption.
		for (SearchOptionPanel p : searchOptions) {
			optionContainer.add(p.buildComponent(getSearchOptionsBorder()));
		}

		closeButton = new JButton(ImageIconManager.getInstance().retrieveIconFromName("cancel_16.png"));
		closeButton.setToolTipText(Language.translate("Close advanced search"));
		closeButton.setOpaque(false);
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fireCloseSearchMode();
			}
		});
		// The close button is always created so that setCloseButtonVisible and setGUIstyle can use
		// it, but it is placed only in the full version.
		if (fullVersion) {
			rightPanel.add(closeButton, new GBC(1, 0).setFill(GridBagConstraints.NONE).setWeight(0, 0).setAnchor(GridBagConstraints.NORTHEAST).setInsets(0, 0, 0, 0));
		}

		// The layout is installed after the children were added, so positions come only from the
		// setConstraints calls below: criteria at (0,0), buttons at (0,1), and rightPanel at (1,0)
		// spanning both rows.
		GridBagLayout layout = new GridBagLayout();
		setLayout(layout);

		// Add the top panel
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.NORTH;
		constraints.weightx = 1.0;
		// The criteria row takes all extra height, while the buttons row below has weighty 0.
		constraints.weighty = 1.0;
		constraints.insets = new Insets(5, 0, 0, 0);
		layout.setConstraints(searchCriteriaPanel, constraints);

		// Add the bottom panel
		constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.gridheight = 1;
		// Reset the weight to its default value
		constraints.weighty = 0;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.anchor = GridBagConstraints.NORTH;
		constraints.insets = new Insets(0, 0, 5, 0);
		layout.setConstraints(buttonsPanel, constraints);

		constraints = new GridBagConstraints();
		constraints.gridx = 1;
		constraints.gridy = 0;
		constraints.gridheight = 2;
		constraints.weightx = 0;
		constraints.weighty = 1;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.anchor = GridBagConstraints.NORTH;
		constraints.insets = new Insets(0, 0, 0, 0);
		layout.setConstraints(rightPanel, constraints);

		setBackground(getSearchBackground());
		setBorder(getSearchPanelBorder());

		// Runs after the layout because it needs the fields, the combos and limitButton built
		// above.
		refreshFromSearchModel();

		setLimitationActivated(false);
		// Passing the combo's current foreground makes it the colour restored whenever the default
		// status is selected.
		onReportStatusChanged(reportStatus.getForeground());
	}

	/** Recomputes whether only presets are shown.
	 * @return whether the value changed
	 */
	boolean computePresetsOnlyValue() {
		boolean newPresetsOnly;
		// Outside the full version the flag is always false; inside it, slave mode and the
		// property are re-read on each call because both can change between preset reloads.
		if (fullVersion) {
			boolean slave = thisLorratecApplication.getReferenceFrame() instanceof BorneGUI && ((BorneGUI) thisLorratecApplication.getReferenceFrame()).isSlaveMode();
			// Example: in slave mode with the property "A,B", searchPresetsOnly becomes "A,B" and
			// presetsOnly true; when not in slave mode it becomes null and presetsOnly false.
			searchPresetsOnly = slave && !thisLorratecApplication.getProperties("EPRSearchGUIcontainsOnlyPresets").isEmpty() ? thisLorratecApplication.getProperties("EPRSearchGUIcontainsOnlyPresets") : null;
			newPresetsOnly = searchPresetsOnly != null;
		} else {
			newPresetsOnly = false;
		}
		// Returns whether the flag flipped; the stored value is updated either way.
		boolean changed = newPresetsOnly != presetsOnly;
		presetsOnly = newPresetsOnly;
		return changed;
	}

	private JPanel buildSearchOptionsPanel() {
		JPanel panel = new JPanel();

		// All four controls are built even when target and report status are not added, so these
		// fields are non-null after build.
		searchPeriodCB = buildSearchPeriodCombo();
		searchTarget = buildSearchTargetCombo();
		reportStatus = buildReportStatusCombo();
		limitButton = buildLimitSearchButton();
		Component bottomGlue = Box.createVerticalGlue();

		computePresetsOnlyValue();

		panel.add(searchPeriodCB);

		// Target and report status appear only when not stand-alone and in the full version.
		if (!tmr.isStandAlone() && fullVersion) {
			panel.add(searchTarget);
			panel.add(reportStatus);
		}
		panel.add(limitButton);
		panel.add(bottomGlue);

		// Update the layout
		GridBagLayout gridBagLayout = new GridBagLayout();
		panel.setLayout(gridBagLayout);
		
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.weighty = 0;
		constraints.weightx = 1;

		final int leftInset = 20;
		// The first row gets a top inset of 5 and the later rows get 2, all with a 20 pixel left
		// inset.
		constraints.insets = new Insets(5, leftInset, 0, 4);
		gridBagLayout.setConstraints(searchPeriodCB, constraints);
		constraints.insets = new Insets(2, leftInset, 0, 4);

		constraints.gridy++;
		// Constraints for target and report status are set even when those combos were not added,
		// in which case they have no effect.
		gridBagLayout.setConstraints(searchTarget, constraints);

		constraints.gridy++;
		gridBagLayout.setConstraints(reportStatus, constraints);

		constraints.gridy++;
		gridBagLayout.setConstraints(limitButton, constraints);

		constraints.gridy++;
		// The glue in the last row absorbs the extra height, which keeps the controls packed at
		// the top.
		constraints.weighty = 1;
		gridBagLayout.setConstraints(bottomGlue, constraints);

		panel.setBorder(getSearchOptionsBorder());

		panel.setBackground(getSearchBackground());

		if (mySearchModel.getSearchEngine() instanceof BorneGUI) {
			BorneGUI bg = (BorneGUI) mySearchModel.getSearchEngine();
			// When the search engine is a BorneGUI wider than 1000 pixels, the column asks for 240
			// pixels, the same upper width that reshape uses.
			if (bg.getBounds().width > 1000) {
				panel.setPreferredSize(new Dimension(240, 20));
			}
		}

		return panel;
	}

	private JPanel buildButtonsPanel() {
		JPanel panel = new JPanel() {
			// Once the panel joins a window, the content pane is revalidated on a later event so
			// the wrapping flow layout can recompute its rows from the real width.
			public void addNotify() {
				super.addNotify();
				final JPanel thisPanel = this;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						Container contentPane = LorratecSwingUtilities.getRootPaneContainer(thisPanel).getContentPane();
						contentPane.validate();
					}
				});
			}
		};
		// Allow the buttons to be placed on several lines depending on the window size
		LimitedWidthFlowLayout limitedWidthFlowLayout = new LimitedWidthFlowLayout(panel);
		// Two pixels between wrapped rows of buttons.
		limitedWidthFlowLayout.setVgap(2);
		panel.setLayout(limitedWidthFlowLayout);

		findButton = buildFindButton();

		remoteButton = buildRemoteButton();
		resetButton = buildResetButton();
		// Width and height of the rigid gap placed after Find.
		int space = 3;

		panel.add(findButton);
		panel.add(Box.createRigidArea(new Dimension(space, space)));
		if (remoteButton != null) panel.add(remoteButton);
		if (resetButton != null) panel.add(new BadgeButtonPanel(resetButton));
		// add the presets
		presetsPanel = panel;
		buildPresetsGUI(presetsPanel, panel, false);
		panel.setOpaque(false);


		return panel;
	}

	/**
	 * Reset runs doReset, which reloads defaults from properties and fires RESET_SEARCH.
	 */
	private AbstractButton buildResetButton() {
		JButton resetBut = new JButton(Language.translate("Reset"));
		resetBut.setIcon(ImageIconManager.getInstance().retrieveIconFromName("cancel-preset_16.png"));

		resetBut.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doReset();
			}
		});
		return resetBut;
	}

	/**
	 * Returns null in the reduced version; every caller null-checks remoteButton.
	 */
	private Component buildRemoteButton() {
		if (!fullVersion) {
			return null;
		}
		return new BadgeButtonPanel(new RemoteSearchButton());
	}

	private JButton buildFindButton() {
		JButton findBut = new JButton(Language.translate("Find"));
		findBut.setIcon(ImageIconManager.getInstance().retrieveIconFromName("search-preset_32.png"));
		// Find is the one button whose text is enlarged to 1.2 times the configured size.
		incrementButtonTextSize(findBut);
		findBut.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				performSearch();
			}
		});

		// Enter pressed on the focused Find button also starts a search through the shared
		// adapter.
		findBut.addKeyListener(searchKeyboardAdapter);

		// A theme can supply a special border through this key; otherwise the look-and-feel border
		// is kept.
		Border findBorder = UIManager.getBorder("Lorratec.SearchDefaultButton.Border");
		if (findBorder != null) {
			findBut.setBorder(findBorder);
		}

		// Zero minimum width but a 40 pixel minimum height, so the wrapping layout cannot squash
		// the button vertically.
		findBut.setMinimumSize(new Dimension(0, 40));
		findBut.setMargin(new Insets(2, 20, 2, 20));
		// setIconTextGap is called through reflection and any failure is ignored, so the button is
		// still built if the call fails.
		try {
			Method method = JButton.class.getMethod("setIconTextGap", int.class);
			method.invoke(findBut, 10);
		} catch (Exception e) {
			// ignored
		}
		return findBut;
	}

	private JPanel buildSearchCriteriaPanel() {
		JPanel searchCriteriaPanel = new JPanel();

		// Recomputed here as well because the criteria panel is built before the options and
		// buttons.
		computePresetsOnlyValue();

		searchCriteriaPanel = new JPanel();
		GridBagLayout gbl = new GridBagLayout();
		searchCriteriaPanel.setLayout(gbl);

		// initialise fields
		fields = new SearchFieldElement[nbFields];

		// Configure and add components
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(0, 4, 0, 4);
		c.weightx = 1;
		c.weighty = 1;
		Border searchBorder = getSearchFieldBorder();
		Color searchBackground = getSearchBackground();
		for (int i = 0; i < nbFields; i++) {
			fields[i] = new SearchFieldElement(i, this, searchKeyboardAdapter);
			// c.gridx starts at the default RELATIVE value of -1, so the first increment gives
			// column 0 and field i lands in column i.
			c.gridx++;
			gbl.setConstraints(fields[i], c);
			searchCriteriaPanel.add(fields[i]);
			fields[i].setBorder(searchBorder);
			if (searchBackground != null) {
				fields[i].setBackground(searchBackground);
			}
		}

		// matching any/all radio components, kept hidden
		matchingAny = new JRadioButton(Language.translate("Match any criterion"));
		matchingAny.setVisible(false);
		matchingAll = new JRadioButton(Language.translate("Match all criteria"));
		matchingAll.setVisible(false);
		matchingButtonGroup = new ButtonGroup();
		matchingButtonGroup.add(matchingAny);
		matchingButtonGroup.add(matchingAll);

		searchCriteriaPanel.setOpaque(false);
		return searchCriteriaPanel;
	}

	private JCheckBox buildLimitSearchButton() {
		JCheckBox limitBut = new JCheckBox(Language.translate("Limit search"));
		Font theFont = limitBut.getFont();		
		limitBut.setFont(new Font(theFont.getName(), theFont.getStyle(), fontSize));
		// The inactive colour is taken from the checkbox's default foreground, so the normal state
		// matches the look and feel.
		colourLimitationInactive = limitBut.getForeground();
		updateLimitSearchTooltips();
		limitBut.setOpaque(false);
		// Any application property event recomputes both tooltips, so a new maximum header count
		// appears without a rebuild.
		thisLorratecApplication.getProperties().addEventListener(new IEventListener() {
			@Override public void eventReceived(Event event) {
				updateLimitSearchTooltips();
			}
		});
		return limitBut;
	}

	private void updateLimitSearchTooltips() {
		// Example: with a maximum of 500, the inactive tooltip reads "Maximum number of documents
		// retrieved = 500" before translation.
		toolTipLimitationActive = StringUtilities.formatMessage(Language.translate(
				"The search result has been truncated to {0} documents"), new Object[]{
				mySearchModel.getMaxNumberOfHeaders()});
		toolTipLimitationInactive = StringUtilities.formatMessage(Language.translate(
				"Maximum number of documents retrieved = {0}"), new Object[]{
				mySearchModel.getMaxNumberOfHeaders()});
	}

	private FlatComboBox buildReportStatusCombo() {
		FlatComboBox reportStat = new FlatComboBox(mySearchModel.getTextsOfReportStatus());
	    // Captured before any selection change, so it stays the colour restored when the default
	    // status is chosen again.
	    final Color fg = reportStat.getForeground();
		reportStat.addActionListener(new ActionListener() {
			@Override public void actionPerformed(final ActionEvent e) {
				onReportStatusChanged(fg);
			}
		});
		reportStat.setPreferredSize(new Dimension(120, 25));
		Font theFont = reportStat.getFont();
		reportStat.setFont(new Font(theFont.getName(), theFont.getStyle(), fontSize));
		return reportStat;
	}

	private FlatComboBox buildSearchTargetCombo() {
		// The choices come from the SearchTarget combo model, and the selected item is cast
		// straight back to SearchTarget in updateSearchModel.
		FlatComboBox searchTarg = new FlatComboBox(SearchModel.SearchTarget.getComboBoxModel());
		searchTarg.setPreferredSize(new Dimension(120, 25));
		Font theFont = searchTarg.getFont();
		searchTarg.setFont(new Font(theFont.getName(), theFont.getStyle(), fontSize));
		searchTarg.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SearchModel.SearchTarget target = mySearchModel.getSearchTarget();
				if (target != mySearchModel.getSearchTarget()) {
					validateFields(false);
				}
			}
		});
		return searchTarg;
	}

	private FlatComboBox buildSearchPeriodCombo() {
		// The model is given a callback that refreshes the whole panel when the period list is
		// modified; refreshFromSearchModel later replaces this model with a fresh one.
		FlatComboBox searchPer = new SearchPeriodFlatComboBox(
				new SearchPeriodModel(thisLorratecApplication.getReferenceFrame(),
						new SearchGuiSearchPeriodListModifiedCallback()));
		searchPer.setPreferredSize(new Dimension(120, 25));
		Font theFont = searchPer.getFont();
		searchPer.setFont(new Font(theFont.getName(), theFont.getStyle(), fontSize));
		return searchPer;
	}

	// display presets as buttons
	private void buildPresetsGUI(final JPanel parentPanel, final JPanel historyParentPanel, boolean reload) {
		// The panel is invalidated before components are swapped and validated at the end, so the
		// layout is recomputed once per rebuild.
		invalidate();

		final SearchPresetManager presetManager = SearchPresetManager.getPresetManager();
		// The list listener is registered only on the first build; reloads pass reload true, so
		// the preset manager never holds a second listener that would rebuild twice.
		if (!reload) {
			presetManager.getListModel().addListDataListener(new ListDataListener() {
				private void reloadPresets() {
					// Any add, removal or change in the preset list recomputes the presets-only
					// flag, re-applies the frame's current advanced-search mode so visibility
					// follows it, and then rebuilds with the same panels.
					computePresetsOnlyValue();
					// update searchGUI view
					if (thisLorratecApplication.getReferenceFrame() instanceof BorneGUI) {
						((BorneGUI) thisLorratecApplication.getReferenceFrame()).setAdvancedSearchMode(((BorneGUI) thisLorratecApplication.getReferenceFrame()).getAdvancedSearchMode());
					}
					
					buildPresetsGUI(parentPanel, historyParentPanel, true);
				}

				@Override
				public void contentsChanged(ListDataEvent e) {
					reloadPresets();
				}

				@Override
				public void intervalAdded(ListDataEvent e) {
					reloadPresets();
				}

				@Override
				public void intervalRemoved(ListDataEvent e) {
					reloadPresets();
				}
			});
		}

		// Old components are hidden and detached from their parent, and their preset's unread
		// listener is removed, before the list is cleared.
		for (IPresetComponent presetComponent : presetButtons) {
			Component button = (Component) presetComponent;
			button.setVisible(false);
			if (button.getParent() != null) {
				button.getParent().remove(button);
				presetComponent.getPreset().getEventProducer().removeEventListener(unreadCounterChangedListener);
			}
		}
		presetButtons.clear();

		// Removes the shared spacer if it is present; it is re-added only when history or message
		// presets exist.
		for (int i = 0; i < historyParentPanel.getComponentCount(); i++) {
			if (historyParentPanel.getComponent(i).equals(patientHistorySpacer)) {
				historyParentPanel.remove(patientHistorySpacer);
				break;
			}
		}

		// Copied so that the removeAll calls below change only this local list.
		List<Info> presets = new ArrayList<Info>(SearchPresetManager.getPresetManager().getAllPreset());
		// Presets whose isValid is false are collected, logged by display name, and kept out of
		// both groups below.
		List<Info> hiddenPresets = VectorUtilities.collect(presets, new Condition<Info>() {
			@Override public boolean test(Info object) {
				return !((SearchPreset) object).isValid();
			}
		});
		if (!hiddenPresets.isEmpty()) {
			List<String> hiddenPresetsNames = VectorUtilities.collect(
					hiddenPresets,
					new Operation<Info, String>() {
						@Override
						public String perform(Info object) {
							return object.getDisplayName();
						}
					});
			LOGGER.info("The following presets will not be added to the search because they are not valid for the current application or the currently logged user:"
					+ StringUtilities.concatenateStrings(hiddenPresetsNames, ", "));
		}
		List<SearchPreset> firstPresets = new ArrayList<SearchPreset>();
		computePresetsOnlyValue();
		// history and message presets first
		if (historyParentPanel != null && !presetsOnly) {
			firstPresets.addAll(presetManager.getHistoryPresets());
			firstPresets.addAll(CollectionUtils.subtract(presetManager.getMessagesPresets(), firstPresets));
			firstPresets.removeAll(hiddenPresets);
			for (Info info : firstPresets) {
				SearchPreset preset = (SearchPreset) info;
				PresetBadgeButtonPanel presetComponent = new PresetBadgeButtonPanel(preset, this, presetsOnly);
				presetButtons.add(presetComponent);
				historyParentPanel.add(presetComponent);
				preset.getEventProducer().addEventListener(unreadCounterChangedListener);
			}
			if (!firstPresets.isEmpty()) {
				historyParentPanel.add(patientHistorySpacer);
			}
		}

		// Example: presets A, B and C, with B invalid and A a history preset, leave only C for
		// this loop.
		presets.removeAll(hiddenPresets);
		presets.removeAll(firstPresets);
		for (Info info : presets) {
			SearchPreset preset = (SearchPreset) info;
			PresetBadgeButtonPanel presetComponent = new PresetBadgeButtonPanel(preset, this, presetsOnly);
			if (!firstPresets.contains(preset)) {
				presetButtons.add(presetComponent);
				preset.getEventProducer().addEventListener(unreadCounterChangedListener);
				// With no filter every remaining preset is shown; otherwise only presets whose
				// label the filter string contains are shown, though all are tracked in
				// presetButtons.
				if (searchPresetsOnly == null || searchPresetsOnly.contains(preset.getLabel())) {
					parentPanel.add(presetComponent);
				}
			}
		}
		// Re-adding moves each extra button to the end, after the rebuilt presets.
		for (JComponent comp : extraButtons) {
			parentPanel.add(comp);
		}

		validate();
	}

	private final IEventListener unreadCounterChangedListener;

	/**
	 * Sets the button text size to 1.2 times the font size, using a copy of the existing font.
	 *
	 * @param button The button on which to increase the font size.
	 */
	private void incrementButtonTextSize(JButton button) {
		// Uses the configured size, not the button's current one: with fontSize 12 the text
		// becomes (int) 14.4 = 14.
		Font theFont = button.getFont();
		button.setFont(new Font(theFont.getName(), theFont.getStyle(),
				(int) (1.2 * fontSize)));
	}

	/** Change the GUI style to reflect the current user mode (simple/advanced)
	 */
	public void setGUIstyle(int guiStyle) {
		// Presets-only here needs slave mode plus a non-empty filter from the last
		// computePresetsOnlyValue, and it forces the simple layout whatever style is requested.
		boolean slave = thisLorratecApplication.getReferenceFrame() instanceof BorneGUI && ((BorneGUI) thisLorratecApplication.getReferenceFrame()).isSlaveMode();
		boolean onlyPresets = false;
		if (slave && searchPresetsOnly != null && !searchPresetsOnly.isEmpty()) {
			onlyPresets = true;
		}
		if (fullVersion) {
			// The simple style hides every editing control and leaves only the presets, with their
			// modify actions disabled.
			if (guiStyle == GUI_STYLE_TMR_SIMPLE_SEARCH || onlyPresets) {
				for (SearchFieldElement field : fields) {
					field.setVisible(false);
				}
				closeButton.setVisible(false);
				optionContainer.setVisible(false);
				remoteButton.setVisible(false);
				resetButton.setVisible(false);
				findButton.setVisible(false);
				rightPanel.setVisible(false);
				for (JComponent comp : extraButtons) {
					comp.setVisible(false);
				}
				for (IPresetComponent pb : presetButtons) {
					pb.setModifyDisabled(true);
				}
			} else if (guiStyle == GUI_STYLE_TMR_ADVANCED_SEARCH) {
				for (SearchFieldElement field : fields) {
					field.setVisible(true);
				}
				closeButton.setVisible(closeButtonVisible);
				optionContainer.setVisible(true);
				remoteButton.setVisible(RemoteSearchPermissionUtils.isSearchButtonRemotePermissionAllowed());
				resetButton.setVisible(true);
				findButton.setVisible(true);
				rightPanel.setVisible(true);
				for (JComponent comp : extraButtons) {
					comp.setVisible(true);
				}
				for (IPresetComponent pb : presetButtons) {
					pb.setModifyDisabled(false);
				}
			}
		} else {
			// In the reduced version the patients style enables and the queues style disables the
			// presets, fields, period combo and limit checkbox; any other style returns unchanged.
			boolean enable = true;
			if (guiStyle == GUI_STYLE_TMPC_PATIENTS) {
				enable = true;
			} else if (guiStyle == GUI_STYLE_TMPC_QUEUES) {
				enable = false;
			} else {
				return;
			}
			for (IPresetComponent presetButton : presetButtons) {
				if (presetButton instanceof JButton) {
					((JButton) presetButton).setEnabled(enable);
				} else if (presetButton instanceof PresetBadgeButtonPanel) {
					((PresetBadgeButtonPanel) presetButton).setEnabled(enable);
				}
			}
			for (SearchFieldElement field : fields) {
				field.setEnabled(enable);
			}
			searchPeriodCB.setEnabled(enable);
			limitButton.setEnabled(enable);
		}
	}

	/**
	 * True outside presets-only mode.
	 */
	public boolean isPresetsDisplayed() {
		return !presetsOnly;
	}

	public void refreshFromSearchModel() {
		// Off the event thread the call is re-run synchronously on it while the caller waits;
		// interruption or an exception inside is only logged.
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override public void run() {
						refreshFromSearchModel();
					}
				});
			} catch (InterruptedException e) {
				LOGGER.error("Problem while refreshing", e);
			} catch (InvocationTargetException e) {
				LOGGER.error("Problem while refreshing", e);
			}
			return;
		}
		// Field i takes model field i's definition, so build must have run first to size the
		// fields array.
		for (int i = 0; i < nbFields; i++) {
			SearchCriteriaDefinition field = mySearchModel.getField(i);
			fields[i].setSelectedCriteriaDefinition(field);
			fields[i].renderForClickedField(true);
		}
		if (searchPeriodCB != null) {
			// A new period model is built on each refresh so the list reflects the current period
			// configuration before the model's period is selected in it.
			searchPeriodCB.setModel(new SearchPeriodModel(thisLorratecApplication.getReferenceFrame(), new SearchGuiSearchPeriodListModifiedCallback()));
			SearchPeriodModel model = (SearchPeriodModel) searchPeriodCB.getModel();
			searchPeriodCB.setSelectedItem(model.findItem(mySearchModel.getSearchPeriod()));
		}
		if (searchTarget != null) {
			searchTarget.setSelectedItem(mySearchModel.getSearchTarget());
		}
		if (reportStatus != null) {
			reportStatus.setSelectedIndex(mySearchModel.getReportStatus());
		} else {
			reportStatus.setSelectedIndex(0);
		}
		if (matchingAny != null) {
			// Matching-any is selected only when the model asks for it and both radios are
			// visible.
			if (mySearchModel.getMatchingAny() && matchingAny.isVisible() && matchingAll.isVisible()) {
				matchingAny.setSelected(true);
			} else {
				matchingAll.setSelected(true);
			}
		}
		limitButton.setSelected(mySearchModel.getLimitNumberOfDocuments());
		// Plug-in option panels are refreshed last, from the same model.
		for (SearchOptionPanel p : searchOptions) {
			p.refreshFromSearchModel(mySearchModel);
		}
	}

	/**
	 * Synchronized with the three-argument form, so presets applied from several threads are
	 * filled and refreshed one at a time.
	 */
	public synchronized void applyPreset(SearchPreset preset, MailboxDisplayer mailboxDisplayer) {
		applyPreset(preset, mailboxDisplayer, false);
	}

	/**
	 * @param preset
	 *                record containing constraints used to launch the search
	 * @param mailboxDisplayer
	 *                This display view will become associated with the search so as to display only
	 *                results collected during this search. <code>null</code> means "use the
	 *                default mailboxDisplayer"
	 */
	public synchronized void applyPreset(SearchPreset preset, MailboxDisplayer mailboxDisplayer, boolean displayDialog) {
		// The model is filled from the preset and the widgets are refreshed from it; only
		// automatic presets launch a search, and only presets with an unread counter refresh it.
		mySearchModel.fillFromSearchPreset(preset);
		refreshFromSearchModel();
		if (preset.getAutomaticSearch()) {
			performSearchBasedOnPreset(preset, mailboxDisplayer, displayDialog);
			if (preset.isPresetWithUnreadCounter()) {
				// On the event thread the search has just been handed to a worker, so this counter
				// refresh can run before the search ends.
				mySearchModel.getSearchEngine().refreshPresetsCounter(Arrays.asList(preset));
			}
		}
	}

	public void performSearch() {
		// A manual search: no preset, the default displayer, and the confirmation dialog allowed;
		// because the preset is null, fields also show validation balloons.
		performSearchBasedOnPreset(null, null, true);
	}

	/**
	 * This is the method which launches the actual search
	 *
	 * @param mailboxDisplayer
	 *                This display view will become associated with the search so as to display only
	 *                results collected during this search. <code>null</code> means "use the
	 *                default mailboxDisplayer"
	 */
	private void performSearchBasedOnPreset(SearchPreset preset, final MailboxDisplayer mailboxDisplayer) {
		// Overload that always allows the confirmation dialog.
		performSearchBasedOnPreset(preset, mailboxDisplayer, true);
	}

	private void performSearchBasedOnPreset(final SearchPreset preset, final MailboxDisplayer mailboxDisplayer, boolean displayDialog) {

		// On the event dispatch thread the method re-enters itself on a SwingWorker and returns,
		// so the model update, dialogs and search run on the worker thread.
		if (SwingUtilities.isEventDispatchThread()) {
			new SwingWorker() {
				@Override public Object construct() {
					performSearchBasedOnPreset(preset, mailboxDisplayer, displayDialog);
					return null;
				}
			}.start();
			return;
		}

		// The static flag on CommunityReconcileAction is set from this preset or these criteria
		// before any step below can return early.
		CommunityReconcileAction.communityInboxSearchDone = isCommunityReconcileMenuVisible(preset);
		lastPresetUsed = preset;
		// can be null, for instance
		// when the search is launched without a preset

		try {


			// Widget values are copied into the model first; a bad value has already produced an
			// error dialog, and the search stops without firing DO_SEARCH.
			if (!updateSearchModel(mySearchModel, preset)) {
				return;
			}

			// DO_SEARCH is fired before validation and confirmation, so listeners hear it even
			// when the user later cancels.
			fireDoFind();

			// Read right after lastPresetUsed was set, giving -1 for a manual search.
			int tabToDisplay = getTabToDisplay();

			boolean displayWarning;

			if (preset == null) {
				// Balloons are shown only for manual searches; preset searches validate silently.
				displayWarning = validateFields(true);
			} else {
				displayWarning = validateFields(false);
			}

			boolean launchTheFind = true;

			// Confirmation is asked for when the model predicts a long search or a field with a
			// validator fails; stress-test and demo modes skip both the dialog and the forced
			// validation.
			if (mySearchModel.willProbablyTakeALongTime()
					|| displayWarning) {

				// Skip the warning for stress testing and demo mode
				if (!thisLorratecApplication.getBooleanProperty("stressTestMode", false)
					&& !thisLorratecApplication.getBooleanProperty("demoMode", false)) {
					String message = (displayWarning ? Language.translate("This will probably return a large amount of results and take quite some time because the value(s) of one or more fields (is)are too short") : Language.translate("This will probably return a large amount of results and take quite some time because the search will cover 'All times' and is not a limited search"))
							+ ".\n" + Language.translate("Are you sure you wish to proceed") + "?";
					// With displayDialog false no dialog appears and the search goes ahead; on
					// Cancel the search is skipped but the preset's tab is still selected.
					if (displayDialog && !LorratecDialog.okCancelDialog(Language.translate("Warning"), message,
							thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_WARNING)) {
						// Cancel the current operation
						launchTheFind = false;
					}

					// Fields are force-validated whether the user accepted or cancelled, before
					// the balloons are updated.
					forceValidation();
				}
			}
			// Each field's balloon is shown exactly when that field reports itself invalid.
			updateDisplayBalloon();
			
			if (launchTheFind) {				
				mySearchModel.find(mailboxDisplayer);
			}

			// Select the display tab of the preset used
			if (mySearchModel.getSearchEngine() instanceof BorneGUI) {
				((BorneGUI) mySearchModel.getSearchEngine()).setSelectedTab(tabToDisplay);
			}

		} catch (Exception e) {
			// Any exception is reported in an error dialog showing its message and then logged; on
			// this path the dialog is opened from the worker thread.
			LorratecDialog.okDialog(Language.translate("Find"), e.getMessage(),
					thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);
		    LOGGER.error("Problem while finding", e);
		}

	}

	private boolean isCommunityReconcileMenuVisible(SearchPreset preset) {

		// A null preset, criterion, definition, value or text counts as no match; the inner break
		// stops at the first match, but the outer loop still scans the remaining criteria.
		boolean visible = preset != null && preset.isCommunityInbox();

		if (!visible) {
			// criteria with id 20 containing "TMCOM" also enable the menu
			for (SearchFieldCriteria criteria : mySearchModel.getFieldCriteria()) {
				if (criteria != null && criteria.getDefinition() != null
						&& criteria.getDefinition().getId() == 20) {
					for (SearchFieldValue value : criteria.getValues()) {
						if (value != null && value.getText() != null
								&& value.getText().contains("TMCOM")) {
							visible = true;
							break;
						}
					}
				}
			}
		}

		return visible;
	}

	private boolean validateFields(boolean displayBalloon) {
		// Update the display balloon
		boolean displayWarning = false;
		// Each field's balloon flag is set before it is checked; the result is true when any field
		// whose definition has a validator fails validateField, while fields with no validator
		// never raise the warning.
		for (int i = 0; i < nbFields; i++) {
			fields[i].setDisplayBalloon(displayBalloon);
			SearchCriteriaValidator validator = fields[i].getSelectedCriteriaDefinition().getValidator();
			if (isValidationBypassed()) {
				fields[i].forceValidation();
			} else {
				fields[i].validateField();
			}
			if (validator != null && !fields[i].validateField()) {
				displayWarning = true;
			}

		}
		return displayWarning;
	}

	private boolean isValidationBypassed() {
		// Validation is bypassed in demo or stress-test mode, or when the target is local or
		// mobile; the key listener skips live validation under the same rule.
		boolean isValidationByPassed = thisLorratecApplication.getBooleanProperty("demoMode", false)
				|| thisLorratecApplication.getBooleanProperty("stressTestMode", false)
				|| mySearchModel.getSearchTarget() == SearchModel.SearchTarget.TARGET_LOCAL
				|| mySearchModel.getSearchTarget() == SearchModel.SearchTarget.TARGET_MOBILE;
		return isValidationByPassed;
	}

	private void forceValidation() {
		for (int i = 0; i < nbFields; i++) {
			fields[i].forceValidation();
		}
	}

	private void updateDisplayBalloon() {
		// Update the display balloon
		for (int i = 0; i < nbFields; i++) {
			// Balloons end up on exactly the fields still invalid after validation or forced
			// validation.
			fields[i].setDisplayBalloon(!fields[i].isFieldValid());
		}
	}

	private void fireDoFind() {
		eventProducer.fireEvent(new SearchGUIEvent(this, EventType.DO_SEARCH, mySearchModel));		
	}

	/**
	 * Non-preset search extended with findMore.
	 */
	public void doFindMore() {
		// Clearing the preset makes getTabToDisplay return -1; this path fires no DO_SEARCH event,
		// runs no validation or confirmation, and searches only if the widget values were
		// accepted.
		lastPresetUsed = null;
		if (updateSearchModel(mySearchModel, null))
			mySearchModel.findMore();
	}

	public void doReset() {
		// A reset followed by filling from properties means configured defaults replace the
		// cleared state; widgets refresh before focus moves and RESET_SEARCH is fired.
		mySearchModel.reset();
		mySearchModel.fillFromProperties();
		refreshFromSearchModel();
		requestLorratecFocus();
		eventProducer.fireEvent(new SearchGUIEvent(this, EventType.RESET_SEARCH, mySearchModel));
	}

	public void doClear() {
		// Unlike doReset, no defaults are loaded from properties and no event is fired.
		mySearchModel.clear();
		refreshFromSearchModel();
		requestLorratecFocus();
	}

	/**
	 * Applies the cursor to the search components instead of the panel itself.
	 */
	public void setCursor(Cursor c) {
		// Super is never called, so the panel itself keeps its own cursor; before build nbFields
		// is -1, so the field loop does nothing and the null checks cover the other components.
		for (int i = 0; i < nbFields; i++) {
			if (fields != null) {
				fields[i].setCursor(c);
			}
		}

		if (topPanel != null) {
			topPanel.setCursor(c);
		}
		if (bottomButtonsPanel != null) {
			bottomButtonsPanel.setCursor(c);
		}
		if (searchPeriodCB != null) {
			searchPeriodCB.setCursor(c);
		}
		if (searchTarget != null) {
			searchTarget.setCursor(c);
		}

		if (matchingAny != null) {
			matchingAny.setCursor(c);
		}
		if (matchingAll != null) {
			matchingAll.setCursor(c);
		}
		if (limitButton != null) {
			limitButton.setCursor(c);
		}
		if (findButton != null) {
			findButton.setCursor(c);
		}
		if (resetButton != null) {
			resetButton.setCursor(c);
		}
	}

	public void createNewPreset() {
		// Widgets are copied into the model first, so the new preset captures what is on screen;
		// it is stored only when the dialog ends with OK.
		if (!updateSearchModel(mySearchModel, null)) {
			return;
		}
		SearchPreset newPreset = new SearchPreset(mySearchModel);
		SearchPresetDialog dlg = new SearchPresetDialog(newPreset,
					thisLorratecApplication.getReferenceFrame(), false);
		dlg.setVisible(true);
		if (dlg.isOkResult()) {
			SearchPresetManager mgr = SearchPresetManager.getPresetManager();
			mgr.addNewPreset(newPreset);
		}
	}

	public void deletePreset() {
		PresetManager.SelectPresetDialog dlg = new PresetManager.SelectPresetDialog(
				thisLorratecApplication.getReferenceFrame(), Language.translate("Delete preset"), SearchPresetManager.getPresetManager(), 0, new Condition() {
			@Override public boolean test(Object object) {
				return ((SearchPreset) object).isModifiable();
			}
		});
		dlg.setVisible(true);
		Vector selection = dlg.getSelection();
		if (dlg.isOkResult()) {
			if (selection.size() != 1) {
				throw new IllegalArgumentException("Only one preset can be selected!");
			}
			deletePreset((SearchPreset) selection.firstElement());
		}
	}

	public void deletePreset(SearchPreset preset) {
		// Confirmation shows the preset's label, and destroyInfo is called only on OK.
		if (LorratecDialog.okCancelDialog(Language.translate("Delete preset"),
				Language.translate("Delete preset") + " : " + preset.getLabel(),
				thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_WARNING)) {
			SearchPresetManager presetManager = SearchPresetManager.getPresetManager();
			presetManager.destroyInfo(preset);
		}
	}

	public void modifyPreset() {
		SearchPresetManager presetManager = SearchPresetManager.getPresetManager();
		// Same selection rules as deletePreset: modifiable presets only, exactly one on OK,
		// otherwise IllegalArgumentException.
		PresetManager.SelectPresetDialog dlg = new PresetManager.SelectPresetDialog(
				thisLorratecApplication.getReferenceFrame(), Language.translate("Modify preset"), presetManager,
				0, new Condition() {
					@Override public boolean test(Object object) {
						return ((SearchPreset) object).isModifiable();
					}
				});
		dlg.setVisible(true);
		Vector selection = dlg.getSelection();
		if (dlg.isOkResult()) {
			if (selection.size() != 1) {
				throw new IllegalArgumentException("Only one preset can be selected!");
			}
			modifyPreset((SearchPreset) selection.firstElement());
		}
	}

	void toggleAutoStartPreset(SearchPreset preset) {
		// Clearing the auto-start preset takes effect at once; setting one asks for confirmation
		// first.
		if (SearchPresetAutoStart.isAutoStartPreset(preset)) {
			SearchPresetAutoStart.clearAutoStartPreset();
		} else {
			if (LorratecDialog.okCancelDialog(Language.translate("Execute Automatically At Startup"),
					Language.translate("Execute the following preset automatically at startup: ")
							+ preset.getLabel(), thisLorratecApplication.getReferenceFrame(),
					LorratecDialog.ICON_QUESTION)) {
				SearchPresetAutoStart.setAutoStartPreset(preset);
			}
		}
	}

	public void modifyPreset(SearchPreset preset) {
		// The model is updated from the widgets with this preset recorded; on OK the preset is
		// updated from that model, which holds the on-screen criteria, and passed to the manager.
		if (!updateSearchModel(mySearchModel, preset)) {
			return;
		}
		SearchPresetDialog dlg = new SearchPresetDialog(preset,
					thisLorratecApplication.getReferenceFrame(), true);
			dlg.setVisible(true);
			if (dlg.isOkResult()) {
				preset.updateFromModel(mySearchModel);
				SearchPresetManager mgr = SearchPresetManager.getPresetManager();
				mgr.modifyPreset(preset);
			}
	}

	public boolean updateSearchModel(SearchModel searchModel) {
		// Public form that records no preset in the model.
		return updateSearchModel(searchModel, null);
	}

	/** Update the SearchModel passed in
	 * @return whether to proceed with the display and notification
	 */
	boolean updateSearchModel(SearchModel searchModel, SearchPreset preset) {
		// Two passes: values are read from every field with a non-zero definition id first, so one
		// bad value aborts with an error dialog before the model is changed at all; id 0 fields
		// leave their slot null and are skipped in both passes.
		SearchFieldValue[][] newValues = new SearchFieldValue[nbFields][];
		for (int i = 0; i < nbFields; i++) {
			SearchCriteriaDefinition definition = fields[i].getSelectedCriteriaDefinition();
			// don't bother to do anything with disabled fields
			if (definition.getId() != 0) {
				try {
					newValues[i] = fields[i].getValues();
				} catch (Exception e) {
					LorratecDialog.dialog(Language.translate("Error"), Language.translate("Incorrect value") + "\n"
							+ e.getMessage(), Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(),
							LorratecDialog.ICON_ERROR);
					return false;
				}
			}
		}

		if (searchPeriodCB != null) {
			SearchPeriodComboItem item = (SearchPeriodComboItem) searchPeriodCB.getSelectedItem();
			// When no period is selected, the search covers all times.
			searchModel.setSearchPeriod(item != null ? item.getPeriod() : SearchPeriodFactory.ALL_TIMES);
		}
		if (searchTarget != null) {
			searchModel.setSearchTarget((SearchModel.SearchTarget) searchTarget.getSelectedItem());
		}
		if (reportStatus != null) {
			searchModel.setReportStatus(reportStatus.getSelectedIndex());
		}
		if (matchingAny != null) {
			// Matching-any is stored as true only when it is selected and both radios are visible.
			searchModel.setMatchingAny(matchingAny != null && matchingAny.isSelected() && matchingAll.isVisible() && matchingAny.isVisible());
		}
		if (limitButton != null) {
			searchModel.setLimitNumberOfDocuments(limitButton.isSelected());
		}
		for (SearchOptionPanel p : searchOptions) {
			p.updateSearchModel(searchModel);
		}
		for (int i = 0; i < nbFields; i++) {
			SearchCriteriaDefinition definition = fields[i].getSelectedCriteriaDefinition();
			// don't bother to do anything with disabled fields
			// (we still want to keep the previous values for conditions which are yet disabled)
			if (definition.getId() != 0) {
				try {
					// A failure writing one field is logged, the remaining fields are still
					// written, and the method still returns true.
					searchModel.setFieldValues(i, newValues[i]);
				} catch (Throwable e) {
					LOGGER.error("Problem while updating", e);
				}
			}
		}
		// The preset, or null, is stored last, after every value.
		searchModel.setSearchPreset(preset);
		return true;
	}

	private class SearchKeyboardAdapter extends KeyAdapter {

		// Events - Keys
		public void keyPressed(KeyEvent e) {
			int keyCode = e.getKeyCode();
			int modifiers = e.getModifiers();

			// Only Enter with no modifier held starts a search; Shift+Enter or Ctrl+Enter are
			// ignored.
			switch (modifiers) {

				case (0) :
					if (keyCode == KeyEvent.VK_ENTER) performSearch();
					break;

			}
		}

		public void keyReleased(KeyEvent e) {
			// Live validation applies only to text fields, whose parent the cast requires to be a
			// SearchFieldElement; the validator is reset from the current definition on each key
			// release because the selected definition can change.
			if (e.getSource() instanceof SearchFieldText
					&& !isValidationBypassed()) {
				SearchFieldElement src = (SearchFieldElement) ((SearchFieldText) e.getSource()).getParent();
				SearchCriteriaValidator validator = src.getSelectedCriteriaDefinition().getValidator();
				SearchFieldText sft = (SearchFieldText) e.getSource();
				sft.setValidator(validator);
				sft.validateField();
			}
		}
	}

	/**
	 * Highlights the limit search checkbox when the search result was truncated.
	 */
	public void setLimitationActivated(boolean activated) {
		// The highlight needs both a truncated result and a ticked checkbox; otherwise the
		// inactive colour and the maximum-count tooltip are shown.
		if (activated && limitButton.isSelected()) {
			limitButton.setForeground(colourLimitationActive);
			limitButton.setToolTipText(toolTipLimitationActive);
		} else {
			limitButton.setForeground(colourLimitationInactive);
			limitButton.setToolTipText(toolTipLimitationInactive);
		}
	}

	/** Update any GUI components which display data from the SearchModel */
	public void reload() {
		refreshFromSearchModel();
	}

	private void onReportStatusChanged(Color fg) {
		// Text 0 of the model's report statuses is treated as the default: selecting it restores
		// fg, and any other status is drawn in the highlight colour.
		String defaultReportStatusString = mySearchModel.getTextsOfReportStatus()[0];
		if (defaultReportStatusString.equals(reportStatus.getSelectedItem())) {
			reportStatus.setForeground(fg);
		} else {
			reportStatus.setForeground(colourLimitationActive);
		}
	}

	public int getTabToDisplay() {
		// -1 means no preset was used; otherwise the preset chooses the tab.
		if (lastPresetUsed == null) {
			// no preset
			return -1;
		} else {
			return lastPresetUsed.getTabToSelect();
		}
	}

	public SearchPreset getLastPresetUsed() {
		return lastPresetUsed;
	}

	public static Border getSearchFieldBorder() {
		// A theme can supply this border; otherwise a 2 pixel light grey line is used.
		Border border = UIManager.getBorder("Lorratec.SearchField.border");
		if (border == null) {
			border = BorderFactory.createLineBorder(Color.lightGray, 2);
		}
		return border;
	}

	public static Border getSearchPanelBorder() {
		{
			// A theme can supply this border; otherwise an etched border is used.
			Border border = UIManager.getBorder("Lorratec.SearchPanel.border");
			if (border != null) {
				return border;
			}
		}
		return BorderFactory.createEtchedBorder();
	}

	private static Border getSearchOptionsBorder() {
		{
			// A theme can supply this border; otherwise a 1 pixel gray line on the left edge only
			// separates the option column.
			Border border = UIManager.getBorder("Lorratec.SearchOptions.border");
			if (border != null) {
				return border;
			}
		}
		return BorderFactory.createMatteBorder(0, 1, 0, 0, Color.gray);
	}

	public static Color getSearchBackground() {
		{
			// Never returns null: without the theme colour, light grey is used.
			Color color = UIManager.getColor("Lorratec.SearchField.background");
			if (color != null) {
				return color;
			}
		}
		return Color.lightGray;
	}

	protected Color getSearchBorderColor() {
		// Returns null when the theme does not define the key.
		return UIManager.getColor("Lorratec.Search.borderColor");
	}

	public void onDocumentSelectionChanged(List<BrowserElement> documents) {
		if (presetButtons != null) {
			// Each preset component receives the current document selection.
			for (IPresetComponent button : presetButtons) {
				button.onDocumentSelectionChanged(documents);
			}
		}
	}

	public void onSearchStatusChanged(boolean searching) {
		// Find, Remote and Reset are disabled for the duration of a search and re-enabled
		// afterwards; preset buttons are not touched.
		if (findButton != null) {
			findButton.setEnabled(!searching);
		}
		if (remoteButton != null) {
			remoteButton.setEnabled(!searching);
		}
		if (resetButton != null) {
			resetButton.setEnabled(!searching);
		}
		if (LOGGER.isDebugEnabled()) {
			String mode = searching ? "DISABLED" : "ENABLED";
			LOGGER.debug("Find/Remote/Reset buttons " + mode);
		}
	}

	public SearchModel getModel() {
		return mySearchModel;
	}

	public void reshape(int x, int y, int w, int h) {
		// After the normal reshape, the option column's minimum width follows the panel width: 150
		// below 800, 240 above 1024, linear in between; for example w = 912 gives 150 + 112 * 90 /
		// 224 = 195.
		super.reshape(x, y, w, h);
		// Make sure it doesn't get too wide
		int width = 150;
		final int resolution1 = 800;
		final int width1 = 150;
		final int resolution2 = 1024;
		final int width2 = 240;
		width = 240;
		if (w < resolution1) {
			width = width1;
		} else if (w > resolution2) {
			width = width2;
		} else {
			width = width1 + (w - resolution1) * (width2 - width1) / (resolution2 - resolution1);
		}
		searchOptionsPanel.setMinimumSize(new Dimension(width, 20));
	}

	/** Give focus to the last visible field */
	public void requestLorratecFocus() {
		// Scans backwards from the last field and focuses the first visible one on a later event;
		// with no visible field nothing happens.
		for (int i = nbFields - 1; i >= 0; i--) {
			if (fields[i] != null && fields[i].isVisible()) {
				final SearchFieldElement lastText = fields[i];
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						lastText.requestFocusOnComponent();
					}
				});
				break;
			}
		}
	}

	/**
	 * A click runs doFindMore; a popup trigger instead opens a menu of remote servers whose items
	 * toggle membership in the selected set.
	 */
	public class RemoteSearchButton extends JButton implements MouseListener {
		public RemoteSearchButton() {
			super(Language.translate("All servers"));
			this.setIcon(ImageIconManager.getInstance().retrieveIconFromName(
					"remote-preset_16.png"));
			this.setToolTipText(Language.translate("Search on all servers"));
			this.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doFindMore();	 // not from preset!
				}
			});

			this.addKeyListener(searchKeyboardAdapter);

			if(!RemoteSearchPermissionUtils.isSearchButtonRemotePermissionAllowed() && remoteButton != null){
				remoteButton.setVisible(false);
			}
						
			// Each properties event shows the remote button only if permission allows and Find is
			// visible, so it stays hidden in the simple style.
			thisLorratecApplication.getProperties().addEventListener(new IEventListener() {
				@Override public void eventReceived(Event e) {
					if (e instanceof LorratecProperties.LorratecPropertiesEvent && remoteButton != null) {
						remoteButton.setVisible(RemoteSearchPermissionUtils.isSearchButtonRemotePermissionAllowed() && findButton.isVisible());
					}
				}
			});
			addMouseListener(this);
		}

		public void mouseClicked(MouseEvent e) {
			onPopup(e);
		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
		}

		public void mousePressed(MouseEvent e) {
			onPopup(e);
		}

		/**
		 * Called from clicked, pressed and released because platforms differ in which mouse event
		 * is the popup trigger.
		 */
		private void onPopup(MouseEvent e) {
			if (!e.isPopupTrigger())
				return;
			final DMManager dmManager = DMManager.getBrowserDMManager();
			if (dmManager == null || dmManager.getMomo() == null)
				return;
			// The offered servers come from one property and the ticked ones from another; with no
			// DMManager, no momo or a null server list, no menu is shown.
			List<RemoteSearchServerInfo> remoteSearchServers = dmManager.getMomo().getRemoteSearchServersList().getSelectedSearchServers(
					RemoteSearchServersClientList.getRemoteSearchServersPropertyValue(), false);
			final List<RemoteSearchServerInfo> selectedServers = dmManager.getMomo().getRemoteSearchServersList().getSelectedSearchServers(
					RemoteSearchServersClientList.getSelectedRemoteSearchServersPropertyValue(), false);
			if (remoteSearchServers != null) {
				JPopupMenu menu = new JPopupMenu(Language.translate("Select remote search servers"));
				for (final RemoteSearchServerInfo remoteSearchServerInfo : remoteSearchServers) {
					final JRadioButtonMenuItem item = new JRadioButtonMenuItem(remoteSearchServerInfo.getName());
					menu.add(item);
					item.setSelected(selectedServers.contains(remoteSearchServerInfo));
					item.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							// Each toggle starts from the selection captured when the menu opened,
							// adds or removes its server without duplicates, and writes the whole
							// list back.
							List<RemoteSearchServerInfo> newSelected = new ArrayList<RemoteSearchServerInfo>(selectedServers);
							if (item.isSelected()) {
								VectorUtilities.addElementUnique(newSelected, remoteSearchServerInfo);
							} else {
								newSelected.remove(remoteSearchServerInfo);
							}
							dmManager.getMomo().getRemoteSearchServersList().setSelected(newSelected);
						}
					});
				}
				menu.show(this, e.getX(), e.getY());
			}
		}

		public void mouseReleased(MouseEvent e) {
			onPopup(e);
		}
	}

	public void addListener(IEventListener listener) {
		eventProducer.addEventListener(listener);
	}

	public void removeListener(IEventListener listener) {
		eventProducer.removeEventListener(listener);
	}

	void fireCloseSearchMode() {
		eventProducer.fireEvent(new SearchGUIEvent(this, EventType.CLOSE_SEARCH, mySearchModel));
	}

	/**
	 * Before build the panel is only recorded and rendered later by buildTheGUI; after build it is
	 * rendered at once, and refresh and update include it either way.
	 */
	public void addSearchOption(SearchOptionPanel optionPanel) {
		searchOptions.add(optionPanel);
		if (optionContainer != null) {
			optionContainer.add(optionPanel.buildComponent(getSearchOptionsBorder()));
		}
	}

	public void addExtraButton(JComponent button) {
		// Recorded so that later preset rebuilds re-append it, and added at once when the presets
		// panel already exists.
		extraButtons.add(button);
		if (presetsPanel != null) {
			presetsPanel.add(button);
		}
	}

	public void setCloseButtonVisible(boolean visible) {
		// Stored first so that a later switch to the advanced style honours it even if the close
		// button does not exist yet.
		this.closeButtonVisible = visible;
		if (closeButton != null) {
			closeButton.setVisible(visible);
		}
	}

	public int getFontSize() {
		return fontSize;
	}

	@Override
	public void addNotify() {
		super.addNotify();
		// The unread-counter worker is created and started on the first addNotify only; later
		// re-attachments reuse it.
		if (newMessageCheckWorker == null) {
			newMessageCheckWorker = new SearchPresetUnreadCounterCheckWorker(mySearchModel.getSearchEngine());
			newMessageCheckWorker.start();
		}
	}

	/**
	 * Initialised with the other instance fields before the constructor body runs, despite being
	 * declared here.
	 */
	private DefaultEventProducer eventProducer = new DefaultEventProducer();

	/**
	 * Contract for plug-in option panels: buildComponent receives the options border,
	 * refreshFromSearchModel copies model to widgets, and updateSearchModel copies widgets to
	 * model during this panel's update.
	 */
	public interface SearchOptionPanel {
		public Component buildComponent(Border b);

		public void refreshFromSearchModel(SearchModel model);

		public void updateSearchModel(SearchModel model);
	}

	public IEventProducer getEventProducer() {
		return eventProducer;
	}

	/**
	 * Returns the live array, so callers see the elements this panel uses.
	 */
	public SearchFieldElement[] getSearchFieldElement() {
		return fields;
	}

	/**
	 * Returns the live list, which is cleared and refilled on each preset reload.
	 */
	public List<IPresetComponent> getPresetButtons() {
		return presetButtons;
	}

	public JPanel getPresetsPanel() {
		return presetsPanel;
	}

	public FlatComboBox getSearchPeriod() {
		return searchPeriodCB;
	}

	public FlatComboBox getSearchTarget() {
		return searchTarget;
	}

	public FlatComboBox getReportStatus() {
		return reportStatus;
	}

	public JCheckBox getLimitButton() {
		return limitButton;
	}
}
