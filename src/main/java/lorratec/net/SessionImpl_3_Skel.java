/*
 * Receives remote calls for a SessionImpl_3 object and turns each into a local method call.
 * dispatch checks the interface hash, reads one serialized Message argument from the call, invokes
 * the session method chosen by the operation number and writes the returned Message back.
 * Operation numbers are positions in the operations table, so the table order and the switch cases
 * must stay in step. Errors reading the argument become UnmarshalException, errors writing the
 * result become MarshalException, and exceptions thrown by the session method itself leave
 * dispatch unchanged.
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

public final class SessionImpl_3_Skel implements Skeleton {
    /**
     * Signatures of the remote methods; index i is the operation number handled by case i in
     * dispatch, e.g. 5 is openSession_REQ and 7 is suspendSession.
     */
    private static final Operation[] operations = new Operation[] {
	new Operation("lorratec.net.Message checkIfToUpgrade(lorratec.net.Message)"),
	new Operation("void closeSession(lorratec.net.Message)"),
	new Operation("lorratec.net.Message getAvailableServices(lorratec.net.Message)"),
	new Operation("lorratec.net.Message getServiceReferenceName(lorratec.net.Message)"),
	new Operation("lorratec.net.Message openSession_ACK(lorratec.net.Message)"),
	new Operation("lorratec.net.Message openSession_REQ(lorratec.net.Message)"),
	new Operation("lorratec.net.Message resumeSession(lorratec.net.Message)"),
	new Operation("lorratec.net.Message suspendSession(lorratec.net.Message)")
    };
    
    /**
     * Must equal the hash the caller sends for the remote interface; any other value is refused
     * before the target object is touched.
     */
    private static final long interfaceHash = 4089533959531484858L;
    
    public void dispatch(Remote obj, RemoteCall call, int opnum, long hash)
	throws Exception
    {
	if (hash != interfaceHash)
	    throw new SkeletonMismatchException("interface hash mismatch");
	
	// The target must be a SessionImpl_3; any other object fails here with a ClassCastException.
	SessionImpl_3 server = (SessionImpl_3) obj;
	switch (opnum) {
	case 0:
	{
	    Message $param_Message_1;
	    // The input stream is released in finally, so it is freed whether or not the argument
	    // could be read.
	    try {
		ObjectInput in = call.getInputStream();
		$param_Message_1 = (Message) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } finally {
		call.releaseInputStream();
	    }
	    // Exceptions from the session method are not caught here and leave dispatch as they are.
	    Message $result = server.checkIfToUpgrade($param_Message_1);
	    try {
		// Passing true marks a normal return before the result is written.
		ObjectOutput out = call.getResultStream(true);
		out.writeObject($result);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	
	case 1:
	{
	    Message $param_Message_1;
	    try {
		ObjectInput in = call.getInputStream();
		$param_Message_1 = (Message) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } finally {
		call.releaseInputStream();
	    }
	    server.closeSession($param_Message_1);
	    // closeSession returns nothing, so only the normal-return header is requested and no
	    // object is written.
	    try {
		ObjectOutput out = call.getResultStream(true);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	
	// Each remaining case follows the same read, release, call and write steps, differing only in
	// the session method invoked.
	case 2:
	{
	    Message $param_Message_1;
	    try {
		ObjectInput in = call.getInputStream();
		$param_Message_1 = (Message) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } finally {
		call.releaseInputStream();
	    }
	    Message $result = server.getAvailableServices($param_Message_1);
	    try {
		ObjectOutput out = call.getResultStream(true);
		out.writeObject($result);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	
	case 3:
	{
	    Message $param_Message_1;
	    try {
		ObjectInput in = call.getInputStream();
		$param_Message_1 = (Message) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } finally {
		call.releaseInputStream();
	    }
	    Message $result = server.getServiceReferenceName($param_Message_1);
	    try {
		ObjectOutput out = call.getResultStream(true);
		out.writeObject($result);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	
	case 4:
	{
	    Message $param_Message_1;
	    try {
		ObjectInput in = call.getInputStream();
		$param_Message_1 = (Message) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } finally {
		call.releaseInputStream();
	    }
	    Message $result = server.openSession_ACK($param_Message_1);
	    try {
		ObjectOutput out = call.getResultStream(true);
		out.writeObject($result);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	
	case 5:
	{
	    Message $param_Message_1;
	    try {
		ObjectInput in = call.getInputStream();
		$param_Message_1 = (Message) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } finally {
		call.releaseInputStream();
	    }
	    Message $result = server.openSession_REQ($param_Message_1);
	    try {
		ObjectOutput out = call.getResultStream(true);
		out.writeObject($result);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	
	case 6:
	{
	    Message $param_Message_1;
	    try {
		ObjectInput in = call.getInputStream();
		$param_Message_1 = (Message) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } finally {
		call.releaseInputStream();
	    }
	    Message $result = server.resumeSession($param_Message_1);
	    try {
		ObjectOutput out = call.getResultStream(true);
		out.writeObject($result);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	
	case 7:
	{
	    Message $param_Message_1;
	    try {
		ObjectInput in = call.getInputStream();
		$param_Message_1 = (Message) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } finally {
		call.releaseInputStream();
	    }
	    Message $result = server.suspendSession($param_Message_1);
	    try {
		ObjectOutput out = call.getResultStream(true);
		out.writeObject($result);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	
	// Operation numbers outside 0 to 7 are rejected as a malformed call.
	default:
	    throw new UnmarshalException("invalid method number");
	}
	
    }
    
    /**
     * Returns a copy, so callers cannot reorder the shared table that the dispatch numbering
     * depends on.
     */
    public Operation[] getOperations() {
	return (Operation[]) operations.clone();
    }
    
}
