package lorratec.awt;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

public class JLargeMenu extends JMenu {
	public JLargeMenu(String text) {
		super(text);
	}

	public JLargeMenu() {
	}

	// Returns the popupmenu associated with the large menu.
	@Override
	public JPopupMenu getPopupMenu() {
		// The grid layout is rebuilt each time the popup is fetched, so items added since last
		// time are placed too.
		JPopupMenu menu = super.getPopupMenu();
		JLargePopupMenu.setLargePopupMenuLayout(menu, this);
		return menu;
	}
}
