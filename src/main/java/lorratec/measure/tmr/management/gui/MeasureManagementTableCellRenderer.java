/*
 * Renders every cell of the measure table as a new component chosen by the cell's model column:
 * centered HTML labels for value and type, a left-aligned label for description, an icon panel for
 * info, a checkbox for visibility and a color swatch for color. Each row's measure is read from
 * the MEASURE column, and its serie UID looks up a background shade in a map that
 * recomputeAlternateColors rebuilds whenever a UID is missing, so rows of one serie share a shade.
 * Background, foreground and font then follow the measure's selected, highlighted, changed and
 * deleted state, and any exception yields an empty label.
 */
package lorratec.measure.tmr.management.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

import lorratec.measure.tmr.MeasureManager;
import lorratec.measure.tmr.management.controller.MeasureManagementController;
import lorratec.measure.tmr.management.model.ColumnsEnum;
import lorratec.measure.tmr.management.model.MeasureManagementModel;
import lorratec.measure.tmr.management.model.MeasureModel;
import lorratec.util.Language;

public class MeasureManagementTableCellRenderer extends DefaultTableCellRenderer {
    private static final long serialVersionUID = 1L;
    private MeasureManagementTable measureManagementTable;
    /**
     * Maps a serie UID to the background shade of its rows. Only recomputeAlternateColors fills
     * it; it is read for unselected, non-highlighted cells and for INFO cells.
     */
    private Map<String, Color> color = new HashMap<>();
    private Color alternateColor1 = UIManager.getColor("Lorratec.table.alternate.color");
    private Color alternateColor2 = UIManager.getColor("Table.background");
    /**
     * Last shade handed out during a recompute; each recompute resets it to alternateColor1 before
     * walking the rows.
     */
    private Color currentColor = alternateColor1;

    public MeasureManagementTableCellRenderer(MeasureManagementTable measureManagementTable) {
        this.measureManagementTable = measureManagementTable;
    }

    @Override
    public Component getTableCellRendererComponent(JTable jTable, Object o, boolean isSelected, boolean hasFocus, int row, int column) {
        // A new component is built on each call instead of reusing the inherited label, so
        // settings made for one cell never carry into the next.
        JComponent component = new JLabel();
        ((JLabel)component).setOpaque(true);
        try {
            MeasureManagementController controller = MeasureManager.getInstance().getController();
            MeasureManagementModel mmm = controller != null ? controller.getModel() : null;
            // The measure comes from the MEASURE column of the same row; that column's model index
            // is converted to a view index because getValueAt expects view columns.
            MeasureModel measure = mmm != null ? (MeasureModel) jTable.getValueAt(row, jTable.convertColumnIndexToView(mmm.getIndexOfColumn(ColumnsEnum.MEASURE))) : null;
            // Without a controller, a model or a measure the cell is a blank opaque label.
            if (measure == null) return component;
            // The checks below use the model's column indexes, as the user may have moved the
            // columns.
            column = jTable.convertColumnIndexToModel(column);

            // A serie UID absent from the map, for example after new rows appear, triggers a
            // rebuild of the shade for every row.
            if (color.get(measure.getSerieUID()) == null) {
                recomputeAlternateColors(jTable);
            }

            StringBuilder tooltipSb = new StringBuilder();

            // VALUE and TYPE cells are centered; VALUE text is wrapped as HTML, while TYPE text is
            // used as a plain String.
            if (column == mmm.getIndexOfColumn(ColumnsEnum.VALUE) || column == mmm.getIndexOfColumn(ColumnsEnum.TYPE)) {
                ((JLabel) component).setHorizontalAlignment(SwingConstants.CENTER);
                if (column == mmm.getIndexOfColumn(ColumnsEnum.VALUE)) {
                    if (o instanceof DecoratedValue) {
                        ((JLabel) component).setText(((DecoratedValue)o).getValueHtml());
                    } else {
                        ((JLabel) component).setText("<html>" + o + "</html>");
                    }
                } else {
                    ((JLabel) component).setText((String) o);
                }

                if (o instanceof DecoratedValue) {
                    tooltipSb.append(((DecoratedValue)o).getInfoTooltipHtml());
                } else {
                    // Plain values get a tooltip with the value, a horizontal rule and the serie
                    // description in bold.
                    tooltipSb.append("<html>").append((String) o).append("<hr><b>").append(measure.getSerieDescription()).append("</b></html>");
                }
            } else if (column == mmm.getIndexOfColumn(ColumnsEnum.INFO)) {
                // Only a List value is drawn as icons; any other INFO value leaves the cell an
                // empty label. Each icon's description becomes one tooltip line.
                if (o instanceof java.util.List) {
                    java.util.List<ImageIcon> icons = (java.util.List<ImageIcon>) o;

                    // new panel because flowlayout takes all horizontal space
                    component = new JPanel();
                    component.setOpaque(true);
                    tooltipSb.append("<html>");
                    for (ImageIcon icon : icons) {
                        JLabel tmpLabel = new JLabel(icon);
                        tooltipSb.append(icon.getDescription()).append("<br>");
                        component.add(tmpLabel);
                    }
                    tooltipSb.append("</html>");
                }
            } else if (column == mmm.getIndexOfColumn(ColumnsEnum.VISIBLE)) {
                // The checkbox state mirrors whether the measure is currently shown.
                component = new JCheckBox(" ", measure.isShown());
                ((JCheckBox) component).setHorizontalAlignment(SwingConstants.CENTER);
                tooltipSb.append(Language.translate("Click to show/hide measure on viewer"));
            } else if (column == mmm.getIndexOfColumn(ColumnsEnum.COLOR)) {
                component = new JPanel();
                component.setLayout(new BorderLayout());
                // The 8-pixel empty border insets the colored block so it sits framed by the row
                // background; without a complex object only the bordered panel remains.
                component.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
                if (measure.getComplexObject() != null) {
                    JPanel icon = new JPanel();
                    icon.setBackground(measure.getComplexObject().getColor());
                    component.add(icon);
                }
            } else if (column == mmm.getIndexOfColumn(ColumnsEnum.DESCRIPTION)) {
                ((JLabel) component).setHorizontalAlignment(SwingConstants.LEFT);
                if (o instanceof DecoratedValue) {
                    ((JLabel) component).setText(((DecoratedValue)o).getValueHtml());
                } else {
                    ((JLabel) component).setText("<html>" + o + "</html>");
                }

                if (o instanceof DecoratedValue) {
                    tooltipSb.append(((DecoratedValue)o).getInfoTooltipHtml());
                } else {
                    tooltipSb.append("<html>").append((String) o).append("<hr><b>").append(measure.getSerieDescription()).append("</b></html>");
                }
            } else {
                ((JLabel) component).setText((String) o);
                ((JLabel) component).setHorizontalAlignment(SwingConstants.CENTER);

                tooltipSb.append("<html>").append((String) o).append("<hr><b>").append(measure.getSerieDescription()).append("</b></html>");
            }
            component.setToolTipText(tooltipSb.toString());

            // Background precedence is: selected complex object, then highlighted, then the serie
            // shade. INFO cells keep the serie shade in all cases, while other selected cells take
            // the table's selection background by rendering the inherited label with isSelected
            // forced to true.
            if(measure.getComplexObject() != null && measure.getComplexObject().isSelected()){
                if(column == mmm.getIndexOfColumn(ColumnsEnum.INFO)){
                    component.setBackground(color.get(measure.getSerieUID()));
                }else{
                    Component superTableCellRendererComponent = super.getTableCellRendererComponent(jTable,
                            o, true, hasFocus, row, column);
                    component.setBackground(superTableCellRendererComponent.getBackground());
                }
            }else{
                if(measure.isHighLighted()){
                    if(column == mmm.getIndexOfColumn(ColumnsEnum.INFO)){
                        component.setBackground(color.get(measure.getSerieUID()));
                    }else{
                        // Highlighted cells outside INFO use a translucent blue-grey, alpha 120 of
                        // 255.
                        component.setBackground(new Color(183, 197, 208, 120));
                    }
                }else{
                    component.setBackground(color.get(measure.getSerieUID()));
                }
            }

            // Foreground uses the same selection test as the background, taking the table's own
            // selection or normal foreground.
            if((measure.getComplexObject() != null && measure.getComplexObject().isSelected())){
                component.setForeground(measureManagementTable.getSelectionForeground());
            }else{
                component.setForeground(measureManagementTable.getForeground());
            }

            // A measure without a data model counts as not deleted.
            boolean isMeasureDeleted = (measure.getMeasureDataModel()!=null)?measure.getMeasureDataModel().isDeleted():false;
            
            // Font precedence is: changed (bold and underlined, plus strikethrough when deleted),
            // then deleted alone (plain with strikethrough), then having a complex object (bold).
            // Otherwise the label keeps its default font. Example: a changed and deleted measure
            // gets bold, underlined and struck-through 12-point text.
            if(measure.changed()){
                Font font = new Font("helvetica", Font.BOLD, 12);
                // getAttributes returns a new map; the new Font is built from it after the extra
                // attributes are put in.
                Map attributes = font.getAttributes();

                if (isMeasureDeleted) {
                    attributes.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
                }
                attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
                Font newFont = new Font(attributes);
                component.setFont(newFont);
            }else if (isMeasureDeleted) {
                // If measure was deleted, then display it with strikethrough text.

                Font font = new Font("helvetica", Font.PLAIN, 12);
                Map attributes = font.getAttributes();
                attributes.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
                Font newFont = new Font(attributes);
                component.setFont(newFont);
            }else if (measure.getComplexObject() != null){
                // Display the measures that have a complex object with bold font
                Font font = new Font("arial", Font.BOLD, 13);
                Map attributes = font.getAttributes();
                Font newFont = new Font(attributes);
                component.setFont(newFont);

            }

            return component;
        } catch (Exception e) {
            return new JLabel();
        }
    }

    /**
     * Walks the view rows from top to bottom and flips the shade each time a serie UID not yet
     * seen appears, so later rows of a seen serie reuse its shade. Example with UIDs A, A, B, A,
     * C: A flips to alternateColor2, B flips to alternateColor1, and C flips back to
     * alternateColor2. The first serie therefore always gets alternateColor2.
     */
    private void recomputeAlternateColors(JTable jTable) {
        MeasureManagementController controller = MeasureManager.getInstance().getController();
        MeasureManagementModel mmm = controller != null ? controller.getModel() : null;
        // Without a model the map is left untouched.
        if (mmm == null) return;

        // Clearing first makes the shades follow the current row order rather than the results of
        // earlier passes.
        color.clear();

        currentColor = alternateColor1;

        for (int i=0;i<jTable.getRowCount();i++) {
            MeasureModel measure = (MeasureModel) jTable.getValueAt(i, jTable.convertColumnIndexToView(mmm.getIndexOfColumn(ColumnsEnum.MEASURE)));

            if (color.get(measure.getSerieUID()) == null) {
                if (currentColor == alternateColor1) {
                    currentColor = alternateColor2;
                } else {
                    currentColor = alternateColor1;
                }
            }
            color.putIfAbsent(measure.getSerieUID(), currentColor);
        }
    }
}
