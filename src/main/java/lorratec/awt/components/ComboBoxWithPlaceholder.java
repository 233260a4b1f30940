package lorratec.awt.components;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

/**
 * A combo box showing a grey placeholder text while nothing is selected. Renderers set later are
 * wrapped, so the placeholder stays.
 *
 * @param <E> the type of the items
 */
public class ComboBoxWithPlaceholder<E> extends JComboBox<E>
{
	private final String placeholder;
	private final boolean noAutomaticSelection;

	/**
	 * @param placeholder the text shown while nothing is selected
	 * @param noAutomaticSelection true to keep the placeholder when the first item is added,
	 *        instead of selecting that item as JComboBox does
	 */
	public ComboBoxWithPlaceholder(String placeholder, boolean noAutomaticSelection)
	{
		this.placeholder = placeholder;
		this.noAutomaticSelection = noAutomaticSelection;
		// Goes through the overridden setRenderer, so the default renderer is wrapped too.
		setRenderer(new DefaultListCellRenderer());
	}

	public String getPlaceholder()
	{
		return placeholder;
	}

	@Override
	public void addItem(E item)
	{
		// JComboBox selects the first item added to an empty box; that selection is undone here.
		boolean wasEmpty = getItemCount() == 0;
		super.addItem(item);
		if (noAutomaticSelection && wasEmpty)
		{
			setSelectedIndex(-1);
		}
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void setRenderer(final ListCellRenderer<? super E> renderer)
	{
		super.setRenderer(new ListCellRenderer()
		{
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus)
			{
				// A null value at index -1 is the closed box with nothing selected; the rows of
				// the popup still use the wrapped renderer.
				if (value == null && index < 0)
				{
					// A fresh renderer each time, so the grey italic style never reaches the
					// component of the wrapped renderer.
					Component c = new DefaultListCellRenderer().getListCellRendererComponent(list, placeholder, index,
							false, false);
					Color disabled = UIManager.getColor("Label.disabledForeground");
					// Grey is used when the look and feel has no disabled colour.
					c.setForeground(disabled != null ? disabled : Color.GRAY);
					if (c instanceof JLabel)
					{
						((JLabel) c).setFont(c.getFont().deriveFont(java.awt.Font.ITALIC));
					}
					return c;
				}
				return ((ListCellRenderer) renderer).getListCellRendererComponent(list, value, index, isSelected,
						cellHasFocus);
			}
		});
	}
}
