package lorratec.entity.tmr.commands;

import com.lorratec.log.factory.LoggerFactory;

import java.rmi.RemoteException;
import java.rmi.ServerException;

import org.slf4j.Logger;

import lorratec.entity.tmr.DMManager;
import lorratec.momo.momo;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;

/**
 * Abstract success state manager command
 *
 *
 */
public abstract class AbstractSuccessStateManagerCommand extends DMManagerCommand {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * False until succeeded
	 */
	private boolean succeeded;

	/**
	 * message to send once momo is ready
	 */
	private Message message;

	/**
	 * Creates an new abstract success state manager command
	 */
	public AbstractSuccessStateManagerCommand(Message message) {
		super();
		setSucceeded(false);
		setMessage(message);

	}

	/**
	 * Perform command
	 *
	 * @param dm
	 */
	@Override
	final public void performCommand(DMManager dm) {
		// A second RemoteException, or any ServerException, ends the command; a first non-server
		// RemoteException restarts the connection once and loops.
		boolean retried = false;
		try {
			boolean retry = true;
			while (retry) {
				try {
					// The inner catch keeps doInFinallyClause running on every pass, including the
					// retry pass.
					try {
						// check preliminary checks
						boolean doTry = performPreliminaryChecks();
						if (!doTry) {
							throw new momo.momoException("AbstractSuccessStateManagerCommand(DMManager).performCommand - perform prestart check returned false.");
						}

						// ensure momo connection is open - will throw an exception on retry cancelled 
						dm.getOpenMomoAndThrowExceptionOnCancel(null);
						// send message
						Message answer = dm.getMomo().sendMessage(getMessage());

						// check answer
						if (!answer.isEmpty() && (answer.first() instanceof ErrorMessage)) {
							// An error answer is only logged; succeeded stays false and the
							// command does not retry.
							LOGGER.error("AbstractSuccessStateManagerCommand(DMManager).performCommand - could not perform: " + ((ErrorMessage) answer.first()).getMessage());
						} else {
							// command has succeeded
							cleanUpOnSuccess();
							setSucceeded(true);
						}
					} catch (momo.momoException me) {
						LOGGER.info("AbstractSuccessStateManagerCommand(DMManager).performCommand - perform start checks failed. Requeuing: " + me.getMessage(), me);
						// Rethrown so the outer catch of Exception logs it and the command ends
						// unsucceeded.
						throw me;
					} catch (RemoteException re) {
						if (retried || (re instanceof ServerException)) {
							throw re;
						} else {
							retried = true;
							// restart connection - will throw an exception on retry cancelled
							dm.restartMomoAndThrowExceptionOnCancel(null);
							// continue loop
							LOGGER.error("AbstractSuccessStateManagerCommand(DMManager).performCommand - remote exception: " + re.getMessage(), re);
							// continue skips retry = false but still runs the finally block before
							// the next attempt.
							continue;
						}
					}
					retry = false;
				} finally {
					doInFinallyClause();
				}
			}
		} catch (InterruptedException ie) {
			// log error and continue
			LOGGER.error("AbstractSuccessStateManagerCommand(DMManager).performCommand - interrupted exception occurred: " + ie.getMessage(), ie);
		} catch (RemoteException re) {
			LOGGER.error("AbstractSuccessStateManagerCommand(DMManager).performCommand - Connection failed: " + re.getMessage(), re);
		} catch (Exception e) {
			LOGGER.error("AbstractSuccessStateManagerCommand(DMManager).performCommand - Unexpected exception: " + e.getMessage(), e);
		}
	}

	/**
	 * Perform preliminary checks for the command.
	 *
	 * @return
	 */
	protected abstract boolean performPreliminaryChecks() throws momo.momoException;

	/**
	 * Cleanup on success of the command
	 */
	protected abstract void cleanUpOnSuccess();

	/**
	 * Do the last clean up operation in the finally clause
	 */
	protected abstract void doInFinallyClause();

	/**
	 * @return the succeeded
	 */
	public boolean hasSucceeded() {
		return succeeded;
	}

	/**
	 * @param succeeded the succeeded to set
	 */
	protected void setSucceeded(boolean succeeded) {
		this.succeeded = succeeded;
	}

	/**
	 * @param message the message to set
	 */
	private void setMessage(Message message) {
		this.message = message;
	}

	/**
	 * @return the message
	 */
	public Message getMessage() {
		return message;
	}

}
