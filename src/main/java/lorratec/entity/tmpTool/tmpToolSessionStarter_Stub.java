/*
 * Client-side RMI proxy that forwards each TMPToolInterface call to a remote object through the
 * RemoteRef it inherits from RemoteStub. A static initializer picks one call style per class load,
 * and every method follows it. If RemoteRef offers invoke(Remote, Method, Object[], long), a call
 * passes a reflected Method and a boxed argument array. Otherwise the call uses newCall with an
 * index into the operations table, writes its arguments to the call's stream itself, invokes,
 * reads any result and releases the call with done. Both styles pass runtime and remote exceptions
 * through unchanged and wrap any other checked exception in UnexpectedException.
 */
package lorratec.entity.tmpTool;

import java.io.IOException;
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
import java.util.Vector;

import lorratec.db.Doctor;
import lorratec.db.basicElHeader;
import lorratec.entity.tmp.MediaAuditInfo;
import lorratec.entity.tmp.QueueManagerInterface;
import lorratec.generic.AnonymousInfo;
import lorratec.net.interfaces.IFileTransferService;

/**
 * RMI client stub for {@link TMPToolInterface}.
 */
public final class tmpToolSessionStarter_Stub
        extends RemoteStub
        implements TMPToolInterface, Remote {

    /**
     * Operation descriptors for the fallback call style. A method's position here is the operation
     * number it hard-codes in newCall (abortMedia is 0, transferElement is 9), so entries must
     * keep this order for each stub method to stay paired with its own signature string.
     */
    private static final Operation[] operations = { new Operation("void abortMedia(java.lang.String, java.lang.String)"),
                                                    new Operation("void addListener(lorratec.entity.tmp.QueueManagerInterface)"),
                                                    new Operation("lorratec.net.interfaces.IFileTransferService getCodedVersionFileTransferService()"),
                                                    new Operation("int getThreadState()"),
                                                    new Operation("boolean hasRebooted()"),
                                                    new Operation("java.util.Vector printMedia(java.lang.String, java.lang.String, lorratec.db.Doctor, int, java.lang.String, java.lang.String, java.lang.String, java.util.Vector, lorratec.generic.AnonymousInfo, lorratec.entity.tmp.MediaAuditInfo, int)"),
                                                    new Operation("boolean removeElement(java.lang.String, java.lang.String)"),
                                                    new Operation("void removeListener(lorratec.entity.tmp.QueueManagerInterface)"),
                                                    new Operation("void setProperty(java.lang.String, java.lang.String)"),
                                                    new Operation("boolean transferElement(java.lang.String, lorratec.db.basicElHeader, java.lang.String, long)") };
    /**
     * Holds the same value that every newCall below passes as a literal hash argument.
     */
    private static final long interfaceHash = 8973320340263544032L;
    /**
     * Fixed serialization version for the stub, which is Serializable through RemoteObject; a
     * constant value keeps serialized stubs readable across rebuilds.
     */
    private static final long serialVersionUID = 2;
    /**
     * Written only by the static initializer. It is true only when RemoteRef has the four-argument
     * invoke and all ten interface methods were found; every call branches on it.
     */
    private static boolean useNewInvoke;
    /**
     * Reflected TMPToolInterface methods for the reflective call style, one per operation. They
     * are read only when useNewInvoke is true, so a lookup that stops halfway leaves the rest
     * unset but unused.
     */
    private static java.lang.reflect.Method $method_abortMedia_0;
    private static java.lang.reflect.Method $method_addListener_1;
    private static java.lang.reflect.Method $method_getCodedVersionFileTransferService_2;
    private static java.lang.reflect.Method $method_getThreadState_3;
    private static java.lang.reflect.Method $method_hasRebooted_4;
    private static java.lang.reflect.Method $method_printMedia_5;
    private static java.lang.reflect.Method $method_removeElement_6;
    private static java.lang.reflect.Method $method_removeListener_7;
    private static java.lang.reflect.Method $method_setProperty_8;
    private static java.lang.reflect.Method $method_transferElement_9;
    /**
     * Lazily filled Class caches. _class$ assigns each one the first time the initializer needs
     * it, so a type repeated many times, such as String, is resolved only once.
     */
    static java.lang.Class class$java$rmi$server$RemoteRef;
    static java.lang.Class class$java$rmi$Remote;
    static java.lang.Class class$java$lang$reflect$Method;
    static java.lang.Class class$$Ljava$lang$Object;
    static java.lang.Class class$lorratec$entity$tmpTool$TMPToolInterface;
    static java.lang.Class class$java$lang$String;
    static java.lang.Class class$lorratec$entity$tmp$QueueManagerInterface;
    static java.lang.Class class$lorratec$db$Doctor;
    static java.lang.Class class$java$util$Vector;
    static java.lang.Class class$lorratec$generic$AnonymousInfo;
    static java.lang.Class class$lorratec$entity$tmp$MediaAuditInfo;
    static java.lang.Class class$lorratec$db$basicElHeader;

    static {
        // Probing for RemoteRef.invoke(Remote, Method, Object[], long) is what chooses the call
        // style. The array type is named "[Ljava.lang.Object;" because Class.forName uses that
        // form for Object[]. A NoSuchMethodException from this probe or from any getMethod below
        // lands in the catch.
        try {
            (class$java$rmi$server$RemoteRef == null ? (class$java$rmi$server$RemoteRef = _class$("java.rmi.server.RemoteRef")) : class$java$rmi$server$RemoteRef).getMethod("invoke", (new Class[] { (class$java$rmi$Remote == null ? (class$java$rmi$Remote = _class$("java.rmi.Remote")) : class$java$rmi$Remote), (class$java$lang$reflect$Method == null ? (class$java$lang$reflect$Method = _class$("java.lang.reflect.Method")) : class$java$lang$reflect$Method), (class$$Ljava$lang$Object == null ? (class$$Ljava$lang$Object = _class$("[Ljava.lang.Object;")) : class$$Ljava$lang$Object), Long.TYPE }));
            // Set before the interface lookups, so if any of them then throws
            // NoSuchMethodException the catch turns it back to false.
            useNewInvoke = true;
            // Parameter types are listed in the interface's declared order. Primitive parameters
            // use Integer.TYPE or Long.TYPE, because a boxed class would not match the method.
            $method_abortMedia_0 = (class$lorratec$entity$tmpTool$TMPToolInterface == null ? (class$lorratec$entity$tmpTool$TMPToolInterface = _class$("lorratec.entity.tmpTool.TMPToolInterface")) : class$lorratec$entity$tmpTool$TMPToolInterface).getMethod("abortMedia", (new Class[] { (class$java$lang$String == null ? (class$java$lang$String = _class$("java.lang.String")) : class$java$lang$String), (class$java$lang$String == null ? (class$java$lang$String = _class$("java.lang.String")) : class$java$lang$String) }));
            $method_addListener_1 = (class$lorratec$entity$tmpTool$TMPToolInterface == null ? (class$lorratec$entity$tmpTool$TMPToolInterface = _class$("lorratec.entity.tmpTool.TMPToolInterface")) : class$lorratec$entity$tmpTool$TMPToolInterface).getMethod("addListener", new Class[] { (class$lorratec$entity$tmp$QueueManagerInterface == null ? (class$lorratec$entity$tmp$QueueManagerInterface = _class$("lorratec.entity.tmp.QueueManagerInterface")) : class$lorratec$entity$tmp$QueueManagerInterface) });
            $method_getCodedVersionFileTransferService_2 = (class$lorratec$entity$tmpTool$TMPToolInterface == null ? (class$lorratec$entity$tmpTool$TMPToolInterface = _class$("lorratec.entity.tmpTool.TMPToolInterface")) : class$lorratec$entity$tmpTool$TMPToolInterface).getMethod("getCodedVersionFileTransferService", new Class[0]);
            $method_getThreadState_3 = (class$lorratec$entity$tmpTool$TMPToolInterface == null ? (class$lorratec$entity$tmpTool$TMPToolInterface = _class$("lorratec.entity.tmpTool.TMPToolInterface")) : class$lorratec$entity$tmpTool$TMPToolInterface).getMethod("getThreadState", new Class[0]);
            $method_hasRebooted_4 = (class$lorratec$entity$tmpTool$TMPToolInterface == null ? (class$lorratec$entity$tmpTool$TMPToolInterface = _class$("lorratec.entity.tmpTool.TMPToolInterface")) : class$lorratec$entity$tmpTool$TMPToolInterface).getMethod("hasRebooted", new Class[0]);
            // printMedia has eleven parameters, two of them int: printType in fourth place and
            // jobCategory last. This list must match the interface signature exactly, or getMethod
            // fails and every method of the stub drops to the fallback path.
            $method_printMedia_5 = (class$lorratec$entity$tmpTool$TMPToolInterface == null ? (class$lorratec$entity$tmpTool$TMPToolInterface = _class$("lorratec.entity.tmpTool.TMPToolInterface")) : class$lorratec$entity$tmpTool$TMPToolInterface).getMethod("printMedia", (new Class[] { (class$java$lang$String == null ? (class$java$lang$String = _class$("java.lang.String")) : class$java$lang$String), (class$java$lang$String == null ? (class$java$lang$String = _class$("java.lang.String")) : class$java$lang$String), (class$lorratec$db$Doctor == null ? (class$lorratec$db$Doctor = _class$("lorratec.db.Doctor")) : class$lorratec$db$Doctor), Integer.TYPE, (class$java$lang$String == null ? (class$java$lang$String = _class$("java.lang.String")) : class$java$lang$String), (class$java$lang$String == null ? (class$java$lang$String = _class$("java.lang.String")) : class$java$lang$String), (class$java$lang$String == null ? (class$java$lang$String = _class$("java.lang.String")) : class$java$lang$String), (class$java$util$Vector == null ? (class$java$util$Vector = _class$("java.util.Vector")) : class$java$util$Vector), (class$lorratec$generic$AnonymousInfo == null ? (class$lorratec$generic$AnonymousInfo = _class$("lorratec.generic.AnonymousInfo")) : class$lorratec$generic$AnonymousInfo), (class$lorratec$entity$tmp$MediaAuditInfo == null ? (class$lorratec$entity$tmp$MediaAuditInfo = _class$("lorratec.entity.tmp.MediaAuditInfo")) : class$lorratec$entity$tmp$MediaAuditInfo), Integer.TYPE }));
            $method_removeElement_6 = (class$lorratec$entity$tmpTool$TMPToolInterface == null ? (class$lorratec$entity$tmpTool$TMPToolInterface = _class$("lorratec.entity.tmpTool.TMPToolInterface")) : class$lorratec$entity$tmpTool$TMPToolInterface).getMethod("removeElement", (new Class[] { (class$java$lang$String == null ? (class$java$lang$String = _class$("java.lang.String")) : class$java$lang$String), (class$java$lang$String == null ? (class$java$lang$String = _class$("java.lang.String")) : class$java$lang$String) }));
            $method_removeListener_7 = (class$lorratec$entity$tmpTool$TMPToolInterface == null ? (class$lorratec$entity$tmpTool$TMPToolInterface = _class$("lorratec.entity.tmpTool.TMPToolInterface")) : class$lorratec$entity$tmpTool$TMPToolInterface).getMethod("removeListener", new Class[] { (class$lorratec$entity$tmp$QueueManagerInterface == null ? (class$lorratec$entity$tmp$QueueManagerInterface = _class$("lorratec.entity.tmp.QueueManagerInterface")) : class$lorratec$entity$tmp$QueueManagerInterface) });
            $method_setProperty_8 = (class$lorratec$entity$tmpTool$TMPToolInterface == null ? (class$lorratec$entity$tmpTool$TMPToolInterface = _class$("lorratec.entity.tmpTool.TMPToolInterface")) : class$lorratec$entity$tmpTool$TMPToolInterface).getMethod("setProperty", (new Class[] { (class$java$lang$String == null ? (class$java$lang$String = _class$("java.lang.String")) : class$java$lang$String), (class$java$lang$String == null ? (class$java$lang$String = _class$("java.lang.String")) : class$java$lang$String) }));
            $method_transferElement_9 = (class$lorratec$entity$tmpTool$TMPToolInterface == null ? (class$lorratec$entity$tmpTool$TMPToolInterface = _class$("lorratec.entity.tmpTool.TMPToolInterface")) : class$lorratec$entity$tmpTool$TMPToolInterface).getMethod("transferElement", (new Class[] { (class$java$lang$String == null ? (class$java$lang$String = _class$("java.lang.String")) : class$java$lang$String), (class$lorratec$db$basicElHeader == null ? (class$lorratec$db$basicElHeader = _class$("lorratec.db.basicElHeader")) : class$lorratec$db$basicElHeader), (class$java$lang$String == null ? (class$java$lang$String = _class$("java.lang.String")) : class$java$lang$String), Long.TYPE }));
        } catch (NoSuchMethodException e) {
            // From here on every method uses the newCall/operations path.
            useNewInvoke = false;
        }
    }

    // constructors
    public tmpToolSessionStarter_Stub() {
        // Builds a stub with no remote reference of its own. Every method below routes through
        // super.ref, so a reference must be in place before any call.
        super();
    }

    public tmpToolSessionStarter_Stub(RemoteRef ref) {
        // Stores the given reference as super.ref; every remote call in this class goes through
        // it.
        super(ref);
    }

    /**
     * Asks the remote side to abort, passing the name and media id. It returns nothing, so neither
     * path reads a result stream.
     */
    public void abortMedia(String name, String mediaTID)
            throws RemoteException {
        try {
            // Reflective path: the arguments go in an Object array in parameter order, and the
            // long is the per-method hash the remote side uses to identify abortMedia.
            if (useNewInvoke) {
                (super.ref).invoke(this, $method_abortMedia_0, new Object[] { name, mediaTID },
                                   7767010813972785544L);
            } else {
                // Fallback path: operation 0 selects abortMedia's entry in operations.
                RemoteCall call
                        = (super.ref).newCall(this, operations, 0, 8973320340263544032L);

                // Arguments are written in parameter order. A write failure becomes a
                // MarshalException, which is a RemoteException and so passes straight through the
                // outer handlers.
                try {
                    ObjectOutput out = call.getOutputStream();
                    out.writeObject(name);
                    out.writeObject(mediaTID);
                } catch (IOException ex) {
                    throw new MarshalException("error marshalling arguments", ex);
                }

                (super.ref).invoke(call);
                (super.ref).done(call);
            }
        } catch (RuntimeException e) {
            // Unchecked exceptions, including a ClassCastException from a result cast, are
            // rethrown unwrapped.
            throw e;
        } catch (RemoteException e) {
            // Remote failures, including the Marshal and Unmarshal exceptions raised inside this
            // method, are rethrown as they are.
            throw e;
        } catch (Exception e) {
            // RemoteRef.invoke is declared to throw Exception, but this method may declare only
            // RemoteException. Any other checked exception is therefore wrapped.
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Registers a QueueManagerInterface listener with the remote side, sending it as the single
     * call argument.
     */
    public void addListener(QueueManagerInterface listener)
            throws RemoteException {
        try {
            if (useNewInvoke) {
                (super.ref).invoke(this, $method_addListener_1, new Object[] { listener },
                                   -856883068621871608L);
            } else {
                // Fallback path uses operation 1, addListener's slot in operations.
                RemoteCall call
                        = (super.ref).newCall(this, operations, 1, 8973320340263544032L);

                try {
                    ObjectOutput out = call.getOutputStream();
                    // The listener is the only value written, so the stream holds exactly one
                    // object.
                    out.writeObject(listener);
                } catch (IOException ex) {
                    throw new MarshalException("error marshalling arguments", ex);
                }

                (super.ref).invoke(call);
                (super.ref).done(call);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Fetches an IFileTransferService from the remote side. There are no arguments, so the
     * reflective path passes null instead of an argument array.
     */
    public IFileTransferService getCodedVersionFileTransferService()
            throws RemoteException {
        try {
            if (useNewInvoke) {
                Object $result = (super.ref).invoke(this,
                                                    $method_getCodedVersionFileTransferService_2,
                                                    null, 3059474533118686118L);
                // Cast of the returned object. A result of another type throws ClassCastException,
                // which the RuntimeException handler rethrows.
                return ((IFileTransferService) $result);
            } else {
                // Operation 2. With no arguments the output stream is never opened, and invoke
                // follows newCall directly.
                RemoteCall call
                        = (super.ref).newCall(this, operations, 2, 8973320340263544032L);

                (super.ref).invoke(call);

                // The result is read only after invoke returns. done in the finally releases the
                // call whether the read succeeds or throws.
                try {
                    ObjectInput in = call.getInputStream();
                    Object $result = in.readObject();
                    return ((IFileTransferService) $result);
                } catch (IOException ex) {
                    // Both a stream failure and an unresolvable result class become
                    // UnmarshalException.
                    throw new UnmarshalException("error unmarshalling return", ex);
                } catch (ClassNotFoundException ex) {
                    throw new UnmarshalException("error unmarshalling return", ex);
                } finally {
                    (super.ref).done(call);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Returns an int state from the remote side. The reflective path receives it boxed as an
     * Integer and unboxes it; the fallback path reads the raw int.
     */
    public int getThreadState()
            throws RemoteException {
        try {
            if (useNewInvoke) {
                Object $result = (super.ref).invoke(this, $method_getThreadState_3,
                                                    null, -61775332217130933L);
                // The cast and intValue expect invoke to return an Integer for this int method.
                return ((Integer) $result).intValue();
            } else {
                // Operation 3, getThreadState's slot in operations.
                RemoteCall call
                        = (super.ref).newCall(this, operations, 3, 8973320340263544032L);

                (super.ref).invoke(call);

                try {
                    ObjectInput in = call.getInputStream();
                    // readInt reads a primitive and resolves no classes, so only IOException needs
                    // handling here.
                    int $result = in.readInt();
                    return $result;
                } catch (IOException ex) {
                    throw new UnmarshalException("error unmarshalling return", ex);
                } finally {
                    (super.ref).done(call);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Boolean query, sent as operation 4. It follows the same shape as getThreadState, using
     * Boolean and readBoolean instead of Integer and readInt.
     */
    public boolean hasRebooted()
            throws RemoteException {
        try {
            if (useNewInvoke) {
                Object $result = (super.ref).invoke(this, $method_hasRebooted_4, null,
                                                    -3004233290615306959L);
                return ((Boolean) $result).booleanValue();
            } else {
                RemoteCall call
                        = (super.ref).newCall(this, operations, 4, 8973320340263544032L);

                (super.ref).invoke(call);

                try {
                    ObjectInput in = call.getInputStream();
                    // Like readInt, readBoolean resolves no classes, so there is no
                    // ClassNotFoundException handler.
                    boolean $result = in.readBoolean();
                    return $result;
                } catch (IOException ex) {
                    throw new UnmarshalException("error unmarshalling return", ex);
                } finally {
                    (super.ref).done(call);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Sends a print request with eleven arguments and returns the Vector the remote side answers
     * with.
     */
    public java.util.Vector printMedia(String mediaId, String printer, Doctor oeDoctor, int printType,
                                       String mediaPath, String printingUser, String waitingTime,
                                       Vector media_list, AnonymousInfo aInfo, MediaAuditInfo mediaAuditInfo,
                                       int jobCategory)
            throws java.rmi.RemoteException {
        try {
            if (useNewInvoke) {
                // printType and jobCategory are boxed with Integer.valueOf so they fit in the
                // Object array. The array order must follow the parameter list exactly.
                Object $result = (super.ref).invoke(this, $method_printMedia_5, new Object[] {
                        mediaId, printer, oeDoctor,
                        Integer.valueOf(printType), mediaPath, printingUser, waitingTime, media_list,
                        aInfo, mediaAuditInfo, Integer.valueOf(jobCategory) }, 3591497627644855728L);
                return ((java.util.Vector) $result);
            } else {
                // Operation 5, printMedia's slot in operations.
                RemoteCall call
                        = (super.ref).newCall(this, operations, 5, 8973320340263544032L);

                // Arguments are written in declared order. Objects go through writeObject and the
                // two ints through writeInt, so a printType of 3 is written as four raw bytes at
                // that position, not as a serialized Integer.
                try {
                    ObjectOutput out = call.getOutputStream();
                    out.writeObject(mediaId);
                    out.writeObject(printer);
                    out.writeObject(oeDoctor);
                    out.writeInt(printType);
                    out.writeObject(mediaPath);
                    out.writeObject(printingUser);
                    out.writeObject(waitingTime);
                    out.writeObject(media_list);
                    out.writeObject(aInfo);
                    out.writeObject(mediaAuditInfo);
                    out.writeInt(jobCategory);
                } catch (IOException ex) {
                    throw new MarshalException("error marshalling arguments", ex);
                }

                (super.ref).invoke(call);

                try {
                    ObjectInput in = call.getInputStream();
                    Object $result = in.readObject();
                    // Only the outer type is checked by this cast; the elements of the returned
                    // Vector are not inspected.
                    return ((java.util.Vector) $result);
                } catch (IOException ex) {
                    throw new UnmarshalException("error unmarshalling return", ex);
                } catch (ClassNotFoundException ex) {
                    throw new UnmarshalException("error unmarshalling return", ex);
                } finally {
                    (super.ref).done(call);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Asks the remote side to remove an element and returns its boolean answer, passing elementId
     * and then mediaId.
     */
    public boolean removeElement(String elementId, String mediaId)
            throws RemoteException {
        try {
            if (useNewInvoke) {
                Object $result = (super.ref).invoke(this, $method_removeElement_6,
                                                    new Object[] { elementId, mediaId },
                                                    -3916658338184626796L);
                // The result comes back boxed and is unboxed here.
                return ((Boolean) $result).booleanValue();
            } else {
                // Operation 6, removeElement's slot in operations.
                RemoteCall call
                        = (super.ref).newCall(this, operations, 6, 8973320340263544032L);

                try {
                    // Argument order is elementId, then mediaId, matching the reflective argument
                    // array above.
                    ObjectOutput out = call.getOutputStream();
                    out.writeObject(elementId);
                    out.writeObject(mediaId);
                } catch (IOException ex) {
                    throw new MarshalException("error marshalling arguments", ex);
                }

                (super.ref).invoke(call);

                try {
                    ObjectInput in = call.getInputStream();
                    boolean $result = in.readBoolean();
                    return $result;
                } catch (IOException ex) {
                    throw new UnmarshalException("error unmarshalling return", ex);
                } finally {
                    (super.ref).done(call);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Counterpart of addListener: it sends the same kind of listener argument under operation 7.
     */
    public void removeListener(QueueManagerInterface listener)
            throws RemoteException {
        try {
            if (useNewInvoke) {
                (super.ref).invoke(this, $method_removeListener_7, new Object[] { listener },
                                   -2672204502092706424L);
            } else {
                // Operation 7, removeListener's slot in operations.
                RemoteCall call
                        = (super.ref).newCall(this, operations, 7, 8973320340263544032L);

                try {
                    ObjectOutput out = call.getOutputStream();
                    out.writeObject(listener);
                } catch (IOException ex) {
                    throw new MarshalException("error marshalling arguments", ex);
                }

                (super.ref).invoke(call);
                (super.ref).done(call);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Sends a property name and its new value to the remote side. No result is read on either
     * path.
     */
    public void setProperty(String propName, String newProp)
            throws RemoteException {
        try {
            if (useNewInvoke) {
                (super.ref).invoke(this, $method_setProperty_8, new Object[] { propName, newProp },
                                   3451428662662065661L);
            } else {
                // Operation 8, setProperty's slot in operations.
                RemoteCall call
                        = (super.ref).newCall(this, operations, 8, 8973320340263544032L);

                try {
                    ObjectOutput out = call.getOutputStream();
                    out.writeObject(propName);
                    out.writeObject(newProp);
                } catch (IOException ex) {
                    throw new MarshalException("error marshalling arguments", ex);
                }

                (super.ref).invoke(call);
                (super.ref).done(call);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Sends an element id, its basicElHeader, a subservice name and a session id, and returns the
     * remote boolean.
     */
    public boolean transferElement(String elId, basicElHeader basAt, String originalSubServicesName,
                                   long sessionId)
            throws java.rmi.RemoteException {
        try {
            if (useNewInvoke) {
                // sessionId is boxed with Long.valueOf for the reflective path's argument array.
                Object $result = (super.ref).invoke(this, $method_transferElement_9, new Object[] {
                        elId, basAt, originalSubServicesName, Long.valueOf(sessionId) },
                                                    5620499173070958246L);
                return ((Boolean) $result).booleanValue();
            } else {
                // Operation 9, the last entry in operations.
                RemoteCall call
                        = (super.ref).newCall(this, operations, 9, 8973320340263544032L);

                try {
                    ObjectOutput out = call.getOutputStream();
                    out.writeObject(elId);
                    out.writeObject(basAt);
                    out.writeObject(originalSubServicesName);
                    // The long is written last, as eight raw bytes through writeLong, rather than
                    // as a serialized Long.
                    out.writeLong(sessionId);
                } catch (IOException ex) {
                    throw new MarshalException("error marshalling arguments", ex);
                }

                (super.ref).invoke(call);

                try {
                    ObjectInput in = call.getInputStream();
                    // The boolean result is read directly, the same way as in hasRebooted and
                    // removeElement.
                    boolean $result = in.readBoolean();
                    return $result;
                } catch (IOException ex) {
                    throw new UnmarshalException("error unmarshalling return", ex);
                } finally {
                    (super.ref).done(call);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Resolves a class by name to fill the Class caches.
     */
    static Class _class$(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            // A missing class becomes NoClassDefFoundError. This is an Error, not the
            // NoSuchMethodException the static initializer catches, so loading the stub class
            // fails rather than falling back to the older call style.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
