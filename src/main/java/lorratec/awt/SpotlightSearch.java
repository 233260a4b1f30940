/*
 * Builds a compact search panel: a text field whose option menu holds criteria check items, a
 * result-limit toggle, optional remote-server check items and a display-view radio group, with a
 * search button beside it. Each menu choice is saved as an application property and read back to
 * set the check states, so the stored properties decide what is checked and the items are
 * re-synced from them after every click. Enter or the button goes through actionPerformed to
 * doFind. doFind validates the text against a minimum-length validator built from the checked
 * criteria, then, off the event thread, fills the shared SearchModel, notifies listeners with a
 * SpotlightSearchEvent and runs the search. Typing only re-colors the field; the error balloon
 * opens only after a failed search attempt.
 */
package lorratec.awt;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.slf4j.Logger;

import lorratec.awt.balloontip.BalloonTip;
import lorratec.awt.balloontip.styles.BalloonTipStyle;
import lorratec.awt.balloontip.styles.RoundedBalloonStyle;
import lorratec.awt.search.SearchFieldText;
import lorratec.awt.search.SearchGUI;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.gui.enums.BrowserTab;
import lorratec.generic.PropertiesChangeListener;
import lorratec.generic.SearchCriteriaDefinition;
import lorratec.generic.SearchCriteriaDictionary;
import lorratec.generic.SearchCriteriaValidator;
import lorratec.generic.SearchFieldValue;
import lorratec.generic.SearchModel;
import lorratec.generic.searchperiod.SearchPeriodFactory;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.RemoteSearchServersClientList;
import lorratec.momo.momo;
import lorratec.service.RemoteSearchServerInfo;
import lorratec.util.Language;
import lorratec.util.RemoteSearchPermissionUtils;
import lorratec.util.LorratecDialog;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

/**
 * Spotlight search panel: an ExtendedTextField with an option menu of search criteria, parameters,
 * remote servers and display views, followed by a search button.
 */
public class SpotlightSearch extends JPanel implements ActionListener {

	/**
	 * Key of the semicolon-separated criterion names offered in the menu; the listener registered
	 * in init rebuilds the whole menu when it changes.
	 */
	private static final String SPOTLIGHT_SEARCH_CRITERIA_PROPERTY = "spotlightSearchCriteria";

	/**
	 * Key of the checked subset of criterion names; the listener registered in init re-syncs the
	 * check states when it changes.
	 */
	private static final String SPOTLIGHT_SEARCH_CRITERIA_SELECTION_PROPERTY = "spotlightSearchCriteriaSelection";

	/**
	 * Key of the saved remote server logins, separated by semicolons.
	 */
	private static final String SPOTLIGHT_SEARCH_SERVER_SELECTION_PROPERTY = "spotlightSearchServerSelection";

	private static final String SPOTLIGHT_SEARCH_LIMITATION = "spotlightLimitationSearch";

	/**
	 * Stored value is the int value of a BrowserTab, written by the display-view radio items.
	 */
	public static final String SPOTLIGHT_SEARCH_DISPLAY_VIEW = "spotlightDisplayView";

	public static final boolean SPOTLIGHT_SEARCH_DEFAULT_LIMITATION = true;

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	private static final long serialVersionUID = 1L;

	private static final int FIELD_SIZE = 15;

	private static final String SEARCH_CRITERIA_KEY = "SEARCH_CRITERIA";
	private static final String SEARCH_SERVER_KEY = "SEARCH_SERVER";

	/**
	 * Built once when the class initializes, by joining the default parameter names of dictionary
	 * definitions 2, 40, 1 and 5 with ';'. It serves as the fallback both for the offered criteria
	 * and for their initial selection.
	 */
	private static final String DEFAULT_SEARCH_CRITERIA = SearchCriteriaDictionary.getInstance()
			.getCriteriaDefinition(2).getDefaultParameterName()
			+ ";"
			+ SearchCriteriaDictionary.getInstance()
					.getCriteriaDefinition(40).getDefaultParameterName()
			+ ";"
			+ SearchCriteriaDictionary.getInstance()
					.getCriteriaDefinition(1).getDefaultParameterName()
			+ ";"
			+ SearchCriteriaDictionary.getInstance()
					.getCriteriaDefinition(5).getDefaultParameterName();

	private static final String DEFAULT_SEARCH_SERVERS = "";

	/**
	 * Saved when no server is checked. It matches no login, so on the next sync every server reads
	 * as unchecked while the property still counts as defined.
	 */
	private static final String EMPTY_SEARCH_SERVERS = "<EMPTY>";

	private ExtendedTextField searchField;

	private JButton searchButton;

	private SearchModel searchModel;

	/**
	 * Mirrors the saved limit flag; the check item's listener flips it instead of reading the
	 * item's own state.
	 */
	private boolean limitedSearch = true;

	/**
	 * Both lists are emptied and refilled on each menu build; each item carries its definition or
	 * server info under SEARCH_CRITERIA_KEY or SEARCH_SERVER_KEY.
	 */
	private List<JCheckBoxMenuItem> searchCriteriaCbList = new ArrayList<JCheckBoxMenuItem>();
	private List<JCheckBoxMenuItem> searchServerCbList = new ArrayList<JCheckBoxMenuItem>();

	private DefaultEventProducer eventProducer = new DefaultEventProducer();
	/**
	 * Replaced by buildValidator each time the criteria selection is re-synced, and once more at
	 * the end of init.
	 */
	private SearchCriteriaValidator.MinLengthAggregateValidator validator;
	/**
	 * The balloon last shown; displayBalloon closes it before deciding whether to open a new one.
	 */
	private BalloonTip balloon;

	/**
	 * A spotlight search event
	 */
	public static class SpotlightSearchEvent extends Event<SpotlightSearch> {

		private static final long serialVersionUID = 1L;
		/**
		 * This is the same model instance that doFind runs find on, so listeners see the fields
		 * already filled for this search.
		 */
		SearchModel searchModel;

		public SpotlightSearchEvent(SpotlightSearch source, SearchModel searchModel) {
			super(source);
			this.searchModel = searchModel;
		}

		public SearchModel getSearchModel() {
			return searchModel;
		}
	}

	/**
	 * Builds a spotlight search field for the given search model
	 */
	public SpotlightSearch(SearchModel searchModel) {
		// Must be set before init, which pushes the saved limit flag into the model while building
		// the menu.
		this.searchModel = searchModel;
		init();
	}

	private void init() {

		BorderLayout layout = new BorderLayout();
		setLayout(layout);
		setOpaque(false);

		searchField = new ExtendedTextField(FIELD_SIZE);

		searchField.setShowOptionMenu(true);

		searchField.addActionListener(this);

		// Every edit revalidates and re-colors the field. A balloon is closed once the text
		// becomes valid, but it is never opened from here.
		searchField.getTextField().getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void removeUpdate(DocumentEvent e) {
				updateField();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				updateField();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				updateField();
			}

			void updateField() {
				if (validateField()) {
					displayBalloon(false);
				}
			}

		});

		// Clearing the text revalidates it so the colors reset; this listener also hides the clear
		// button.
		searchField.addClearListener(new ExtendedTextField.ClearListener() {

			@Override
			public void onClear(ExtendedTextField textField) {
				validateField();
			}

			@Override
			public boolean isClearButtonVisible() {
				return false;
			}

		});

		// The menu is built before the size constraints below, which read the preferred size.
		buildSearchOptionMenu(searchField);

		add(BorderLayout.CENTER, searchField);
		// Caps the height at the preferred height so the panel is not stretched vertically; the
		// minimum width is half the preferred width.
		setMaximumSize(new Dimension(getMaximumSize().width, getPreferredSize().height));
		setMinimumSize(new Dimension(getPreferredSize().width / 2, getPreferredSize().height));

		searchButton = new TinyButton();
		searchButton.setIcon(ImageIconManager.getInstance().retrieveIconFromName("search_16.png"));
		searchButton.setRolloverEnabled(true);
		searchButton.setToolTipText(Language.translate("Search"));
		searchButton.setOpaque(false);
		searchButton.addActionListener(this);

		add(BorderLayout.EAST, searchButton);

		// Re-syncs the check states whenever the saved selection property changes.
		PropertiesChangeListener propertiesChangeListener = new PropertiesChangeListener(
				Collections.singletonList(SPOTLIGHT_SEARCH_CRITERIA_SELECTION_PROPERTY));
		IEventListener eventListener = new IEventListener() {
			@Override
			public void eventReceived(Event event) {
				updateSelectedCriteria();
			}
		};
		propertiesChangeListener.addEventListener(eventListener);

		// Rebuilds the whole option menu when the list of offered criteria changes.
		propertiesChangeListener = new PropertiesChangeListener(Collections.singletonList(SPOTLIGHT_SEARCH_CRITERIA_PROPERTY));
		eventListener = new IEventListener() {
			@Override
			public void eventReceived(Event event) {
				buildSearchOptionMenu(searchField);
			}
		};
		propertiesChangeListener.addEventListener(eventListener);
		
		// Only when the reference browser is a BorneGUI: its DO_SEARCH event clears the typed
		// text, and its RESET_SEARCH event also resets the model.
		if(ViewerManager.getReferenceBrowser() instanceof BorneGUI) {
			
			((BorneGUI) ViewerManager.getReferenceBrowser()).getSearchGui().getEventProducer().addEventListener(new IEventListener() {
				
				@Override
				public void eventReceived(Event event) {
					if(event instanceof SearchGUI.SearchGUIEvent) {
						SearchGUI.SearchGUIEvent sge = (SearchGUI.SearchGUIEvent) event;
						
						switch (sge.getEventType()) {
						case DO_SEARCH:
							resetSearchField();
							break;
							
						case RESET_SEARCH:
							resetSpotlightSearch();
							break;
							default:
								break;						
						}
					}
				}
			});
		}
		
		// Rebuilt here as well, so a validator exists even when no criterion name was offered and
		// updateSelectedCriteria never ran.
		buildValidator();
	}

	/**
	 * Shared by the text field's action and the search button. With no criterion checked, an error
	 * dialog is shown and nothing is searched.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {

		// check if at least one search criteria is selected.
		boolean foundCriteria = false;
		for (JCheckBoxMenuItem cb : searchCriteriaCbList) {
			if (cb.isSelected()) {
				foundCriteria = true;
				break;
			}
		}

		if (foundCriteria) {
			doFind();
		} else {
			LorratecDialog.okDialog(Language.translate("Search Errors"), Language
					.translate("Please select at least one search criteria"), thisLorratecApplication.getReferenceFrame(),
					LorratecDialog.ICON_ERROR);
		}

	}

	public void addListener(IEventListener listener) {
		eventProducer.addEventListener(listener);
	}

	/**
	 * Validation runs first on the calling thread, so colors and balloon update there. On the
	 * event thread the method then calls itself again in a SwingWorker; that second call validates
	 * again and takes the search branch.
	 */
	private void doFind() {

		if (!validateField()) {
			displayBalloon(true);

			return;
		}

		if (SwingUtilities.isEventDispatchThread()) {
			SwingWorker sw = new SwingWorker() {
				@Override
				public Object construct() {
					doFind();
					return null;
				}
			};
			sw.start();
		} else {
			// Null or empty text ends the search silently.
			if (searchField.getText() != null && !searchField.getText().isEmpty()) {
				try {
					searchModel.setSpotlightSearch(true);
					updateSearchModel(searchModel, searchField.getText().trim());
					// The event is fired before find, so listeners act on the filled model before
					// the search starts.
					eventProducer.fireEvent(new SpotlightSearchEvent(this, searchModel));
					searchModel.find(null);
				} catch (IllegalArgumentException e) {
					LOGGER.error(e.getMessage(), e);
					LorratecDialog.okDialog(Language.translate("Find"), e.getMessage(),
							thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);
				}
			}
		}
	}

	/**
	 * Collects checked criteria and checked server logins in menu order, then writes one field per
	 * criterion, each holding the text with '*' appended. For example, "dup" with criteria A and C
	 * checked gives two fields, A = "dup*" and C = "dup*", matched with OR over all periods on the
	 * server.
	 */
	private void updateSearchModel(SearchModel searchModel, String searchInfo) {
		// get selected criteria
		List<SearchCriteriaDefinition> criteriaList = new ArrayList<SearchCriteriaDefinition>();
		for (JCheckBoxMenuItem cb : searchCriteriaCbList) {
			if (cb != null) {
				if (cb.isSelected()) {
					SearchCriteriaDefinition scdef = (SearchCriteriaDefinition) cb.getClientProperty(SEARCH_CRITERIA_KEY);
					if (scdef != null) {
						criteriaList.add(scdef);
					}
				}
			}
		}

		// get selected servers
		List<String> selectedServers = new ArrayList<String>();
		for (JCheckBoxMenuItem cb : searchServerCbList) {
			if (cb != null) {
				if (cb.isSelected()) {
					RemoteSearchServerInfo rssi = (RemoteSearchServerInfo) cb.getClientProperty(SEARCH_SERVER_KEY);
					if (rssi != null) {
						selectedServers.add(rssi.getLogin());
					}
				}
			}
		}

		// The server list is replaced on every call, so unchecking every server leaves an empty
		// list.
		searchModel.setRemoteServerList(selectedServers);
		searchModel.setNbFields(criteriaList.size());
		for (int i = 0; i < criteriaList.size(); i++) {
			SearchCriteriaDefinition scdef = criteriaList.get(i);
			searchModel.setField(i, scdef.getId());

			SearchFieldValue[] values = new SearchFieldValue[1];
			values[0] = new SearchFieldValue(searchInfo + "*");
			searchModel.setFieldValues(i, values);
		}
		searchModel.setMatchingAny(true);
		searchModel.setSearchPeriod(SearchPeriodFactory.ALL_TIMES);
		searchModel.setSearchTarget(SearchModel.SearchTarget.TARGET_SERVER);
	}

	/**
	 * Clears the options and both item lists before refilling them, so repeated builds never
	 * duplicate items. Sections come in a fixed order: criteria, parameters, remote servers when
	 * available, then display views.
	 */
	private void buildSearchOptionMenu(ExtendedTextField searchField) {

		List<String> searchCriteria = thisLorratecApplication.getListProperty(SPOTLIGHT_SEARCH_CRITERIA_PROPERTY, ";",
				DEFAULT_SEARCH_CRITERIA);

		searchField.clearOptions();
		searchCriteriaCbList.clear();
		searchServerCbList.clear();

		addNewSection(Language.translate("Search criteria"), "search_16.png", false, searchField);
		for (String criteria : searchCriteria) {
			addSearchCriteria(searchField, criteria);
		}

		searchField.addOption(new JSeparator());

		// parameter section
		addNewSection(Language.translate("Parameters"), "gear.png", true, searchField);

		// parameter section : search limitation
		addSearchLimitation();

		// The remote section appears only with permission, a browser DMManager and at least one
		// selected server.
		if (RemoteSearchPermissionUtils.isSpotlightSearchRemotePermissionAllowed()) {
			List<RemoteSearchServerInfo> remoteSearchServers = null;
			momo mm = getMomoFromDmManager();
			if (mm != null) {
				remoteSearchServers = mm.getRemoteSearchServersList().getSelectedSearchServers(
						RemoteSearchServersClientList.getRemoteSearchServersPropertyValue(), false);
			}

			if (remoteSearchServers != null && !remoteSearchServers.isEmpty()) {
				// separation between parameters and remote servers
				searchField.addOption(new JSeparator());

				// remote search servers section
				addNewSection(Language.translate("Remote servers"), "server.png", true, searchField);

				for (RemoteSearchServerInfo serverInfo : remoteSearchServers) {
					addSearchServer(searchField, serverInfo);
				}
			}
		}
		// separation between previous entity and display tab
		addDisplayTabs();
	}

	/**
	 * Returns null when there is no browser DMManager, which hides the remote server section.
	 */
	private momo getMomoFromDmManager() {
		DMManager dmManager = DMManager.getBrowserDMManager();
		return (dmManager != null) ? dmManager.getMomo() : null;
	}

	/**
	 * An optional separator comes before the bold title label, and the title is passed through
	 * translation again. A found icon is scaled to 16x16; a missing icon leaves the label without
	 * one.
	 */
	private void addNewSection(String title, String icon, boolean addSeparator, ExtendedTextField searchField) {
		if (addSeparator) {
			searchField.addOption(new JSeparator());
		}
		JLabel label = new JLabel("<html><b>" + Language.translate(title) + ":");
		label.setOpaque(true);
		ImageIcon image = ImageIconManager.getInstance().retrieveIconFromName(icon);

		if (image != null) {
			Image img = image.getImage();
			Image newImg = img.getScaledInstance(16, 16, java.awt.Image.SCALE_SMOOTH);
			image = new ImageIcon(newImg);
			label.setIcon(image);
		}
		searchField.addOption(label);
	}

	private void addSearchLimitation() {
		JCheckBoxMenuItem limitSearch = new JCheckBoxMenuItem(Language.translate("Limit search"));
		initialize(limitSearch);
		searchField.addOption(limitSearch);
	}

	/**
	 * Loads the saved flag into the field, the model and the item. Each click flips the field,
	 * saves it, then pushes it to the model.
	 */
	private void initialize(JCheckBoxMenuItem limitSearch) {

		limitedSearch = thisLorratecApplication.getBooleanProperty(SPOTLIGHT_SEARCH_LIMITATION,
				SPOTLIGHT_SEARCH_DEFAULT_LIMITATION);
		searchModel.setLimitNumberOfDocuments(limitedSearch);
		limitSearch.setSelected(limitedSearch);

		limitSearch.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				switchLimit();

				searchModel.setLimitNumberOfDocuments(limitedSearch);
			}
		});
	}

	/**
	 * Persists the flipped value at once, so the next menu build starts from it.
	 */
	private void switchLimit() {
		limitedSearch = !limitedSearch;
		thisLorratecApplication.setBooleanProperty(SPOTLIGHT_SEARCH_LIMITATION, limitedSearch);
		thisLorratecApplication.saveThisUserParameter(thisLorratecApplication.getReferenceFrame(), SPOTLIGHT_SEARCH_LIMITATION);
	}

	/**
	 * The four radio items share one ButtonGroup, so at most one view is selected.
	 */
	private void addDisplayTabs() {

		addNewSection(Language.translate("Display the result in") + ": ", "2d_16.png", true, searchField);

		ButtonGroup group = new ButtonGroup();
		addDisplayTab(Language.translate("the default view"), BrowserTab.NONE, group);
		addDisplayTab(Language.translate("the 'Patients' view"), BrowserTab.PATIENTS, group);
		addDisplayTab(Language.translate("the 'Studies' view"), BrowserTab.EXAMS, group);
		addDisplayTab(Language.translate("the 'Series' view"), BrowserTab.SERIES, group);
	}

	private void addDisplayTab(String text, final BrowserTab tab, final ButtonGroup group) {
		JRadioButtonMenuItem item = new JRadioButtonMenuItem(text);
		// Checked when the saved int equals this tab's value. With no saved value, NONE's value is
		// used, so the default view is checked.
		item.setSelected(thisLorratecApplication.getIntProperty(SPOTLIGHT_SEARCH_DISPLAY_VIEW, BrowserTab.NONE.getValue())
				== tab.getValue());
		item.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Stored as the string of the int, which getIntProperty reads back when the menu
				// is built.
				thisLorratecApplication.setProperty(SPOTLIGHT_SEARCH_DISPLAY_VIEW, String.valueOf(tab.getValue()));
				thisLorratecApplication.saveThisUserParameter(thisLorratecApplication.getReferenceFrame(),
						SPOTLIGHT_SEARCH_DISPLAY_VIEW);
			}
		});
		group.add(item);
		searchField.addOption(item);
	}

	/**
	 * Each click saves the whole server selection first and then re-syncs every item from it. The
	 * sync also runs as each item is added, so the items added so far take their saved state.
	 */
	private void addSearchServer(ExtendedTextField searchField, RemoteSearchServerInfo serverInfo) {
		JCheckBoxMenuItem cb = new JCheckBoxMenuItem(serverInfo.getName());

		cb.putClientProperty(SEARCH_SERVER_KEY, serverInfo);

		cb.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				saveSearchServerSelection();
				updateSelectedServers();
			}
		});
		searchServerCbList.add(cb);
		searchField.addOption(cb);
		updateSelectedServers();
	}

	/**
	 * Names unknown to the dictionary add no item, but the sync still runs and rebuilds the
	 * validator.
	 */
	private void addSearchCriteria(ExtendedTextField searchField, String searchCriteriaName) {

		SearchCriteriaDefinition cd = SearchCriteriaDictionary.getInstance().getCriteriaDefinition(searchCriteriaName);
		if (cd != null) {

			JCheckBoxMenuItem cb = new JCheckBoxMenuItem(cd.getText());
			cb.putClientProperty(SEARCH_CRITERIA_KEY, cd);
			cb.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					notAllowedSearchOnDoubleIds();
					saveSearchCriteriaSelection();
					updateSelectedCriteria();
				}
			});

			searchCriteriaCbList.add(cb);
			searchField.addOption(cb);
		}
		updateSelectedCriteria();
	}

	/**
	 * Checks each item whose default parameter name is an exact entry in the saved list and
	 * unchecks the others. For example, a saved "a;c" with items a, b and c checks a and c and
	 * sets the tooltip to "Search on A, C".
	 */
	private void updateSelectedCriteria() {
		// read saved search fields selection
		List<String> searchCriteriaSelection = thisLorratecApplication.getListProperty(
				SPOTLIGHT_SEARCH_CRITERIA_SELECTION_PROPERTY, ";", DEFAULT_SEARCH_CRITERIA);

		// also modify tooltip message
		StringBuilder sb = new StringBuilder();
		sb.append(Language.translate("Search on") + " ");
		boolean first = true;

		for (JCheckBoxMenuItem cb : searchCriteriaCbList) {
			SearchCriteriaDefinition cdef = (SearchCriteriaDefinition) cb.getClientProperty(SEARCH_CRITERIA_KEY);
			if (cdef != null) {
				if (searchCriteriaSelection.contains(cdef.getDefaultParameterName())) {
					cb.setSelected(true);
					if (!first) {
						sb.append(", ");
					}
					sb.append(cdef.getText());
					first = false;
				} else {
					cb.setSelected(false);
				}
			}
		}

		// A saved list with no entries gives the tooltip "Search on all fields".
		if (searchCriteriaSelection.isEmpty()) {
			sb.append(Language.translate("all fields"));
		}

		searchField.setToolTipText(sb.toString());
		buildValidator();
	}

	/**
	 * An item is unchecked only when the property is defined and its login is absent. So with no
	 * saved property, every server starts checked.
	 */
	private void updateSelectedServers() {
		// read saved search servers selection
		List<String> searchServerSelection = thisLorratecApplication.getListProperty(
				SPOTLIGHT_SEARCH_SERVER_SELECTION_PROPERTY, ";", DEFAULT_SEARCH_SERVERS);

		for (JCheckBoxMenuItem cb : searchServerCbList) {
			RemoteSearchServerInfo rssi = (RemoteSearchServerInfo) cb.getClientProperty(SEARCH_SERVER_KEY);
			if (rssi != null) {
				if (!(searchServerSelection.contains(rssi.getLogin()))
						&& thisLorratecApplication.isPropertyDefined(SPOTLIGHT_SEARCH_SERVER_SELECTION_PROPERTY)) {
					cb.setSelected(false);
				} else {
					cb.setSelected(true);
				}
			}
		}
	}

	/*
	 * Search with ID Other and ID can't be selected together. If this is the case we remove one of them
	 */
	private void notAllowedSearchOnDoubleIds() {

		SearchCriteriaDefinition defOthId = SearchCriteriaDictionary.getInstance()
				.getCriteriaDefinition(40);

		SearchCriteriaDefinition defId = SearchCriteriaDictionary.getInstance().getCriteriaDefinition(
				2);

		// Finds the offered items whose display text equals that of definitions 40 and 2; the
		// result is null when that criterion is not in the menu. The cast expects every criteria
		// item to carry a definition.
		JCheckBoxMenuItem jBoxOthId = searchCriteriaCbList.stream()
				.filter(cbox -> ((SearchCriteriaDefinition) cbox.getClientProperty(SEARCH_CRITERIA_KEY)).getText().equals(
						defOthId.getText())).findFirst().orElse(null);

		JCheckBoxMenuItem jBoxId = searchCriteriaCbList.stream()
				.filter(cbox -> ((SearchCriteriaDefinition) cbox.getClientProperty(SEARCH_CRITERIA_KEY)).getText().equals(
						defId.getText())).findFirst().orElse(null);

		// Runs before the new selection is saved, so the property still holds the old choice. The
		// criterion found in it is unchecked, checking definition 40 first, which lets the newly
		// clicked one win.
		if ((jBoxId != null && jBoxOthId != null) && (jBoxId.isSelected() && jBoxOthId.isSelected())) {
			String oldSelectedProp = thisLorratecApplication
					.getProperties(SPOTLIGHT_SEARCH_CRITERIA_SELECTION_PROPERTY);

			if (oldSelectedProp.contains(defOthId.getDefaultParameterName())) {
				jBoxOthId.setSelected(false);
			} else if (oldSelectedProp.contains(defId.getDefaultParameterName())) {
				jBoxId.setSelected(false);
			}

		}
	}

	/**
	 * Joins the checked default parameter names with ';' in menu order and saves them immediately.
	 */
	private void saveSearchCriteriaSelection() {
		// save search fields selection
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (JCheckBoxMenuItem cb : searchCriteriaCbList) {
			SearchCriteriaDefinition cdef = (SearchCriteriaDefinition) cb.getClientProperty(SEARCH_CRITERIA_KEY);
			if (cdef != null) {
				if (cb.isSelected()) {
					if (!first) {
						sb.append(";");
					}
					sb.append(cdef.getDefaultParameterName());
					first = false;
				}
			}
		}
		thisLorratecApplication.setProperty(SPOTLIGHT_SEARCH_CRITERIA_SELECTION_PROPERTY, sb.toString());

		thisLorratecApplication.saveThisUserParameter(thisLorratecApplication.getReferenceFrame(),
				SPOTLIGHT_SEARCH_CRITERIA_SELECTION_PROPERTY);
	}

	private void saveSearchServerSelection() {
		// save search servers selection
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (JCheckBoxMenuItem cb : searchServerCbList) {
			RemoteSearchServerInfo rssi = (RemoteSearchServerInfo) cb.getClientProperty(SEARCH_SERVER_KEY);
			if (rssi != null) {
				if (cb.isSelected()) {
					if (!first) {
						sb.append(";");
					}
					sb.append(rssi.getLogin());
					first = false;
				}
			}
		}
		// No checked server stores the marker instead, so the property stays defined and the sync
		// unchecks every server.
		if (sb.toString() != null && sb.toString().isEmpty()) {
			sb.append(EMPTY_SEARCH_SERVERS);
		}
		thisLorratecApplication.setProperty(SPOTLIGHT_SEARCH_SERVER_SELECTION_PROPERTY, sb.toString());

		thisLorratecApplication.saveThisUserParameter(thisLorratecApplication.getReferenceFrame(),
				SPOTLIGHT_SEARCH_SERVER_SELECTION_PROPERTY);

	}

	/**
	 * Regenerates the list of search options
	 */
	public void rebuildSearchOptions() {

		// On the event thread the rebuild runs on a new thread. On any other thread run() executes
		// it synchronously on the caller.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				buildSearchOptionMenu(searchField);
			}
		});
		if (SwingUtilities.isEventDispatchThread()) {
			t.start();
		} else {
			t.run();
		}
	}

	/**
	 * Checked criteria in menu order; items without a definition are skipped.
	 */
	private List<SearchCriteriaDefinition> getAllActiveCriterias() {
		List<SearchCriteriaDefinition> criteriaList = new ArrayList<SearchCriteriaDefinition>();
		for (JCheckBoxMenuItem cb : searchCriteriaCbList) {
			if (cb.isSelected()) {
				SearchCriteriaDefinition scd = (SearchCriteriaDefinition) cb.getClientProperty(SEARCH_CRITERIA_KEY);
				if (scd != null) {
					criteriaList.add(scd);
				}
			}
		}
		return criteriaList;
	}

	/**
	 * Each checked definition's validator is cast to a MinLengthValidator, and all of them are
	 * combined into one aggregate.
	 */
	private void buildValidator() {
		// Build minLengthValidators from all checked criterias
		List<SearchCriteriaValidator.MinLengthValidator> minLengthValidators = new ArrayList<>();
		for (SearchCriteriaDefinition cri : getAllActiveCriterias()) {
			minLengthValidators.add((SearchCriteriaValidator.MinLengthValidator) cri.getValidator());
		}
		validator = new SearchCriteriaValidator.MinLengthAggregateValidator(minLengthValidators);
	}

	private void resetSpotlightSearch() {
		searchModel.reset();
		resetSearchField();
	}
	
	/**
	 * Only the text is cleared; the model keeps its fields until resetSpotlightSearch also resets
	 * it.
	 */
	private void resetSearchField() {
		
		searchField.textField.setText("");
	}

	/**
	 * Also rewrites the model's fields with the untrimmed text each time it is called. In demo or
	 * stress-test mode it returns true without re-coloring the field.
	 */
	private boolean validateField() {

		updateSearchModel(searchModel, searchField.getText());

		if (thisLorratecApplication.getBooleanProperty("demoMode", false)
				|| thisLorratecApplication.getBooleanProperty("stressTestMode", false)) {
			return true;
		}

		boolean result = validator.validate(new SearchFieldValue(searchField.getText()));
		java.awt.Color bgColor;
		java.awt.Color fgColor;
		if (result == false) {
			bgColor = SearchFieldText.INVALID_BACKGROUND_COLOR;
			fgColor = SearchFieldText.INVALID_FOREGROUND_COLOR;
		} else {
			bgColor = SearchFieldText.NORMAL_BACKGROUND_COLOR;
			fgColor = SearchFieldText.NORMAL_FOREGROUND_COLOR;
		}

		searchField.setBackground(bgColor);
		searchField.setForeground(fgColor);
		return result;
	}

	/**
	 * Any open balloon is always closed first. A new one opens only when display is true and the
	 * validator reports invalid, and it shows the validator's message in the invalid colors.
	 */
	private void displayBalloon(boolean display) {

		if (balloon != null) {
			balloon.closeBalloon();
		}

		if (validator != null && !validator.isValid() && display) {
			searchField.validate();

			BalloonTipStyle style = new RoundedBalloonStyle(7, 7, SearchFieldText.INVALID_BACKGROUND_COLOR,
					SearchFieldText.INVALID_FOREGROUND_COLOR);

			JLabel label = new JLabel(validator.getMessage());
			label.setForeground(SearchFieldText.INVALID_FOREGROUND_COLOR);

			balloon = new BalloonTip(searchField, label, style, true);
		}

	}

}
