/*
 * Renders cells whose value is an action-list component by returning that component itself, styled
 * for the row. It gets the row's alternating background, three pixels of padding above and below,
 * and the highlight color computed for the row's browser object. A value of any other type yields
 * null.
 */
package lorratec.entity.tmr;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;

import lorratec.util.mail.VipNotificationHelper;

class BrowserTableCellActionListRenderer extends BrowserTableRenderer {

    public BrowserTableCellActionListRenderer(BrowserTable table) {
        super(table);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

        if ( !(value instanceof BrowserTableActionListComponent)) {
            return null;
        }

        BrowserTableActionListComponent actionList = (BrowserTableActionListComponent) value;

        super.initializeElements();

        actionList.setOpaque(true);

        // The browser object behind the row is looked up so access rights and label colors can be
        // worked out for it.
        BrowserTableObject object = ((BrowserTableModelHash) table.getModel()).getBrowserObjectAt(row);

        boolean isVipColumn = false;
        boolean isVipPatient = false;
        if (object != null) {
            isVipColumn = !VipNotificationHelper.isAutorizedColumn(browserTable.getBrowserTableModel().getColumnDefinition(column));
            if (isVipColumn) {
                isVipPatient = DMManager.getBrowserDMManager().isNotAutorizedToSee(object.getElements());
            }
        }

        if (value == null) {
            value = "";
        }
        else if (isVipPatient && isVipColumn) {
            value = "***";
        }

        // After a failure while styling, the same component is still returned, only with its
        // buttons removed.
        try {

            Color backgroundColor = null;
            if (alternateTableBackgroundManager != null) { // keep null to stick with the table background color
                backgroundColor = alternateTableBackgroundManager.getBackgroundColor(row);
            }
            actionList.setBackground(backgroundColor);
            actionList.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 0));

            displayLabelColors(object);
            actionList.setHighlightLabelColor(highlightColor);
        } catch (Throwable e) {
            // on failure, show no actions
            actionList.updateActions(null);
        }

        return actionList;
    }



}
