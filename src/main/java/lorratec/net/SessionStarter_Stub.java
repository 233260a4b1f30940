/*
 * Client-side proxy for a remote SessionId object. Each call opens a RemoteCall on the inherited
 * RemoteRef, writes the argument, invokes the call and reads back the result.
 */
package lorratec.net;

import java.rmi.Remote;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import lorratec.net.interfaces.SessionId;

final public class SessionStarter_Stub
    extends RemoteStub
    implements SessionId, Remote
{
    private static final Operation[] operations = {
			new Operation("java.lang.String getRmiIdentifier(java.lang.String)")
		};
    /**
     * Sent with each call so both sides can check they agree on the interface; operation index 0
     * in operations selects getRmiIdentifier.
     */
    private static final long interfaceHash = -4250331111257529303L;

    public SessionStarter_Stub() {
	super();
    }
    public SessionStarter_Stub(RemoteRef ref) {
	super(ref);
    }
    public java.lang.String getRmiIdentifier(java.lang.String $param_String_1) throws java.lang.Exception, java.rmi.RemoteException {
	RemoteCall call = ref.newCall(this, operations, 0, interfaceHash);
	try {
	    java.io.ObjectOutput out = call.getOutputStream();
	    out.writeObject($param_String_1);
	} catch (java.io.IOException e) {
	    throw new java.rmi.MarshalException("error marshalling arguments", e);
	}
	ref.invoke(call);
	try {
	    java.io.ObjectInput in = call.getInputStream();
	    return (java.lang.String) in.readObject();
	} catch (java.io.IOException e) {
	    throw new java.rmi.UnmarshalException("error unmarshalling return", e);
	} catch (java.lang.ClassNotFoundException e) {
	    throw new java.rmi.UnmarshalException("error unmarshalling return", e);
	} finally {
	    // Runs whether reading succeeds or fails, releasing the call once the result has been
	    // read.
	    ref.done(call);
	}
    }
}
