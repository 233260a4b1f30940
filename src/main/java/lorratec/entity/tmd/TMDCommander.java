/*
 * Maps text commands to TmdThread command codes and hands them to the thread given at
 * construction; the first argument is matched without regard to case. The GUI set through
 * setTheGui supplies the frame for dialogs. The ready flag is only stored here, for other code to
 * set and read.
 */
package lorratec.entity.tmd;

import javax.swing.JFrame;

import lorratec.entity.IEntityCommander;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;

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
	
	/**
	 * Returns the GUI frame once setTheGui has been called, otherwise the application's shared
	 * reference frame.
	 */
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
		// The array is kept in a field, so the last command stays visible after the call returns.
		this.args = args;
		System_Out_Display.addSaveMsg("TMDCommander.executeCommand. Commands = [" + VectorUtilities.toVector(this.args) + "]");
		if (this.args == null || this.args.length == 0)
		{
			return (false);
		}

		// Upper-casing lets "close" and "CLOSE" both match. Only args[0] selects the command;
		// extra arguments are ignored except by the two commands that read args[1].
		String command = this.args[0].toUpperCase();
		if ("TMD_NOTIFY_START_VIDEO".equals(command))
		{
			myTmd.setCommand(TmdThread.COMMAND_START_VIDEO_NOTIFY);
			return(true);
		}
		// Resume sends the same command, COMMAND_START_VIDEO_NOTIFY, as start.
		if ("TMD_NOTIFY_REPRISE_VIDEO".equals(command))
		{
			myTmd.setCommand(TmdThread.COMMAND_START_VIDEO_NOTIFY);
			return(true);
		}
		if ("TMD_NOTIFY_PAUSE_VIDEO".equals(command))
		{
			myTmd.setCommand(TmdThread.COMMAND_PAUSE_VIDEO_NOTIFY);
			return(true);
		}
		if ("TMD_NOTIFY_PHOTO".equals(command))
		{
			myTmd.setCommand(TmdThread.COMMAND_PHOTO_NOTIFY);
			return(true);
		}
		if ("TMD_RESTORE".equals(command))
		{
			myTmd.setCommand(TmdThread.COMMAND_RESTORE);
			return(true);
		}
		if ("NEW_STUDY".equals(command))
		{
			myTmd.setCommand(TmdThread.COMMAND_NEW_STUDY);
			return(true);
		}
		// Without a second argument this test fails, and the command falls through to the unknown
		// branch and returns false.
		if ("NEW_TMD_MODALITY".equals(command) && this.args.length>1)
		{
			myTmd.setCommand(TmdThread.COMMAND_NEW_TMD_MODALITY,this.args[1]);
			return(true);
		}
		if ("END_STUDY".equals(command))
		{
			myTmd.setCommand(TmdThread.COMMAND_END_STUDY);
			return(true);
		}
		if ("MANAGE_STUDIES".equals(command))
		{
			myTmd.setCommand(TmdThread.COMMAND_MANAGE_STUDIES);
			return(true);
		}
		if ("CLOSE".equals(command))
		{
			myTmd.setCommand(TmdThread.COMMAND_EXIT);
			return(true);
		}
		if ("OPEN_VIDEO_TMRHE".equals(command) && this.args.length>1)
		{
			myTmd.setCommand(TmdThread.COMMAND_OPEN_VIDEO_TMRHE,this.args[1]);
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
	 * Empty: the flag is not stored.
	 */
	public void setCommandReceivedViaSocket(boolean flags)
	{
	}
}
