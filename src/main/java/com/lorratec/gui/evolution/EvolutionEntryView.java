/*
 * Builds an evolution column with a header and a content area. The header holds a title, this
 * view's mode name and a button that moves the evolution manager to its next display mode. The
 * content panel uses EvolutionEntryLayout with the same evolution and lesion-type managers, and
 * subclasses add their views to it. updateButton chooses the button icon and this view's enabled
 * state from isSwitchModeEnable, so a change made through enableSwitchEvolutionMode shows only
 * after updateButton runs. Subclasses supply updateEvolutionInformations and may override the
 * empty consolidateEvolutions hook.
 */
package com.lorratec.gui.evolution;

import com.lorratec.client.MeasureTrackerEvolutionManager;
import com.lorratec.client.MeasureTrackerLesionTypeManager;
import com.lorratec.gui.ColumnMeasureTrackerComponent;
import com.lorratec.gui.MeasureTrackerLookAndFeel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lorratec.awt.CallOutBorder;
import lorratec.awt.GBC;
import lorratec.awt.actions.Action;
import lorratec.awt.actions.DisabledIconEffectFilter;
import lorratec.awt.actions.LightActionButton;
import lorratec.util.ImageIconManagerCommon;
import lorratec.util.LanguageCommon;
import lorratec.util.event.IEventListener;

public abstract class EvolutionEntryView extends ColumnMeasureTrackerComponent implements IEventListener
{
    protected JPanel       content;

    private JButton button;
    
    protected MeasureTrackerEvolutionManager evoManager;
    protected MeasureTrackerLesionTypeManager lesionTypeManager;    
    private EvolutionMode evolutionMode;
    /**
     * Starts true, so the first updateButton call from buildGUI shows the normal icon and leaves
     * the view enabled.
     */
    private boolean isSwitchModeEnable = true;

    public EvolutionEntryView( MeasureTrackerEvolutionManager evoManager, MeasureTrackerLesionTypeManager lesionTypeManager, EvolutionMode evoMode)
    {
        this.evoManager = evoManager;
        this.lesionTypeManager = lesionTypeManager;
        this.evolutionMode = evoMode;

        // buildGUI runs after the fields are set because it reads evolutionMode for the mode label
        // and evoManager for the button action.
        buildGUI();
    }
    
    void buildGUI()
    {
        JPanel header = new JPanel();

        // The header is 256 wide, matching the row width EvolutionEntryLayout gives each view.
        header.setPreferredSize( new Dimension( 256, 50));
        
        header.setBackground(MeasureTrackerLookAndFeel.HIGHLIGHT_BACKGROUND_COLOR);
        header.setBorder( new CallOutBorder( CallOutBorder.PinPosition.BOTTOM, 10, 10, 5, Color.WHITE, 1));
        header.setLayout( new GridBagLayout());
        header.setOpaque( true);

        // Space panel
        JPanel emptyPanel = new JPanel();
        emptyPanel.setMinimumSize(new Dimension(40,40));
        emptyPanel.setOpaque(false);
        
        // The spacer in column 0 spans both rows, balancing the button in column 2 so the title
        // and mode stay centred in column 1.
        GBC gbc = new GBC(0,0).setWeight( 0, 1).setSpan( 1, 2).setAnchor( GridBagConstraints.CENTER);
        
        header.add( emptyPanel, gbc);
        
        // Title
        JLabel titleLabel = new JLabel();  
        titleLabel.setFont(MeasureTrackerLookAndFeel.FONT.deriveFont(20f));
        titleLabel.setForeground(MeasureTrackerLookAndFeel.FOREGROUND);
        titleLabel.setText( LanguageCommon.translate("Evolution"));
        
        gbc = new GBC(1,0).setWeight( 1.0, 0).setAnchor( GridBagConstraints.CENTER);
        
        header.add( titleLabel, gbc);
        
        // Mode
        JLabel modeLabel = new JLabel();
        modeLabel.setFont(MeasureTrackerLookAndFeel.FONT.deriveFont(18f));
        modeLabel.setForeground(MeasureTrackerLookAndFeel.FOREGROUND);

        // The mode label is set once from the constructor's mode and is not refreshed when the
        // display mode changes.
        modeLabel.setText( evolutionMode.getDisplayName());

        gbc = new GBC(1,1).setWeight( 1.0, 0).setAnchor( GridBagConstraints.CENTER);

        header.add( modeLabel, gbc);
        
        // Buttons
        button = new LightActionButton(new ChangeEvolutionModeAction(evoManager), new Dimension(24, 24));

        gbc = new GBC(2,0).setWeight( 0.0, 1).setSpan( 1, 2).setAnchor( GridBagConstraints.CENTER);
        header.add( button, gbc);
        
        updateButton();
        
        super.setHeader(header);

        // Set content
        content = new JPanel();
        // The layout receives the same managers, so row visibility follows the same lesion-type
        // state as the header action.
        content.setLayout( new EvolutionEntryLayout(evoManager, lesionTypeManager));

        super.setContent( content);
    }

    public EvolutionMode getEvolutionMode()
    {
    	return evolutionMode;
    }
    
    public void enableSwitchEvolutionMode( boolean enabled)
    {
    	// Only stores the flag; the icon and enabled state change at the next updateButton call.
    	isSwitchModeEnable = enabled;
    }
    
    protected void updateButton()
    {
    	// The icon comes from this view's own evolution mode. The disabled branch casts it to
    	// ImageIcon, so the icon manager must return an ImageIcon there.
    	Icon icon = ImageIconManagerCommon.getInstance().retrieveDefaultIcon( getEvolutionMode().getIconName());
    	
    	if ( isSwitchModeEnable)
    	{
    		button.setIcon( icon);
    		// setEnabled applies to this whole view, not only the button.
    		setEnabled( true);
    	}
    	else
    	{
    		button.setIcon( DisabledIconEffectFilter.getDisabledIcon( (ImageIcon) icon));
    		setEnabled( false);
    	}
    }

    public abstract void updateEvolutionInformations();
    
    /**
     * An empty default that subclasses may override.
     */
    public void consolidateEvolutions() {}
    
    private class ChangeEvolutionModeAction extends Action
    {
        public static final String ID = "ChangeEvolutionMode";

        private MeasureTrackerEvolutionManager evolutionManager;

        public ChangeEvolutionModeAction(MeasureTrackerEvolutionManager evolutionManager)
        {
            super(ID, LanguageCommon.translate("Change evolution display mode"));

            this.evolutionManager = evolutionManager;
        }

        public void actionPerformed(ActionEvent e)
        {
            // The click is ignored unless global evolution is available. Otherwise it advances the
            // manager's display mode and refreshes the button.
            if (evolutionManager.isGlobalEvolutionAvailable())
            {
                evolutionManager.setNextDisplayEvolutionMode();
                updateButton();  
            }
        }

    }
}
