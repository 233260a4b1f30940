package lorratec.net;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.rmi.server.RMISocketFactory;

import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.runtime.ExitCode;
import lorratec.startup.ExitDoor;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;

/**
 * RMISocketFactory creating plain sockets
 */
public class VanillaSocketFactory extends RMISocketFactory {
  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

  /**
   * Static, so at most one report and exit happen per JVM.
   */
  private static boolean bindExceptionReported = false;
  private static Integer portToCheckForExistance = null;
  public VanillaSocketFactory() {}

  /**
   * creating a plain client socket
   * @param host String
   * @param port int
   * @return Socket
   * @throws IOException
   * @see TimeoutSocketFactory
   */
  public Socket createSocket(String host, int port) throws IOException {
    return new Socket(host, port);
  }

  /**
   * initializing serverSocket - socket acting as RMI server
   * @param port int
   * @return ServerSocket
   * @throws IOException
   */
  public ServerSocket createServerSocket(int port) throws IOException {
    ServerSocket ss = null;
    try {
      // A port already in use raises BindException, which is a SocketException.
      ss = new ServerSocket(port);
    } catch (SocketException bindException) {
      if (!bindExceptionReported) { // report bind exception only once
        // Only the port registered through exitIfPortAlreadyBound ends the process; clashes on any
        // other port are logged and rethrown.
        if ((portToCheckForExistance != null) && (portToCheckForExistance.intValue() == port)) {
          // Set before exit so that further bind failures during shutdown only log to the error
          // channel.
          bindExceptionReported = true;
          exit(bindException, port);
        } else {
          System_Out_Display.addSaveMsg(bindException, "BindException : Another instance is already running (port " + port + "), but this is not a problem.");
        }
      } else {
        // if already reported, log only on error channel
        System_Out_Display.addSaveError(bindException, "BindException : Another instance is already running (port " + port + "). This is a problem but it has already been reported, and the application should exit soon.");
      }
      throw bindException;
    } catch (Throwable t) {
      // Other failures are logged and rethrown as IOException.
      System_Out_Display.addSaveError(t, "VanillaSocketFactory.createServerSocket: vanillaSocketFactory Error " + port + " " + t.toString());
      if (t instanceof IOException) {
        throw (IOException) t;
      }
      throw new IOException(t.toString(), t);
    }
    return ss;
  }
  /**
   * Sometimes we want to prevent two instances of certain applications running.
   * One solution is to check if the application can bind an RMI port.
   * @param port int
   */
  public static void exitIfPortAlreadyBound(int port) {
    // Must be called before the server socket is created on that port, or the bind failure is only
    // logged and rethrown.
    portToCheckForExistance = new Integer(port);
  }

  /**
   * method exit: reports that another instance is running and exits
   * @param bindException Throwable
   */
  public static void exit(Throwable bindException, int port) {
    String message = "BindException : Another instance is already running (port " + port + ")."
                     + " This entity cannot run twice on the same machine. Exiting...";
    // Under the watchdog the failure is reported as a failed task keyed by the port; otherwise it
    // goes out as an emergency message.
    if (WatchdogManager.getInstance().isEnabled()) {
      LOGGER.error(message, bindException);
      WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(),
                                             "system_check",
                                             Integer.toString(port),
                                             message, bindException);

    } else {
      System_Out_Display.addEmergency(bindException, message);
    }
    // The dialog is shown before exiting, so the user sees why the application stopped.
    LorratecDialog.timeOutDialog(thisLorratecApplication.getApplicationName() + ": Another instance is already running.");
    ExitDoor.exit(ExitCode.VANILLASOCKET_ALREADY_RUNNING.getExitCode(), VanillaSocketFactory.class.getName(), null, "Another instance is already running");
  }
}
