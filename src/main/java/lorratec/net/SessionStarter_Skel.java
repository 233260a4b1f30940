/*
 * Receives remote calls for a SessionStarter and dispatches them. After the interface hash check,
 * operation 0 reads a String argument, passes it to getRmiIdentifier and writes back the session
 * name it returns. Any other operation number is rejected, read failures become UnmarshalException
 * and write failures become MarshalException.
 */
package lorratec.net;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

public final class SessionStarter_Skel implements Skeleton {
    private static final Operation[] operations = new Operation[] {
	new Operation("java.lang.String getRmiIdentifier(java.lang.String)")
    };
    
    /**
     * Calls carrying any other interface hash are refused.
     */
    private static final long interfaceHash = -4250331111257529303L;
    
    public void dispatch(Remote obj, RemoteCall call, int opnum, long hash)
	throws Exception
    {
	if (hash != interfaceHash)
	    throw new SkeletonMismatchException("interface hash mismatch");
	
	SessionStarter server = (SessionStarter) obj;
	switch (opnum) {
	case 0:
	{
	    String $param_String_1;
	    try {
		ObjectInput in = call.getInputStream();
		$param_String_1 = (String) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } finally {
		call.releaseInputStream();
	    }
	    // Exceptions from getRmiIdentifier, including binding failures, are not caught here and
	    // leave dispatch as they are.
	    String $result = server.getRmiIdentifier($param_String_1);
	    try {
		ObjectOutput out = call.getResultStream(true);
		out.writeObject($result);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	
	default:
	    throw new UnmarshalException("invalid method number");
	}
	
    }
    
    /**
     * Returns a copy, so the shared one-entry table stays unchanged.
     */
    public Operation[] getOperations() {
	return (Operation[]) operations.clone();
    }
    
}
