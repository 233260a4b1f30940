package lorratec.awt.property;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import lorratec.awt.DefaultFont;

/**
 * This is the panel that displays the properties.
 */
public class PropertyListPanel extends JPanel {

    /** List of displayable properties. */
    private DisplayableProperty[] properties = null;

    /** Title of the panel. */
    private String panelBorderTitle = null;

    /**
     * Constructs the panel.
     * @param title the panel border title.
     * @param prop the properties to display.
     */
    public PropertyListPanel(String title, DisplayableProperty[] prop) {
        panelBorderTitle = title;
        this.properties = prop;
        buildGUI();
    }

    /**
     * Constructs the panel without border title.
     * @param prop the properties to display.
     */
    public PropertyListPanel(DisplayableProperty[] prop) {
        this(null, prop);
    }

    /**
     * Gets the properties.
     * @return the properties.
     */
    public DisplayableProperty[] getProperties() {
        return properties;
    }

    /**
     * Builds the GUI.
     */
    protected void buildGUI() {

        if (panelBorderTitle != null) {
            setBorder(BorderFactory.createTitledBorder(panelBorderTitle));
        }
        else {
            setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        }
        setLayout(new BorderLayout());


        JPanel listPanel = new JPanel();

        GridBagLayout listLayout = new GridBagLayout();
        listPanel.setLayout(listLayout);

        GridBagConstraints labelConstraint = new GridBagConstraints();
        labelConstraint.gridheight = 1;
        labelConstraint.gridwidth  = 1;
        labelConstraint.fill       = GridBagConstraints.HORIZONTAL;
        labelConstraint.gridx      = 0;
        labelConstraint.gridy      = 0;
        labelConstraint.weightx    = 1;

        // Appliquer la meme taille a tous les labels
        int labelWidth=0;
        // Widths are measured with the default font, not this panel's font.
        FontMetrics fm =  getFontMetrics(DefaultFont.getDefaultFont());
        for (DisplayableProperty property : properties)
            labelWidth = Math.max(labelWidth, fm.stringWidth(property.getLabel()));
        // Every row gets the same size: twice the widest label plus 50 pixels wide, and the font
        // height plus 16 pixels high.
        Dimension d = new Dimension(2*labelWidth + 50, fm.getHeight()+16);

        // Ajouter les labels avec leurs composants associes
        for (int i=0; i<properties.length;i++) {
            labelConstraint.gridy = i;
            // init runs before the size is set and the row is added.
            properties[i].init();
            properties[i].setPreferredSize(d);
            listLayout.setConstraints(properties[i], labelConstraint);
            listPanel.add(properties[i]);
        }

        // Only lists of more than five rows get a vertical scroll bar; horizontal scrolling is
        // never offered.
        if (properties.length > 5) {
            JScrollPane scroll = new JScrollPane(listPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            add(scroll, BorderLayout.CENTER);
        }
        else
            add(listPanel, BorderLayout.CENTER);
    }

    /**
     * Stops at the first property that throws.
     */
    public void validateProperties() throws Exception {
        for (DisplayableProperty property : properties)
            property.validatePropertyField();
    }

    public void freePanel() {
        for (DisplayableProperty property : properties)
            property.freePanel();
    }

}
