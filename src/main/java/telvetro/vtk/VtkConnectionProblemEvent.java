/*
 * Event that wraps a VTK connection RemoteException and logs its message as soon as it is
 * constructed.
 */
package telvetro.vtk;

import java.rmi.RemoteException;

import lorratec.util.System_Out_Display;
import lorratec.util.event.Event;

public class VtkConnectionProblemEvent extends Event
{
  private final RemoteException exception;
  
  public VtkConnectionProblemEvent( Object source, RemoteException e )
  {
    super( source );
    System_Out_Display.addSaveError( "VtkConnectionProblem:" + e.getMessage() );
    this.exception = e;
  }
  
  public RemoteException getException()
  {
    return exception;
  }
}
