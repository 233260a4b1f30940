package lorratec.entity.tmpTool;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

import lorratec.db.Doctor;
import lorratec.db.basicElHeader;
import lorratec.entity.tmp.MediaAuditInfo;
import lorratec.entity.tmp.QueueManagerInterface;
import lorratec.generic.AnonymousInfo;
import lorratec.net.interfaces.IFileTransferService;

/**<p>
 * Remote interface to the tmpTool. Use this interface to advertise
 * a remote instance, so that it can be covered by the higher-level
 * abstractions.</p>
 */
public interface TMPToolInterface
  extends Remote {

  /**
   * Adds a listener to receive status updates from this tool.
   *
   * @param listener the listener object to add.
   */
  public void addListener(QueueManagerInterface listener)
    throws RemoteException;
  
  /**
   * Sets a named property on the remote tool; as with every method here, a transport failure
   * surfaces as RemoteException.
   */
  public void setProperty(String name, String value)
  throws RemoteException;

  /**
   * Should be passed the same listener given to addListener so updates stop.
   */
  public void removeListener(QueueManagerInterface listener)
    throws RemoteException;

  /**
   * Gets the state of the tool's thread.
   *
   * @return the thread state.
   */
  
  public int getThreadState()
    throws RemoteException;
  
  /**
   * Sends frames to the printer identified by printerID, repeated for the given copies count, with
   * retries allowed up to numRetries. The returned Vector's contents are defined by the
   * implementation.
   */
  public Vector printMedia(String sessionId, String elementId, Doctor worklistItem,
    int copies, String origTitle, String paperType, String printerID, Vector frames,
    AnonymousInfo info, MediaAuditInfo _auditInfo, int numRetries)
    throws RemoteException;

  /**
   * fileHandle identifies file data that has already been staged for transfer. The boolean reports
   * whether the tool accepted the element.
   */
  public boolean transferElement(String mediaId, basicElHeader _header, String anonymousString, long fileHandle)
    throws RemoteException;

  public boolean removeElement(String elementId, String mediaId)
    throws RemoteException;
  
  /**
   * Remote callers use this service to move coded file data to the tool.
   */
  public IFileTransferService getCodedVersionFileTransferService() throws RemoteException;
  
  public void abortMedia(String elementId, String mediaId)
	    throws RemoteException;

  /**
   * This lets a client detect a restarted tool and register its listeners again.
   */
  public boolean hasRebooted()throws RemoteException;
}
