/*
 * Wraps an MPPS dose message, built from a file or passed in directly, in a success-state command
 * whose base class does the sending. The hooks here check beforehand that the source file still
 * exists and delete it afterwards.
 */
package lorratec.entity.tmr.dose.commands;

import java.io.File;

import lorratec.entity.tmr.commands.AbstractSuccessStateManagerCommand;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.momo;
import lorratec.util.System_Out_Display;

import telvetro.entity.tmaa.MPPSDoseInformation;
import telvetro.entity.tmaa.messages.MPPSDoseMessage;

/**
 * This command tries to insert a fed MPPS file into the database.
 * On successful insertion, the file is deleted.
 */
public class MPPSInsertCommand extends AbstractSuccessStateManagerCommand
{
	public MPPSInsertCommand (File file)
			throws Exception
	{
		this (new MPPSDoseMessage(file));
	}
	
	public MPPSInsertCommand (MPPSDoseMessage mppsDoseMessage)
	{
		super (mppsDoseMessage);
	}

	@Override
	protected boolean performPreliminaryChecks ()
			throws momo.momoException
	{
		// A missing file is marked as succeeded and then stopped with a non-retryable exception,
		// so the command is not retried yet still counts as a success.
		if (!getMppsDoseMessage().getFile().exists())
		{
			super.setSucceeded(true);
			throw new momo.momoNonRetryableException("DMManager.MPPSInsertCommand - File "+getMppsDoseMessage().getFile()+" has been deleted - assume it has been sent through via other DMManager. Aborting command.");
		}
		return true;
	}

	@Override
	protected void cleanUpOnSuccess ()
	{
		//delete file
        if (thisLorratecApplication.getBooleanProperty("mppsDeleteCompleted", true))
        {
            // Deletion happens only when the property mppsDeleteCompleted is true, which it is by
            // default; if the delete fails, that is only logged and the command still counts as
            // succeeded.
            File file = getMppsDoseMessage().getFile();
            boolean deleted = file.delete();
            if (!deleted)
            {
                System_Out_Display.addSaveMsg("DMManager.MPPSInsertCommand - could not delete file: "+(file == null ? "null" : file.getAbsolutePath()));
            }
        }
	}

	@Override
	protected void doInFinallyClause ()
	{
	}

	public MPPSDoseMessage getMppsDoseMessage()
	{
		return (MPPSDoseMessage)getMessage();
	}

	public boolean containsUsefulInfo()
	{
		// Returns false when the message is absent or of another type; otherwise the dose
		// information decides.
		if(getMessage() != null && getMessage() instanceof MPPSDoseMessage)
		{
			MPPSDoseInformation mppsDoseInfo = ((MPPSDoseMessage)getMessage()).getMppsDoseInformation();
			return mppsDoseInfo.containsUsefulInformation();
		}
		return false;
	}
}
