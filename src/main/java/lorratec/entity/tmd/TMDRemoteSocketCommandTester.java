package lorratec.entity.tmd;

import com.lorratec.log.factory.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

import org.slf4j.Logger;

/**
 * A test client sending an OPEN_VIDEO_TMRHE command through the REMOTE socket
 */
public class TMDRemoteSocketCommandTester {
	
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	
    Socket requestSocket; //socket connect to the server
    OutputStream out; //stream write to the socket
 	InputStream in; //stream read from the socket
    String message;
    
    
    TMDRemoteSocketCommandTester() {
    }
    
    void run() {
        try{
        	
            //1. creating a socket to connect to the server
            requestSocket = new Socket("localhost", 4248);
            LOGGER.info("Connected to localhost in port 4248");
            //2. get Input and Output streams
            out = requestSocket.getOutputStream();
            out.flush();
            
            // start byte 0x02, then [0x00 - command length - command]
            String command = "OPEN_VIDEO_TMRHE";
            String commandArg = "c:\\TEMP\\4dcardiacNM.avi";
    	    byte[] toSend    = new byte[1];
    	    toSend[0] = 0x02;
    	    out.write(toSend);
    	    toSend    = new byte[2];
    	    toSend[0] = (byte) 0x00;
    	    toSend[1] = (byte) command.length();
    	    out.write(toSend);
    	    // The bytes use the platform default charset, so non-ASCII text could differ from the
    	    // character count sent in the length byte.
    	    toSend = command.getBytes();
    	    out.write(toSend);
    	    
    	    
    	    // the [- 0x00 - argument length - argument ]
    	    toSend    = new byte[2];
    	    toSend[0] = (byte) 0x00;
    	    toSend[1] = (byte) commandArg.length();
    	    out.write(toSend);
    	    toSend = commandArg.getBytes();
    	    out.write(toSend);

	     in = requestSocket.getInputStream();

	    //3: Communicating with the server

	     
	    in.read();

    	 	
        } catch (UnknownHostException unknownHost) {
            LOGGER.error("You are trying to connect to an unknown host!", unknownHost);
        } catch (IOException ioException) {
        	LOGGER.error("Problem", ioException);
        } finally {
            //4: Closing connection
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
                if (requestSocket != null) {
                    requestSocket.close();
                }
           } catch (IOException ioException) {
        	   LOGGER.error("Problem while closing the stream", ioException);
           }
        }
	    
    }
    
    
    
    public static void main(String args[]) {
    	TMDRemoteSocketCommandTester client = new TMDRemoteSocketCommandTester();
        client.run();
    }
}
