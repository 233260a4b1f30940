package lorratec.awt.browsercolumnchooser;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

/**
 * A list of check boxes: a click on the box of a row, or the space bar on the selected row,
 * checks or clears it; a click elsewhere selects the row.
 */
public class CheckBoxList extends JList<JCheckBox>
{

	/**
	 * @param model the check boxes
	 */
	public CheckBoxList(ListModel<JCheckBox> model)
	{
		super(model);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setCellRenderer(new ListCellRenderer<JCheckBox>()
		{
			@Override
			public Component getListCellRendererComponent(JList<? extends JCheckBox> list, JCheckBox box, int index,
					boolean isSelected, boolean cellHasFocus)
			{
				// The model's check boxes are themselves the cell renderers, so their colours,
				// font and border are overwritten on every paint.
				box.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
				box.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
				box.setEnabled(list.isEnabled());
				box.setFont(list.getFont());
				box.setFocusPainted(false);
				box.setBorderPainted(true);
				box.setBorder(cellHasFocus ? UIManager.getBorder("List.focusCellHighlightBorder")
						: javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
				return box;
			}
		});
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				int index = locationToIndex(e.getPoint());
				// locationToIndex gives the nearest row even below the last one, so the bounds
				// check ignores clicks in the empty area.
				if (index < 0 || !getCellBounds(index, index).contains(e.getPoint()) || !isEnabled())
				{
					return;
				}
				JCheckBox box = getModel().getElementAt(index);
				// The check area is the icon width plus the gap to the text, or 20 px when the
				// look and feel has no check box icon.
				int boxWidth = UIManager.getIcon("CheckBox.icon") != null
						? UIManager.getIcon("CheckBox.icon").getIconWidth() + box.getIconTextGap()
						: 20;
				// Only clicks on the check area toggle; any other click just selects the row
				// through the default JList handling.
				if (e.getX() - getCellBounds(index, index).x < boxWidth + box.getInsets().left)
				{
					toggle(index);
				}
			}
		});
		addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				if (e.getKeyCode() == KeyEvent.VK_SPACE && getSelectedIndex() >= 0)
				{
					toggle(getSelectedIndex());
				}
			}
		});
	}

	private void toggle(int index)
	{
		JCheckBox box = getModel().getElementAt(index);
		box.setSelected(!box.isSelected());
		// Only the changed cell is repainted.
		repaint(getCellBounds(index, index));
		// the check affects what the owner allows, as a change of selection does
		fireSelectionValueChanged(index, index, false);
	}
}
