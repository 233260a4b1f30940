/*
 * Shows a list of values in a scroll pane with the OK and Cancel buttons hidden, so a click on an
 * item confirms it through onOk. A selection listener keeps selectionIndex current. Closing the
 * window or onCloseDialog resets it to -1. validateInput copies the selected value into
 * selectedItem when the dialog is confirmed.
 */
package lorratec.awt;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ListDialog extends AbstractDialogOld {

	private Object selectedItem = null;
	private List values = null;
	protected JList list = new JList();
	int cellHeight;
	private JScrollPane listScroller;
	/**
	 * Set by the list's selection listener and forced to -1 by the window-closing handler and
	 * onCloseDialog.
	 */
	protected int selectionIndex;
        
  public ListDialog(Frame owner, String title, List values, int cellHeight) {
    super(owner, title);
    // cellHeight has to be stored before buildTheGui runs, because buildTheGui passes it to
    // setCellHeight.
    this.cellHeight = cellHeight;
    // At this point list is still the field's initial JList; buildTheGui then replaces it with a
    // new JList built from values.
    setValues(values);
    buildTheGui();
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
          selectionIndex = -1;
      }    
    });
  }
        
  @Override
  protected void onCloseDialog() {
      selectionIndex = -1;
      super.onCloseDialog();
  }
  
	public void setValues(List values) {
		this.values = values;
		if(list != null)
			list.setListData(values.toArray());
	}
	
	public void setSelectedValue(Object value) {
		selectedItem = value;
		if(list != null)
			list.setSelectedValue(selectedItem, true);
	}
	
	public void setSelectedIndex(int index) {
		// Indexes outside the list, a null values list and null elements are ignored, and the
		// current selection is left unchanged.
		if(values != null && index >= 0 && index < values.size()) {
			if(values.get(index) != null) 
				setSelectedValue(values.get(index));
		}
	}
	
	protected void buildTheGui() {
		buildMainPane();
		getMainPanel().setLayout(new BorderLayout());
		if(values != null)
			list = new JList(values.toArray());
		else
			list = new JList();
		if(selectedItem!=null)
			list.setSelectedValue(selectedItem, true);
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				selectionIndex = ((JList)e.getSource()).getSelectedIndex();
			}
		});
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				super.mouseClicked(e);
				if(!e.isPopupTrigger()) {
					// Either a double click or a single click that leaves an item selected
					// confirms the dialog, so one click on an item is enough.
					if(e.getClickCount() == 2)
						onOk();
					else if(e.getClickCount() == 1 && getSelection() != null)
						onOk();
				}
			}
			
		});
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		listScroller = new JScrollPane(list);
		getMainPanel().add(listScroller, BorderLayout.CENTER);
		
		getOkButton().setVisible(false);
		getCancelButton().setVisible(false);
		
		setCellHeight(cellHeight);
		pack();
	}
        
    public void setCellHeight(int cellHeight) {
        this.cellHeight = cellHeight;
        list.setFixedCellHeight(cellHeight);
        // The height fits every row plus 25 pixels: 4 values at 20 pixels give 105. The width
        // follows the dialog's current preferred width.
        listScroller.setPreferredSize(new Dimension(getPreferredSize().width, values.size()*cellHeight + 25));
        pack();
    }
        
	@Override
	protected boolean validateInput() throws Exception {
		if(list != null)
			selectedItem = list.getSelectedValue();
		return true;
	}

	
	public Object getSelection() {
		if(list == null)
			return null;
		return list.getSelectedValue();
	}

	public int getSelectionIndex() {
		if(list == null)
			return -1;
		// Returns the value tracked by the listener, which is -1 after a window-closing event or
		// onCloseDialog, even while the list still shows a selection that getSelection would
		// return.
		return selectionIndex;
	}
        
    @Override
    public void setVisible(boolean b) {
        if (b) {
            // Focus goes to the list before the dialog is shown, so keyboard selection works at
            // once.
            list.requestFocus();
        }
        super.setVisible(b);
    }
    
}
