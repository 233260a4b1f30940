/*
 * Shows the layers of one StudyLayerList category as a Swing table, with one row per layer and one
 * column per entry of a property-code array. Cell reads and writes go through shared static
 * helpers. On read they turn DATE and MODIFIABLE values into display text; on write they vet NAME
 * edits. The inner LayersTable is bound to the enclosing model instance and sizes its columns from
 * sample strings. It can also build a LayersPanel, which pairs the table with a detail table that
 * LayerInfoTableModel rebuilds on each selection change, one property per row. finish detaches
 * that panel's selection listener.
 */
package lorratec.om.image.layer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

import lorratec.util.Language;

/**
 * Model for layer table
 *
 */
public class LayersTableModel extends AbstractTableModel
{

    /**
     * Each preset lists StudyLayer property codes in column order: column i of a model built with
     * an array shows property array[i].
     */
    public static final int[] propertiesExtended = { 0, 3, 4, 8, 9 };

    public static final int[] propertiesBasic = { 3, 4 };

    /**
     * The detail table in LayersPanel uses this preset, with one row per code.
     */
    public static final int[] propertiesDetails = { 1, 5, 6, 7 };

    public static final int[] propertiesExtendedWithDetails = { 1, 3, 4, 5, 6, 7 };

    /**
     * Rows come only from the layerListType category of this list, so two models on the same list
     * can show different layers.
     */
    StudyLayerList            myLayerList   = null;

    StudyLayerList.LayerCategory layerListType = null;

    /**
     * The array is kept as given. Its length fixes the column count, and its entries map columns
     * to properties.
     */
    private int[]             properties    = null;

    public LayersTableModel( StudyLayerList sll, final StudyLayerList.LayerCategory type, final int[] properties )
    {
        super();
        myLayerList = sll;
        this.properties = properties;
        this.layerListType = type;
    }

    /**
     * col must lie within the properties array, or an ArrayIndexOutOfBoundsException is thrown.
     */
    private int getPropertyFromColumn( final int col )
    {
        return this.properties[col];
    }

    @Override
    public int getColumnCount()
    {
        return this.properties.length;
    }

    @Override
    public int getRowCount()
    {
        // The count is read from the list on every call, so the table follows list changes once a
        // table event is fired.
        return myLayerList.getNumberOfLayers( layerListType );
    }

    @Override
    public String getColumnName( final int col )
    {
        return StudyLayer.getPropertyName( getPropertyFromColumn( col ) );
    }

    @Override
    public Object getValueAt( final int row, final int col )
    {
        // An out-of-range row gives a null layer, and the helper then returns null for the cell.
        StudyLayer sl = getLayer( row );
        return getFormattedPropertyValue( getPropertyFromColumn( col ), sl );
    }

    @Override
    public Class getColumnClass( final int col )
    {
        // Column type is taken from row 0's value; when that value is null (including an empty
        // list, where getLayer returns null) the column falls back to Object.
        Object value = getValueAt( 0, col );
        return value == null ? Object.class : value.getClass();
    }

    @Override
    public boolean isCellEditable( final int row, final int col )
    {
        // A row with no layer behind it is never editable.
        StudyLayer sl = getLayer( row );
        if( sl == null )
            return false;
        return sl.isPropertyEditable( getPropertyFromColumn( col ) );
    }

    @Override
    public void setValueAt( final Object value, final int row, final int col )
    {
        StudyLayer sl = getLayer( row );

        // The static helper returns quietly for a null layer, and for a duplicate name it only
        // beeps. The full-table change event below still fires in both cases.
        setFormattedPropertyValue( getPropertyFromColumn( col ), value, sl );

        fireTableDataChanged();
    }

    /**
     * The width comes from a fixed sample string for the column's property, not from the cell
     * contents.
     */
    private int getColumnWidth( final int col, final Font font )
    {
        return getPropertyWidth( getPropertyFromColumn( col ), font );
    }

    public StudyLayer getLayer( final int row )
    {
        // Guarding the bounds here lets every caller treat null as "no such row" instead of
        // catching an exception from the list model.
        if( (row < 0) || (row >= myLayerList.getNumberOfLayers( layerListType )) )
            return null;
        else
            return (StudyLayer) myLayerList.getLayerList( layerListType ).getModel().getElementAt( row );
    }

    /**
     * selectionMode is passed on to JTable.setSelectionMode, so it takes the ListSelectionModel
     * mode constants.
     */
    public LayersTable tableFactory( final int selectionMode )
    {
        return new LayersTable( selectionMode );
    }

    /**
     * An inner class, so each table is wired to the model instance that created it, and
     * getLayersModel can hand that instance back.
     */
    public class LayersTable extends JTable
    {
        private LayersPanel layersPanel = null;

        private LayersTable( final int selectionMode )
        {
            super( LayersTableModel.this );

            setRowSelectionAllowed( true );
            setColumnSelectionAllowed( false );
            setSelectionMode( selectionMode );
            // Widths are computed once here from the table's current font. Call
            // setColumnWidthsForTable again to recompute them.
            setColumnWidthsForTable();
        }

        public void setColumnWidthsForTable()
        {
            for( int i = 0; i < getColumnModel().getColumnCount(); i++ )
            {
                getColumnModel().getColumn( i ).setPreferredWidth(
                        LayersTableModel.this.getColumnWidth( i, getFont() ) );
            }
        }

        /**
         * Each call builds a new panel and replaces the stored one, so finish only reaches the
         * panel built last.
         */
        public LayersPanel panelFactory( final String title, final JComponent[] buttons )
        {
            layersPanel = new LayersPanel( title, buttons );
            return layersPanel;
        }

        /**
         * Safe to call before any panel is built, since it does nothing while layersPanel is null.
         */
        public void finish()
        {
            if( layersPanel != null )
                layersPanel.finish();
        }

        public class LayersPanel extends JPanel implements ListSelectionListener
        {
            private JTable layerInfoTable = null;

            /**
             * A null title leaves the panel without a border, and null buttons leaves out the
             * bottom button row.
             */
            private LayersPanel( final String title, final JComponent[] buttons )
            {
                super();

                if( title != null )
                    setBorder( BorderFactory.createTitledBorder( BorderFactory.createEtchedBorder(), title ) );
                
                setLayout( new BorderLayout() );
                // The scroll pane wraps the enclosing table itself. A Swing component has one
                // parent, so a second panel built from the same table takes the table away from
                // the first.
                JScrollPane myScrollPaneObjects = new JScrollPane( LayersTable.this );
                myScrollPaneObjects.setPreferredSize( new Dimension( 400, 100 ) );

                layerInfoTable = new JTable();
                layerInfoTable.setRowSelectionAllowed( false );
                layerInfoTable.setColumnSelectionAllowed( false );

                JScrollPane scrollDetails = new JScrollPane( layerInfoTable );
                scrollDetails.setPreferredSize( new Dimension( 200, 100 ) );

                JSplitPane split = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, myScrollPaneObjects, scrollDetails );

                // The listener is registered first. The direct call then fills the detail table
                // for whatever is already selected, or gives it an empty model; the event argument
                // is never read, so null is fine.
                getSelectionModel().addListSelectionListener( this );
                valueChanged( null );

                add( split, BorderLayout.CENTER );

                if( buttons != null )
                {
                    JPanel buttonPane = new JPanel();
                    for( JComponent button : buttons )
                    {
                        buttonPane.add( button );
                    }
                    add( buttonPane, BorderLayout.SOUTH );
                }
            }

            // listen to layer selection
            @Override
            public void valueChanged( final ListSelectionEvent e )
            {
                // getSelectedRow gives the lowest selected index, or -1 when nothing is selected.
                // With several rows selected, the details show the first of them.
                int index = getSelectedRow();
                if( index >= 0 )
                {
                    // A fresh model is built per selection. Setting it recreates the table's
                    // columns, which is why the widths are applied again after setModel.
                    LayerInfoTableModel model = new LayerInfoTableModel( getLayer( index ), propertiesDetails );
                    layerInfoTable.setModel( model );
                    for( int i = 0; i < layerInfoTable.getColumnModel().getColumnCount(); i++ )
                    {
                        layerInfoTable.getColumnModel().getColumn( i ).setPreferredWidth(
                                model.getColumnWidth( i, getFont() ) );
                    }
                }
                else
                {
                    layerInfoTable.setModel( new DefaultTableModel() );
                }
            }

            public void finish()
            {
                // This removes the panel stored in layersPanel, which is this panel when it was
                // the last one built.
                LayersTable.this.getSelectionModel().removeListSelectionListener( layersPanel );
            }

        }

        public LayersTableModel getLayersModel()
        {
            return LayersTableModel.this;
        }
    }

    /**
     * A transposed view of a single layer: one row per property code, with the translated property
     * name in column 0 and its formatted value in column 1.
     */
    public static class LayerInfoTableModel extends AbstractTableModel
    {

        private StudyLayer myLayer;

        private int[]      properties = null;

        public LayerInfoTableModel( final StudyLayer layer, final int[] properties )
        {
            super();
            myLayer = layer;
            this.properties = properties;
        }

        @Override
        public int getColumnCount()
        {
            return 2;
        }

        @Override
        public int getRowCount()
        {
            return this.properties.length;
        }

        @Override
        public String getColumnName( final int column )
        {
            if( column == 0 )
                return Language.translate( "Property" );
            else
                return Language.translate( "Value" );
        }

        private int getPropertyFromRow( final int row )
        {
            return this.properties[row];
        }

        @Override
        public Object getValueAt( final int row, final int col )
        {
            int prop = getPropertyFromRow( row );
            if( col == 0 )
                return StudyLayer.getPropertyName( prop );
            else
                return getFormattedPropertyValue( prop, myLayer );
        }

        @Override
        public void setValueAt( final Object value, final int row, final int col )
        {
            // The column is ignored, because only column 1 reports itself editable.
            setFormattedPropertyValue( getPropertyFromRow( row ), value, myLayer );
            fireTableDataChanged();
        }

        @Override
        public boolean isCellEditable( final int row, final int col )
        {
            if( col == 0 )
                return false;
            else
                return myLayer.isPropertyEditable( getPropertyFromRow( row ) );
        }

        /**
         * Widths are measured from fixed English samples, not from the translated headers, so a
         * long translation may be clipped.
         */
        public int getColumnWidth( final int col, final Font font )
        {
            String s = "";
            if( col == 0 )
                s = "Property";
            else
                s = "Default value";
            FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics( font );
            return fm.charsWidth( s.toCharArray(), 0, s.length() );
        }
    }

    /**
     * Only DATE and MODIFIABLE are reformatted; every other property is returned as the layer
     * gives it. Example: MODIFIABLE true becomes Language.translate("Yes"), while a null DATE
     * becomes the translated "New".
     */
    private static Object getFormattedPropertyValue( final int prop, StudyLayer sl )
    {
        if( sl == null )
            return null;

        Object value = sl.getPropertyValue( prop );

        switch( prop )
        {
        // A null DATE value is shown as the translated word for "New".
        case StudyLayer.DATE:
            if( value == null )
                value = Language.translate( "New" );
            break;
        // The MODIFIABLE value is cast to Boolean without a null check, so a layer whose value here is
        // null throws instead of showing "No".
        case StudyLayer.MODIFIABLE:
            if( (Boolean) value )
                value = Language.translate( "Yes" );
            else
                value = Language.translate( "No" );
            break;
        }
        return value;
    }

    /**
     * Only NAME gets any checks. Other properties go straight to sl.setPropertyValue, and a null
     * layer makes the whole call a no-op.
     */
    private static void setFormattedPropertyValue( final int prop, Object value, StudyLayer sl )
    {
        if( sl == null )
            return;

        switch( prop )
        {
        // NAME is the layer name; an empty entry reverts to the current name instead of
        // clearing it.
        case StudyLayer.NAME:
            // value.toString() throws on a null value, so a NAME edit always needs a non-null
            // value.
            String name = value.toString();
            if( "".equals( name ) )
            {
                name = sl.getName();
            }
            else
            {
                boolean uniqueName = true;
                // Uniqueness is checked over every category of the layer's own StudyLayerList, not
                // just the category shown in this table.
                for( StudyLayerList.LayerCategory cat : StudyLayerList.LayerCategory.values() )
                {
                    // get layer list
                    ListModel lm = sl.getStudyLayerList().getLayerList( cat ).getModel();

                    for( int i = 0; i < lm.getSize(); i++ )
                    {
                        StudyLayer slcurr = (StudyLayer) lm.getElementAt( i );
                        // Skipping by identity lets a layer keep its own name. Renaming layer X to
                        // "A" succeeds unless some other layer, in any category, is already named
                        // "A".
                        if( sl == slcurr ) continue;
                        if( slcurr.getName().equals( name ) ) uniqueName = false;
                    }
                }
                if( !uniqueName )
                {
                    // On a clash the edit is dropped with a beep, and the old name stays.
                    Toolkit.getDefaultToolkit().beep();
                    return;
                }
            }
            value = name;
            break;
        }

        // The value is passed before the property code, which is the reverse of the order
        // getPropertyValue and the helpers use.
        sl.setPropertyValue( value, prop );

    }

    /**
     * Returns the pixel width, in the given font, of a sample string chosen for the property.
     * Codes not listed fall back to a generic text. Example: NAME measures "Layer name".
     */
    private static int getPropertyWidth( final int prop, final Font font )
    {
        String s = "";
        switch( prop )
        {
        case StudyLayer.PHYSICIAN:
            s = "Pr. Dupont";
            break;
        case StudyLayer.NAME:
            s = "Layer name";
            break;
        case StudyLayer.DESCRIPTION:
            s = "Experimental layer";
            break;
        case StudyLayer.MANUFACTURER:
            s = "TMS Helax";
            break;
        case StudyLayer.DATE:
            s = "99-99-99 at 99:99:99";
            break;
        case StudyLayer.TYPE:
            s = "RTSTRUCT";
            break;
        case StudyLayer.CURRENT:
            s = "yes";
            break;
        case StudyLayer.INSTITUTION:
            s = "General Hospital";
            break;
        case StudyLayer.MODIFIABLE:
        case StudyLayer.VISIBLE:
            s = "yes";
            break;
        default:
            s = "no default string";
        }
        // Toolkit.getFontMetrics gives metrics without a component, so widths can be computed
        // before the table is shown.
        FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics( font );
        return fm.charsWidth( s.toCharArray(), 0, s.length() );
    }
}
