/*
 * Delivers queued receiver vectors to one remote server named by a profile address. The
 * constructor rejects addresses with no profile, looks up the server entry and queue limit, and
 * only then calls start. executeReceiverVector opens the LorratecSQL instance and the momo session
 * on first use and keeps both in fields for later calls. It passes them to the vector's
 * performRemotely, retrying once with a fresh session after transport failures or some known
 * remote error messages. The popup menu adds a one-hour pause item and, for selected rows,
 * priority and delete actions.
 */
package lorratec.om.routingDm;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.ConnectException;
import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.UnmarshalException;
import java.util.Calendar;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.table.TableModel;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.DBmaintenance;
import lorratec.db.NoDBconnectionException;
import lorratec.db.LorratecSQL;
import lorratec.db.util_2;
import lorratec.entity.tms.RemoteServer;
import lorratec.entity.tms.RemoteServersList;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.momo;
import lorratec.profile.entityProfile;
import lorratec.util.ActiveSupport;
import lorratec.util.System_Out_Display;
import lorratec.util.receiverArray;

/**
 * Manager for remote destinations.
 */
class RemoteDestinationManager extends AbstractDestinationManager {
	/**
	 * Resolved in the constructor; its IP, port and login are used whenever a new momo session is
	 * opened.
	 */
	entityProfile destProfile = null;

	/**
	 * Session shared by successive deliveries; setting it to null makes the next loop pass build a
	 * new one.
	 */
	private momo currentMomo = null;

	private RemoteServer remoteServer = null;

	/**
	 * Created on the first delivery made while DBmaintenance reports running, then reused.
	 */
	private LorratecSQL mLorratecSQL = null;

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	RemoteDestinationManager(routingDm routingdm, String address) throws routingDm.InvalidAddressException {
		super(routingdm, address, address + " (RoutingDm)");
		// An unknown address throws here, so no manager is built and start is never reached.
		destProfile = checkForAddressValidityAndReturnEntityProfile(address);
		remoteServer = RemoteServersList.getInstance().get(address);
		System_Out_Display.addSaveMsg("RoutingDm: remote server not declared : " + address);
		maxQueueLength = ActiveSupport.getRoutingDmMaxQueueLength(address);
		// Called last, once the profile, server entry and queue length are set.
		start();
	}

	/**
	 * Returns the profile found for the address, or throws InvalidAddressException when the lookup
	 * gives null.
	 */
	public static entityProfile checkForAddressValidityAndReturnEntityProfile(String address) throws routingDm.InvalidAddressException {
		entityProfile destProfile = entityProfile.findProfile(address);
		if (destProfile == null) {
			throw new routingDm.InvalidAddressException(address);
		}
		return destProfile;
	}

	@Override
	public boolean executeReceiverVector(AbstractReceiverVector recvVect, String addr) throws momo.momoException {
		log("routingDM.executeReceiverVector: " + getAddress() + ": " + recvVect.getName());
		receiverArray rcvArray = recvVect.getEntity(addr);
		boolean result = false;
		try {
			if (mLorratecSQL == null && DBmaintenance.isRunning()) {
				mLorratecSQL = LorratecSQL.initNewLorratecSQL(this);
			}

			if (mLorratecSQL == null) {
				throw new NoDBconnectionException("RemoteDestinationManager(" + address + ").executeReceiverVector: impossible to get a running instance of LorratecSQL");
			}

			// Allows one retry: the first retryable failure clears the session and loops again,
			// and a second one is rethrown to the outer handlers.
			boolean retried = false;
			do {
				try {
					if (currentMomo == null) {
						currentMomo = new momo(thisLorratecApplication.getProfile().getLogin(), null, destProfile.getIp(), destProfile.getPort(), destProfile.getLogin());
					}

					result = recvVect.performRemotely(mLorratecSQL, remoteServer, rcvArray, currentMomo, destProfile);

					// Leaves the loop on success, with result taken from performRemotely.
					break;
				} catch (ConnectException | NoSuchObjectException | UnmarshalException | MarshalException e) {
					// All four exception types extend RemoteException, so a rethrow here is caught
					// by the outer RemoteException clause, logged, and the method returns false.
					if (retried)
						throw e;

					// let's retry
					retried = true;
					currentMomo = null;
				} catch (RemoteException e) {
					boolean impossibleToFindSessionKey = false;

					// The session-key text is searched for two levels down, in the cause of the
					// cause.
					Throwable t = e.getCause();
					if (t != null && t.getCause() != null) {
						impossibleToFindSessionKey = t.getCause().toString().contains("Impossible to find the Key for the session");
					}

					// Retryable cases are a missing session key or a message mentioning a server
					// not running, no network connection or not enough space; any other
					// RemoteException is wrapped as non-retryable.
					if (impossibleToFindSessionKey || (StringUtils.isNotEmpty(e.getMessage()) && (e.getMessage().contains("probably not running") || e.getMessage().contains("No network connection") || e.getMessage().contains("not enough space")))) {

						if (impossibleToFindSessionKey) {
							LOGGER.debug("Impossible to find the key for the session, reset connection to generate a new key.");
							// Resets the connection before the session is dropped, so that a new
							// key gets generated.
							currentMomo.getClientSession().resetConnection();
						}

						if (retried)
							throw e;
						else {
							retried = true;
							currentMomo = null;
						}
					} else {
						LOGGER.error("routingDM.executeReceiverVector : unable to process and not retryable.", e);
						// Logged with its stack trace and wrapped, keeping the original message
						// and cause.
						throw new momo.momoNonRetryableException(e.getMessage(), e);
					}
				}
			} while (true);
		} catch (NoDBconnectionException | momo.momoNetworkException e) {
			// Database and network failures are only logged; result stays false.
			System_Out_Display.addSaveError(e, "routingDM.executeReceiverVector (" + nickname + ", " + recvVect + ")");
		} catch (RemoteException e) {
			System_Out_Display.addSaveError("routingDM.executeReceiverVector (" + nickname + ", " + recvVect + "):" + e.toString());
		} catch (momo.momoException e) {
			// Other momo exceptions reach the caller unchanged.
			throw e;
		} catch (Throwable e) {
			// Any other throwable is logged, and false is returned.
			System_Out_Display.addSaveError(e, "routingDM.executeReceiverVector (" + nickname + ", " + recvVect + ")");
		}
		log("executeReceiverVector: result " + result + " for document " + recvVect.getName());
		return result;
	}

	/**
	 * Returns true if the class handles pAddress
	 * @param pAddress server address
	 * @return true if pAddress equals this manager's address, ignoring case
	 */
	@Override
	public boolean isAddressHandled(String pAddress) {
		// Lower-cases both sides before comparing; a null pAddress throws NullPointerException.
		return pAddress.toLowerCase().equals(address.toLowerCase());
	}

	@Override
	protected void addPopupMenuItems(JPopupMenu menu, TableModel model, int[] selectedRows) {
		super.addPopupMenuItems(menu, model, selectedRows);

		// Hold 1 hour
		// If we already held, it is 1 hour after last hold
		// Otherwise, 1 hour after now.
		final Calendar retryDate = (doNotRetryBefore != null ? (Calendar) doNotRetryBefore.clone() : Calendar.getInstance());
		// Example: a hold already set to 14:00 gives a 15:00 pause date, and no hold at 10:20
		// gives 11:20. The date is fixed when the menu is built, not when the item is clicked.
		retryDate.add(Calendar.HOUR, 1);
		JMenuItem holdMenuItem = new JMenuItem("Pause until " + util_2.getStringFromCalendar(retryDate, 0));
		menu.add(holdMenuItem);
		holdMenuItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				synchronized (this) {
					doNotRetryBefore = retryDate;
				}
			}
		});

		// Row actions are added only when at least one row is selected.
		if (selectedRows.length > 0) {
			menu.addSeparator();
			menu.add(new JMenuItem(new HighPriorityReceiverVectorAction(model, selectedRows)));
			menu.add(new JMenuItem(new LowPriorityReceiverVectorAction(model, selectedRows)));
			menu.add(new JMenuItem(new DeleteReceiverVectorAction(model, selectedRows)));
		}
	}
}
