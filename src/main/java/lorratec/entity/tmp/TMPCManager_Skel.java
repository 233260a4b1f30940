/*
 * Server-side RMI skeleton that turns an incoming remote call into a call on a TMPCManager object.
 * The runtime passes an operation number and an interface hash to dispatch. After the hash check,
 * the number selects a case matching the signature at the same index of the operation table. Each
 * case reads the arguments from the call's input stream in the exact order the client wrote them,
 * releases that stream, and invokes the server method. It then opens the result stream and writes
 * the return value when there is one. Read failures become UnmarshalException, write failures
 * MarshalException, and exceptions from the server method leave dispatch as they are.
 */
package lorratec.entity.tmp;

import java.rmi.Remote;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;
import java.util.Hashtable;
import java.util.Vector;

import lorratec.db.Doctor;
import lorratec.db.Patient;
import lorratec.db.TmRequest;

public final class TMPCManager_Skel implements Skeleton {
  /**
   * Must equal the hash sent with each call. dispatch rejects any other value before touching the
   * arguments, so both sides of the call have to be generated from the same interface.
   */
  private static final long    interfaceHash = -6362009263849967857L;
  /**
   * The index in this table is the operation number dispatch switches on: entry 0 is
   * addElementsIntoMedia and entry 24 is updateUnknownReferring. Reordering, inserting or removing
   * an entry shifts every later number, so the switch cases and the numbers the caller sends would
   * no longer line up.
   */
  private static final Operation[] operations    = {
                                                      new Operation("void addElementsIntoMedia(int, java.util.Vector)"),
                                                      new Operation("void deleteMedia(int)"),
                                                      new Operation(
                                                          "void deletePatient(int)"),
                                                      new Operation(
                                                          "java.util.Hashtable getAdditionalReferringInformation()"),
                                                      new Operation(
                                                          "java.util.Vector getElements(java.lang.String, java.util.Vector)"),
                                                      new Operation(
                                                          "java.util.Vector getFiltersVector()"),
                                                      new Operation(
                                                          "java.util.Vector getLayoutLightsVector()"),
                                                      new Operation(
                                                          "java.lang.String getProperties()[][]"),
                                                      new Operation(
                                                          "java.util.Vector getPublishingLanguages()"),
                                                      new Operation(
                                                          "java.util.Vector getQueueDescription()"),
                                                      new Operation(
                                                          "java.util.Vector getQueueState()"),
                                                      new Operation(
                                                          "java.util.Vector getReferringPhysiciansVector()"),
                                                      new Operation(
                                                          "java.util.Vector getUnknownReferrings()"),
                                                      new Operation(
                                                          "void mergePatients(int, int, lorratec.db.Patient)"),
                                                      new Operation(
                                                          "void moveToTopOfQueue(int, int)"),
                                                      new Operation(
                                                          "java.util.Vector newMedia(lorratec.entity.tmp.MediaInCreationInfo)"),
                                                      new Operation(
                                                          "void printMedia(int, int)"),
                                                      new Operation(
                                                          "lorratec.entity.tmp.TMPCRefreshMessage refresh(java.lang.String, lorratec.db.TmRequest, java.util.Vector)"),
                                                      new Operation(
                                                          "lorratec.entity.tmp.TMPCRefreshMessage refreshQueues(java.lang.String, int, java.util.Vector)"),
                                                      new Operation(
                                                          "void removeElementsFromMedia(int, java.util.Vector)"),
                                                      new Operation(
                                                          "void setNumberOfCopiesForMedia(int, int)"),
                                                      new Operation(
                                                          "void setReferringPhysicianForMedia(int, int)"),
                                                      new Operation(
                                                          "void suspendMedia(int)"),
                                                      new Operation(
                                                          "java.lang.Object updateReferring(lorratec.db.Doctor, java.util.Vector)"),
                                                      new Operation(
                                                          "void updateUnknownReferring(lorratec.entity.tmp.UnknownReferring)")};

  /**
   * Returns a copy of the table, so a caller that changes the returned array cannot alter the
   * numbering that dispatch relies on.
   */
  public Operation[] getOperations() {
    return ((Operation[]) operations.clone());
  }  

  /**
   * Any exception escaping this method is handed back by the RMI runtime to the caller as the
   * outcome of the remote call.
   */
  public void dispatch(Remote obj, RemoteCall call, int opnum, long hash)
      throws Exception {
    if (hash != interfaceHash) throw new SkeletonMismatchException(
        "interface hash mismatch");

    // The cast fails with ClassCastException if the exported object is not a TMPCManager, before
    // any argument is read.
    TMPCManager server = (TMPCManager) obj;
    switch (opnum) {
    case 0: {
      // These defaults are only placeholders: the reads overwrite them, or the case leaves by
      // exception before the server call.
      int var_mediaID = 0;
      java.util.Vector var_elementsToAdd = null;

      try {
        java.io.ObjectInput var_in = call.getInputStream();
        var_mediaID = var_in.readInt();
        // The primitive int comes first, then the Vector object, in the same order they were
        // written. Swapping the reads would misinterpret the bytes of the stream.
        var_elementsToAdd = (java.util.Vector) var_in.readObject();
      } catch (java.io.IOException var_e) {
        throw new java.rmi.UnmarshalException("error unmarshalling arguments",
            var_e);
      } catch (java.lang.ClassNotFoundException var_e) {
        throw new java.rmi.UnmarshalException("error unmarshalling arguments",
            var_e);
      } finally {
        // Runs whether reading succeeded or not, so the input side of the call is released both
        // before the server method runs and before an unmarshalling exception leaves dispatch.
        call.releaseInputStream();
      }
      // An exception thrown here skips the result stream below and propagates out of dispatch.
      server.addElementsIntoMedia(var_mediaID, var_elementsToAdd);
      try {
        // A void method still opens the result stream. Passing true marks a normal return, which
        // is what the caller waits for, and nothing is written after it.
        java.io.ObjectOutput var_out = call.getResultStream(true);
      } catch (java.io.IOException var_e) {
        throw new java.rmi.MarshalException("error marshalling return", var_e);
      }
      break;
    }

    case 1: {
      int var_mediaID = 0;
      try {
        java.io.ObjectInput var_in = call.getInputStream();
        // Only readInt is used, so there is no ClassNotFoundException to catch; the same holds for
        // every case that reads nothing but ints.
        var_mediaID = var_in.readInt();
      } catch (java.io.IOException var_e) {
        throw new java.rmi.UnmarshalException("error unmarshalling arguments",
            var_e);
      } finally {
        call.releaseInputStream();
      }
      server.deleteMedia(var_mediaID);
      try {
        java.io.ObjectOutput var_out = call.getResultStream(true);
      } catch (java.io.IOException var_e) {
        throw new java.rmi.MarshalException("error marshalling return", var_e);
      }
      break;
    }

    case 2: {
      int var_id = 0;
      try {
        java.io.ObjectInput var_in = call.getInputStream();
        // The single int is passed as the id to deletePatient, and the void return is acknowledged
        // as in case 0.
        var_id = var_in.readInt();
      } catch (java.io.IOException var_e) {
        throw new java.rmi.UnmarshalException("error unmarshalling arguments",
            var_e);
      } finally {
        call.releaseInputStream();
      }
      server.deletePatient(var_id);
      try {
        java.io.ObjectOutput var_out = call.getResultStream(true);
      } catch (java.io.IOException var_e) {
        throw new java.rmi.MarshalException("error marshalling return", var_e);
      }
      break;
    }

    case 3: {
      // No arguments are sent for this operation, so the input stream is released at once without
      // reading.
      call.releaseInputStream();
      Hashtable var_result = server.getAdditionalReferringInformation();
      try {
        java.io.ObjectOutput var_out = call.getResultStream(true);
        // The Hashtable is serialized as one object; a null result goes out as a null reference.
        var_out.writeObject(var_result);
      } catch (java.io.IOException var_e) {
        throw new java.rmi.MarshalException("error marshalling return", var_e);
      }
      break;
    }

    case 4: {
      String var_els = null;
      Vector var_excludedIds = null;
      try {
        java.io.ObjectInput var_in = call.getInputStream();
        // Two objects are read in order: the String, then the Vector passed as excludedIds.
        var_els = (java.lang.String) var_in.readObject();
        var_excludedIds = (Vector) ( (java.io.ObjectInput) var_in).readObject();
      } catch (java.io.IOException var_e) {
        throw new java.rmi.UnmarshalException("error unmarshalling arguments",
            var_e);
      } catch (java.lang.ClassNotFoundException var_e) {
        throw new java.rmi.UnmarshalException("error unmarshalling arguments",
            var_e);
      } finally {
        call.releaseInputStream();
      }

      // As in every case, the server method is called only after the input stream has been
      // released.
      Vector var_result = server.getElements(var_els, var_excludedIds);
      try {
        java.io.ObjectOutput var_out = call.getResultStream(true);
        var_out.writeObject(var_result);
      } catch (java.io.IOException var_e) {
        throw new java.rmi.MarshalException("error marshalling return", var_e);
      }

      break;
    }

    // Cases 5 to 12 share one shape: no arguments, release the input, call a getter and write its
    // single return object.
    case 5: {
      call.releaseInputStream();
      java.util.Vector var_result = server.getFiltersVector();
      try {
        java.io.ObjectOutput var_out = call.getResultStream(true);
        var_out.writeObject(var_result);
      } catch (java.io.IOException var_e) {
        throw new java.rmi.MarshalException("error marshalling return", var_e);
      }
      break;
    }
    case 6: {
      call.releaseInputStream();
      // Same shape as case 5, returning the layout lights Vector.
      Vector result = server.getLayoutLightsVector();
      try {
        java.io.ObjectOutput var_out = call.getResultStream(true);
        var_out.writeObject(result);
      } catch (java.io.IOException var_e) {
        throw new java.rmi.MarshalException("error marshalling return", var_e);
      }
      break;
    }

    case 7: {
      java.lang.String[][] var_result;

      call.releaseInputStream();
      var_result = server.getProperties();
      try {
        java.io.ObjectOutput var_out = call.getResultStream(true);
        // A two-dimensional String array is itself serializable, so it goes out in one writeObject
        // call like the Vector results.
        var_out.writeObject(var_result);
      } catch (java.io.IOException var_e) {
        throw new java.rmi.MarshalException("error marshalling return", var_e);
      }
      break;
    }

    case 8: {
      java.util.Vector var_result;
      call.releaseInputStream();
      // Same no-argument getter shape, writing back the publishing languages Vector.
      var_result = server.getPublishingLanguages();
      try {
        java.io.ObjectOutput var_out = call.getResultStream(true);
        var_out.writeObject(var_result);
      } catch (java.io.IOException var_e) {
        throw new java.rmi.MarshalException("error marshalling return", var_e);
      }
      break;
    }

    case 9: {
      java.util.Vector var_result;
      call.releaseInputStream();
      // Same no-argument getter shape, writing back the queue description Vector.
      var_result = server.getQueueDescription();
      try {
        java.io.ObjectOutput var_out = call.getResultStream(true);
        var_out.writeObject(var_result);
      } catch (java.io.IOException var_e) {
        throw new java.rmi.MarshalException("error marshalling return", var_e);
      }
      break;
    }

    case 10: {
      java.util.Vector var_result;
      call.releaseInputStream();
      // Same no-argument getter shape, writing back the queue state Vector.
      var_result = server.getQueueState();
      try {
        java.io.ObjectOutput var_out = call.getResultStream(true);
        var_out.writeObject(var_result);
      } catch (java.io.IOException var_e) {
        throw new java.rmi.MarshalException("error marshalling return", var_e);
      }
      break;
    }

    case 11: {
      java.util.Vector var_result;
      call.releaseInputStream();
      // Same no-argument getter shape, writing back the referring physicians Vector.
      var_result = server.getReferringPhysiciansVector();
      try {
        java.io.ObjectOutput var_out = call.getResultStream(true);
        var_out.writeObject(var_result);
      } catch (java.io.IOException var_e) {
        throw new java.rmi.MarshalException("error marshalling return", var_e);
      }
      break;
    }
    case 12: {
      java.util.Vector var_result;
      call.releaseInputStream();
      // Last of the no-argument getters; from case 13 on, the cases read arguments again.
      var_result = server.getUnknownReferrings();
      try {
        java.io.ObjectOutput var_out = call.getResultStream(true);
        var_out.writeObject(var_result);
      } catch (java.io.IOException var_e) {
        throw new java.rmi.MarshalException("error marshalling return", var_e);
      }
      break;
    }

    case 13: {
      int var_patientID = 0;
      int var_mergedPatientID = 0;
      Patient var_mergedPatient = null;

      try {
        java.io.ObjectInput var_in = call.getInputStream();
        // Two ints and then a Patient object are read in the order patient id, merged patient id,
        // merged Patient.
        var_patientID = var_in.readInt();
        var_mergedPatientID = var_in.readInt();
        var_mergedPatient = (lorratec.db.Patient) var_in.readObject();
      } catch (java.io.IOException var_e) {
        throw new java.rmi.UnmarshalException("error unmarshalling arguments",
            var_e);
      } catch (java.lang.ClassNotFoundException var_e) {
        throw new java.rmi.UnmarshalException("error unmarshalling arguments",
            var_e);
      } finally {
        call.releaseInputStream();
      }
      // Both ids and the Patient are forwarded unchanged, and the void return is acknowledged with
      // an empty normal result.
      server.mergePatients(var_patientID, var_mergedPatientID,
                           var_mergedPatient);
      try {
        java.io.ObjectOutput var_out = call.getResultStream(true);
      } catch (java.io.IOException var_e) {
        throw new java.rmi.MarshalException("error marshalling return", var_e);
      }
      break;
    }

    case 14: {
      int var_queueID = 0;
      int var_id = 0;
      try {
        java.io.ObjectInput var_in = call.getInputStream();
        // The queue id is read before the element id. Both are plain ints, so the stream would
        // raise no error if their order differed from how they were written.
        var_queueID = var_in.readInt();
        var_id = var_in.readInt();
      } catch (java.io.IOException var_e) {
        throw new java.rmi.UnmarshalException("error unmarshalling arguments",
            var_e);
      } finally {
        call.releaseInputStream();
      }
      server.moveToTopOfQueue(var_queueID, var_id);
      try {
        java.io.ObjectOutput var_out = call.getResultStream(true);
      } catch (java.io.IOException var_e) {
        throw new java.rmi.MarshalException("error marshalling return", var_e);
      }
      break;
    }

    case 15: {
      lorratec.entity.tmp.MediaInCreationInfo var_mediaCreationInfo = null;
      try {
        java.io.ObjectInput var_in = call.getInputStream();
        // The creation info arrives as one serialized object, so its class must be loadable here.
        // Otherwise the ClassNotFoundException is raised as UnmarshalException.
        var_mediaCreationInfo = (lorratec.entity.tmp.MediaInCreationInfo)
                                var_in.readObject();
      } catch (java.io.IOException var_e) {
        throw new java.rmi.UnmarshalException("error unmarshalling arguments",
            var_e);
      } catch (java.lang.ClassNotFoundException var_e) {
        throw new java.rmi.UnmarshalException("error unmarshalling arguments",
            var_e);
      } finally {
        call.releaseInputStream();
      }
      // Unlike the other media operations, newMedia returns a Vector, which is written back to the
      // caller.
      java.util.Vector var_result = server.newMedia(var_mediaCreationInfo);
      try {
        java.io.ObjectOutput var_out = call.getResultStream(true);
        var_out.writeObject(var_result);
      } catch (java.io.IOException var_e) {
        throw new java.rmi.MarshalException("error marshalling return", var_e);
      }
      break;
    }

    case 16: {
      int var_mediaID = 0;
      int var_printQueueID = 0;

      try {
        java.io.ObjectInput var_in = call.getInputStream();
        // The media id is read first, then the print queue id.
        var_mediaID = var_in.readInt();
        var_printQueueID = var_in.readInt();
      } catch (java.io.IOException var_e) {
        throw new java.rmi.UnmarshalException("error unmarshalling arguments",
            var_e);
      } finally {
        call.releaseInputStream();
      }
      server.printMedia(var_mediaID, var_printQueueID);
      try {
        java.io.ObjectOutput var_out = call.getResultStream(true);
      } catch (java.io.IOException var_e) {
        throw new java.rmi.MarshalException("error marshalling return", var_e);
      }
      break;
    }

    case 17: {
      java.lang.String var_t = null;
      TmRequest var_theRequest = null;
      java.util.Vector var_threadInfo = null;

      TMPCRefreshMessage var_result = null;
      try {
        java.io.ObjectInput var_in = call.getInputStream();
        // Three objects are read in order: String, TmRequest and Vector. The String becomes the
        // first argument, t.
        var_t = (java.lang.String) var_in.readObject();
        var_theRequest = (TmRequest) var_in.readObject();
        var_threadInfo = (java.util.Vector) var_in.readObject();
      } catch (java.io.IOException var_e) {
        throw new java.rmi.UnmarshalException("error unmarshalling arguments",
            var_e);
      } catch (java.lang.ClassNotFoundException var_e) {
        throw new java.rmi.UnmarshalException("error unmarshalling arguments",
            var_e);
      } finally {
        call.releaseInputStream();
      }
      // The TMPCRefreshMessage result is written back as one object, like the getter results.
      var_result = server.refresh(var_t, var_theRequest, var_threadInfo);
      try {
        java.io.ObjectOutput var_out = call.getResultStream(true);
        var_out.writeObject(var_result);
      } catch (java.io.IOException var_e) {
        throw new java.rmi.MarshalException("error marshalling return", var_e);
      }
      break;
    }

    case 18: {
      java.lang.String var_t = null;
      int var_id = 0;
      java.util.Vector var_threadInfo = null;

      TMPCRefreshMessage var_result = null;
      try {
        java.io.ObjectInput var_in = call.getInputStream();
        // This case mixes object and primitive reads: String, then int, then Vector. Each read
        // must meet the value of the same kind at the same position in the stream.
        var_t = (java.lang.String) var_in.readObject();
        var_id = var_in.readInt();
        var_threadInfo = (java.util.Vector) var_in.readObject();
      } catch (java.io.IOException var_e) {
        throw new java.rmi.UnmarshalException("error unmarshalling arguments",
            var_e);
      } catch (java.lang.ClassNotFoundException var_e) {
        throw new java.rmi.UnmarshalException("error unmarshalling arguments",
            var_e);
      } finally {
        call.releaseInputStream();
      }
      // Same flow as case 17, but the middle argument is an int id instead of a TmRequest.
      var_result = server.refreshQueues(var_t, var_id, var_threadInfo);
      try {
        java.io.ObjectOutput var_out = call.getResultStream(true);
        var_out.writeObject(var_result);
      } catch (java.io.IOException var_e) {
        throw new java.rmi.MarshalException("error marshalling return", var_e);
      }
      break;
    }

    case 19: {
      int var_mediaID = 0;
      java.util.Vector var_elementsToRemove = null;

      try {
        java.io.ObjectInput var_in = call.getInputStream();
        var_mediaID = var_in.readInt();
        // Mirrors case 0: the media id, then the Vector of elements to remove.
        var_elementsToRemove = (java.util.Vector) var_in.readObject();
      } catch (java.io.IOException var_e) {
        throw new java.rmi.UnmarshalException("error unmarshalling arguments",
            var_e);
      } catch (java.lang.ClassNotFoundException var_e) {
        throw new java.rmi.UnmarshalException("error unmarshalling arguments",
            var_e);
      } finally {
        call.releaseInputStream();
      }
      server.removeElementsFromMedia(var_mediaID, var_elementsToRemove);
      try {
        java.io.ObjectOutput var_out = call.getResultStream(true);
      } catch (java.io.IOException var_e) {
        throw new java.rmi.MarshalException("error marshalling return", var_e);
      }
      break;
    }
    case 20: {
      int var_mediaID = 0;
      int var_numberOfCopies = 0;
      try {
        java.io.ObjectInput var_in = call.getInputStream();
        var_mediaID = var_in.readInt();
        // The number of copies is the second int, after the media id.
        var_numberOfCopies = var_in.readInt();
      } catch (java.io.IOException var_e) {
        throw new java.rmi.UnmarshalException("error unmarshalling arguments",
            var_e);
      } finally {
        call.releaseInputStream();
      }
      server.setNumberOfCopiesForMedia(var_mediaID, var_numberOfCopies);
      try {
        java.io.ObjectOutput var_out = call.getResultStream(true);
      } catch (java.io.IOException var_e) {
        throw new java.rmi.MarshalException("error marshalling return", var_e);
      }
      break;
    }

    case 21: {
      int var_mediaID = 0;
      int var_referringPhysicianID = 0;

      try {
        java.io.ObjectInput var_in = call.getInputStream();
        var_mediaID = var_in.readInt();
        var_referringPhysicianID = var_in.readInt();
      } catch (java.io.IOException var_e) {
        throw new java.rmi.UnmarshalException("error unmarshalling arguments",
            var_e);
      } finally {
        call.releaseInputStream();
      }
      // The referring physician is passed as an int id here, whereas case 23 passes a whole Doctor
      // object.
      server.setReferringPhysicianForMedia(var_mediaID,
                                           var_referringPhysicianID);
      try {
        java.io.ObjectOutput var_out = call.getResultStream(true);
      } catch (java.io.IOException var_e) {
        throw new java.rmi.MarshalException("error marshalling return", var_e);
      }
      break;
    }

    case 22: {
      int var_mediaID = 0;
      try {
        java.io.ObjectInput var_in = call.getInputStream();
        var_mediaID = var_in.readInt();
      } catch (java.io.IOException var_e) {
        throw new java.rmi.UnmarshalException("error unmarshalling arguments",
            var_e);
      } finally {
        call.releaseInputStream();
      }
      // Single int argument and a void return, acknowledged with an empty normal result.
      server.suspendMedia(var_mediaID);
      try {
        java.io.ObjectOutput var_out = call.getResultStream(true);
      } catch (java.io.IOException var_e) {
        throw new java.rmi.MarshalException("error marshalling return", var_e);
      }
      break;
    }
    case 23: {
      Doctor var_theDoctor = null;
      java.util.Vector var_abrevList = null;
      Object var_result;

      try {
        java.io.ObjectInput var_in = call.getInputStream();
        // A Doctor object is read first, then the Vector passed as abrevList.
        var_theDoctor = (lorratec.db.Doctor) var_in.readObject();
        var_abrevList = (java.util.Vector) var_in.readObject();
      } catch (java.io.IOException var_e) {
        throw new java.rmi.UnmarshalException("error unmarshalling arguments",
            var_e);
      } catch (java.lang.ClassNotFoundException var_e) {
        throw new java.rmi.UnmarshalException("error unmarshalling arguments",
            var_e);
      } finally {
        call.releaseInputStream();
      }
      // The declared return type is Object, so whatever the server returns, including null, is
      // written back as it is.
      var_result = server.updateReferring(var_theDoctor, var_abrevList);
      try {
        java.io.ObjectOutput var_out = call.getResultStream(true);
        var_out.writeObject(var_result);
      } catch (java.io.IOException var_e) {
        throw new java.rmi.MarshalException("error marshalling return", var_e);
      }
      break;
    }

    case 24: {
      UnknownReferring var_theUnknown = null;
      try {
        java.io.ObjectInput var_in = call.getInputStream();
        // One UnknownReferring object is read; the void return follows the pattern of the other
        // void cases.
        var_theUnknown = (lorratec.entity.tmp.UnknownReferring)
                         var_in.readObject();
      } catch (java.io.IOException var_e) {
        throw new java.rmi.UnmarshalException("error unmarshalling arguments",
            var_e);
      } catch (java.lang.ClassNotFoundException var_e) {
        throw new java.rmi.UnmarshalException("error unmarshalling arguments",
            var_e);
      } finally {
        call.releaseInputStream();
      }
      server.updateUnknownReferring(var_theUnknown);
      try {
        java.io.ObjectOutput var_out = call.getResultStream(true);
      } catch (java.io.IOException var_e) {
        throw new java.rmi.MarshalException("error marshalling return", var_e);
      }
      break;
    }

    // Any opnum outside 0 to 24 is rejected as UnmarshalException before any argument is read.
    default:
      throw new java.rmi.UnmarshalException("invalid method number");
    }
  }

}
