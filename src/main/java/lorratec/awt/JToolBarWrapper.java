/*
 * Panel that holds a toolbar plus a small overflow button, which is shown only while the toolbar's
 * preferred length exceeds its actual width or height. Resize, add and remove events on the
 * toolbar re-run that check. Pressing the button builds a popup menu from the toolbar components
 * that lie past the visible edge, using the menu item that each action button supplies.
 */
package lorratec.awt;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import lorratec.awt.actions.AbstractActionButton;

public class JToolBarWrapper extends JPanel implements ActionListener {
	private JToolBar toolBar;
	private TinyButton showHiddenButton;
	private JToolBar showHiddenToolbar;

	public JToolBarWrapper(JToolBar toolBar) {
		this.toolBar = toolBar;
		setLayout(new BorderLayout());
		add(toolBar, BorderLayout.CENTER);

		showHiddenButton = new TinyButton();
		showHiddenButton.addActionListener(this);
		// Without the icon resource the button falls back to a text label.
		ImageIcon icon = ImageIconManager.getInstance().retrieveIconFromName("tinydown.gif");
		if (icon != null) {
			showHiddenButton.setIcon(icon);
		} else {
			showHiddenButton.setText("...");
		}
		LorratecSwingUtilities.disableFocus(showHiddenButton);

		showHiddenToolbar = new JToolBar();
		showHiddenToolbar.setLayout(new BorderLayout());
		showHiddenToolbar.add(showHiddenButton, BorderLayout.CENTER);
		showHiddenToolbar.setVisible(false);
		showHiddenToolbar.setFloatable(false);
		LorratecSwingUtilities.disableFocus(showHiddenToolbar);
		// Orientation is read only once, here: the overflow control sits east of a horizontal
		// toolbar and south of a vertical one.
		if (toolBar.getOrientation() == JToolBar.HORIZONTAL) {
			add(showHiddenToolbar, BorderLayout.EAST);
		} else {
			add(showHiddenToolbar, BorderLayout.SOUTH);
		}

		toolBar.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				onToolBarResized();
			}
		});
		toolBar.addContainerListener(new ContainerAdapter() {
			@Override
			public void componentAdded(ContainerEvent e) {
				// Deferred to a later event-queue pass, so the check runs after the change has
				// been processed rather than inside the add notification.
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						onToolBarResized();
					}
				});
			}

			@Override
			public void componentRemoved(ContainerEvent e) {
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						onToolBarResized();
					}
				});
			}
		});
	}

	private void onToolBarResized() {
		if (!toolBar.isVisible()) {
			return;
		}
		boolean visible = false;
		if (toolBar.getOrientation() == JToolBar.HORIZONTAL) {
			// A preferred width of 500 against an actual width of 420 means items are clipped, so
			// the overflow button shows.
			visible = toolBar.getPreferredSize().width > toolBar.getSize().width;
		}
		if (toolBar.getOrientation() == JToolBar.VERTICAL) {
			visible = toolBar.getPreferredSize().height > toolBar.getSize().height;
		}
		showHiddenToolbar.setVisible(visible);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Dimension toolBarSize = toolBar.getSize();
		JPopupMenu menu = new JPopupMenu();
		for (int i = 0; i < toolBar.getComponentCount(); i++) {
			Component tbComponent = toolBar.getComponent(i);
			boolean isComponentVisible = true;
			// Bounds are in toolbar coordinates; a component counts as hidden when its far edge
			// passes the toolbar's size, for example x 400 plus width 30 past a width of 420.
			Rectangle bounds = tbComponent.getBounds();
			if (toolBar.getOrientation() == JToolBar.VERTICAL
					&& (bounds.y + bounds.height) > toolBarSize.height) {
				isComponentVisible = false;
			}
			if (toolBar.getOrientation() == JToolBar.HORIZONTAL
					&& (bounds.x + bounds.width) > toolBarSize.width) {
				isComponentVisible = false;
			}
			if (isComponentVisible) continue;
			if (tbComponent instanceof JToolBar.Separator) {
				// skip separators at the top of the menu
				if (menu.getComponentCount() > 0) {
					menu.addSeparator();
				}
			} else if (tbComponent instanceof AbstractActionButton) {
				AbstractActionButton buttonAction = (AbstractActionButton) tbComponent;
				if (buttonAction != null) {
					if (buttonAction.getTheAction() != null) {
						// Only action buttons that have a menu item get entries; other component
						// types are left out of the popup.
						if (buttonAction.getTheAction().getMenuItem() != null) {
							menu.add(buttonAction.getTheAction().getMenuItem());
						}
					}
				}
			}
		}
		menu.pack();
		// An empty menu is not shown at all.
		if (menu.getComponentCount() > 0) {
			menu.show(showHiddenButton, 0, 0);
		}
	}

	@Override
	public boolean isFocusTraversable() {
		return false;
	}
}
