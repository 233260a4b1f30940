/*
 * Asks the server for dose information on a list of selected ids over the manager's connection and
 * shows the result. A reply that is not an error updates the shared model and opens a
 * DoseInformationDialog on the Swing event thread. A server error reply shows an error dialog and
 * is logged, with no retry. A RemoteException restarts the connection once and sends again, and a
 * second one is logged as a connection failure. After each attempt, whether it succeeded or
 * failed, any progress monitor that was given is cleaned up on the event thread.
 */
package lorratec.entity.tmr.dose.commands;

import java.awt.Frame;
import java.rmi.RemoteException;
import java.util.List;

import javax.swing.SwingUtilities;

import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.ServerSearchProgress;
import lorratec.entity.tmr.commands.DMManagerCommand;
import lorratec.entity.tmr.dose.gui.DoseInformationDialog;
import lorratec.entity.tmr.dose.model.DoseInformationModel;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ErrorMessage;
import lorratec.service.interfaces.RetrieveDoseInformationMessage;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;

public class DoseInformationCommand extends DMManagerCommand
{
	private Frame frame;
	private ServerSearchProgress serverSearchProgress;
	private List<Integer> selectedIds;
	private DoseInformationModel model;
	
	/**
	 * The id list and the model are kept as passed; the model is updated later on the event thread
	 * when the answer arrives.
	 */
	public DoseInformationCommand (Frame frame, ServerSearchProgress serverSearchProgress, List<Integer> selectedIds, DoseInformationModel model)
	{
		setFrame(frame);
		setServerSearchProgress(serverSearchProgress);
		setSelectedIds(selectedIds);
		setModel(model);
	}
	
	@Override
	public void performCommand (DMManager dm)
	{
		// Declared outside the loop so the connection is restarted at most once per command,
		// however many passes the loop makes.
		boolean retried = false;
		try
		{
			boolean retry = true;
			while(retry)
			{
				// Each pass, including the one after a restart, first makes sure a connection is
				// open before the message is built and sent.
				dm.getOpenMomoAndThrowExceptionOnCancel(null);
				
				try
				{
					RetrieveDoseInformationMessage doseInformationMessage = new RetrieveDoseInformationMessage (getSelectedIds(), thisLorratecApplication.getUserIdentification());
					final RetrieveDoseInformationMessage answer = (RetrieveDoseInformationMessage)dm.getMomo().sendMessage(doseInformationMessage);
					
			    	// Only an error in the first slot counts as failure; an empty answer takes the
			    	// else branch, so the model is updated and the dialog shows its own "no dose
			    	// data" message.
			    	if (!answer.isEmpty() && answer.first() instanceof ErrorMessage)
			    	{
						LorratecDialog.errorDialog(getFrame(), Language.translate("Load dose information"), Language.translate("Failed to load dose information"));
						System_Out_Display.addSaveError("DoseInformationCommand.performCommand - server returned error: "+((ErrorMessage)answer.first()).getMessage());
							
			    	}
			    	else
			    	{
						// The model update and dialog creation are queued on the event dispatch
						// thread; the answer is final so the anonymous Runnable can capture it.
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								model.update(answer);
								
								DoseInformationDialog dialog = new DoseInformationDialog(getFrame(), model);
								dialog.setVisible(true);
							}
						});
			    	}
				}
				catch (RemoteException e)
				{
					// The second RemoteException is rethrown to the outer catch, which logs
					// "Connection failed" instead of looping forever.
					if (retried)
					{
						throw e;
					}
					retried = true;
					dm.restartMomoAndThrowExceptionOnCancel(null);
					// Skips retry = false so the loop runs again; the finally block still runs
					// first, so the progress cleanup is queued for the failed attempt too.
					continue;
				}
				finally
				{
					if(getServerSearchProgress() != null)
					{
						//hide progresMonitor (also if it failed, in which case we don't want to block the gui)
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								getServerSearchProgress().cleanup();
							}
						});
					}
				}
				// Reached only after a pass with no RemoteException, whether the server answered
				// with data or with an error.
				retry = false;
			}				
		}
		catch(InterruptedException e)
		{
			System_Out_Display.addSaveMsg ("User canceled connection");			
		}
		catch(RemoteException e) 
		{
			System_Out_Display.addSaveError (e, "Connection failed: "+e.getMessage());
		}
		catch(Throwable e) 
		{
			System_Out_Display.addSaveError (e, "Unexpected exception: "+e.getMessage());
		}
		//reset the controller progress
		dm.setControlerProgress(-1, 1);
	}

	private void setFrame(Frame frame)
	{
		this.frame = frame;
	}

	private Frame getFrame()
	{
		return frame;
	}
	
	private void setModel(DoseInformationModel model)
	{
		this.model = model;
	}

	private void setSelectedIds(List<Integer> selectedIds)
	{
		this.selectedIds = selectedIds;
	}

	private List<Integer> getSelectedIds()
	{
		return selectedIds;
	}
	
	private void setServerSearchProgress(ServerSearchProgress serverSearchProgress)
	{
		this.serverSearchProgress = serverSearchProgress;
	}

	private ServerSearchProgress getServerSearchProgress()
	{
		return serverSearchProgress;
	}
}
