/*
 * Publishes this object in the RMI registry under the name LorratecDNS and answers remote
 * DnsMessage requests. The port comes from the entity profile, so the constructor sets it before
 * registerRMIServer binds. execute dispatches each request by its runtime type; profile requests
 * resolve the entity by its address, turn its profile into a key/value map and return that inside
 * a DnsMessage.
 */
package lorratec.net;

import java.net.InetAddress;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.StubNotFoundException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Map;

import lorratec.db.EntityList;
import lorratec.db.EntityParam;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.interfaces.LorratecDNSInterface;
import lorratec.profile.entityProfile;
import lorratec.service.interfaces.ErrorDnsMessage;
import lorratec.service.interfaces.GetProfileDnsMessage;
import lorratec.util.System_Out_Display;

public class LorratecDNSServer extends UnicastRemoteObject implements LorratecDNSInterface {
  /**
   * Constructor
   * @throws RemoteException
   */
  public LorratecDNSServer() throws RemoteException {
    // A missing profile or a malformed port is only logged; port then keeps its initial 0, so
    // registerRMIServer skips binding.
    try {
      entityProfile prof = (entityProfile)thisLorratecApplication.getProfile();
      this.port = prof.getPort();
    } catch (NumberFormatException nfe) {
      System_Out_Display.addSaveError("Port used for DNS entity server are not well defined");
    } catch (NullPointerException npe) {
      System_Out_Display.addSaveError("Impossible to find entity profile -> No synchronization will be possible");
    }
  }

  /**
   * binding server within rmiregistry
   * @return true unless the binding failed
   */
  public boolean registerRMIServer() {
    try {
      // With port 0 nothing is bound, but the method still returns true.
      if (port > 0) {
        final String IP = InetAddress.getLocalHost().getHostAddress();
        final String url = "//" + IP + ":" + port + "/LorratecDNS";
        System_Out_Display.addSaveMsg("Binding LorratecDNS");
        Naming.bind(url, this);
      }
      return true;
    } catch (StubNotFoundException snfe) {
      System_Out_Display.addSaveError("You forgot to compile the stubs!");
      return false;
    } catch (Throwable t) {
      System_Out_Display.addSaveError(t, "Error in registry start");
      return false;
    }
  }

  private int port = 0;

  public String toString() {
    return "Lorratec DNS Server / Port listening : " + port;
  }

  /**
   * executing all  DnsMessage coming from RMI
   * @param msg DnsMessage
   * @return DnsMessage
   */
  public DnsMessage execute(DnsMessage msg) throws RemoteException {
    if (msg instanceof GetProfileDnsMessage) {
      return getProfile((GetProfileDnsMessage)msg);
    }

    // Requests of any other type get an empty DnsMessage, not an error.
    return new DnsMessage();
  }

  /**
   * returning profile params EncodedKey/Values
   * @param msg GetProfileDnsMessage
   * @return DnsMessage
   */
  private DnsMessage getProfile(GetProfileDnsMessage msg) {
    entityProfile profile = null;
    Map param;
    DnsMessage answer = new DnsMessage();

    if (msg == null || msg.getTmAddress() == null) {
      return new ErrorDnsMessage("Invalid empty argument");
    }

    try {
      EntityParam entity = EntityList.getEntityParams(msg.getTmAddress());
      param = null;

      /**we try to find profile for the argument entity*/
      if (entity != null && entity.getName() != null && !entity.getName().contains("basic info")) {
        profile = (entityProfile)entityProfile.getFromEntityParam(entity);

        if (profile != null) {
          param = profile.putToProperties();
        }
      }

      if (param == null || param.isEmpty()) {
        return new ErrorDnsMessage("Profile [" + msg.getTmAddress() + "] not found");
      }

      System_Out_Display.addSaveMsg("LorratecDNSServer: found profile " + profile);
      answer.addElement(param);
      return answer;
    } catch (Throwable t) {
      System_Out_Display.addSaveError(t, "LorratecDNSServer: impossible to get profile for [" + msg.getTmAddress() + "]");
      return new ErrorDnsMessage("Impossible to get profile for [" + msg.getTmAddress() + "] (" + t.toString() + "])");
    }
  }
}
