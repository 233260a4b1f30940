package lorratec.entity.tmaa;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;

import lorratec.net.Message;
import lorratec.worklist.WkObject;

/**
 * Remote interface; every method may fail with RemoteException when the call crosses RMI, and
 * every argument and result must be serializable.
 */
public interface FilterInterface extends Remote {
	// Interface methods used by the Lorratec Management server for the filter

	public Vector getTreatmentFilterList() throws RemoteException;

	/**
	 * Raw Vector returns carry no element type; callers cast the elements themselves.
	 */
	public Vector getTreatmentOfFilterList() throws RemoteException;

	// To get the list of the filter instances that are ready to be sent
	public Vector getReadyFilterList() throws RemoteException;

	// To get the list of the filter instances that have been sent
	public Vector getSentFilterList() throws RemoteException;

	// To load changes (status, description, ...)
	public boolean notifyChanges(Vector treatmentModified, Vector readyModified) throws RemoteException;

	// Remove a filter instance ( just the source or both the source and the copy
	// if swap )
	public boolean removeFilter(FilterInstance source, FilterInstance copy) throws RemoteException;

	// Find a worklist entry that match the specified filter instance (worklist for
	// the same patient, and
	// same procedure)
	public Vector findNearlyMatchingWkObjects(FilterInstance filterInstance, boolean forceQuery)
			throws RemoteException;

	// Find a worklist entry that match the specified worklist entry (worklist for
	// the same patient, and
	// same procedure)
	public Vector findNearlyMatchingWkObjects(WkObject wkObject, boolean forceQuery)
			throws RemoteException;

	/**
	 * <p>
	 * Load minimal thumbnails for filter instances. (Will not retrieve thumbnails
	 * if they are already set or if none file nor directory is associated to the
	 * filter instance).
	 * </p>
	 *
	 * @param listOfFilterInstances The list of FilterInstance, usually to read with
	 *                              TMS.
	 * @return The corresponding list for the filter instances, with the thumbnails
	 *         only for the filters instance that have one and maybe available
	 *         in the system.
	 * @throws RemoteException If any RMI error occurs.
	 */
	public List<ImageIcon> retrieveThumbnailsFromFilterInstances(List<FilterInstance> listOfFilterInstances)
			throws RemoteException;

	// Associate the specified worklist entry to the specified filter instance
	public boolean associateWorklist(WkObject wkEntry, FilterInstance filterInstance) throws RemoteException;

	/**
	 * Applies the same user list to every filter instance in the vector.
	 */
	public void addRecipients(String[] userList, Vector filterInstanceList) throws RemoteException;

	public void removeRecipients(String[] userList, FilterInstance filterInstance) throws RemoteException;

	/**
	 * Applies one priority to every filter instance in the vector.
	 */
	public void changePriority(FilterPriority priority, Vector filterInstanceList) throws RemoteException;

	/**
	 * Has no effect beyond completing, so a successful return proves the remote object is
	 * reachable.
	 */
	public void ping() throws RemoteException;

	/**
	 *
	 * <p>
	 * Accept an object, possibly a {@link Message} that can include another Message object, and
	 * return the result wrapped into a message.
	 *
	 * </p>
	 *
	 * @param msg The object that contains informations about object
	 *            to retrieve or object to change in the existing data.
	 * @return The object as in {@link Message} format.
	 */
	public Message execute(Object msg) throws Exception;
}
