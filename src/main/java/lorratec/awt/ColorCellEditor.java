/*
 * Edits Color cells of a JTable through a button that opens a modal color chooser.
 * getTableCellEditorComponent records the table and the cell's color. The button's listener opens
 * the dialog, and getCellEditorValue returns the color field, which only the OK listener changes.
 */
package lorratec.awt;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JTable;

import lorratec.util.Language;

/**
 *
 * An editor for the TableModel : Color.class
 */
public class ColorCellEditor extends DefaultCellEditor {

	JButton button = new JButton();
	JTable table = null;
	Color color = null;

	public ColorCellEditor() {
		// The check box only satisfies the superclass constructor; the button returned by
		// getTableCellEditorComponent is the component actually shown.
		super(new JCheckBox());
		button.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				JColorChooser jc = new JColorChooser(color);
				ActionListener okListener = new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						color = jc.getColor();
					}
				};
				ActionListener cancelListener = new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						fireEditingCanceled();
					}
				};
				JColorChooser.createDialog(table, Language.translate("Choose a color"), true, jc, okListener, cancelListener).setVisible(true);
				// The dialog is modal, so this runs once it closes, after OK or Cancel; after
				// Cancel the color field still holds the cell's starting value.
				fireEditingStopped();
			}
		});
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		this.table = table;
		color = (Color) value;
		return button;
	}

	@Override
	public Object getCellEditorValue() {
		return color;
	}
}
