/*
 * Dispatches incoming calls to an UpgradeRMIImpl_3 by operation number under the older RMI
 * skeleton protocol. The five operations are listed alphabetically: 0 close, 1 getFile, 2
 * getNextPacket, 3 getStatus, 4 open. UpgradeRMIImpl_3_Stub uses the same numbering and interface
 * hash, so both must change together when the remote interface changes. For each call the skeleton
 * reads any arguments, releases the input stream, runs the method, and writes the return value to
 * a normal result stream.
 */
package lorratec.service;

public final class UpgradeRMIImpl_3_Skel
    implements java.rmi.server.Skeleton
{
    private static final java.rmi.server.Operation[] operations = {
	new java.rmi.server.Operation("void close()"),
	new java.rmi.server.Operation("lorratec.net.Message getFile(lorratec.net.Message)"),
	new java.rmi.server.Operation("lorratec.net.Message getNextPacket()"),
	new java.rmi.server.Operation("int getStatus()"),
	new java.rmi.server.Operation("void open()")
    };
    
    /**
     * Matches the stub's hash; dispatch rejects any call that carries a different one.
     */
    private static final long interfaceHash = -3960571383091479627L;
    
    public java.rmi.server.Operation[] getOperations() {
	// Returns a copy, so callers cannot reorder the shared table that fixes operation numbers.
	return (java.rmi.server.Operation[]) operations.clone();
    }
    
    public void dispatch(java.rmi.Remote obj, java.rmi.server.RemoteCall theCall, int opnum, long hash)
	throws java.lang.Exception
    {
	if (hash != interfaceHash)
	    throw new java.rmi.server.SkeletonMismatchException("interface hash mismatch");
	
	UpgradeRMIImpl_3 server = (UpgradeRMIImpl_3) obj;
	switch (opnum) {
	case 0: // close()
	{
	    theCall.releaseInputStream();
	    server.close();
	    try {
		theCall.getResultStream(true);
	    } catch (java.io.IOException ex) {
		throw new java.rmi.MarshalException("error marshalling return",
						    ex);
	    }
	    break;
	}
	
	case 1: // getFile(Message)
	{
	    lorratec.net.Message $param_Message_1;
	    // The input stream is released in finally, so it is freed even when the message cannot be
	    // deserialized or its class is missing.
	    try {
		java.io.ObjectInput in = theCall.getInputStream();
		$param_Message_1 =
		    (lorratec.net.Message) in.readObject();
	    } catch (java.io.IOException|ClassNotFoundException ex) {
		throw new java.rmi.UnmarshalException("error unmarshalling arguments", ex);
	    } finally {
		theCall.releaseInputStream();
	    }
	    // An UpgradeRMIException thrown here leaves dispatch before anything is written to the
	    // result stream, and the RMI runtime passes it back to the client.
	    lorratec.net.Message $result = server.getFile($param_Message_1);
	    try {
		java.io.ObjectOutput out = theCall.getResultStream(true);
		out.writeObject($result);
	    } catch (java.io.IOException ex) {
		throw new java.rmi.MarshalException("error marshalling return",
						    ex);
	    }
	    break;
	}
	
	case 2: // getNextPacket()
	{
	    theCall.releaseInputStream();
	    lorratec.net.Message $result = server.getNextPacket();
	    try {
		java.io.ObjectOutput out = theCall.getResultStream(true);
		out.writeObject($result);
	    } catch (java.io.IOException ex) {
		throw new java.rmi.MarshalException("error marshalling return",
						    ex);
	    }
	    break;
	}
	
	case 3: // getStatus()
	{
	    theCall.releaseInputStream();
	    int $result = server.getStatus();
	    try {
		java.io.ObjectOutput out = theCall.getResultStream(true);
		out.writeInt($result);
	    } catch (java.io.IOException ex) {
		throw new java.rmi.MarshalException("error marshalling return",
						    ex);
	    }
	    break;
	}
	
	case 4: // open()
	{
	    theCall.releaseInputStream();
	    server.open();
	    try {
		theCall.getResultStream(true);
	    } catch (java.io.IOException ex) {
		throw new java.rmi.MarshalException("error marshalling return",
						    ex);
	    }
	    break;
	}
	
	// Any number outside 0 to 4 is reported as an unmarshalling error.
	default:
	    throw new java.rmi.UnmarshalException("invalid method number");
	    
	}
    }
}
