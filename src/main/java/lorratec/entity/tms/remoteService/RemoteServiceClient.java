/*
 * Sends messages to the RMI object bound as "RemoteService" on a given host and port. It looks up
 * the stub on first use and looks it up again after a remote failure.
 */
package lorratec.entity.tms.remoteService;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;

import lorratec.util.System_Out_Display;

public class RemoteServiceClient {
    
    private RemoteServiceServer remoteService;
    private final String ip;
    private final long port;
    

    public RemoteServiceClient(String ip, long port) {
        this.ip = ip;
        this.port = port;
    }

    private void connect() throws NotBoundException, MalformedURLException, RemoteException {

        String url = "//" + ip + ":" + port + "/RemoteService";
        System_Out_Display.addSaveMsg("Linking with " + url);
        remoteService = (RemoteServiceServer) Naming.lookup(url); //Recup de la ref sur le remote service
    }

    /**
     * Synchronized so one thread cannot replace the shared stub while another is using it. A
     * RemoteException from an existing stub triggers one reconnect and one retry, and a second
     * failure propagates. A failure on the very first call is not retried.
     */
    public synchronized Object execute(RemoteServiceMessage message) throws UnknownRemoteServiceMessage, Exception {
        if (remoteService == null) {
            connect();
            return remoteService.execute(message);
        }
        else {
            try {
                return remoteService.execute(message);
            } catch (RemoteException e) { //Specialise pour gerer les reconnexions
                connect();
                return remoteService.execute(message);
            }
        }
    }
    
}
