/*
 * Shows a ComboBoxModel's selected item as a flat label beside a small arrow button; clicking the
 * button, or the label when enabled, opens a popup with one radio menu item per element. Choosing
 * an item only sets the model's selection, and the label and action listeners are updated through
 * a listener added to the model, so selection changes made elsewhere show up the same way.
 */
package lorratec.awt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.UIManager;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class FlatComboBox extends JPanel {
	private ComboBoxModel model;

	private Vector actionListeners = new Vector();

	private JLabel label = new JLabel();

	private TinyButton button;

	/**
	 * Read by build, so it is assigned before build runs in the constructor.
	 */
	private boolean isLabelClickable = true;

	public FlatComboBox(ComboBoxModel model, boolean isLabelClickable) {
		this.isLabelClickable = isLabelClickable;
		// build creates the label and button that setModel fills, so it comes first.
		build();
		setModel(model);
	}

	public FlatComboBox(ComboBoxModel model) {
		this(model,true);
	}

	public FlatComboBox(Object[] object, boolean isLabelClickable) {
		this(new DefaultComboBoxModel(object),isLabelClickable);
	}

	public FlatComboBox(Object[] object) {
		this(object,true);
	}

	public FlatComboBox(Vector object, boolean isLabelClickable) {
		this(new DefaultComboBoxModel(object),isLabelClickable);
	}

	public FlatComboBox(Vector object) {
		this(object,true);
	}

	private void build() {
		// Falls back to a text button when the icon is not found.
		ImageIcon icon = ImageIconManager.getInstance().retrieveIconFromName("tinydown.gif");
		if (icon != null) {
			this.button = new TinyButton(icon);
		} else {
			this.button = new TinyButton("V");
		}
		this.button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showDropdownList();
			}
		});
		if (isLabelClickable) {
			this.label.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					showDropdownList();
				}
			});
		}
		BorderLayout borderLayout = new BorderLayout();
		borderLayout.setHgap(2);
		setLayout(borderLayout);
		add(this.button, BorderLayout.EAST);
		add(this.label, BorderLayout.CENTER);

		setOpaque(false);

		// Goes through the overridden setForeground, which also colors the label.
		setForeground(UIManager.getColor("checkbox.Foreground"));
	}

	public void updateLabelDisplay() {
		Object selectedItem = this.model.getSelectedItem();
		// With nothing selected the label keeps its text; right after setModel that is the last
		// element measured.
		if (selectedItem != null) {
			String text = selectedItem.toString();
			this.label.setText(text);
		}
	}

	public void setModel(ComboBoxModel model) {
		this.model = model;
		// Adds one listener per call; a previous model keeps the listener it was given.
		this.model.addListDataListener(new MyListDataListener());
		Dimension preferedSize = new Dimension(0, 0);
		// Sets the label to each element's text to read its preferred size, keeping the largest
		// width and height; items of 40x16 and 70x14 give 70x16.
		for (int i = 0; i < model.getSize(); i++) {
			Object object = model.getElementAt(i);
			String text = object.toString();
			this.label.setText(text);
			Dimension size = this.label.getPreferredSize();
			preferedSize = new Dimension(Math.max(preferedSize.width, size.width), Math.max(preferedSize.height, size.height));
		}
		this.label.setMinimumSize(preferedSize);
		updateLabelDisplay();
	}

	public ComboBoxModel getModel() {
		return this.model;
	}

	public void setForeground(Color fg) {
		super.setForeground(fg);
		// Can run from the JPanel constructor, before the label field is initialized.
		if (this.label != null) {
			this.label.setForeground(fg);
		}
	}

	/**
	 * Ignored; the popup always lists every element.
	 */
	public void setMaximumRowCount(int i) {
		// do nothing now
	}

	public void setSelectedItem(Object item) {
		this.model.setSelectedItem(item);
	}

	public Object getSelectedItem() {
		return this.model.getSelectedItem();
	}

	public void setSelectedIndex(int index) {
		setSelectedItem(this.model.getElementAt(index));
	}

	public int getSelectedIndex() {
		Object o = getSelectedItem();
		if (o == null) {
			return -1;
		}

		for (int i = 0; i < this.model.getSize(); i++) {
			// Uses equals, unlike the popup, which marks the selected item by identity.
			if (this.model.getElementAt(i).equals(o)) {
				return i;
			}
		}
		return -1;
	}

	public void showDropdownList() {
		JPopupMenu popup = new JPopupMenu();
		Object selectedItem = this.model.getSelectedItem();
		for (int i = 0; i < this.model.getSize(); i++) {
			final Object object = this.model.getElementAt(i);
			String text = object.toString();
			JRadioButtonMenuItem menuItem= new JRadioButtonMenuItem(text);
			// An equal but distinct selected object leaves no item checked.
			if (object == selectedItem) {
				menuItem.setSelected(true);
			}

			menuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Only updates the model; the label refresh and action events follow from the
					// model's notification.
					FlatComboBox.this.model.setSelectedItem(object);
				}			
			});	
			popup.add(menuItem);
		}

		Rectangle rect = getBounds();
		// Opens just below the component, at its left edge.
		popup.show(this, 0, rect.height);
	}

	private class MyListDataListener implements ListDataListener {
		/**
		 * DefaultComboBoxModel reports selection changes as contents changes, so action listeners
		 * learn of new selections here. Each event's source is this listener, not the combo box.
		 */
		public void contentsChanged(ListDataEvent e) {
			updateLabelDisplay();
			for (int i = 0; i < FlatComboBox.this.actionListeners.size(); i++) {
				ActionListener l = (ActionListener) FlatComboBox.this.actionListeners.elementAt(i);
				l.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "select"));
			}
		}

		public void intervalAdded(ListDataEvent e) {
			updateLabelDisplay();
		}

		public void intervalRemoved(ListDataEvent e) {
			updateLabelDisplay();
		}
	}

	public void addActionListener(ActionListener l) {
		this.actionListeners.addElement(l);
	}

	public void removeActionListener(ActionListener l) {
		this.actionListeners.removeElement(l);
	}

}
