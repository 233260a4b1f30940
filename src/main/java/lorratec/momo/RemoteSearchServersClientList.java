/*
 * Fetches the remote search servers reported by the connected server and converts between server
 * selections and the comma-separated selected-servers property. The remote list is requested
 * through momo.sendMessage and cached. getRemoteSearchServersWithConnectedServer puts the
 * currently connected server in front of that list, and this combined list is what building the
 * property value and finding unknown names rely on. A stored value is "all" or empty for every
 * server, "none" for no server, or a list of logins. Logins that match no known server are written
 * back when the property is rebuilt.
 */
package lorratec.momo;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import lorratec.generic.thisLorratecApplication;
import lorratec.net.ClientSession;
import lorratec.net.ClientSessionManager;
import lorratec.net.Message;
import lorratec.service.RemoteSearchServerInfo;
import lorratec.service.interfaces.GetRemoteSearchServersMessage;
import lorratec.util.Condition;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecProperties;
import lorratec.util.VectorUtilities;

public class RemoteSearchServersClientList
{
    private final momo momo;
    
    public final static String remoteSearchServersPropertyName = "search.remote.servers.allowed";
    public final static String selectedRemoteSearchServersPropertyName = "search.remote.servers.selected";
    
    private final static String selectedRemoteSearchServersAllValue = "all";
    private final static String selectedRemoteSearchServersNoneValue = "none";

    /**
     * Set on the first successful fetch; every later call returns this same vector, not a copy.
     */
    private Vector<RemoteSearchServerInfo> remoteSearchServers = null;
    
    public RemoteSearchServersClientList(momo momo)
    {
        this.momo = momo;
    }

    public Vector<RemoteSearchServerInfo> getRemoteSearchServers()
    {
        if (remoteSearchServers != null) {
            return remoteSearchServers;
        }
        
        Vector<RemoteSearchServerInfo> v;
        
        try {
            Message result = momo.sendMessage(new GetRemoteSearchServersMessage());
            
            // The first element of the reply is read as the server list. Any exception while
            // sending or reading, including a reply of another type, reaches the catch below.
            v = (Vector<RemoteSearchServerInfo>) result.get(0);
            
            remoteSearchServers = new Vector<RemoteSearchServerInfo>();
            for (RemoteSearchServerInfo rssi : v) {
                
                // Null entries in the reply are skipped, so the cached list holds only real server
                // entries.
                if (rssi == null) {
                    continue;
                }
                        
                remoteSearchServers.add(rssi);
            }
            
            return remoteSearchServers;
        }
        catch (Exception e)
        {
            System_Out_Display.addSaveError(e, "Error while retrieving list of remote servers");
            // The empty fallback is not stored in the cache, so a later call sends the request
            // again.
            return new Vector<RemoteSearchServerInfo>();
        }
    }
    
    /**
     * An "all" or empty value returns every server in the chosen list. Any other value keeps only
     * servers whose login is among the listed names, in list order. Listed names with no matching
     * server are left out, and "none" gives an empty list.
     */
    public List<RemoteSearchServerInfo> getSelectedSearchServers(String selectedPropertyValue, boolean includeConnected) {
        List<RemoteSearchServerInfo> result = new ArrayList<RemoteSearchServerInfo>();
        
        Vector<RemoteSearchServerInfo> remoteServers;

        // Is includeConnected is true, add the server we are connected to into the result
        if (includeConnected) {
            remoteServers = getRemoteSearchServersWithConnectedServer();
        }
        // else just retirve the list of remote servers from the server we are connected to.
        else {
            remoteServers = getRemoteSearchServers();
        }
        
        // all selected we take all servers
        if (areAllSelected(selectedPropertyValue)) {
            for (Object server : remoteServers) 
            {
                result.add((RemoteSearchServerInfo) server);
            }
        }
        // not all selected we take only the selected ones.
        else 
        {
            List<String> serverList = getSelectedNames(selectedPropertyValue);
            
            for (Object o : remoteServers) {
                RemoteSearchServerInfo server = (RemoteSearchServerInfo) o;
                if (server != null && serverList.contains(server.getLogin())) {
                    result.add(server);
                }
            }
        }
        
        return result;
    }

    public void setSelected(List<RemoteSearchServerInfo> selectedRemoteSearchSevers)
    {
        updateProperty(selectedRemoteSearchSevers);
        // Only the selected-servers property name is passed to saveUserParameters.
        thisLorratecApplication.saveUserParameters(thisLorratecApplication.getReferenceFrame(), VectorUtilities.newVector(selectedRemoteSearchServersPropertyName));
    }
    
    public void updateProperty(List<RemoteSearchServerInfo> selectedRemoteSearchSevers) {
        
        // The current stored value is read so that names in it which match no known server are
        // carried into the new value.
        String propValue = getSelectedRemoteSearchServersPropertyValue();
        String propertyValue = buildPropertyValue(selectedRemoteSearchSevers, propValue);
        
        thisLorratecApplication.setProperty(selectedRemoteSearchServersPropertyName, propertyValue);
    }
    
    public String buildPropertyValue(List<RemoteSearchServerInfo> selectedRemoteSearchSevers, String propValue) {
        List<String> values = new ArrayList<String>();
        List<String> unknownServers = getUnknownServers(propValue);
        String propertyValue = "";
        
        Vector<RemoteSearchServerInfo> remoteSearchServers = getRemoteSearchServersWithConnectedServer();
        
        //Case when we select all servers
        if (selectedRemoteSearchSevers.size() == remoteSearchServers.size() && unknownServers.isEmpty()) {
            propertyValue = selectedRemoteSearchServersAllValue;
        }
        // If all servers are unselected
        else if (unknownServers.isEmpty() && selectedRemoteSearchSevers.isEmpty()) {
            propertyValue = selectedRemoteSearchServersNoneValue;
        }
        // Else we select only selected servers
        else {
            // Example: known logins A and B, old value "A,X" where X is unknown, new selection A
            // and B. X makes the first two tests fail, so the value becomes "A,B,X".
            for (RemoteSearchServerInfo remoteSearchServerInfo : selectedRemoteSearchSevers) {
                values.add(remoteSearchServerInfo.getLogin());
            }
            values.addAll(unknownServers);
            propertyValue = StringUtilities.concatenateStrings(values, ",");
        }
        
        return propertyValue;
    }
    
    // Get the list of unknown Servers from the property value
    public List<String> getUnknownServers(String propertyValue) {
        // No unknown servers
        if (areAllSelected(propertyValue)) {
            return new ArrayList<>();
        }
        
        // Retrieve the selected servers from the property.
        List<String> selectedNames = getSelectedNames(propertyValue);
        // Each stored name with no exact login match in the combined list is kept, in stored
        // order.
        List<String> result = new ArrayList<>();
        
        // Remote servers retrieved from the connected server
        Vector<RemoteSearchServerInfo> remoteSearchServers = getRemoteSearchServersWithConnectedServer();
        
        // Loop through the list of selected servers
        for (final String selected : selectedNames) {
            // Check if the selected server is in that list
            if (!VectorUtilities.atLeastOne(remoteSearchServers, new Condition<RemoteSearchServerInfo>() {
                @Override
                public boolean test(RemoteSearchServerInfo object) {
                    return selected.equals(object.getLogin());
                }
            })) {
                result.add(selected);
            }
        }
        
        return result;
    }

    public Vector<RemoteSearchServerInfo> getRemoteSearchServersWithConnectedServer()
    {
        Vector<RemoteSearchServerInfo> remoteSearchServers = new Vector<>();
        
        // Add the connected server at the first position
        ClientSession session = ClientSessionManager.getCurrentSession();
        // With no current session the result holds only the remote servers, copied into a new
        // vector so the cache itself is not changed through it.
        if (session != null) {
            RemoteSearchServerInfo info = new RemoteSearchServerInfo(session.getServerName(), session.getServerAddress());
            remoteSearchServers.add(info);
        }
        remoteSearchServers.addAll(getRemoteSearchServers());
        
        return remoteSearchServers;
    }

    // Build a list of strings with the property value
    // If "none" it returns an empty arraylist
    // Otherwise split the string with "," as separator
    public static List<String> getSelectedNames(String propertyValue)
    {
        // "none" is matched after trimming but case-sensitively, while areAllSelected compares
        // "all" ignoring case.
        if (propertyValue.trim()
                         .equals(selectedRemoteSearchServersNoneValue)) {
            return new ArrayList<String>();
        }
        return LorratecProperties.parseListProperty(propertyValue, ",");
    }
    
    // Return true if the propertyValue equals "all" or if the list is empty.
    private static boolean areAllSelected(String propertyValue)
    {
        // isEmpty is tested on the untrimmed value, so a string of only spaces counts neither as
        // empty nor as "all" and goes on to getSelectedNames.
        return propertyValue.isEmpty() || propertyValue.trim().equalsIgnoreCase(selectedRemoteSearchServersAllValue);
    }
    
    public static String getRemoteSearchServersPropertyValue()
    {
        // Falls back to "all" when the allowed-servers property is not set.
        return thisLorratecApplication.getProperties(remoteSearchServersPropertyName, "all");
    }
    
    public static String getSelectedRemoteSearchServersPropertyValue()
    {
        // Unlike the allowed-servers getter, this one passes no default value.
        return thisLorratecApplication.getProperties(selectedRemoteSearchServersPropertyName);
    }
}
