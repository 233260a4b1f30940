package telvetro.vtk;

import java.lang.reflect.InvocationTargetException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Operations a VTK processing server exposes to clients over RMI.
 */
public interface VtkProcessingServerRemoteInterface extends Remote
{

  /** Create a new instance of a VTK object */
  Object newInstance( String className ) throws RemoteException;

  /** Delete the corresponding instance in the server */
  void delete( vtkObjectIdentification id ) throws RemoteException;

  /** Invoke the named method of the identified instance on the remote server,
   *  with the given argument types and arguments.
   */
  Object invoke(vtkObjectIdentification id, String functionName, String[] argTypes, Object[] args) 
     throws RemoteException, ClassNotFoundException, NoSuchMethodException, 
     IllegalArgumentException, IllegalAccessException, InvocationTargetException;
  
  /** Request a garbage collection on the server.
   */
  void doGC() throws RemoteException;
  
  /** Ask the server to quit.
   */
  void quit() throws RemoteException;
  
  /** Check the server status.
   */
  boolean isAlive() throws RemoteException;

}
