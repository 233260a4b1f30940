package lorratec.awt.actions;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIManager;
import javax.swing.border.Border;

import org.slf4j.Logger;

import lorratec.awt.JButtonWithTooltip;
import lorratec.om.image.toolbar.MouseContainerForToolbar;
import lorratec.om.image.toolbar.SingleToolbarManager;

/**
 * A button tied to an action (just use this if you create buttons from an action).
 * You should never use this class directly, use instead <code>Action.getToolbarButton()</code>.
 *
 * You could change various desired properties, such as iconTextGap and iconTextPosition, 
 * in order to have the right look
 */

public class ActionButton
    extends JButtonWithTooltip
    implements AbstractActionButton, PropertyChangeListener
{
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	
	private Action action;
	private final Action attachedAction;
	
	private boolean isConfigurable = true;

	/**
     * @param anAction
     */
    public ActionButton(Action anAction)
    {
        // Fails with a NullPointerException on a null action, even though a null check follows
        // below.
        super(anAction.getName());

		// This is the real default value
		Icon icon= anAction.getIcon();
		// A null icon leaves the button without an icon instead of clearing one.
		if (icon != null) setIcon(icon);
		
        action= anAction;
        attachedAction= anAction;
		
		// Listening lets SMALL_ICON changes on the action reach propertyChange and update this
		// button.
		if (action!= null) action.addPropertyChangeListener(this);
        // The action's model is shared, so enabling or disabling the action applies to this button
        // too.
        setModel(anAction.getButtonModel());
		
		// customize the button with the attributes coming from the UIManager
		Color background= UIManager.getColor("Lorratec.Toolbar.buttonBackground");
		if (background != null)
		{
			setOpaque(true);
			// The colour is copied into a plain Color, which stops the look and feel from treating
			// it as a replaceable UI resource.
			setBackground(new Color(background.getRGB()));
		}
		
		Border buttonBorder= UIManager.getBorder("Lorratec.Toolbar.buttonBorder");
		if (buttonBorder != null)
		{
			setBorder(buttonBorder);
		}
	}

    /**
     * @see lorratec.awt.actions.ActionComponent#getTheAction()
     */
    public Action getTheAction()
    {
        return action;
    }
	
	/**
	 * Required to force the super class to be called.
	 */
	public void setIcon(Icon defaultIcon)
	{
		super.setIcon(defaultIcon);
	}
	
    /*
     * (non-Javadoc)
     * 
     * @see java.awt.Component#addNotify()
     */
    @Override
    public void addNotify()
    {
        action= attachedAction;
        super.addNotify();
        ActionsToolbar.changeSwingProperties(this, false);
    }
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Component#removeNotify()
	 */
	public void removeNotify()
	{
		super.removeNotify();
		// Dropping the action makes getToolTipText, refreshIcon and getTheAction act as if no
		// action were set until addNotify restores it; the property listener stays registered.
		action= null;
	}
	
	/**
	 * Computes the size available for the icon of a button.
	 * 
	 * @param button
	 */
	static public Dimension computeIconButtonSize(AbstractButton button)
	{
		Dimension size= button.getPreferredSize();
		Insets insets= button.getInsets();
		
		boolean isTextDisplayed= SingleToolbarManager.getInstance().isSingleToolbarTextDisplay();
		
		int iconTextGap= button.getIconTextGap();
		int textPreferredSize= 
			(isTextDisplayed ?
			 button.getFont().getSize() :
			 0);
		
		// The text row (font size if shown), the icon-text gap and the vertical insets come off
		// the height; only the side insets come off the width. Example: preferred 40x60, insets 2
		// on each side, gap 4, font 12 with text shown gives 36x40.
		int height= size.height - textPreferredSize - iconTextGap - insets.top - insets.bottom;
		int width= size.width - insets.left - insets.right; 
		
		return new Dimension(width, height);
	}
	
	/**
	 * Use this utility to rescale icon when
	 * we know which size is useful for toolbar buttons.
	 */
	static public Icon rescaleToolbarIcon(Icon icon, Dimension dimension)
	{
		if (icon == null) return null;
		if (dimension == null) return icon;
		
		// An icon that already matches the size is returned unchanged, with no copy.
		if (	(icon.getIconHeight() == dimension.height)
			&&	(icon.getIconWidth() == dimension.width) )
			return icon;
				
		if (icon instanceof ImageIcon)
		{
			// Keeps the aspect ratio and fits the icon inside the target. Example: a 32x16 icon
			// into 20x20 has ratio 2 against 1, so it becomes 20 wide and 10 high.
			float targetWidthHeightRatio= ((float) dimension.width) / ((float) dimension.height);
			float iconWidthHeightRatio=  ((float) icon.getIconWidth()) / ((float) icon.getIconHeight());
			
			int width, height;
			
			if (targetWidthHeightRatio > iconWidthHeightRatio)
			{
				// found the corresponding width
				width= (int) (iconWidthHeightRatio * dimension.height);
				height= dimension.height;
			}
			else
			{
				// found the corresponding height
				width= dimension.width;
				height= (int) (dimension.width / iconWidthHeightRatio);
			}
	        
	        Image img= ((ImageIcon) icon).getImage();
	        Image newImg= img.getScaledInstance(width, height, Image.SCALE_SMOOTH);
	        
	        return new ImageIcon(newImg);
		}
		else
		{
			// Only ImageIcon can be scaled here; any other kind is logged and returned at its own
			// size.
			LOGGER.info("Warning: impossible to rescale an icon of this type: " + icon.getClass().getName());
		}
		
		return icon;
	}
	
    /* (non-Javadoc)
     * @see lorratec.awt.JButtonWithTooltip#getToolTipText()
     */
    public String getToolTipText()
    {
		if (action != null)
			return action.getTooltip();
		else
			return super.getToolTipText();
    }
	
	/**
	 * To avoid the highlight when the mouse is above,
	 * and to permit all other keyboard accessibility
	 */
	public boolean isFocusTraversable()
	{
		// Keeps the button out of keyboard focus traversal.
		return false;
	}

    /* (non-Javadoc)
     * @see lorratec.awt.actions.AbstractActionButton#isConfigurable()
     */
    public boolean isConfigurable()
    {
        return isConfigurable;
    }

    /* (non-Javadoc)
     * @see lorratec.awt.actions.AbstractActionButton#setConfigurable(boolean)
     */
    public void setConfigurable(boolean isConfigurable)
    {
        this.isConfigurable = isConfigurable;
    }

	public void refreshIcon()
	{
		if (action != null) setIcon(action.getIcon());
	}

	/**
	 * An icon has changed - must be rebuilt
	 */
	public void propertyChange(PropertyChangeEvent evt)
	{
		// Only SMALL_ICON changes are acted on; every other property change is ignored.
		if (evt != null && Action.SMALL_ICON.equals(evt.getPropertyName()))
		{
			setIcon((Icon) evt.getNewValue());
			if (getParent() != null)
			{
				// A toolbar container built with this button's icon is asked to refresh its
				// controllers for it.
				if (getParent() instanceof MouseContainerForToolbar)
				{
					((MouseContainerForToolbar) getParent()).refreshControllers(this);
				}
			}
		}
	}

}
