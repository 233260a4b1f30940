/*
 * Client-side proxy for the upgrade service. Each method opens a remote call with its operation
 * number and the interface hash, writes any argument, invokes the call, reads the result, and then
 * marks the call done. The server keeps the opened file between calls, so getFile must come before
 * the getNextPacket calls that fetch its chunks. Checked exceptions that the interface declares
 * pass through unchanged, and any other checked exception is wrapped in UnexpectedException.
 */
package lorratec.service;

public final class UpgradeRMIImpl_3_Stub
    extends java.rmi.server.RemoteStub
    implements lorratec.service.interfaces.UpgradeRMI_3, lorratec.service.interfaces.Service, java.rmi.Remote
{
    private static final java.rmi.server.Operation[] operations = {
	new java.rmi.server.Operation("void close()"),
	new java.rmi.server.Operation("lorratec.net.Message getFile(lorratec.net.Message)"),
	new java.rmi.server.Operation("lorratec.net.Message getNextPacket()"),
	new java.rmi.server.Operation("int getStatus()"),
	new java.rmi.server.Operation("void open()")
    };
    
    /**
     * Must equal the skeleton's hash, or the server rejects every call with a skeleton mismatch.
     */
    private static final long interfaceHash = -3960571383091479627L;
    
    
    // constructors
    public UpgradeRMIImpl_3_Stub() {
	super();
    }
    
    /**
     * Each method opens its calls to the remote object through the reference supplied here.
     */
    public UpgradeRMIImpl_3_Stub(java.rmi.server.RemoteRef ref) {
	super(ref);
    }
    
    // methods from remote interfaces
    
    // implementation of close()
    public void close()
	throws java.rmi.RemoteException
    {
	try {
	    // Operation 0 has no arguments and no result, so done is called right after invoke.
	    java.rmi.server.RemoteCall call = ref.newCall((java.rmi.server.RemoteObject) this, operations, 0, interfaceHash);
	    ref.invoke(call);
	    ref.done(call);
	} catch (java.lang.RuntimeException e) {
	    // Runtime and remote exceptions are rethrown as they are. These catches must come before
	    // the generic one, which would otherwise wrap them.
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    // implementation of getFile(Message)
    public lorratec.net.Message getFile(lorratec.net.Message $param_Message_1)
	throws java.rmi.RemoteException, lorratec.upgrade.UpgradeRMIException
    {
	try {
	    java.rmi.server.RemoteCall call = ref.newCall((java.rmi.server.RemoteObject) this, operations, 1, interfaceHash);
	    try {
		java.io.ObjectOutput out = call.getOutputStream();
		// The message is serialized whole, so it must be Serializable; otherwise writeObject fails
		// and the call throws MarshalException.
		out.writeObject($param_Message_1);
	    } catch (java.io.IOException ex) {
		throw new java.rmi.MarshalException("error marshalling arguments",
						    ex);
	    }
	    ref.invoke(call);
	    try {
		java.io.ObjectInput in = call.getInputStream();
		return (lorratec.net.Message) in.readObject();
	    } catch (java.io.IOException|ClassNotFoundException ex) {
		throw new java.rmi.UnmarshalException("error unmarshalling return",
						      ex);
	    } finally {
		// done runs in finally, so the call is finished whether the result is read or
		// unmarshalling fails.
		ref.done(call);
	    }
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (lorratec.upgrade.UpgradeRMIException e) {
	    // An UpgradeRMIException from the server, such as for an invalid or missing file, reaches
	    // the caller with its original type.
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    // implementation of getNextPacket()
    public lorratec.net.Message getNextPacket()
	throws java.rmi.RemoteException, lorratec.upgrade.UpgradeRMIException
    {
	try {
	    // This takes no arguments; the server answers from the file opened by the last getFile.
	    // Calling it before any getFile leaves zero bytes remaining, so it yields an
	    // UpgradeRMIException.
	    java.rmi.server.RemoteCall call = ref.newCall((java.rmi.server.RemoteObject) this, operations, 2, interfaceHash);
	    ref.invoke(call);
	    try {
		java.io.ObjectInput in = call.getInputStream();
		return (lorratec.net.Message) in.readObject();
	    } catch (java.io.IOException|ClassNotFoundException ex) {
		throw new java.rmi.UnmarshalException("error unmarshalling return",
						      ex);
	    } finally {
		ref.done(call);
	    }
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (lorratec.upgrade.UpgradeRMIException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    // implementation of getStatus()
    public int getStatus()
	throws java.rmi.RemoteException
    {
	try {
	    java.rmi.server.RemoteCall call = ref.newCall((java.rmi.server.RemoteObject) this, operations, 3, interfaceHash);
	    ref.invoke(call);
	    try {
		java.io.ObjectInput in = call.getInputStream();
		// The status arrives as a primitive int, so readInt needs no cast or class lookup.
		return in.readInt();
	    } catch (java.io.IOException ex) {
		throw new java.rmi.UnmarshalException("error unmarshalling return",
						      ex);
	    } finally {
		ref.done(call);
	    }
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    // implementation of open()
    public void open()
	throws java.rmi.RemoteException, java.lang.SecurityException
    {
	try {
	    // open is operation 4 because operations are numbered in alphabetical order of signature,
	    // not by call sequence.
	    java.rmi.server.RemoteCall call = ref.newCall((java.rmi.server.RemoteObject) this, operations, 4, interfaceHash);
	    ref.invoke(call);
	    ref.done(call);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
}
