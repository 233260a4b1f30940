/*
 * A Swing panel with two string lists side by side and four buttons between them that move entries
 * from the left list to the right one and back. initScreen, run from the constructor, builds both
 * SortedListModel instances, the lists, their scroll panes and the button and double-click
 * handlers. Every move adds the values to the other model first and then deletes them from the
 * model they came from. Callers seed the left list through addSourceElements, watch the right list
 * through addListDataListener, and read the result with getDestinationSelected or
 * isDestinationEmpty.
 */
package lorratec.entity.tmr.actions.community.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListDataListener;

public class DualListBox extends JPanel
{
    /**
     * Zero padding shared by the labels, the lists and the two add buttons; the two remove buttons
     * use their own 5-pixel side inset.
     */
    private static final Insets EMPTY_INSETS = new Insets( 0, 0, 0, 0 );

    /**
     * Each arrow points the way its button moves entries: > and >> toward the destination list, <
     * and << back to the source.
     */
    private static final String ADD_BUTTON_LABEL = ">";
    private static final String ADD_ALL_BUTTON_LABEL = ">>";
    private static final String REMOVE_BUTTON_LABEL = "<";
    private static final String REMOVE_ALL_BUTTON_LABEL = "<<";

    /**
     * Left-hand list and its model, both created in initScreen, so they stay null until the
     * constructor has run it.
     */
    private JList<String> sourceList;
    private SortedListModel<String> sourceListModel;
    private JList<String> destList;
    private SortedListModel<String> destListModel;

    private final String sourceListLabel;
    private final String destinationListLabel;
    private final DefaultListCellRenderer listCellRenderer;

    public DualListBox( String sourceListLabel, String destinationListLabel, DefaultListCellRenderer listCellRenderer)
    {
        this.sourceListLabel = sourceListLabel;
        this.destinationListLabel = destinationListLabel;
        this.listCellRenderer = listCellRenderer;
        initScreen();
    }

    /**
     * Copies entries by index from 0 to getSize()-1, reading the size once; the move-all handlers
     * pass the other list's live model here.
     */
    private void fillListModel( SortedListModel model, ListModel<String> newValues )
    {
        int size = newValues.getSize();

        for ( int i = 0; i < size; i++ )
        {
            model.add( newValues.getElementAt( i ) );
        }
    }

    private void fillListModel( SortedListModel model, Collection<String> newValues )
    {
        model.addAll( newValues );
    }

    /**
     * Deletes each selected source value from the source model and then resets the selection;
     * callers copy the same values to the destination first, so the entries are moved rather than
     * lost.
     */
    private void clearSourceSelected()
    {
        List<String> selectedElements = sourceList.getSelectedValuesList();

        for ( String selectedElement : selectedElements )
        {
            sourceListModel.removeElement( selectedElement );
        }
        sourceList.getSelectionModel().clearSelection();
    }

    private void clearDestinationSelected()
    {
        List<String> selectedElements = destList.getSelectedValuesList();

        for ( String selectedElement : selectedElements )
        {
            destListModel.removeElement( selectedElement );
        }
        destList.getSelectionModel().clearSelection();
    }

    /**
     * Returns a new ArrayList filled from the destination model, so the caller can change it
     * without altering the panel; it holds every destination entry, not only the highlighted ones.
     */
    public List<String> getDestinationSelected() {
        return new ArrayList<>(destListModel.getModel());
    }

    private void clearSourceListModel()
    {
        sourceListModel.clear();
    }

    private void clearDestinationListModel()
    {
        destListModel.clear();
    }

    private void addSourceElements( ListModel<String> newValue )
    {
        fillListModel( sourceListModel, newValue );
    }

    private void addDestinationElements( ListModel<String> newValue )
    {
        fillListModel( destListModel, newValue );
    }

    /**
     * The only public way to fill the source list; it does not consult the destination model
     * before adding.
     */
    public void addSourceElements( Collection<String> newValue )
    {
        fillListModel( sourceListModel, newValue );
    }

    private void addDestinationElements( Collection<String> newValue )
    {
        fillListModel( destListModel, newValue );
    }

    private void initScreen()
    {
        // Three grid columns: 0 holds the source label and list, 1 the buttons, 2 the destination
        // label and list.
        setLayout( new GridBagLayout() );

        JLabel sourceLabel = new JLabel(sourceListLabel);

        sourceListModel = new SortedListModel<>();
        sourceList = new JList<> (sourceListModel);
        sourceList.setFixedCellWidth(250);
        sourceList.setCellRenderer(listCellRenderer);

        GridBagConstraints gbc = new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, EMPTY_INSETS, 0, 0 );

        add( sourceLabel, gbc );

        // The list spans rows 1 to 5 so the buttons in rows 2 to 5 sit beside it; weightx .425 on
        // each list and 0 on the buttons gives the lists all extra width in equal shares.
        gbc = new GridBagConstraints( 0, 1, 1, 5, .425, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, EMPTY_INSETS, 0, 0 );

        JScrollPane sourceScrollPane = new JScrollPane( sourceList, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED );

        add( sourceScrollPane, gbc );

        // A double click acts on the whole current selection, not only the clicked row, moving it
        // to the destination.
        sourceList.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseClicked( MouseEvent evt )
            {
                // Double-click detected
                if ( evt.getClickCount() == 2 )
                {
                    List<String> selected = sourceList.getSelectedValuesList();
                    addDestinationElements( selected);
                    clearSourceSelected();
                }
            }
        });

        JButton addButton = new JButton(ADD_BUTTON_LABEL);

        gbc = new GridBagConstraints( 1, 2, 1, 1, 0.0, .15, GridBagConstraints.CENTER, GridBagConstraints.NONE, EMPTY_INSETS, 0, 0 );

        add( addButton, gbc );

        addButton.addActionListener( new AddListener() );

        JButton addAllButton = new JButton( ADD_ALL_BUTTON_LABEL );

        gbc = new GridBagConstraints( 1, 3, 1, 1, 0.0, .15, GridBagConstraints.CENTER, GridBagConstraints.NONE, EMPTY_INSETS, 0, 0 );

        add( addAllButton, gbc );

        addAllButton.addActionListener( new AddAllListener() );

        JButton removeButton = new JButton(REMOVE_BUTTON_LABEL);

        Insets insets = new Insets( 0, 5, 0, 5 );

        // Remove sits in row 5 and remove-all in row 4, so the button column reads >, >>, <<, <
        // from top to bottom.
        gbc = new GridBagConstraints( 1, 5, 1, 1, 0.0, .15, GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0, 0 );

        add( removeButton, gbc );

        removeButton.addActionListener( new RemoveListener() );

        JButton removeAllButton = new JButton( REMOVE_ALL_BUTTON_LABEL );

        gbc = new GridBagConstraints( 1, 4, 1, 1, 0.0, .15, GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0, 0 );

        add( removeAllButton, gbc );

        removeAllButton.addActionListener( new RemoveAllListener() );

        JLabel destLabel = new JLabel( destinationListLabel );

        destListModel = new SortedListModel<>();
        destList = new JList<>( destListModel );
        destList.setFixedCellWidth(250);
        destList.setCellRenderer(listCellRenderer);

        gbc = new GridBagConstraints( 2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, EMPTY_INSETS, 0, 0 );

        add( destLabel, gbc );

        gbc = new GridBagConstraints( 2, 1, 1, 5, .425, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, EMPTY_INSETS, 0, 0 );

        JScrollPane destScrollPane = new JScrollPane( destList, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED );

        add( destScrollPane, gbc );

        // Mirror of the source handler: a double click sends the selected destination values back
        // to the source.
        destList.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseClicked( MouseEvent evt )
            {
                // Double-click detected
                if ( evt.getClickCount() == 2 )
                {
                    Collection<String> selected = destList.getSelectedValuesList();
                    addSourceElements(selected);
                    clearDestinationSelected();
                }
            }
        });
    }

    private class AddListener implements ActionListener
    {
        public void actionPerformed( ActionEvent e )
        {
            Collection<String> selected = sourceList.getSelectedValuesList();

            addDestinationElements( selected );

            clearSourceSelected();
        }
    }

    private class AddAllListener implements ActionListener
    {
        public void actionPerformed( ActionEvent e )
        {
            // The source model is copied before clearSourceListModel empties it; with the two
            // calls swapped nothing would be copied and the entries would vanish from both lists.
            addDestinationElements( sourceList.getModel());

            clearSourceListModel();
        }
    }

    private class RemoveListener implements ActionListener
    {
        public void actionPerformed( ActionEvent e )
        {
            Collection<String> selected = destList.getSelectedValuesList();

            addSourceElements( selected );

            clearDestinationSelected();
        }
    }

    private class RemoveAllListener implements ActionListener
    {
        public void actionPerformed( ActionEvent e )
        {
            addSourceElements( destList.getModel() );

            clearDestinationListModel();
        }
    }

    /**
     * True when the destination model holds no entries, and also when the model has not been
     * created yet.
     */
    public boolean isDestinationEmpty() {
        if(destListModel != null) {
            return destListModel.getSize() == 0;
        }

        return true;
    }

    /**
     * Listeners are attached to the destination model only, so source-list changes do not reach
     * them.
     */
    public void addListDataListener(ListDataListener l) {
        destListModel.addListDataListener(l);
    }
}
