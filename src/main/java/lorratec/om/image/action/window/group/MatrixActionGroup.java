/*
 * Groups the matrix layout actions of an image window. The group holds fixed layouts, chosen by
 * viewer mode, plus an action that opens a custom-size dialog. Every ToggleAction added is also
 * registered in a ToggleActionsGroup. updateIcon copies the selected toggle's icon onto the group,
 * and uses the custom action's icon when no toggle is selected. Toolbar buttons obtained from the
 * superclass are recorded, and popup items that have an icon are shown with the icon only.
 */
package lorratec.om.image.action.window.group;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JPopupMenu;

import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionComponent;
import lorratec.awt.actions.ActionGroup;
import lorratec.awt.actions.ToggleAction;
import lorratec.awt.actions.ToggleActionsGroup;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.action.window.impl.CustomMatrixAction;
import lorratec.om.image.action.window.impl.SpecificMatrixAction;
import lorratec.om.image.enums.ViewerMode;
import lorratec.util.Language;

@SuppressWarnings("serial")
public class MatrixActionGroup extends ActionGroup
{
	private final ImageWindow iw;
	/**
	 * Collects each non-null toolbar button returned by getToolbarButton.
	 */
	private final List<AbstractButton> toolbarButtons = new ArrayList<AbstractButton>();
	private CustomMatrixAction customMatrixAction;
	
	/**
	 * Filled by the addAction override; updateIcon reads its selected action.
	 */
	private ToggleActionsGroup toggleActionsGroup = new ToggleActionsGroup();

	public MatrixActionGroup(ImageWindow iw)
	{
		super("changeMatrixGroup", null, Language.translate("Matrix"), "1x1.gif",iw);
		this.iw = iw;
		
		addMatrix("1x1", Language.translate("1x1"), new Dimension(1, 1));
		// In MAMMO mode the layouts are 1x1, 2x1, 2x2 and 2x3. In every other mode they are 1x1,
		// 1x2, 2x1, 2x2 and 3x3.
		ViewerMode mode = iw.getImageWindowParam().getMode();
		if(mode!=ViewerMode.MAMMO ){
			addMatrix("1x2", Language.translate("1x2"), new Dimension(1, 2));
		}
		addMatrix("2x1", Language.translate("2x1"), new Dimension(2, 1));
		addMatrix("2x2", Language.translate("2x2"), new Dimension(2, 2));
		if(mode!=ViewerMode.MAMMO ){
			addMatrix("3x3", Language.translate("3x3"), new Dimension(3, 3));
		}else{
			addMatrix("2x3", Language.translate("2x3"), new Dimension(2, 3));
		}
		
		// Added after the fixed layouts; the field also serves as the icon fallback in
		// setButtonsIcon.
		customMatrixAction = new CustomMatrixAction(iw);
		addAction(customMatrixAction);
	}
	  
	public String getTooltip() 
	{
  	// When matrix dimensions are disabled, the tooltip explains the 1x1 restriction instead of
  	// describing the action.
  	if(iw.isMatrixDimEnabled())
  		return Language.translate("Display Matrix Definition");
  	else
  		return Language.translate("Matrix 1x1: Comparing series with different slice spacings.");
	}
	
  public boolean isValid()
  {
    // The group is hidden for ortho windows even when the base group is valid.
    return super.isValid() && !iw.isOrthoWindow();
  }
  
	public AbstractButton getToolbarButton() 
	{
    AbstractButton button = super.getToolbarButton();
    if (button != null) 
    {
      toolbarButtons.add(button);
    }
    return button;
  }
	
	private void addMatrix(String id,String name,Dimension dim)
	{
		addAction(new SpecificMatrixAction(iw, id, name, dim));
	}
	
	@Override
	public void addAction(Action action) {
		super.addAction(action);
		if (action instanceof ToggleAction) {
			toggleActionsGroup.addAction((ToggleAction)action);
		}
	}
	
	private void setButtonsIcon(Action action) 
  {
    // With no selected toggle, the custom action's icon is used instead.
    if (action == null) 
    {
    	action = customMatrixAction;
    }
    if (action != null) 
    {
      Icon icon = action.getIcon();
      setIcon(icon);
    }
  }
	
	public void updateIcon() {
		setButtonsIcon(toggleActionsGroup.getSelectedAction());
	}
	
  protected void showPopup(JPopupMenu menu, Component invoker, int x, int y) {
  	Icon icon;
  	// Before the menu is shown, each item built from an action that has an icon has its text
  	// cleared so it displays the icon alone; items without an icon keep their label.
  	int componentCount = menu.getComponentCount();
  	Component component;
  	for (int i = 0; i < componentCount; i++) {
  		component = menu.getComponent(i);
  		if (component instanceof ActionComponent && component instanceof AbstractButton) {
  			final Action action = ((ActionComponent)component).getTheAction();
  			if (action != null) {
  				icon = action.getIcon();
  				if (icon != null) {
	  				((AbstractButton)component).setText("");
	  				((AbstractButton)component).setIcon(icon);
  				}
  			}
  		}
  	}
  	super.showPopup(menu, invoker, x, y);
  }
}
