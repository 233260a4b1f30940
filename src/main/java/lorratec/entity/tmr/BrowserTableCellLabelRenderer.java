/*
 * Renders text cells of the browser table with one shared label. For restricted columns it masks
 * the value when the user may not see the row's elements. Text, icon, color and alignment come
 * from an IComplexCellInfo value or from the plain string, and a tooltip is added when plain text
 * is cut off. It also sets a bold font for unread rows, selection-order numbers and the background
 * color; on any failure it shows a translated error text.
 */
package lorratec.entity.tmr;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.SwingConstants;

import lorratec.util.Condition;
import lorratec.util.Language;
import lorratec.util.VectorUtilities;
import lorratec.util.mail.VipNotificationHelper;

public class BrowserTableCellLabelRenderer extends BrowserTableRenderer {

    /**
     * One label serves every cell, so each property set for one cell must be set again for the
     * next; that is why tooltip and alignment are assigned in both branches.
     */
    private CustomLabelWithInfo label = null;

    public BrowserTableCellLabelRenderer(BrowserTable table) {
        super(table);
        this.label = new CustomLabelWithInfo();
        this.label.setOpaque(true); // Must be opaque to have the correct color
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

        super.initializeElements();

        BrowserTableObject object = ((BrowserTableModelHash) table.getModel()).getBrowserObjectAt(row);

        boolean isVipColumn = false;
        boolean isVipPatient = false;
        if (object != null) {
            // A column that VipNotificationHelper does not authorize is restricted; only then is
            // the per-row access check made, and a refusal turns the value into three asterisks.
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

        // Default text color follows the selection state; a complex value's own color, when
        // present, overrides it.
        Color foregroundColor = isSelected ? selectionForeground : unselectedForeground;
        ImageIcon icon = null;
        try {
            if (value instanceof IComplexCellInfo) {
                IComplexCellInfo info = (IComplexCellInfo) value;
                if (info.getCellForegroundColor() != null) {
                    foregroundColor = info.getCellForegroundColor();
                }
                icon = info.getCellIcon();
                label.setText(info.getCellText());
                label.setToolTipText(info.getCellTooltip());
                label.setHorizontalAlignment(info.getAllignment());
                if (info.getAlignmentX() != null) {
                    label.setAlignmentX(info.getAlignmentX());
                }
                if (info.getHorizontalTextPosition() != null) {
                    label.setHorizontalTextPosition(info.getHorizontalTextPosition());
                }
            }
            else {
                label.setToolTipText(null);
                label.setText(value.toString());

                // A tooltip appears only when the text overflows: a label 140 pixels wide in a
                // 100-pixel column gets the full text as its tooltip. Empty text and the "all"
                // marker never get one.
                if ((column >= 0) && (value != null) && !"".equals(value)
                    && !value.toString().trim().equals(LorratecBrowserAbstractTableModel.allString.trim())) {
                    int width = label.getPreferredSize().width;
                    int colWidth = table.getColumnModel().getColumn(column).getWidth();
                    if (width > colWidth) {
                        label.setToolTipText(label.getText());
                    }
                }
                label.setHorizontalAlignment(SwingConstants.LEFT);
            }
            // The read font is the default. The unread font is used when at least one of the row's
            // elements is unread; a patient with three read exams and one unread exam shows in
            // bold.
            if (displayUnreadInBold) {
                label.setFont(readFont);
                if (object != null) {
                    boolean unread = VectorUtilities.atLeastOne(object.getElements(), new Condition<BrowserElement>() {
                        @Override
                        public boolean test(BrowserElement object) {
                            return !object.getReadStatus();
                        }
                    });
                    if (unread) {
                        label.setFont(unreadFont);
                    }
                }
            }

            String info = null;
            // Selection numbers appear only in the first column, only when more than one row is
            // selected and this row is one of them.
            if ((table != null) && (column == 0) && (orderedSelectionListener != null) && (table.getSelectedRowCount() > 1)
                && table.getSelectionModel().isSelectedIndex(row)) {

                int selectionIndex = orderedSelectionListener.getSelectionIndex(row);
                // The shown number is the index plus one, so index 0 shows "1". Nothing is shown
                // while the listener reports an increasing selection.
                if ((selectionIndex >= 0) && !orderedSelectionListener.isSelectionIncreasing()) {
                    info = (selectionIndex + 1) + "";
                }
            }
            label.setInfo(info);

            Color backgroundColor = null;
            // Unselected rows take the alternating color when a manager exists; selected rows
            // always take the selection background.
            if (!isSelected && (alternateTableBackgroundManager != null)) {
                backgroundColor = alternateTableBackgroundManager.getBackgroundColor(row);
            }
            else if (isSelected) {
                backgroundColor = selectionBackground;
            }
            else {
                backgroundColor = unselectedBackground;
            }
            label.setBackground(backgroundColor);
            label.setBorder(BorderFactory.createEmptyBorder(3, 2, 3, 0));

            displayLabelColors(object);

        } catch (Throwable e) {
            // On any failure, the text set so far moves to the tooltip and the cell shows the
            // translated "Error".
            label.setToolTipText(label.getText());
            label.setText(Language.translate("Error"));
            label.setHorizontalAlignment(SwingConstants.LEFT);
        }
        // Color and icon are applied outside the try, so they are set even after a failure; the
        // icon stays null unless a complex value supplied it first.
        label.setForeground(foregroundColor);
        label.setIcon(icon);

        return label;
    }

    /**
     * Paints the row's highlight color at 20% opacity over the label's normal content, then
     * restores the previous composite and color.
     */
    private class CustomLabelWithInfo extends JLabelWithInfo {

        public CustomLabelWithInfo() {
            super(" ");
        }

        @Override
        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (highlightColor != null) {
                Graphics2D g2D = (Graphics2D) g;
                Composite oldComposite = g2D.getComposite();
                Color oldColor = g.getColor();

                g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
                g.setColor(highlightColor);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());

                g2D.setComposite(oldComposite);
                g.setColor(oldColor);
            }
        }
    }
}
