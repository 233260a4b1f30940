/*
 * Builds the last page of the display-configuration wizard, which holds the viewer's internal
 * layout settings, and reports their values back. The constructor stores the shared
 * DisplayLayoutGui and then builds the panel. In that panel each setting is a DisplayableProperty
 * fetched from the DisplayLayoutGui, given a help button, marked selected and stacked vertically.
 * A second group of settings is hidden in a card layout behind an Advanced options button. Back
 * leads to the tools page and there is no next page; through IDisplayUpdater, getPropertiesName
 * and getPropertiesValue return parallel arrays of names and current values.
 */
package lorratec.om.image.display;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import org.slf4j.Logger;

import lorratec.awt.ImageIconManager;
import lorratec.awt.WizardPanelDescriptor;
import lorratec.awt.property.DisplayableProperty;
import lorratec.util.Language;

public class DisplayGUIIntLayout
    extends WizardPanelDescriptor
    implements ActionListener, AbstractDisplayLayout.IDisplayUpdater
{
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Source of every DisplayableProperty shown here; the same properties are read back by
     * getPropertiesValue, so edits made on screen are what get reported.
     */
    private DisplayLayoutGui theDisplay       = null;

    public static final String PANEL_IDENTIFIER = "Display_GUI_InternalLayout" ;

    /**
     * Selects the title wording only: true gives the change title, false gives the create title.
     */
    private boolean isModification = false ;

    /**
     * Names reported through IDisplayUpdater; getPropertiesValue returns one value per entry in
     * this exact order, so index i of both arrays always refers to the same property.
     */
    private static final String[] PROPERTY_NAMES =
        new String[]{"DISPLAY_TEXT","DISPLAY_CLUT","CLUT_NAME","CBPRESETS",
                     "SUV_CBPRESETS","FILTERING_KERNEL","IMAGE_COMMENT_TL",
                     "IMAGE_COMMENT_TR","IMAGE_COMMENT_BL","IMAGE_COMMENT_BR",
                     "DISPLAY_IMAGE_OLDNESS_MINIMUM", "VIEWER_TITLE",
                     "ZOOM_FACTOR", "VIEWER_LAYOUT", "MIN_MAX_CB","MIN_MAX_SUV",
                     "LAST_RENDERING_OP","VRT_CLUT","VRT_CLUT_PARAMS",
                     "MPR_SCROLLBAR","MPR_HIDE_TOOLBAR","FLIP","ROTATION" };

    public DisplayGUIIntLayout(DisplayLayoutGui displayLayoutGuiProperties,
                               boolean modif)
    {
        // Both fields must be set before buildThePanel runs, since it reads theDisplay for every
        // property line and isModification for the title.
        theDisplay = displayLayoutGuiProperties ;
        isModification = modif ;
        setPanelDescriptorIdentifier( PANEL_IDENTIFIER ) ;
        setPanelComponent( buildThePanel() ) ;
    }

    // Implement these methods to provide the wizard panel hierarchy
    public Object getNextPanelDescriptor()
    {
        // Null marks this as the final wizard page.
        return null ;
    }

    public Object getBackPanelDescriptor()
    {
        return DisplayGUITools.PANEL_IDENTIFIER ;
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
        LOGGER.info("DisplayGUIDisposition.aboutToHidePanel") ;
    }


    public boolean isFinishEnabled()
    {
        return true ;
    }

    /**
     * @return through the IDisplayUpdater interface
     */
    public String[] getPropertiesName()
    {
        return PROPERTY_NAMES ;
    }



    /**
     * @return through the IDisplayUpdater interface
     */
    public String[] getPropertiesValue()
    {
        // Builds the value array entry by entry from the same property objects the panel shows; a
        // selected property gives its current value and an unselected one gives "", e.g.
        // DISPLAY_TEXT selected with value "x" puts "x" at index 0. Each name is expected to
        // resolve to a property in theDisplay.
        String result[] = new String[PROPERTY_NAMES.length] ;
        for (int i = 0; i < result.length; i++)
        {
            DisplayableProperty prop = theDisplay.getProperty(PROPERTY_NAMES[i]) ;
            if (prop.isSelected() ) result[i] = prop.getValue() ;
            else result[i] = "" ;
        }
        return result ;
    }

    private JPanel buildThePanel()
    {

        JPanel externalPanel = new JPanel(new BorderLayout())
        {
            @Override
            public void setVisible(boolean aFlag)
            {
                // Calls displayingPanel after every visibility change, whether shown or hidden, so
                // that hook runs whenever the page toggles.
                super.setVisible(aFlag);
                DisplayGUIIntLayout.this.displayingPanel();
            }
        };
       

        JLabel titleLabel = new JLabel(isModification ?
                                       Language.translate("Change an automatic display configuration"):
                                       Language.translate("Create a new automatic display configuration"));
        Font defaultFont = titleLabel.getFont() ;
        // Title font is the default bold, a quarter larger and truncated to int, e.g. size 12
        // gives 15 and size 13 gives 16 (16.25 cut down).
        Font mainFont = new Font(defaultFont.getName(),Font.BOLD, (int)(defaultFont.getSize()  * 1.25));
        titleLabel.setFont(mainFont) ;
        titleLabel.setAlignmentX(0.5f);
        JPanel titlePanel = new JPanel(new BorderLayout()) ;
        // Only the bottom edge gets a 2-pixel line, drawn in the colour the look and feel stores
        // under that key.
        titlePanel.setBorder(BorderFactory.createMatteBorder(0,0,2,0,
                                                             UIManager.getColor("Lorratec.general.foreground")));
        titlePanel.add(titleLabel);
        titlePanel.setAlignmentX(0.5f);
        /* Add the title panel*/
        externalPanel.add(titlePanel,BorderLayout.NORTH);

        JPanel centralPanel = new JPanel() ;
        centralPanel.setLayout( new BoxLayout(centralPanel,BoxLayout.Y_AXIS) );
        externalPanel.add(centralPanel,BorderLayout.CENTER) ;
        // Leaves a 25-pixel vertical gap below the title; BoxLayout stacks children in add order,
        // so this spacer comes first.
        centralPanel.add(Box.createRigidArea(new Dimension(0,25)), BorderLayout.SOUTH) ;

        /**
         * Internal layout area------------------------------------------>
         */
        /* Section title*/
        JLabel viewerTypeLabel = new JLabel("7. "+
                                            Language.translate("Internal layout of the viewer")) ;
        viewerTypeLabel.setFont(mainFont) ;
        viewerTypeLabel.setAlignmentX(0);
        centralPanel.add(viewerTypeLabel) ;


        // Each call adds one row, in this on-screen order; the property is built and marked
        // selected by addPropertyLine.
        addPropertyLine("DISPLAY_TEXT", "DISPLAY_DISPLAY_TEXT",centralPanel) ;
        addPropertyLine("DISPLAY_CLUT", "DISPLAY_DISPLAY_CLUT",centralPanel) ;
        addPropertyLine("CBPRESETS", "DISPLAY_CB_PRESET",centralPanel) ;
        addPropertyLine("SUV_CBPRESETS", "DISPLAY_SUV_CB_PRESET",centralPanel) ;
        addPropertyLine("FILTERING_KERNEL", "FILTERING_KERNEL",centralPanel) ;
        addPropertyLine("CLUT_NAME", "DISPLAY_CLUT_NAME",centralPanel) ;
        addPropertyLine("CLUT_INVERT", "CLUT_INVERT",centralPanel) ;
        addPropertyLine("ZOOM_FACTOR","DISPLAY_ZOOM_FACTOR",centralPanel) ;
        addPropertyLine("FLIP","DISPLAY_FLIP",centralPanel) ;
        addPropertyLine("ROTATION","DISPLAY_ROTATION",centralPanel) ;
        addPropertyLine("AUTO_CONTRAST", "AUTO_CONTRAST",centralPanel) ;
        addPropertyLine("MIN_MAX_CB", "DISPLAY_MIN_MAX_CB",centralPanel) ;
        addPropertyLine("MIN_MAX_SUV", "DISPLAY_MIN_MAX_SUV",centralPanel) ;
        addPropertyLine("VIEWER_LAYOUT", "VIEWER_LAYOUT",centralPanel) ;
        addPropertyLine("VRT_CLUT", "VRT_CLUT",centralPanel) ;
        addPropertyLine("VRT_CLUT_PARAMS", "VRT_CLUT_PARAMS",centralPanel) ;
        addPropertyLine("MPR_SCROLLBAR","MPR_SCROLLBAR",centralPanel) ;
        addPropertyLine("MPR_HIDE_TOOLBAR","MPR_HIDE_TOOLBAR",centralPanel) ;
        addPropertyLine("PLAYBACK_CARDVIEW", "PLAYBACK_CARDVIEW",centralPanel) ;


        JPanel advancedPanel = new JPanel() ;
        advancedPanel.setAlignmentX(0f);
        // Two cards share one slot: PANEL_LESS holds only the button and PANEL_ADVANCED holds the
        // extra properties; the button switches from the first to the second.
        final CardLayout advPanelLayout = new CardLayout() ;
        advancedPanel.setLayout(advPanelLayout) ;

        JPanel morePanel = new JPanel() ;
        // 10-pixel top gap separates the advanced rows from the rows above.
        morePanel.setBorder(BorderFactory.createEmptyBorder(10,0,0,0));
        morePanel.setLayout( new BoxLayout(morePanel,BoxLayout.Y_AXIS) );
        morePanel.setAlignmentX(0f);
        addAdvPropertyLine("IMAGE_COMMENT_TL", "DISPLAY_IMAGE_COMMENT",morePanel) ;
        addAdvPropertyLine("IMAGE_COMMENT_TR", "DISPLAY_IMAGE_COMMENT",morePanel) ;
        addAdvPropertyLine("IMAGE_COMMENT_BL", "DISPLAY_IMAGE_COMMENT",morePanel) ;
        addAdvPropertyLine("IMAGE_COMMENT_BR", "DISPLAY_IMAGE_COMMENT",morePanel) ;
        addAdvPropertyLine("DISPLAY_IMAGE_OLDNESS_MINIMUM", "DISPLAY_IMAGE_OLDNESS_MINIMUM",morePanel) ;
        addAdvPropertyLine("VIEWER_TITLE", "DISPLAY_VIEWER_TITLE",morePanel) ;
        addAdvPropertyLine("LAST_RENDERING_OP", "LAST_RENDERING_OPERATION",morePanel) ;

        JPanel lessPanel = new JPanel(new FlowLayout());
        lessPanel.setAlignmentX(1.0f);
        // A fixed 300-pixel strut placed ahead of the button pushes it to the right inside the
        // flow.
        lessPanel.add(Box.createHorizontalStrut(300));
        final JButton  moreButton = new JButton(Language.translate("Advanced options")+" ...",
                                                ImageIconManager.getInstance().retrieveIconFromName("sortMainDesc.gif"));
        moreButton.setActionCommand("MORE_BUTTON") ;
        moreButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                // Replaces the button card with the advanced card; the lambda-free anonymous class
                // can use advancedPanel because that local is never reassigned.
                advPanelLayout.show(advancedPanel, "PANEL_ADVANCED");
            }
        }) ;
        Font f  = moreButton.getFont() ;
        // Keeps the button's font and size and adds italic to its existing style bits.
        moreButton.setFont( new Font(f.getName(),(f.getStyle()|Font.ITALIC), f.getSize()) );
        lessPanel.add(moreButton, BorderLayout.EAST);
        advancedPanel.add(morePanel, "PANEL_ADVANCED");
        advancedPanel.add(lessPanel, "PANEL_LESS");

        // Starts on the short view, so the advanced rows stay hidden until the button is pressed.
        advPanelLayout.show(advancedPanel, "PANEL_LESS");

        centralPanel.add(advancedPanel);

        // Glue takes up spare height, keeping the rows packed at the top.
        centralPanel.add(Box.createVerticalGlue() );

        return externalPanel ;
    }

    private DisplayableProperty addPropertyLine(String propertyName,
                                                String helpName,
                                                JPanel panel)
    {
        // Clears the property's previous panel content and rebuilds it, then adds a help button
        // for helpName; every row built here starts selected, so its value is reported unless the
        // user deselects it.
        DisplayableProperty prop = theDisplay.getProperty(propertyName) ;
        prop.freePanel();
        prop.setEqualSize(false);
        prop.init();
        prop.addButton(buildHelpButton(helpName));
        prop.setSelected(true);
        prop.setAlignmentX(0);
        panel.add(prop);
        return prop ;
    }

    private DisplayableProperty addAdvPropertyLine(String propertyName,
                                                   String helpName,
                                                   JPanel thePanel)
    {
        DisplayableProperty prop = addPropertyLine(propertyName, helpName, thePanel) ;
        // Advanced rows get a 1-pixel top and bottom and 5-pixel side inset, so they sit slightly
        // indented.
        prop.setBorder( BorderFactory.createEmptyBorder(1,5,1,5)) ;
        prop.setSelected(true) ;
        return prop ;
    }

    public void actionPerformed(ActionEvent e)
    {
    }
}
