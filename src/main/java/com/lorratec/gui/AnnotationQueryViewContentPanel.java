package com.lorratec.gui;

import com.lorratec.client.AnnotationQueryClient;
import com.lorratec.core.measure.model.ConceptDescriptor;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.model.AnnotationQueryModel;
import com.lorratec.model.AnnotationQueryResultModel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableColumnModel;

import lorratec.awt.GBC;
import lorratec.entity.LookAndFeelManager;
import lorratec.measure.tmr.MeasureManager;
import lorratec.util.Language;
import lorratec.util.StringUtilities;

/**
 * Definition of the panel containing the query GUI components (search field
 * choices selection, search field value selection, search field value results).
 * <br>
 * <br>
 * The panel is built using a {@link CardLayout} layout.
 */

public class AnnotationQueryViewContentPanel extends
	JPanel
{
	/**
	 * Generated serial version unique identifier.
	 */
	
	private static final long serialVersionUID = -1771422569607476331L;
	
	/**
	 * ID of the card for query field choices selection.
	 */
	
	static final String CARD_QUERY_FIELD_CHOICES = "1";
	
	/**
	 * ID of the card for query field value selection.
	 */
	
	static final String CARD_QUERY_WHERE_BUILDER = "2";
	
	/**
	 * ID of the card for query result table display.
	 */
	
	static final String CARD_QUERY_RESULT = "3";
	
	/**
	 * The current displayed card ID.
	 */
	
	private String currentCard = CARD_QUERY_FIELD_CHOICES;
	
	/**
	 * Mapping of card ID with header panel of the main view.
	 */
	
	private Map<String, JPanel> mainViewHeaderMap = new HashMap<String, JPanel>();
	
	/**
	 * Mapping of card ID with footer panel of the main view.
	 */
	
	private Map<String, JPanel> mainViewFooterMap = new HashMap<String, JPanel>();
	
	/**
	 * Mapping of card ID with main content panel of the main view.
	 */
	
	private Map<String, JScrollPane> cardMap = new HashMap<String, JScrollPane>();
	
	/**
	 * Label displaying the search result summary.
	 */
	
	private JLabel resultSummaryLabel = null;
	
	/**
	 * Main panel where query field choices are displayed.
	 */
	
	private JPanel queryFieldChoicesSelection = null;
	
	/**
	 * Main panel where are added the query field value selectors.
	 */
	
	private JPanel queryWhereBuilder = null;
	
	/**
	 * Button associated to each query field choice.
	 */
	
	private Map<ConceptDescriptor, JButton> formChoices = new HashMap<ConceptDescriptor, JButton>();
	
	/**
	 * Query field value selectors.
	 */
	
	private Map<ConceptDescriptor, AnnotationQueryFieldValueSelector> queryFieldValueSelectors = new HashMap<ConceptDescriptor, AnnotationQueryFieldValueSelector>();
	
	/**
	 * Constructor of the class used to build the panel.
	 * 
	 * @param cardLayout
	 *        - Layout of the panel
	 */
	
	public AnnotationQueryViewContentPanel(
	    CardLayout cardLayout)
	{
		// Set the layout of the main panel
		
		this.setLayout(cardLayout);
		this.setOpaque(false);
		
		// Initialiser les bandeaux titres descriptifs
		
		Map<String, String> cardTitle = new HashMap<String, String>();
		cardTitle.put(AnnotationQueryViewContentPanel.CARD_QUERY_FIELD_CHOICES,
		    Language.translate("Select the field to add in the search"));
		cardTitle.put(AnnotationQueryViewContentPanel.CARD_QUERY_WHERE_BUILDER,
		    Language.translate("Select the search field values"));
		cardTitle.put(AnnotationQueryViewContentPanel.CARD_QUERY_RESULT,
		    Language.translate("Search result"));
		
		// One header and one footer panel are built per card ID; getHeaderPanel and getFooterPanel
		// rely on every card ID having an entry in both maps.
		for (Map.Entry<String, String> card : cardTitle.entrySet())
		{
			JPanel panel = new JPanel(new GridBagLayout());
			this.mainViewHeaderMap.put(card.getKey(), panel);
			panel
			    .setPreferredSize(AnnotationQueryLookAndFeel.MAIN_VIEW_HEADER_PREFERRED_DIMENSION);
			panel.setBorder(new EmptyBorder(AnnotationQueryLookAndFeel.MAIN_VIEW_HEADER_EMPTY_BORDER_INSETS));
			panel.setOpaque(false);
			JLabel text = new JLabel(card.getValue());
			panel.add(text, new GBC(0, 0).setAnchor(GridBagConstraints.LINE_START)
			    .setWeight(1.0, 1.0));
			// The two deriveFont calls give an 18 point plain font; the second call keeps the size
			// and only changes the style.
			text.setFont(text.getFont().deriveFont(18.0F).deriveFont(Font.PLAIN));
			// The colour is looked up by the default look-and-feel ID, so the header follows
			// whichever theme is the default when the panel is built.
			text.setForeground(AnnotationQueryLookAndFeel.MAIN_VIEW_HEADER_COLOR.get(LookAndFeelManager
			    .getInstance().getDefault().getId()));
			
			panel = new JPanel(new GridBagLayout());
			this.mainViewFooterMap.put(card.getKey(), panel);
			panel
			    .setPreferredSize(AnnotationQueryLookAndFeel.MAIN_VIEW_FOOTER_PREFERRED_DIMENSION);
			panel.setBorder(new EmptyBorder(AnnotationQueryLookAndFeel.MAIN_VIEW_FOOTER_EMPTY_BORDER_INSETS));
			panel.setOpaque(false);
		}
		
		// Add the summary result in the header of the result view
		
		JPanel panel = this.mainViewHeaderMap
		    .get(AnnotationQueryViewContentPanel.CARD_QUERY_RESULT);
		JPanel resultSummaryPanel = new JPanel(new GridBagLayout());
		this.resultSummaryLabel = new JLabel();
		this.resultSummaryLabel
		    .setForeground(AnnotationQueryLookAndFeel.HEADING1_COLOR.get(LookAndFeelManager
		        .getInstance().getDefault().getId()));
		resultSummaryPanel.add(this.resultSummaryLabel, new GBC(0, 0).setAnchor(
		    GridBagConstraints.LAST_LINE_END).setWeight(1.0, 1.0));
		resultSummaryPanel.setOpaque(false);
		// The summary sits in grid column 1, to the right of the title label that the loop above
		// placed in column 0 of the same header.
		panel.add(resultSummaryPanel, new GBC(1, 0).setAnchor(
		    GridBagConstraints.LINE_START).setWeight(1.0, 1.0).setFill(
		    GridBagConstraints.BOTH));
		
		// Add the "Back to query" button in the footer of the field choices view
		
		panel = this.mainViewFooterMap
		    .get(AnnotationQueryViewContentPanel.CARD_QUERY_FIELD_CHOICES);
		JButton backToQueryButton = new JButton(
		    Language.translate("Back to query"));
		backToQueryButton.setFont(backToQueryButton.getFont().deriveFont(16.0F));
		backToQueryButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(
			    ActionEvent e)
			{
				AnnotationQueryClient.getInstance().getWindow().showCard(
				    CARD_QUERY_WHERE_BUILDER);
			}
		});
		
		panel.add(backToQueryButton, new GBC(0, 0)
		    .setAnchor(GridBagConstraints.LINE_END).setWeight(1.0, 1.0));
		
		// Add the "Add a field" and "Search" buttons in the footer of the
		// query builder view
		
		panel = this.mainViewFooterMap
		    .get(AnnotationQueryViewContentPanel.CARD_QUERY_WHERE_BUILDER);
		JButton addFieldButton = new JButton(Language.translate("Add a field"));
		addFieldButton.setFont(addFieldButton.getFont().deriveFont(16.0F));
		JButton searchButton = new JButton(Language.translate("Search"));
		searchButton.setFont(searchButton.getFont().deriveFont(16.0F));
		
		panel.add(addFieldButton, new GBC(0, 0).setAnchor(
		    GridBagConstraints.LINE_START).setWeight(1.0, 1.0));
		panel.add(searchButton, new GBC(1, 0).setAnchor(GridBagConstraints.LINE_END)
		    .setWeight(1.0, 1.0));
		
		addFieldButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(
			    ActionEvent e)
			{
				AnnotationQueryClient.getInstance().getWindow().showCard(
				    CARD_QUERY_FIELD_CHOICES);
			}
		});
		
		searchButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(
			    ActionEvent e)
			{
				// The query is rebuilt from scratch on each click, with one entry per selector
				// currently shown, even when that selector has no value selected.
				Map<ConceptDescriptor, List<ConceptDescriptor>> queryWhere = new HashMap<ConceptDescriptor, List<ConceptDescriptor>>();
				if (queryFieldValueSelectors != null)
				{
					for (Map.Entry<ConceptDescriptor, AnnotationQueryFieldValueSelector> queryFieldValueSelector : queryFieldValueSelectors
					    .entrySet())
					{
						queryWhere.put(queryFieldValueSelector.getKey(),
						    queryFieldValueSelector.getValue().getSelectedValues());
					}
				}
				
				// The search is refused here unless the model accepts the collected map, so the
				// client is never asked to retrieve results for it.
				if (!AnnotationQueryModel.isValidForQuery(queryWhere))
				{
					JOptionPane.showMessageDialog(
					    AnnotationQueryClient.getInstance().getWindow(), Language
					        .translate("There is no query field value selected.")
					        + "\n"
					        + Language
					            .translate("Please select at least one value to search."));
					return;
				}
				
				AnnotationQueryClient.getInstance().retrieveQueryResult(queryWhere);
			}
		});
		
		// Add the "Back" button in the footer of the result table view
		
		panel = this.mainViewFooterMap
		    .get(AnnotationQueryViewContentPanel.CARD_QUERY_RESULT);
		JButton backToQueryBuilderButton = new JButton(
		    Language.translate("Back"));
		backToQueryBuilderButton.setFont(backToQueryBuilderButton.getFont()
		    .deriveFont(16.0F));
		
		panel.add(backToQueryBuilderButton, new GBC(0, 0)
		    .setAnchor(GridBagConstraints.LINE_START).setWeight(1.0, 1.0));
		
		backToQueryBuilderButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(
			    ActionEvent e)
			{
				AnnotationQueryClient.getInstance().getWindow().showCard(
				    CARD_QUERY_WHERE_BUILDER);
			}
		});
	}
	
	/**
	 * Fill the GUI panels with available query field choices and their possible
	 * values.
	 * <i>Needs to be called after having initialized the model.</i>
	 */
	
	@SuppressWarnings("unchecked")
	void buildGUIContent()
	{
		// Construire le contenu de la vue par filtre de métadonnées
		
		AnnotationQueryModel model = AnnotationQueryClient.getInstance().getModel();
		// The choices are sorted so the buttons appear in a stable order; the HashMap key set has
		// no order, and ConceptDescriptor must be Comparable for the sort.
		Map<ConceptDescriptor, List<ConceptDescriptor>> modelFormChoicesMap = model.getFormChoices();
		List<ConceptDescriptor> modelFormChoices = new ArrayList<>(modelFormChoicesMap.keySet());
		Collections.sort(modelFormChoices);
		
		// Add all choices to the dedicated panel
		
		this.queryFieldChoicesSelection = new JPanel(new GridBagLayout());
	    // The scroll pane is created around the panel before its buttons are added; they still
	    // appear because the pane holds the panel itself, not a copy.
	    addCard(CARD_QUERY_FIELD_CHOICES, queryFieldChoicesSelection,
	    	    JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
	    	    JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// The cast is unchecked but holds, because buildTermButtons creates JButton instances when
		// toggleButtons is false.
		formChoices = (Map<ConceptDescriptor, JButton>) buildTermButtons(modelFormChoices, false, queryFieldChoicesSelection);
		
		// Add listener on all term buttons to display the query field value
		// selector
		
		for (final Entry<ConceptDescriptor, JButton> termButton : formChoices.entrySet())
		{
			termButton.getValue().addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(
				    ActionEvent e)
				{
			        AnnotationQueryClient.getInstance().retrieveQueryFieldValueList(termButton.getKey(), false);
				}
			});
		}
		
		this.queryWhereBuilder = new JPanel();
	    BoxLayout queryWhereBuilderBoxLayout = new BoxLayout(queryWhereBuilder, BoxLayout.PAGE_AXIS);
	    queryWhereBuilder.setLayout(queryWhereBuilderBoxLayout);
	    addCard(AnnotationQueryViewContentPanel.CARD_QUERY_WHERE_BUILDER, queryWhereBuilder,
    	    JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
    	    JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	    
	    // Add the query result view
	    
	    addCard(CARD_QUERY_RESULT, null,
	    	    JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
	    	    JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	}
	
	/**
	 * Construct the GUI part for search field value selection.
	 * 
	 * @param queryField - Selected query field.
	 */
	
	void buildGUIQueryFieldValueSelector(
		ConceptDescriptor queryField)
	{
		// A null or empty value list shows a message and leaves the builder unchanged, so no
		// selector without values is ever added.
		List<ConceptDescriptor> queryFieldValueList = AnnotationQueryClient.getInstance().getModel().getQueryFieldValueList(queryField);
		
		if (queryFieldValueList == null || queryFieldValueList.isEmpty())
        {
        	JOptionPane
            .showMessageDialog(
                this,
                Language
                .translate("There is no value corresponding to the field you have selected.")
                + "\n"
                + Language
                .translate("Please select another field."));
	        return;
        }
		
		AnnotationQueryFieldValueSelector queryFieldValueSelector = new AnnotationQueryFieldValueSelector(queryField, queryFieldValueList);
		// Putting the same field again replaces the map entry, but the older selector would stay
		// in the panel; adaptFieldChoicesSelection disables the buttons of fields that already
		// have a selector.
		this.queryFieldValueSelectors.put(queryField, queryFieldValueSelector);
		
		this.queryWhereBuilder.add(queryFieldValueSelector);
		
		AnnotationQueryClient.getInstance().getWindow().showCard(
		    AnnotationQueryViewContentPanel.CARD_QUERY_WHERE_BUILDER);
	}
	
	/**
	 * Fill the query result view with the search result table.
	 */
	
	void buildGUIResult()
	{
		AnnotationQueryResultModel queryResultModel = AnnotationQueryClient.getInstance()
				.getModel()
				.getQueryResultModel();
		
		// The summary label is updated before the row count is checked, so it is refreshed even
		// when no data is found.
		this.resultSummaryLabel.setText(queryResultModel.getResultSummaryText());
		
		JScrollPane queryResult = this.cardMap.get(CARD_QUERY_RESULT);
		if (queryResultModel.getRowCount() == 0)
		{
			JPanel noDataPanel = new JPanel(new GridBagLayout());
			JLabel noDataLabel = new JLabel(Language.translate("No annotation data found"));
			noDataLabel.setFont(noDataLabel.getFont().deriveFont(18.0F));
			noDataLabel
			    .setForeground(AnnotationQueryLookAndFeel.MAIN_VIEW_HEADER_COLOR.get(LookAndFeelManager
			        .getInstance().getDefault().getId()));
			noDataPanel.add(noDataLabel, new GBC(0, 0).setAnchor(
			    GridBagConstraints.PAGE_START).setFill(GridBagConstraints.BOTH)
			    .setWeight(1.0, 1.0));
			noDataLabel.setHorizontalAlignment(SwingConstants.CENTER);
			// The no-data panel replaces any table left from an earlier search.
			queryResult.setViewportView(noDataPanel);
		    
			AnnotationQueryClient.getInstance().getWindow().showCard(
		        AnnotationQueryViewContentPanel.CARD_QUERY_RESULT);
			return;
		}
		
		JTable queryResultTable = new JTable(queryResultModel);
		queryResultTable.setFont(queryResultTable.getFont().deriveFont(12.0F));
		queryResultTable.setRowHeight(30);
		final TableColumnModel queryResultTableColumnModel = queryResultTable.getColumnModel();
		// The widths assume the result model has at least six columns; getColumn throws for an
		// index that does not exist. Widths in pixels: 250, 200, 50, 150, 150, 150.
		queryResultTableColumnModel.getColumn(0)
	                                                                 .setPreferredWidth(250);
		queryResultTableColumnModel.getColumn(1)
		                                                             .setPreferredWidth(200);
		queryResultTableColumnModel.getColumn(2)
		                                                             .setPreferredWidth(50);
		queryResultTableColumnModel.getColumn(3)
		                                                             .setPreferredWidth(150);
		queryResultTableColumnModel.getColumn(4)
                                                                 .setPreferredWidth(150);
		queryResultTableColumnModel.getColumn(5)
		                                                              .setPreferredWidth(150);
		queryResultTable.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
               // Only double clicks act. The first click of a double click has already selected
               // the row under the mouse, so getSelectedRow points at it.
               if (e.getClickCount() == 2)
               {
                  JTable target = (JTable)e.getSource();
                  int row = target.getSelectedRow();
                  AnnotationQueryResultModel tableModel = (AnnotationQueryResultModel)target.getModel();
                  MeasureDataModel measureDataModel = tableModel.getMeasureDataModel(row);
                  // Measure data already in the model opens directly; otherwise it is fetched by
                  // annotation ID, and a row with no ID does nothing.
                  if (measureDataModel != null)
                  {
                      MeasureManager.getInstance().openDocumentOnSlice(measureDataModel, false);
                  }
                  else
                  {
                      String annotationId = tableModel.getAnnotationId(row);
                      if (annotationId == null || annotationId.isEmpty())
                      {
                          return;
                      }
                      
                      AnnotationQueryClient.getInstance().retrieveMeasureData(annotationId);
                  }
               }
            }
        });
		queryResult.setViewportView(queryResultTable);
		
		AnnotationQueryClient.getInstance().getWindow().showCard(
		    AnnotationQueryViewContentPanel.CARD_QUERY_RESULT);
	}
	
	/**
	 * Reset the query where builder (remove all the query field selectors).
	 */
	
	public void resetQueryWhereBuilder()
	{
		if (this.queryWhereBuilder != null)
		{
			// getComponents returns an array, so removing components while looping over it does
			// not skip any of them.
			for (Component component : this.queryWhereBuilder.getComponents())
			{
				this.queryWhereBuilder.remove(component);
			}
			
			this.queryWhereBuilder.updateUI();
		}
		
		// The map is cleared even when the builder panel was never built, so the two always end up
		// empty together.
		this.queryFieldValueSelectors.clear();
		
		AnnotationQueryClient.getInstance().getWindow().showCard(
		    AnnotationQueryViewContentPanel.CARD_QUERY_FIELD_CHOICES);
	}
	
	/**
	 * Remove a query field value selection from the query where builder.
	 * 
	 * @param queryField - Query field selected
	 */
	
	public void removeQueryFieldValueSelector(
		ConceptDescriptor queryField)
	{
		AnnotationQueryFieldValueSelector queryFieldValueSelector = this.queryFieldValueSelectors.get(queryField);
		if (queryFieldValueSelector != null)
		{
			this.queryWhereBuilder.remove(queryFieldValueSelector);
			this.queryWhereBuilder.updateUI();
			this.queryFieldValueSelectors.remove(queryField);
		}
		
		// With no selector left there is nothing to search, so the field choices card is shown
		// again. This also happens when the field had no selector.
		if (this.queryFieldValueSelectors.size() == 0)
		{
			AnnotationQueryClient.getInstance().getWindow().showCard(
		        AnnotationQueryViewContentPanel.CARD_QUERY_FIELD_CHOICES);
		}
	}
	
	/**
	 * Add a new card for element display.
	 * 
	 * @param cardName
	 *        - Name of the card to add
	 * @param contentPanel
	 *        - Content panel to add in the card
	 * @param vsbPolicy
	 *        - Vertical scroll bar policy
	 * @param hsbPolicy
	 *        - Horizontal scroll bar policy
	 */
	
	private void addCard(
	    final String cardName,
	    JPanel contentPanel,
	    int vsbPolicy,
	    int hsbPolicy)
	{
		JScrollPane card = null;
		if (contentPanel == null)
		{
			card = new JScrollPane(vsbPolicy, hsbPolicy);
		}
		else
		{
			card = new JScrollPane(contentPanel, vsbPolicy, hsbPolicy);
		}
		
		// The card is registered under its name both in cardMap and in the CardLayout (this.add),
		// so showCard and cardMap lookups use the same IDs.
		this.cardMap.put(cardName, card);
		card.setBorder(BorderFactory.createLineBorder(AnnotationQueryLookAndFeel.MAIN_VIEW_CONTENT_BORDER_COLOR.get(LookAndFeelManager.getInstance()
				.getDefault()
				.getId())));
		card.setOpaque(false);
		
		// CardLayout makes the shown card visible, which fires componentShown; this keeps the
		// button states and the header and footer in step with whichever card is shown, however it
		// was reached.
		card.addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentShown(
			    ComponentEvent e)
			{
				if (AnnotationQueryViewContentPanel.CARD_QUERY_FIELD_CHOICES
					.equals(cardName))
				{
					// Choices are refreshed each time that card appears, because selectors may
					// have been added or removed since it was last shown.
					adaptFieldChoicesSelection();
				}
				
				super.componentShown(e);
				
				changeCurrentCard(cardName);
			}
		});
		
		this.add(cardName, card);
	}
	
	/**
	 * Enable only the query field choices that have no value selector yet.
	 */
	
	private void adaptFieldChoicesSelection()
	{
		for (Entry<ConceptDescriptor, JButton> formChoice : this.formChoices
		    .entrySet())
		{
			if (this.queryFieldValueSelectors.get(formChoice.getKey()) == null)
			{
				formChoice.getValue().setEnabled(true);
			}
			else
			{
				formChoice.getValue().setEnabled(false);
			}
		}
	}
	
	/**
	 * Construct buttons associated to the term list given in parameter.
	 * 
	 * @param termList - Term list for which create buttons.
	 * @param toggleButtons - Flag indicating if buttons are toggle or simple
	 * buttons
	 * @param container - Container in which add the buttons.
	 * 
	 * @return Map associating to each term a button.
	 */
	
	static Map<ConceptDescriptor, ? extends AbstractButton> buildTermButtons(
			List<ConceptDescriptor> termList, boolean toggleButtons, Container container)
	{
		// Buttons are placed one per row in column 0: rowIndex grows with each term, and
		// columnIndex never changes.
		Map<ConceptDescriptor, AbstractButton> termButtons = new HashMap<>();
		
		if (termList != null)
		{
			int columnIndex = 0;
			int rowIndex = 0;
			for (ConceptDescriptor term : termList)
			{
				// Only the first character of the code meaning has its case changed (flag true)
				// for the label; the full text is also used as the tooltip, so long labels can
				// still be read.
				String termButtonText = StringUtilities.changeCharCase(term.getCodeMeaning(), 0, true);
				
				AbstractButton termButton;
				if (toggleButtons)
				{
				    termButton = new JToggleButton(
				        termButtonText);
				}
				else
				{
					termButton = new JButton(termButtonText);
				}
				
				termButton
				    .setToolTipText(termButtonText);
				termButton
				    .setBorder(new EmptyBorder(
				        AnnotationQueryLookAndFeel.TERM_SELECTION_BUTTON_EMPTY_BORDER_INSETS));
				termButton.setFont(termButton
				    .getFont()
				    .deriveFont(16.0F));
				
				// Terms that are equal overwrite each other in the map, but each one still adds
				// its own button to the container.
				termButtons.put(term, termButton);
				
				container.add(
			        termButton,
				    new GBC(columnIndex, rowIndex++)
				        .setAnchor(GridBagConstraints.PAGE_START)
				        .setFill(GridBagConstraints.HORIZONTAL)
				        .setInsets(7, 10, 7, 10)
				        .setWeight(1.0, 1.0));
			}
		}
		
		return termButtons;
	}
	
	/**
	 * Returns the header panel of the current displayed card.
	 * 
	 * @return The header panel of the current displayed card.
	 */
	
	JPanel getHeaderPanel()
	{
		return this.mainViewHeaderMap.get(this.currentCard);
	}
	
	/**
	 * Returns the footer panel of the current displayed card.
	 * 
	 * @return The footer panel of the current displayed card.
	 */
	
	JPanel getFooterPanel()
	{
		return this.mainViewFooterMap.get(this.currentCard);
	}
	
	/**
	 * Change the current displayed card of the main view panel.
	 * 
	 * @param newCard
	 *        - ID of the new card to display
	 */
	
	private void changeCurrentCard(
	    String newCard)
	{
		// The header and footer are placed in the parent of this panel. Before the first card
		// change that parent must already hold the header of the current card, or getParent
		// returns null.
		Container parent = this.getHeaderPanel().getParent();
		parent.remove(getHeaderPanel());
		parent.remove(getFooterPanel());
		
		// The card ID must change between the removals and the additions, so the old card's panels
		// are taken out and the new card's panels are put in.
		this.currentCard = newCard;
		
		parent.add(getHeaderPanel(), BorderLayout.NORTH);
		parent.add(getFooterPanel(), BorderLayout.SOUTH);
		parent.validate();
		parent.repaint();
	}
}
