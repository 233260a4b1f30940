package lorratec.awt.actions;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.DefaultButtonModel;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import org.slf4j.Logger;

import lorratec.awt.ImageIconManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.LorratecKeyStroke;
import lorratec.util.properties.IStringProperties;
import lorratec.util.properties.PropertiesException;

/**
 * Is the base class for defining an object which 
 * represents an action that can be perform by users using menus or toolbar buttons.<br>
 * <br>
 * <b>How to build an action ?</b><br>
 * <br>
 * In order to create an Action, you have to overwrite one of the Action constructor
 * and at least the abstract method actionPerformed(ActionEvent)<br>
 * <br>
 * To create any other specific action you will have to overwrite some methods (see
 * the list below), however some of them are less obvious than others:
 * <li>isValid() - make sure that an action show up only where it is supossed to go</li>
 * <li>isActionEnabled() - call some methods to determine whether or not the action should be enabled</li>
 * <br>
 * Special case:
 * By default the accelerator will be set when an action is instantiated,
 * reading the application properties. The property name of a keystroke shortcut
 * is the action ID concatenated with <i>Accelerator</i>.
 * For example <b><i>pasteSelectedViewActionAccelerator</i></b> is the property which holds 
 * the shortcut defined for the action which is a paste action.<br>
 * <br>
 * 
 */
public abstract class Action extends AbstractAction implements IStringProperties
{

    /**
     * Resolved once, when the class loads, and shared by every action.
     */
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();   

    /**
     * This holds all the properties about an action.
     */
    private ActionIdentity actionIdentity = new ActionIdentity();

    /**
     * The keyboard shortcut defined by the user,
     * read from the property <action_id>Accelerator
     */
    private KeyStroke customAccelerator = null;

    /**
     * It defines the default keyboard shortcut associated with the action
     * It isn't used if a custom accelerator is set
     */
    private KeyStroke defaultAccelerator = null;

    /**
     * It defines whether or not the default accelerator is used
     * by this action or not
     */
    boolean isDefaultAcceleratorOverwritten = false;

    /**
     * Handle icon creation in a lasy mecanism
     */
    private boolean isIconSet = false;

    protected ButtonModel buttonModel;
    private String help = null;

    // The last button used to invoke this action and when it was used,
    // so that a menu can be positioned next to that button.
    protected AbstractButton lastButtonUsed;
    protected Calendar lastButtonUsedTime;

    /**
     * Property name for a custom accelerator setting (it is used in
     * property change listeners)
     */
    public static final String CUSTOM_ACCELERATOR= "CustomAccelerator";

    /**
     * Property name for a default accelerator setting (it is used in
     * property change listeners)
     */
    public static final String DEFAULT_ACCELERATOR= "DefaultAccelerator";

    public Action()
    {
        // Reads the "Accelerator" property when the object is built, so any override of getId()
        // runs before subclass fields are set.
        setUserDefinedAccelerator();
    }

    public Action(String id)
    {
        actionIdentity.setId(id);
        // The id must be set before this call, since the property key is the id followed by
        // "Accelerator".
        setUserDefinedAccelerator();
    }

    public Action(String id, String name)
    {
        super(name);
        actionIdentity.setName(name);
        actionIdentity.setId(id);
        setUserDefinedAccelerator();
    }

    public Action(String id, String name, String iconFile)
    {
        super(name);
        actionIdentity.setName(name);
        actionIdentity.setId(id);
        actionIdentity.setIconName(iconFile);
        setUserDefinedAccelerator();
    }

    public Action(ActionIdentity identity) {
        super(identity.getName());
        // The passed identity replaces the default one as it is, so any icon it already holds is
        // used first by setIcon().
        this.actionIdentity= identity;
        setUserDefinedAccelerator();
    }

    public ActionIdentity getActionIdentity()
    {
        return actionIdentity;
    }

    public void setActionIdentity(ActionIdentity identity) {
        this.actionIdentity= identity;
    }

    public void reevaluateEnabledAction()
    {
            // An invalid action keeps its last enabled state; setEnabled is never called for it.
            if (isValid())
                setEnabled(isActionEnabled());
    }

    protected void setIcon()
    {
        // The icon is resolved lazily, only on first need, and once resolved it is never loaded
        // again from the properties.
        if (!isIconSet)
        {
            // first, use a potentially stored icon
            if (actionIdentity.getIcon() != null)
            {
                Icon icon= actionIdentity.getIcon();
                putValue(Action.SMALL_ICON, icon);
                actionIdentity.setIcon(icon);
            }
            else
            {
                setDefaultIcon();
            }
            
            isIconSet= true;
        }
    }

    /**
     * Initlalize the accelerator with the value stored
     * in the property <pre><action_id>Accelerator</pre>
     */
    private void setUserDefinedAccelerator()
    {
        // An empty property value means no accelerator is configured, and nothing is changed.
        String acceleratorString= thisLorratecApplication.getProperties(getId()+"Accelerator");

        if (!"".equals(acceleratorString))
        {
            KeyStroke keyStroke=
                LorratecKeyStroke.getKeyStroke(acceleratorString);

            // A keystroke string that cannot be parsed is logged and ignored, so the default
            // accelerator stays in effect.
            if (keyStroke==null)
                LOGGER.error(
                    "Unknown keystroke '"
                        + acceleratorString
                        + "' for action '"
                        + getId()
                        + "'");
            else
                setCustomAccelerator(keyStroke);
        }
    }

    /**
     * Initlalize the icon with the icon name stored
     * in the property <pre><action_id>Icon</pre>
     */
    private void setDefaultIcon()
    {
        // The property key is the id followed by "Icon"; a failed lookup is logged and leaves no
        // icon, but isIconSet still becomes true.
        String iconFile= thisLorratecApplication.getProperties(getId() + "Icon");

        if (!"".equals(iconFile))
        {
            Icon i= ImageIconManager.getInstance().retrieveDefaultIcon(iconFile);
            if (i == null)
                LOGGER.error(
                    "Unknown icon '" + iconFile + "' for action '" + getId() + "'");
            else
            {
                putValue(Action.SMALL_ICON, i);
                actionIdentity.setIcon(i);
            }
        }
    }

    /**
     * The action ID
     * @return the action ID (corresponds to the first parameter of the constructor)
     */
    public String getId()
    {
        return actionIdentity.getId();
    }

    /**
     * Override if you want to specify if the action is launchable or not,
     * @return true if valid, false otherwise
     */
    public boolean isValid()
    {
        return true;
    }

    /**
     * Override if you want to define this action can be 
     * put into a toolbar or not.
     * 
     * @return true if it is possible to display this action in a toolbar
     */
    public boolean isToolbarable()
    {
        return true;
    }

    /**
     * Get the accelerator used by the action if and only if the
     * default accelerator hasn't been disabled.
     */
    public KeyStroke getAccelerator()
    {
        // A custom accelerator always wins; the default one is used only if it has not been marked
        // as overwritten; otherwise there is none.
        if (customAccelerator != null)
            return customAccelerator;
        else if (!isDefaultAcceleratorOverwritten)
            return defaultAccelerator;
        else
            return null;
    }

    public void setCustomAccelerator(KeyStroke k)
    {
        KeyStroke oldAcc= customAccelerator;
        customAccelerator= k;

        // Listeners and ACCELERATOR_KEY are updated only on a real change; setting null over null,
        // or an equal keystroke, does nothing.
        if ((oldAcc == null && k != null)
            || (oldAcc != null && !oldAcc.equals(k)))
        {
            firePropertyChange(CUSTOM_ACCELERATOR, oldAcc, k);
            // ACCELERATOR_KEY takes the effective accelerator, which may still be the default one
            // when k is null.
            putValue(ACCELERATOR_KEY, getAccelerator());
        }
    }

    public void setDefaultAccelerator(KeyStroke k)
    {
        KeyStroke oldAcc= defaultAccelerator;
        defaultAccelerator= k;

        if ((oldAcc == null && k != null)
            || (oldAcc != null && !oldAcc.equals(k)))
        {
            firePropertyChange(DEFAULT_ACCELERATOR, oldAcc, k);
            // If a custom accelerator is set, ACCELERATOR_KEY keeps it even though the default has
            // changed.
            super.putValue(ACCELERATOR_KEY, getAccelerator());
        }
    }

    /**
     * @return The action name (corresponds to the second parameter of the constructor)
     */
    public String getName()
    {
        return actionIdentity.getName();
    }

    /**
     * Returns the name that will be printed on a toolbar button.
     * By default returns the same name as returned by getName().
     * @return The toolbar button name
     */
    public String getToolbarButtonName()
    {
        return getName();
    }

    public String getLongName()
    {
        return getName();
    }

    /**
     * Gets the icon of the action, null if none exists.
     */
    public Icon getIcon()
    {
        if (!isIconSet)
            setIcon();

        return actionIdentity.getIcon();
    }

    public void setIcon(Icon icon)
    {
        actionIdentity.setIcon(icon);
        putValue(Action.SMALL_ICON, icon);
        isIconSet= true;
    }

    /**
     * Used to display the action in a toolbar. You should NOT override this, but you could override getIcon() and getToolbarButtonName().
     * @return a toolbar button or null if invalid or not "toolbarable".
     */
    public AbstractButton getToolbarButton()
    {
        // setIcon() must run before the button is built, because the ActionButton constructor
        // reads getIcon() to set its first icon.
        if (isValid() && isToolbarable())
        {
            setIcon();
            ActionButton b= new ActionButton(this);
            b.setText(getToolbarButtonName());
            b.setToolTipText(getLongName());
            return b;
        }
        else
        {
            return null;
        }
    }

    /**
     * Used to display the action in a menu.
     * You should NOT override this, but you could override getIcon() and getName().
     * @return a menuitem or null if invalid.
     */
    public JMenuItem getMenuItem()
    {
        if (isValid())
        {
            JMenuItem b= new ActionMenuItem(this);

            return b;
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns the default keyboard shortcut  associated with the action
     * The default accelerator could not be used if a custom is assigned
     * to the action by the user.
     */
    public KeyStroke getDefaultAccelerator()
    {
        return defaultAccelerator;
    }

    /**
     * Returns the keyboard shortcut assigned to the action
     * This accelerator is the one defined by the user.
     */
    public KeyStroke getCustomAccelerator()
    {
        return customAccelerator;
    }

    public void treatKeyEvent(KeyEvent evt)
    {
        // The key event becomes a plain ACTION_PERFORMED event with an empty command string and
        // the same source.
        ActionEvent e=
            new ActionEvent(evt.getSource(), ActionEvent.ACTION_PERFORMED, "");
        actionPerformed(e);
    }

    /**
     * Enables or disables item.
     * @param isEnable
     */
    public void setEnabled(boolean isEnable)
    {
        // The state is stored in the shared button model and in AbstractAction, so every button
        // using this model and every key binding follows it.
        getButtonModel().setEnabled(isEnable);
        super.setEnabled(isEnable);
    }

    /**
     * A model behind action button which represent this action in a toolbar.
     */
    public ButtonModel getButtonModel()
    {
        // Created once on first use; every button made from this action then shares the one model.
        if (buttonModel == null)
        {
            buttonModel= buttonModelFactory();
        }
        return buttonModel;
    }

    /**
     * Factory for building the button model.
     * You can overriding to define your own model,
     * in case you decide to override be sure to add this action as a listener to
     * your model.
     * Creates a DefaultButtonModel as the button model and then adds this Action instance
     * as a listener to the model.
     */
    protected ButtonModel buttonModelFactory()
    {
        ButtonModel model= new DefaultButtonModel();
        // Without this listener, clicks on buttons that use the model would never reach
        // actionPerformed.
        model.addActionListener(this);
        return model;
    }

    public String getTooltip()
    {
        if (actionIdentity.getTooltip() != null)
            return actionIdentity.getTooltip();
        else
            return this.getName();
    }

    public void setTooltip(String string)
    {
        actionIdentity.setTooltip(string);
    }

    /**
     * Sets the name of the icon of the action.
     */
    public void setIconName(String name)
    {
        actionIdentity.setIconName(name);
        // getIcon() returns the cached icon once one is set, so a new icon name does not reload
        // the icon here.
        actionIdentity.setIcon(getIcon());
    }

    public String getIconName()
    {
        return actionIdentity.getIconName();
    }

    /**
     * By default actions are always enabled, and strategies relies on this to determine the state of a displayed command. 
     * You can override this to determine under which conditions this action should be enabled or disabled in menuitems or toolbars.
     */
    public boolean isActionEnabled()
    {
        return true;
    }

    /**
     * Hook to release resources; does nothing by default.
     */
    public void cleanMemory()
    {
    }

    /**
     * @see lorratec.util.properties.IStringProperties#getCategory()
     */
    @Override
    public String getCategory()
    {
        return "action";
    }

    /**
     * @see lorratec.util.properties.IStringProperties#getPropertyValue(String)
     */
    @Override
    public Object getPropertyValue(String property) throws PropertiesException
    {
        // Only "help" and "longname" are supported, matching getAvailablePropertyNames(); any
        // other name throws.
        if ("help".equals(property))
            return getHelp();
        else if ("longname".equals(property))
            return getLongName();
        else
            throw new PropertiesException(this, property);
    }

    /**
     * Returns the help.
     * @return String
     */
    public String getHelp()
    {
        return help;
    }

    /**
     * Sets the help.
     * @param help The help to set
     */
    public void setHelp(String help)
    {
        this.help = help;
    }

    /**
     * @see lorratec.util.properties.IStringProperties#getAvailablePropertyNames()
     */
    @Override
    public Vector<String> getAvailablePropertyNames()
    {
        Vector<String> result= new Vector<String>();
        result.addElement("help");
        result.addElement("longname");
        return result;
    }

    /**
     * the answer is the conjunction of AbstractAction's answer and isActionEnabled()
     */
    @Override
    public final boolean isEnabled()
    {
        // Final, so subclasses change enablement through isActionEnabled() rather than by
        // overriding this method.
        return super.isEnabled() && isActionEnabled();
    }

    public void setUseNewGenerationIcon(boolean useNewGenerationIcon)
    {
        actionIdentity.setUseNewGenerationIcon(useNewGenerationIcon);
    }

    public boolean isUsingNewGenerationIcon()
    {
        return actionIdentity.isUsingNewGenerationIcon();
    }

    /**
     * Should the full domain of this action 
     * be taken into account when we retrieve
     * images for the viewer / timeframe.
     * The default is <code>false</code>
     * 
     * @return boolean
     */
    public boolean isFullDomainRelevantInSingleToolbar()
    {
        return false;
    }

    /**
     * Whether or not the concerned viewer should be highlighted
     * in the toolbar - this default implementation always says no.
     */
    public boolean shouldHighlightConcernedViewer()
    {
        return false;
    }
    
    /**
     * Two actions are equal when their identities are equal.
     */
    public boolean equals(Object o)
    {
        if (o instanceof Action)
        {
            Action a =
                (Action) o;

            // Equality and hashCode both use the identity, so two instances with equal identities
            // count as the same action, for example in List.contains.
            return actionIdentity.equals(a.actionIdentity);
        }
        return false;
    }

    public int hashCode()
    {
        return actionIdentity.hashCode();
    }

    public void setLastButtonUsed(AbstractButton button, Calendar time)
    {
        lastButtonUsed = button;
        lastButtonUsedTime = time;
    }
}
