/*
 * Runs the command configured as vncCommandLine on a background thread so the caller is not
 * blocked. The action is valid only when that command is set, the application is not stand-alone
 * and, for a two-token command, the executable file exists.
 */
package lorratec.entity.tmr;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import lorratec.awt.actions.Action;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.ExecuteCommand;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;

/**
 * Allows to start the VNC client manually
 */
public class StartVncAction extends Action
{
	/**
	 * Default constructor
	 */
	public StartVncAction()
	{
		super("startVnc", Language.translate("Start remote control session"));
	}
	
	/**
	 * @see Action#actionPerformed(ActionEvent) 
	 */
	@Override
    public void actionPerformed(ActionEvent e)
	{
   		Thread dicom = new Thread("VNC remote help")
   		{
   			@Override
   			public void run()
            {
   				String command = thisLorratecApplication.getProperties("vncCommandLine");
	   			System_Out_Display.addSaveMsg(
	   					"StartVncAction.launchApplication: start command "+command);
				ExecuteCommand cmd = new ExecuteCommand(command);
				try
				{
					// A failure is either run returning false or a non-zero exit code; either one
					// triggers a single retry with the command prefixed by the current directory's
					// absolute path.
					if (!cmd.run() || cmd.getExitCode() != 0)
					{
				   		System_Out_Display.addSaveError(
				   				"StartVncAction.launchApplication: ERROR > "+cmd.getErrorOutput());
				   		File currentDir = new File(".");
				   		// For example, command vnc.sh run from /opt/app gives /opt/app/./vnc.sh,
				   		// because the absolute path of "." keeps the dot.
				   		String newCmd = currentDir.getAbsolutePath() + File.separator + command;
				   		System_Out_Display.addSaveError(
				   				"StartVncAction.launchApplication: ERROR > "+cmd.getErrorOutput());
				   		
				   		cmd = new ExecuteCommand(newCmd);
				   		System_Out_Display.addSaveError(
				   				"StartVncAction.launchApplication: Trying with full path : "+newCmd);
						// A second failure is only logged, with no further retry.
						if (!cmd.run() || cmd.getExitCode() != 0)
						{
							System_Out_Display.addSaveError(
									"StartVncAction.launchApplication: ERROR > "+cmd.getErrorOutput());
						}					   		
					}	
				}
				catch (IOException ex)
				{
			   		System_Out_Display.addSaveError(
			   				"StartVncAction.launchApplication: ERROR launching command  "+command
			   				+"\n"+ex);   		
				}
            }
   		};	
   		dicom.start();		
	}

	/**
	 * @see Action#isValid() 
	 */
    @Override
    public boolean isValid()
    {
    	String cmd = thisLorratecApplication.getProperties("vncCommandLine");
    	String[] tokens = cmd != null ? cmd.split("\\s") : null;
    	String executable = null;
    	// Only a command of exactly two whitespace-separated tokens has its first token checked on
    	// disk; e.g. "viewer host" checks the file viewer, while one or three tokens skip the
    	// check.
    	if (tokens != null && tokens.length == 2)
    	{
    		 executable = tokens[0];
    	}
		return
		(
			!tmr.isStandAlone() && cmd != null && !"".equals(cmd) && (executable == null || new File(executable).exists())
		);
    }
}
