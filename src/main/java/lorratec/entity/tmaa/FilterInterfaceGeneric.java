package lorratec.entity.tmaa;

import java.rmi.Remote;
import java.rmi.RemoteException;

import lorratec.entity.tmaa.message.TmaaMessage;
import lorratec.entity.tmaa.message.UnknownMessageException;

/**
 * <p>
 * The generic interface of a filter.
 * </p>
 * <p>
 * This interface is a replacement for the old method {@link FilterInterface#execute(Object)} that used a Message as basic
 * communication object.
 *
 */
public interface FilterInterfaceGeneric extends Remote {
	/**
	 * <p>
	 * Accept a TmaaMessage {@code msg} and returns the result which is a TmaaMessage.
	 *
	 * @param msg The message that contains the data to process the business logic and result into a TmaaMessage.
	 * @return A new TmaaMessage object created with the result of the business logic of the filter.
	 * @throws RemoteException If an RMI exception occurs
	 * @throws UnknownMessageException If the input message cannot be processed by the business logic.
	 *
	 */
	TmaaMessage execute(TmaaMessage msg) throws RemoteException, UnknownMessageException;
}
