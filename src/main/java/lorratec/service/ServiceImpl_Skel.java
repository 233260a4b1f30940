/*
 * Dispatches calls to a ServiceImpl under the older RMI skeleton protocol, choosing the method by
 * operation number after checking the interface hash. Operation numbers index the operations
 * array: 0 is close, 1 is getStatus and 2 is open, and the client side must use the same order.
 * None of the three takes arguments, so each releases the input stream before invoking and then
 * opens the result stream. Only getStatus writes a value.
 */
package lorratec.service;

public final class ServiceImpl_Skel
    implements java.rmi.server.Skeleton
{
    private static final java.rmi.server.Operation[] operations = {
	new java.rmi.server.Operation("void close()"),
	new java.rmi.server.Operation("int getStatus()"),
	new java.rmi.server.Operation("void open()")
    };
    
    private static final long interfaceHash = -459313445196819113L;
    
    public java.rmi.server.Operation[] getOperations() {
	return (java.rmi.server.Operation[]) operations.clone();
    }
    
    public void dispatch(java.rmi.Remote obj, java.rmi.server.RemoteCall theCall, int opnum, long hash)
	throws java.lang.Exception
    {
	// A different hash means the caller was built against another interface, so the call is
	// refused before any method runs.
	if (hash != interfaceHash)
	    throw new java.rmi.server.SkeletonMismatchException("interface hash mismatch");
	
	ServiceImpl server = (ServiceImpl) obj;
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
	
	case 1: // getStatus()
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
	
	case 2: // open()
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
	
	default:
	    throw new java.rmi.UnmarshalException("invalid method number");
	    
	}
    }
}
