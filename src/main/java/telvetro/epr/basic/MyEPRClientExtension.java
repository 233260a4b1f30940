/*
 * Keeps a single client process per port on the local machine. At startup, handleStartUpParameters
 * first tries to forward this launch's arguments over a socket to an instance that is already
 * running; if that works, this process is told not to start. Otherwise it binds a server socket,
 * and run later accepts forwarded requests from later launches. Each request is decoded with a
 * length-prefixed byte protocol and acknowledged, then handed to executeCommands, which waits for
 * the commander before it delegates to the superclass. handleStartUpParameters must run before
 * run, because run does nothing while myServerSocket is null.
 */
package telvetro.epr.basic;

import com.lorratec.log.factory.LoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.slf4j.Logger;

import lorratec.awt.MinimizedEntity;
import lorratec.entity.EntityLauncher;
import lorratec.entity.tmr.EPRInstanceManager;
import lorratec.util.StringUtilities;

/**
* <h1>MyEPRClientExtension</h1> root class for all ePR
* launcher : it contains everything needed to communicate with lorratec EPR server
*/
public class MyEPRClientExtension extends EPRClientExtension
{
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * The probing client socket and the listening server socket both use this loopback address, so
     * forwarded launches can only come from the same machine.
     */
    private static final String LOCALHOST_IP = "127.0.0.1";

    public MyEPRClientExtension()
    {
        setName("MyEPRClientExtension");
    }

    /**
     * Case-insensitive prefix test used at startup to keep ending commands from starting a new
     * instance. Any command that begins with close matches, including close_alldocs, as does any
     * command that begins with documentfinished or documentcancel.
     */
    public static boolean isEndingCommand( String cmd )
    {
        cmd = cmd.toLowerCase();
        if( cmd.startsWith("documentfinished") || cmd.startsWith("documentcancel")
            || cmd.startsWith("close_alldocs") || cmd.startsWith("close") )
        {
            return true;
        }
        else
            return false;
    }

    /**
     * ip and port must be set before the probe and the server socket use them, so findIPAndPort
     * comes first.
     */
    @Override
    public boolean handleStartUpParameters( String[] arg )
    {
        findIPAndPort();
        // False means a running instance took the arguments, so this process must not start.
        boolean mustStart = testExistenceOrStart( arg );
        if( !mustStart )
        {
            return false;
        }

        // Reached only when no instance was running and this one now owns the port; an ending
        // command has nothing to end, so startup is refused.
        if( arg != null && arg.length>0 && arg[0] != null && isEndingCommand( arg[0] ) )
        {
            LOGGER.info(
                "MyEprClientExtension:not normal : documentFinished, docCancel, close_alldocs or close and start (Ending command) => suicide" );
            return false;
        }
        return super.handleStartUpParameters( arg );
    }

    //  SOCKET COMMUNICATION WITH DAEMON
    
    private void findIPAndPort()
    {
        ip = LOCALHOST_IP;
        port = EPRInstanceManager.getInstance().getPort();
    }

    /**
     * -1 marks a port that has not been looked up yet; the first call resolves it lazily.
     */
    public int getPort()
    {
        if( port == -1 )
            findIPAndPort();
        return port;
    }

    /**
     * Null until testExistenceOrStart binds it; run accepts requests only while it is set.
     */
    protected ServerSocket myServerSocket = null;
    protected String ip = null;
    protected int port = -1;
    
    /**
     * Returns false when another instance took the arguments and true otherwise, including when
     * every bind failed and myServerSocket stays null. Retries: failures that see connectionTry 0
     * to 4 loop again, and the sixth failure sees 5 and stops, so there are six attempts with a
     * one-second pause after each.
     */
    private boolean testExistenceOrStart(String[] startingArgs)
    {
        boolean serverOk = false;
        int connectionTry = 0;

        while (!serverOk)
        {
            if( sendParametersToServer( startingArgs ) )
            {
                LOGGER.info( "SocketEPRClientExtension.testExistenceOrStart: orders sent to server.. exit this instance" );
                return false;
            }
            LOGGER.info( "Connection error" );
            try
            {
                LOGGER.info( "Starting the server side.. port " + port + " (try " + connectionTry + ")" );
                // Binding fails while another process holds the port; the loop then probes again,
                // so an instance that finishes starting in the meantime still receives the
                // arguments. The backlog allows 50 pending connections.
                myServerSocket = new ServerSocket( port, 50, InetAddress.getByName( LOCALHOST_IP ) );
                serverOk = true;
            }
            catch (Exception e)
            {
                LOGGER.error( "An exception occured when starting the server socket {}", e );
                try
                {
                    sleep( 1000 );
                }
                catch (Exception ef)
                {
                    LOGGER.error( "Exception in sleep {}", ef );
                }
                if( connectionTry++ > 4 )
                    serverOk = true;
            }

        }
        return true;
    }

    /**
     * Sends the argument count, then for each argument a length followed by its bytes. For
     * example, {"open","x"} goes out as 2, 0, 4, o, p, e, n, 0, 1, x.
     */
    private boolean sendParametersToServer(String[] args)
    {
        try
        {
            Socket client = new Socket( ip, port );
            OutputStream out = client.getOutputStream();
            InputStream in = client.getInputStream();

            // The count travels as one byte and each length as two big-endian bytes, matching the
            // decoding in handleARequest.
            out.write( (byte) args.length );
            int temp = 0;
            for (String arg : args)
            {
                temp = arg.length();
                out.write( (byte) (temp >> 8) );
                out.write( (byte) (temp & 0xFF) );
                out.write( arg.getBytes() );
            }

            // Waits for one reply byte (0, 2, or 255 per PING) and returns true whatever its
            // value; only a failed connect or write gives false.
            in.read();
            return true;
        }
        catch (Exception e)
        {
            // A refused connection is the normal case when nothing listens on the port, so it is
            // logged at info level rather than as an error.
            if( e.toString().contains( "Connection refused" ) )
                LOGGER.info( "No other application running. No connection." );
            else
                LOGGER.error( "Exception in send parameters to server {}", e );
        }
        return false;
    }

    /**
     * Serves one request at a time. exitOrder is checked only after accept returns and the request
     * is handled, so a CLOSE takes effect once its own request finishes. Any exception from accept
     * ends the loop for good.
     */
    public void run()
    {
        Socket client = null;
        try
        {
            while (!exitOrder && myServerSocket != null)
            {
                LOGGER.info( "MyEPRClientExtension.run: connection received.. waiting for a socket on port " + port );
                client = myServerSocket.accept();
                LOGGER.info( "MyEPRClientExtension.run: connection received.. socket received" );
                if( handleARequest( client ) )
                    LOGGER.info( "MyEPRClientExtension.run: request correctly handled" );
                else
                    LOGGER.info( "MyEPRClientExtension.run: request not correctly handled" );
                try
                {
                    // Each socket is closed after its request, whether handling succeeded or not.
                    client.close();
                }
                catch (Exception ce)
                {
                    LOGGER.error( "MyEPRClientExtension.run: exception when closing socket {}", ce );
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.error( "MyEPRClientExtension.run: an exception occured in handling new connection : {}", e );
        }
    }

    /**
     * Returns false when decoding fails (reply 2) or socket I/O fails; otherwise it returns the
     * result of executeCommands.
     */
    private boolean handleARequest(Socket client)
    {
        ArrayList<String> args = new ArrayList<String>();
        String[] argsArray = null;
        try
        {
            OutputStream out = client.getOutputStream();
            InputStream in = client.getInputStream();

            int length = in.read();
            try
            {
                // A count of 0, or -1 at end of stream, skips decoding and leaves argsArray null,
                // so after the 0 reply executeCommands only restores the minimized window.
                if( length > 0 )
                {
                    LOGGER.info( "MyEPRClientExtension.handleARequest: received length " + length );

                    int temp = 0;
                    byte[] tempB = null;
                    for (int i = 0; i < length; i++)
                    {
                        LOGGER.info( "MyEPRClientExtension.handleARequest: read length " + i );
                        int val1 = in.read();
                        int val2 = in.read();
                        // Rebuilds the big-endian length: the bytes 0x01, 0x2C give 256 + 44 =
                        // 300.
                        temp = ((val1 & 0xFF) << 8) + (val2 & 0xFF);
                        LOGGER.info( "MyEPRClientExtension.handleARequest: length is " + temp );

                        tempB = new byte[temp];
                        in.read( tempB );
                        String currentCmd = new String( tempB );

                        LOGGER.info( StringUtilities.maskPasswordForLogging(
                            "MyEPRClientExtension.handleARequest: command is  " + currentCmd ) );

                        // A PING is answered at once with 255 and is not passed on as an argument.
                        if( "PING".equalsIgnoreCase( currentCmd ) )
                            out.write( 255 );
                        else
                            args.add( currentCmd );
                    }
                    argsArray = new String[args.size()];
                    argsArray = args.toArray( argsArray );
                    // Strips the 9-character lorratec: prefix, in all-lower or all-upper case,
                    // from the first argument; for example, lorratec:open becomes open. If every
                    // argument was a PING the list is empty and this index fails, which the catch
                    // below answers with 2.
                    if( argsArray[0].startsWith( "lorratec:" ) || argsArray[0].startsWith( "LORRATEC:" ) )
                        argsArray[0] = argsArray[0].substring( 9 );
                }
            }
            catch (Exception r)
            {
                LOGGER.error( "MyEPRClientExtension.handleARequest: exception in reading parameters  {}", r );
                out.write( 2 );
                return false;
            }
            catch (Error t)
            {
                // Errors are answered like exceptions, so the sender still gets its reply byte.
                LOGGER.error( "MyEPRClientExtension.handleARequest: error in reading parameters  {}", t );
                out.write( 2 );
                return false;
            }
            // The acknowledgement goes out before the commands run, so the sender does not wait
            // for them to execute.
            out.write( 0 );

            argsArray = EntityLauncher.decodeUrl( argsArray );

            return executeCommands( argsArray );
        }
        catch (Exception e)
        {
            LOGGER.error( "MyEPRClientExtension.handleARequest: Exception in handling parameters @ server side {}", e );
            return false;
        }
    }
    
    //                  exec the command
    @Override
    protected boolean executeCommands(String[] args)
    {
        // A null argument list only brings back a minimized window and counts as success.
        if( args == null )
        {
            MinimizedEntity min = MinimizedEntity.getInstance();
            if( min != null && min.isMinimized() )
                min.setMinimized( false );

            LOGGER.info( "MyEPRClientExtension.executeCommands: execute the command but args is null" );
            return true;
        }

        LOGGER.info( "MyEPRClientExtension.executeCommands: execute the command (with " + args.length + " arguments)" );
        for (int i = 0; i < args.length; i++)
        {
            LOGGER.info( StringUtilities.maskPasswordForLogging(
                "MyEPRClientExtension.executeCommands: args " + i + " is " + args[i] ) );
        }

        // Setting exitOrder makes the accept loop in run stop after this request.
        if( "CLOSE".equalsIgnoreCase( args[0] ) )
            exitOrder = true;
        // Polls every half second until myTMRCommander is set. There is no timeout, so requests
        // that arrive before it is ready wait here.
        while (myTMRCommander == null)
        {
            LOGGER.info( "MyEPRClientExtension.executeCommands: myTMRCommander is null" );
            try
            {
                sleep( 500 );
            }
            catch (Exception e)
            {
            }
        }
        // The superclass performs the actual command once the commander exists.
        return super.executeCommands( args );
    }
}
