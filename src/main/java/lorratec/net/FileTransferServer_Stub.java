/*
 * Client-side RMI stub that forwards IFileTransferService calls through its RemoteRef. Each method
 * opens a call with its operation number and the interface hash, and writes its arguments. It then
 * invokes the call, reads any result and ends the call with done. RuntimeException and
 * RemoteException pass through unchanged, while any other exception is wrapped in
 * UnexpectedException.
 */
package lorratec.net;

import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import lorratec.net.interfaces.IFileTransferService;

/**
 * As in any stub,<br>
 * call the server through the remoteRef (ensure all exceptions are wrapped into
 * RemoteExceptions).
 */
public final class FileTransferServer_Stub extends RemoteStub implements IFileTransferService, Remote {
  /**
   * The index is the operation number passed to newCall, and it must match the order in
   * FileTransferServer_Skel.
   */
  private static final Operation[] operations = new Operation[] { new Operation("void abort(java.lang.String)"), new Operation("java.lang.String getRemoteBasePath()"), new Operation("boolean transferPacket(java.lang.String, java.lang.String, byte[], int, int)") };

  /**
   * Sent with every call; the skeleton refuses calls whose hash differs.
   */
  private static final long interfaceHash = -7471095462921840348L;

  public FileTransferServer_Stub() {
  }

  public FileTransferServer_Stub(RemoteRef ref) {
    super(ref);
  }

  /**
   * A void call: done follows invoke directly, because there is no result to read.
   */
  public void abort(java.lang.String $param_String_1) throws RemoteException {
    try {
      RemoteCall call = ref.newCall(this, operations, 0, interfaceHash);
      try {
        ObjectOutput out = call.getOutputStream();
        out.writeObject($param_String_1);
      } catch (java.io.IOException e) {
        throw new MarshalException("error marshalling arguments", e);
      }
      ref.invoke(call);
      ref.done(call);
    } catch (java.lang.RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * done sits in finally, so the call is ended even when reading the result fails.
   */
  public java.lang.String getRemoteBasePath() throws RemoteException {
    try {
      RemoteCall call = ref.newCall(this, operations, 1, interfaceHash);
      ref.invoke(call);
      try {
        ObjectInput in = call.getInputStream();
        Object $result = in.readObject();
        return (java.lang.String) $result;
      } catch (java.io.IOException e) {
        throw new UnmarshalException("error unmarshalling return", e);
      } catch (java.lang.ClassNotFoundException e) {
        throw new UnmarshalException("error unmarshalling return", e);
      } finally {
        ref.done(call);
      }
    } catch (java.lang.RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * Arguments are written in the order the skeleton reads them: two objects, the byte array, then
   * two primitive ints.
   */
  public boolean transferPacket(java.lang.String $param_String_1, java.lang.String $param_String_2, byte[] $param_arrayOf_byte_3, int $param_int_4, int $param_int_5) throws RemoteException {
    try {
      RemoteCall call = ref.newCall(this, operations, 2, interfaceHash);
      try {
        ObjectOutput out = call.getOutputStream();
        out.writeObject($param_String_1);
        out.writeObject($param_String_2);
        out.writeObject($param_arrayOf_byte_3);
        out.writeInt($param_int_4);
        out.writeInt($param_int_5);
      } catch (java.io.IOException e) {
        throw new MarshalException("error marshalling arguments", e);
      }
      ref.invoke(call);
      try {
        ObjectInput in = call.getInputStream();
        // Read as a primitive boolean, matching the skeleton's writeBoolean.
        boolean $result = in.readBoolean();
        return $result;
      } catch (java.io.IOException e) {
        throw new UnmarshalException("error unmarshalling return", e);
      } finally {
        ref.done(call);
      }
    } catch (java.lang.RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }
}
