package lorratec.entity.tmr.actions.community.ui.renderers;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import lorratec.db.UserParam;

/**
 * Shows a user group ({@link UserParam}) by its name, with its TM address as tooltip; other
 * values (permission preset names) are shown as text.
 */
public class UserParamCellRenderer extends DefaultListCellRenderer {
	private static final long serialVersionUID = 1L;

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		Object shown = value;
		String tooltip = null;
		if (value instanceof UserParam) {
			UserParam group = (UserParam) value;
			shown = group.getName();
			tooltip = group.getTmAddress();
		}
		Component component = super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
		// The tooltip is set even when null, because the same component renders every cell and
		// would otherwise keep the previous tooltip.
		setToolTipText(tooltip);
		return component;
	}
}
