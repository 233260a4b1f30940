/*
 * Adapts any object implementing the nested IShowableActor interface to a toggle action. getValue
 * reads isShown and setValue calls show, with the id and the display name supplied by the caller.
 */
package telvetro.om.image.mpr.actions;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowActions;

public class MprShowActorAction extends MprImageWindowActions.MprImageWindowToggleAction
{
	private final IShowableActor actor;

	public MprShowActorAction(MprImageWindow imageWindow, String id, String name, IShowableActor actor)
	{
		super(imageWindow, id, name);
		this.actor = actor;
	}

	/* (non-Javadoc)
	 * @see telvetro.om.image.mpr.MprImageWindowActions.MprImageWindowToggleAction#getValue()
	 */
	@Override
	public boolean getValue()
	{
		return actor.isShown();
	}

	/* (non-Javadoc)
	 * @see telvetro.om.image.mpr.MprImageWindowActions.MprImageWindowToggleAction#setValue(boolean)
	 */
	@Override
	public void setValue(boolean newValue)
	{
		actor.show(newValue);
	}

	/**
	 * Implementations hold the visibility state themselves; the action keeps none of its own.
	 */
	public static interface IShowableActor
	{
		public void show(boolean show);
		
		public boolean isShown();
	}
}
