/*
 * Singleton that supplies one VTK processing server per call, trying a remote RMI server, then a
 * local RMI server, then an inline instance. A property value starting with "remote:" enables the
 * remote server. "local", or no value, enables the local one, except on Mac OS X or a 64-bit JVM.
 * Both stubs are built once and reconnected on each request. The inline server is created once by
 * reflection and reused; if it cannot be created, an IllegalStateException is thrown.
 */
package telvetro.vtk;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.rmi.RemoteException;

import org.slf4j.Logger;

import lorratec.entity.tms.remoteService.RemoteServiceServerManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.dicomStudy;
import lorratec.util.LorratecProperties;

import telvetro.vtk.interfaces.lorratec.VtkProcessingServer;
import telvetro.vtk.interfaces.vtkFileOutputWindowInterface;
import telvetro.vtk.rmi.VtkServerLocalConnectionStrategy;
import telvetro.vtk.rmi.VtkServerRemoteConnectionStrategy;
import telvetro.vtk.rmi.vtkProcessingServerRemoteStub;

public class VtkProcessingServerManager
{
  private static final Logger  MPR_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MPR);

  public static Object         lock       = new Object();
  private static VtkProcessingServerManager     instance   = new VtkProcessingServerManager();

  public static VtkProcessingServerManager getInstance()
  {
    return instance;
  }

  private vtkProcessingServerRemoteStub localProcessingServer          = null;
  private vtkProcessingServerRemoteStub remoteProcessingServer         = null;
  private VtkProcessingServer           inlineProcessingServer         = null;


  private VtkProcessingServerManager()
  {
  }

  /**
   * Synchronized so concurrent callers cannot build duplicate stubs or inline instances. A failing
   * remote or local connection returns null and falls through to the next option.
   */
  public synchronized VtkProcessingServer getProcessingServer( dicomStudy study )
  {
    VtkProcessingServer remoteProcessingServer = getRemoteProcessingServer();
    if ( remoteProcessingServer != null )
    {
      MPR_LOGGER.info("VtkProcessingServerManager: using remote processing server");
      return remoteProcessingServer;
    }

    VtkProcessingServer localProcessingServer = getLocalProcessingServer();
    if ( localProcessingServer != null )
    {
      MPR_LOGGER.info("VtkProcessingServerManager: using local processing server");
      return localProcessingServer;
    }

    if ( inlineProcessingServer == null )
    {
      try
      {
        MPR_LOGGER.info("VtkProcessingServerManager: creating inline processing server");

        // the VTK library path is passed with forward slashes
        System.setProperty("lorratec.vtk.dir", thisLorratecApplication.getMandatoryProperty("localVtkLibrary").replace("\\", "/"));
        // Loaded by name so the inline class is needed only at runtime. The VTK directory property
        // is set just before; any load failure is logged and ends in the exception below.
        Class<?> forName = Class.forName("telvetro.vtk.implementations.lorratec.inline.VtkProcessingServerInline");
        inlineProcessingServer = (VtkProcessingServer) forName.newInstance();
        redirectVtkLogs( inlineProcessingServer );

      }
      catch ( ClassNotFoundException | InstantiationException | IllegalAccessException | LorratecProperties.NoSuchPropertyException e )
      {
        MPR_LOGGER.error("VtkProcessingServerManager.getProcessingServer: " + e.getMessage(), e );
      }
    }

    if ( inlineProcessingServer == null )
    {
      throw new IllegalStateException("Impossible to find vtkProcessingServerInline class.");
    }
    MPR_LOGGER.info("VtkProcessingServerManager: using inline processing server");
    return inlineProcessingServer;
  }

  public static String getProcessingServerPropertyValue()
  {
    // Falls back to "local" when the property is absent.
    return thisLorratecApplication.getProperties("vtkProcessingServer", "local");
  }

  private synchronized VtkProcessingServer getLocalProcessingServer()
  {
    // no local server on Mac OS X or on a 64 bit JVM
    if ( thisLorratecApplication.isMacOsX() || "64".equals(System.getProperty("sun.arch.data.model")))
    {
      return null;

    }

    // Any other value, including a "remote:" one, disables the local server.
    if ( !"local".equals(getProcessingServerPropertyValue() ))
    {
      return null;
    }

    try
    {
      // The stub is built once but connect runs on every request. Any exception yields null so the
      // caller can fall back to the inline server.
      if ( this.localProcessingServer == null )
      {
        RemoteServiceServerManager.installSocketFactories();
        this.localProcessingServer = new vtkProcessingServerRemoteStub( 
            new VtkServerLocalConnectionStrategy());
      }
      this.localProcessingServer.connect();
      // Log redirection is applied to the local and inline servers but not to the remote one.
      redirectVtkLogs( this.localProcessingServer );
      return this.localProcessingServer;

    }
    catch ( Exception e )
    {
      MPR_LOGGER.error("Failed to start the local vtkProcessingServer.", e );
      return null;
    }
  }

  private synchronized VtkProcessingServer getRemoteProcessingServer()
  {
    String processingServerPropertyValue = getProcessingServerPropertyValue();
    // The whole property value, prefix included, goes to the connection strategy.
    if ( processingServerPropertyValue == null || !processingServerPropertyValue.startsWith("remote:"))
    {
      return null; // Not a remote server
    }

    try
    {
      if ( this.remoteProcessingServer == null )
      {
        RemoteServiceServerManager.installSocketFactories();
        this.remoteProcessingServer = new vtkProcessingServerRemoteStub(
            new VtkServerRemoteConnectionStrategy(processingServerPropertyValue));
      }
      this.remoteProcessingServer.connect();
      return this.remoteProcessingServer;
    }
    catch ( Exception e )
    {
      MPR_LOGGER.error("Failed to start the remote vtkProcessingServer, useing local server", e );
      return null;
    }
  }
  
  
  /**
   * Creates a VTK file output window through the given server and makes it the global output
   * instance. It then logs its Print text at debug level; a RemoteException is only logged.
   */
  public static void redirectVtkLogs( VtkProcessingServer processingServer )
  {
    // no log redirection on a read-only file system
    if ( !thisLorratecApplication.isReadOnlyFileSystem())
    {
      try
      {
        vtkFileOutputWindowInterface fileoutPutWindow = (vtkFileOutputWindowInterface)processingServer
            .newInstance(vtkFileOutputWindowInterface.class);
        fileoutPutWindow.SetInstance( fileoutPutWindow);
        MPR_LOGGER.debug(fileoutPutWindow.Print());
      }
      catch ( RemoteException e )
      {
        MPR_LOGGER.error(e.getMessage(), e );        
      }
    }
  }
}
