/*
 * Listens for external command arrays on DEFAULT_PORT, which the constructor sets to 4027, logs
 * each argument and forwards the array to myTMRCommander. A CLOSE command also sets exitOrder
 * before forwarding.
 */
package lorratec.entity.tmd;

import lorratec.util.System_Out_Display;

import telvetro.epr.basic.MyEPRClientExtension;

public class TMDExtParamsListener extends MyEPRClientExtension
{

	public TMDExtParamsListener()
	{
		DEFAULT_PORT=4027;
	}

	/** Specific commands dealt by the application. */
	protected boolean executeCommands(String[] args)
	{
		// A null array is logged and reported as handled (true) without reaching the commander.
		if (args == null)
		{
			System_Out_Display.addMsg("TMDExtParamsListener.executeCommands: execute the command but args is null");
			return (true);
		}
		System_Out_Display.addMsg("TMDExtParamsListener.executeCommands: execute the command (with " + args.length + " arguments)");
		for (int i = 0; i < args.length; i++)
		{
			System_Out_Display.addMsg("TMDExtParamsListener.executeCommands: args[" + i + "] is [" + args[i] + "]");
		}

		if ("CLOSE".equalsIgnoreCase(args[0]))
		{
			exitOrder = true;
		}


		// Blocks this listener, checking every 500 ms, until myTMRCommander is assigned; sleep
		// exceptions are swallowed and the loop retries.
		while (myTMRCommander==null)
		{
			System_Out_Display.addMsg("TMDExtParamsListener.executeCommands: myTMRCommander is null");
			try
			{
				this.sleep(500);
			} catch (Exception e) {}
		}
		
		myTMRCommander.executeCommand(args);
		return (true);
	}

	
}
