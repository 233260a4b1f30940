package telvetro.om.image.mpr;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import telvetro.vtk.interfaces.ObserverRemoteInterface;

/**
 * Class used to make classes observers of a vtkObjet
 *
 */
public abstract class VtkAbstractRemoteObserver extends UnicastRemoteObject implements ObserverRemoteInterface {

    protected VtkAbstractRemoteObserver() throws RemoteException {
        super();
    }

}
