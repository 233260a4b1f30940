/*
 * Builds a Swing options page for browser search defaults: a limit on returned documents, the
 * default search period, target, report status, five default search fields, and the allowed remote
 * search servers. The constructor only creates a scrollable wrapper. buildThePanel must run before
 * any control exists: it reads each default from the application properties, keeps some in the
 * "original" fields, and sizes each section from its text. saveTheParamsIntoProperties writes the
 * controls back through thisLorratecApplication and SearchModelProperties, adding each property
 * name it handles to userParameters. The nested SearchServersOptionsPanel and
 * RemoteSearchServerButton are public and static, so other option screens can reuse the server
 * checkbox list.
 */
package lorratec.awt;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;

import lorratec.awt.search.SearchPeriodConfiguration;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.tmr;
import lorratec.generic.SearchCriteriaDefinition;
import lorratec.generic.SearchCriteriaDictionary;
import lorratec.generic.SearchModel;
import lorratec.generic.SearchModelProperties;
import lorratec.generic.searchperiod.SearchPeriod;
import lorratec.generic.searchperiod.SearchPeriodComboItem;
import lorratec.generic.searchperiod.SearchPeriodModel;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.RemoteSearchServersClientList;
import lorratec.service.RemoteSearchServerInfo;
import lorratec.util.Condition;
import lorratec.util.Language;
import lorratec.util.VectorUtilities;

/**
 * Browser search options.
 */
@SuppressWarnings("serial")
public class OptionsBrowserSearch extends OptionsPanel {

	/**
	 * Limit controls: MyItemListener turns limitTitle and limitNumberText on or off to follow
	 * limitBox.
	 */
	private JPanel limitDocPanel;
	private JCheckBox limitBox;
	private JPanel limitDocSubPanel;
	private JLabel limitTitle;
	private JTextField limitNumberText;

	/**
	 * Any/all criteria radio buttons; matchingButtonGroup makes selecting one deselect the other.
	 */
	private JPanel matchingPanel;
	private JLabel matchingTitle;
	private ButtonGroup matchingButtonGroup;
	private JRadioButton matchingAny;
	private JRadioButton matchingAll;
	/**
	 * Three-column grid in which each row is a title, its combo and a glue filler.
	 */
	private JPanel periodTargetPanel;
	private JComboBox searchPeriod;
	private JLabel searchTargetTitle;
	private JComboBox searchTarget;
	private JLabel reportStatusTitle;
	private JComboBox reportStatus;
	
	/**
	 * Five default-field combos, one per position of the stored default-fields array.
	 */
	private JPanel fieldsPanel;
	private JLabel fieldsTitle;
	private JPanel fieldsSubPanel;
	private JComboBox field1;
	private JComboBox field2;
	private JComboBox field3;
	private JComboBox field4;
	private JComboBox field5;
	private JPanel scrollPanel;
	
	// Listener related objects
	private MyItemListener itemListener;

	// Original values
	private boolean originalLimitNumber = true;
	/**
	 * Used when the property cannot be read: if "numberOfHeader" is not an integer, originalNumber
	 * stays 100.
	 */
	private int originalNumber = 100;

	/**
	 * Fallback used when the "searchTarget" property is blank.
	 */
	private SearchModel.SearchTarget originalSearchTarget = SearchModel.SearchTarget.TARGET_SERVER_LOCAL;
	private int originalReportStatus = 0;

	/**
	 * Each default field starts as the dictionary criterion at index 0, and is replaced only if
	 * the stored default-fields array has an entry at that position.
	 */
	private SearchCriteriaDefinition originalField1 = SearchCriteriaDictionary.getInstance().getCriteriaDefinition(0);
	private SearchCriteriaDefinition originalField2 = SearchCriteriaDictionary.getInstance().getCriteriaDefinition(0);
	private SearchCriteriaDefinition originalField3 = SearchCriteriaDictionary.getInstance().getCriteriaDefinition(0);
	private SearchCriteriaDefinition originalField4 = SearchCriteriaDictionary.getInstance().getCriteriaDefinition(0);
	private SearchCriteriaDefinition originalField5 = SearchCriteriaDictionary.getInstance().getCriteriaDefinition(0);
	/**
	 * Created at the end of buildThePanel; its visibility decides whether saving writes the
	 * allowed remote server list.
	 */
	private SearchServersOptionsPanel remoteSearchServersOptionsPanel;

	/**
	 * Wraps thePanel in a scroll pane inside scrollPanel, and getPanel returns that wrapper. No
	 * controls exist until buildThePanel runs.
	 */
	public OptionsBrowserSearch(JFrame frame)
	{
		super();
		// thePanel and theFrame are inherited fields; this BorderLayout is replaced by a vertical
		// BoxLayout in buildThePanel.
		thePanel = new JPanel(new BorderLayout());
		
		scrollPanel = new JPanel(new BorderLayout());
		JScrollPane scrollPane  = new JScrollPane(thePanel);
		scrollPanel.add(scrollPane);
		
		theFrame = frame;
	}

	/**
	* build panel - add listener
	*/
	public void buildThePanel()
	{	
		// alreadyBuilt becomes true only after every section is added, so a second call after a
		// full build does nothing.
		if (alreadyBuilt) {
			return;
		}

		// Listener related objects
		itemListener = new MyItemListener();

		// Main panel
		thePanel.setLayout(new BoxLayout(thePanel, BoxLayout.Y_AXIS));
		thePanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

		// Max# panel
		limitDocPanel = new JPanel(new BorderLayout(10, 10));		
		limitDocPanel.setBorder(Options.createBorder());

		// Number
		limitDocSubPanel = 
			new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
		limitTitle = new JLabel(Language.translate("Maximum number of documents"));
		limitDocSubPanel.add(limitTitle);
		
		limitNumberText = new JTextField();
		// Load number from properties
		try {
			// If the property is missing or not a number, the exception is swallowed, the text
			// field stays empty and originalNumber keeps 100.
			originalNumber = Integer.valueOf(
				thisLorratecApplication.getProperties("numberOfHeader")
				).intValue();
			limitNumberText.setText(
				"" + originalNumber
				);
			}
		catch (Exception ex) {
		}
		
		// Minimum, preferred and maximum sizes keep the number field narrow inside the
		// left-aligned FlowLayout row.
		limitNumberText.setMinimumSize(new Dimension(60, 25));
		limitNumberText.setPreferredSize(new Dimension(80, 25));
		limitNumberText.setMaximumSize(new Dimension(80, 30));
		limitDocSubPanel.add(limitNumberText);
		limitDocPanel.add(BorderLayout.CENTER, limitDocSubPanel);
		
		// Limit checkbox
		limitBox = new JCheckBox(Language.translate("Limit the number of documents returned by the server"));
		limitBox.addItemListener(itemListener);
		// Only the exact string "yes" checks the box. The listener is already attached and the box
		// starts unselected, so setSelected(true) fires MyItemListener, while setSelected(false)
		// changes nothing and fires no event.
		if (thisLorratecApplication.getProperties("limitNumberOfHeader").compareTo("yes") == 0) {
			originalLimitNumber = true;
			limitBox.setSelected(true);
		}
		else {
			originalLimitNumber = false;
			limitBox.setSelected(false);
		}
		limitDocPanel.add(BorderLayout.NORTH, limitBox);
		// Depend text length
		int width = Math.max(
			LorratecSwingUtilities.getComponentWidth(limitBox, limitBox.getText()) + 100,
			LorratecSwingUtilities.getComponentWidth(limitTitle, limitTitle.getText()) 
			+ limitNumberText.getPreferredSize().width + 70
			);
		// Width is the wider of the checkbox row plus 100 and the label-plus-field row plus 70.
		// Height stacks the checkbox and field heights plus 50. For example, checkbox 300, label
		// 180 and field 80 give max(400, 330) = 400.
		int height = 
			( LorratecSwingUtilities.getComponentHeight(limitBox) 
			+ LorratecSwingUtilities.getComponentHeight(limitNumberText) 
			+ 50 );
		// Set up the panel's preferred size
		limitDocPanel.setPreferredSize(new Dimension(width, height));
		thePanel.add(limitDocPanel);


		// Searched item panel (built and sized, but not added to the main panel)
		matchingPanel = new JPanel(new BorderLayout(10, 10));		
		// The BorderLayout given to the constructor is replaced by a one-column GridLayout, so the
		// title and both radio buttons stack in equal rows.
		matchingPanel.setBorder(Options.createBorder());
		matchingPanel.setLayout(new GridLayout(0, 1));
		matchingTitle = new JLabel(Language.translate("Searched for documents must match"));
		matchingPanel.add(matchingTitle);
		// Any
		matchingAny = new JRadioButton(Language.translate("at least one criterion"));
		matchingPanel.add(matchingAny);
		// All
		matchingAll = new JRadioButton(Language.translate("all the criteria"));
		matchingPanel.add(matchingAll);
		// Initialize button group
		matchingButtonGroup = new ButtonGroup();
		matchingButtonGroup.add(matchingAny);
		matchingButtonGroup.add(matchingAll);
		// Load value from properties
		thisLorratecApplication.getProperties("matchingAny");
		// "yes" selects "at least one criterion" and any other value selects "all the criteria",
		// so one button is always set.
		if (thisLorratecApplication.getProperties("matchingAny").compareTo("yes") == 0) {
			matchingAny.setSelected(true);
		}
		else {
			matchingAll.setSelected(true);
		}
		// Depend text length
		width = Math.max(
			LorratecSwingUtilities.getComponentWidth(matchingTitle, matchingTitle.getText())
			+ 50,
			LorratecSwingUtilities.getComponentWidth(matchingAny, matchingAny.getText())
			+ 80
			);
		// Width is the widest of title + 50 and each radio button + 80. For example, title 220 and
		// buttons 140 and 130 give max(270, 220, 210) = 270.
		width = Math.max(
			width,
			LorratecSwingUtilities.getComponentWidth(matchingAll, matchingAll.getText())
			+ 80
			);
		height = 
			( LorratecSwingUtilities.getComponentHeight(matchingTitle) 
			+ LorratecSwingUtilities.getComponentHeight(matchingAny) 
			+ LorratecSwingUtilities.getComponentHeight(matchingAll) 
			+ 50 );
		// Set up the panel's preferred size
		matchingPanel.setPreferredSize(new Dimension(width, height));

		// Search period and target cells
		periodTargetPanel = new JPanel(new GridLayout(0, 3, 10, 10));
		periodTargetPanel.setBorder(Options.createBorder());
		// Search period
		JLabel searchPeriodTitle = new JLabel(Language.translate("Default search period"));
		periodTargetPanel.add(searchPeriodTitle);
		// The model gets a callback. When the period list is edited, periodListModified gives this
		// combo a fresh model.
		searchPeriod = new JComboBox(new SearchPeriodModel(thisLorratecApplication.getReferenceFrame(), new SearchOptionsSearchPeriodListModifiedCallback()));
		// Initial value
		SearchPeriod originalSearchPeriod = SearchModelProperties.getSearchPeriodFromProperties();
		// findItem maps the stored SearchPeriod to its matching combo entry.
		searchPeriod.setSelectedItem(((SearchPeriodModel)searchPeriod.getModel()).findItem(originalSearchPeriod));

		searchPeriod.setPreferredSize(new Dimension(120, 25));
		searchPeriod.setMinimumSize(new Dimension(100, 25));
		searchPeriod.setMaximumSize(new Dimension(150, 25));
		periodTargetPanel.add(searchPeriod);
		periodTargetPanel.add(Box.createHorizontalGlue());

		// Search target - hidden if standalone
		searchTargetTitle = new JLabel(Language.translate("Default search target"));
		// In stand-alone mode the target and status labels and combos are still created and
		// loaded, but not added. The grid then holds only the period row and a trailing glue.
		if (!tmr.isStandAlone())
			periodTargetPanel.add(searchTargetTitle);

		searchTarget = new JComboBox(SearchModel.SearchTarget.values());
		// The stored value is trimmed and lower-cased before it is mapped to a SearchTarget; a
		// blank value falls back to TARGET_SERVER_LOCAL.
		String tmpString = thisLorratecApplication.getProperties("searchTarget")
				.trim().toLowerCase();
		if ( StringUtils.isNotEmpty( tmpString )) {
			originalSearchTarget = SearchModel.SearchTarget.getSearchTargetFromParameter( tmpString );
		} else {
			originalSearchTarget = SearchModel.SearchTarget.TARGET_SERVER_LOCAL;
		}
		searchTarget.setSelectedItem(originalSearchTarget);
		searchTarget.setPreferredSize(new Dimension(120, 25));
		searchTarget.setMinimumSize(new Dimension(100, 25));
		searchTarget.setMaximumSize(new Dimension(150, 25));	
		if (!tmr.isStandAlone())
			periodTargetPanel.add(searchTarget);
		if (!tmr.isStandAlone())
			periodTargetPanel.add(Box.createHorizontalGlue());

		reportStatusTitle = new JLabel(Language.translate("Default report status"));
		if (!tmr.isStandAlone())
			periodTargetPanel.add(reportStatusTitle);
		// The status texts come from the reference browser's search model, cast to BorneGUI. The
		// stored status is an index into that list, and an index outside it makes setSelectedIndex
		// throw.
		reportStatus = new JComboBox(
			((BorneGUI) ViewerManager.getReferenceBrowser()).getSearchModel().getTextsOfReportStatus()
			);
		// Load initial value from properties
		originalReportStatus =
			SearchModelProperties.getReportStatusFromProperties();
		reportStatus.setSelectedIndex(originalReportStatus);

		reportStatus.setPreferredSize(new Dimension(120, 25));
		reportStatus.setMinimumSize(new Dimension(100, 25));
		reportStatus.setMaximumSize(new Dimension(150, 25));
		if (!tmr.isStandAlone())
			periodTargetPanel.add(reportStatus);
		periodTargetPanel.add(Box.createHorizontalGlue());
		// Depend text length
		width = 
			Math.max(
				LorratecSwingUtilities.getComponentWidth(searchPeriodTitle, searchPeriodTitle.getText())
				+ searchPeriod.getPreferredSize().width + 60,
				tmr.isStandAlone() ? 5 
				: LorratecSwingUtilities.getComponentWidth(searchTargetTitle, searchTargetTitle.getText())
				+ searchTarget.getPreferredSize().width + 60
				);
		// Width, computed above, compares the period row against the target row, which counts as 5
		// in stand-alone mode. Height is the larger of the summed title heights and the summed
		// combo heights, plus 40, with each hidden row counting as 5.
		height = 
			Math.max(
				( LorratecSwingUtilities.getComponentHeight(searchPeriodTitle) 
					+ (tmr.isStandAlone() ? 5 : LorratecSwingUtilities.getComponentHeight(searchTargetTitle)) 
					+ (tmr.isStandAlone() ? 5 : LorratecSwingUtilities.getComponentHeight(reportStatusTitle)) 
						+ 40 ),
				searchPeriod.getPreferredSize().height 
					+ (tmr.isStandAlone() ? 5 : searchTarget.getPreferredSize().height)
					+ (tmr.isStandAlone() ? 5 : reportStatus.getPreferredSize().height) 
						+ 40 );
		// Set up the panel's preferred size
		periodTargetPanel.setPreferredSize(new Dimension(width, height));

		// Add panel
		thePanel.add(periodTargetPanel);


		// Fields panel and sub panel
		fieldsPanel = new JPanel(new BorderLayout());
		fieldsPanel.setBorder(Options.createBorder());

		fieldsTitle = new JLabel(Language.translate("Default search fields"));
		fieldsPanel.add(BorderLayout.NORTH, fieldsTitle);
		// Fields grid
		fieldsSubPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
		// *** Default fields ***
		SearchCriteriaDefinition[] fieldIndexes = 
			SearchModelProperties.getSearchDefaultFieldsFromProperties();
		// The stored array may hold fewer than five entries; missing positions keep the index-0
		// default set in the field initialisers.
		if (fieldIndexes.length > 0) {
			originalField1 = fieldIndexes[0];
		}
		if (fieldIndexes.length > 1) {
			originalField2 = fieldIndexes[1];
		}
		if (fieldIndexes.length > 2) {
			originalField3 = fieldIndexes[2];
		}
		if (fieldIndexes.length > 3) {
			originalField4 = fieldIndexes[3];
		}
		if (fieldIndexes.length > 4) {
			originalField5 = fieldIndexes[4];
		}
		// Each combo fetches its model from the reference browser's search model, then selects the
		// stored criterion for its position.
		field1 = new JComboBox( ((BorneGUI) ViewerManager.getReferenceBrowser()).getSearchModel().getComboBoxModel());
		field1.setMaximumRowCount(20);
		field1.setPreferredSize(new Dimension(150, 25));
		field1.setSelectedItem(originalField1);
		fieldsSubPanel.add(field1);
		field2 = new JComboBox( ((BorneGUI) ViewerManager.getReferenceBrowser()).getSearchModel().getComboBoxModel());
		field2.setMaximumRowCount(20);
		field2.setPreferredSize(new Dimension(150, 25));
		field2.setSelectedItem(originalField2);
		fieldsSubPanel.add(field2);
		field3 = new JComboBox( ((BorneGUI) ViewerManager.getReferenceBrowser()).getSearchModel().getComboBoxModel());
		field3.setMaximumRowCount(20);
		field3.setPreferredSize(new Dimension(150, 25));
		field3.setSelectedItem(originalField3);
		fieldsSubPanel.add(field3);
		field4 = new JComboBox( ((BorneGUI) ViewerManager.getReferenceBrowser()).getSearchModel().getComboBoxModel());
		field4.setMaximumRowCount(20);
		field4.setPreferredSize(new Dimension(150, 25));
		field4.setSelectedItem(originalField4);
		fieldsSubPanel.add(field4);
		field5 = new JComboBox( ((BorneGUI) ViewerManager.getReferenceBrowser()).getSearchModel().getComboBoxModel());
		field5.setMaximumRowCount(20);
		field5.setPreferredSize(new Dimension(150, 25));
		field5.setSelectedItem(originalField5);
		fieldsSubPanel.add(field5);
		fieldsPanel.add(BorderLayout.CENTER, fieldsSubPanel);		
		// Set up the panel's preferred size
		width = 840;
		height =
			LorratecSwingUtilities.getComponentHeight(fieldsPanel)
			+ field5.getPreferredSize().height
			+ 45 ;
		fieldsPanel.setPreferredSize(new Dimension(width, height));
		thePanel.add(fieldsPanel);


		// Panel for remote search servers
		remoteSearchServersOptionsPanel = new SearchServersOptionsPanel(RemoteSearchServersClientList.getRemoteSearchServersPropertyValue(), false);
		thePanel.add(remoteSearchServersOptionsPanel);
		
		alreadyBuilt = true;
	}



	/**
	* preferred dimension
	*/
	public Dimension getPreferredDimension()
	{
		// Before the build the sub-panels are null, so a zero size is returned instead of reading
		// them.
		if (!alreadyBuilt) {
			return new Dimension(0, 0);
		}
		
		// Width is the widest of the four section panels; height adds their preferred heights.
		int width = Math.max(
			limitDocPanel.getPreferredSize().width, 
			matchingPanel.getPreferredSize().width
			);
		width = Math.max(
			width,
			periodTargetPanel.getPreferredSize().width
			);
		width = Math.max(
			width,
			fieldsPanel.getPreferredSize().width
			);
		
		int height = 
			  limitDocPanel.getPreferredSize().height 
			+ matchingPanel.getPreferredSize().height 
			+ periodTargetPanel.getPreferredSize().height 
			+ fieldsPanel.getPreferredSize().height ;
			
		return new Dimension(width, height);
	}


	/**
	* title
	*/
	public String getTitle()
	{
		return Language.translate("Search options");
	}


	/**
	* hint
	*/
	public String getToolTip()
	{
		return Language.translate("Browser search options");
	}

	/**
	* return the panel 
	*/
	public JPanel getPanel() {
		// Returns the scroll wrapper, not thePanel, so the options scroll when the dialog is
		// smaller than the content.
		return scrollPanel;
	}


	/**
	* SaveTheParamsIntoProperties
	*/
	public void saveTheParamsIntoProperties(Collection<String> entityParameters, Collection<String> userParameters)
	{
		// An unbuilt page writes nothing and adds no names to the collections.
		if (!alreadyBuilt) {
			return;
		}

		if (limitBox.isSelected()) {
			thisLorratecApplication.setProperty("limitNumberOfHeader", "yes");
			int value = 0;
			try {
				// If the text is not an integer, the exception is swallowed and "numberOfHeader"
				// keeps its previous value, but its name is still reported below.
				value = Integer.valueOf(limitNumberText.getText()).intValue();
				// Validate number
				thisLorratecApplication.setProperty("numberOfHeader", "" + value);
				}
			catch (Exception ex) {
				}
							
			// The names added to userParameters tell the caller which user-level properties were
			// set. "numberOfHeader" is reported only while the limit is on.
			userParameters.add("numberOfHeader");
			}
		else {
			thisLorratecApplication.setProperty("limitNumberOfHeader", "no");
			} 
		userParameters.add("limitNumberOfHeader");


		// The cast relies on every item of the period model being a SearchPeriodComboItem.
		SearchModelProperties.setPropertyFromSearchPeriod(
			((SearchPeriodComboItem)searchPeriod.getSelectedItem()).getPeriod());
		userParameters.add("searchPeriod");

		// Save searchTarget
		SearchModelProperties.setPropertyFromSearchTarget(
			searchTarget.getSelectedIndex());
		userParameters.add("searchTarget");
		
		// Save reportStatus
		SearchModelProperties.setPropertyFromReportStatus(
			reportStatus.getSelectedIndex());
		userParameters.add("reportStatus");

		// Save defaultSearchFields
		SearchCriteriaDefinition[] fieldIndexes = new SearchCriteriaDefinition[5];
		fieldIndexes[0] = (SearchCriteriaDefinition)field1.getSelectedItem();
		fieldIndexes[1] = (SearchCriteriaDefinition)field2.getSelectedItem();
		fieldIndexes[2] = (SearchCriteriaDefinition)field3.getSelectedItem();
		fieldIndexes[3] = (SearchCriteriaDefinition)field4.getSelectedItem();
		fieldIndexes[4] = (SearchCriteriaDefinition)field5.getSelectedItem();
		SearchModelProperties.setPropertiesFromSearchDefaultFields(fieldIndexes);
		userParameters.add("searchDefaultFields");

		// The server list is saved only if the panel is visible and updateProperty finds a
		// DMManager with a momo. Only then is "search.remote.servers.allowed" reported.
		if (this.remoteSearchServersOptionsPanel.isVisible() && this.remoteSearchServersOptionsPanel.updateProperty()) {
			userParameters.add("search.remote.servers.allowed");
		}
	}
	


	
	/******************************************************************************
	* INNER CLASS - CALLBACK TO MODEL REQUEST
	******************************************************************************/
	private class SearchOptionsSearchPeriodListModifiedCallback implements SearchPeriodConfiguration.Callback {
		/**
		 * Called through SearchPeriodModel when the period list changes. It refreshes the main
		 * search GUI from its model, then gives this combo a new model carrying a new callback, so
		 * later edits also reach this page.
		 */
		public void periodListModified() {
			
			// Update search model list
			((BorneGUI) thisLorratecApplication.getReferenceFrame()).getSearchGui().refreshFromSearchModel();
			
			searchPeriod.setModel(new SearchPeriodModel(thisLorratecApplication.getReferenceFrame(), new SearchOptionsSearchPeriodListModifiedCallback()));
			}
		
	}
	
	
	/******************************************************************************
	* INNER CLASS MYITEMLISTENER
	******************************************************************************/
	class MyItemListener
		implements ItemListener
	{
		/**
		* itemStateChanged
		*/
		public void itemStateChanged(ItemEvent e)
		{
			Object source = e.getItemSelectable();
			
			// limitBox
			if (source == OptionsBrowserSearch.this.limitBox) {
				// The label and the text field follow the checkbox: both are enabled when it is
				// checked and disabled when it is not.
				if (OptionsBrowserSearch.this.limitBox.isSelected()) {
					OptionsBrowserSearch.this.limitTitle.setEnabled(true);
					OptionsBrowserSearch.this.limitNumberText.setEnabled(true);
					}
				else {
					OptionsBrowserSearch.this.limitTitle.setEnabled(false);
					OptionsBrowserSearch.this.limitNumberText.setEnabled(false);
					}
				}
			}
	}

	

	// Remote Search servers panel that can be reused in other options screens that need this selection
	public static class SearchServersOptionsPanel extends JPanel {
		
		/**
		 * Added to the panel only when includeConnectedServer is true; isConnectedServerSelected
		 * reads it either way.
		 */
		private JCheckBox connectedServerButton = new JCheckBox();
		private List<RemoteSearchServerButton> buttons = new ArrayList<>();
		private final String propertyValue;
		private final boolean includeConnectedServer;
		
		/**
		 * The panel hides itself when there is no browser DMManager, no momo, or an empty remote
		 * server list. Otherwise it builds the checkboxes and caps the layout at two columns.
		 */
		public SearchServersOptionsPanel(String propertyValue, boolean includeConnectedServer)
		{
			this.propertyValue = propertyValue;
			this.includeConnectedServer = includeConnectedServer;
			DMManager dmManager = DMManager.getBrowserDMManager();
			if (dmManager != null) {
				if (dmManager.getMomo() != null) {
					if (dmManager.getMomo().getRemoteSearchServersList().getRemoteSearchServers().isEmpty()) 
						this.setVisible(false);
					else {
						buildPanel(dmManager.getMomo().getRemoteSearchServersList());
						setMaxColumns(2);
					}
				}	
				else
					this.setVisible(false);
			} else
				this.setVisible(false);
		}
		
		public void setMaxColumns(int maxColumns)
		{
			// The column count is capped at the component count. For example, with 3 checkboxes
			// and a maximum of 2, GridLayout(0, 2) gives two rows; with 1 checkbox it gives a
			// single column.
			setLayout(new GridLayout(0, Math.min(maxColumns, this.getComponentCount())));
		}
		
		public List<RemoteSearchServerButton> getButtons() {
			return buttons;
		}
		
		@Override
		public void setEnabled(boolean enabled)
		{
			// Passes the enabled state on to each remote server checkbox in buttons.
			super.setEnabled(enabled);
			for ( RemoteSearchServerButton b : buttons ) {
				b.setEnabled(enabled);
			}
		}
		
		private void buildPanel(RemoteSearchServersClientList remoteSearchServersList) {
			this.setBorder(BorderFactory.createTitledBorder(Language.translate("Remote search servers")));
			// The servers listed come from the global property value, while their checked state
			// comes from this panel's propertyValue.
			List<RemoteSearchServerInfo> remoteSearchServers = remoteSearchServersList.getSelectedSearchServers(RemoteSearchServersClientList.getRemoteSearchServersPropertyValue(), false);
			List<RemoteSearchServerInfo> selectedServers = remoteSearchServersList.getSelectedSearchServers(propertyValue, true);
			if (includeConnectedServer) {
				this.connectedServerButton.setText(Language.translate("Connected server"));
				this.add(connectedServerButton);
			}
			for (final RemoteSearchServerInfo info : remoteSearchServers) {
				RemoteSearchServerButton button = new RemoteSearchServerButton(info);
				// A server starts checked if any selected server has the same login; names are not
				// compared.
				boolean isSelected = VectorUtilities.atLeastOne(selectedServers, new Condition<RemoteSearchServerInfo>() {
					public boolean test(RemoteSearchServerInfo object)
					{
						return object.getLogin().equals(info.getLogin());
					}
				});
				button.setSelected(isSelected);
				buttons.add(button);
				this.add(button);
			}
		}
		
		public boolean updateProperty()
		{
			List<RemoteSearchServerInfo> selected = getSelected();
			DMManager dmManager = DMManager.getBrowserDMManager();
			if (dmManager != null && dmManager.getMomo() != null) {
				// Hands the checked servers' infos to the remote list's updateProperty. Returns
				// false, writing nothing, when there is no DMManager or momo.
				dmManager.getMomo().getRemoteSearchServersList().updateProperty(selected);
				return true;
			}
			return false;
		}
		
		private List<RemoteSearchServerInfo> getSelected() {
			List<RemoteSearchServerInfo> selected = new ArrayList<>();
			for ( RemoteSearchServerButton button : buttons ) {
				if (button.isSelected())
					selected.add(button.getInfo());
			}
			return selected;
		}
		
		/**
		 * Builds a property string from the checked servers and the starting propertyValue without
		 * storing it. Returns null when the panel is hidden or there is no momo.
		 */
		public String getNewPropertyValue()
		{
			DMManager dmManager = DMManager.getBrowserDMManager();
			if (isVisible() && dmManager != null && dmManager.getMomo() != null)
				return dmManager.getMomo().getRemoteSearchServersList().buildPropertyValue(getSelected(), propertyValue);
			else
				return null;
		}

		public boolean isConnectedServerSelected()
		{
			return connectedServerButton.isSelected();
		}
		
		public void setConnectedServerSelected(boolean connectedServerSearch)
		{
			this.connectedServerButton.setSelected(connectedServerSearch);
		}
	}
	
	public static class RemoteSearchServerButton extends JCheckBox {
		
		private final RemoteSearchServerInfo info;

		public RemoteSearchServerButton(RemoteSearchServerInfo info)
		{
			// The label shows the server as "name (login)", and getInfo gives back the server info
			// it was built from.
			super(info.getName() + " (" + info.getLogin() + ")");
			this.info = info;
		}

		public RemoteSearchServerInfo getInfo()
		{
			return info;
		}
		
	}
	
	
}
