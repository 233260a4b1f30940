/*
 * Builds watchdog status events from the connections currently listed by MomoRmiImplOnlineInfo.
 * Only connections whose client entity is "tmrhe" in any letter case are kept. For each one, the
 * host name and site name are resolved with fallbacks. The result is an Event coded
 * ENTITY_UPDATE_INFOS that carries the version and OS details. A failure on one connection is
 * caught and logged, so the rest are still processed.
 */
package lorratec.watchdog;

import com.lorratec.core.EntityIdentity;
import com.lorratec.watchdog.client.PeriodicWatchdogNotification;
import com.lorratec.watchdog.model.Event;
import com.lorratec.watchdog.model.EventCode;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import lorratec.generic.thisLorratecApplication;
import lorratec.net.ConnectionInfo;
import lorratec.service.MomoRmiImplOnlineInfo;

public class IncomingConnectionsNotification extends PeriodicWatchdogNotification {

  public IncomingConnectionsNotification() {
    // Passes a five-minute Duration to the periodic base class along with the name and
    // description.
    super("IncomingConnection", Duration.ofMinutes(5L), "List the incoming connections"); //$NON-NLS-1$
  }

  @Override
  protected List<com.lorratec.watchdog.model.Event> generateEvents() {
    List<com.lorratec.watchdog.model.Event> events = new ArrayList<>();
    // The registry may hand back null; the check below turns null and empty alike into an empty
    // result list.
    Collection<ConnectionInfo> infos = MomoRmiImplOnlineInfo.getInstance().getInfos();
    if ((infos != null) && !infos.isEmpty()) {
      for (ConnectionInfo connection : infos) {
        try {
          // The null checks come first because getClientEntity() on a null connection, or
          // equalsIgnoreCase on a null entity, would throw.
          if ((connection != null) && (connection.getClientEntity() != null) && connection.getClientEntity().equalsIgnoreCase("tmrhe")) { //$NON-NLS-1$
            String hostname = connection.getHostName();
            // Fallback order is the reported host name, then a lookup of the address lowercased,
            // then "UNKNOWN". For example, an empty name with an address that resolves to
            // "WS01.lan" gives "ws01.lan".
            if (StringUtils.isEmpty(hostname)) {
              InetAddress address = connection.getAddress();
              if (address != null) {
                hostname = address.getHostName().toLowerCase();
              } else {
                hostname = "UNKNOWN"; //$NON-NLS-1$
              }
            }
            String siteName = connection.getSiteName();
            if (StringUtils.isEmpty(siteName)) {
              // An empty per-connection site falls back to this application's own site name.
              siteName = thisLorratecApplication.getSiteName();
            }

            Event event = new Event();
            // The id combines site, client entity and host, so the same client on two hosts yields
            // two distinct entities.
            event.setEntityId(new EntityIdentity(siteName, connection.getClientEntity(), hostname).toString());
            event.setHostname(hostname);
            // Reads, for example, "tmrhe on ws01.lan".
            event.setEntityName(connection.getClientEntity() + " on " + hostname); //$NON-NLS-1$
            event.setEventCode(EventCode.ENTITY_UPDATE_INFOS.getCodeString());
            event.setDescription("Entity infos update"); //$NON-NLS-1$
            event.setVersion(connection.getJarVersion());
            event.setOsArch(connection.getOsArch());
            event.setOsName(connection.getOsName());
            events.add(event);
            if (LOGGER.isTraceEnabled()) {
              LOGGER.trace("Watchdog IncomingConnectionsNotification - TMRHE found: " + event.getEntity().getEntityId()); //$NON-NLS-1$
            }
          } else {
            if (LOGGER.isTraceEnabled()) {
              LOGGER.trace("Watchdog IncomingConnectionsNotification - Entity discarded:" + connection); //$NON-NLS-1$
            }
          }
        } catch (Throwable t) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.trace("Watchdog IncomingConnectionsNotification - Entity in error:" + connection, t); //$NON-NLS-1$
          }
        }
      }
    }
    // Never null; it is empty when no matching connection exists.
    return events;
  }
}
