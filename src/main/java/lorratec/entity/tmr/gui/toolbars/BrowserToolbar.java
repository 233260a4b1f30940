/*
 * Builds the browser's customisable toolbar from an action string stored in application
 * properties, and stores the string again when the user changes the actions. The constructor sets
 * the display options and hooks icon effects onto each added child. It then builds the actions
 * once through updateBrowserActions, and only after that listens for changes, which arrive in
 * onActionsChanged. paintComponent draws a vertical gradient, taken from look-and-feel keys,
 * behind the buttons.
 */
package lorratec.entity.tmr.gui.toolbars;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import lorratec.awt.GBC;
import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionList;
import lorratec.awt.actions.ActionsToolbar;
import lorratec.awt.actions.IActionsToolbarListener;
import lorratec.awt.icon.IconEffectsUtilities;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;

public class BrowserToolbar extends ActionsToolbar implements IActionsToolbarListener
{
    public static final String TOOLBAR_BROWSER_ACTIONS_PROPERTY_NAME = "browserToolbarActions";
    
    private static final String TOOLBAR_BROWSER_ACTIONS_PROPERTY_NAME_V430 = "browserMainToolbarActions";
    /**
     * The default strings list groups in brackets, each followed by comma-separated action ids and
     * closed by a semicolon; the stand-alone default offers only exit.
     */
    private static final String TOOLBAR_BROWSER_NONRMAL_ACTIONS_DEFAULT_VALUE = "[CONNEXION]Connect,disconnect,refresh;[DOCUMENT]hangingprotocol,open,join,compare,preview,forward;";
    private static final String TOOLBAR_BROWSER_STANDALONE_ACTIONS_DEFAULT_VALUE = "[ACTIONS]exit;";

    private BorneGUI borneGUI;
    
	public BrowserToolbar(BorneGUI borneGUI, ActionList actionList, Frame owner)
	{
	    super(actionList, owner);
	    this.borneGUI=borneGUI;
	    setCustomisable(true);
		setOrientation(SwingConstants.HORIZONTAL);
		setFloatable(false);
		setTextDisplayed(true);
		// This listener is added before updateBrowserActions runs, so children that the first
		// build adds to this container also receive icon effects.
		addContainerListener(new ContainerListener()
        {
            @Override
            public void componentRemoved(ContainerEvent e)
            {
            }
            
            @Override
            public void componentAdded(ContainerEvent e)
            {
                IconEffectsUtilities.applyIconEffectsOnButton(e.getChild());
            }
        });
		updateBrowserActions();
		addChangeListener(this);
	}

    public void updateBrowserActions()
    {
        // The method can be run again at any time: it clears the toolbar, re-adds the glue and
        // rebuilds from the current properties, and validate and repaint then make the change
        // visible.
        removeAllToolbarComponents();
        add(Box.createGlue(), new GBC(100, 0).setWeight(1.0, 1.0).setSpan(1, 2).setFill(1));

        String defaultToolbarActions = TOOLBAR_BROWSER_NONRMAL_ACTIONS_DEFAULT_VALUE;
        if (tmr.isStandAlone())
        {
            defaultToolbarActions = TOOLBAR_BROWSER_STANDALONE_ACTIONS_DEFAULT_VALUE;
        }
        // fall back on the property name used by older versions
        String oldActionsIds = thisLorratecApplication.getProperties(TOOLBAR_BROWSER_ACTIONS_PROPERTY_NAME_V430, defaultToolbarActions);
        
        // The older name serves as this lookup's default, so a value saved only under the old name
        // is still used until onActionsChanged writes the current name.
        String actionsIds = thisLorratecApplication.getProperties(TOOLBAR_BROWSER_ACTIONS_PROPERTY_NAME, oldActionsIds );

        if (actionsIds == null || actionsIds.isEmpty())
            actionsIds = defaultToolbarActions;

        addAnActionToMapping(actionsIds, true);
        validate();
        repaint();
    }

    @Override
    public void onActionsChanged(Map<String, List<Action>> myActions, boolean saveInProperties)
    {
        // Only the current property name is written, so after the first change the older name is
        // no longer consulted.
        thisLorratecApplication.setProperty(TOOLBAR_BROWSER_ACTIONS_PROPERTY_NAME, ActionList.generateToolbarActionProperty(myActions));
        thisLorratecApplication.saveThisUserParameter(borneGUI, TOOLBAR_BROWSER_ACTIONS_PROPERTY_NAME);
    }
    
    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        
        Graphics2D g2 = (Graphics2D) g;
        Dimension size = getSize();
        
        float repartition[] = (float[]) UIManager.get("Lorratec.Toolbar.browser.gradient.repartition");
        Color colors[] = (Color[]) UIManager.get("Lorratec.Toolbar.browser.gradient.colors");

        if (size != null && repartition != null && colors != null)
        {
            // The gradient is drawn after super so that it covers the plain background; Swing
            // paints children after paintComponent, so the buttons stay on top.
            // LinearGradientPaint throws IllegalArgumentException unless the fractions increase
            // and match the number of colours.
            g2.setPaint(new LinearGradientPaint(0.0f, 0.0f, 0.0f, size.height , repartition, colors));
            g2.fillRect(0, 0, size.width, size.height);
        }
    }
}
