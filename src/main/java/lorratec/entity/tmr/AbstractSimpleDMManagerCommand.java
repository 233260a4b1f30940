/*
 * Template for commands that send one message over the DMManager's connection: subclasses decide
 * whether to proceed, build the message, handle a normal answer and supply the error texts.
 * performCommand, which subclasses cannot override, opens the connection, sends the message, and
 * routes an answer whose first item is an ErrorMessage to handleError.
 */
package lorratec.entity.tmr;

import com.lorratec.log.factory.LoggerFactory;

import java.rmi.RemoteException;

import org.slf4j.Logger;

import lorratec.entity.tmr.commands.DMManagerCommand;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.util.LorratecDialog;

public abstract class AbstractSimpleDMManagerCommand extends DMManagerCommand {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	@Override
	public final void performCommand(DMManager dm) {
		// Declared outside the loop, so the connection is restarted at most once per command; a
		// second RemoteException reaches the outer catch and is only logged.
		boolean retried = false;
		try {
			boolean retry = true;
			while (retry) {
				dm.getOpenMomoAndThrowExceptionOnCancel(null);
				try {
					// Asked again on each pass, so after a restart the user is asked a second
					// time.
					boolean userWantsToProceed = checkUserWantsToProceed();
					if (!userWantsToProceed) {
						return;
					}
	
					Message message = createMessage();
					Message answer = dm.getMomo().sendMessage(message);
					if (!answer.isEmpty() && (answer.first() instanceof ErrorMessage)) {
						handleError((ErrorMessage)answer.first());
					} else {
						handleNoErrorAnswer(message, answer);
					}
					retry = false;
				} catch (RemoteException e) {
					if (retried) {
						throw e;
					}
					retried = true;
					dm.restartMomoAndThrowExceptionOnCancel(null);
				}
			}
		} catch (InterruptedException e) {
			LOGGER.info("User canceled connection", e);
		} catch (RemoteException e) {
			LOGGER.error("Connection failed: " + e.getMessage(), e);
		} catch (Exception e) {
			LOGGER.error("Unexpected exception: " + e.getMessage(), e);
			LorratecDialog.errorDialog(null, getLocalizedErrorTitle(), getLocalizedErrorText());
		}
	}
	
	protected abstract boolean checkUserWantsToProceed();

	protected abstract Message createMessage();

	protected abstract void handleNoErrorAnswer(Message originalMessage, Message answer);

	protected void handleError(ErrorMessage errorMessage) {
		LorratecDialog.errorDialog(null, getLocalizedErrorTitle(), getLocalizedErrorText());
		LOGGER.error("server returned error: "+errorMessage.getMessage());
	}


	protected abstract String getLocalizedErrorTitle();

	protected abstract String getLocalizedErrorText();



}
