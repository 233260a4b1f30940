package lorratec.awt.actions;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class ActionToolbarPopupListener extends MouseAdapter {

    private ActionsToolbar toolbar;
    
    public ActionToolbarPopupListener(final ActionsToolbar theToolbar) {
        toolbar = theToolbar;
    }
    
    /** 
     * On a mouse-button release check for pop-up trigger and create a popup to
     * choose the visibility of the toolbared actions.
     */
    @Override
    public void mouseReleased(final MouseEvent e) {
        // The popup trigger fires on press on some platforms and on release on others, so both
        // handlers must test it.
        if (!e.isPopupTrigger()) {
            return;
        }

        // Non-customisable toolbars show no popup at all.
        if (!toolbar.isCustomisable()) {
            return;
        }

        final JPopupMenu menu = new JPopupMenu();
        final ActionList actions = toolbar.getPopupMenuActionList();
        // A null action list yields an empty menu, which is never shown.
        if (actions != null) {
            for (final Action action : actions.getActions()) {
                // Actions without a menu item are skipped.
                final JMenuItem item = action.getMenuItem();
                if (item != null) {
                    menu.add(item);
                }
            }
        }
        // An empty popup is not shown.
        if (menu.getComponentCount() > 0) {
            menu.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    /** 
     * On a mouse-button press check for pop-up trigger and create a popup to
     * choose the visibility of the toolbared actions. The trigger is tested
     * in both mousePressed and mouseReleased.
     */
    @Override
    public void mousePressed(final MouseEvent e) {
        // Same logic as mouseReleased; both handlers must stay in step so the popup behaves the
        // same whichever event triggers it.
        if (!e.isPopupTrigger()) {
            return;
        }

        if (!toolbar.isCustomisable()) {
            return;
        }

        final JPopupMenu menu = new JPopupMenu();
        final ActionList actions = toolbar.getPopupMenuActionList();
        if (actions != null) {
            for (final Action action : actions.getActions()) {
                final JMenuItem item = action.getMenuItem();
                if (item != null) {
                    menu.add(item);
                }
            }
        }
        if (menu.getComponentCount() > 0) {
            menu.show(e.getComponent(), e.getX(), e.getY());
        }
    }
}
