package lorratec.awt;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JPopupMenu;
import javax.swing.SpringLayout;

import lorratec.util.System_Out_Display;

public class JLargePopupMenu extends JPopupMenu {

	// The normal show method to make the popup visible.
	// Here we just compute how the layout must be adjusted.
	@Override
	public void show(Component invoker, int x, int y) {
		setLargePopupMenuLayout(this, invoker);
		super.show(invoker, x, y);
	}

	/**
	 * Lays the menu out as a grid of columns so that a long menu fits the height of the invoker's
	 * screen.
	 */
	public static void setLargePopupMenuLayout(JPopupMenu menu, Component invoker) {
		// A menu fetched while its invoker is not on screen yet (menu building, key bindings) has
		// no screen to fit; it is laid out when it shows.
		if (!invoker.isShowing()) {
			return;
		}
		try {
			// Gets the x,y coordinates of the invoker
			Point coord = invoker.getLocationOnScreen();
			// Gets the screen where the invoker is on
			Rectangle thisScreen = ScreenUtilities.getScreenBounds(coord);
			// If the invoker's point is on no known screen, a single screen size is used.
			if (thisScreen == null) {
				thisScreen = new Rectangle(ScreenUtilities.getOneScreenSize());
			}
			// We now must figure out how many components in a row to
			// allow for the popup menu.
			// We estimate the menu height by using the FIRST item.
			// This is approximate as menu items may have different sizes.

			int nbElem = menu.getComponentCount();
			if (nbElem > 0) {
				// Get the dimension of the first element
				Component elem = menu.getComponent(0);
				int height = elem.getPreferredSize().height;
				// A zero preferred height would divide by zero, so the default layout is kept
				// then.
				if (height > 0) {
					// How many elems can fit in screen vertically
					int maxElemV = Math.max(1, thisScreen.height / height);
					// How many columns with this number of elems we need
					int nbColumn = (int) Math.ceil((double) nbElem / maxElemV);
					// How many elems we can have by column
					int nbElemByColumn = Math.min(maxElemV, (int) Math.ceil((double) nbElem / nbColumn));
					// Now we have to set a layout adapted to the number elements.

					menu.setLayout(new SpringLayout());
					// the rows are always the same.  
					SpringUtilities.makeCompactGrid(true, menu, nbElemByColumn, nbColumn, 0, 0, 0, 0);
				}
			}
		} catch (RuntimeException e) {
			// Layout errors are logged and the menu keeps its current layout.
			System_Out_Display.addSaveError(e);
		}
	}
}
