/*
 * An RMI remote object that binds itself in the registry under a URL built from this application's
 * profile login, and passes every remote call to the tmpTool it wraps. register and unregister
 * turn any failure, such as a name that is already bound or not bound, into PublisherException.
 * printMedia is the one method that changes an argument before passing it on.
 */
package lorratec.entity.tmpTool;

import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Vector;

import lorratec.db.Doctor;
import lorratec.db.basicElHeader;
import lorratec.entity.tmp.MediaAuditInfo;
import lorratec.entity.tmp.QueueManagerInterface;
import lorratec.generic.AnonymousInfo;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.interfaces.IFileTransferService;
import lorratec.profile.entityProfile;
import lorratec.util.System_Out_Display;

/**
 * Remote entry point of tmpTool: bound in the RMI registry, it forwards
 * the calls it receives to the tool.
 */

public class tmpToolSessionStarter extends UnicastRemoteObject implements TMPToolInterface
{
  tmpTool tool;
  /**
   * The UnicastRemoteObject superclass constructor exports the object, which is why this
   * constructor can throw RemoteException.
   */
  tmpToolSessionStarter( tmpTool tool ) throws RemoteException 
  {
    this.tool = tool;
  }
  
  protected String getObjectUrl()
  {
    // The profile is found by the application name, and its login is the name used in the registry
    // URL.
    entityProfile prof = entityProfile.findProfile(thisLorratecApplication.getName());
    String url = thisLorratecApplication.buildRegistryUrl(prof.getLogin());
    return url;
  }
  void register() throws PublisherException, RemoteException
  {
    try
    {
      String url = getObjectUrl();
      System_Out_Display.addSaveMsg("tmpToolSessionStarter.register: registering with URL \"" + url + "\"");
      // bind fails with AlreadyBoundException when the name is taken; rebind is not used, so an
      // earlier binding left under the same URL makes registration fail.
      Naming.bind(url, this);
    }
    catch (Throwable t)
    {
      throw new PublisherException("tmpToolSessionStarter.register", t);
    }
  }
  void unregister() throws PublisherException
  {
    try
    {
      String url = getObjectUrl();
      System_Out_Display.addSaveMsg("tmpToolSessionStarter.unregister: unregistering with URL \"" + url + "\"");
      // unbind fails with NotBoundException when nothing is bound under the URL.
      Naming.unbind(url);
    }
    catch (Throwable t)
    {
      throw new PublisherException("tmpToolSessionStarter.unregister", t);
    }
  }
  

  public void	addListener( QueueManagerInterface queueInterface ) throws RemoteException
  {
    tool.addListener( queueInterface );
  }
  public void	removeListener( QueueManagerInterface queueInterface ) throws RemoteException
  {
    tool.removeListener( queueInterface );
  }
  public int getThreadState() throws RemoteException
  {
    return tool.getThreadState();
  }
  public Vector printMedia( String publisherName, String mediaID,
      Doctor referring,
      int nbCopies, String layoutName, String mediaName, String language,
      Vector elementIDs, AnonymousInfo anonymizationInfo, MediaAuditInfo auditInfo, int queue) throws RemoteException
  {
    // Anonymization info is passed on only when it asks to remove all non-anonymous information;
    // any other instance becomes null, so the tool receives either null or an info that requires
    // full removal.
    if (anonymizationInfo != null && !anonymizationInfo.mustRemoveAllNonAnonymousInfo())
    {
      anonymizationInfo = null;
    }
    // All other arguments, including queue and nbCopies, are passed on unchanged, and the tool's
    // result Vector is returned as is.
    return tool.printMedia( publisherName, mediaID, referring, nbCopies, layoutName, mediaName, language, elementIDs, anonymizationInfo, auditInfo, queue);
  }
  public boolean hasRebooted() throws RemoteException
  {
    return tool.hasRebooted();
  }
  public boolean transferElement( String mediaID, basicElHeader header, String url, long fileSize )throws RemoteException
  {
    return tool.transferElement( mediaID, header, url, fileSize );
  }
  public boolean removeElement( String mediaID, String elId ) throws RemoteException
  {
    return tool.removeElement( mediaID, elId );
  }
  public IFileTransferService getCodedVersionFileTransferService() throws RemoteException
  {
  return tool.getCodedVersionFileTransferService();
  }
  public void abortMedia( String mediaID, String reason ) throws RemoteException
  {
    tool.abortMedia(mediaID, reason);
  }
  public void setProperty( String propertyName, String propertyValue ) throws RemoteException
  {
    tool.setProperty(propertyName, propertyValue);
  }
}
