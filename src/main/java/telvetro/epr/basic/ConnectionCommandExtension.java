/*
 * Runs external commands set up in connectionCommand.lorratec.cfg each time a client session opens
 * or closes. loadExtension reads the file into this instance's own properties and then subscribes
 * to the session event producer, and finish unsubscribes. Each open or close event is mapped to a
 * fixed group of four property keys, which are handed to the command launcher together with the
 * session.
 */
package telvetro.epr.basic;

import java.io.IOException;
import java.util.Map;

import lorratec.extension.Extension;
import lorratec.extention.CommandUtilities;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ClientSession;
import lorratec.net.ClientSessionManager;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecProperties;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.properties.PropertiesObjects;

public class ConnectionCommandExtension implements Extension, IEventListener {

  private String index;
  /**
   * Filled only by loadProperties. If that load fails it stays empty, but the listener is still
   * registered and the launcher is then given the empty object.
   */
  private LorratecProperties properties = new LorratecProperties();

  public ConnectionCommandExtension() {
    super();
  }

  public Object execute(Object arg) {
    return null;
  }

  public boolean finish() {
    ClientSessionManager.getEventProducer().removeEventListener(this);
    return true;
  }

  public String getIndex() {
    return index;
  }

  public boolean init(String[] arguments) {
    return true;
  }

  public boolean loadExtension(Map<String, String> propP) {
    loadProperties();
    // Properties are loaded before subscribing, so the first session event already sees the
    // configuration.
    ClientSessionManager.getEventProducer().addEventListener(this);
    return true;
  }

  public boolean setIndex(String i) {
    index = i;
    return true;
  }

  public void eventReceived(Event event)
  {
    // Any other event type is ignored.
    if (event instanceof ClientSessionManager.SessionOpenEvent) {
      onSessionOpen(((ClientSessionManager.SessionOpenEvent)event).getSession());
    }
    else if (event instanceof ClientSessionManager.SessionClosedEvent) {
      onSessionClosed(((ClientSessionManager.SessionClosedEvent)event).getSession());
    }
  }

  private void onSessionOpen(ClientSession session) {
    notify(session, "openThirdPartySoftware", "openThirdPartyUrl", "openSaveCommandTo", "openOkExitCode");
  }

  private void onSessionClosed(ClientSession session) {
    notify(session, "closeThirdPartySoftware", "closeThirdPartyUrl", "closeSaveCommandTo", "closeOkExitCode");
  }

  /**
   * The four string arguments are property names, not values: an opening uses the "open..." keys
   * and a closing uses the "close..." keys.
   */
  private void notify(ClientSession session, String softwareProp, String urlProp, String saveToProp, String exitCodeProp) {

    PropertiesObjects objs = new PropertiesObjects();
    // The same session is stored under both the empty key and the "session" key.
    objs.put("", session);
    objs.put("session", session);
    try {
      CommandUtilities.launchApplication(objs, properties, softwareProp, urlProp, saveToProp, exitCodeProp);
    }
    catch (IOException e) {
      System_Out_Display.addSaveError("ConnectionCommandExtension.notify: " + e);
    }
  }

  private void loadProperties(){
    try {
      thisLorratecApplication.includeThisFile("connectionCommand.lorratec.cfg", thisLorratecApplication.getProperties("localCfgPath"), true, properties);
    }
    catch (Exception e) {
      System_Out_Display.addSaveError("ConnectionCommandExtension.loadProperties: impossible to load property file for connectionCommand.lorratec.cfg " + e.toString());
    }
  }
}
