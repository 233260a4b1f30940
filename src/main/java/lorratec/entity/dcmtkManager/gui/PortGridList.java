/*
 * Panel that lists the DCMTK handlers of one port type in a sortable, searchable table built on
 * the given DcmtkList's table model, with a button row and a right-click popup of port actions.
 * The Modify, Delete, Test and On/Off actions get this panel and read the chosen ports back
 * through getSelectedPort. Selection changes reach valueChanged, which enables or disables those
 * four buttons. When no list is given, the default empty table is never added to the layout, and
 * no listeners, renderers, sorter or column chooser are set up. The search panel and the buttons
 * are still built, with a null list.
 */
package lorratec.entity.dcmtkManager.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;

import lorratec.awt.TableFilteredSearchPanel;
import lorratec.awt.TableSorter;
import lorratec.awt.TableUtilities;
import lorratec.awt.columnchooser.ColumnChooser;
import lorratec.entity.dcmtkManager.DcmtkHandler;
import lorratec.entity.dcmtkManager.DcmtkList;
import lorratec.entity.dcmtkManager.action.AddDcmtkAction;
import lorratec.entity.dcmtkManager.action.CloseLogsDcmtkAction;
import lorratec.entity.dcmtkManager.action.DeleteDcmtkAction;
import lorratec.entity.dcmtkManager.action.ModifyDcmtkAction;
import lorratec.entity.dcmtkManager.action.OnOffDcmtkAction;
import lorratec.entity.dcmtkManager.action.OpenCfgFileAction;
import lorratec.entity.dcmtkManager.action.OpenLogDcmtkAction;
import lorratec.entity.dcmtkManager.action.TestDcmtkAction;
import lorratec.generic.thisLorratecApplication;

/**
 * Shows the DCMTK ports
 * 
 */
public class PortGridList extends JPanel implements MouseListener, ListSelectionListener {

	/** Type of the listed ports */
	private DcmtkHandler.PortType type;

	/** The single item table */
	private JTable table = new JTable();

	/** Used to choose columns to display / hide */
	private ColumnChooser tableColumnChooser;
	
	private DcmtkList list;
	private JButton bAddPort;
	private JButton bModifyPort;
	private JButton bDeletePort;
	private JButton bTestPort;
	private JButton bOnOffPort;

	private JFrame parentFrame;
	private TableSorter<Object> sortModel;
	

	/**
	 * configVar is only handed on to the ColumnChooser. portType is stored and passed to every
	 * action that takes a type.
	 */
	public PortGridList(JFrame frame, DcmtkList dcmtkList, DcmtkHandler.PortType portType, String configVar) {

		parentFrame = frame;
		type = portType;

		setLayout(new BorderLayout());
		

		if (dcmtkList != null) {
			
			list = dcmtkList;
			
			table = new JTable(list.getTableModel()) {

				/*
				 * The super-method clears the selection on an update. So, we
				 * need to save the currently selected rows and restore the
				 * selection afterwards.
				 */
				@Override
				public void tableChanged(TableModelEvent e) {

					// Only UPDATE events save the selection. For inserts, deletes or structure
					// changes, selected stays null, so the selection cleared by super.tableChanged
					// is not restored.
					int[] selected = null;
					if (e.getType() == TableModelEvent.UPDATE) {
						selected = getSelectedRows();
					}

					super.tableChanged(e);

					// restore the selection
					if (selected != null) {
						for (int i : selected)
							getSelectionModel().addSelectionInterval(i, i);
					}
				}
			};

			ListSelectionModel listSelectionModel = table.getSelectionModel();
			// The panel listens to its own table's selection so the button states follow it.
			listSelectionModel.addListSelectionListener(this);

			// Each renderer applies to columns whose model reports that enum class as the column
			// class.
			table.setDefaultRenderer(DcmtkHandler.PortStatus.class, new DcmtkStatusRenderer());
			table.setDefaultRenderer(DcmtkHandler.PortActivity.class, new DcmtkActivityRenderer());
			table.setDefaultRenderer(DcmtkHandler.EchoStatus.class, new EchoStatusRenderer());
			table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
	        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION); // allows multiple row selection with ctrl
	        
	        // The sorter wraps the list's model and becomes the table's model, so view row order
	        // can differ from the list's order. This is why selected ports are read through
	        // TableUtilities and not by raw row index.
	        sortModel = new TableSorter<Object>(table.getModel(), table);
			table.setModel(sortModel);
			sortModel.addMouseListenerToHeaderInTable(table);
			// Starts sorted on model column index 2, the third column. Header clicks can change it
			// afterwards.
			sortModel.sortByColumn( 2 );
					        
			// The panel's own listener adjusts the selection on release. The adapter opens the
			// popup on both press and release, because Swing reports the popup trigger on press on
			// some platforms and on release on others.
			table.addMouseListener(this);
			table.addMouseListener(new MouseAdapter() {

				public void mousePressed(MouseEvent e) {
					showTablePopup(e);
				}

				public void mouseReleased(MouseEvent e) {
					showTablePopup(e);
				}
			});

			// Choose which columns to show
			tableColumnChooser = new ColumnChooser(parentFrame, table, configVar, null, null );

			JScrollPane commScrollPane = new JScrollPane(table);

			add(commScrollPane, BorderLayout.CENTER);
		}

		// Holds the quick search above the button row, in the order they are added below.
		JPanel southPanel = new JPanel(new VerticalBagLayout());

		JPanel pButton = new JPanel(new FlowLayout());

		// Add gets the list to insert into, Modify gets this panel to read the selection, and
		// Delete gets both.
		bAddPort = new JButton(new AddDcmtkAction(thisLorratecApplication.getReferenceFrame(), type, list));
		bModifyPort = new JButton(new ModifyDcmtkAction(thisLorratecApplication.getReferenceFrame(), type, this));
		bDeletePort = new JButton(new DeleteDcmtkAction(thisLorratecApplication.getReferenceFrame(), type, list, this));
		bTestPort = new JButton(new TestDcmtkAction(this));
		bOnOffPort = new JButton(new OnOffDcmtkAction(this));
		
		// Every button except Add starts disabled until valueChanged sees a selected row. Add is
		// always available.
		bModifyPort.setEnabled(false);
		bDeletePort.setEnabled(false);
		bTestPort.setEnabled(false);
		bOnOffPort.setEnabled(false);
		
		pButton.add(bAddPort);
		pButton.add(bModifyPort);
		pButton.add(bDeletePort);
		pButton.add(bTestPort);
		pButton.add(bOnOffPort);
		


		EmptyBorder border = new EmptyBorder(5, 5, 5, 5);
		pButton.setBorder(border);

	      /* find */
        TableFilteredSearchPanel quickSearch = new TableFilteredSearchPanel( true );
        quickSearch.setClosable( false );
        quickSearch.setAutoSelectResult( true );
        quickSearch.setAutoFocus( true );
        quickSearch.addTable( table );
        quickSearch.setVisible( true );
        quickSearch.setShowAllResults( true );
        southPanel.add(quickSearch);
		southPanel.add(pButton);
		add(southPanel, BorderLayout.SOUTH);
	}	

	/**
	 * A fresh popup with new action instances is built on every trigger, so each action sees the
	 * selection as it is at that moment.
	 */
	private void showTablePopup(MouseEvent e) {

		if (e.isPopupTrigger()) {

			JPopupMenu popupMenu = new JPopupMenu();

			popupMenu.add(new JMenuItem(new AddDcmtkAction(thisLorratecApplication.getReferenceFrame(), type, list)));
			popupMenu.add(new JMenuItem(new ModifyDcmtkAction(thisLorratecApplication.getReferenceFrame(), type, this)));
			popupMenu.add(new JMenuItem(new DeleteDcmtkAction(thisLorratecApplication.getReferenceFrame(), type, list, this)));
			popupMenu.add(new JMenuItem(new TestDcmtkAction(this)));
			popupMenu.add(new JMenuItem(new OnOffDcmtkAction(this)));
			
			popupMenu.add( new JSeparator( JSeparator.HORIZONTAL ) );

			popupMenu.add(new JMenuItem(new OpenLogDcmtkAction(this)));
			popupMenu.add(new JMenuItem(new CloseLogsDcmtkAction()));
			
			popupMenu.add( new JSeparator( JSeparator.HORIZONTAL ) );

			popupMenu.add(new JMenuItem(new OpenCfgFileAction(type, list)));
			
			// Adds the column chooser's show/hide entry, which is tied to this table and
			// configVar.
			popupMenu.add(new JMenuItem(tableColumnChooser.processColumnChooserAction()));

			popupMenu.show(e.getComponent(), e.getX(), e.getY());
		}
	}

	/**
	 * Collects the objects behind the selected rows and casts each one to DcmtkHandler. It returns
	 * an empty array when nothing is selected, and throws ClassCastException if a row object is
	 * not a DcmtkHandler.
	 */
	public DcmtkHandler[] getSelectedPort() {
		
		List<Object> selectedObjects = new ArrayList<Object>();
		TableUtilities.getSelectedObjects( selectedObjects, table );
		
		DcmtkHandler[] dcmtk = new DcmtkHandler[selectedObjects.size()];
		
		for ( int i = 0; i < selectedObjects.size(); i++ ) {
			
			dcmtk[ i ] = ( DcmtkHandler ) selectedObjects.get( i );
		}
		
		return dcmtk;


		
	}
	
	
	public void mousePressed(MouseEvent e) {

	}

	/**
	 * Fires for any mouse button. Releasing on an unselected row replaces the selection with that
	 * row, so popup actions apply to the row under the cursor, while releasing on a selected row
	 * keeps a multi-row selection. Below the last row, rowAtPoint gives -1, so the selection is
	 * cleared and nothing is added.
	 */
	public void mouseReleased(MouseEvent e) {
		int row = table.rowAtPoint(e.getPoint());
		
		if(!table.isRowSelected(row)){
			table.getSelectionModel().clearSelection();
			table.getSelectionModel().addSelectionInterval(row, row);
		}

	}

	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {

	}

	@Override
	public void mouseExited(MouseEvent e) {
		
	}
	
	

	@Override
	public void valueChanged(ListSelectionEvent e) {
			
		// getSelectedRow returns -1 when nothing is selected, so any selected row, single or
		// multiple, enables all four buttons.
		boolean hasSelection = table.getSelectedRow() > -1;

		bModifyPort.setEnabled(hasSelection);
		bDeletePort.setEnabled(hasSelection);
		bTestPort.setEnabled(hasSelection);
		bOnOffPort.setEnabled(hasSelection);

	}


}
