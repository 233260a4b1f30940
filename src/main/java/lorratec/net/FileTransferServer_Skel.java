/*
 * Server-side RMI skeleton for FileTransferServer. dispatch checks the interface hash and casts
 * the target. It then selects the method by operation number and reads the arguments in the exact
 * order FileTransferServer_Stub writes them. It calls the server and writes any result back. Both
 * the operation numbers and the argument order must stay in step with the stub.
 */
package lorratec.net;

import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

/**
 * As in any skel, switch,<br>
 * call the corresponding function from the original interface
 */
public final class FileTransferServer_Skel implements Skeleton {
  /**
   * The array index is the operation number: 0 is abort, 1 is getRemoteBasePath, 2 is
   * transferPacket. The stub uses the same order.
   */
  private static final Operation[] operations = new Operation[] { new Operation("void abort(java.lang.String)"), new Operation("java.lang.String getRemoteBasePath()"), new Operation("boolean transferPacket(java.lang.String, java.lang.String, byte[], int, int)") };

  /**
   * Must equal the stub's interfaceHash, or every call is rejected below.
   */
  private static final long interfaceHash = -7471095462921840348L;

  public void dispatch(Remote obj, RemoteCall call, int opnum, long hash) throws Exception {
    if (hash != interfaceHash) throw new SkeletonMismatchException("interface hash mismatch");

    // Throws ClassCastException if obj is not a FileTransferServer.
    FileTransferServer server = (FileTransferServer) obj;
    switch (opnum) {
      case 0: {
        java.lang.String $param_String_1;

        // unmarshal arguments
        try {
          ObjectInput in = call.getInputStream();
          $param_String_1 = (java.lang.String) in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          // Released in finally, so the input stream is freed before the upcall even when reading
          // fails.
          call.releaseInputStream();
        }

        // make upcall on remote object
        server.abort($param_String_1);

        // marshal result
        try {
          // Opens the result stream with true to report a normal return, which a void method also
          // needs.
          call.getResultStream(true);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      case 1: {
        // unmarshal arguments (none)
        call.releaseInputStream();

        // make upcall on remote object
        java.lang.String $result = server.getRemoteBasePath();

        // marshal result
        try {
          ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      case 2: {
        java.lang.String $param_String_1;
        java.lang.String $param_String_2;
        byte[] $param_arrayOf_byte_3;
        int $param_int_4;
        int $param_int_5;

        // unmarshal arguments
        try {
          ObjectInput in = call.getInputStream();
          $param_String_1 = (java.lang.String) in.readObject();
          $param_String_2 = (java.lang.String) in.readObject();
          $param_arrayOf_byte_3 = (byte[]) in.readObject();
          // The int arguments are read as primitives with readInt, matching the stub's writeInt.
          $param_int_4 = in.readInt();
          $param_int_5 = in.readInt();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }

        // make upcall on remote object
        boolean $result = server.transferPacket($param_String_1, $param_String_2, $param_arrayOf_byte_3, $param_int_4, $param_int_5);

        // marshal result
        try {
          ObjectOutput out = call.getResultStream(true);
          // Written with writeBoolean, which the stub reads back with readBoolean.
          out.writeBoolean($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      default:
        // Any operation number other than 0 to 2 is rejected.
        throw new UnmarshalException("invalid method number");
    }
  }

  public Operation[] getOperations() {
    // Returns a copy, so callers cannot change the shared array.
    return operations.clone();
  }
}
