package lorratec.generic.onlineinfo.items;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoPopupListener;
import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.generic.thisLorratecApplication;

/**
 * Display advanced options in the viewer available only on specific cases in
 * the Lorratec panel. Advanced options can be displayed by default or
 * by toggling it when in developer mode.
 *
 * This class displays the menu item to toggle the behavior and keeps
 * the advanced options enable status.
 *
 * To add an advanced option, add the option in the enum
 * {@link ViewersAdvancedOnlineInfoOption} and fix its default behavior.
 * {@link #isOptionEnabled(ViewersAdvancedOnlineInfoOption)}
 * and {@link #buildPopup(javax.swing.table.TableModel, int[], int, java.awt.Frame)}
 * should be adapted as well.
 */
public class ViewersAdvancedOnlineInfo implements IOnlineInfo,IOnlineInfoPopupListener {

    // Static so the toggled values are shared by all instances
    private final static Map<ViewersAdvancedOnlineInfoOption, Boolean> toggle;

    static {
        // Each option starts at its default; toggles then persist for the life of the class across
        // instances.
        Map<ViewersAdvancedOnlineInfoOption, Boolean> map = new HashMap<>();
        map.put(ViewersAdvancedOnlineInfoOption.DISPLAY_GEOMETRIC_DATA,
                ViewersAdvancedOnlineInfoOption.DISPLAY_GEOMETRIC_DATA.isEnabledByDefault());
        toggle = map;
    }


    // Switch the behavior of an advanced option
    public static void toggleOption(ViewersAdvancedOnlineInfoOption option) {
        // Unboxing throws NullPointerException for an option missing from the map, so every enum
        // constant must be put in the static block.
        boolean currentOptionValue = toggle.get(option);
        toggle.put(option,!currentOptionValue);
    }


    // Returns the toggled value of an advanced option in developer mode,
    //  its default value otherwise.
    public static boolean isOptionEnabled(ViewersAdvancedOnlineInfoOption option) {
        // Outside developer mode the toggled value is ignored, so toggling only has an effect
        // while dev mode is on.
        if (thisLorratecApplication.isDevModeEnabled()) {
            return toggle.get(option);
        } else return option.isEnabledByDefault();
    }


    public ViewersAdvancedOnlineInfo() {
    }

    @Override
    public Vector<String> getPath() {
        Vector<String> path = new Vector<>();
        path.add("Lorratec");
        path.add("Viewers");
        return path;
    }

    @Override
    public String getName() {
        return "Advanced";
    }

    @Override
    public TableModel getTableModel() {
        DefaultTableModel model = new DefaultReadOnlyTableModel(new String[]{"Variable","Value"}, 0);
        model.addRow(new String[] {"Geometric data", isOptionEnabled(ViewersAdvancedOnlineInfoOption.DISPLAY_GEOMETRIC_DATA) ?"Visible": "Hidden" });
        return model;
    }

    @Override
    public int[] getColumnWidth() {
        // An empty array, unlike the null returned by the other groups.
        return new int[]{};
    }

    /**
     * Build the popup to toggle the advanced options
     *
     * To add an advanced option, add the option to the list of menu items.
     *
     */
    @Override
    public JPopupMenu buildPopup(TableModel model, int[] selectedRows, int selectedCol, Frame parentFrame) {
        JPopupMenu menu = new JPopupMenu();
        final ViewersAdvancedOnlineInfoOption option = ViewersAdvancedOnlineInfoOption.DISPLAY_GEOMETRIC_DATA;
        // The label reflects the effective state, so it reads the default when dev mode is off.
        boolean displayGeometricData = isOptionEnabled(option);

        final JMenuItem menuItem = new JMenuItem(
                displayGeometricData ? "Hide geometric data" : "Display geometric data"
        );
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                toggleOption(option);
                // Notifying the manager makes the table redraw with the new Visible or Hidden
                // value.
                OnlineInfoManager.getOnlineInfoManager().notifyOnlineInfoChanged(ViewersAdvancedOnlineInfo.this);
            }
        });
        // The item is still shown outside developer mode but disabled, since a toggle would not
        // take effect there.
        menuItem.setEnabled(thisLorratecApplication.isDevModeEnabled());
        menu.add(menuItem);

        return menu;
    }
}
