/*
 * Server-side RMI skeleton for MomoReportStatusListener. dispatch first checks the caller's
 * interface hash, then uses the operation number to unmarshal arguments, call the matching
 * listener method and marshal any result. Operation numbers are positions in the operations array,
 * so 0 is getIp and 1 is onUpdateReportStatus, and the switch cases must keep that order.
 */
package lorratec.momo;

public final class MomoReportStatusListener_Skel
    implements java.rmi.server.Skeleton
{
    private static final java.rmi.server.Operation[] operations = {
	new java.rmi.server.Operation("java.lang.String getIp()"),
	new java.rmi.server.Operation("void onUpdateReportStatus(lorratec.om.routingDm.UpdateReportStatusInfo)")
    };
    
    /**
     * Must equal the hash sent by the calling stub; any other value is rejected with
     * SkeletonMismatchException before the target object is used.
     */
    private static final long interfaceHash = -6080459908222502813L;
    
    public java.rmi.server.Operation[] getOperations() {
	// A copy is returned so callers cannot alter the shared static array.
	return (java.rmi.server.Operation[]) operations.clone();
    }
    
    public void dispatch(java.rmi.Remote obj, java.rmi.server.RemoteCall call, int opnum, long hash)
	throws java.lang.Exception
    {
	if (hash != interfaceHash)
	    throw new java.rmi.server.SkeletonMismatchException("interface hash mismatch");
	
	MomoReportStatusListener server = (MomoReportStatusListener) obj;
	switch (opnum) {
	case 0:			// getIp()
	    {
		// getIp takes no arguments, so the input stream is released before the call.
		call.releaseInputStream();
		String $result = server.getIp();
		try {
		    java.io.ObjectOutput out = call.getResultStream(true);
		    out.writeObject($result);
		} catch (java.io.IOException e) {
		    throw new java.rmi.MarshalException("error marshalling return", e);
		}
		break;
	    }
	    
	case 1:			// onUpdateReportStatus(UpdateReportStatusInfo)
	    {
		lorratec.om.routingDm.UpdateReportStatusInfo $param_UpdateReportStatusInfo_1 = null;
		try {
		    java.io.ObjectInput in = call.getInputStream();
		    $param_UpdateReportStatusInfo_1 = (lorratec.om.routingDm.UpdateReportStatusInfo) in.readObject();
		} catch (java.io.IOException e) {
		    throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
		} catch (java.lang.ClassNotFoundException e) {
		    throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
		} finally {
		    // Released in finally so the stream is freed even when reading the argument fails.
		    call.releaseInputStream();
		}
		server.onUpdateReportStatus($param_UpdateReportStatusInfo_1);
		try {
		    // The method returns void, so a success result stream is opened and nothing is written
		    // to it.
		    call.getResultStream(true);
		} catch (java.io.IOException e) {
		    throw new java.rmi.MarshalException("error marshalling return", e);
		}
		break;
	    }
	    
	default:
	    throw new java.rmi.UnmarshalException("invalid method number");
	}
    }
}
