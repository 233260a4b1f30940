/*
 * Icon-only 24-pixel button bound to an Action; when the action is an ActionGroup, the button
 * records which button fired and when.
 */
package lorratec.om.image.previewer;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.util.Calendar;

import javax.swing.ImageIcon;
import javax.swing.JButton;

import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionGroup;

public class PreviewActionButton extends JButton 
{

	private Action action; 

	public PreviewActionButton(Action act)
	{
		action=act;
		setAction(action);
		buildGUI();
	}
	
	protected void fireActionPerformed(ActionEvent e)
	{
		// Recorded before super fires, so the action already sees this button when its listeners
		// run.
		if(action instanceof ActionGroup)
			action.setLastButtonUsed(this, Calendar.getInstance());
		
		super.fireActionPerformed(e);
	}

	private void buildGUI()
	{
		setBorderPainted(false);
		setFocusPainted(false);
		// Needs the action's icon to be an ImageIcon; it is rescaled to 24 by 24 smooth.
		setIcon(new ImageIcon(((ImageIcon)action.getIcon()).getImage().getScaledInstance(24, 24, Image.SCALE_SMOOTH)));
		setToolTipText(action.getName());
		setContentAreaFilled(false);
		setIconTextGap(0);
		setPreferredSize(new Dimension(24, 24));
		setText(null);
	}

}
