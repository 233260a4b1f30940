/*
 * Binds a mouse tool to one mouse side of a slice viewer as a toggle in that side's group of
 * tools. Construction registers the action in the side's tool group and makes the viewer observe
 * the tool. Selecting the action installs the tool on that side, and its state is read back by
 * comparing the tool with the one the side currently holds. A null side is treated as the left
 * button, and the side also shapes the id, shortcut, labels and toolbar placement.
 */
package lorratec.om.image.action.slice.impl;

import java.awt.event.InputEvent;

import javax.swing.KeyStroke;

import lorratec.awt.actions.ToggleActionsGroup;
import lorratec.om.image.ActionManager;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.MouseToolsManager;
import lorratec.om.image.MouseToolsManager.ToolSides;
import lorratec.util.Language;
import lorratec.util.properties.PropertiesException;

public final class ImageWindowMouseAction extends ImageSliceViewerToggleAction
{
	private static final long serialVersionUID = -6808347268704656754L;

	private ActionManager tool = null;

	private ToolSides side = null;

	public ImageWindowMouseAction(ImageSliceViewer imageWindow, String id, ActionManager am, ToolSides side)
	{
		// The side's text is appended to the id, using left when side is null, so the same tool on
		// two sides yields distinct ids.
		super(imageWindow, id + (side == null ? ToolSides.LEFT.getText() : side.getText()), am.getName(), am.getIconName());
		this.tool = am;
		this.side = side;
		// init must run after tool and side are assigned, because it reads both.
		init();
	}

	public static ImageWindowMouseAction createFromTool(ImageSliceViewer imageWindow, ActionManager tool)
	{
		return createFromTool(imageWindow, tool, null);
	}

	@Override
	public boolean isFullDomainRelevantInSingleToolbar()
	{
		return true;
	}

	public static ImageWindowMouseAction createFromTool(ImageSliceViewer imageWindow, ActionManager tool, ToolSides side)
	{
		ImageWindowMouseAction action = new ImageWindowMouseAction(imageWindow, tool.getActionName(), tool, side);
		// The accelerator is set after construction so the overridden setDefaultAccelerator can
		// see the side and then adjust or drop the key.
		KeyStroke accelerator = tool.getAccelerator();
		if (accelerator != null)
		{
			action.setDefaultAccelerator(accelerator);
		}
		return action;
	}

	private void init()
	{
		MouseToolsManager mouseToolsManager = getImageSliceViewer().getMouseToolsManager();
		ToolSides toolSide = getToolSide();
		if (toolSide == null)
		{
			toolSide = ToolSides.LEFT;
		}
		ToggleActionsGroup toggleActionsGroup = mouseToolsManager.getTool(toolSide).getToolGroup();
		toggleActionsGroup.addAction(this);
		// allow to observe registered tool
		getTool().addObserver(getImageSliceViewer());
	}

	@Override
	public void setDefaultAccelerator(KeyStroke accelerator)
	{
		ToolSides toolSide = getToolSide();
		// For example, key M on the right side becomes Shift+M. Center and wheel sides match
		// neither branch, so no accelerator is stored for them.
		if (toolSide != null && toolSide == ToolSides.RIGHT && accelerator != null)
		{
			// add shift modifier for right click
			super.setDefaultAccelerator(KeyStroke.getKeyStroke(accelerator.getKeyCode(), accelerator.getModifiers() | InputEvent.SHIFT_MASK));
		}
		else if (toolSide == null || toolSide == ToolSides.LEFT)
		{
			super.setDefaultAccelerator(accelerator);
		}
		// no accelerator for center or wheel
	}

	@Override
	public Object getPropertyValue(String property) throws PropertiesException
	{
		Object o = super.getPropertyValue(property);
		if (o instanceof String)
		{
			// When a side is set, every string property gets the side's translated tooltip
			// appended in parentheses. Non-string values pass through unchanged.
			return o + (side != null ? " (" + Language.translate(getToolSide().getToolTip()) + ")" : "");
		}
		else
		{
			return o;
		}
	}

	private ToolSides getToolSide()
	{
		return side;
	}

	@Override
	public boolean isToolbarable()
	{
		return getToolSide() == null || getToolSide().isToolbarable();
	}

	@Override
	public void setValue(boolean newValue)
	{
		if (newValue)
		{
			ToolSides toolSides = getToolSide();
			if (toolSides == null)
			{
				toolSides = ToolSides.LEFT;
			}
			getImageSliceViewer().getMouseToolsManager().setTool(getTool(), toolSides, true, true);
		}
		else
		{
			// Deselecting restores the previous tools instead of clearing the side. The button is
			// then forced back to selected.
			getImageSliceViewer().getMouseToolsManager().recoverLastTools();
			// reselect action anyway
			getButtonModel().setSelected(true);
		}
	}

	@Override
	public boolean getValue()
	{
		ToolSides toolSides = getToolSide();
		if (toolSides == null)
		{
			toolSides = ToolSides.LEFT;
		}
		// Selection is derived, not stored: it is true when this tool equals the tool currently
		// assigned to the side.
		return getTool().equals(getImageSliceViewer().getMouseToolsManager().getTool(toolSides).getTool());
	}

	public ActionManager getTool()
	{
		return tool;
	}

	@Override
	public boolean isActionEnabled()
	{
		return getTool().isActionEnabled(getImageSliceViewer());
	}

	@Override
	public String getToolbarButtonName()
	{
		return getTool() != null ? getTool().getToolbarButtonName() : "";
	}

	@Override
	public void cleanMemory()
	{
		super.cleanMemory();
		tool = null;
	}

	@Override
	public boolean isValid()
	{
		return getTool() != null && getTool().isActionValid(getImageSliceViewer());
	}

	@Override
	public String getLongName()
	{
		String result = getTool().getLongName();
		if (getToolSide() != null)
		{
			// The button phrase is appended first, then the side's displayed text, giving for
			// example "<long name> on right mouse button <displayed text>".
			switch (getToolSide())
			{
				case LEFT:
					result = result + " " + Language.translate("on left mouse button");
					break;
				case RIGHT:
					result = result + " " + Language.translate("on right mouse button");
					break;
				case CENTER:
					result = result + " " + Language.translate("on click on mouse wheel");
					break;
				case WHEEL:
					result = result + " " + Language.translate("on mouse wheel");
					break;
				default:
					break;
			}
			result = result + " " + getToolSide().getDisplayedText();
		}
		return result;
	}
}
