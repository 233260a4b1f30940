package telvetro.vtk.interfaces.lorratec;

import java.rmi.RemoteException;

public interface VtkProcessingServer {
	/**
	 * allow to create reflectively a new Filter or a new VoxelDataSource
	 * object
	 * 
	 * @param clasz class to instantiate
	 * @return 
	 * @throws RemoteException
	 */
	Object newInstance(final Class<?> clasz) throws RemoteException;

	/**
	 * Get a lock instance on server side
	 * 
	 * @return
	 */
	Object getLock();


	/**
	 * Does the server have enough memory
	 * @return
	 * @throws RemoteException
	 */
	Boolean hasEnoughMemory(int[] dimensionsToProcess, int dataSize) throws RemoteException;
}
