/*
 * Builds a Swing window where the user picks a search field, types a value and starts a search
 * through the SearchTdbClient singleton, then shows the outcome. Search progress arrives as
 * SearchTdbClientDoSearchEvent events: eventReceived moves them onto the event dispatch thread and
 * hands them to buildGuiResult. While a search runs, a progress glass pane covers the window. When
 * it ends, the scroll pane shows a result table, a centered "no data" message, or plain error
 * text. The resultTsv field always mirrors what is displayed as tab-separated text, and the banner
 * copy icon puts it on the clipboard; right-clicking a table row opens a per-row menu, and
 * double-clicking opens the row's document through MeasureManager.
 */
package lorratec.measure.tmr.management.gui;

import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.model.core.annotation.semantics.SemanticAnnotation;
import com.lorratec.model.core.resources.AnnotationResource;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.net.URI;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;

import lorratec.awt.GBC;
import lorratec.awt.ImageIconManager;
import lorratec.awt.ProgressGlassPane;
import lorratec.awt.SelectionList;
import lorratec.awt.actions.Action;
import lorratec.measure.tmr.MeasureManager;
import lorratec.measure.tmr.events.SearchTdbClientDoSearchEvent;
import lorratec.measure.tmr.management.actions.CopyAnnotationUriAction;
import lorratec.measure.tmr.management.actions.ShowAnnotationNearbyGraphNquadsWindowAction;
import lorratec.measure.tmr.management.actions.ShowAnnotationXmlAction;
import lorratec.measure.tmr.management.controller.SearchTdbClient;
import lorratec.measure.tmr.management.model.AnnotationResourceSearchResultModel;
import lorratec.util.Language;
import lorratec.util.ProgressModel;
import lorratec.util.StringUtilities;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

/**
 * GUI for searching the TDB.
 *
 */
public class SearchTdbWindow extends JFrame implements IEventListener
{
        private static final Logger LOGGER = LoggerFactory.getInstance().getLogger( LoggerCategory.TM_MEASURE );

        /**
         * Shared by the frame title and the banner label at the top of the header panel.
         */
        protected static final String WINDOW_TITLE = Language.translate("Search the TDB");
        private static final long serialVersionUID = -3463675327295167522L;
        /**
         * Choice list filled from the client's contextual choice/alias pairs; it is bound to
         * searchValue below and can be refilled through resetSearchFieldItems.
         */
        private SelectionList searchField;
        private JTextField searchValue;
        private JCheckBox excludeDeletedOption;
        private ProgressGlassPane progressGlassPane;
        private JScrollPane resultPane;
        /**
         * Tab-separated copy of the current result. It starts empty and is cleared while a search
         * runs. It is then replaced by the table TSV, the centered message or the error text, and
         * read by the copy icon when it is pressed.
         */
        private String resultTsv = "";

        public SearchTdbWindow()
        {
                super( WINDOW_TITLE );
                // The GUI is built before subscribing, so any event delivered to eventReceived
                // finds resultPane and progressGlassPane already created; buildGuiResult would
                // fail on null panes otherwise.
                buildGuiStructure();
                // Subscribe to events
                SearchTdbClient.getInstance().getEventProducer().addEventListener(new WeakEventListener(this));
                // Add window listener
                this.addWindowListener( new SearchTdbCloseWindowAdapter() );
        }

        /**
         * Replaces (and rebuilds) the search field elements.
         */
        public void resetSearchFieldItems()
        {
                // Asks the client for a freshly built choice/alias array and passes it to the
                // existing SelectionList, so the list reflects the client's current context.
                searchField.replaceChoiceAliasPairs( SearchTdbClient.getInstance().buildContextualChoiceAliasPairArray() );
        }/** resetSearchFieldItems */

        /**
         * @return the search field selected index. Or -1 if undefined.
         */
        public int getSearchFieldSelectedIndex()
        {
                // Returns -1 only before searchField exists; once the constructor has run, the
                // list's own selection is returned.
                return this.searchField != null ? this.searchField.getSelectedIndex() : -1;
        }/** getSearchFieldSelectedIndex */

        public String getSearchValueText()
        {
                // Returns null only before the text field exists; otherwise it returns the field's
                // current text, possibly empty.
                return this.searchValue != null ? this.searchValue.getText() : null;
        }/** getSearchValueText */

        public boolean isExcludeDeleted()
        {
                // The fallback of true matches the checkbox's initial selected state set in
                // buildGuiStructure.
                return this.excludeDeletedOption != null ? this.excludeDeletedOption.isSelected() : true;
        }/** isExcludeDeleted */

        @Override
        public void dispose()
        {
                super.dispose();
        }/** dispose */

        @Override
        public void eventReceived(Event<?> event)
        {
                // If needed, call SwingUtilities.invokeLater(Runnable), and exit
                // The caller event is not the EDT.
                if( !SwingUtilities.isEventDispatchThread() )
                {
                        SwingUtilities.invokeLater( new Runnable()
                        {
                                @Override
                                public void run()
                                {
                                        eventReceived( event );
                                }
                        } );
                        return;
                }

                // Only search events are handled; events of any other type are received and
                // ignored.
                if ( event instanceof SearchTdbClientDoSearchEvent )
                {
                        SearchTdbClientDoSearchEvent searchTdbClientDoSearchEvent = (SearchTdbClientDoSearchEvent) event;
                        buildGuiResult(searchTdbClientDoSearchEvent.isFinished(), searchTdbClientDoSearchEvent.getErrorMessage() );
                }
        }


        private void buildGuiStructure()
        {
                // Create frame *****************************************************
                this.setPreferredSize( new Dimension( 700, 600 ) );
                // The explicit preferred size of 700x600 survives the pack() at the end, because
                // pack uses getPreferredSize, so the frame ends up 700x600 at screen position (20,
                // 70).
                this.setBounds( 20, 70, getPreferredSize().width, getPreferredSize().height );
                // Set layout *******************************************************
                Container contentPane = this.getContentPane();
                contentPane.setLayout( new BorderLayout() );

                // Set image
                this.setIconImage( ImageIconManager.getInstance().retrieveImage( "trayicon.png" ) );
                // Create progress glass pane *********************************************
                this.progressGlassPane = new ProgressGlassPane(this, true);
                // The glass pane starts hidden and without a progress model; buildGuiResult shows
                // it only while a search is unfinished.
                this.progressGlassPane.setProgressModel( null );
                this.progressGlassPane.setVisible( false );// Invisible by default
                this.setGlassPane(progressGlassPane);
                // Header panel creation is starting ==============================================================
                JPanel headerPanel = new JPanel();
                headerPanel.setLayout(new GridBagLayout());
                contentPane.add(headerPanel, BorderLayout.NORTH);

                // Header panel - banner container creation =================================
                JPanel titlePanel = new JPanel();
                titlePanel.setLayout(new GridBagLayout());
                titlePanel.setBackground(UIManager.getColor("Lorratec.dialog.title.banner.background"));
                // The banner spans three grid columns so that it lines up with the three cells of
                // header row 1: search field, value and exclude-deleted checkbox.
                GBC gbc = new GBC(0,0).setWeight(1, 1).setAnchor(GBC.LINE_START).setInsets(10).setFill(GBC.HORIZONTAL);
                gbc.gridwidth = 3;
                headerPanel.add(titlePanel, gbc);


                // Header panel - banner title creation =====================================
                JLabel title = new JLabel(WINDOW_TITLE,
                        ImageIconManager.getInstance().retrieveDefaultIcon( "document-server_32.png" ), SwingConstants.LEFT);
                title.setHorizontalAlignment(SwingConstants.LEFT);
                title.setFont(title.getFont().deriveFont(20.0F).deriveFont(Font.BOLD));
                title.setOpaque(true);
                title.setIconTextGap(15);
                title.setBackground(UIManager.getColor("Lorratec.dialog.title.banner.background"));
                title.setForeground(UIManager.getColor("Lorratec.dialog.title.banner.foreground"));
                title.setBorder(new javax.swing.border.EmptyBorder(5,5,5,5));

                gbc = new GBC(0,0).setWeight(1, 1).setAnchor(GBC.LINE_START).setFill(GBC.HORIZONTAL);
                titlePanel.add(title, gbc);

                JLabel copyIconLabel = new JLabel(ImageIconManager.getInstance().retrieveDefaultIcon( "copy_16.png" ));
                copyIconLabel.setToolTipText(Language.translate( "Copy displayed data in clipboard" ));
        		// resultTsv is read when the mouse is pressed, not when the listener is created.
        		// Each press therefore copies the result currently shown, or empty text while a
        		// search is running. The StringSelection serves as both the contents and the
        		// clipboard owner.
        		copyIconLabel.addMouseListener(new MouseAdapter() {
        			@Override
        			public void mousePressed(MouseEvent me) {
        		        StringSelection selection = new StringSelection( resultTsv );
        		        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        		        clipboard.setContents( selection, selection );
        			}
        	      });
                gbc = new GBC(1,0).setWeight(1, 1).setAnchor(GBC.LINE_END).setInsets(5);
                titlePanel.add(copyIconLabel, gbc);

                // Search field ==============================================================
                searchField = new SelectionList( Language.translate("Search field"), SearchTdbClient.getInstance().buildContextualChoiceAliasPairArray() );
                searchField.setFieldPreferredHeight(25);//Adapt Height to other fields
                // Add search field to the panel
                gbc = new GBC(0,1).setWeight(0, 1).setAnchor(GBC.LINE_START).setInsets(5, 10, 5, 5).setFill(GBC.BOTH);
                headerPanel.add(searchField.getPanel(), gbc );

                // Search field value ==============================================================
                searchValue = new JTextField();
                searchValue.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
                gbc = new GBC(1,1).setWeight(1, 1).setAnchor(GBC.LINE_START).setInsets(5, 5, 5, 5).setFill(GBC.HORIZONTAL);
                headerPanel.add(searchValue, gbc );
                this.searchField.bindTextComponent( this.searchValue, SelectionList.TwoWayBindingType.UPDATE_SELECTED_ALIAS_VALUE );

                // Search on key pressed ============================================================
                searchValue.addKeyListener(new KeyListener() {
                        @Override
                        public void keyTyped(KeyEvent keyEvent) { }
                        @Override
                        public void keyPressed(KeyEvent keyEvent)
                        {
                                // Enter in the value field calls the same argument-less doSearch
                                // as the Search button, so both entry points start an identical
                                // search.
                                if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER ) {
                                        // Perform search
                                        SearchTdbClient.getInstance().doSearch();
                                }
                        }
                        @Override
                        public void keyReleased(KeyEvent keyEvent) { }
                });

                // Search Options =================================
                 //excludeDeleted
                excludeDeletedOption = new JCheckBox();
                excludeDeletedOption.setToolTipText(Language.translate( "Exclude deleted annotations from the search result" ));
                // Selected by default, which is also what isExcludeDeleted reports if the checkbox
                // were missing.
                excludeDeletedOption.setSelected(true);
                gbc = new GBC(2,1).setWeight(0, 1).setAnchor(GBC.LINE_START).setInsets(5, 5, 5, 10);
                headerPanel.add(excludeDeletedOption, gbc );

                // Search button =============================================================
                // Create search button
                JButton searchButton = new JButton( Language.translate("Search") );
                // Row 2 spans all three columns so the button stretches across the header under
                // the search inputs.
                gbc = new GBC(0,2).setWeight(1, 1).setAnchor(GBC.CENTER).setInsets(0, 5, 5, 5).setFill(GBC.BOTH);
                gbc.gridwidth = 3;
                headerPanel.add(searchButton, gbc );
                // Add action listener for "search" action
                searchButton.addActionListener( new ActionListener()
                {
                        @Override
                        public void actionPerformed(ActionEvent actionEvent)
                        {
                                // Perform search
                                SearchTdbClient.getInstance().doSearch();
                        }
                } );
                //Header panel creation is ending ======================================================

                // Center panel containing Result creation is starting ===================================
                JPanel centerPanel = new JPanel();
                centerPanel.setLayout(new GridBagLayout());
                contentPane.add(centerPanel, BorderLayout.CENTER);

                // Result area creation starting =================================
             // Create scroll pane for result
                this.resultPane = new JScrollPane( JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                        JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
                // Add the scroll pane to the panel
                gbc = new GBC(1,1).setWeight(1, 1).setAnchor(GBC.LINE_START).setInsets(5).setFill(GBC.BOTH);
                centerPanel.add( this.resultPane, gbc );

                this.pack();
        }/** buildGuiStructure */


        /**
         * Defines and controls the corresponding progress model and progress glass pane visibility.
         * @param glassPaneMessage The glass pane message to be displayed.
         * @param progressModel The progress model related to the progress glass pane.
         * @param visible Defines if the progress glass pane is visible or not.
         */
        private void defineProgressGlassPane(String glassPaneMessage, ProgressModel progressModel, boolean visible)
        {
                // Message and model are applied before visibility changes, so the pane never
                // appears showing stale content from a previous call.
                this.progressGlassPane.setMessage(glassPaneMessage);
                this.progressGlassPane.setProgressModel(progressModel);
                this.progressGlassPane.setVisible(visible);
        }/** defineProgressGlassPane */

        /**
         * Defines and displays the progress glass pane.
         * @param glassPaneMessage The displayed message.
         */
        private void displayProgressGlassPane(String glassPaneMessage, ProgressModel progressModel)
        {
                defineProgressGlassPane(glassPaneMessage, progressModel, true);
        }/** displayProgressGlassPane */

        /**
         * Defines and displays the progress glass pane.
         * @param glassPaneMessage The displayed message.
         */
        private void displayProgressGlassPane(String glassPaneMessage)
        {
                displayProgressGlassPane(glassPaneMessage, null);
        }/** displayProgressGlassPane */

        /**
         * Hides the progress glass pane.
         */
        private void hideProgressGlassPane()
        {
                // Clears the message and the progress model as well as hiding, so the next display
                // starts from a blank state.
                defineProgressGlassPane(null, null, false);
        }/** hideProgressGlassPane */

        /**
         * Displays the given text as a non-editable, monospaced result.
         * @param stacktrace The text to display.
         */
        private void buildPlainTextResult( String stacktrace )
        {
                // Used for error messages and exception stack traces. The monospaced font keeps
                // stack trace indentation aligned, and the text area is read-only so the shown
                // error cannot be edited.
                JTextArea stacktraceTextArea = new JTextArea(stacktrace);
                stacktraceTextArea.setFont(new Font("monospaced", Font.PLAIN, 12));
                stacktraceTextArea.setEditable(false);
                this.resultPane.setViewportView(stacktraceTextArea);
                // The copy icon then copies exactly the displayed error text.
                resultTsv = stacktrace;
        }/** buildPlainTextResult */

        /**
         * Builds plain text, wrapped result to communicate information to the user
         * @param message
         */
        private void buildCenteredMessageResult(String message)
        {
                JPanel messagePanel = new JPanel(new GridBagLayout());
                JLabel messageLabel = new JLabel(message);
                // Weight 1,1 and fill BOTH stretch the label over the whole panel, and its
                // centered horizontal alignment places the text in the middle of the result area.
                messagePanel.add( messageLabel, new GBC(0,0).setAnchor(GBC.PAGE_START).setFill(GBC.BOTH).setWeight(1, 1) );
          messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
          messageLabel.setFont(messageLabel.getFont().deriveFont(18.0F));

          this.resultPane.setViewportView(messagePanel);
                // Copying while a message is shown yields the message itself rather than an empty
                // or stale table.
                resultTsv = message;
          return;

        }/** buildCenteredMessageResult */

        /**
         * Builds the search result table.
         */
        private void buildSearchResultTable()
        {
                // A null model throws IllegalStateException; buildGuiResult catches it and
                // displays its stack trace in the result area.
                AnnotationResourceSearchResultModel searchResultModel = SearchTdbClient.getInstance().getModel();
                if( searchResultModel == null )
                {
                        throw new IllegalStateException("Annotation resource search result model cannot be null");
                }

                // Zero rows produce the centered "No annotation data found" message instead of an
                // empty table, and resultTsv becomes that message.
                if ( searchResultModel.getRowCount() > 0 )
                {
                JTable searchResultTable = new JTable( searchResultModel )
                {
                        @Override
                        public Component prepareRenderer( TableCellRenderer renderer, int row, int column )
                        {
                                Component component = super.prepareRenderer(renderer, row, column);
                                // Handle deleted entries from the user data model (row to row)
                                AnnotationResourceSearchResultModel tableModel = (AnnotationResourceSearchResultModel) this.getModel();
                                // prepareRenderer runs for every cell, so this per-row lookup
                                // strikes through every cell of a row whose MeasureDataModel is
                                // marked deleted. No row sorter is set on this table, so the view
                                // row passed here equals the model row.
                                MeasureDataModel measureDataModel = tableModel.getMeasureDataModel( row );
                                if( measureDataModel != null && measureDataModel.isDeleted() )
                                {
                                         @SuppressWarnings("unchecked")
                                         Map<TextAttribute,Object> fontAttributes = (Map<TextAttribute,Object>) component.getFont().getAttributes();
                                        // Adding STRIKETHROUGH_ON to the current font's attributes
                                        // and deriving a new font keeps the renderer's family,
                                        // size and style while adding the line.
                                        fontAttributes.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
                                        Font strikeThroughFont = component.getFont().deriveFont(fontAttributes);
                                        component.setFont(strikeThroughFont);
                                }

                                return component;
                        }
                };
                // The base row height of 30 is the minimum that updateRowHeights later keeps for
                // every row.
                searchResultTable.setFont(searchResultTable.getFont().deriveFont(12.0F));
                searchResultTable.setRowHeight( 30 );

                // Now we're going to massage the table header
                JTableHeader tableHeader = searchResultTable.getTableHeader();
                // Set the default header renderer to be left-justified
                tableHeader.setDefaultRenderer( new HeaderRenderer( searchResultTable ) );
                // Get the table's column model
                TableColumnModel queryResultTableColumnModel = searchResultTable.getColumnModel();
                // Indexes 0 to 9 require the model to have at least ten columns; fewer would throw
                // here, and buildGuiResult shows that failure as a stack trace. The widths total
                // 1470, more than the 700-wide frame, so under JTable's default auto-resize mode
                // they act as relative proportions rather than pixel widths.
                queryResultTableColumnModel.getColumn( 0 ).setPreferredWidth( 200 );
                queryResultTableColumnModel.getColumn( 1 ).setPreferredWidth( 100 );
                queryResultTableColumnModel.getColumn( 2 ).setPreferredWidth( 150 );
                queryResultTableColumnModel.getColumn( 3 ).setPreferredWidth(75 );
                queryResultTableColumnModel.getColumn( 4 ).setPreferredWidth( 225 );
                queryResultTableColumnModel.getColumn( 5 ).setPreferredWidth(225 );
                queryResultTableColumnModel.getColumn( 6 ).setPreferredWidth( 115 );
                queryResultTableColumnModel.getColumn( 7 ).setPreferredWidth( 150 );
                queryResultTableColumnModel.getColumn( 8 ).setPreferredWidth( 115 );
                queryResultTableColumnModel.getColumn( 9 ).setPreferredWidth( 115 );

                // The popup trigger is checked on both the press and the release, because
                // isPopupTrigger fires on release on some platforms and on press on others.
                searchResultTable.addMouseListener( new MouseAdapter()
                {
                        @Override
                        public void mousePressed( MouseEvent mouseEvent )
                        {
                                showAnnotationContextualMenu( mouseEvent );
                        }/** mousePressed */

                        @Override
                        public void mouseReleased( MouseEvent mouseEvent )
                        {
                                showAnnotationContextualMenu( mouseEvent );
                        }/** mouseReleased */

                        @Override
                        public void mouseClicked( MouseEvent mouseEvent )
                        {
                                // A double click acts on the selected row, which the first click
                                // of the double click has just selected. Rows without a
                                // MeasureDataModel are skipped; otherwise openDocumentOnSlice is
                                // called with true.
                                if ( mouseEvent.getClickCount() == 2 )// double click management
                                {
                                        // Open the corresponding data set

                                        // Retrieve the event source
                                        JTable target = (JTable) mouseEvent.getSource();
                                        // Retrieve the position of the selected row
                                        int row = target.getSelectedRow();
                                        AnnotationResourceSearchResultModel tableModel = (AnnotationResourceSearchResultModel) target.getModel();
                                        // Retrieve the corresponding measure datamodel instance
                                        MeasureDataModel measureDataModel = tableModel.getMeasureDataModel( row );
                                        if (measureDataModel != null)
                                        {
                                                MeasureManager.getInstance().openDocumentOnSlice(measureDataModel, true);
                                        }
                                }
                        }/** mouseClicked */
                });

                // The TSV is built from the whole model, header line plus one line per row, not
                // only from the visible area.
                this.resultPane.setViewportView( searchResultTable );
                resultTsv = buildTsv(searchResultModel);

                //Update row height as data change
                updateRowHeights(searchResultTable, 7);
                } else {
                        this.buildCenteredMessageResult( Language.translate("No annotation data found" ) );
                }
        }/** buildSearchResultTable() */

        /**
         * Builds the search result, or displays the progress glass pane while the search is running.
         * @param isFinished true if the search process is finished.
         * @param errorMessage Error message (set if an error has occured).
         */
        private void buildGuiResult(boolean isFinished, String errorMessage)
        {
                // Behavior defined by the search process stage (finished or not)
                if( isFinished )
                {
                        // A finished event must carry a non-null error message: an empty string
                        // means success, and any other text is shown as the error.
                        if( errorMessage.isEmpty() )    // No error message
                        {
                                try
                                {
                                        // Any exception from building the table is turned into a
                                        // stack trace display instead of escaping the EDT handler.
                                        // This covers a null model, too few columns and a
                                        // non-String cell value.
                                        buildSearchResultTable();
                                }
                                catch(Exception e)
                                {
                                        buildPlainTextResult(ExceptionUtils.getStackTrace(e));
                                }
                        }
                        else// Error message
                        {
                                buildPlainTextResult(errorMessage);
                        }
                        // Hidden for every finished outcome (table, message, error or stack
                        // trace), so the window becomes usable again.
                        hideProgressGlassPane();
                }
                else// Not finished
                {
                        // The overlay has no progress model, only a message. The previous result
                        // stays in the viewport underneath, but resultTsv is cleared so copying
                        // mid-search yields empty text.
                        displayProgressGlassPane(Language.translate( "Retrieving linked data from the server..." ));
                        resultTsv = "";
                }
        }/** buildGuiResult */

    /**
     * For each row, renders the cell of columnIndex and sets that row's height to the larger of
     * the table-wide default height and the component's preferred height. With the default of 30,
     * a preferred height of 48 gives a 48-pixel row, while 20 keeps the row at 30.
     */
    private static void updateRowHeights(JTable table, int columnIndex) {
                for(int row = 0; row < table.getRowCount(); row++)
                {
                        int rowHeight = table.getRowHeight();
                        Component comp = table.prepareRenderer(table.getCellRenderer(row, columnIndex), row, columnIndex);
                        rowHeight = Math.max(rowHeight, comp.getPreferredSize().height);
                        table.setRowHeight(row, rowHeight);
                }
        }/** updateRowHeights(JTable table, int columnIndex) */

        /**
         * @param mouseEvent
         */
        private void showAnnotationContextualMenu( MouseEvent mouseEvent )
        {
                // Handle mouse click
                if( !mouseEvent.isPopupTrigger() )
                {
                        return;// exit
                }
                JTable table = (JTable) mouseEvent.getSource();
                // The cast assumes the table's model is the search result model, which holds for
                // the table built in buildSearchResultTable.
                AnnotationResourceSearchResultModel searchResultModel = table != null ? (AnnotationResourceSearchResultModel) table.getModel() : null;
                if( searchResultModel == null )
                {
                        return;// exit
                }
                // rowAtPoint returns -1 when the click falls below the last row, and then no menu
                // is shown.
                int clickedRow = table != null ? table.rowAtPoint( mouseEvent.getPoint() ) : -1;

                if ( clickedRow > -1 )
                {
                        JPopupMenu popupMenu = new JPopupMenu();

                    // Copy to clipboard action for the clicked row only
                    popupMenu.add( new CopyAnnotationResourceAction(searchResultModel, clickedRow) );

                    MeasureDataModel measureDataModel = searchResultModel.getMeasureDataModel( clickedRow );
                    if (measureDataModel != null) {
                        popupMenu.add( new CopyAnnotationUriAction(measureDataModel) );
                        popupMenu.add( new ShowAnnotationXmlAction(measureDataModel) );
                        popupMenu.add( new ShowAnnotationNearbyGraphNquadsWindowAction(measureDataModel) );
                }

                        // The menu opens at the click position relative to the clicked component.
                        popupMenu.show( mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY() );
                }
        }/** showAnnotationContextualMenu */

        /**
         * Renders the column headers left-justified
         */
        private static class HeaderRenderer implements TableCellRenderer
        {
                /**
                 * Holds the header's own default renderer instance; every header cell is delegated
                 * to it.
                 */
                DefaultTableCellRenderer renderer;

                public HeaderRenderer( JTable table )
                {
                        // The cast requires the look and feel's default header renderer to be a
                        // DefaultTableCellRenderer. Setting LEFT changes that shared instance,
                        // which is what makes the delegated headers left-aligned.
                        renderer = (DefaultTableCellRenderer) table.getTableHeader().getDefaultRenderer();
                        renderer.setHorizontalAlignment( JLabel.LEFT );
                }/** HeaderRenderer */

                @Override
                public Component getTableCellRendererComponent( JTable table, Object value,
                        boolean isSelected, boolean hasFocus, int row, int column )
                {
                        return renderer.getTableCellRendererComponent( table, value, isSelected,
                                hasFocus, row, column );
                }/** getTableCellRendererComponent */
        }/** HeaderRenderer */

    /**
     * With N model columns, the header holds N + 2 fields: "Annotation URI", the N column names,
     * then "Deletion date". This matches the -1, 0 to N-1, N field order used by addTsvLine. A
     * null model yields an empty header.
     */
    private static String buildTsvHeader(AnnotationResourceSearchResultModel searchResultModel) {
        if (searchResultModel == null)
        {
            return "";
        }

        List<String> tsvColList = new ArrayList<>();
        tsvColList.add( Language.translate("Annotation URI") );
        for ( int col = 0; col < searchResultModel.getColumnCount(); col++ )
        {
            tsvColList.add( searchResultModel.getColumnName( col ) );
        }

                // Manually add the "deletion date" column
                tsvColList.add( Language.translate("Deletion date") );

        return StringUtilities.buildTsv( tsvColList );
    }

    /**
     * Appends one field for the given row and column to the list and returns that same list,
     * creating a list when null is passed. Column -1 selects the annotation URI, columns below the
     * model's column count select the model value, and any higher column selects the deletion
     * time.
     */
    private static List<String> buildTsvContent(AnnotationResourceSearchResultModel searchResultModel, int row, int col, List<String> tsvColList) {
        if (tsvColList == null)
        {
            tsvColList = new ArrayList<>();
        }
        if (searchResultModel == null)
        {
            return tsvColList;
        }


        // Build the corresponding line
        AnnotationResource annotationResource = searchResultModel.getAnnotationResource(row);
        SemanticAnnotation semanticAnnotation = annotationResource != null ? annotationResource.getAnnotation() : null;
        URI semanticAnnotationUri = semanticAnnotation != null ? semanticAnnotation.getUri() : null;
        // Any missing link in the chain of resource, annotation and URI gives an empty field
        // rather than the text "null".
        String annotationUri = semanticAnnotationUri != null ? String.valueOf(semanticAnnotationUri) : "" ;


        if(col == -1)
        {
                        tsvColList.add( annotationUri );
        } else
                if( col < searchResultModel.getColumnCount() ) {
                        // Cell values are cast to String, so the model must return strings or
                        // null; null becomes an empty field.
                        tsvColList.add( StringUtils.defaultString( (String) searchResultModel.getValueAt( row, col ) ) );
                } else {
                        LocalDateTime deletedTime = semanticAnnotation != null ? semanticAnnotation.getDeletedTime() : null;
                        // A missing annotation or deletion time gives an empty field; otherwise
                        // the time is formatted with the model's DATE_TIME_FORMATTER.
                        String formattedDeletedTime = deletedTime != null ? deletedTime.format(AnnotationResourceSearchResultModel.DATE_TIME_FORMATTER ) : null;
                        tsvColList.add( StringUtils.defaultString( formattedDeletedTime ) );
                }

        return tsvColList;
    }

    /**
     * Builds one line with fields -1, 0 to N-1 and N, so a 10-column model yields 12 tab-separated
     * fields aligned with buildTsvHeader. The model must be non-null because getColumnCount is
     * called directly; both buildTsv overloads check for null first.
     */
    private static void addTsvLine(List<String> tsvLineList, AnnotationResourceSearchResultModel searchResultModel, int row) {
        List<String> tsvColList = new ArrayList<>();
        tsvColList = buildTsvContent(searchResultModel, row, -1, tsvColList);
        for ( int col = 0; col < searchResultModel.getColumnCount(); col++ )
        {
                tsvColList = buildTsvContent(searchResultModel, row, col, tsvColList);
        }
                tsvColList = buildTsvContent(searchResultModel, row, searchResultModel.getColumnCount(), tsvColList);
                        tsvLineList.add( StringUtilities.buildTsv( tsvColList ) );

        }
    /**
     * Returns the TSV representation (header and one line) of the given row of the search result model.
     * @param searchResultModel The search result model.
     * @param row The annotation resource row.
     * @return The TSV representation of the given row.
     */
    private static String buildTsv(AnnotationResourceSearchResultModel searchResultModel, int row) {

        if( searchResultModel == null )
        {
                return "";
        }

        // Build the header
        List<String> tsvLineList = new ArrayList<>();
        String tsvHeader = buildTsvHeader(searchResultModel);
        // For a non-null model the header is never empty, so this check always passes here.
        if( tsvHeader != null && !tsvHeader.isEmpty())
        {
                tsvLineList.add( tsvHeader );
        }
                addTsvLine(tsvLineList, searchResultModel, row);

        // Lines are joined with CRLF and carry no trailing line break.
        return tsvLineList.stream().collect( Collectors.joining( "\r\n" ) );

    }

    /**
     * Returns the TSV representation of all rows of the given search result model.
     * @param searchResultModel The search result model.
     * @return The TSV representation of the search result model.
     */
    private static String buildTsv(AnnotationResourceSearchResultModel searchResultModel) {

        if( searchResultModel == null )
        {
                return "";
        }

        // Build the header
        List<String> tsvLineList = new ArrayList<>();
        String tsvHeader = buildTsvHeader(searchResultModel);
        if( tsvHeader != null && !tsvHeader.isEmpty())
        {
                tsvLineList.add( tsvHeader );
        }

                for (int row=0; row<searchResultModel.getRowCount(); row++) {
                        addTsvLine(tsvLineList, searchResultModel, row);
                }

        return tsvLineList.stream().collect( Collectors.joining( "\r\n" ) );

    }

    /**
     * Context-menu action that copies one search result row as tab-separated text, header
     * included.
     */
    private static class CopyAnnotationResourceAction extends Action {

                private static final long serialVersionUID = -6078611065921671620L;
                private static final String ID = "CopyAnnotationResource";
                private static final String NAME = Language.translate( "Copy annotation data in clipboard" );
                private AnnotationResourceSearchResultModel searchResultModel;
                /**
                 * The row index is captured when the menu is built, so it refers to the row under
                 * the pointer at right-click time.
                 */
                private int row;
                public CopyAnnotationResourceAction(AnnotationResourceSearchResultModel searchResultModel, int row)
        {
                        super( ID, NAME );
                this.searchResultModel = searchResultModel;
                        this.row = row;
        }

                @Override
                public String getTooltip()
                {
                        return NAME;
                }

                @Override
                public void actionPerformed( ActionEvent actionEvent )
                {
                        // The TSV is built when the action fires, from the model's content at that
                        // moment for the stored row index.
                        StringSelection selection = new StringSelection( buildTsv(searchResultModel, row) );
                        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                        clipboard.setContents( selection, selection );
                }

        }

}/** SearchTdbWindow */
