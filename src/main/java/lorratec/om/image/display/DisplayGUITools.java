/*
 * Builds the wizard page for viewer tools and interactions with other viewers, sitting between the
 * disposition page and the internal layout page. The constructor stores the shared
 * DisplayLayoutGui, and buildThePanel records the owner frame before creating one row per
 * property, including one row for each mouse tool side. A row is marked selected when its property
 * already has a non-empty value, or when its name is in the list that accepts an empty value.
 * Through IDisplayUpdater, getPropertiesName lazily builds a static name list, and
 * getPropertiesValue reads the current value for each of those names.
 */
package lorratec.om.image.display;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import lorratec.awt.WizardPanelDescriptor;
import lorratec.awt.property.DisplayableProperty;
import lorratec.om.image.MouseToolsManager;
import lorratec.util.Language;
import lorratec.util.VectorUtilities;

public class DisplayGUITools
    extends WizardPanelDescriptor
    implements ActionListener, AbstractDisplayLayout.IDisplayUpdater
{

    private DisplayLayoutGui theDisplay = null;

    private boolean isModification = false;

    public static final String PANEL_IDENTIFIER = "Display_GUI_Tools";

    /**
     * Filled on the first getPropertiesName call and then shared by every instance of the class.
     */
    private static String[] propertyNames = null;

    /**
     * Properties that are marked selected even when their value is empty, so an empty string is
     * still reported for them.
     */
    private static String[] propertiesAcceptingEmptyStringValue =
        new String[]{"CONTEXT_MENU_ACTIONS","MPR_MIP_BACKGROUND_COMPUTATION","REGISTRATION_ALGORITHM"};

    /**
     * Passed to each property's init, so it must be set before any property row is built.
     */
    private Frame owner;

    public DisplayGUITools(DisplayLayoutGui displayLayoutGuiProperties, Frame owner, boolean modif)
    {
        theDisplay = displayLayoutGuiProperties;
        isModification = modif;
        setPanelDescriptorIdentifier(PANEL_IDENTIFIER);
        setPanelComponent(buildThePanel(owner));
    }

    // Implement these methods to provide the wizard panel hierarchy
    public Object getNextPanelDescriptor()
    {
        return DisplayGUIIntLayout.PANEL_IDENTIFIER;
    }

    public Object getBackPanelDescriptor()
    {
        return "Display_GUI_Disposition";
    }

    public void aboutToDisplayPanel()
    {
    }

    public void displayingPanel()
    {
    }

    @Override
    public void aboutToHidePanel()
    {

    }


    public boolean isFinishEnabled()
    {
        return true;
    }

    private JPanel buildThePanel(Frame owner)
    {
        // Must come first: addPropertyLine calls init with this field.
        this.owner = owner;

        JPanel externalPanel = new JPanel(new BorderLayout());

        JLabel titleLabel = new JLabel(isModification ?
                                       Language.translate("Change an automatic display configuration"):
                                       Language.translate("Create a new automatic display configuration"));
        Font defaultFont = titleLabel.getFont();
        // Same title font rule as the internal layout page: bold, 1.25 times the default size,
        // truncated, e.g. size 12 gives 15.
        Font mainFont = new Font(defaultFont.getName(),Font.BOLD, (int)(defaultFont.getSize() * 1.25));
        titleLabel.setFont(mainFont);
        titleLabel.setAlignmentX(0.5f);
        JPanel titlePanel = new JPanel(new BorderLayout());
        titlePanel.setBorder(BorderFactory.createMatteBorder(0,0,2,0,
                                                             UIManager.getColor("Lorratec.general.foreground")));
        titlePanel.add(titleLabel);
        titlePanel.setAlignmentX(0.5f);
        /* Add the title panel*/
        externalPanel.add(titlePanel,BorderLayout.NORTH);

        JPanel centralPanel = new JPanel() ;
        centralPanel.setLayout( new BoxLayout(centralPanel,BoxLayout.Y_AXIS) );
        externalPanel.add(centralPanel,BorderLayout.CENTER);
        centralPanel.add(Box.createRigidArea(new Dimension(0,25)), BorderLayout.SOUTH) ;
        /**
         * Viewer tools area------------------------------------------>
         */
        /* Section title*/
        JLabel viewerTypeLabel = new JLabel("5. "+
                                            Language.translate("Definition of the tools in this viewer")) ;
        viewerTypeLabel.setFont(mainFont);
        viewerTypeLabel.setAlignmentX(0);
        centralPanel.add(viewerTypeLabel);

        // Add tool application domain property
        addPropertyLine("TOOLS_APPLICATION_DOMAIN","DISPLAY_TAD",centralPanel);
        // Add mouse buttons properties
        for (MouseToolsManager.ToolSides sides : MouseToolsManager.ToolSides.values())
        {
            // Adds one row per ToolSides constant in declaration order, using the property name
            // and help key each constant supplies.
            addPropertyLine(sides.getDisplayLayoutProperty(),sides.getDisplayLayoutExplanation(),centralPanel);
        }

        addPropertyLine("DECORATE","DISPLAY_DECORATE",centralPanel);
        addPropertyLine("MENU","DISPLAY_MENU",centralPanel);
        addPropertyLine("TOOLBAR","DISPLAY_TOOLBAR",centralPanel);
        addPropertyLine("CUSTOM_TOOLBAR","DISPLAY_CUSTOM_TOOLBAR",centralPanel);
        addPropertyLine("CONTEXT_MENU_ACTIONS","DISPLAY_CONTEXT_MENU",centralPanel);
        addPropertyLine("CALIBRATION","DISPLAY_CALIBRATION",centralPanel);

        /**
         * Viewer behaviors area------------------------------------------>
         */
        centralPanel.add(Box.createRigidArea(new Dimension(0,25)), BorderLayout.SOUTH) ;
        // Section title
        JLabel viewerTypeLabel2 = new JLabel("6. "+
                                             Language.translate("Interactions with other viewers"));
        viewerTypeLabel2.setFont(mainFont);
        viewerTypeLabel2.setAlignmentX(0);
        centralPanel.add(viewerTypeLabel2);
        // Add properties

        addPropertyLine("SHARE_CB","DISPLAY_SHARE_CB",centralPanel);
        addPropertyLine("SHARE_ZOOM","DISPLAY_SHARE_ZOOM",centralPanel);
        addPropertyLine("SHARE_NAV","DISPLAY_SHARE_NAV",centralPanel);
        addPropertyLine("SHARE_HIST","DISPLAY_SHARE_HIST",centralPanel);
        addPropertyLine("MODE", "DISPLAY_MODE",centralPanel);
        addPropertyLine("MPR_MIP_TYPE","MPR_MIP_TYPE",centralPanel);
        addPropertyLine("MPR_MIP_SIZE","MPR_MIP_SIZE",centralPanel);
        addPropertyLine("MPR_MIP_BACKGROUND_COMPUTATION",
                        "MPR_MIP_BACKGROUND_COMPUTATION",centralPanel);
        addPropertyLine("REGISTRATION_ALGORITHM","REGISTRATION_ALGORITHM",
                        centralPanel);

        centralPanel.add(Box.createVerticalGlue() );

        return externalPanel;
    }

    /**
     * A property the DisplayLayoutGui does not provide yields null, and no row is added for it.
     */
    private DisplayableProperty addPropertyLine(String propertyName,
                                                String helpName,
                                                JPanel panel)
    {
        DisplayableProperty prop = theDisplay.getProperty(propertyName);
        if (prop == null)
            return null;
        prop.freePanel();
        prop.setEqualSize(false);
        // Registers this page as a listener on the property; actionPerformed here does nothing.
        prop.addActionListener( this );
        prop.init( owner);
        prop.addButton(buildHelpButton(helpName));
        boolean acceptingEmptyStringValue = false;
        // Linear scan of the three-entry list; the loop stops at the first match.
        for (String propertyAcceptingEmptyStringValue : propertiesAcceptingEmptyStringValue)
        {
            if (propertyName.equals(propertyAcceptingEmptyStringValue))
            {
                acceptingEmptyStringValue = true;
                break;
            }
        }
        // Selection only ever goes on here; otherwise the property keeps its existing state. For
        // example, MENU with value "" stays as it was, while CONTEXT_MENU_ACTIONS with value ""
        // becomes selected.
        if ((prop.getValue() != null && !prop.getValue().isEmpty()) || acceptingEmptyStringValue) prop.setSelected(true);
        prop.setAlignmentX(0);
        panel.add(prop);
        return prop;
    }

    public void actionPerformed(ActionEvent e)
    {

    }


    public String[] getPropertiesName()
    {
        // Built once: twelve fixed names, then one per ToolSides value, then the four MPR and
        // registration names. This order differs from the on-screen order, but getPropertiesValue
        // follows it.
        if (propertyNames == null)
        {
            List<String> properties = new ArrayList<String>();
             properties.add("TOOLS_APPLICATION_DOMAIN");
            properties.add( "CALIBRATION") ;
            properties.add( "MENU") ;
            properties.add( "TOOLBAR") ;
            properties.add( "CUSTOM_TOOLBAR") ;
            properties.add( "CONTEXT_MENU_ACTIONS") ;
            properties.add( "SHARE_CB") ;
            properties.add( "SHARE_ZOOM") ;
            properties.add( "SHARE_NAV") ;
            properties.add( "SHARE_HIST") ;
            properties.add( "MODE") ;
            properties.add( "DECORATE") ;
            for (MouseToolsManager.ToolSides sides : MouseToolsManager.ToolSides.values())
            {
                properties.add(sides.getDisplayLayoutProperty());
            }
             properties.add("MPR_MIP_TYPE");
             properties.add("MPR_MIP_SIZE");
             properties.add("MPR_MIP_BACKGROUND_COMPUTATION");
             properties.add("REGISTRATION_ALGORITHM");

            propertyNames = VectorUtilities.toStringArray(properties);
        }

        return propertyNames;
    }



    public String[] getPropertiesValue()
    {
        // Relies on getPropertiesName having run at least once, because propertyNames is only
        // filled there.
        String result[] = new String[propertyNames.length];
        for (int i = 0; i < result.length; i++)
        {
            DisplayableProperty prop =
                theDisplay.getProperty(propertyNames[i]);
            // A name with no property leaves its slot null, unlike an unselected property, which
            // gives "".
            if (prop != null)
            {
                if (prop.isSelected() )
                    result[i] = prop.getValue();
                else
                    result[i] = "";
            }
        }
        return result;
    }

}
