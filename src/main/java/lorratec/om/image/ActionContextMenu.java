/*
 * Mouse tool that opens a popup menu filled by the image slice at the pointer position. It opens
 * on every press, and on release only when the release is the popup trigger, skipping events
 * another handler has already consumed.
 */
package lorratec.om.image;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

import lorratec.util.Language;

public class ActionContextMenu extends ActionImage {

	public ActionContextMenu() {
		super("Menu");
		displayName = Language.translate("Menu");
		super.setIconName("menu.gif");
		toolName = "menu";
	}

	public void start(ImageSlice is, MouseEvent mouseEvent) {
		if (mouseEvent.isConsumed()) {
			return;
		}
		
		onPopup(is, mouseEvent);
	}
		
	public void move(ImageSlice is, MouseEvent me) {
	}

	public void drag(ImageSlice is, MouseEvent mouseEvent) {
	}

	public void stop(ImageSlice is, MouseEvent mouseEvent) {
		// On release the menu opens only for the popup trigger, so an ordinary release after a
		// press does nothing here.
		if ((! mouseEvent.isConsumed()) && mouseEvent.isPopupTrigger()) {
			onPopup(is, mouseEvent);
			
			return;
		}
	}

	private void onPopup(ImageSlice is, MouseEvent me) {
		JPopupMenu menu = new JPopupMenu();
		is.buildPopupMenu(menu, me);

		// A slice that adds no items gets no popup, because an empty menu is never shown.
		if (menu.getComponentCount() > 0) {
	        menu.show(is, me.getX(), me.getY());
		}
	}

	public boolean is2DAction() {
		return true;
	}

	public boolean is3DAction() {
		return true;
	}
}
