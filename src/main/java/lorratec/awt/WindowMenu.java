package lorratec.awt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;
import java.util.List;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import lorratec.awt.actions.ActionToggleMenuItem;
import lorratec.om.Viewer;
import lorratec.util.StringUtilities;

/**
 * This component is something quite similar to the Window menu on OS X
 * allowing to bring to front each viewer in the ViewerList.
 * We display in the Window menu a list of each of the viewers.
 */
public class WindowMenu extends JMenu {
    private final JFrame frame;

    public WindowMenu(JFrame frame) {
        this.frame = frame;

        addMenuListener(new MenuListener() {
            @Override
            public void menuCanceled(MenuEvent e) {}

            @Override
            public void menuDeselected(MenuEvent e) {}

            @Override
            public void menuSelected(MenuEvent e) {
                onWindowMenuSelected();
            }
        });
    }

    private void onWindowMenuSelected()
    {
        // The viewer entries are rebuilt every time the menu opens so they match the current
        // viewer list; other menu items stay.
        removeMenuItems();
        addMenuItems();
        refreshItems();
    }

    /**
     * The goal here is to ensure the enable/disable on the menu items to be refreshed
     */
    private void refreshItems() {
        for (int i= 0; i < getItemCount(); i++) {
            JMenuItem item = getItem(i);
            ActionToggleMenuItem itemAction = null;
            if (item instanceof ActionToggleMenuItem) {
                itemAction = ((ActionToggleMenuItem)item);
            }
            if (itemAction != null) {
                Action action = itemAction.getTheAction();
                // Setting the action's own enabled state again lets the toggle item refresh its
                // appearance.
                action.setEnabled(action.isEnabled());
            }
        }
    }

    private void addMenuItems()
    {
        // add a separator (if it is not the last one)
        if (getMenuComponentCount() > 0 && !(getMenuComponent(getMenuComponentCount() - 1) instanceof JSeparator)) {
            addSeparator();
        }

        // get the new viewer list
        List<Viewer> viewerList = ViewerManager.getViewerList();

        // add a new item for each viewer
        for (Viewer viewer : viewerList) {

            WindowMenuItem item = new WindowMenuItem(viewer);
            add(item);
            // Only the viewer that is this menu's own frame shows as checked.
            item.setSelected(viewer == frame);
        }

        // remove separator if it is the last item
        if (getMenuComponentCount() > 0 && getMenuComponent(getMenuComponentCount() - 1) instanceof JSeparator) {
            remove(getMenuComponent(getMenuComponentCount() - 1));
        }
    }

    private void removeMenuItems()
    {
        // Removing from the end keeps the lower indices valid while items are taken out.
        for (int i = getMenuComponentCount() - 1; i >= 0; i--) {
            if (getMenuComponent(i) instanceof WindowMenuItem)
                remove(i);
        }
    }

    private static class WindowMenuItem extends JCheckBoxMenuItem {

        /**
         * A weak reference keeps the menu item from holding a closed viewer in memory; once it is
         * collected, clicking does nothing.
         */
        private final WeakReference<JFrame> itemFrame;

        public WindowMenuItem(JFrame frame) {
            // Titles are limited to 80 characters so long titles do not widen the menu.
            super(StringUtilities.limitString(frame.getTitle(), 80));

            this.itemFrame = new WeakReference<>(frame);

            addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    onWindowMenuItemSelected();
                }
            });
        }

        public void onWindowMenuItemSelected() {
            JFrame jFrame = itemFrame.get();
            if(jFrame != null)
                jFrame.toFront();
        }
    }
}
