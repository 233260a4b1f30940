package lorratec.entity.tmd;

import javax.swing.JFrame;

import lorratec.entity.IEntityCommander;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;

/**
 * Turns textual entity commands into numeric codes for the TMD thread, and falls back to the
 * application frame while no GUI is set.
 */
public class TMDCommander implements IEntityCommander
{

	private String[] args = null;
	private boolean tmdReady=false;
	private TMDGUI myGui=null;
	private TmdThread myTmd=null;

	public TMDCommander(TmdThread tmdParam)
	{
		this.myTmd=tmdParam;
	}
	
	public void setTheGui(TMDGUI gp)
	{
		this.myGui=gp;
	}
	
	public JFrame getTheFrame()
	{
		if (myGui!=null)
			return myGui;
		return(thisLorratecApplication.getReferenceFrame());
	}

	public boolean minimizeBrowser()
	{
		return (false);
	}

	public boolean maximizeBrowser()
	{
		return (false);
	}

	/** Dispatches the given command to the TMD thread; returns false if it is unknown. */
	public boolean executeCommand(String[] args)
	{
		// The arguments are stored and logged before the null check, so even empty calls leave a
		// log entry.
		this.args = args;
		System_Out_Display.addSaveMsg("TMDCommander.executeCommand. Commands = [" + VectorUtilities.toVector(this.args) + "]");
		if (this.args == null || this.args.length == 0)
		{
			return (false);
		}

		// Matching is case-insensitive because only the command word is upper-cased; later
		// arguments are passed on unchanged.
		String command = this.args[0].toUpperCase();
		if ("TMD_NOTIFY_START_VIDEO".equals(command))
		{
			myTmd.setCommand(16);
			return(true);
		}
		// Resume sends the same code, 16, as start.
		if ("TMD_NOTIFY_REPRISE_VIDEO".equals(command))
		{
			myTmd.setCommand(16);
			return(true);
		}
		if ("TMD_NOTIFY_PAUSE_VIDEO".equals(command))
		{
			myTmd.setCommand(17);
			return(true);
		}
		if ("TMD_NOTIFY_PHOTO".equals(command))
		{
			myTmd.setCommand(18);
			return(true);
		}
		if ("TMD_RESTORE".equals(command))
		{
			myTmd.setCommand(19);
			return(true);
		}
		if ("NEW_STUDY".equals(command))
		{
			myTmd.setCommand(1);
			return(true);
		}
		// This command needs a second argument; without one it is reported as unknown and false is
		// returned.
		if ("NEW_TMD_MODALITY".equals(command) && this.args.length>1)
		{
			myTmd.setCommand(20,this.args[1]);
			return(true);
		}
		if ("END_STUDY".equals(command))
		{
			myTmd.setCommand(14);
			return(true);
		}
		if ("MANAGE_STUDIES".equals(command))
		{
			myTmd.setCommand(15);
			return(true);
		}
		if ("CLOSE".equals(command))
		{
			myTmd.setCommand(2);
			return(true);
		}
		// Like NEW_TMD_MODALITY, it needs args[1] and otherwise falls through to the unknown case.
		if ("OPEN_VIDEO_TMRHE".equals(command) && this.args.length>1)
		{
			myTmd.setCommand(21,this.args[1]);
			return(true);
		}
		System_Out_Display.addSaveMsg("TMDCommander.executeCommand: unknown command [" + command + "]");
		return (false);
	}

	public boolean isEntityReady()
	{
		return(tmdReady);
	}
	public void setEntityReady(boolean flag)
	{
		tmdReady=flag;
	}

	/**
	 * Left empty, so the origin of a command has no effect.
	 */
	public void setCommandReceivedViaSocket(boolean flags)
	{
	}
}
