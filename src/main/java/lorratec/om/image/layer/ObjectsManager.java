/*
 * Shows the objects of the current objects layer as rows of a single-selection table and lets the
 * user add, delete and edit them. On each current-layer change it detaches from the previous
 * layer, builds an ObjectsTableModel when the layer is an RTSTRUCT layer (an empty
 * DefaultTableModel otherwise), and registers itself as list-data and selection listener on that
 * layer so changes to the layer refresh the table. A right-click popup offers delete and, in RT
 * mode, a DVH view; the New button creates an object, and both actions repaint the image slices.
 * finish has to be called to detach the listeners.
 */
package lorratec.om.image.layer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import lorratec.awt.ColorCellEditor;
import lorratec.generic.Capabilities;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.action.slice.impl.ManageDVHAction;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

/**
 * The ObjectsManager displays the objects (ROI, volumes) of the current objects layer
 * in a table and allows to create, delete and modify them.
 */ 

public class ObjectsManager extends AbstractLayerDisplayer
implements ListDataListener
{
	/******************* members ***************************************/

	private ImageSliceViewer myImageWindow = null;

	private final JTable myObjectTable = new JTable();

	private final JButton newButton = new JButton(Language.translate("New"));
	
	private final JMenuItem delButton = new JMenuItem(Language.translate("Delete"));

	private final JMenuItem dvhButton = new JMenuItem(Language.translate("Show DVH"));

	/**
	 * Offers the interpretation types as a fixed list; it becomes the cell editor of the type
	 * column when that column exists.
	 */
	private final JComboBox typeBox = new JComboBox(MultiSliceObject.interpretationTypes);

	/**
	 * Set once in the constructor from Capabilities.isRT(); it picks the title, the data panel
	 * name, the column set and whether the popup offers the DVH item.
	 */
	private boolean isRT = false;

	/******************* methods ***************************************/

	/**
	 * Initialize the objects manager.
	 * @param iw the window where the table will be displayed
	 */ 

	public ObjectsManager(ImageSliceViewer iw)
	{
		super(iw.getStudyLayers(), StudyLayerList.LayerCategory.OBJECTS,
				Language.translate("Items manager"), true, iw);

		myImageWindow = iw;
		
		if(Capabilities.isRT())
			isRT = true;
			
		if (isRT) 
			setTitle(Language.translate("ROI manager"));

		// The two menu items are built once and reused in every popup menu.
		delButton.addActionListener(new DeleteObjectListener());

		dvhButton.addActionListener(new ShowDVHListener());

		// Not editable, so a type cell can only take one of the listed values.
		typeBox.setEditable(false);

		buildMainPane();
	}

	protected String getDataPanelName()
	{
		return Language.translate(isRT ? "ROI" : "Items");
	}

	protected JComponent getDataPanel()
	{
		myObjectTable.setRowSelectionAllowed(true);
		myObjectTable.setColumnSelectionAllowed(false);
		myObjectTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// Depending on the platform the popup trigger comes on press or on release, so both events
		// are passed on and showTablePopup filters them with isPopupTrigger.
		myObjectTable.addMouseListener(new MouseAdapter () {

			public void mouseReleased (MouseEvent e)
			{
				showTablePopup(e);
			}

			public void mousePressed (MouseEvent e)
			{
				showTablePopup(e);
			}
		});

		// Fills the table with the current layer's model, so the panel shows its objects as soon
		// as it is built.
		onCurrentLayerChanged();

		// Renderers are chosen by column class, which ObjectsTableModel takes from the value in
		// row 0: String cells turn bold for the current object, Color cells get a swatch and a
		// colour editor.
		myObjectTable.setDefaultRenderer(String.class, new StringRenderer());
		myObjectTable.setDefaultRenderer(Color.class, new ColorRenderer());
		myObjectTable.setDefaultEditor(Color.class, new ColorCellEditor());

		myObjectTable.setPreferredScrollableViewportSize(new Dimension(400, 400));

		return myObjectTable;
	}

	protected JButton[] getButtons()
	{
		JButton refreshButton = new JButton(Language.translate("Refresh"));
		// Refresh rebuilds the model from the current layer by the same path as a layer change.
		refreshButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onCurrentLayerChanged();
			}
		});

		newButton.addActionListener(new NewObjectListener());

		return new JButton[] { refreshButton, newButton };
	}

	private StudyLayerObjects getStudyLayer()
	{
		return (StudyLayerObjects) myStudyLayer;
	}

	/**
	 * Valid only while the table holds an ObjectsTableModel, which onCurrentLayerChanged installs
	 * for RTSTRUCT layers only; the layer listeners that call this are registered in that same
	 * case.
	 */
	private ObjectsTableModel getTableModel()
	{
		return (ObjectsTableModel) myObjectTable.getModel();
	}


	protected void onCurrentLayerChanged()
	{
		// Detaches from the layer that is current before the superclass call, so if that call
		// moves to another layer the old one no longer notifies this manager.
		if (getStudyLayer() != null) 
		{
			StudyLayerObjects obj = getStudyLayer();
			if (obj != null) 
			{
				obj.getModel().removeListDataListener(this);
				obj.removeListSelectionListener(this);
			}
		}

		super.onCurrentLayerChanged();

		// Only an RTSTRUCT layer gets the objects model; any other layer, or none, leaves an empty
		// table.
		if (getStudyLayer() != null && getStudyLayer().getType() == StudyLayer.LayerType.RTSTRUCT)
		{
			ObjectsTableModel objectsModel = new ObjectsTableModel(getStudyLayer(), 
					isRT ? ObjectsTableModel.propertiesExtendedRT : ObjectsTableModel.propertiesExtended);
			myObjectTable.setModel(objectsModel);
			// column of the interpretation type property
			int typeCol = getTableModel().getColumnFromProperty(2);
			// In RT mode the column set {0,1,2,3,4,5} puts property 2 in column 2; the non-RT set
			// {0,1,3,4,5} lacks it, so the lookup gives -1 and the column keeps its default
			// editor.
			if (typeCol >= 0)
				myObjectTable.getColumnModel().getColumn(typeCol).setCellEditor(
                    new DefaultCellEditor(typeBox));
			// Preferred widths come from sample strings measured in the table font.
			objectsModel.setColumnWidthsForTable(myObjectTable);

			StudyLayerObjects obj = getStudyLayer();
			// Listeners are added after the model is installed, so layer notifications always find
			// an ObjectsTableModel in the table.
			if (obj != null) 
			{
				obj.addListSelectionListener(this);
				obj.getModel().addListDataListener(this);
			}
		}
		else
			myObjectTable.setModel(new DefaultTableModel()); // empty table
	}

	// called when a selection of object on another layer occurs. We, on the other hand, manage selections of rows
	// only useful to repaint the table
	public void valueChanged(ListSelectionEvent e) 
	{
		if (e.getValueIsAdjusting()) // only respond when selection has changed (not when is in the middle of change)
			return;

		// Superclass handling runs first; the table is repainted only for events raised by the
		// current layer, so the bold current-object row follows selections made elsewhere.
		super.valueChanged(e);

		if (getStudyLayer() != null)
			if (e.getSource() == getStudyLayer())
				myObjectTable.repaint(); // update the table
	}

	public void contentsChanged(ListDataEvent e)
	{
		// Any content change in the layer reloads every cell.
		getTableModel().fireTableDataChanged();
	}

	public void intervalAdded(ListDataEvent e)
	{
		// The inserted range is reported as 0 through the current object count rather than the
		// event's own interval, so the table treats all rows as new.
		getTableModel().fireTableRowsInserted(0,getStudyLayer().getNumberOfObjects());
	}

	public void intervalRemoved(ListDataEvent e)
	{
		// Removals are reported the same way, over the whole range up to the current object count.
		getTableModel().fireTableRowsDeleted(0,getStudyLayer().getNumberOfObjects());
	}

	private class StringRenderer extends DefaultTableCellRenderer {

		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column)
		{
			Component c = super.getTableCellRendererComponent(
					table, value, isSelected, hasFocus, row, column);

			// The row holding the layer's current object is drawn in a bold copy of the table
			// font; other rows keep the default font.
			if (getTableModel().getObject(row).isCurrent())
			{
				Font f = table.getFont();
				c.setFont(new Font(f.getName(), Font.BOLD, f.getSize()));
			}

			return c;
		}
	}

	private static class ColorRenderer extends JLabel implements TableCellRenderer {

		/**
		 * JLabel paints its background only when opaque, and the colour swatch is that background.
		 */
		public ColorRenderer() { setOpaque(true); }

		public Component getTableCellRendererComponent(JTable table, Object color,
				boolean isSelected, boolean hasFocus,
				int row, int column) {
			setBackground((Color) color);
			// A border in the table background colour, 2 px top and bottom and 5 px left and
			// right, insets the swatch within its cell.
			setBorder(BorderFactory.createMatteBorder(2, 5, 2, 5, table.getBackground()));
			return this;
		}
	}

	protected void showTablePopup(MouseEvent e)
	{
		if (!e.isPopupTrigger()) 
		{
			return;
		} 
		else if (e.getSource() == myObjectTable) 
		{
			JTable table = myObjectTable;
			int row = table.rowAtPoint(e.getPoint());
			// Right-clicking an unselected row moves the selection there, so Delete acts on the
			// row under the pointer.
			if (!table.isRowSelected(row))
			{
				table.getSelectionModel().clearSelection();
				table.getSelectionModel().addSelectionInterval(row, row);
			}

			// A click below the last row gives row -1, getObject returns null for it, and an empty
			// popup is shown.
			MultiSliceObject msobj = getTableModel().getObject(row);

			JPopupMenu menu = new JPopupMenu ();
			if (msobj != null) 
			{
				// Delete is offered only when the object's layer is modifiable; the delete
				// listener checks the current layer again.
				if (msobj.getStudyLayer().isModifiable())
				{
					menu.add(delButton);
				}
				if(isRT) 
					menu.add(dvhButton);
			}
			menu.show(e.getComponent(), e.getX(), e.getY()); 
		}
	}

	private class NewObjectListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			if(getStudyLayer() == null)
				return;
			// An unmodifiable layer gets an error dialog instead of a new object.
			if (getStudyLayer().isModifiable())
			{
				getStudyLayer().createObject(true);
				myImageWindow.repaintMyDicomStudySlices ();
			}
			else
			{
				LorratecDialog.dialog(Language.translate("Permission denied"),
						Language.translate("No ROI may be added to this layer."),
						Language.translate("OK"),
						null,
						myImageWindow,
						LorratecDialog.ICON_ERROR);
			}
		}
	}

	private class DeleteObjectListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			// Acts only when exactly one row is selected; single-selection mode allows at most
			// one.
			if (myObjectTable.getSelectedRowCount() == 1)
			{
				if (getStudyLayer() == null)
					return;
				if (getStudyLayer().isModifiable())
				{
					getStudyLayer().removeObject(
							getTableModel().getObject(myObjectTable.getSelectedRow()));

					myImageWindow.repaintMyDicomStudySlices ();
				}
				else
				{
					LorratecDialog.dialog(Language.translate("Permission denied"),
							Language.translate("This object may not be deleted."),
							Language.translate("OK"),
							null,
							myImageWindow,
							LorratecDialog.ICON_ERROR);
				} 
			}
		}
	}

	private class ShowDVHListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			// Looks the DVH action up by its key and switches it on; the cast expects a
			// ManageDVHAction under that key.
			ManageDVHAction action = 
				(ManageDVHAction) myImageWindow.getActions().getAction("ManageDVH");

			action.setValue(true);
		}
	}

	public void finish() // need to inform the destruction urself
	{
		// Detaches from the current layer before the superclass tears down, the same removal
		// onCurrentLayerChanged does.
		if (getStudyLayer() != null)
		{
			StudyLayerObjects obj = getStudyLayer();
			if (obj != null)
			{
				obj.getModel().removeListDataListener(this); // Stop listening to the layer
				obj.removeListSelectionListener(this);
			}
		}

		super.finish();
	}
}
