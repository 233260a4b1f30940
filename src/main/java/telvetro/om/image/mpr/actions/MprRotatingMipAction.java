/*
 * Starts or stops the rotating MIP by setting the play mode of every MprHorizontalRotationActor
 * attached to any slice of the window's current workspace. The actors are collected again on each
 * read or write by scanning each slice's actor list, so the set is never cached. The toggle state
 * is read from the first actor found and written to all of them.
 */
package telvetro.om.image.mpr.actions;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.KeyStroke;

import lorratec.om.image.actors.ISliceActor;
import lorratec.util.LanguageCommon;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowActions;
import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.actors.MprHorizontalRotationActor;
import telvetro.om.image.mpr.workspaces.MprWorkspace;

public class MprRotatingMipAction extends MprImageWindowActions.MprImageWindowToggleAction
{
	private static final long	serialVersionUID	= 1L;
	private static final String ACTION_ID = "mprRotatingMip"; //$NON-NLS-1$
    /**
     * Bound to the numeric keypad decimal key with no modifier.
     */
    private static final KeyStroke DEFAULT_ACCELERATOR = KeyStroke.getKeyStroke(KeyEvent.VK_DECIMAL, 0);

	public MprRotatingMipAction(MprImageWindow imageWindow)
	{
		super(imageWindow, ACTION_ID, LanguageCommon.translate("Start/Stop MIP rotation"));
		setDefaultAccelerator(DEFAULT_ACCELERATOR);
	}

	/* (non-Javadoc)
	 * @see telvetro.om.image.mpr.MprImageWindowActions.MprImageWindowToggleAction#getValue()
	 */
	@Override
	public boolean getValue()
	{
		boolean value = false;
		List<MprHorizontalRotationActor> rotatingMipActors = getRotatingMipActors();
		if (!rotatingMipActors.isEmpty())
		{
			// Only the first actor is read, so if the actors disagree the toggle reflects that
			// one; with no actors the toggle reads as off.
			value = (rotatingMipActors.get(0).getPlayMode() != 0);
		}
		return value;
	}

	/* (non-Javadoc)
	 * @see telvetro.om.image.mpr.MprImageWindowActions.MprImageWindowToggleAction#setValue(boolean)
	 */
	@Override
	public void setValue(boolean newValue)
	{
		List<MprHorizontalRotationActor> rotatingMipActors = getRotatingMipActors();
		for (MprHorizontalRotationActor actor : rotatingMipActors)
		{
			// Every actor is set to the requested state.
			boolean val = newValue;
			// Play mode 1 means running and 0 stopped, which matches the non-zero test in
			// getValue.
			actor.setPlayMode(val ? 1 : 0);
		}
	}
	
	private List<MprHorizontalRotationActor> getRotatingMipActors()
	{
		List<MprHorizontalRotationActor> actors = new ArrayList<MprHorizontalRotationActor>();
		MprWorkspace workspace = getMprImageWindow().getWorkspace();
		for (MprImageWindowSlice slice : workspace.getMprImageWindowSlices())
		{
			List<ISliceActor> sliceActors = slice.getActorsList().getActors();
			for (ISliceActor actor : sliceActors)
			{
				if (actor instanceof MprHorizontalRotationActor)
				{
					actors.add((MprHorizontalRotationActor)actor);
				}
			}
		}
		return actors;
	}
}
