package lorratec.net;

import com.lorratec.log.factory.LoggerFactory;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.System_Out_Display;

/**
 * Specific RMISocketFactory class that apply a specific timeout on sockets given by a
 * given RMISocketFactory.
 */
public class TimeoutSocketFactory extends RMISocketFactory {

  /**
   * Lorratec logger
   */
  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

  /**
   * Internal boolean which is true if a socket timeout must be applied for the current thread.
   */
  private static ThreadLocal<Boolean> isTimeoutRequired = new ThreadLocal<Boolean>() {

    // Threads that never call setRequiredTimeout get no configured timeout, only the default.
    @Override
    protected Boolean initialValue() {
      return false;
    }
  };
  /**
   * Sockets created by the current thread on which a timeout was applied.
   */
private static ThreadLocal<List <Socket>> socketsWithTimeout = new ThreadLocal<List <Socket>>() {

    // Each thread keeps its own list, so setTimeoutOfThreadSockets only reaches sockets that
    // thread created.
    @Override    protected List <Socket> initialValue() {
      return new ArrayList <Socket> ();
    }

  };

  /**
   * Socket timeout in seconds for RMI requests that requires a timeout.
   */
  private static Integer socketTimeout = null;

  /**
   * RMISocketFactory which will give Socket instances for any potential RMI request.
   */
  private RMISocketFactory nextFactory;

  /**
   * Build a TimeoutSocketFactory using next socket factory.
   *
   * @param nextFactory RMISocketFactory used to create the sockets, or null
   *                    to create plain sockets.
   */
  public TimeoutSocketFactory(RMISocketFactory nextFactory) {
    this.nextFactory = nextFactory;
  }

  /* (non-Javadoc)
   * @see java.rmi.server.RMISocketFactory#createServerSocket(int)
   */
  @Override
  public ServerSocket createServerSocket(int port) throws IOException {
    ServerSocket result = null;
    if (nextFactory != null) {
      result = nextFactory.createServerSocket(port);
    } else {
      result = new ServerSocket(port);
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Socket createSocket(String host, int port) throws IOException {
    Socket result = null;
    if (nextFactory != null) {
      result = nextFactory.createSocket(host, port);
    } else {
      result = new Socket(host, port);
    }

    // Apply the configured timeout if the timeout thread local variable is enabled,
    // otherwise the default one.
    try {
      boolean mustApplyTimeOut = isTimeoutRequired.get().booleanValue();
      int timeout = getSocketTimeout();
      int appliedTimeout = -1;

      if (result != null) {
        // The property is in seconds and setSoTimeout takes milliseconds, e.g. 30 becomes 30000.
        if (mustApplyTimeOut && timeout >= 0) {
          appliedTimeout = timeout * 1000;
        } else {
          // Default timeout of 15 minutes.
          appliedTimeout = 15 * 60000;
        }

        // When rmiSocketTimeout is undefined (-1), the socket keeps the default settings and is
        // not tracked, even if a timeout was requested.
        if (timeout >= 0) {
          // Disable lingering.
          result.setSoLinger(false, 0);
          // We apply timeout
          result.setSoTimeout(appliedTimeout);

          // We memorize that we have to change the timeout for the 
          // lifetime of this socket.
          socketsWithTimeout.get().add(result);
        }
      }
    }
    catch (Throwable e) {
      // A failure while setting options is only logged; the socket is still returned.
      System_Out_Display.addSaveError(e);
    }

    // We return the created and constructed socket.
    return result;
  }

  /**
   * Reads once the rmiSocketTimeout property, given in seconds.
   *
   * @return socketTimeout The socket timeout in seconds, -1 if not defined.
   */
  public static int getSocketTimeout() {
    // Read once and cached; later property changes are ignored.
    if (socketTimeout == null) {
      // Set before reading the property so a failing read still leaves -1 cached.
      socketTimeout = -1;
      socketTimeout = thisLorratecApplication.getIntProperty("rmiSocketTimeout", -1);
      System_Out_Display.addSaveMsg("TimeoutSocketFactory: Use socket timeout (in seconds): " + socketTimeout);
    }
    return socketTimeout;
  }

  /**
   * Define if we establish a new timeout on the next sockets created
   * by the current thread.
   *
   * @param isRequired isRequired.
   */
  public static void setRequiredTimeout(boolean isRequired) {
    if (LOGGER.isDebugEnabled()) {
      // Only display in debug mode since the context of use will be intensive
      System_Out_Display.addSaveMsg("TimeoutSocketFactory: require socket timeout:" + isRequired);
    }

    isTimeoutRequired.set(isRequired);
  }

  /**
   * Sets a new timeout on each socket with a timeout created by the
   * current thread. Closed or failing sockets are forgotten.
   *
   * @param newSocketTimeout The new socket timeout in milliseconds.
   */
  public static void setTimeoutOfThreadSockets(int newSocketTimeout) {
    List <Socket> sockets = socketsWithTimeout.get(); // Get some socket already used
    List <Socket> sockets2Suppress = new ArrayList <Socket> ();
    // Removal is deferred to the end because removing while iterating would throw
    // ConcurrentModificationException.
    for (Socket eltSocket : sockets) {
      // We change timeout of these sockets for this new value.
      try {
        if (eltSocket.isClosed()) {
          // If the socket is closed, then it can never be reused. It should
          // not exist in the corresponding set.
          sockets2Suppress.add(eltSocket);
        } else {
          // Socket still active can be reused. We change their socket
          // timeout for the new requested timeout.
          eltSocket.setSoTimeout(newSocketTimeout);

          if (LOGGER.isDebugEnabled()) {
            // Only display in debug mode since the context of use will be intensive
            System_Out_Display.addSaveMsg("TimeoutSocketFactory: new timeout on socket (" + newSocketTimeout / 1000
                               + ")" + eltSocket.getInetAddress() + ":" + eltSocket.getPort());
          }
        }
      }
      catch (Throwable e) {
        // Something went wrong from this socket, we remove it from this thread.
        sockets2Suppress.add(eltSocket);
      }
    }

    // We suppress not anymore used sockets.
    sockets.removeAll(sockets2Suppress);
  }

}
